/*
 * Holds the integer codes shared by the O2 meter classes, grouped into nested constant classes.
 * Each group lists its named values and index aliases such as eMode0 or eAdc3 that repeat those
 * values. Each group also has a Max count, and every group but eMode has a negative Err code; the
 * Err codes run from -1 to -7 without repeats. O2MeterSink uses eAdcMax, eVlMax and eOutMax as
 * loop bounds when it copies runtime arrays.
 */
package com.dramevik.o2meter;

public class O2MeterDef {
    /**
     * The five mode codes fill 0 to 4 with no gap, so eModeMax of 5 is their count and eMode0 to
     * eMode4 cover exactly those values.
     */
    public static final class eMode {
        public static final int eNop = 0x00;
        public static final int eOff = 0x01;
        public static final int eHeat = 0x03;
        public static final int eLoop = 0x04;
        /**
         * eWarm takes 0x02 although it is listed after eLoop, so declaration order is not value
         * order here.
         */
        public static final int eWarm = 0x02;

        public static final int eModeMax = 0x05;
        public static final int eMode0 = 0x00;
        public static final int eMode1 = 0x01;
        public static final int eMode2 = 0x02;
        public static final int eMode3 = 0x03;
        public static final int eMode4 = 0x04;
    }

    protected static final int eSync = 0x0002;

    public static final int cRevNum = 0x13030900;

    public static final class eCj {
        public static final int eCjA = 0x00;
        public static final int eCjB = 0x01;

        public static final int eCjMax = 0x02;
        public static final int eCjErr = -0x01;
    }

    public static final class eVl {
        public static final int eVl08 = 0x00;
        public static final int eVl17 = 0x01;

        /**
         * eVlMax of 2 is the outer bound of the PwmAdj copy in O2MeterSink.
         */
        public static final int eVlMax = 0x02;
        public static final int eVlErr = -0x02;
    }

    /**
     * Channel codes run 0 to 12: two blocks of five ending in a and b, then 12V, TPS and EXT.
     * eAdc0 to eAdc9 and eAdcA to eAdcC name the same 13 values like hex digits, and eAdcMax of 13
     * is the channel bound O2MeterSink uses for each row of AdcDat.
     */
    public static final class eAdc {
        public static final int eC_urCa = 0x00;
        public static final int eC_ura = 0x01;
        public static final int eC_UACa = 0x02;
        public static final int eC_UACA = 0x03;
        public static final int eC_UAa = 0x04;
        public static final int eC_urCb = 0x05;
        public static final int eC_urb = 0x06;
        public static final int eC_UACb = 0x07;
        public static final int eC_UACB = 0x08;
        public static final int eC_UAb = 0x09;
        public static final int eC_12V = 0x0A;
        public static final int eC_TPS = 0x0B;
        public static final int eC_EXT = 0x0C;

        public static final int eAdcA = 0x0A;
        public static final int eAdcB = 0x0B;
        public static final int eAdcC = 0x0C;
        public static final int eAdc0 = 0x00;
        public static final int eAdc1 = 0x01;
        public static final int eAdc2 = 0x02;
        public static final int eAdc3 = 0x03;
        public static final int eAdc4 = 0x04;
        public static final int eAdc5 = 0x05;
        public static final int eAdc6 = 0x06;
        public static final int eAdc7 = 0x07;
        public static final int eAdc8 = 0x08;
        public static final int eAdc9 = 0x09;

        public static final int eAdcMax = 0x0D;
        public static final int eAdcErr = -0x03;
    }

    public static final class eOut {
        public static final int eOut0 = 0x00;
        public static final int eOut1 = 0x01;
        /**
         * eSim shares 1 with eOut1 and eOut shares 0 with eOut0, so these names alias indexes
         * rather than add entries; eOutMax of 2 is the inner bound of the PwmAdj copy in
         * O2MeterSink.
         */
        public static final int eSim = 0x01;

        public static final int eOut = 0x00;
        public static final int eOutMax = 0x02;
        public static final int eOutErr = -0x04;
    }

    public static final class eIns {
        /**
         * eTps and eExt are the same indexes 0 and 1 as eIns0 and eIns1.
         */
        public static final int eTps = 0x00;
        public static final int eExt = 0x01;
        public static final int eIns0 = 0x00;
        public static final int eIns1 = 0x01;

        public static final int eInsMax = 0x02;
        public static final int eInsErr = -0x05;
    }

    public static final class eRsel {
        public static final int e065_150 = 0x00;
        public static final int e100_1000 = 0x01;
        public static final int eAfr = 0x02;
        public static final int eO2pct = 0x03;
        /**
         * enbO2 is 5 and eCust is 4, so value order differs from listing order; eRselMax of 6
         * counts values 0 to 5.
         */
        public static final int enbO2 = 0x05;
        public static final int eCust = 0x04;

        public static final int eRsel0 = 0x00;
        public static final int eRsel1 = 0x01;
        public static final int eRsel2 = 0x02;
        public static final int eRsel3 = 0x03;
        public static final int eRsel4 = 0x04;
        public static final int eRsel5 = 0x05;

        public static final int eRselMax = 0x06;
        /**
         * eRselErr is -7 while eFselErr below is -6, so the Err codes do not follow group order.
         */
        public static final int eRselErr = -0x07;
    }

    public static final class eFsel {
        public static final int eLambda = 0x00;
        /**
         * eFsel.eO2pct is 1 while eRsel.eO2pct is 3, so the group name must be kept wherever
         * either is used.
         */
        public static final int eO2pct = 0x01;
        public static final int eGasoline = 0x02;
        public static final int eE85eth = 0x03;
        public static final int eE100eth = 0x04;
        public static final int eMethanol = 0x05;
        public static final int ePropane = 0x06;
        public static final int eDiesel = 0x07;
        public static final int eCustom = 0x08;

        public static final int eFsel0 = 0x00;
        public static final int eFsel1 = 0x01;
        public static final int eFsel2 = 0x02;
        public static final int eFsel3 = 0x03;
        public static final int eFsel4 = 0x04;
        public static final int eFsel5 = 0x05;
        public static final int eFsel6 = 0x06;
        public static final int eFsel7 = 0x07;
        public static final int eFsel8 = 0x08;

        /**
         * Nine fuel selections, 0 to 8, give eFselMax of 9.
         */
        public static final int eFselMax = 0x09;
        public static final int eFselErr = -0x06;
    }
}
