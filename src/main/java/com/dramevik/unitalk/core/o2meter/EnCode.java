/*
 * Byte-stuffs values into a caller-supplied buffer while keeping a running CRC, and can re-walk an
 * encoded buffer to check the stuffing and rebuild that CRC. A sync value written after a non-sync
 * byte goes out twice, and further sync values right after that pair go out once; every byte
 * written, copies included, enters the CRC. Call Init, then Addr, then the Data overloads and
 * finally Crc8. Each Data call returns the bytes it wrote (1 or 2 per input byte) or a negative
 * error, and takes cnx as the room left, which callers reduce by each result.
 */
package com.dramevik.unitalk.core.o2meter;

import com.dramevik.unitalk.crc.Crc8s;
import com.dramevik.unitalk.utils.DebugLog;
import com.dramevik.unitalk.utils.Utils;

//Encode Package

public class EnCode {

    public static final int cRevNum = 0x13030902;
    //Encode Package

    public static final int eZero = 0;         // Std
    /**
     * eTrue means one byte was written; eAdrErr means Buf is full, and eCntErr means cnx left no
     * room or a count was not positive.
     */
    public static final int eTrue = +1;         // Std
    public static final int eSynErr = -1;         // sync
    public static final int eAdrErr = -2;         // adr
    public static final int eCntErr = -3;         // cnt
    /**
     * Value that gets doubled on output; Data(byte) also returns this same number, 2, when it
     * wrote the doubled pair.
     */
    protected static final int eSync = 2;           // sync byte

    /**
     * Output buffer set by Addr; Idx is the next write position in it, advanced by every byte
     * written.
     */
    protected byte[] Buf = null;
    protected int Idx;
    /**
     * True right after a doubled sync was written, so the next sync value goes out only once; any
     * non-sync byte clears it.
     */
    protected boolean Sync;
    protected Crc8s Crc = new Crc8s();   // CRC

    public EnCode() {
        Init();
    }

    /**
     * Resets the sync flag and CRC but keeps Buf and Idx, so starting a new packet also needs
     * Addr.
     */
    public void Init() {     // initiation
        Sync = false;
        Crc.Ini();
    }

    /**
     * Restarts writing at index 0 of buf without touching the CRC or the sync flag.
     */
    public void Addr(byte[] buf) {     // set output buffer
        Buf = buf;
        Idx = 0;
    }

    /**
     * A null Buf or a cnx of 0 or less gives eCntErr without writing anything.
     */
    public int Data(byte dat, int cnx) {   // dat, cnx: count : negative value is error, zero or plus value is completion
        if (Buf != null && cnx > 0) {
            if (Buf.length <= Idx) {
                return eAdrErr;
            }
            Buf[Idx++] = dat;      // deliver byte data
            Crc.Add(dat);          // CRC Add
            if (dat != eSync) {
                Sync = false;      // sync Clear

                return eTrue;
            } else {
                if (Sync) {       // double sync
                    return eTrue;
                } else {           // single sync
                    // The second copy needs a second unit of room. With cnx 1 the first copy is
                    // already in Buf and the CRC when eCntErr returns.
                    if (--cnx <= 0) {
                        return eCntErr;
                    }
                    if (Buf.length <= Idx) {
                        return eAdrErr;
                    }
                    Buf[Idx++] = dat;    // deliver byte data
                    Sync = true;
                    Crc.Add(dat);        // CRC Add
                    return eSync;
                }
            }
        } else {
            return eCntErr;
        }
    }

    /**
     * Example: 0x0205 after a non-sync byte writes 05 02 02 and returns 1 + 2 = 3. The first
     * negative result is returned as is, and bytes already written stay in Buf.
     */
    public int Data(short dat, int cnx) { // set values per word (little endian)
        int res0, res1;

        res0 = Data((byte) dat, cnx);
        if (res0 >= 0) {
            res1 = Data((byte) (dat >> 8), cnx - res0);
            if (res1 >= 0) {
                res0 += res1;
            } else {
                res0 = res1;
            }
        }

        return res0;
    }

