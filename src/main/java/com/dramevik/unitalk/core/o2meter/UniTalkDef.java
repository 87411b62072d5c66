/*
 * Defines the bit layout of the packet type byte that SioTalk decodes, and the error flag of a
 * 16-bit register value.
 */
package com.dramevik.unitalk.core.o2meter;

public class UniTalkDef {

    public static final int cRevNum = 0x13030900;

    public static final class eReg {

        /**
         * The low 15 bits carry the value; bit 15 (0x8000) flags an error, and a short with that
         * bit set is negative.
         */
        public static final short bRMsk = 0b0111_1111_1111_1111;
        public static final short bRErr = (short) 0b1000_0000_0000_0000; // bRMsk+1;
    }

    public static final class eTyp {                // Packet Typ

        /**
         * Kind in bits 0-3, operation in bits 4-5, direction in bit 6; a kind of 0 is a no-op.
         */
        public static final byte bTMsk = 0b0000_1111;
        public static final byte eTNop = 0b0000_0000;           // Nop - ping/pong

        public static final byte bTDir = 0b0100_0000;
        public static final byte bTReq = 0b0000_0000;  // Query
        public static final byte bTAck = 0b0100_0000;  // Non-Query

        public static final byte bTOP = 0b0011_0000;
        public static final byte bTRO = 0b0000_0000; // <- read(0x00)
        public static final byte bTWO = 0b0001_0000;  // -> write(0x10)
        public static final byte bTRW = 0b0010_0000;   // read & write(0x20)
        public static final byte bTWR = 0b0011_0000;   // write & read(0x30)

        /**
         * Kinds 0 to 2 are not data kinds, and eSync has the same value, 2, that EnCode doubles.
         */
        public static final byte eNID = 0;      // non-define...
        public static final byte eResv = 1;        // reserved
        public static final byte eSync = 2;        // sync byte

        public static final byte eTDat = 3;          // data typs - 1
        public static final byte eTRec = 4;          // data typs - 2
        public static final byte eTHex = 5;          // data typs - 3
    }
}
