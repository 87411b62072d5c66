/*
 * Drives XFunctActivity through ScreenRig with the screen already enabled, so each test starts
 * after the rig has been given the "pkge 1" command that the enable tap produces. Tests feed the
 * meter's records through show until a condition on the displayed text holds. They then check the
 * twelve fields in VIEWS order, the picture shown, which buttons are enabled and the set commands
 * the buttons send back. One test changes the default locale and restores it before it ends.
 */
package com.dramevik.efio2meter.activity;

import static com.dramevik.efio2meter.activity.ScreenRig.tap;
import static com.dramevik.efio2meter.activity.ScreenRig.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.dramevik.efio2meter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ConsoleOutputView wraps its lines with Paint.breakText
public class XFunctActivityTest {

    /**
     * Fixed reading order for shown(), which every expected array follows: vertical limits,
     * vertical values, horizontal limits, horizontal values, then units at index 10 and range at
     * index 11.
     */
    private static final int[] VIEWS = {R.id.act_xfunc_LimV0, R.id.act_xfunc_LimV1, R.id.act_xfunc_ValV0,
            R.id.act_xfunc_ValV1, R.id.act_xfunc_ValV, R.id.act_xfunc_LimH0, R.id.act_xfunc_LimH1,
            R.id.act_xfunc_ValH0, R.id.act_xfunc_ValH1, R.id.act_xfunc_ValH, R.id.act_xfunc_Units, R.id.act_xfunc_Range};
    /**
     * Only these four drawables can be matched by picture(); any other image yields 0.
     */
    private static final int[] PICTURES = {R.drawable.pict1, R.drawable.pict1a, R.drawable.pict2, R.drawable.pict2a};
    /** Block 0 with the data, TPS and Ext readings; the screen takes a selection on the next frame. */
    private static final String BLOCK0 = "0 1 0 1470 850 0 0 0 0 0 0 0 0 0 0 0 3300 2500 1234 40 0";

    /**
     * A new rig per test, closed in tearDown.
     */
    private ScreenRig mRig;
    private XFunctActivity mXf;