    /**
     * Goes through Data(short) twice, so the four bytes come out lowest first; sums and errors
     * combine as in Data(short).
     */
    public int Data(int dat, int cnx) { // set values per longword (little endian)
        int res0, res1;

        res0 = Data((short) dat, cnx);
        if (res0 >= 0) {
            res1 = Data((short) (dat >> 16), cnx - res0);
            if (res1 >= 0) {
                res0 += res1;
            } else {
                res0 = res1;
            }
        }

        return res0;
    }

    /**
     * Returns the total bytes written, which exceeds cnt by one per doubled sync; the first byte
     * error stops the loop and is returned.
     */
    public int Data(byte[] buf, int cnt, int cnx) {   // buff, cnt
        int res = 0, ct;

        ct = 0;
        if (cnt > 0) {
            for (int idx = 0; idx < cnt; idx++) {
                if (cnx <= 0) {
                    return eCntErr;
                }
                byte dat = buf[idx];
                // On the first pass res is still 0.
                cnx -= res;        // reduce remaining room by the previous write

                res = Data(dat, cnx);
                if (res < 0) {
                    return res;
                } else {
                    ct += res;
                }
            }
        } else {
            ct = eCntErr;
        }

        res = ct;
        return res;
    }

    /**
     * The CRC byte is stuffed like any other, and it is also added to the CRC, so Crc.Crc()
     * afterwards covers it too.
     */
    public int Crc8(int cnx) {   // CRC Send
        return Data((byte) Crc.Crc(), cnx);
    }

//Test

    public int Test(byte[] buf, int cnt, int cnx) {
        int res = eCntErr;

        if ((cnt > 0) && (cnx > 0)) {
            int idx = 0;
            // Example: data 2 2 2 was written as 02 02 02 02; the first two form the pair, and the
            // last two pass singly because Sync is set.
            while ((cnt-- != 0) && (idx < cnx)) {
                Crc.Add(buf[idx]);               // CRC Add
                if (buf.length <= idx) {
                    return eAdrErr;
                }
                byte dat = buf[idx++];

                if (dat != eSync) {
                    Sync = false;                   // sync Clear

                    continue;
                }
                if (Sync) {   // 2nd or subsequent step
                    continue;          // ignore
                }
                Sync = true;

                // The pair's second byte also counts against cnt and cnx.
                if ((cnt-- == 0) || (idx >= cnx)) {
                    return res;        // sync byte not doubled
                }
                if (buf.length <= idx) {
                    return eAdrErr;
                }
                dat = buf[idx++];

                if (dat != eSync) {
                    return eSynErr;     // different from the reference
                }
                Crc.Add(dat);          // CRC Add : consecutive

            }
            // Reduces to idx, the number of bytes read.
            res = cnx - (cnx - idx); // ==> idx

            // A loop that ran through all cnt bytes leaves cnt at -1 after the last
            // post-decrement; any other value means cnx stopped it first.
            if ((res < 0) || (cnt + 1 != 0)) {
                res = eCntErr;
            }
        }

        return res;
    }

