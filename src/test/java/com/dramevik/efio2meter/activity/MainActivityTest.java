/*
 * Tests MainActivity against the real MeterService, a MeterStandIn device and the real plot:
 * scanning and connecting, log subscription, readings filling the text fields, bars and graph,
 * toolbar commands and their confirmations, the log file, pausing, seeking, swiping and flinging
 * the graph, graph settings with compression, Bluetooth loss and saving the graph on destroy.
 * setUp starts the service and registers the device; open keeps every controller in mOpen so
 * tearDown can pause those still alive, then disconnect the meter. await and command poll the main
 * looper against a 10 s limit, because the app works on other threads.
 */
package com.dramevik.efio2meter.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.XYPlot;
import com.dramevik.efio2meter.MeterHost;
import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.graph.GraphData;
import com.dramevik.efio2meter.service.MeterService;
import com.dramevik.efio2meter.service.MeterServiceManager;
import com.dramevik.efio2meter.stubs.MeterStandIn;
import com.dramevik.o2meter.GraphCfg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // readings: 0 pkg tref datA datB lamA lamB curA curB htrA htrB modA modB tim rpm acc exv tpv ext tps cmx
    private static final String READING = "0 1 100 1013 987 1013 987 250 -40 2000 2100 132 3 0 3000 -500 0 0 2500 50 0";

    private MeterService mService;          // held: the service's handlers keep it only weakly
    private BluetoothDevice mDevice;
    private MeterStandIn mMeter;
    /**
     * Every controller built by open, for tearDown to pause.
     */
    private final List<ActivityController<?>> mOpen = new ArrayList<>();

    @Before
    public void setUp() {
        mService = MeterHost.start();
        mDevice = MeterHost.meter("O2Meter", "00:11:22:33:44:55");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : mOpen) if (!c.get().isDestroyed()) c.pause();   // stops the tick timer
        if (mMeter != null) mMeter.disconnect();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the app's threads have made cond true (bounded). */
    private static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // idle runs between the checks so work the app's threads posted is handled, and the 5 ms
        // sleep gives those threads time.
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !cond.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(5);
        }
    }

    /** The next command line the meter received, after the app's requests have been handled. */
    private String command() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String c;
        // Each try waits up to 5 ms for a command, with an idle in between; after 10 s null is
        // returned, which the callers' assertEquals reports as a mismatch.
        for (idle(); (c = mMeter.nextCommand(5)) == null; idle()) {
            if (System.currentTimeMillis() > end) return null;
        }
        return c;
    }

    private MainActivity open(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mOpen.add(c);
        return c.get();
    }

    /** MainActivity started with the meter, as ScanActivity starts it, once its link is up. */
    private MainActivity connected() throws Exception {
        // The device gets its MeterStandIn before the activity starts, and the activity, given the
        // device as ScanActivity.EXTRA_DEVICE, connects with no further step from the test.
        mMeter = new MeterStandIn(mDevice);
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ScanActivity.EXTRA_DEVICE, mDevice));
        // The "BtConnect" toast marks the link as up.
        await("device online", () -> ShadowToast.showedToast("BtConnect"));
        return main;
    }

    private MainActivity enabled() throws Exception {
        MainActivity main = connected();
        shadowOf(main).clickMenuItem(R.id.action_main_ena);
        // Enabling is checked here, so every test built on enabled() starts in data mode.
        assertEquals("pkge 1", command());
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int bar(MainActivity main, int id) {
        return ((ProgressBar) main.findViewById(id)).getProgress();
    }

    private static GraphData series(MainActivity main, int i) {
        XYPlot plot = main.findViewById(R.id.act_main_graph);
        return (GraphData) plot.getSeriesListForRenderer(LineAndPointRenderer.class).get(i);
    }

    /** Answers the latest dialog: Dialog23 puts its left choice on NEGATIVE, the middle on NEUTRAL, the right on POSITIVE. */
    private static void answer(int button) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // A hidden button fails here, so a two-choice dialog cannot be answered on the choice it
        // lacks.
        assertTrue(dlg.isShowing());
        assertEquals(View.VISIBLE, dlg.getButton(button).getVisibility());
        dlg.getButton(button).performClick();
        idle();
    }

    private static void touch(View v, long down, long at, int action, float x) {
        // Every event uses y 50 and no meta state; only x and the times change.
        MotionEvent ev = MotionEvent.obtain(down, at, action, x, 50f, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        // Two taps of 10 ms each, 100 ms apart, fall inside the platform's double-tap timeout.
        touch(v, t, t, MotionEvent.ACTION_DOWN, 100f);
        touch(v, t, t + 10, MotionEvent.ACTION_UP, 100f);
        touch(v, t + 100, t + 100, MotionEvent.ACTION_DOWN, 100f);
        touch(v, t + 100, t + 110, MotionEvent.ACTION_UP, 100f);
        idle();
    }

    /** Taps the seek bar at fraction of its track. */
    private static void tapSeek(SeekBar seek, float fraction) {
        long t = SystemClock.uptimeMillis();
        // x is the left padding plus fraction of the track between the paddings; for a 500 px bar
        // with no padding, 0.2 gives x 100.
        float x = seek.getPaddingLeft() + fraction * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
        touch(seek, t, t, MotionEvent.ACTION_DOWN, x);
        touch(seek, t, t + 10, MotionEvent.ACTION_UP, x);
    }

    /** Drags the finger right from x 100 in steps of step px, 10 ms apart, and lifts it. */
    private static void swipe(View v, int step, int steps) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, 100f);
        // swipe(v, 20, 9) covers 180 px in 90 ms, while swipe(v, 60, 3) covers the same 180 px in
        // 30 ms.
        for (int i = 1; i <= steps; i++) touch(v, t, t + 10 * i, MotionEvent.ACTION_MOVE, 100f + step * i);
        touch(v, t, t + 10 * steps + 10, MotionEvent.ACTION_UP, 100f + step * steps);
        idle();
    }

    /** The live timer threads: the screens' tick timers, and the one a lift starts for a fling. */
    private static long timers() {
        // java.util.Timer names its threads "Timer-" followed by a number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** The first domain label: the window's start sample, cut to a multiple of five. */
    private static String origin(XYPlot plot) {
        return plot.getDomainValueFormat().format(0.0);
    }

    @Test
    public void tappingTheScannedMeterStartsMainWhichConnectsThroughTheService() throws Exception {
        mMeter = new MeterStandIn(mDevice);
        ActivityController<ScanActivity> sc = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = sc.get();
        // The meter is offered through ACTION_FOUND with an RSSI, then discovery ends; clicking
        // row 0 of the list starts MainActivity with it.
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        scan.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ((ListView) scan.findViewById(R.id.deviceList)).performItemClick(null, 0, 0);

        MainActivity main = open(shadowOf(scan).getNextStartedActivity());
        await("device online", () -> ShadowToast.showedToast("BtConnect"));
        shadowOf(main).clickMenuItem(R.id.action_main_start);
        // The start item's "run 1" reaching the meter shows the link runs through the service.
        assertEquals("run 1", command());
    }

    @Test
    public void textReachesLogSubscribersAndAfterEnableReadingsFillTheScreenAndTheGraph() throws Exception {
        MainActivity main = connected();
        // a log subscriber (the console) opens over the main screen, whose updates are then suspended
        mOpen.get(0).pause();
        List<String> log = new ArrayList<>();
        Handler events = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                if (msg.what == MeterService.EVENT_DEVICE_LOG) log.add((String) msg.obj);
            }
        };
        // A second MeterServiceManager with its own handler subscribes as the console would; idle
        // lets its registration complete before subscribeLogging.
        MeterServiceManager console = new MeterServiceManager(RuntimeEnvironment.getApplication(), events, null);
        console.register();
        idle();
        console.subscribeLogging();
        mMeter.sendText("efiO2 v1.2");
        // The log messages are joined before the check, as the text may arrive in more than one;
        // the meter's line ends with CR LF.
        await("log text", () -> String.join("", log).contains("efiO2 v1.2\r\n"));
        console.unregister();
        mOpen.get(0).resume();

        shadowOf(main).clickMenuItem(R.id.action_main_ena);
        assertEquals("pkge 1", command());
        await("500 ms tick", () -> main.bF500);   // the text fields refresh on it
        mMeter.sendLine(READING);
        // lamA 1013 shows as "1.013".
        await("reading", () -> text(main, R.id.act_main_valLamdaA).equals("1.013"));
        assertEquals("0.987", text(main, R.id.act_main_valLamdaB));
        assertEquals("1.013", text(main, R.id.act_main_valDataA));
        assertEquals("Lambda", text(main, R.id.act_main_txtData));
        assertEquals("250, 0, 2000", text(main, R.id.act_main_valCurHpwrRiA));
        assertEquals("loop-17", text(main, R.id.act_main_valModeA));
        assertEquals("heat", text(main, R.id.act_main_valModeB));
        assertEquals("3000", text(main, R.id.act_main_valRPM));
        assertEquals("-500", text(main, R.id.act_main_valAcc));
        // (1.013 - 0.65) / (1.50 - 0.65) is 0.427, which the bar shows as 42.
        assertEquals(42, bar(main, R.id.act_main_barDatA));     // 1.013 in 0.65..1.50
        // 3000 / 8000 is 37.5 percent, cut to 37.
        assertEquals(37, bar(main, R.id.act_main_barRpm));      // 3000 of 8000
        assertEquals(50, bar(main, R.id.act_main_barTps));
        assertEquals(50, bar(main, R.id.act_main_barExt));      // 2500 in 0..5000
        assertEquals(25, bar(main, R.id.act_main_barAcc));      // -500 in -1000..1000

        // each graphed frame adds one sample; the window ends one sample before the newest
        GraphData lamA = series(main, 0);
        // get_Y gives the raw value while getY gives the percent of the slot's range; index 50 is
        // still 0 after one graphed frame.
        assertEquals(0.0, lamA.get_Y(50), 0.0);
        mMeter.sendLine(READING.replace(" 1013 987 1013 ", " 1013 987 1020 "));
        await("second reading", () -> lamA.get_Y(50) == 1013.0);
    }

    @Test
    public void toolbarAndErrorButtonsCommandTheMeterAndConfirmStopAndDisable() throws Exception {
        MainActivity main = enabled();
        mMeter.sendLine(READING.substring(0, READING.length() - 1) + "133");    // Cmx 5 with its error bit
        // 133 is 5 plus 128, and the title shows the 5 with "err".
        await("cmd title", () -> shadowOf(main).getOptionsMenu().findItem(R.id.action_main_cmd)
                .getTitle().toString().equals("cmd 5, err"));
        shadowOf(main).clickMenuItem(R.id.action_main_cmd);
        // With an error shown, the cmd item sends "eclx 1".
        assertEquals("eclx 1", command());

        shadowOf(main).clickMenuItem(R.id.action_main_stop);
        // Cancelling stop sends nothing: the next command seen is the "run 1" from start, not a
        // "run 0".
        answer(DialogInterface.BUTTON_POSITIVE);                // cancel
        shadowOf(main).clickMenuItem(R.id.action_main_start);
        assertEquals("run 1", command());
        shadowOf(main).clickMenuItem(R.id.action_main_stop);
        answer(DialogInterface.BUTTON_NEGATIVE);                // yes
        assertEquals("run 0", command());

        shadowOf(main).clickMenuItem(R.id.action_main_disa);
        // Cancelling disable leaves data mode on, so the next command is the error button's "eclr
        // 0 1".
        answer(DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.act_main_btnErrA).performClick();
        assertEquals("eclr 0 1", command());
        shadowOf(main).clickMenuItem(R.id.action_main_disa);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("pkge 0", command());
        main.findViewById(R.id.act_main_btnErrB).performClick();
        // The error buttons still send after data mode is off.
        assertEquals("eclr 1 1", command());
    }

    /** The frame's bytes as O2MeterSink logs them: all but the one that completes the frame. */
    private static byte[] logged(String reading) {
        // lineFrame gives space-separated hex bytes; all but the last are parsed back into bytes,
        // the form a logged reading takes in the file.
        String[] hex = new String(MeterStandIn.lineFrame(reading)).trim().split(" ");
        byte[] b = new byte[hex.length - 1];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex[i], 16);
        return b;
    }

    private void logged(MainActivity main, int rpm) throws Exception {
        mMeter.sendLine(READING.replace(" 3000 ", " " + rpm + " "));
        // The RPM bar shows rpm / 80, 50 for 4000, so the wait proves that reading was handled.
        await("reading " + rpm, () -> bar(main, R.id.act_main_barRpm) == rpm / 80);
    }

    @Test
    public void logFileNewStartStopCloseThenOpenAppends() throws Exception {
        MainActivity main = enabled();
        // In the log dialog NEGATIVE is new, then start, then stop in turn, and NEUTRAL is close,
        // then open.
        File file = new File(main.getExternalFilesDir(null), "efiO2Meter.log");
        shadowOf(main).clickMenuItem(R.id.action_main_log);
        answer(DialogInterface.BUTTON_NEGATIVE);                // new
        shadowOf(main).clickMenuItem(R.id.action_main_log);
        answer(DialogInterface.BUTTON_NEGATIVE);                // start
        logged(main, 4000);
        shadowOf(main).clickMenuItem(R.id.action_main_log);
        answer(DialogInterface.BUTTON_NEGATIVE);                // stop
        logged(main, 4800);                                     // not logged
        shadowOf(main).clickMenuItem(R.id.action_main_log);
        answer(DialogInterface.BUTTON_NEUTRAL);                 // close
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(logged(READING.replace(" 3000 ", " 4000 ")));
        // Only the 4000 reading fell between start and stop, so the file holds just its bytes; the
        // 4800 reading after stop is absent.
        assertArrayEquals(want.toByteArray(), Files.readAllBytes(file.toPath()));

        shadowOf(main).clickMenuItem(R.id.action_main_log);
        answer(DialogInterface.BUTTON_NEUTRAL);                 // open
        shadowOf(main).clickMenuItem(R.id.action_main_log);
        answer(DialogInterface.BUTTON_NEGATIVE);                // start
        logged(main, 5600);
        shadowOf(main).clickMenuItem(R.id.action_main_log);
        answer(DialogInterface.BUTTON_NEGATIVE);                // stop
        shadowOf(main).clickMenuItem(R.id.action_main_log);
        answer(DialogInterface.BUTTON_NEUTRAL);                 // close
        want.write(logged(READING.replace(" 3000 ", " 5600 ")));
        // After open, start, a 5600 reading, stop and close, the file holds both frames in order,
        // so open appends instead of emptying the file.
        assertArrayEquals(want.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void doubleTapPausesSeekAndScrollMoveTheWindowDoubleTapAndYesResume() {
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        XYPlot plot = main.findViewById(R.id.act_main_graph);
        SeekBar seek = main.findViewById(R.id.act_main_seekbar);
        // 4950 is the origin of the live window.
        assertEquals("4950", origin(plot));

        doubleTap(plot);
        // The double tap pauses the graph: mGraphRun becomes 0 and the seek bar turns usable.
        assertEquals(0, main.mGraphRun);
        assertTrue(seek.isEnabled());

        tapSeek(seek, 0.2f);
        assertEquals(20, seek.getProgress());
        // Progress follows origin / 50: the window at 1000 gives progress 20.
        assertEquals("1000", origin(plot));

        swipe(plot, 20, 5);
        int moved = Integer.parseInt(origin(plot));
        assertTrue("dragging right goes back in time: " + moved, moved < 1000);
        // After a drag the bar is set from the new origin in the same way.
        assertEquals(moved / 50, seek.getProgress());

        doubleTap(plot);
        answer(DialogInterface.BUTTON_NEGATIVE);                // yes
        assertEquals(1, main.mGraphRun);
        assertFalse(seek.isEnabled());
        assertEquals(100, seek.getProgress());
        // Confirming resume sets mGraphRun back to 1, disables the bar, moves it to 100 and
        // restores the live origin 4950.
        assertEquals("4950", origin(plot));
    }

    @Test
    public void aFastSwipeFlingsTheWindowOnInTheSwipesDirection() throws Exception {
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        XYPlot plot = main.findViewById(R.id.act_main_graph);
        plot.calculateMinMaxVals();                             // as drawing does: the domain's span
        GraphData slot0 = series(main, 0);
        // eListSze + 1 points, each holding its own index, so get_Y(0) tells which sample opens
        // the window.
        for (int i = 0; i <= GraphData.eListSze; i++) slot0.addData(i);   // each point holds its index
        doubleTap(plot);
        // Pausing and seeking to 80 % leaves samples behind the window to fling back into.
        tapSeek(main.findViewById(R.id.act_main_seekbar), 0.8f);
        double start = slot0.get_Y(0);
        // The timer count is taken before the lift, so the wait below knows when the lift's timer
        // has ended.
        long timers = timers();
        swipe(plot, 20, 9);                                     // too slow to fling
        await("the lift's timer ends", () -> timers() <= timers);   // it reads the swipe's speed
        double from = slot0.get_Y(0);
        swipe(plot, 60, 3);                                     // the same 180 px, fast
        // The fast swipe must move the window further back than the slow one did over the same 180
        // px: the drop after it must exceed the drop from start to from.
        await("the fling goes on back in time", () -> from - slot0.get_Y(0) > start - from);
    }

    /** Saves cfg as GraphConfigActivity does and hands MainActivity that screen's result: apply the settings. */
    private static void apply(MainActivity main, GraphCfg cfg) throws Exception {
        FileIo.SaveFile(main, "efiO2Meter.cfg", cfg, -1);
        // Menu item 7 opens GraphConfig for a result; handing back cSetBtn makes MainActivity load
        // the file just saved.
        assertTrue(shadowOf(main).clickMenuItem(7));    // GraphConfig...
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, GraphConfigActivity.cSetBtn, null);
        idle();
    }

    private static void slot(GraphCfg cfg, int i, int source, double min, double max, int delay) {
        cfg.Data[i].Source = source;
        cfg.Data[i].Min = min;
        cfg.Data[i].Max = max;
        cfg.Data[i].Delay = delay;
    }

    /** A reading with Data-A 1.000 and the given Rpm and Accel, once the main screen has it. */
    private void reading(MainActivity main, int rpm, int acc) throws Exception {
        // Data-A and Lambda-A are 1000, shown as 1.000; only Rpm and Accel change.
        mMeter.sendLine(String.format("0 1 100 1000 987 1000 987 250 -40 2000 2100 132 3 0 %d %d 0 0 2500 50 0", rpm, acc));
        await("reading " + rpm, () -> bar(main, R.id.act_main_barRpm) == rpm / 80);
    }

    @Test
    public void compressionThreeStoresTheAverageOfEachGroupOfThreeReadingsOfEverySource() throws Exception {
        MainActivity main = enabled();
        reading(main, 800, 0);
        GraphCfg cfg = new GraphCfg();
        // Data-A's range is 0..2, so 1.000 plots as 50 %.
        slot(cfg, 0, 1, 0, 2, 1);                       // Data-A, to the newest point
        slot(cfg, 1, 7, 0, 8000, 2);                    // RPM, past the newest point
        slot(cfg, 2, 10, -1000, 1000, 1);               // Accel
        cfg.Compr = 2;                                  // factor 3
        apply(main, cfg);

        reading(main, 1600, -200);
        reading(main, 2400, -400);
        reading(main, 3200, -900);
        // 1600, 2400 and 3200 form one group, averaging 2400; the Accel values -200, -400 and -900
        // average -500.
        reading(main, 4000, 300);                       // begins the next group
        assertEquals(50.0, series(main, 0).getY(49).doubleValue(), 1e-9);  // the reading before the change
        assertEquals(50.0, series(main, 0).getY(50).doubleValue(), 1e-9);  // the first group: 1.000
        // 2400 of 8000 is 30 %, and -500 in -1000..1000 is (−500 + 1000) / 2000, or 25 %.
        assertEquals(30.0, series(main, 1).getY(50).doubleValue(), 1e-9);  // 2400 of 8000
        assertEquals(25.0, series(main, 2).getY(50).doubleValue(), 1e-9);  // -500 in -1000..1000
    }

    @Test
    public void withCompressionTheSeekBarsEndAndResumeShowTheNewestPoints() throws Exception {
        MainActivity main = enabled();
        GraphCfg cfg = new GraphCfg();
        slot(cfg, 0, 7, 0, 8000, 1);                    // RPM, to the newest point
        cfg.Compr = 2;                                  // factor 3
        apply(main, cfg);
        reading(main, 1600, 0);
        reading(main, 2400, 0);
        reading(main, 3200, 0);
        XYPlot plot = main.findViewById(R.id.act_main_graph);
        SeekBar seek = main.findViewById(R.id.act_main_seekbar);
        // The group 1600, 2400, 3200 averages 2400, 30 % of 8000.
        assertEquals(30.0, series(main, 0).getY(50).doubleValue(), 1e-9);

        doubleTap(plot);                                // pause
        tapSeek(seek, 0.2f);                            // away from the end, then to it
        tapSeek(seek, 1f);
        assertEquals(100, seek.getProgress());
        // Back at the end of the bar, the newest compressed point is shown at index 50 again.
        assertEquals(30.0, series(main, 0).getY(50).doubleValue(), 1e-9);

        doubleTap(plot);
        answer(DialogInterface.BUTTON_NEGATIVE);        // yes: resume
        assertEquals(30.0, series(main, 0).getY(50).doubleValue(), 1e-9);
    }

    @Test
    public void aStartAfterLeavingTheGraphScrolledShowsEverySourceLive() throws Exception {
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        GraphCfg cfg = new GraphCfg();
        slot(cfg, 0, 10, -1000, 1000, 1);               // Accel, to the newest point
        apply(main, cfg);
        doubleTap(main.findViewById(R.id.act_main_graph));
        tapSeek(main.findViewById(R.id.act_main_seekbar), 0.4f);   // every window at 2000
        mOpen.get(0).pause().stop().destroy();          // saves the graph data

        main = enabled();
        reading(main, 800, 250);
        // 250 in -1000..1000 is 62.5 %; it shows at index 50 although the graph was left paused at
        // 2000.
        assertEquals(62.5, series(main, 0).getY(50).doubleValue(), 1e-9);
    }

    @Test
    public void bluetoothLossOffersReconnectWhichConnectsAgainAndExitWhichFinishes() throws Exception {
        MainActivity main = connected();
        mMeter.disconnect();
        await("loss dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Losing the link brings a dialog with bt_loss_msg.
        assertEquals(main.getString(R.string.bt_loss_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowBluetoothDevice.reset();
        mMeter = new MeterStandIn(mDevice);
        // Clearing the toasts makes the wait below see only the reconnect's "BtConnect", not the
        // first one.
        ShadowToast.reset();
        answer(DialogInterface.BUTTON_NEGATIVE);                // reconnect
        await("device online again", () -> ShadowToast.showedToast("BtConnect"));
        shadowOf(main).clickMenuItem(R.id.action_main_start);
        assertEquals("run 1", command());

        mMeter.disconnect();
        // The earlier dialog is cleared so the wait sees only the new one.
        ShadowAlertDialog.reset();
        await("loss dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        answer(DialogInterface.BUTTON_POSITIVE);                // exit
        // Exit, on POSITIVE, finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceFinishesAndTheGraphDataIsSavedOnDestroy() throws Exception {
        MainActivity main = enabled();
        mMeter.sendLine(READING);
        mMeter.sendLine(READING);
        // Two readings are sent because the window ends one sample before the newest.
        await("two readings", () -> series(main, 0).get_Y(50) == 1013.0);

        main.onBackPressed();
        main.findViewById(R.id.act_main_activity).performClick();   // anything between cancels
        main.onBackPressed();
        // A click between the presses cancels the first back, so this one does not finish.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Destroying writes efiO2Meter.dat, and a new MainActivity reads it back, so its slot 0
        // holds 1013 at index 50.
        mOpen.get(0).pause().stop().destroy();

        assertTrue(new File(main.getExternalFilesDir(null), "efiO2Meter.dat").exists());
        MainActivity again = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(1013.0, series(again, 0).get_Y(50), 0.0);
    }
}
