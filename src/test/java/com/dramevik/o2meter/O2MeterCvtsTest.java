package com.dramevik.o2meter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class O2MeterCvtsTest {

    /** The A/B bars take Xlx of what the screen shows, so Xlx must undo Xlt for every fuel. */
    @Test
    public void xlxUndoesXlt() {
        for (int fuel = 0; fuel < 9; fuel++) {
            assertEquals("fuel " + fuel, 1.25, O2MeterCvts.Xlx(O2MeterCvts.Xlt(1.25, fuel), fuel), 1e-9);
        }
    }
}
