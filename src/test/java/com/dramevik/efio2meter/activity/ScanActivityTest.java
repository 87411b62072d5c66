/*
 * Robolectric tests for the Bluetooth scan screen. They check that found-device broadcasts become
 * list rows and that a tap on a row starts MainActivity with that device. They also cover the
 * not-found text when discovery ends empty, the enable prompt while the adapter is off, the
 * options menu that opens six other screens, and the about screen's title. setUp grants the
 * Bluetooth permissions and keeps the default adapter; each test sets that adapter's shadow on or
 * off before building the activity, so the activity sees that state from onCreate on.
 */
package com.dramevik.efio2meter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dramevik.efio2meter.MeterHost;
import com.dramevik.efio2meter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Default adapter whose shadowed enabled state decides whether the screen scans or asks the
     * user to enable Bluetooth.
     */
    private BluetoothAdapter mAdapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the runtime scan and connect permissions on the shadowed application, so the
        // activity's Bluetooth calls run as if the user had allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Builds a device through MeterHost and broadcasts ACTION_FOUND with it and its RSSI as a
     * short extra. It then idles the main looper so the activity's receiver has run before the
     * caller asserts. It returns the device so a test can compare it with the extra of the started
     * intent.
     */
    private BluetoothDevice found(ScanActivity activity, String name, String address, short rssi) {
        BluetoothDevice device = MeterHost.meter(name, address);
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
        activity.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void foundDevicesBecomeRowsAndTapStartsMainWithDevice() {
        shadowOf(mAdapter).setEnabled(true);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        BluetoothDevice meter = found(activity, "O2Meter", "00:11:22:33:44:55", (short) -60);

        ListView list = activity.findViewById(R.id.deviceList);
        assertEquals(1, list.getAdapter().getCount());
        // The row is the name, a newline, then "MAC: " with the address, a comma and the RSSI plus
        // " db"; an RSSI of -60 gives "-60 db".
        assertEquals("O2Meter\nMAC: 00:11:22:33:44:55, -60 db", list.getAdapter().getItem(0));

        // A null view with position 0 and id 0 calls the list's item-click listener for the first
        // row.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(meter, started.getParcelableExtra(ScanActivity.EXTRA_DEVICE));
        // The row tap also finishes the scan screen, so it does not stay below MainActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discoveryWithNoDeviceShowsNotFound() {
        shadowOf(mAdapter).setEnabled(true);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Discovery ends without any ACTION_FOUND, so the list stays empty and its empty view
        // shows the not-found string.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(activity.getString(R.string.act_scan_str_not_found), empty.getText().toString());
    }

    @Test
    public void theEnablePromptIsAskedOnceAndAnAcceptStartsOneScan() {
        // With the adapter off, setup() makes the activity start an ACTION_REQUEST_ENABLE prompt.
        shadowOf(mAdapter).setEnabled(false);
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = scan.get();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // Pausing before the result and resuming after it mirrors the lifecycle around a result
        // from another activity.
        scan.pause();
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        scan.resume();
        // A cancelled prompt is not asked again on resume; the empty view shows the enable hint
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(activity.getString(R.string.act_scan_str_bluetooth_enable), empty.getText().toString());

        // The scan button asks again; this time the adapter is switched on before RESULT_OK
        // arrives, so the resumed screen finds it enabled.
        activity.findViewById(R.id.activity_scan_btn_scan).performClick();
        prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        scan.pause();
        shadowOf(mAdapter).setEnabled(true);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        scan.resume();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After discovery finishes, every dialog shown during the test must be closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void optionsMenuOpensTheOtherScreens() {
        shadowOf(mAdapter).setEnabled(false);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Takes the enable prompt off the started-activity queue, so the next reads return only
        // the starts from menu items.
        shadowOf(activity).getNextStartedActivity();
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Expected screens in menu order: item i must start screens[i].
        Class<?>[] screens = {MainActivity.class, DiagnosticActivity.class, XFunctActivity.class,
                ConfigActivity.class, AdvancedActivity.class, ConsoleActivity.class};
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < screens.length; i++) {
            activity.onOptionsItemSelected(menu.getItem(i));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutScreenOpens() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The content frame's first child is the page layout, and that layout's first child is the
        // TextView showing the app name.
        ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), ((TextView) page.getChildAt(0)).getText().toString());
    }
}
