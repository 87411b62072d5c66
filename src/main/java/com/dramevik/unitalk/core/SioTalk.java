/*
 * Routes a received report to one callback per kind and fills the header of an outgoing report.
 * RcvPkgProc reads Typ from InReport: bit 0x40 picks the request or acknowledge group, bits 0x30
 * pick one of four RcvPkg_ routers, and the low nibble picks the raw data, record or Hex_t
 * callback. Each callback here only logs its name and returns true, so a subclass overrides the
 * ones it needs. RcvPkgProc discards the routers' results. InReport and OutReport are fixed
 * 64-byte Hex_t buffers held by this object and returned by their accessors.
 */
package com.dramevik.unitalk.core;

import com.dramevik.unitalk.utils.DebugLog;

public class SioTalk extends UniTalkPkg {

    public static final int cRevNum = UniTalkDef.cRevNum + 0x01;


    /**
     * For each packet kind the header and data sizes add up to the 64-byte report: 12 + 52, 4 + 60
     * and 2 + 62.
     */
    protected static final int eHexHdrSze = 12;
    protected static final int eRecHdrSze = 4;
    protected static final int eDatHdrSze = 2;

    protected static final int eHexDatMax = 52;
    protected static final int eRecDatMax = 60;
    protected static final int eDatDatMax = 62;

    /**
     * Size of both report buffers, which are created once and reused for every packet.
     */
    private static final int eReportSze = 64;
    private final Hex_t InReport = new Hex_t(eReportSze);
    private final Hex_t OutReport = new Hex_t(eReportSze);


// Received requests

    protected boolean qro_dat( UniTalkPkg.Hdr_t dat )
    {
        // Default hook reached through RcvPkg_qro for eTDat packets; it logs and returns true, and
        // a subclass may override it. Each hook below follows the same pattern for its router and
        // data kind.
        DebugLog.printf(" .qro_dat. ");
        return true;
    }

    protected boolean qro_rec( UniTalkPkg.Rec_t rec )
    {
        // Reached through RcvPkg_qro for eTRec packets.
        DebugLog.printf(" .qro_rec. ");
        return true;
    }

    protected boolean qro_hex( UniTalkPkg.Hex_t hex )
    {
        // Reached through RcvPkg_qro for eTHex packets.
        DebugLog.printf(" .qro_hex. ");
        return true;
    }

    protected boolean qwo_dat( UniTalkPkg.Hdr_t dat )
    {
        // The qwo_, qrw_ and qwr_ hooks are reached through RcvPkg_qwo, RcvPkg_qrw and RcvPkg_qwr
        // in the same way.
        DebugLog.printf(" .qwo_dat. ");
        return true;
    }

    protected boolean qwo_rec( UniTalkPkg.Rec_t rec )
    {
        DebugLog.printf(" .qwo_rec. ");
        return true;
    }

    protected boolean qwo_hex( UniTalkPkg.Hex_t hex )
    {
        DebugLog.printf(" .qwo_hex. ");
        return true;
    }

    protected boolean qrw_dat( UniTalkPkg.Hdr_t dat )
    {
        DebugLog.printf(" .qrw_dat. ");
        return true;
    }

    protected boolean qrw_rec( UniTalkPkg.Rec_t rec )
    {
        DebugLog.printf(" .qrw_rec. ");
        return true;
    }

    protected boolean qrw_hex( UniTalkPkg.Hex_t hex )
    {
        DebugLog.printf(" .qrw_hex. ");
        return true;
    }

    protected boolean qwr_dat( UniTalkPkg.Hdr_t dat )
    {
        DebugLog.printf(" .qwr_dat. ");
        return true;
    }

    protected boolean qwr_rec( UniTalkPkg.Rec_t rec )
    {
        DebugLog.printf(" .qwr_rec. ");
        return true;
    }

    protected boolean qwr_hex( UniTalkPkg.Hex_t hex )
    {
        DebugLog.printf(" .qwr_hex. ");
        return true;
    }

// Received acknowledgements

    protected boolean aro_dat( UniTalkPkg.Hdr_t dat )
    {
        // Acknowledge hooks have the same defaults and are reached through the RcvPkg_a routers
        // when bit 0x40 of Typ is set.
        DebugLog.printf(" .aro_dat. ");
        return true;
    }

    protected boolean aro_rec( UniTalkPkg.Rec_t rec )
    {
        DebugLog.printf(" .aro_rec. ");
        return true;
    }

    protected boolean aro_hex( UniTalkPkg.Hex_t hex )
    {
        DebugLog.printf(" .aro_hex. ");
        return true;
    }

    protected boolean awo_dat( UniTalkPkg.Hdr_t dat )
    {
        DebugLog.printf(" .awo_dat. ");
        return true;
    }

