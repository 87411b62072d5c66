package com.dramevik.efio2meter.activity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dramevik.efio2meter.MeterHost;
import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.service.MeterService;
import com.dramevik.efio2meter.stubs.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does, with the meter stand-in (stubs/) as the meter; not part of the
 * test suite, it runs only when named:
 *   mvn -q test -Dtest=StartApp -Dmeter.input=stubs/meter-sample.txt
 * It does the host's part (storage, permissions, Bluetooth on, the service binding, the scan's
 * broadcasts) and the user's taps (the meter's row, enable), has the meter send the input file's
 * readings, and prints what the main screen's fields show and the commands the meter received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final int[] FIELDS = {
        R.id.act_main_txtData, R.id.act_main_valDataA, R.id.act_main_valDataB,
        R.id.act_main_valLamdaA, R.id.act_main_valLamdaB,
        R.id.act_main_valCurHpwrRiA, R.id.act_main_valCurHpwrRiB,
        R.id.act_main_valErrorsA, R.id.act_main_valErrorsB, R.id.act_main_valModeA, R.id.act_main_valModeB,
        R.id.act_main_valRPM, R.id.act_main_valTPS, R.id.act_main_valExt, R.id.act_main_valAcc,
        R.id.act_main_barDatA, R.id.act_main_barDatB, R.id.act_main_barRpm, R.id.act_main_barTps,
        R.id.act_main_barExt, R.id.act_main_barAcc,
    };

    @Test
    public void start() throws Exception {
        List<String> readings = Files.readAllLines(Paths.get(System.getProperty("meter.input")));
        MeterService service = MeterHost.start();
        BluetoothDevice device = MeterHost.meter("O2Meter", "00:11:22:33:44:55");
        MeterStandIn meter = new MeterStandIn(device);

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ((ListView) scan.findViewById(R.id.deviceList)).performItemClick(null, 0, 0);

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(scan).getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        await(() -> ShadowToast.showedToast("BtConnect"));
        shadowOf(main).clickMenuItem(R.id.action_main_ena);

        InputStream fromMeter = device.createRfcommSocketToServiceRecord(null).getInputStream();
        for (String line : readings) {
            if (MeterStandIn.lineFrame(line).length == 0) continue;
            await(() -> main.bF500);                    // the screen's 500 ms refresh
            meter.sendLine(line);
            await(() -> available(fromMeter) == 0 && appWaiting());
        }

        System.out.println("\nmain screen:");
        for (int id : FIELDS) {
            View v = main.findViewById(id);
            String shown = v instanceof ProgressBar ? ((ProgressBar) v).getProgress() + " %" : ((TextView) v).getText().toString();
            System.out.println("  " + main.getResources().getResourceEntryName(id) + ": " + shown);
        }
        System.out.println("  toolbar: " + shadowOf(main).getOptionsMenu().findItem(R.id.action_main_cmd).getTitle());
        System.out.println("meter received: " + meter.commands());
        controller.pause();
        meter.disconnect();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !cond.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not answer");
            Thread.sleep(5);
        }
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /** The app's Bluetooth reading thread has handed on all it read and waits for more. */
    private static boolean appWaiting() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("IOThread")) return t.getState() == Thread.State.TIMED_WAITING || t.getState() == Thread.State.WAITING;
        }
        return false;
    }
}
