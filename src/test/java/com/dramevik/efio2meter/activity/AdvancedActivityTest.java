/*
 * Drives the advanced screen through ScreenRig: it enables data packets, feeds the meter text
 * lines for the four ADC rows, the three 2b sub-frames and one block-1 frame, then compares every
 * labelled view with the text it must show. The views and shown arrays are paired by index, so an
 * entry added to one needs its partner at the same position in the other.
 */
package com.dramevik.efio2meter.activity;

import static com.dramevik.efio2meter.activity.ScreenRig.tap;
import static com.dramevik.efio2meter.activity.ScreenRig.text;
import static org.junit.Assert.assertEquals;

import com.dramevik.efio2meter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the other screens' tests, so they share one sandbox
public class AdvancedActivityTest {

    @Test
    public void showsRawDataAdcRowsAndConfiguration() throws Exception {
        ScreenRig rig = new ScreenRig();
        // screen opens the activity under the rig, and tap presses its toolbar item by resource
        // name; the rig must see "pkge 1" go out before any frame is sent.
        AdvancedActivity adv = rig.screen(AdvancedActivity.class);
        tap(adv, "action_advance_ena");
        rig.expect("pkge 1");
        // Slots 0..3 hold the ADC rows, 4..6 the 2b sub-frames 0, 1 and 2, and 7 the block-1
        // frame, which goes last.
        String[] lines = new String[8];
        // ADC rows 0..3 (raw, average, volts, data): row r, column c holds r*100+c
        for (int row = 0; row < 4; row++) {
            // Every row repeats the same leading fields, ends them with its row number and then
            // gets 13 column values; row 2 column 12 is 212, which adcVoltExt shows, and row 3
            // columns 2 and 3 give adcDataUacA its "302, 303".
            StringBuilder adc = new StringBuilder("2a 1 0 11 12 21 22 1500 1600 12000 " + row);
            for (int col = 0; col < 13; col++) adc.append(' ').append(row * 100 + col);
            lines[row] = adc.toString();
        }
        // The fourth field picks the sub-frame; from sub-frame 0 channel A's flag 1 shows as
        // "true" in chaCjEnaA, 12 and 34 become "12, 34", and the pairs 500 4500, 200 1000, 1000
        // 2000 and 3000 1500 fill the min/max and PWM rows.
        lines[4] = "2b 1 0 0 1 0 12 34 56 500 4500 200 1000 1000 2000 3000 1500 0 0 0";
        lines[5] = "2b 1 0 1 0 1 78 90 65 0 0 0 0 0 0 0 0 0 0 0";
        // After "2b 1 0 2" the values map in order: 3, 2, 1 to valDivX, valFSel, valRSel, 150 to
        // valTimW, then pairs to cfgIns0, cfgIns1, cfgOuts0, cfgOuts1, then 4, 6, 1200, 330, 1,
        // -2, 3, -4 one per view.
        lines[6] = "2b 1 0 2 3 2 1 150 100 4900 4000 1000 0 100 5000 0 4 6 1200 330 1 -2 3 -4";
        lines[7] = "1 1 0 111 222 333 444 2048 1024 -5 6 77 88 99 100 0 0 0 0";
        // The wait keys on a value from the last line: ADatRDatB takes the second and fourth
        // values after "1 1 0", 222 and 444, while channel A takes 111 and 333.
        rig.show(() -> text(adv, R.id.activity_advanced_ADatRDatB).equals("222, 444"), lines);

        int[] views = {
                R.id.activity_advanced_ADatRDatA, R.id.activity_advanced_PHtrPErrB, R.id.activity_advanced_PDatIDatA,
                R.id.activity_advanced_ACaliB, R.id.activity_advanced_RCaliA, R.id.activity_advanced_valVBatt,
                R.id.activity_advanced_adcRawVBat, R.id.activity_advanced_adcAvgTps, R.id.activity_advanced_adcVoltExt,
                R.id.activity_advanced_adcDataUacA, R.id.activity_advanced_adcRawUaA, R.id.activity_advanced_adcAvgUrcA,
                R.id.activity_advanced_adcVoltUrA, R.id.activity_advanced_adcDataUacB, R.id.activity_advanced_adcRawUaB,
                R.id.activity_advanced_adcAvgUrcB, R.id.activity_advanced_adcVoltUrB,
                R.id.activity_advanced_chaCjEnaA, R.id.activity_advanced_chaLsu49B, R.id.activity_advanced_chaXpXiA,
                R.id.activity_advanced_chaCAirB, R.id.activity_advanced_chaMinMax0A, R.id.activity_advanced_chaMinMax1A,
                R.id.activity_advanced_chaPwmData0A, R.id.activity_advanced_chaPwmData1A,
                R.id.activity_advanced_valDivX, R.id.activity_advanced_valFSel, R.id.activity_advanced_valRSel,
                R.id.activity_advanced_valTimW, R.id.activity_advanced_cfgIns0, R.id.activity_advanced_cfgIns1,
                R.id.activity_advanced_cfgOuts0, R.id.activity_advanced_cfgOuts1, R.id.activity_advanced_valDivP,
                R.id.activity_advanced_valMulP, R.id.activity_advanced_valV120, R.id.activity_advanced_valV033,
                R.id.activity_advanced_cfgOut0, R.id.activity_advanced_cfgOut1, R.id.activity_advanced_cfgSim0,
                R.id.activity_advanced_cfgSim1};
        String[] shown = {
                "111, 333", "1024, 6", "77, 99",
                "21, 22", "1500", "12000",
                "10", "111", "212",
                "302, 303", "4", "100",
                "201", "307, 308", "9",
                "105", "206",
                "true", "true", "12, 34",
                "65", "500, 4500", "200, 1000",
                "1000, 2000", "3000, 1500",
                "3", "2", "1",
                "150", "100, 4900", "4000, 1000",
                "0, 100", "5000, 0", "4",
                "6", "1200", "330",
                "1", "-2", "3",
                "-4"};
        // Each view is compared with the string at the same index, so a wrong pairing fails on the
        // first mismatched position.
        for (int i = 0; i < views.length; i++) assertEquals(shown[i], text(adv, views[i]));
        rig.close();
    }
}
