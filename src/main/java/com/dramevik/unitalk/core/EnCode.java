/*
 * Escapes and writes bytes, little-endian 16- and 32-bit values, byte arrays and a trailing CRC
 * byte into a caller-supplied buffer, and checks such a buffer back. Addr must bind the buffer
 * before any write. Every Data overload ends in Data(byte, int), which shares the write index, the
 * Sync flag and the running Crc8s with Crc8 and Test. Each writer returns how many bytes it stored
 * or a negative error, and callers pass the space still allowed as cnx. Init clears Sync and the
 * CRC, so it runs before a new encode and again before Test.
 */
package com.dramevik.unitalk.core;

import com.dramevik.unitalk.crc.Crc8s;
import com.dramevik.unitalk.utils.DebugLog;
import com.dramevik.unitalk.utils.Utils;

public class EnCode {

    public static final int cRevNum = 0x13030902;

    public static final int eZero   = 0;
    public static final int eTrue   = 1;
    /**
     * Negative results are errors: eSynErr comes from Test when a lone sync byte is not doubled,
     * eAdrErr when the buffer end is reached, and eCntErr when the caller's count or limit runs
     * out.
     */
    public static final int eSynErr  = -1;
    public static final int eAdrErr  = -2;
    public static final int eCntErr  = -3;

    /**
     * Output buffer set by Addr; while it is null every Data call returns eCntErr.
     */
    protected byte Buf[];
    protected int Idx;
    /**
     * True right after a doubled sync byte, so the next sync byte in a row is written or read
     * once; any other byte clears it.
     */
    protected boolean Sync; 
    /**
     * Running CRC over every byte written or tested, including the second copy of a doubled sync
     * byte.
     */
    protected Crc8s Crc;

    protected static final int eSync = 0x02;

    public EnCode()
    {
        Buf = null;
        Crc = new Crc8s();
        Init();
    }    

    public void Init()
    {
        Sync = false;

        Crc.Ini();
    }

    public void Addr( byte buf[] )
    {
        // Rebinding resets Idx but not Sync or the CRC; Init starts a fresh frame.
        Buf = buf;
        Idx = 0;
    }

    // Writes one byte; a sync byte that does not follow another sync byte is written twice
    public int Data( byte dat, int cnx )
    {
        int res;

        // cnx is decremented here so the later check knows whether a second sync copy still fits.
        if( (Buf == null) || (cnx -- <= eZero) )
            res = eCntErr;
        else if ( Buf.length <= Idx )
            res = eAdrErr;
        else {
            Buf[ Idx ++ ] = dat;
            Crc.Add( dat );
            if( dat != eSync ) {
                Sync = false;
                res = eTrue;
            } else 
            if ( Sync )
                res = eTrue;
            else if ( cnx <= eZero )
                res = eCntErr;
            else if ( Buf.length <= Idx )
                res = eAdrErr;
            else {
                Buf[ Idx ++ ] = eSync;
                Sync = true;
                Crc.Add( eSync );
                // eSync equals 2, so the result is also the number of bytes written.
                res = eSync;
            }
        }
        return res;
    }    

    public int Data( short dat, int cnx )
    {
        int res0, res1;
        
        // Low byte first; the high byte gets the limit minus what the low byte used. Example:
        // 0x0205 writes 05, then 02 02, and returns 3.
        res0 = Data( (byte) dat , cnx );
        if ( res0 >= eZero ) {
            res1 = Data( (byte) (dat >> 8), cnx - res0 );
            res0 = (res1 >= eZero) ? res1 + res0 : res1;
        }
        return res0 ;
    }    

    public int Data( int dat, int cnx )
    {
        int res0, res1;

        // Low half first, so 0x02030201 becomes 01 02 02 03 02 02 and returns 6.
        res0 = Data( (short) dat , cnx );
        if ( res0 >= eZero ) {
            res1 = Data( (short) (dat >> 16), cnx - res0 );
            res0 = (res1 >= eZero) ? res1 + res0 : res1;
        }
        return res0 ;
    }    

    public int Data( byte buf[], int cnt, int cnx )
    {
        int res, ct;
        
        // A non-positive count is rejected before anything is written.
        if ( cnt <= eZero )
            ct = eCntErr;
        else {
            ct = eZero;
            res = eZero;
            for( int i = 0; i < cnt; i++ ) {
                // Stops with eCntErr once the limit is spent, even if input remains; bytes already
                // written stay in the buffer.
                if ( cnx <= eZero ) {
                    ct = eCntErr;
                    break;
                }
                // res still holds the previous byte's result (0 on the first pass), so the limit
                // shrinks by what was already written.
                cnx -= res;
                res = Data( buf[i], cnx );
                if ( res < eZero ) {
                    ct = res;
                    break;
                }
                ct += res;
            }
        }
        return ct ;
    }    

    public int Crc8( int cnx )
    {
        // The CRC is read before appending, so the low byte of the CRC over the preceding bytes is
        // written; Data then escapes it like any byte and adds it to the CRC as well.
        return Data( (byte) Crc.Crc(), cnx );
    }    

