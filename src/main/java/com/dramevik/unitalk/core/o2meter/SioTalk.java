/*
 * Routes each received 64-byte report to one of 24 overridable hooks by the bit fields of its type
 * byte, and holds the outgoing report whose header TxPkg fills. RcvPkgProc reads the type through
 * Pkg(InReport). The low nibble picks data, record or hex handling, bit 0x40 picks query or
 * acknowledge, and bits 0x30 pick read, write, read-and-write or write-and-read. Each hook here
 * only logs its name and returns true, and RcvPkgProc ignores the result. Both reports are fixed
 * fields reused for every packet.
 */
package com.dramevik.unitalk.core.o2meter;

import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.bTAck;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.bTDir;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.bTMsk;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.bTOP;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.bTRO;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.bTRW;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.bTReq;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.bTWO;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.bTWR;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.eTDat;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.eTHex;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.eTNop;
import static com.dramevik.unitalk.core.o2meter.UniTalkDef.eTyp.eTRec;

import com.dramevik.unitalk.utils.DebugLog;

public class SioTalk extends UniTalkPkg {

    public static final int cRevNum = 0x13030901;

    /**
     * A hex packet has a 12-byte header plus up to 40 data bytes, 52 in all, which fits within the
     * 64-byte report.
     */
    protected static final int eHexHdrSze = 12;                 // packet : 12
    protected static final int eHexDatMax = eHexHdrSze + 40;    // packet : 52

    /**
     * Data packets are 2 header bytes plus 62 data bytes, and record packets are 4 plus 60; both
     * fill the 64-byte report exactly.
     */
    protected static final int eDatHdrSze = 2;                  // packet : dat.Hdr
    protected static final int eRecHdrSze = 4;                  // packet : rec.Hdr
    protected static final int eDatDatMax = 62;                 // packet : 62
    protected static final int eRecDatMax = 60;                 // packet : 60

    private static final int eReportSze = 64;           // packet : report size

    /**
     * The incoming report, handed out by InReport() and decoded by RcvPkgProc.
     */
    private final Hex_t InReport = new Hex_t(eReportSze);    // Hex type
    /**
     * The outgoing report, handed out by OutReport(), whose header TxPkg sets.
     */
    private final Hex_t OutReport = new Hex_t(eReportSze);

    // ---------------------------------------------
    // Q-Get - read
    protected boolean qro_dat(final Hdr_t hdr) {
        // Every default hook has this shape: it logs its own name and returns true. These three
        // answer read queries, and a subclass replaces the ones it handles.
        boolean res;        // read
        res = true;
        DebugLog.printf(" .qro_dat. ");
        return res;
    }

    protected boolean qro_rec(final Rec_t rec) {
        boolean res;        // read
        res = true;
        DebugLog.printf(" .qro_rec. ");
        return res;
    }

    protected boolean qro_hex(final Hex_t hex) {
        boolean res;        // read
        res = true;
        DebugLog.printf(" .qro_hex. ");
        return res;
    }
    // ---------------------------------------------

    // ---------------------------------------------
    // Q-Put - write
    protected boolean qwo_dat(final Hdr_t hdr) {
        // Hooks for write queries, with the same defaults.
        boolean res;
        res = true;
        DebugLog.printf(" .qwo_dat. ");
        return res;
    }

    protected boolean qwo_rec(final Rec_t rec) {
        boolean res;
        res = true;
        DebugLog.printf(" .qwo_rec. ");
        return res;
    }

    protected boolean qwo_hex(final Hex_t hex) {
        boolean res;
        res = true;
        DebugLog.printf(" .qwo_hex. ");
        return res;
    }

    // ---------------------------------------------
    // Q-Rnw - read & write
    protected boolean qrw_dat(final Hdr_t hdr) {
        // Hooks for read-and-write queries, with the same defaults.
        boolean res;
        res = true;
        DebugLog.printf(" .qrw_dat. ");
        return res;
    }

    protected boolean qrw_rec(final Rec_t rec) {
        boolean res;
        res = true;
        DebugLog.printf(" .qrw_rec. ");
        return res;
    }

    protected boolean qrw_hex(final Hex_t hex) {
        boolean res;
        res = true;
        DebugLog.printf(" .qrw_hex. ");
        return res;
    }
    // ---------------------------------------------

    // ---------------------------------------------
    // Q-Wnr - write & read
    protected boolean qwr_dat(final Hdr_t hdr) {
        // Hooks for write-and-read queries, with the same defaults.
        boolean res;
        res = true;
        DebugLog.printf(" .qwr_dat. ");
        return res;
    }

