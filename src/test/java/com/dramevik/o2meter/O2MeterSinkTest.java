/*
 * Checks how O2MeterSink decodes the meter's frames into O2MeterData, using frames built by
 * MeterStandIn. read() stands in for the reading loop: it passes one buffer and a shared index to
 * process until the index reaches the data's end, and collects each non-null result. line()
 * requires a frame to yield exactly one result. Most tests set DATA mode and check one block
 * type's fields (0, 1, 2a, 2b, P) or frames split across reads. The text test keeps the mode a new
 * sink starts in.
 */
package com.dramevik.o2meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dramevik.efio2meter.stubs.MeterStandIn;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class O2MeterSinkTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh sink with no
     * earlier frame.
     */
    private final O2MeterSink mSink = new O2MeterSink();

    /** Feeds bytes as one read, the way BluetoothSppClient calls the sink until all are taken. */
    private List<O2MeterData> read(byte[] bytes) {
        List<O2MeterData> out = new ArrayList<>();
        // The buffer has 64 spare bytes past the data, but process is told that only bytes.length
        // are valid.
        byte[] buf = Arrays.copyOf(bytes, 64 + bytes.length);
        int[] idx = {0};
        // do-while calls process at least once, even for empty input; process moves idx[0] forward
        // as it takes bytes.
        do {
            Object res = mSink.process(buf, idx, bytes.length);
            if (res != null) out.add((O2MeterData) res);
        } while (idx[0] < bytes.length);
        return out;
    }

    private O2MeterData line(String line) {
        // A frame that yields no result or two results fails here.
        List<O2MeterData> out = read(MeterStandIn.lineFrame(line));
        assertEquals(1, out.size());
        return out.get(0);
    }

    @Test
    public void block0FillsReadingsAndSteps() {
        mSink.setMode(O2MeterSinkMode.DATA);
        // values with 0x02 bytes go through the doubled-sync path
        line("0 5 1000 11 12 514 -3 31 32 41 42 3 132 7 2 300 8 9 -10 60 2");
        O2MeterData d = line("0 7 1100 11 12 514 -3 31 32 41 42 3 132 7 2 300 8 9 -10 60 2");
        assertTrue(d.Upd0);
        assertFalse(d.Upd1);
        assertEquals(0x21, d.Id0);
        assertEquals(7, d.Pkg0);
        assertEquals(1100, d.Tim0);
        assertEquals(2, d.Pdif0);
        assertEquals(100, d.Tdif0);
        assertArrayEquals(new int[]{11, 12}, d.Data);
        assertArrayEquals(new int[]{514, -3}, d.Lambda);
        assertArrayEquals(new int[]{31, 32}, d.Current);
        assertArrayEquals(new int[]{41, 42}, d.Heater);
        // The mode bytes 3 and 132 give Mode {3, 4} and Amp17 {false, true}, since 132 = 128 + 4.
        assertArrayEquals(new int[]{3, 4}, d.Mode);
        assertArrayEquals(new boolean[]{false, true}, d.Amp17);
        assertEquals(7, d.Time);
        assertEquals(2, d.Rpm);
        assertEquals(300, d.Accel);
        assertEquals(8, d.Exv);
        assertEquals(9, d.Tpv);
        assertEquals(-10, d.Ext);
        assertEquals(60, d.Tps);
        assertEquals(2, d.Cmx);
    }

    @Test
    public void block1FillsControlValues() {
        mSink.setMode(O2MeterSinkMode.DATA);
        // After id, packet and time, the sixteen values fill eight two-element arrays in pairs, in
        // the order asserted.
        O2MeterData d = line("1 1 50 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16");
        assertTrue(d.Upd1);
        assertFalse(d.Upd0);
        assertEquals(0x22, d.Id1);
        assertArrayEquals(new int[]{1, 2}, d.AData);
        assertArrayEquals(new int[]{3, 4}, d.RData);
        assertArrayEquals(new int[]{5, 6}, d.PwrHtr);
        assertArrayEquals(new int[]{7, 8}, d.PidErr);
        assertArrayEquals(new int[]{9, 10}, d.PData);
        assertArrayEquals(new int[]{11, 12}, d.IData);
        assertArrayEquals(new int[]{13, 14}, d.AOut);
        assertArrayEquals(new int[]{15, 16}, d.ASim);
    }

    @Test
    public void block2aFillsCalibrationAndTheAdcRowItNames() {
        mSink.setMode(O2MeterSinkMode.DATA);
        // The value after VBatt (2 here) picks the AdcDat row that the thirteen following values
        // fill; the other rows stay zero.
        O2MeterData d = line("2a 1 50 1 2 3 4 5 6 1200 2 100 101 102 103 104 105 106 107 108 109 110 111 112");
        assertTrue(d.Upd2a);
        assertArrayEquals(new int[]{1, 2}, d.ACali[0]);
        assertArrayEquals(new int[]{3, 4}, d.ACali[1]);
        assertArrayEquals(new int[]{5, 6}, d.RCali);
        assertEquals(1200, d.VBatt);
        assertArrayEquals(new int[]{100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112}, d.AdcDat[2]);
        assertArrayEquals(new int[13], d.AdcDat[0]);
    }

    @Test
    public void block2bFillsOneChannelOrTheSettings() {
        mSink.setMode(O2MeterSinkMode.DATA);
        // The first value after the time (1 here) is the channel, so values land at index 1 and
        // index 0 stays 0. The Vout and Dout values come interleaved: 1 2 3 4 give VoutMin {1, 3}
        // and VoutMax {2, 4}.
        O2MeterData d = line("2b 1 50 1 1 0 20 21 22 1 2 3 4 5 6 7 8 90 91 92");
        assertTrue(d.Upd2b);
        assertArrayEquals(new boolean[]{false, true}, d.CjEna);
        assertArrayEquals(new boolean[]{false, false}, d.Lsu49);
        assertArrayEquals(new int[]{0, 20}, d.Xp);
        assertArrayEquals(new int[]{0, 21}, d.Xi);
        assertArrayEquals(new int[]{0, 22}, d.CAir);
        assertArrayEquals(new int[]{1, 3}, d.VoutMin[1]);
        assertArrayEquals(new int[]{2, 4}, d.VoutMax[1]);
        assertArrayEquals(new int[]{5, 7}, d.DoutDat0[1]);
        assertArrayEquals(new int[]{6, 8}, d.DoutDat1[1]);
        assertArrayEquals(new int[]{0, 90}, d.HtrError);
        assertArrayEquals(new int[]{0, 91}, d.LsuError);
        assertArrayEquals(new int[]{0, 92}, d.SenError);

        // A channel value of 2 makes this the settings record: DivX 3, FSel 1, RSel 4 and TimW
        // 500, then interleaved Vins and Dins pairs and the PwmAdj rows.
        d = line("2b 2 60 2 3 1 4 500 10 11 12 13 14 15 16 17 30 31 32 33 1 2 3 4");
        assertEquals(3, d.DivX);
        assertEquals(1, d.FSel);
        assertEquals(4, d.RSel);
        assertEquals(500, d.TimW);
        assertArrayEquals(new int[]{10, 12}, d.VinsMin);
        assertArrayEquals(new int[]{11, 13}, d.VinsMax);
        assertArrayEquals(new int[]{14, 16}, d.DinsDat0);
        assertArrayEquals(new int[]{15, 17}, d.DinsDat1);
        assertEquals(30, d.DivP);
        assertEquals(31, d.MulP);
        assertEquals(32, d.V120);
        assertEquals(33, d.V033);
        assertArrayEquals(new int[]{1, 2}, d.PwmAdj[0]);
        assertArrayEquals(new int[]{3, 4}, d.PwmAdj[1]);
        // the settings record leaves the channel values as they were
        assertArrayEquals(new int[]{0, 90}, d.HtrError);
    }

    @Test
    public void blockPCarriesTheMetersPrintOnce() {
        mSink.setMode(O2MeterSinkMode.DATA);
        assertEquals("heater ok", line("P heater ok").Text);
        // Text is set only on the P frame itself and is null again on the next frame.
        assertNull(line("1 1 50 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16").Text);
    }

    @Test
    public void framesSplitOrJoinedInReadsDecodeOneEach() {
        mSink.setMode(O2MeterSinkMode.DATA);
        byte[] a = MeterStandIn.lineFrame("0 1 1 0 0 100 200 0 0 0 0 0 0 0 0 0 0 0 0 0 0");
        byte[] b = MeterStandIn.lineFrame("0 2 2 0 0 300 400 0 0 0 0 0 0 0 0 0 0 0 0 0 0");
        // A frame cut after 20 bytes yields nothing until the rest arrives, and the rest joined
        // with the next frame then yields both.
        assertTrue(read(Arrays.copyOf(a, 20)).isEmpty());
        List<O2MeterData> out = read(join(Arrays.copyOfRange(a, 20, a.length), b));
        assertEquals(2, out.size());
        assertArrayEquals(new int[]{100, 200}, out.get(0).Lambda);
        assertArrayEquals(new int[]{300, 400}, out.get(1).Lambda);
        // a record whose Id is not block 0's is not taken as block 0
        assertTrue(read(MeterStandIn.frame(16, new byte[]{0x22, 3, 0, 0, 0, 0, 9, 9})).isEmpty());
    }

    @Test
    public void textModeHandsOnWhatCameSinceTheLastRead() {
        // In text mode each read hands on what it got, whether or not it ends in CR LF.
        assertEquals("ver 1.2\r\n", read("ver 1.2\r\n".getBytes(StandardCharsets.US_ASCII)).get(0).Text);
        assertEquals("ok", read("ok".getBytes(StandardCharsets.US_ASCII)).get(0).Text);
    }

    private static byte[] join(byte[] a, byte[] b) {
        // Concatenates a then b.
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
