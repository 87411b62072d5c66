/*
 * Turns received bytes, fed one at a time to Rcv, into packets in the buffer given to Buf, using
 * the decoding inherited from DeCode. A four-state machine first hunts for a header whose decoded
 * word holds the packet count in its low byte and the type in its high byte. It then takes data
 * bytes until the decoder reports an end, when Rcv returns eTrue and Cnt and Typ describe the
 * packet. A header seen mid-packet restarts on that header, and a count outside 3 to the buffer
 * length drops back to hunting with ePkgErr.
 */
package com.dramevik.unitalk.core.o2meter;

import com.dramevik.unitalk.utils.DebugLog;

public class RxPkgs extends DeCode {

    public static final int cRevNum = 0x13030904;

    /**
     * eSync0 and eSync1 hunt for a header; eData0 starts a packet body and eData1 takes the rest
     * of it.
     */
    private static final int eSync0 = 0;
    private static final int eSync1 = 1;
    private static final int eData0 = 2;
    private static final int eData1 = 3;

    private byte[] Buf = null;  //Var
    private int State = eSync0;   //Var
    /**
     * Body bytes still expected: the header count minus 3, reduced by one per body byte fed.
     */
    private int Cnx;   //Var
    /**
     * Cnt and Typ come from the last accepted header and keep those values after the packet ends.
     */
    public int Cnt;   //Var
    public int Typ;   //Var

    public static final int eStaErr = -2;
    public static final int ePkgErr = -1;

    public int Cnt() {  // Cnt Get Fnc
        return Cnt;
    }

    public int Typ() {  // Typ Get Fnc
        return Typ;
    }

    /**
     * A buffer shorter than 3, the smallest count a header may give, is refused, and the previous
     * buffer stays.
     */
    public boolean Buf(byte[] buf) {  // RxBuf Add Fnc
        boolean res = true;
        if ((buf == null) || (buf.length < 3)) {   // buffer limitation
            res = false;
        } else {
            Buf = buf;
        }

        return res;
    }

    /**
     * Returns eZero while a packet is in progress or when no buffer is set, eTrue when a packet
     * ends, ePkgErr on a bad header count and eStaErr on an unknown state.
     */
    public int Rcv(final int dat) {   // feed one received byte
        int res = eZero;
        if (Buf != null) {
            // One-element array so that the decoder can hand back the header word.
            final short[] word = new short[1];      //Var
            int ret;
            switch (State) {
                case eSync0:
                    // Each hunt restarts the decoder at the start of Buf, over the previous
                    // packet.
                    Addr(Buf);// Buf Store Addr
                    if (Data(word, dat, Buf.length) == eIsHdr) {  //1st' sync
                        // Example: word 0x0508 gives Cnt 8, Typ 5 and Cnx 5; a count of 2, or
                        // anything above Buf.length, is rejected.
                        if ((word[0]&0x00FF) >= 3 && (word[0]&0x00FF) <= Buf.length)  //integrity chk
                        {
                            Cnt = (word[0] &0x00FF);
                            Typ = (word[0] >> 8)&0x00FF;
                            Cnx = (word[0] &0x00FF) - 3;    //-Sync/Cnt/Typ
                            State = eData0;
                        } else {
                            DebugLog.printf(" 0_cnt err %04x \r\n", word[0]&0x0000FFFF);
                            State = eSync0;
                            res = ePkgErr;
                        }
                    } else {
                        DebugLog.printf(" 0 ");
                        State = eSync1;
                    }
                    break;

                case eSync1:

                    ret = Data(word, dat, 0);
                    if (ret == eIsHdr) {
                        if ((word[0]&0x00FF) >= 3 && (word[0]&0x00FF) <= Buf.length)  //integrity chk
                        {
                            Cnt = (word[0] &0x00FF);
                            Typ = (word[0] >> 8)&0x00FF;
                            Cnx = (word[0] &0x00FF) - 3;    //-Sync/Cnt/Typ
                            State = eData0;
                            DebugLog.printf(" 1 ");
                        } else {
                            DebugLog.printf(" 1_cnt err %04x \r\n", word[0]&0x0000FFFF);
                            State = eSync0;
                            res = ePkgErr;
                        }
                    } else {
                        DebugLog.printf(" . ");
                        // A positive result without a header sends the hunt back to eSync0, which
                        // resets the decoder address; otherwise it keeps waiting here.
                        if (ret > 0) {
                            State = eSync0;
                        }
                    }
                    break;

                case eData0:
                    Addr(Buf);
                    // The CRC restarts just before the first body byte.
                    Crc.Ini();  // CRC Init
                    Cnx--;   // Cnt reduce
                    // The body length, the header count minus 3, is given as the limit.
                    if (Datx(word, dat, (Cnt & 0x00FF) - 3) == eIsHdr) {
                        if ((word[0]&0x00FF) >= 3 && (word[0]&0x00FF) <= Buf.length)  //integrity chk
                        {
                            DebugLog.printf(" 2_sync err %02x %04x %04x \r\n", Cnx, (Typ << 8)&0xFFFF | Cnt&0x00FF, word[0]&0x0000FFFF);
                            // buffer overlap
                            Cnt = (word[0] &0x00FF);
                            Typ = (word[0] >> 8)&0x00FF;
                            Cnx = (word[0] &0x00FF) - 3;    //-Sync/Cnt/Typ
                            State = eData0;
                        } else {  // else --> err
                            DebugLog.printf(" 2_cnt err %04x \r\n", word[0]&0x0000FFFF);
                            State = eSync0;
                            res = ePkgErr;
                        }
                    } else {
                        State = eData1;
                    }
                    break;

                case eData1:
                    ret = Datx(word, dat, 0);   // Datx RcvEn
                    Cnx--;   // Cnt reduce
                    if (ret == eIsHdr) {  // word syntax
                        if ((word[0]&0x00FF) >= 3 && (word[0]&0x00FF) <= Buf.length)  //integrity chk
                        {
                            DebugLog.printf(" 3_sync err %02x %04x %04x \r\n", Cnx, (Typ << 8)&0xFFFF | Cnt&0x00FF, word[0]&0x0000FFFF);
                            // buffer overlap
                            Cnt = (word[0] &0x00FF);
                            Typ = (word[0] >> 8)&0x00FF;
                            Cnx = (word[0] &0x00FF) - 3;    //-Sync/Cnt/Typ
                            State = eData0;
                        } else {
                            DebugLog.printf(" 3_cnt err %04x \r\n", word[0]&0x0000FFFF);
                            State = eSync0;
                            res = ePkgErr;
                        }
                    } else if (ret > 0) {
                        State = eSync0;
                        DebugLog.printf(" z ");
                        res = eTrue;
                    }
                    break;

                default:
                    DebugLog.printf(" RcRcv.Rcv() state err %d \r\n", State);
                    res = eStaErr;
            }
        }
        return res;
    }
}
