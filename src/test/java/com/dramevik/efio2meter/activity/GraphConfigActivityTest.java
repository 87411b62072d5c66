/*
 * Tests GraphConfigActivity with a real MeterService and MainActivity: its buttons write the graph
 * settings file efiO2Meter.cfg and set a result code, which MainActivity then applies to its plot.
 * setUp starts the service through MeterHost and keeps it in a field. The second test checks that
 * Set reads decimal values under a German locale and that empty or unparseable fields leave the
 * stored values as they were.
 */
package com.dramevik.efio2meter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dramevik.efio2meter.MeterHost;
import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.graph.GraphData;
import com.dramevik.efio2meter.service.MeterService;
import com.dramevik.o2meter.GraphCfg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GraphConfigActivityTest {

    private MeterService mService;          // held: the service's handlers keep it only weakly

    @Before
    public void setUp() {
        mService = MeterHost.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(GraphConfigActivity cfg, int id, String text) {
        ((EditText) cfg.findViewById(id)).setText(text);
    }

    /**
     * The spinner's listener runs through the main looper, so idle is needed before checking the
     * min and max it puts into the row.
     */
    private static void select(GraphConfigActivity cfg, int id, int pos) {
        ((Spinner) cfg.findViewById(id)).setSelection(pos);
        idle();
    }

    @Test
    public void buttonsSaveConfigAndMainAppliesTheResult() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        XYPlot plot = main.findViewById(R.id.act_main_graph);
        List<XYSeries> series = plot.getSeriesListForRenderer(LineAndPointRenderer.class);
        GraphData rpm = (GraphData) series.get(6);      // slot 6 is fed with the RPM samples
        // Sixty samples of 7777 go into the RPM slot before the settings change.
        for (int i = 0; i < 60; i++) rpm.addData(7777);

        assertTrue(shadowOf(main).clickMenuItem(7));    // GraphConfig...
        // The request is taken from the shadow and the config screen is built with its intent, as
        // the platform would start it.
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        GraphConfigActivity cfg = Robolectric.buildActivity(GraphConfigActivity.class, req.intent).setup().get();

        // a new source puts that source's default range and no delay into the row
        select(cfg, R.id.act_graph_spin_source0, 7);    // RPM
        assertEquals("0", ((EditText) cfg.findViewById(R.id.act_graph_edit_min0)).getText().toString());
        // RPM's default range is 0..16000.
        assertEquals("16000", ((EditText) cfg.findViewById(R.id.act_graph_edit_max0)).getText().toString());
        select(cfg, R.id.act_graph_spin_color0, 2);     // Blue
        type(cfg, R.id.act_graph_edit_max0, "10000");
        type(cfg, R.id.act_graph_edit_dly0, "-10");
        cfg.findViewById(R.id.act_graph_btn_set0).performClick();
        // Set on a row makes cSetBtn the screen's result code at once.
        assertEquals(GraphConfigActivity.cSetBtn, shadowOf(cfg).getResultCode());

        select(cfg, R.id.act_graph_spin_compr, 1);      // factor 2
        cfg.findViewById(R.id.act_graph_btn_compr).performClick();
        type(cfg, R.id.act_graph_edit_max8, "6000");
        cfg.findViewById(R.id.act_graph_btn_rpm).performClick();
        type(cfg, R.id.act_graph_edit_dat, "run1.dat");
        cfg.findViewById(R.id.act_graph_btn_dat).performClick();
        type(cfg, R.id.act_graph_edit_log, "run1.log");
        cfg.findViewById(R.id.act_graph_btn_log).performClick();
        cfg.findViewById(R.id.act_graph_btn_datc).performClick();
        int result = shadowOf(cfg).getResultCode();
        // After the compression, RPM, dat, log and datc buttons the result code reads 0x0f, which
        // MainActivity receives below.
        assertEquals(0x0f, result);

        // Reads back what the buttons stored: source 7 and color 2 are the spinner positions
        // chosen above, and Max and Delay the typed text.
        GraphCfg saved = (GraphCfg) FileIo.OpenFile(cfg, "efiO2Meter.cfg", null, -1);
        assertEquals(7, saved.Data[0].Source);
        assertEquals(2, saved.Data[0].Color);
        assertEquals(10000.0, saved.Data[0].Max, 0.0);
        assertEquals(-10, saved.Data[0].Delay);
        // Compr keeps the spinner position, so position 1 means factor 2.
        assertEquals(1, saved.Compr);
        assertEquals(6000.0, saved.RpmMax, 0.0);
        assertEquals("run1.dat", saved.DatName);
        assertEquals("run1.log", saved.LogName);

        cfg.finish();
        // The result is delivered to MainActivity by hand, and idle lets it apply the settings.
        shadowOf(main).receiveResult(req.intent, result, null);
        idle();

        GraphData slot0 = (GraphData) series.get(0);
        LineAndPointFormatter form = (LineAndPointFormatter) plot.getFormatter(slot0, LineAndPointRenderer.class);
        assertEquals(Color.BLUE, form.getLinePaint().getColor());
        assertEquals(0.0, slot0.getY(50).doubleValue(), 0.0);     // cleared
        // Applying the result created run1.dat in the app's external files directory.
        assertTrue(new File(main.getExternalFilesDir(null), "run1.dat").exists());

        // compression 2 averages pairs; the slot's delay of -10 shifts its trace back by ten
        assertFalse(rpm.addData(1));
        // With factor 2 a lone sample returns false; this second 1 completes the first pair and
        // returns true.
        assertTrue(rpm.addData(1));
        for (int k = 2; k <= 60; k++) { rpm.addData(k); rpm.addData(k); }
        // The pairs average to 1, 2, ... 60; getY gives the percent of the slot's range, so the
        // value 9 in 0..10000 reads 0.09.
        assertEquals(0.09, slot0.getY(10).doubleValue(), 1e-9);    // 9, not 19, of 0..10000

        shadowOf(main).clickMenuItem(R.id.action_main_log);
        // The log dialog names the configured log file.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("run1.log"));
    }

    @Test
    public void setTakesTheShownValuesInAnyLocaleAndLeavesTheFileAloneOnBadText() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);                  // a decimal comma
        try {
            // A config with decimal Min and Max is saved first and the screen is opened on it; Set
            // on row 0 must store 1.25 again, however the field shows it under this locale.
            GraphCfg stored = new GraphCfg();
            stored.Data[0].Source = 1;                      // Data-A
            stored.Data[0].Min = 0.5;
            stored.Data[0].Max = 1.25;
            FileIo.SaveFile(RuntimeEnvironment.getApplication(), "efiO2Meter.cfg", stored, -1);
            GraphConfigActivity cfg = Robolectric.buildActivity(GraphConfigActivity.class).setup().get();
            cfg.findViewById(R.id.act_graph_btn_set0).performClick();
            select(cfg, R.id.act_graph_spin_source1, 2);    // Data-B and its default range
            cfg.findViewById(R.id.act_graph_btn_set1).performClick();
            GraphCfg saved = (GraphCfg) FileIo.OpenFile(cfg, "efiO2Meter.cfg", null, -1);
            assertEquals(1.25, saved.Data[0].Max, 0.0);
            assertEquals(2, saved.Data[1].Source);

            // An empty field, a word and a lone minus sign are all bad text; each of the four Set
            // buttons must then leave its stored value untouched.
            type(cfg, R.id.act_graph_edit_max0, "");
            type(cfg, R.id.act_graph_edit_max8, "fast");
            type(cfg, R.id.act_graph_edit_min9, "");
            type(cfg, R.id.act_graph_edit_max10, "-");
            for (int id : new int[]{R.id.act_graph_btn_set0, R.id.act_graph_btn_rpm, R.id.act_graph_btn_ext, R.id.act_graph_btn_acc}) {
                cfg.findViewById(id).performClick();
            }
            saved = (GraphCfg) FileIo.OpenFile(cfg, "efiO2Meter.cfg", null, -1);
            assertEquals(1.25, saved.Data[0].Max, 0.0);
            assertEquals(8000.0, saved.RpmMax, 0.0);
            assertEquals(0.0, saved.ExtMin, 0.0);
            assertEquals(1000.0, saved.AccMax, 0.0);
        } finally {
            // The default locale is process-wide, so it is put back even if an assertion fails.
            Locale.setDefault(locale);
        }
    }
}