    /**
     * Encodes bytes, words, longwords, a 16-byte sample and one more byte into a 48-byte buffer,
     * appends the CRC, then re-reads the result with Test after Init. It logs the writer's CRC
     * next to the rebuilt one. ct counts bytes written, so each call gets 48 - ct as room, and
     * each step runs only if the previous one succeeded.
     */
    public void EnTest() {
        final byte[] cEnBuf = {     // Const. data for CRC
            0, 1, 2, 3, 4, 5, 6, 7,
            0, 1, 2, 2, 2, 5, 6, 7
        };

        final int eEnBufMax = cEnBuf.length;        //Const
        final int eEnBufSz = eEnBufMax * 3;      //Var
        byte[] EnBuf = new byte[eEnBufSz];   //Var
        int res, ct;

        DebugLog.printf("\r\n EnCode Test \r\n");

        // Fills every byte with 0xFF so that unwritten space stands out in the dumps.
        for (int idx = EnBuf.length; (idx--) != 0; EnBuf[idx] = (byte) -1) 
            ;

        Init();                 // initiation

        Addr(EnBuf);

        ct = 0;
        byte d08 = 0x01;

        res = Data(d08, eEnBufSz - ct);
        if (res < 0) {
            DebugLog.printf(" Dat08a err %d %d %02x \r\n", res, ct, d08);
        } else {
            ct += res;
            d08 = 0x02;
            res = Data(d08, eEnBufSz - ct);
            if (res < 0) {
                DebugLog.printf(" Dat08b err %d %d %02x \r\n", res, ct, d08);
            } else {
                ct += res;
                d08 = 0x03;
                res = Data(d08, eEnBufSz - ct);
                if (res < 0) {
                    DebugLog.printf(" Dat08c err %d %d %02x \r\n", res, ct, d08);
                } else {
                    Utils.MemPrint(EnBuf, 10);
                    DebugLog.printf(" \r\n");
                    ct += res;
                    short d16 = 0x0205;
                    res = Data(d16, eEnBufSz - ct);
                    if (res < 0) {
                        DebugLog.printf(" Dat16a err %d %d %04x \r\n", res, ct, d16);
                    } else {
                        ct += res;
                        // Its low byte 02 follows the doubled 02 from 0x0205, so it is written
                        // once: 02 06, returning 2.
                        d16 = 0x0602;
                        res = Data(d16, eEnBufSz - ct);
                        if (res < 0) {
                            DebugLog.printf(" Dat16b err %d %d %04x \r\n", res, ct, d16);
                        } else {
                            Utils.MemPrint(EnBuf, 10);
                            DebugLog.printf(" \r\n");
                            ct += res;
                            // Written lowest byte first after the non-sync 06: 01 02 02 03 02 02,
                            // returning 6.
                            int d32 = 0x02030201;
                            res = Data(d32, eEnBufSz - ct);
                            if (res < 0) {
                                DebugLog.printf(" Dat32a err %d %d %08x \r\n", res, ct, d32);
                            } else {
                                ct += res;
                                // Its first 02 follows the doubled 02 that ended the previous
                                // longword, so it goes out once: 02 05 02 02 06, returning 5.
                                d32 = 0x06020502;
                                res = Data(d32, eEnBufSz - ct);
                                if (res < 0) {
                                    DebugLog.printf(" Dat32b err %d %d %08x \r\n", res, ct, d32);
                                } else {
                                    Utils.MemPrint(EnBuf, 32);
                                    DebugLog.printf(" \r\n");
                                    ct += res;
                                    // The sample grows from 16 to 18 bytes: the lone 2 is doubled,
                                    // and in the run 2 2 2 only the first is.
                                    res = Data(cEnBuf, eEnBufMax, eEnBufSz - ct);
                                    if (res < 0) {
                                        DebugLog.printf(" Dat[] err %d %d \r\n", res, ct);
                                    } else {
                                        ct += res;
                                        d08 = 0x09;
                                        res = Data(d08, eEnBufSz - ct);
                                        if (res < 0) {
                                            DebugLog.printf(" Dat08 err %d %d %02x \r\n", res, ct, d08);
                                        } else {
                                            ct += res;
                                            // Shows the CRC before the CRC byte itself is
                                            // appended.
                                            DebugLog.printf(" Crc8 buf-crc ct.%d %02x \r\n", ct, Crc.Crc());
                                            res = Crc8(eEnBufSz - ct);
                                            if (res < 0) {
                                                DebugLog.printf(" Crc8 err %d %d %02x \r\n", res, ct, Crc.Crc());
                                            } else {
                                                Utils.MemPrint(EnBuf, eEnBufSz);
                                                DebugLog.printf(" \r\n");
                                                // crc0 is read after Crc8 and so includes the CRC
                                                // byte; Test also reads that byte, so both values
                                                // cover the same bytes.
                                                final int crc0 = Crc.Crc();
                                                ct += res;

                                                // Resets the CRC and sync state so Test starts from
                                                // scratch; Test uses its own buf argument, not Buf
                                                // or Idx.
                                                Init();         // initiation

                                                res = Test(EnBuf, ct, eEnBufSz);
                                                if (res < 0) {
                                                    DebugLog.printf(" Test err %d %d \r\n", res, ct);
                                                } else {
                                                    int crc1 = Crc.Crc();
                                                    DebugLog.printf(" Test buf-crc ct.%d %02x.%02x \r\n", ct, crc0 & 0x00FF, crc1 & 0x00FF);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