    protected boolean awo_rec( UniTalkPkg.Rec_t rec )
    {
        DebugLog.printf(" .awo_rec. ");
        return true;
    }

    protected boolean awo_hex( UniTalkPkg.Hex_t hex )
    {
        DebugLog.printf(" .awo_hex. ");
        return true;
    }

    protected boolean arw_dat( UniTalkPkg.Hdr_t dat )
    {
        DebugLog.printf(" .arw_dat. ");
        return true;
    }

    protected boolean arw_rec( UniTalkPkg.Rec_t rec )
    {
        DebugLog.printf(" .arw_rec. ");
        return true;
    }

    protected boolean arw_hex( UniTalkPkg.Hex_t hex )
    {
        DebugLog.printf(" .arw_hex. ");
        return true;
    }

    protected boolean awr_dat( UniTalkPkg.Hdr_t dat )
    {
        DebugLog.printf(" .awr_dat. ");
        return true;
    }

    protected boolean awr_rec( UniTalkPkg.Rec_t rec )
    {
        DebugLog.printf(" .awr_rec. ");
        return true;
    }

    protected boolean awr_hex( UniTalkPkg.Hex_t hex )
    {
        DebugLog.printf(" .awr_hex. ");
        return true;
    }


// Rx Packet Processors

    private boolean RcvPkg_qro( UniTalkPkg.Hex_t hex )
    {
        boolean res = false;

        // Only the low nibble picks the callback: 3 for raw data, 4 for record and 5 for Hex_t; 0
        // and any other value return false with no call. The same Hex_t goes to every hook, which
        // compiles because Hex_t is usable as Hdr_t and Rec_t.
        switch( hex.Typ  & UniTalkDef.eTyp.bTMsk ) {
        default:
        case UniTalkDef.eTyp.eTNop:
            break;
        case UniTalkDef.eTyp.eTDat:
            res = qro_dat( hex );
            break;
        case UniTalkDef.eTyp.eTRec:
            res = qro_rec( hex );
            break;
        case UniTalkDef.eTyp.eTHex:
            res = qro_hex( hex );
            break;
        }
        return res;
    }    

    private boolean RcvPkg_qwo( UniTalkPkg.Hex_t hex )
    {
        boolean res = false;

        // Same routing as RcvPkg_qro, to the qwo_ hooks.
        switch( hex.Typ  & UniTalkDef.eTyp.bTMsk ) {
        default:
        case UniTalkDef.eTyp.eTNop:
            break;
        case UniTalkDef.eTyp.eTDat:
            res = qwo_dat( hex );
            break;
        case UniTalkDef.eTyp.eTRec:
            res = qwo_rec( hex );
            break;
        case UniTalkDef.eTyp.eTHex:
            res = qwo_hex( hex );
            break;
        }
        return res;
    }    

    private boolean RcvPkg_qrw( UniTalkPkg.Hex_t hex )
    {
        boolean res = false;

        // Same routing, to the qrw_ hooks.
        switch( hex.Typ  & UniTalkDef.eTyp.bTMsk ) {
        default:
        case UniTalkDef.eTyp.eTNop:
            break;
        case UniTalkDef.eTyp.eTDat:
            res = qrw_dat( hex );
            break;
        case UniTalkDef.eTyp.eTRec:
            res = qrw_rec( hex );
            break;
        case UniTalkDef.eTyp.eTHex:
            res = qrw_hex( hex );
            break;
        }
        return res;
    }    

    private boolean RcvPkg_qwr( UniTalkPkg.Hex_t hex )
    {
        boolean res = false;

        // Same routing, to the qwr_ hooks.
        switch( hex.Typ  & UniTalkDef.eTyp.bTMsk ) {
        default:
        case UniTalkDef.eTyp.eTNop:
            break;
        case UniTalkDef.eTyp.eTDat:
            res = qwr_dat( hex );
            break;
        case UniTalkDef.eTyp.eTRec:
            res = qwr_rec( hex );
            break;
        case UniTalkDef.eTyp.eTHex:
            res = qwr_hex( hex );
            break;
        }
        return res;
    }    

    private boolean RcvPkg_aro( UniTalkPkg.Hex_t hex )
    {
        boolean res = false;

        // Same routing, to the aro_ hooks; the other three acknowledge routers below differ only
        // in their hook prefix.
        switch( hex.Typ  & UniTalkDef.eTyp.bTMsk ) {
        default:
        case UniTalkDef.eTyp.eTNop:
            break;
        case UniTalkDef.eTyp.eTDat:
            res = aro_dat( hex );
            break;
        case UniTalkDef.eTyp.eTRec:
            res = aro_rec( hex );
            break;
        case UniTalkDef.eTyp.eTHex:
            res = aro_hex( hex );
            break;
        }
        return res;
    }    

