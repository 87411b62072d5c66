/*
 * Robolectric tests that run each meter screen in SCREENS through the same user actions. Most
 * tests build a fresh ScreenRig per screen, which holds a running MeterService already attached
 * and online with the meter. They tap toolbar items and check the command lines that reach the
 * meter, then close the rig, so that no service, screen or socket is carried into the next screen.
 * The navigation test instead starts a bare service with MeterHost and opens each screen without a
 * rig. Screen rows supply the menu-id infix used to look up items, whether disable and stop ask
 * for confirmation, and the console pane checked for meter text.
 */
package com.dramevik.efio2meter.activity;

import static com.dramevik.efio2meter.activity.ScreenRig.answer;
import static com.dramevik.efio2meter.activity.ScreenRig.console;
import static com.dramevik.efio2meter.activity.ScreenRig.item;
import static com.dramevik.efio2meter.activity.ScreenRig.open;
import static com.dramevik.efio2meter.activity.ScreenRig.tap;
import static com.dramevik.efio2meter.activity.ScreenRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import com.dramevik.efio2meter.MeterHost;
import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.service.MeterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What every meter screen opened from the main screen does: toolbar, navigation, Bluetooth loss. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ConsoleOutputView wraps its lines with Paint.breakText
public class ScreensTest {

    /** Each screen, its menu's name, whether disable and stop ask first, its console pane. */
    private static final Object[][] SCREENS = {
            {ConfigActivity.class, "config", true, R.id.activity_config_vertical_layout},
            {ConsoleActivity.class, "console", false, R.id.activity_console_vertical_layout},
            {DiagnosticActivity.class, "diag", true, R.id.activity_diagnostic_vertical_layout},
            {AdvancedActivity.class, "advance", false, 0},
            {XFunctActivity.class, "xfunc", true, R.id.activity_xfunct_vertical_layout},
    };

    /**
     * Maps each navigation title (the menu titles ending in "...") to the activity it must start.
     */
    private static final Map<String, Class<?>> TARGETS = Map.of(
            "Xfer-Funct...", XFunctActivity.class, "Diagnostic...", DiagnosticActivity.class,
            "Config...", ConfigActivity.class, "Advanced...", AdvancedActivity.class,
            "Console...", ConsoleActivity.class);

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> type(Object[] screen) {
        return (Class<? extends Activity>) screen[0];
    }

    /**
     * Forms the resource name looked up by ScreenRig.item; for example, the config row with "ena"
     * gives "action_config_ena".
     */
    private static String action(Object[] screen, String what) {
        return "action_" + screen[1] + "_" + what;
    }

    /**
     * After enabling, the cmd item's title follows the meter's readings. The first line must make
     * it read "cmd 5, err" and the second "cmd 6". Tapping cmd and then start must send "eclx 1"
     * and then "run 1", in that order.
     */
    @Test
    public void enableSwitchesToDataModeCmdFollowsCmxAndStartRuns() throws Exception {
        for (Object[] screen : SCREENS) {
            ScreenRig rig = new ScreenRig();
            Activity activity = rig.screen(type(screen));
            tap(activity, action(screen, "ena"));
            rig.expect("pkge 1");
            // show resends the last line every 200 ms until the title matches, failing after 5 s,
            // because a screen may drop a frame.
            rig.show(() -> item(activity, action(screen, "cmd")).getTitle().toString().equals("cmd 5, err"),
                    "0 1 0 0 0 1000 1000 0 0 0 0 4 4 0 0 0 0 0 0 0 133");
            rig.show(() -> item(activity, action(screen, "cmd")).getTitle().toString().equals("cmd 6"),
                    "0 2 0 0 0 1000 1000 0 0 0 0 4 4 0 0 0 0 0 0 0 6");
            tap(activity, action(screen, "cmd"));
            tap(activity, action(screen, "start"));
            rig.expect("eclx 1", "run 1");
            rig.close();
        }
    }