    protected boolean qwr_rec(final Rec_t rec) {
        boolean res;
        res = true;
        DebugLog.printf(" .qwr_rec. ");
        return res;
    }

    protected boolean qwr_hex(final Hex_t hex) {
        boolean res;
        res = true;
        DebugLog.printf(" .qwr_hex. ");
        return res;
    }
    // ---------------------------------------------
    // ---------------------------------------------

    // ---------------------------------------------
    // A-Get - read ack
    protected boolean aro_dat(final Hdr_t hdr) {
        // Hooks for read acknowledgements, with the same defaults.
        boolean res;        // read
        res = true;
        DebugLog.printf(" .aro_dat. ");
        return res;
    }

    protected boolean aro_rec(final Rec_t rec) {
        boolean res;        // read
        res = true;
        DebugLog.printf(" .aro_rec. ");
        return res;
    }

    protected boolean aro_hex(final Hex_t hex) {
        boolean res;        // read
        res = true;
        DebugLog.printf(" .aro_hex. ");
        return res;
    }
    // ---------------------------------------------

    // ---------------------------------------------
    // A-Put - write ack
    protected boolean awo_dat(final Hdr_t hdr) {
        // Hooks for write acknowledgements, with the same defaults.
        boolean res;        // write
        res = true;
        DebugLog.printf(" .awo_dat. ");
        return res;
    }

    protected boolean awo_rec(final Rec_t rec) {
        boolean res;        // write
        res = true;
        DebugLog.printf(" .awo_rec. ");
        return res;
    }

    protected boolean awo_hex(final Hex_t hex) {
        boolean res;        // write
        res = true;
        DebugLog.printf(" .awo_hex. ");
        return res;
    }
    // ---------------------------------------------

    // ---------------------------------------------
    // A-Rnw - read & write ack
    protected boolean arw_dat(final Hdr_t hdr) {
        // Hooks for read-and-write acknowledgements, with the same defaults.
        boolean res;        // read & write
        res = true;
        DebugLog.printf(" .arw_dat. ");
        return res;
    }

    protected boolean arw_rec(final Rec_t rec) {
        boolean res;        // read & write
        res = true;
        DebugLog.printf(" .arw_rec. ");
        return res;
    }

    protected boolean arw_hex(final Hex_t hex) {
        boolean res;        // read & write
        res = true;
        DebugLog.printf(" .arw_hex. ");
        return res;
    }
    // ---------------------------------------------

    // ---------------------------------------------
    // A-Wnr - write & read ack
    protected boolean awr_dat(final Hdr_t hdr) {
        // Hooks for write-and-read acknowledgements, with the same defaults.
        boolean res;        // write & read
        res = true;
        DebugLog.printf(" .awr_dat. ");
        return res;
    }

    protected boolean awr_rec(final Rec_t rec) {
        boolean res;        // write & read
        res = true;
        DebugLog.printf(" .awr_rec. ");
        return res;
    }

    protected boolean awr_hex(final Hex_t hex) {
        boolean res;        // write & read
        res = true;
        DebugLog.printf(" .awr_hex. ");
        return res;
    }