    private boolean RcvPkg_awo( UniTalkPkg.Hex_t hex )
    {
        boolean res = false;

        switch( hex.Typ  & UniTalkDef.eTyp.bTMsk ) {
        default:
        case UniTalkDef.eTyp.eTNop:
            break;
        case UniTalkDef.eTyp.eTDat:
            res = awo_dat( hex );
            break;
        case UniTalkDef.eTyp.eTRec:
            res = awo_rec( hex );
            break;
        case UniTalkDef.eTyp.eTHex:
            res = awo_hex( hex );
            break;
        }
        return res;
    }    

    private boolean RcvPkg_arw( UniTalkPkg.Hex_t hex )
    {
        boolean res = false;

        switch( hex.Typ  & UniTalkDef.eTyp.bTMsk ) {
        default:
        case UniTalkDef.eTyp.eTNop:
            break;
        case UniTalkDef.eTyp.eTDat:
            res = arw_dat( hex );
            break;
        case UniTalkDef.eTyp.eTRec:
            res = arw_rec( hex );
            break;
        case UniTalkDef.eTyp.eTHex:
            res = arw_hex( hex );
            break;
        }
        return res;
    }    

    private boolean RcvPkg_awr( UniTalkPkg.Hex_t hex )
    {
        boolean res = false;

        switch( hex.Typ  & UniTalkDef.eTyp.bTMsk ) {
        default:
        case UniTalkDef.eTyp.eTNop:
            break;
        case UniTalkDef.eTyp.eTDat:
            res = awr_dat( hex );
            break;
        case UniTalkDef.eTyp.eTRec:
            res = awr_rec( hex );
            break;
        case UniTalkDef.eTyp.eTHex:
            res = awr_hex( hex );
            break;
        }
        return res;
    }    

// Transmit packet header

    protected void TxPkg( int typ, int len ) 
    {
         // Sets only Len and Typ in the header view of OutReport, each narrowed to one byte, so a
         // len of 300 is stored as 44; nothing is sent here.
         Hdr_t pkg = Pkg( OutReport );
         pkg.Len = (byte) len;
         pkg.Typ = (byte) typ;
    }
    
// Local UniTalk Report Buffers
    protected UniTalkPkg.Hex_t InReport() { return InReport; }
    protected UniTalkPkg.Hex_t OutReport() { return OutReport; }

// Received packet dispatcher

    public void RcvPkgProc( int cnt )
    {
        // A count of 0 means nothing was received, and the report is not read.
        if ( cnt != 0 ) {

            UniTalkPkg.Hex_t pkg = Pkg( InReport );

            // Example: Typ 0x54 has bit 0x40 set, 0x10 in bits 0x30 and 4 in the low nibble, so it
            // goes to RcvPkg_awo and then to awo_rec.
            int typ = pkg.Typ ;
            // bTReq is 0 and bTAck equals the mask bTDir, so exactly one of the two branches runs
            // for any Typ.
            if( (typ & UniTalkDef.eTyp.bTDir) == UniTalkDef.eTyp.bTReq )
            {
                // No-op packets skip the routers entirely.
                if( (typ & UniTalkDef.eTyp.bTMsk) != UniTalkDef.eTyp.eTNop ) {
                    // The four values under bTOP each have their own case.
                    switch( typ & UniTalkDef.eTyp.bTOP ) {
                    default:
                    case UniTalkDef.eTyp.bTRO:
                        RcvPkg_qro( pkg );
                        break;
                    case UniTalkDef.eTyp.bTWO:
                        RcvPkg_qwo( pkg );
                        break;
                    case UniTalkDef.eTyp.bTRW:
                        RcvPkg_qrw( pkg );
                        break;
                    case UniTalkDef.eTyp.bTWR:
                        RcvPkg_qwr( pkg );
                        break;
                    }
                }
            }
            else if( (typ & UniTalkDef.eTyp.bTDir) == UniTalkDef.eTyp.bTAck ) {

                if( (typ & UniTalkDef.eTyp.bTMsk) != UniTalkDef.eTyp.eTNop ) {
                    switch( typ & UniTalkDef.eTyp.bTOP ) {
                    default:
                    case UniTalkDef.eTyp.bTRO:
                        RcvPkg_aro( pkg );
                        break;
                    case UniTalkDef.eTyp.bTWO:
                        RcvPkg_awo( pkg );
                        break;
                    case UniTalkDef.eTyp.bTRW:
                        RcvPkg_arw( pkg );
                        break;
                    case UniTalkDef.eTyp.bTWR:
                        RcvPkg_awr( pkg );
                        break;
                    }
                }
            }
        }
    }
}