    /**
     * Disable must send "pkge 0" and stop must send "run 0". Where screen[2] is true a dialog asks
     * first: the positive button backs out, so no command may arrive within 200 ms, and the
     * negative button confirms.
     */
    @Test
    public void disableAndStopSendAfterYesWhereTheScreenAsks() throws Exception {
        for (Object[] screen : SCREENS) {
            ScreenRig rig = new ScreenRig();
            Activity activity = rig.screen(type(screen));
            for (String[] what : new String[][]{{"disa", "pkge 0"}, {"stop", "run 0"}}) {
                tap(activity, action(screen, what[0]));
                if ((Boolean) screen[2]) {
                    answer(DialogInterface.BUTTON_POSITIVE); // cancel
                    rig.expectNone();
                    tap(activity, action(screen, what[0]));
                    answer(DialogInterface.BUTTON_NEGATIVE); // yes
                }
                rig.expect(what[1]);
            }
            rig.close();
        }
    }

    private MeterService mService; // held: the service's handler keeps it only weakly

    /**
     * Opens each screen except the console and checks that it has four "..." items. A tap on a
     * navigation item finishes the screen for every target but the console, and each controller is
     * destroyed after its tap, so the screen is opened again before each further item.
     */
    @Test
    public void navigationItemsOpenTheOtherScreens() {
        // No device is attached to this service, so the screens only need it to be running.
        mService = MeterHost.start();
        for (Object[] screen : SCREENS) {
            if (screen[0] == ConsoleActivity.class) continue; // it has none
            ActivityController<? extends Activity> controller = open(type(screen));
            Menu menu = shadowOf(controller.get()).getOptionsMenu();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
            // Drops the toolbar actions and keeps the navigation titles.
            titles.removeIf(title -> !title.endsWith("..."));
            assertEquals(screen[0].toString(), 4, titles.size());
            for (String title : titles) {
                if (controller == null) controller = open(type(screen));
                Activity activity = controller.get();
                tap(activity, title);
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(title, TARGETS.get(title).getName(), started.getComponent().getClassName());
                // the console opens on top; the others take the screen's place
                assertEquals(title, !title.equals("Console..."), activity.isFinishing());
                controller.pause().stop().destroy(); // one listener at a time
                controller = null;
            }
        }
    }

    /**
     * For each screen and each answer, a dropped meter link must raise a new dialog with Reconnect
     * and Exit buttons. The chosen button sets the screen's result code and finishes the screen,
     * which is why each answer gets its own rig.
     */
    @Test
    public void bluetoothLossOffersReconnectOrExit() throws Exception {
        for (Object[] screen : SCREENS) {
            // reconnect gives 0x8000, exit 0xc000
            for (int[] choice : new int[][]{{DialogInterface.BUTTON_NEGATIVE, 0x8000}, {DialogInterface.BUTTON_POSITIVE, 0xc000}}) {
                ScreenRig rig = new ScreenRig();
                Activity activity = rig.screen(type(screen));
                // The newest dialog is taken before the link drops, so waiting for a different one
                // ignores dialogs raised before the disconnect.
                AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                rig.meter.disconnect();
                until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
                AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("Reconnect", lost.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
                assertEquals("Exit", lost.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
                answer(choice[0]);
                assertEquals(screen[0].toString(), choice[1], shadowOf(activity).getResultCode());
                assertTrue(activity.isFinishing());
                rig.close();
            }
        }
    }

    /**
     * Text sent by the meter must appear in the ConsoleOutputView that sits first in each screen's
     * console pane. Rows with 0 have no pane and are skipped.
     */
    @Test
    public void meterTextShowsInEachConsole() throws Exception {
        for (Object[] screen : SCREENS) {
            if ((Integer) screen[3] == 0) continue;
            ScreenRig rig = new ScreenRig();
            Activity activity = rig.screen(type(screen));
            rig.meter.sendText("LSU ready");
            until(() -> console(activity, (Integer) screen[3]).contains("LSU ready"));
            rig.close();
        }
    }
}
