/*
 * Reassembles packets from received units that are fed one at a time to Rcv, using a four-state
 * machine over the inherited decoder. Buf must accept a buffer first; until then Rcv does nothing
 * and returns eZero. The sync states wait for Data to report a header word: its low byte becomes
 * Cnt and its high byte Typ. The data states feed units through Datx until it returns a positive
 * result, and Rcv then returns eTrue. A header seen in any state starts the packet again, and a
 * count outside 3..Buf.length drops back to eSync0 with ePkgErr.
 */
package com.dramevik.unitalk.core;

import com.dramevik.unitalk.utils.DebugLog;

public class RxPkgs extends DeCode {

    public static final int cRevNum = UniTalkDef.cRevNum + 0x04;

    public static final int eStaErr = -2;
    public static final int ePkgErr = -1;
    
    /**
     * Count and type from the last accepted header word; Cnt sets the data limit passed to Datx.
     */
    public int Cnt;
    public int Typ;

    private byte Buf[];
    /**
     * Set to Cnt - 3 at each header and decremented per data unit; only the log lines read it.
     */
    private int Cnx;

    private int State;

    private static final int eSync0 = 0;
    private static final int eSync1 = 1;
    private static final int eData0 = 2;
    private static final int eData1 = 3;

    public int Cnt() { return Cnt; }
    public int Typ() { return Typ; }

    public RxPkgs()
    {
        Buf = null;
        State = eSync0;
    }    

    public boolean Buf( byte buf[] )
    {
        // Accepts only non-null arrays of at least 3 bytes; a rejected array leaves the previous
        // buffer in place.
        return (buf != null) && (buf.length >= 3) 
            ? ((Buf = buf) != null) : false;
    }

    // A decoder result of -2 means a header word (count, type) was read into word[0]
    public int Rcv( int dat )
    {
        int res = eZero;
        int ret;
        short word[] = new short[1];

        if (null != Buf)
        switch (State ) {
        case eSync0:
            Addr( Buf );
            if ( Data( word, dat, Buf.length ) == eIsHdr) {
                // Example: word 0x0305 gives Cnt 5, Typ 3 and Cnx 2; a low byte of 2, or one above
                // Buf.length, is rejected.
                if ( ((word[0] &0xFF) < 3)
                 ||  ((word[0] &0xFF) > Buf.length )) {
                    DebugLog.printf(" 0_cnt err %04x \r\n", word[0] &0xFFFF );
                    State = eSync0;
                    res = ePkgErr;
                } else {
                    Cnt = (word[0] & 0xFF);
                    Typ = (word[0] >> 8)&0xFF;
                    Cnx = Cnt - 3;
                    State = eData0;
                }
            } else {
                DebugLog.printf(" 0 ");
                // Any other result moves on to eSync1, which keeps feeding Data with a zero limit.
                State = eSync1;
            }
            break;
        case eSync1:
            ret = Data( word, dat, 0 );
            if ( ret == eIsHdr) {
                if ( ((word[0] &0xFF) < 3)
                 ||  ((word[0] &0xFF) > Buf.length )) {
                    DebugLog.printf(" 1_cnt err %04x \r\n", word[0] &0xFFFF );
                    State = eSync0;
                    res = ePkgErr;
                } else {
                    Cnt = (word[0] & 0xFF);
                    Typ = (word[0] >> 8)&0xFF;
                    Cnx = Cnt - 3;
                    State = eData0;
                    DebugLog.printf(" 1 ");
                }
            } else {
                DebugLog.printf(" . ");
                // A positive result that is not a header sends the machine back to eSync0, which
                // rebinds the buffer.
                if ( ret > 0 ) {
                    State = eSync0;
                }
            }
            break;
        case eData0:
            Addr( Buf );
            // Entering the body rebinds the buffer and resets the CRC, so the CRC covers only the
            // packet body.
            Crc.Ini();
            Cnx --;
            // A header here means a new packet began before this one ended; it replaces Cnt and
            // Typ and the body starts again.
            if ( Datx( word, dat, (Cnt & 0xFF)-3 ) == eIsHdr) {
                if ( ((word[0] &0xFF) < 3)
                 ||  ((word[0] &0xFF) > Buf.length )) {
                    DebugLog.printf(" 2_cnt err %04x \r\n", word[0] &0xFFFF );
                    State = eSync0;
                    res = ePkgErr;
                } else {
                    DebugLog.printf(" 2_sync err %02x %04x %04x \r\n", Cnx, ((Typ << 8) &0xFFFF)|(Cnt &0xFF), word[0] &0xFFFF );
                    Cnt = (word[0] & 0xFF);
                    Typ = (word[0] >> 8)&0xFF;
                    Cnx = Cnt - 3;
                    State = eData0;
                }
            } else {
                State = eData1;
            }
            break;
        case eData1:
            ret = Datx( word, dat, 0 );
            Cnx --;
            if ( ret == eIsHdr) {
                if ( ((word[0] &0xFF) < 3)
                 ||  ((word[0] &0xFF) > Buf.length )) {
                    DebugLog.printf(" 3_cnt err %04x \r\n", word[0] &0xFFFF );
                    State = eSync0;
                    res = ePkgErr;
                } else {
                    DebugLog.printf(" 3_sync err %02x %04x %04x \r\n", Cnx, ((Typ << 8) &0xFFFF)|(Cnt &0xFF), word[0] &0xFFFF );
                    Cnt = (word[0] & 0xFF);
                    Typ = (word[0] >> 8)&0xFF;
                    Cnx = Cnt - 3;
                    State = eData0;
                }
            } else {
                // A positive result from Datx ends the packet; Rcv reports eTrue once and the
                // machine returns to eSync0.
                if ( ret > 0 ) {
                    State = eSync0;
                    DebugLog.printf(" z ");
                    res = eTrue;
                }
            }
            break;
        default:
            DebugLog.printf(" RcRcv.Rcv() state err %d \r\n", State );
            res = eStaErr;
            break;
        }

        return res;
    }    
    
}
