package com.dramevik.efio2meter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramevik.efio2meter.MeterHost;
import com.dramevik.efio2meter.service.MeterService;
import com.dramevik.efio2meter.stubs.MeterStandIn;
import com.dramevik.efio2meter.view.ConsoleOutputView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The real MeterService linked to the meter stand-in as MainActivity leaves it when it opens a
 * screen (device attached and online), and the user's taps on the screens opened on it.
 */
final class ScreenRig {

    final MeterService service;
    final MeterStandIn meter;
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    ScreenRig() throws Exception {
        ShadowBluetoothDevice.reset(); // a fresh socket for this link
        service = MeterHost.start();
        BluetoothDevice device = MeterHost.meter("O2Meter", "00:11:22:33:44:55");
        meter = new MeterStandIn(device);
        // The host listens only until the link is up; then the screens are the only listeners.
        List<Integer> events = new ArrayList<>();
        Messenger host = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { events.add(msg.what); }
        });
        request(MeterService.REQ_REGISTER_LISTENER, null, host);
        request(MeterService.REQ_DEVICE_ATTACH, device, null);
        request(MeterService.REQ_DEVICE_CONNECT, null, null);
        until(() -> events.contains(MeterService.EVENT_DEVICE_ONLINE));
        request(MeterService.REQ_UNREGISTER_LISTENER, null, host);
    }

    /** Opens a screen on this link; close() ends it if the test did not. */
    <T extends Activity> T screen(Class<T> type) {
        ActivityController<T> screen = open(type);
        mScreens.add(screen);
        return screen.get();
    }

    /** The screen goes away (paused, stopped, destroyed), as when the user leaves it. */
    void end(Activity screen) {
        for (ActivityController<? extends Activity> opened : mScreens) {
            if (opened.get() == screen && !screen.isDestroyed()) opened.pause().stop().destroy();
        }
    }

    void close() throws Exception {
        for (ActivityController<? extends Activity> screen : mScreens) end(screen.get());
        service.onDestroy();
        meter.disconnect();
    }

    private void request(int what, Object obj, Messenger replyTo) throws Exception {
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = replyTo;
        service.mMessanger.send(msg);
        idle();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        idle();
        return screen;
    }

    /** The next command line that reached the meter. */
    String command() throws Exception {
        idle();
        String cmd = meter.nextCommand(5000);
        assertNotNull("no command reached the meter", cmd);
        return cmd;
    }

    void expect(String... cmds) throws Exception {
        for (String cmd : cmds) assertEquals(cmd, command());
    }

    void expectNone() throws Exception {
        idle();
        assertNull(meter.nextCommand(200));
    }

    /** Sends the readings, then the last one again until shown holds (screens may skip frames). */
    void show(BooleanSupplier shown, String... lines) throws Exception {
        for (String line : lines) meter.sendLine(line);
        long end = System.currentTimeMillis() + 5000;
        for (long again = System.currentTimeMillis() + 200; !shown.getAsBoolean(); Thread.sleep(5)) {
            idle();
            if (System.currentTimeMillis() > end) fail("the screen did not show the readings");
            if (System.currentTimeMillis() > again) {
                meter.sendLine(lines[lines.length - 1]);
                again = System.currentTimeMillis() + 200;
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for at most 5 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5)) {
            idle();
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    static MenuItem item(Activity screen, String name) {
        int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
        return shadowOf(screen).getOptionsMenu().findItem(id);
    }

    /** Taps a menu item: by resource name (action_...), else by title. */
    static void tap(Activity screen, String item) {
        MenuItem found = item.startsWith("action_") ? item(screen, item) : null;
        Menu menu = shadowOf(screen).getOptionsMenu();
        for (int i = 0; found == null && i < menu.size(); i++) {
            if (item.contentEquals(menu.getItem(i).getTitle())) found = menu.getItem(i);
        }
        assertNotNull("no menu item " + item, found);
        screen.onOptionsItemSelected(found);
        idle();
    }

    /** Taps a button of the dialog on top. */
    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(button).performClick();
        idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String console(Activity screen, int layout) {
        return ((ConsoleOutputView) ((ViewGroup) screen.findViewById(layout)).getChildAt(0)).getBufferedText();
    }
}
