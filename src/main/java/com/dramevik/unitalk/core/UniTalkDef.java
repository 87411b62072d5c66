package com.dramevik.unitalk.core;

public class UniTalkDef {

    public static final int cRevNum = 0x13030900;

    // Packet type bitfield (Pkg.Typ)
    public static final class eTyp {
        /**
         * This value is the escape byte the encoder doubles, so it matches EnCode.eSync.
         */
        public static final byte  eSync = 0x02;     // Reserved Escape Code
        public static final byte  eResv = 0x01;     // Reserved
        public static final byte  eNID =  0x00;

        public static final byte  eTNop = 0x00;     // No Operation
        public static final byte  eTDat = 0x03;     // Raw Data in Buf[]
        public static final byte  eTRec = 0x04;     // Record in Buf[]
        public static final byte  eTHex = 0x05;     // UniTalk Pkg in Buf[]
        public static final byte  bTMsk = 0x0F;     // Packet Data Type  

        /**
         * Test this with (Typ & bTDir), not by plain equality.
         */
        public static final byte  bTReq = 0x00;     // Request
        public static final byte  bTAck = 0x40;     // Acknowledge
        public static final byte  bTDir = 0x40;     // Request/Ack Packet  

        // bTRO, bTWO, bTRW, bTWR
        public static final byte  bTRO =  0x00;
        public static final byte  bTWO =  0x10;
        public static final byte  bTRW =  0x20;
        public static final byte  bTWR =  0x30;
        public static final byte  bTOP =  0x30;     // Report Opr  
    }

    // Register Definitions
    public static final class eReg {
        /**
         * The top bit of a register word flags an error; the low 15 bits hold the value.
         */
        public static final short bRMsk = 0x7FFF;
        public static final short bRErr = (short) 0x8000;    // Error State
    }
}