    /**
     * Kind 3 goes to the data hook, 4 to the record hook and 5 to the hex hook; any other kind
     * returns false without calling a hook.
     */
    private boolean RcvPkg_qro(final Hex_t hex)   // Get
    {
        boolean res;
        switch (hex.Typ & bTMsk)                    // Typ&0x0F
        {
            case eTDat:
                // hex is passed where the hooks take Hdr_t or Rec_t, so Hex_t is accepted as both
                // parameter types.
                res = qro_dat(hex);
                break;
            case eTRec:
                res = qro_rec(hex);
                break;
            case eTHex:
                res = qro_hex(hex);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Same kind split as RcvPkg_qro, for write queries.
     */
    private boolean RcvPkg_qwo(final Hex_t hex)   // Put
    {
        boolean res;
        switch (hex.Typ & bTMsk)                    // Typ&0x0F
        {
            case eTDat:
                res = qwo_dat(hex);
                break;
            case eTRec:
                res = qwo_rec(hex);
                break;
            case eTHex:
                res = qwo_hex(hex);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Same kind split, for read-and-write queries.
     */
    private boolean RcvPkg_qrw(final Hex_t hex)   // Rnw
    {
        boolean res;
        switch (hex.Typ & bTMsk)                    // Typ&0x0F
        {
            case eTDat:
                res = qrw_dat(hex);
                break;
            case eTRec:
                res = qrw_rec(hex);
                break;
            case eTHex:
                res = qrw_hex(hex);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Same kind split, for write-and-read queries.
     */
    private boolean RcvPkg_qwr(final Hex_t hex)   // wnr
    {
        boolean res;
        switch (hex.Typ & bTMsk)                    // Typ&0x0F
        {
            case eTDat:
                res = qwr_dat(hex);
                break;
            case eTRec:
                res = qwr_rec(hex);
                break;
            case eTHex:
                res = qwr_hex(hex);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Same kind split, for read acknowledgements.
     */
    private boolean RcvPkg_aro(final Hex_t hex) // ack-ro <- Hex
    {
        boolean res;
        switch (hex.Typ & bTMsk)                    // Typ&0x0F
        {
            case eTDat:
                res = aro_dat(hex);
                break;
            case eTRec:
                res = aro_rec(hex);
                break;
            case eTHex:
                res = aro_hex(hex);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Same kind split, for write acknowledgements.
     */
    private boolean RcvPkg_awo(final Hex_t hex) // ack-wo <- Hex
    {
        boolean res;
        switch (hex.Typ & bTMsk)                    // Typ&0x0F
        {
            case eTDat:
                res = awo_dat(hex);
                break;
            case eTRec:
                res = awo_rec(hex);
                break;
            case eTHex:
                res = awo_hex(hex);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Same kind split, for read-and-write acknowledgements.
     */
    private boolean RcvPkg_arw(final Hex_t hex) // ack-rnw <- Hex
    {
        boolean res;
        switch (hex.Typ & bTMsk)                    // Typ&0x0F
        {
            case eTDat:
                res = arw_dat(hex);
                break;
            case eTRec:
                res = arw_rec(hex);
                break;
            case eTHex:
                res = arw_hex(hex);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Same kind split, for write-and-read acknowledgements.
     */
    private boolean RcvPkg_awr(final Hex_t hex) // ack-wnr <- Hex
    {
        boolean res;
        switch (hex.Typ & bTMsk)                    // Typ&0x0F
        {
            case eTDat:
                res = awr_dat(hex);
                break;
            case eTRec:
                res = awr_rec(hex);
                break;
            case eTHex:
                res = awr_hex(hex);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Both values are cut to a byte. For example, bTAck | bTWO | eTDat gives type 0x53, and a len
     * of 300 would be stored as 44.
     */
    protected void TxPkg(final int typ, final int len) {
        Hdr_t hdr = Pkg(OutReport);

        hdr.Len = (byte) len;
        hdr.Typ = (byte) typ;
    }

    protected Hex_t InReport() {
        return InReport;
    }

    protected Hex_t OutReport() {
        return OutReport;
    }

    /**
     * Does nothing when cnt is 0 or the kind is the no-op 0. Example: type 0x53 is data (3),
     * acknowledge (0x40) and write (0x10), so it reaches awo_dat; 0x25 is hex, query and
     * read-and-write, so it reaches qrw_hex. Bit 0x80 is never examined.
     */
    public void RcvPkgProc(final int cnt)   // RcvPkg Proc
    {
        if (cnt != 0) {
            final Hex_t hex = Pkg(InReport);
            final int typ = (hex.Typ & bTMsk);

            if (typ != eTNop) {
                final int dir = (hex.Typ & bTDir);
                final int ctl = (hex.Typ & bTOP);
                // bTDir is a single bit, so this test and the else-if below cover both of its
                // values.
                if (dir == bTReq) {   	    // request = qry
                    // The two operation bits have four values, and all four are listed, so the
                    // default is never taken.
                    switch (ctl) {
                        case bTRO:
                            RcvPkg_qro(hex);
                            break;
                        case bTWO:
                            RcvPkg_qwo(hex);
                            break;
                        case bTRW:
                            RcvPkg_qrw(hex);
                            break;
                        case bTWR:
                            RcvPkg_qwr(hex);
                            break;
                        default:
                            break;
                    }
                } else if (dir == bTAck)  // acknowledge = ans
                {
                    switch (ctl) {
                        case bTRO:
                            RcvPkg_aro(hex);
                            break;
                        case bTWO:
                            RcvPkg_awo(hex);
                            break;
                        case bTRW:
                            RcvPkg_arw(hex);
                            break;
                        case bTWR:
                            RcvPkg_awr(hex);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
