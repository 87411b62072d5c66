/*
 * Tests the diagnostic screen: after "pkge 1", block-1, 2a, 2b and reading frames fill both
 * channels' labels, and the error buttons send eclr for one channel each. setUp and tearDown open
 * and close a fresh ScreenRig and DiagnosticActivity for each test.
 */
package com.dramevik.efio2meter.activity;

import static com.dramevik.efio2meter.activity.ScreenRig.tap;
import static com.dramevik.efio2meter.activity.ScreenRig.text;
import static org.junit.Assert.assertEquals;

import com.dramevik.efio2meter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ConsoleOutputView wraps its lines with Paint.breakText
public class DiagnosticActivityTest {

    private ScreenRig mRig;
    private DiagnosticActivity mDiag;

    @Before
    public void setUp() throws Exception {
        mRig = new ScreenRig();
        mDiag = mRig.screen(DiagnosticActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void showsTheReadingsOfBlocks012() throws Exception {
        tap(mDiag, "action_diag_ena");
        mRig.expect("pkge 1");
        // The wait needs two values, ErrB from a 2b frame and LamA from the reading, so frames of
        // both kinds have been handled before the checks.
        mRig.show(() -> text(mDiag, R.id.act_diag_valErrB).equals("001.002.03")
                        && text(mDiag, R.id.act_diag_valLamA).equals("1.234"),
                // block 1 and 2 first: the screen repaints from the latest reading twice a second
                "1 1 0 111 222 333 444 2048 1024 -5 6 77 88 99 100 0 0 0 0",
                "2a 1 0 11 12 21 22 1500 1600 12000 0 0 0 0 0 0 0 0 0 0 0 0 0 0",
                "2b 1 0 0 1 0 0 0 0 0 0 0 0 0 0 0 0 418 59 4",
                "2b 1 0 1 1 0 0 0 0 0 0 0 0 0 0 0 0 1 2 3",
                // lambda, current, heater, mode 4 with the 17x bit / mode 3, Pkg 5 at 2000 ms
                "0 5 2000 0 0 1234 987 56 -7 300 310 132 3 0 0 0 0 0 0 0 0");
        // Row 0 is channel A and row 1 channel B, paired by index with views; lambda 1234 shows as
        // "1.234" and 987 as "0.987", and currents 56 and -7 are padded to "0056" and "-007".
        String[][] shown = {
                {"1.234", "0056", "500", "300, -5", "77", "99", "loop-17", "1500", "0333", "0011, 0012", "0111", "1a2.03b.04"},
                {"0.987", "-007", "250", "310, 6", "88", "100", "heat", "1600", "0444", "0021, 0022", "0222", "001.002.03"}};
        int[][] views = {
                {R.id.act_diag_valLamA, R.id.act_diag_valCurA, R.id.act_diag_valPwrA, R.id.act_diag_valYeA,
                        R.id.act_diag_valYpA, R.id.act_diag_valYiA, R.id.act_diag_valModeA, R.id.act_diag_valUrcA,
                        R.id.act_diag_valUrA, R.id.act_diag_valUacA, R.id.act_diag_valUaA, R.id.act_diag_valErrA},
                {R.id.act_diag_valLamB, R.id.act_diag_valCurB, R.id.act_diag_valPwrB, R.id.act_diag_valYeB,
                        R.id.act_diag_valYpB, R.id.act_diag_valYiB, R.id.act_diag_valModeB, R.id.act_diag_valUrcB,
                        R.id.act_diag_valUrB, R.id.act_diag_valUacB, R.id.act_diag_valUaB, R.id.act_diag_valErrB}};
        for (int ch = 0; ch < 2; ch++) {
            for (int i = 0; i < views[ch].length; i++) assertEquals(shown[ch][i], text(mDiag, views[ch][i]));
        }
        // Tref combines the package number 5 and the 2000 ms time as "p5 t002".
        assertEquals("p5 t002", text(mDiag, R.id.act_diag_valTref));
    }

    @Test
    public void errorButtonsClearEachChannelsErrors() throws Exception {
        // Each button sends "eclr" with its channel, 0 for A and 1 for B, and the value 1.
        mDiag.findViewById(R.id.act_config_btnErrA).performClick();
        mDiag.findViewById(R.id.act_config_btnErrB).performClick();
        mRig.expect("eclr 0 1", "eclr 1 1");
    }
}