    @Before
    public void setUp() throws Exception {
        mRig = new ScreenRig();
        mXf = mRig.screen(XFunctActivity.class);
        // The enable menu item must be tapped before any frame is fed, and its command is checked
        // at once.
        tap(mXf, "action_xfunc_ena");
        mRig.expect("pkge 1");
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    private String[] shown() {
        // Texts come out in VIEWS order, so index i of the result pairs with index i of an
        // expected array.
        String[] texts = new String[VIEWS.length];
        for (int i = 0; i < VIEWS.length; i++) texts[i] = text(mXf, VIEWS[i]);
        return texts;
    }

    private int picture() {
        // Assumes the image view holds a BitmapDrawable; any other drawable type makes the cast
        // throw.
        Bitmap shown = ((BitmapDrawable) ((ImageView) mXf.findViewById(R.id.act_xfunc_image)).getDrawable()).getBitmap();
        for (int pict : PICTURES) {
            // sameAs compares pixels, not drawable identity, so a matching resource is found even
            // though getDrawable builds a new object.
            if (((BitmapDrawable) mXf.getDrawable(pict)).getBitmap().sameAs(shown)) return pict;
        }
        // No match gives 0, which fails any assertEquals against a drawable id.
        return 0;
    }

    /** Taps a selector button, then the meter sends a frame and the screen shows the selection. */
    private void select(int button, String... expected) throws Exception {
        mXf.findViewById(button).performClick();
        // Waits only on the first limit, the range and the units texts, then checks all twelve
        // fields, so the rest must already be updated when these three change.
        mRig.show(() -> expected[0].equals(text(mXf, VIEWS[0])) && expected[11].equals(text(mXf, VIEWS[11]))
                && expected[10].equals(text(mXf, VIEWS[10])), BLOCK0);
        assertArrayEquals(expected, shown());
    }

    private void type(int id, String text) {
        ((EditText) mXf.findViewById(id)).setText(text);
    }

    @Test
    public void sensorInputAndChannelChoicesShowLimitsValuesAndPicture() throws Exception {
        // sensor A out ascending, sensor B out descending and sim ascending; gasoline, range 1
        mRig.show(() -> text(mXf, R.id.act_xfunc_ValH).equals("14.70"),
                "2b 1 0 0 1 0 0 0 0 500 4500 200 1000 1000 2000 3000 1500 0 0 0",
                "2b 1 0 1 1 0 0 0 0 4000 1000 100 1600 2500 500 700 900 0 0 0",
                "2b 1 0 2 0 2 1 0 100 4900 4000 1000 0 100 5000 0 0 0 0 0 0 0 0 0",
                "1 1 0 0 0 0 0 0 0 0 0 0 0 0 0 2500 3000 700 800",
                BLOCK0);
        // BLOCK0 carries Data {1470, 850}, so sensor A's horizontal value reads 1470 / 100 =
        // "14.70" here and sensor B reads "8.50" after the senB tap.
        assertArrayEquals(new String[]{"0.000", "5.000", "0.500", "4.500", "2.500",
                "14.70", "147.00", "10.00", "20.00", "14.70", "Gasoline", "100_1000"}, shown());
        assertEquals(R.drawable.pict1a, picture());

        select(R.id.act_xfunc_btn_senB, "5.000", "0.000", "4.000", "1.000", "3.000",
                "147.00", "14.70", "25.00", "5.00", "8.50", "Gasoline", "100_1000");
        assertEquals(R.drawable.pict2a, picture());
        select(R.id.act_xfunc_btn_cha1, "0.000", "1.650", "0.100", "1.600", "0.800",
                "14.70", "147.00", "7.00", "9.00", "8.50", "Gasoline", "100_1000");
        assertEquals(R.drawable.pict2, picture());
        // With input selected, BLOCK0's Exv of 3300 shows as "3.300" and its Ext of 1234 shows as
        // the vertical value.
        select(R.id.act_xfunc_btn_ins, "5000", "0", "5000", "0", "1234",
                "5.000", "0.000", "4.000", "1.000", "3.300", "ext units", "");
        assertEquals(R.drawable.pict1a, picture());
        // Channel 0 of the input shows BLOCK0's Tpv of 2500 as "2.500" and its Tps of 40 as the
        // vertical value.
        select(R.id.act_xfunc_btn_cha0, "0", "100", "0", "100", "40",
                "0.000", "5.000", "0.100", "4.900", "2.500", "percent", "");
        assertEquals(R.drawable.pict1, picture());
    }

    @Test
    public void setVertSendsTheMetersOwnEndpointsBackUnchanged() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);                  // a decimal comma
        try {
            // sensor A channel 0 reports 0.350 V to 4.850 V
            mRig.show(() -> text(mXf, R.id.act_xfunc_edit_vert1).equals("4.850"),
                    "2b 1 0 0 1 0 0 0 0 350 4850 0 0 0 0 0 0 0 0 0");
            // The edit field shows "4.850" with a point even under the German locale, and the
            // command must carry 350 and 4850 as four-digit fields.
            mXf.findViewById(R.id.act_xfunc_btn_vert).performClick();
            mRig.expect("lsuv 0 0 0350 4850");
        } finally {
            // The default locale is restored even when an assertion fails, so later tests keep the
            // original decimal separator.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void setButtonsSendTheTypedEndpointsAndDataButtonsSendAins() throws Exception {
        // gasoline, custom range: the sensor's data endpoints can be set
        mRig.show(() -> text(mXf, R.id.act_xfunc_Range).equals("Custom"),
                "2b 1 0 2 0 2 4 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0");
        // With a custom range in sensor mode the horizontal set button is enabled, while the data
        // buttons stay disabled until input is selected.
        assertTrue(mXf.findViewById(R.id.act_xfunc_btn_horz).isEnabled());
        assertFalse(mXf.findViewById(R.id.act_xfunc_btn_dat0).isEnabled());
        type(R.id.act_xfunc_edit_vert0, "0.5");
        type(R.id.act_xfunc_edit_vert1, "4.5");
        type(R.id.act_xfunc_edit_horz0, "12.5");
        type(R.id.act_xfunc_edit_horz1, "20");
        mXf.findViewById(R.id.act_xfunc_btn_vert).performClick();
        mXf.findViewById(R.id.act_xfunc_btn_horz).performClick();
        // Volts are sent times 1000 (0.5 to 0500) and the data endpoints times 100 (12.5 to 1250,
        // 20 to 2000), each as four digits.
        mRig.expect("lsuv 0 0 0500 4500", "lsud 0 0 1250 2000");

        mXf.findViewById(R.id.act_xfunc_btn_ins).performClick();
        mRig.show(() -> text(mXf, R.id.act_xfunc_Units).equals("percent"), BLOCK0);
        // In input mode the data buttons become enabled as well.
        assertTrue(mXf.findViewById(R.id.act_xfunc_btn_dat0).isEnabled());
        assertTrue(mXf.findViewById(R.id.act_xfunc_btn_horz).isEnabled());
        type(R.id.act_xfunc_edit_vert0, "0");
        type(R.id.act_xfunc_edit_vert1, "100");
        type(R.id.act_xfunc_edit_horz0, "0.25");
        type(R.id.act_xfunc_edit_horz1, "4.75");
        for (int button : new int[]{R.id.act_xfunc_btn_vert, R.id.act_xfunc_btn_horz, R.id.act_xfunc_btn_dat0, R.id.act_xfunc_btn_dat1}) {
            mXf.findViewById(button).performClick();
        }
        // In input mode the vertical endpoints go out as aind (0 and 100 as 0000 and 0100) and the
        // horizontal ones as ainv in millivolts. The two data buttons send ains with 0 and 1, in
        // the click order above.
        mRig.expect("aind 0 0000 0100", "ainv 0 0250 4750", "ains 0 0", "ains 0 1");
    }
}