    // Checks an encoded buffer: every single sync byte must be followed by a second one
    public int Test( byte buf[], int cnt, int cnx )
    {
        int idx = eZero;

        // cnt is the number of encoded bytes to check and cnx the highest index that may be read;
        // the CRC is not reset here, so the caller runs Init first.
        if ( (cnt <= eZero) || (cnx <= eZero) )
            return eCntErr;

        while( (--cnt >= eZero) && (idx < cnx) ) {
            if ( buf.length <= idx )
                return eAdrErr;
            Crc.Add( buf[ idx++ ] );

            // Mirrors Data: a sync byte read while Sync is false must be followed by a second one,
            // which uses up one more of cnt; while Sync is true a sync byte stands alone.
            switch( buf[idx - 1] ) {
            default:
                Sync = false;
                break;
            case eSync:
                if( ! Sync ) {
                    Sync = true;
                    // A count or limit that ends inside a pair is an error.
                    if ( (--cnt < eZero) || (idx >= cnx ) )
                        return eCntErr;
                    if ( buf.length <= idx )
                        return eAdrErr;
                    if ( buf[ idx++ ] != eSync )
                        return eSynErr;
    
                    Crc.Add( eSync );
                } 
                break;
            }
        }

        idx = cnx - (cnx - idx);
        // Succeeds only when the loop stopped because cnt ran out (it is then -1, so ++cnt is
        // zero), not because idx reached cnx. Example: 01 02 02 with cnt 3 returns 3.
        return ((idx >= eZero) && (++ cnt == eZero)) ? idx : eCntErr;
    }    

    public void EnTest()
    {
        final int eEnBufMax = 16;
        int ct;

        // Sample input with a run of three sync bytes at indexes 10 to 12.
        byte cEnBuf[] = new byte[ eEnBufMax ];
        cEnBuf[0] = 0;
        cEnBuf[1] = 1;
        cEnBuf[2] = 2;
        cEnBuf[3] = 3;
        cEnBuf[4] = 4;
        cEnBuf[5] = 5;
        cEnBuf[6] = 6;
        cEnBuf[7] = 7;
        cEnBuf[8] = 0;
        cEnBuf[9] = 1;
        cEnBuf[10]= eSync;
        cEnBuf[11]= eSync;
        cEnBuf[12]= eSync;
        cEnBuf[13]= 5;
        cEnBuf[14]= 6;
        cEnBuf[15]= 7;

        final int eEnBufSz = eEnBufMax * 3;
        byte EnBuf[] = new byte[ eEnBufSz ];

        DebugLog.printf("\r\n EnCode Test \r\n");
        
        // Fills the output with 0xFF so bytes that were never written stand out in the dumps.
        for( ct = EnBuf.length; ct-- > 0; ) {
            EnBuf[ct] =(byte) 0xFF;
        }

        Init();
        Addr( EnBuf );
        ct = 0;

        byte d08  = 0x01;
        int z = Data( d08, eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Dat08a err %d %d %02x \r\n", z, ct, d08 );
            return;
        }
        ct += z;

        // 0x02 is doubled, so z is 2 and ct becomes 3.
        d08    = 0x02;
        z = Data( d08, eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Dat08b err %d %d %02x \r\n", z, ct, d08 );
            return;
        }
        ct += z;

        d08    = 0x03;
        z = Data( d08, eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Dat08c err %d %d %02x \r\n", z, ct, d08 );
            return;
        }
        Utils.MemPrint( EnBuf, 10 );
        DebugLog.printf(" \r\n" );
        ct += z;


        short d16  = 0x0205;
        z = Data( d16, eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Dat16a err %d %d %04x \r\n", z, ct, d16 );
            return;
        }
        ct += z;

        // The low byte 02 directly follows the doubled 02 from 0x0205 while Sync is still true, so
        // it is written once and z is 2.
        d16    = 0x0602;
        z = Data( d16, eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Dat16b err %d %d %04x \r\n", z, ct, d16 );
            return;
        }
        Utils.MemPrint( EnBuf, 10 );
        DebugLog.printf(" \r\n" );
        ct += z;

        int  d32   = 0x02030201;
        z = Data( d32, eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Dat32a err %d %d %08x \r\n", z, ct, d32 );
            return;
        }
        ct += z;

        d32    = 0x06020502;
        z = Data( d32, eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Dat32b err %d %d %08x \r\n", z, ct, d32 );
            return;
        }

        Utils.MemPrint( EnBuf, 32 );
        DebugLog.printf(" \r\n" );
        ct += z;

        // In the run 02 02 02 the first byte is doubled and the next two are written once, because
        // Sync stays true.
        z = Data( cEnBuf, eEnBufMax, eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Dat[] err %d %d \r\n", z, ct );
            return;
        }
        ct += z;


        d08    = 0x09;
        z = Data( d08, eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Dat08 err %d %d %02x \r\n", z, ct, d08 );
            return;
        }
        ct += z;

        DebugLog.printf(" Crc8 buf-crc ct.%d %02x \r\n", ct, Crc.Crc() );
        z = Crc8( eEnBufSz - ct );
        if ( z < eZero ) {
            DebugLog.printf(" Crc8 err %d %d %02x \r\n", z, ct, Crc.Crc() );
            return;
        }
        Utils.MemPrint( EnBuf, eEnBufSz );
        DebugLog.printf(" \r\n" );
        // Read after Crc8, so crc0 covers every encoded byte, including the CRC byte itself.
        int crc0 = Crc.Crc();
        ct += z;

        // Clears Sync and the CRC so Test recomputes over the same ct encoded bytes; crc1 is
        // logged beside crc0.
        Init();
        z = Test( EnBuf, ct, eEnBufSz );
        if ( z < eZero ) {
            DebugLog.printf(" Test err %d %d \r\n", z, ct );
            return;
        }
        int crc1 = Crc.Crc();
        DebugLog.printf(" Test buf-crc ct.%d %02x.%02x \r\n", ct, crc0&0xFF, crc1&0xFF );
    }
}
