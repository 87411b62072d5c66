/*
 * Decodes binary realtime frames into typed record objects and exposes their fields through
 * getters, with most values held as two-entry per-channel arrays. The caller binds each record
 * with its Ptr method (Ptr0, Ptr1, Ptr2a, Ptr2b, PtrP), may zero it with the matching Ini method,
 * and then passes each received frame to BufCpy0, BufCpy1, BufCpy2 or BufCpyP. These check the tag
 * byte and walk the bytes in a fixed order into the bound record. Each tagged frame starts with
 * the same six-byte header. Its parser stores the change in package number and reference time
 * since the last distinct value and raises an update flag that the UpdF methods read and clear.
 */
package com.dramevik.unitalk.runtime.o2meter;

import com.dramevik.unitalk.utils.DebugLog;
import com.dramevik.unitalk.utils.Utils;

/**
 * Holds one bound record, one buffer tracker and one getter set per frame kind. Records are
 * supplied by the caller through the Ptr methods, not created here, so every getter, Ini and
 * BufCpy call on a kind throws NullPointerException until that kind has been bound.
 */
public class RtDefs extends RtDef {
    //----------------------------------------------------------------
    protected class Hdr_t {
        /**
         * Filled by the BufCpy methods from the frame's first byte, which is the tag itself, so
         * after a parse it equals the tag constant, such as 33 for RtData0.
         */
        protected byte Id;												// AsId
        protected byte Pkg;												// AsPkg
        /**
         * Four bytes read with Utils.Get4 starting two bytes after the tag.
         */
        protected int  Tref;											// Ref-Time
    }
    //----------------------------------------------------------------
    protected class Vset_t {
        /**
         * Read from the wire as a Min then Max pair of two-byte values.
         */
        protected short Min;											// Ulim
        protected short Max;											// Ulim
    }
    //----------------------------------------------------------------
    protected class Dset_t {
        /**
         * Read from the wire as a Dat0 then Dat1 pair of two-byte values.
         */
        protected short Dat0;											// Logic
        protected short Dat1;											// Logic
    }
    //----------------------------------------------------------------
    protected class Cha_t
    {												                    // Chan-Config
        /**
         * Set from a single wire byte: any nonzero byte gives true.
         */
        protected boolean CjEna ;										// BITSET(0x01)
        protected boolean Lsu49 ;										// BITSET(0x01)
        protected short Xp ;											// AFac
        protected short Xi ;											// AFac
        protected short CAir ;										    // AFac
        /**
         * Two entries per channel, decoded as Min,Max for entry 0 and then for entry 1.
         */
        protected Vset_t[]  Vout = new Vset_t [2] ;						// I
        protected Dset_t[]  Dout = new Dset_t [2] ;						// I
        protected short HErr ;											// Logic
        protected short LErr ;											// Logic
        protected short SErr ;											// Logic

        /**
         * Object arrays start filled with null, so the nested pairs must be created here;
         * otherwise Ini2b and BufCpy2 would throw when they write Min, Max, Dat0 or Dat1.
         */
        protected Cha_t() {
            for(int i=0;i< 2;i++) {
                Vout[i] = new Vset_t();
                Dout[i] = new Dset_t();
            }
        }
    }
    //----------------------------------------------------------------
    protected class Cfg_t							                    // Cfg-Config
    {
        protected byte DivX ;											// AsDiv
        protected byte Fsel ;											// AsFsv
        protected byte Spc ;
        protected byte Rsel ;											// AsRsv
        protected Vset_t[] Vins =  new Vset_t[2] ;						// I
        protected Dset_t[] Dins = new Dset_t[2] ;						// I
        protected short TimW ;											// Logic
        protected short DivP ;											// Logic
        protected short MulP ;											// Logic
        protected short V120 ;										    // Logic
        protected short V033 ;										    // Logic

        /**
         * Indexed [channel][entry]. BufCpy2 fills channel 0's two bytes and then channel 1's.
         */
        protected byte[][] PwmA;				                        // AsPwm

        /**
         * Creates every nested object up front because the parsers and Ini2b write into them
         * without null checks.
         */
        protected Cfg_t() {
            for(int i=0;i<2;i++) {
                Vins[i] = new Vset_t();
                Dins[i] = new Dset_t();
            }
            PwmA = new byte[2][2];
        }
    } ;
    //----------------------------------------------------------------
    protected class RtData0_t extends Hdr_t
    {
        /**
         * Set to true by BufCpy0 and cleared by UpdF0 and Ini0.
         */
        protected boolean Upd;
        /**
         * Slot 0 holds the last distinct package number and slot 1 the difference from the one
         * before it. Tdif does the same with Tref: Tref 1000 followed by 1250 leaves Tdif = {1250,
         * 250}.
         */
        protected int[] Pdif = new int[2];
        protected int[] Tdif = new int[2];
        protected short[] Dat = new short[2] ;							// AIn
        protected short[] Lam = new short[2] ;							// Lam
        protected short[] Cur = new short[2] ;							// Cur
        protected short[] Htr = new short[2] ;							// Htr
        /**
         * Low seven bits are the mode returned by Mod() and bit 7 is the flag returned by A17().
         */
        protected byte [] Mod = new byte[2]  ;							// BITSET(0x81)
        /**
         * A payload value distinct from the header's Tref. Tim() returns this field, while Tim0()
         * returns Tref.
         */
        protected short Tim ;											// Sapi
        protected short Rpm ;											// Sapi
        protected short Acc ;											// Sapi
        protected short Exv ;											// Sapi
        protected short Tpv ;											// Sapi
        protected short Ext ;											// Sapi
        protected byte Tps ;										    // %
        protected byte Cmx ;										    // %
    } ;
    //----------------------------------------------------------------
    protected class RtData1_t extends Hdr_t
    {
        protected boolean Upd ;
        protected int[] Pdif = new int[2];
        protected int[] Tdif = new int[2];
        protected short[] ADat = new short[2] ;			                // Arb
        protected short[] RDat = new short[2] ;			                // Rit
        protected short[] PHtr = new short[2] ;			                // Htr
        protected short[] PErr = new short[2] ;			                // PI
        protected short[] PDat = new short[2] ;                         // PI
        protected short[] IDat = new short[2] ;                         // PI
        protected short[] AOut = new short[2] ;                         // AOut
        protected short[] ASim = new short[2] ;                         // ASim
    } ;
    //----------------------------------------------------------------
    protected class RtDat2a_t extends Hdr_t
    {
        protected boolean Upd ;
        protected int[] Pdif = new int[2];
        protected int[] Tdif = new int[2];
        /**
         * Indexed [channel][0..1], decoded as two shorts per channel.
         */
        protected short[][] ACal;		// Lcal parms
        protected short[] RCal ;		// Rcal parms
        protected short VBat ;										// AdsVolt
        protected byte Adx ;										    // Dbg
        protected byte Spc ;
        /**
         * Four rows of 13 values. Each RtDat2a frame fills at most the one row picked by its Adx
         * byte, so a complete table needs frames for all four row numbers.
         */
        protected short[][]	AdcDat ;								    // AdsDev
        protected RtDat2a_t () {
            ACal = new short[2][2] ;
            RCal = new short[2] ;
            AdcDat = new short[4][13] ;
        }
    } ;
    //----------------------------------------------------------------
    protected class RtDat2b_t extends Hdr_t
    {
        protected boolean Upd ;
        protected int[] Pdif = new int[2];
        protected int[] Tdif = new int[2];
        /**
         * Selector byte. Values 0 and 1 make the frame carry that channel's Cha settings; any
         * other value, read unsigned, makes it carry Cfg.
         */
        protected byte Uni ;										    // 0-1/255
        protected byte Spc ;
        protected Cha_t[] Cha = new Cha_t[2] ;
        protected Cfg_t Cfg ;
        protected RtDat2b_t() {
            for(int i=0;i<2;i++) {
                Cha[i] = new Cha_t() ;
            }
            Cfg = new Cfg_t() ;
        }
    } ;
    //----------------------------------------------------------------
    protected class RtBuf0_t {
        /**
         * Sizes only the initial placeholder array. Set replaces it with the caller's frame
         * buffer.
         */
        protected static final int eBufMax = 64 ;
        protected byte[] Buf ;
        protected int Idx ;
        protected RtBuf0_t() {
            Buf = new byte[eBufMax] ;
            Idx = 0 ;
        }
        /**
         * Stores the caller's array reference and the frame's start offset without copying, so
         * GetBuf returns whatever the caller later writes into that array.
         */
        protected void Set(byte[] buf, int idx) {
            Buf = buf ;
            Idx = idx ;
        }
        protected byte[] GetBuf() {
            return Buf ;
        }
        protected int GetIdx() {
            return Idx ;
        }
    }
    //----------------------------------------------------------------
    protected class RtBuf1_t {
        protected static final int eBufMax = 64 ;
        protected byte[] Buf ;
        protected int Idx ;
        protected RtBuf1_t() {
            Buf = new byte[eBufMax] ;
            Idx = 0 ;
        }
        protected void Set(byte[] buf, int idx) {
            Buf = buf ;
            Idx = idx ;
        }
        protected byte[] GetBuf() {
            return Buf ;
        }
        protected int GetIdx() {
            return Idx ;
        }
    }
    //----------------------------------------------------------------
    protected class RtBuf2a_t {
        protected static final int eBufMax = 64 ;
        protected byte[] Buf ;
        protected int Idx ;
        protected RtBuf2a_t() {
            Buf = new byte[eBufMax] ;
            Idx = 0 ;
        }
        protected void Set(byte[] buf, int idx) {
            Buf = buf ;
            Idx = idx ;
        }
        protected byte[] GetBuf() {
            return Buf ;
        }
        protected int GetIdx() {
            return Idx ;
        }
    }
    //----------------------------------------------------------------
    protected class RtBuf2b_t {
        /**
         * Larger placeholder than the other trackers, but it is still replaced by the caller's
         * buffer on the first Set.
         */
        protected static final int eBufMax = 256 ;
        protected byte[] Buf ;
        protected int Idx ;
        protected RtBuf2b_t() {
            Buf = new byte[eBufMax] ;
            Idx = 0 ;
        }
        protected void Set(byte[] buf, int idx) {
            Buf = buf ;
            Idx = idx ;
        }
        protected byte[] GetBuf() {
            return Buf ;
        }
        protected int GetIdx() {
            return Idx ;
        }
    }
    //----------------------------------------------------------------
    protected class RtDataP_t {
        /**
         * Raw first byte of the print frame. The character count is this value minus 32.
         */
        protected byte Cnt ;										    // Print
        protected String Str ;									        // Print
    };
    //----------------------------------------------------------------
    public static final int   cRevNum = 0x13030900;
    //----------------------------------------------------------------
    private static final int xId = 0 ;
    /**
     * Header layout relative to a frame's start: the tag at 0, the package number at 1, the
     * four-byte reference time at 2..5, and the payload from 6.
     */
    private static final int xPkg = 1 ;
    private static final int xTref = 2 ;
    private static final int xDat = 6 ;
    //----------------------------------------------------------------
    protected static final int eRtData0 = 33 ;
    protected static final int eRtData1 = 34 ;
    protected static final int eRtDat2a = 36 ;
    protected static final int eRtDat2b = 40 ;
    /**
     * Largest character count BufCpyP accepts.
     */
    protected static final int ePrnSz = 48 ;						    // RtDataP
    //----------------------------------------------------------------
    protected RtBuf0_t RtBuf0 = new RtBuf0_t() ;						// RtData0
    protected RtBuf1_t RtBuf1 = new RtBuf1_t() ;						// RtData1
    protected RtBuf2a_t RtBuf2a = new RtBuf2a_t() ;						// RtDat2a
    protected RtBuf2b_t RtBuf2b = new RtBuf2b_t() ;						// RtDat2b
    //----------------------------------------------------------------
    private RtData0_t pRtData0 = null ;                                 // RtData0
    private RtData1_t pRtData1 = null ;                                 // RtData1
    private RtDat2a_t pRtDat2a = null ;									// RtDat2a
    private RtDat2b_t pRtDat2b = null ;									// RtDat2b
    private RtDataP_t pRtDataP = null ;							        // Print
    //----------------------------------------------------------------
    public RtDefs() {}
    //----------------------------------------------------------------
    public int  Id(Hdr_t ptr) { return ptr.Id ;}
    public int  Pkg(Hdr_t ptr) { return ptr.Pkg ;}
    public int  Tim(Hdr_t ptr) { return ptr.Tref ;}
    //----------------------------------------------------------------
    public int  Id(byte[] buf, int off) { return buf[off + xId] ;}
    public int  Pkg(byte[] buf, int off) { return buf[off + xPkg] ;}
    public int  Tim(byte[] buf, int off) { return Utils.Get4(buf,off + xTref) ;}
    //----------------------------------------------------------------
    public Hdr_t Ptr0(RtData0_t ptr) { pRtData0 = ptr ; return ptr ; }// RtData0
    //----------------------------------------------------------------
    public int Id0() { return pRtData0.Id ; }                      // RtData0
    public int Pkg0() { return pRtData0.Pkg ; }
    public int Tim0() { return pRtData0.Tref ; }
    /**
     * Returns the last package-number difference, not the package number itself.
     */
    public int Pdif0() { return pRtData0.Pdif[1] ; }
    public int Tdif0() { return pRtData0.Tdif[1] ; }
    /**
     * Read-and-clear: after one parsed frame the first call returns true and a second call returns
     * false until BufCpy0 accepts another frame.
     */
    public boolean UpdF0() {                                            // RtData0
        boolean Val = pRtData0.Upd ;
        pRtData0.Upd = false ;
        return Val ;
    }
    /**
     * A channel index outside 0..eCj.eCjMax-1 returns eCj.eCjErr instead of throwing. The same
     * check guards the other per-channel RtData0 getters.
     */
    public int Dat(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData0.Dat[Cj] : eCj.eCjErr; }// RtData0
    public int Lam(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData0.Lam[Cj] : eCj.eCjErr; }
    public int Cur(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData0.Cur[Cj] : eCj.eCjErr; }
    public int Htr(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData0.Htr[Cj] : eCj.eCjErr; }
    /**
     * Masks off bit 7, so a stored byte of 0x85 gives 5.
     */
    public int Mod(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? (pRtData0.Mod[Cj] & 0x7F) : eCj.eCjErr; }
    /**
     * The byte is sign-extended before the shift, so bit 7 set gives -1 after >>7, and & 1 turns
     * that into 1. For 0x85 the result is 1, and for 0x05 it is 0.
     */
    public int A17(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? (pRtData0.Mod[Cj] >> 7) & 1 : eCj.eCjErr; }
    public int Tim() { return pRtData0.Tim ; }
    public int Rpm() { return pRtData0.Rpm ; }
    public int Acc() { return pRtData0.Acc ; }
    public int Exv() { return pRtData0.Exv ; }
    public int Tpv() { return pRtData0.Tpv ; }
    public int Ext() { return pRtData0.Ext ; }
    public int Tps() { return pRtData0.Tps ; }
    public int Cmx() { return pRtData0.Cmx ; }
    //----------------------------------------------------------------
    public void Ini0() { int i ;                                        // RtData0
        pRtData0.Upd = false ;
        pRtData0.Id = pRtData0.Pkg = 0 ;
        pRtData0.Tref = pRtData0.Pdif[1] = pRtData0.Pdif[0] = 0 ;
        pRtData0.Tdif[1] = pRtData0.Tdif[0] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData0.Dat[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData0.Lam[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData0.Cur[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData0.Htr[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData0.Mod[i] = 0 ;
        pRtData0.Tim = 0 ;
        pRtData0.Rpm = 0 ;
        pRtData0.Acc = 0 ;
        pRtData0.Exv = 0 ;
        pRtData0.Tpv = 0 ;
        pRtData0.Ext = 0 ;
        pRtData0.Tps = pRtData0.Cmx = 0 ;
    }
    //----------------------------------------------------------------

    public boolean BufCpy0(byte[] buf, int idx0) {
        // Stays false when the first byte is not eRtData0, in which case the record and RtBuf0 are
        // left untouched.
        boolean stat = false ;									        // RtData0
        int idx = idx0 ;
        // The caller must supply at least 38 bytes from idx0: a 6-byte header, 16 bytes for Dat,
        // Lam, Cur and Htr, 2 Mod bytes, 12 bytes for six shorts, and the Tps and Cmx bytes.
        if(buf[idx] == eRtData0) {
            RtBuf0.Set(buf,idx) ;
            idx += 1 ;
            pRtData0.Upd = true ;
            // Id takes the tag byte at idx0, while Pkg takes the next byte.
            pRtData0.Id = buf[idx0] ;
            pRtData0.Pkg = buf[idx++] ;
            pRtData0.Tref = Utils.Get4(buf,idx) ; idx += 4 ;
            // Only a changed value updates the difference, so a repeated package number keeps the
            // previous difference. The byte is signed, so going from 127 to -128 gives -255.
            if (pRtData0.Pdif[0] != pRtData0.Pkg) {
                pRtData0.Pdif[1] = pRtData0.Pkg - pRtData0.Pdif[0] ;
                pRtData0.Pdif[0] = pRtData0.Pkg ;
            }
            if (pRtData0.Tdif[0] != pRtData0.Tref) {
                pRtData0.Tdif[1] = pRtData0.Tref - pRtData0.Tdif[0] ;
                pRtData0.Tdif[0] = pRtData0.Tref ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData0.Dat[i] = Utils.Get2(buf, idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData0.Lam[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData0.Cur[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData0.Htr[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            // Raw bytes are stored whole; Mod() and A17() split them later.
            for (int i = 0; i < 2; i += 1) {
                pRtData0.Mod[i] = buf[idx++];
            }
            pRtData0.Tim = Utils.Get2(buf,idx) ; idx += 2 ;
            pRtData0.Rpm = Utils.Get2(buf,idx) ; idx += 2 ;
            pRtData0.Acc = Utils.Get2(buf,idx) ; idx += 2 ;
            pRtData0.Exv = Utils.Get2(buf,idx) ; idx += 2 ;
            pRtData0.Tpv = Utils.Get2(buf,idx) ; idx += 2 ;
            pRtData0.Ext = Utils.Get2(buf,idx) ; idx += 2 ;
            // Signed bytes, so a wire value of 200 is stored as -56.
            pRtData0.Tps = buf[idx++];
            pRtData0.Cmx = buf[idx++];
            stat = true ;
        }
        return stat ;
    }
    //----------------------------------------------------------------
    public Hdr_t Ptr1(RtData1_t ptr) { pRtData1 = ptr ; return ptr ; }// RtData1
    //----------------------------------------------------------------
    public int Id1() { return pRtData1.Id ; }                      // RtData1
    public int Pkg1() { return pRtData1.Pkg ; }
    public int Tim1() { return pRtData1.Tref ; }
    public int Pdif1() { return pRtData1.Pdif[1] ; }
    public int Tdif1() { return pRtData1.Tdif[1] ; }
    /**
     * Read-and-clear flag with the same behavior as UpdF0.
     */
    public boolean UpdF1() {                                            // RtData1
        boolean Val = pRtData1.Upd ;
        pRtData1.Upd = false ;
        return Val ;
    }
    /**
     * Out-of-range channel indexes return eCj.eCjErr. The same check guards every RtData1
     * per-channel getter.
     */
    public int ADat(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData1.ADat[Cj] : eCj.eCjErr; }// RtData1
    public int RDat(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData1.RDat[Cj] : eCj.eCjErr; }
    public int PHtr(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData1.PHtr[Cj] : eCj.eCjErr; }
    public int PErr(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData1.PErr[Cj] : eCj.eCjErr; }
    public int PDat(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData1.PDat[Cj] : eCj.eCjErr; }
    public int IDat(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData1.IDat[Cj] : eCj.eCjErr; }
    public int AOut(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData1.AOut[Cj] : eCj.eCjErr; }
    public int ASim(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtData1.ASim[Cj] : eCj.eCjErr; }
    //----------------------------------------------------------------
    public void Ini1() { int i ;                                        // RtData1
        pRtData1.Upd = false ;
        pRtData1.Id = pRtData1.Pkg = 0 ;
        pRtData1.Tref = pRtData1.Pdif[1] = pRtData1.Pdif[0] = 0 ;
        pRtData1.Tdif[1] = pRtData1.Tdif[0] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData1.ADat[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData1.RDat[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData1.PErr[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData1.PHtr[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData1.PDat[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData1.IDat[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData1.AOut[i] = 0 ;
        for (i = 0; i < 2; i += 1) pRtData1.ASim[i] = 0 ;
    } ;
    //----------------------------------------------------------------
    public boolean BufCpy1(byte[] buf, int idx0) {
        boolean stat = true ;									        // RtData1
        int idx = idx0 ;
        // A frame whose first byte is not eRtData1 leaves the record, its update flag and RtBuf1
        // unchanged.
        if(buf[idx] == eRtData1) {
            RtBuf1.Set(buf,idx);
            idx += 1 ;
            pRtData1.Upd = true ;
            pRtData1.Id = buf[idx0] ;
            pRtData1.Pkg = buf[idx++] ;
            pRtData1.Tref = Utils.Get4(buf,idx) ; idx += 4 ;
            if (pRtData1.Pdif[0] != pRtData1.Pkg) {
                pRtData1.Pdif[1] = pRtData1.Pkg - pRtData1.Pdif[0] ;
                pRtData1.Pdif[0] = pRtData1.Pkg ;
            }
            if (pRtData1.Tdif[0] != pRtData1.Tref) {
                pRtData1.Tdif[1] = pRtData1.Tref - pRtData1.Tdif[0] ;
                pRtData1.Tdif[0] = pRtData1.Tref ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData1.ADat[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData1.RDat[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData1.PHtr[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData1.PErr[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData1.PDat[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData1.IDat[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData1.AOut[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
            for (int i = 0; i < 2; i += 1) {
                pRtData1.ASim[i] = Utils.Get2(buf,idx) ; idx += 2 ;
            }
        }
        return stat ;
    }
    //----------------------------------------------------------------
    public Hdr_t Ptr2a(RtDat2a_t ptr) { pRtDat2a = ptr ; return ptr ; }// RtDat2a
    //----------------------------------------------------------------
    public int Id2a() { return pRtDat2a.Id ; }                     // RtDat2a
    public int Pkg2a() { return pRtDat2a.Pkg ; }
    public int Tim2a() { return pRtDat2a.Tref ; }
    public int Pdif2a() { return pRtDat2a.Pdif[1] ; }
    public int Tdif2a() { return pRtDat2a.Tdif[1] ; }
    public boolean UpdF2a() {                                           // RtDat2a
        boolean Val = pRtDat2a.Upd ;
        pRtDat2a.Upd = false ;
        return Val ;
    }
    /**
     * Checks Vl first and then Cj, so a call with both indexes out of range returns eVl.eVlErr.
     */
    public int ACal(int Cj, int Vl) { return (Vl >= 0) && (Vl < eVl.eVlMax) ? (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtDat2a.ACal[Cj][Vl] : eCj.eCjErr : eVl.eVlErr; }// RtDat2a
    public int RCal(int Cj) { return (Cj >= 0) && (Cj < eCj.eCjMax) ? pRtDat2a.RCal[Cj] : eCj.eCjErr; }
    public int VBat() { return pRtDat2a.VBat ; }
    public int Adx() { return pRtDat2a.Adx ; }
    /**
     * Rx is range-checked, but Adx is masked with & 3, so a row argument of 5 reads row 1 and any
     * row argument stays within the four rows.
     */
    public int AdcDat(int Rx, int Adx) { return (Rx >= 0) && (Rx < eAdc.eAdcMax) ? pRtDat2a.AdcDat[Adx & 3][Rx] : eAdc.eAdcErr ; }
    //----------------------------------------------------------------
    public void Ini2a() {                                               // RtDat2a
        pRtDat2a.Upd = false ;
        pRtDat2a.Id = pRtDat2a.Pkg = 0 ;
        pRtDat2a.Tref = pRtDat2a.Pdif[1] = pRtDat2a.Pdif[0] = 0 ;
        pRtDat2a.Tdif[1] = pRtDat2a.Tdif[0] = 0 ;
        short[][] ACal ;
        short[] RCal ;
        for(int Cj = 0; Cj < eCj.eCjMax; Cj += 1) {
            ACal = pRtDat2a.ACal ;
            RCal = pRtDat2a.RCal ;
            for (int i = 0; i < 2; i += 1) ACal[Cj][i] = 0 ;
            RCal[Cj] = 0 ;
        }
        pRtDat2a.VBat = pRtDat2a.Adx = 0 ;
        short[] AdcDat ;
        for (int Rx = 0; Rx < 4; Rx += 1) {
            AdcDat = pRtDat2a.AdcDat[Rx] ;
            for (int i = 0; i < 13; i += 1) {
                AdcDat[i] = 0 ;
            }
        }
    }
    //----------------------------------------------------------------
    public Hdr_t Ptr2b(RtDat2b_t ptr) { pRtDat2b = ptr ; return ptr ; }// RtDat2b
    //----------------------------------------------------------------
    public int Id2b() { return pRtDat2b.Id ; }                     // RtDat2b
    public int Pkg2b() { return pRtDat2b.Pkg ; }
    public int Tim2b() { return pRtDat2b.Tref ; }
    public int Pdif2b() { return pRtDat2b.Pdif[1] ; }
    public int Tdif2b() { return pRtDat2b.Tdif[1] ; }
    public boolean UpdF2b() {                                           // RtDat2b
        boolean Val = pRtDat2b.Upd ;
        pRtDat2b.Upd = false ;
        return Val ;
    }
    public int Uni() { return pRtDat2b.Uni ; }
    /**
     * Unlike the RtData0 and RtData1 getters, the Cha and Cfg getters do not range-check their
     * indexes. A channel or entry index outside 0..1 throws ArrayIndexOutOfBoundsException.
     */
    public boolean CjEna(int Cj) { return pRtDat2b.Cha[Cj].CjEna ; }
    public boolean Lsu49(int Cj) { return pRtDat2b.Cha[Cj].Lsu49 ; }
    public int Xp(int Cj) { return pRtDat2b.Cha[Cj].Xp ; }        // RtDat2b
    public int Xi(int Cj) { return pRtDat2b.Cha[Cj].Xi ; }        // RtDat2b
    public int CAir(int Cj) { return pRtDat2b.Cha[Cj].CAir ; }    // RtDat2b
    /**
     * Takes the entry index first and the channel second.
     */
    public int VoutMin(int Vx,int Cj) { return pRtDat2b.Cha[Cj].Vout[Vx].Min ; }
    public int VoutMax(int Vx,int Cj) { return pRtDat2b.Cha[Cj].Vout[Vx].Max ; }
    public int DoutDat0(int Vx,int Cj) { return pRtDat2b.Cha[Cj].Dout[Vx].Dat0 ; }
    public int DoutDat1(int Vx,int Cj) { return pRtDat2b.Cha[Cj].Dout[Vx].Dat1 ; }
    public int HErr(int Cj) { return pRtDat2b.Cha[Cj].HErr ; }    // RtDat2b
    public int LErr(int Cj) { return pRtDat2b.Cha[Cj].LErr ; }    // RtDat2b
    public int SErr(int Cj) { return pRtDat2b.Cha[Cj].SErr ; }    // RtDat2b
    public int DivX() { return pRtDat2b.Cfg.DivX ; }
    public int FSel() { return pRtDat2b.Cfg.Fsel ; }
    public int RSel() { return pRtDat2b.Cfg.Rsel ; }
    public int TimW() { return pRtDat2b.Cfg.TimW ; }
    public int VinsMin(int Vx) { return pRtDat2b.Cfg.Vins[Vx].Min ; }
    public int VinsMax(int Vx) { return pRtDat2b.Cfg.Vins[Vx].Max ; }
    public int DinsDat0(int Vx) { return pRtDat2b.Cfg.Dins[Vx].Dat0 ; }
    public int DinsDat1(int Vx) { return pRtDat2b.Cfg.Dins[Vx].Dat1 ; }
    public int DivP() { return pRtDat2b.Cfg.DivP ; }
    public int MulP() { return pRtDat2b.Cfg.MulP ; }
    public int V120() { return pRtDat2b.Cfg.V120 ; }
    public int V033() { return pRtDat2b.Cfg.V033 ; }
    /**
     * The arguments are entry then channel, but the array is indexed [channel][entry], so
     * PwmAdj(1, 0) reads channel 0, entry 1.
     */
    public int PwmAdj(int Vx, int Cj) { return pRtDat2b.Cfg.PwmA[Cj][Vx] ; }
    //----------------------------------------------------------------
    public void Ini2b() { short i ;										// RtDat2b
        pRtDat2b.Upd = false ;
        pRtDat2b.Id = pRtDat2b.Pkg = 0 ;
        pRtDat2b.Tref = pRtDat2b.Pdif[1] = pRtDat2b.Pdif[0] = 0 ;
        pRtDat2b.Tdif[1] = pRtDat2b.Tdif[0] = 0 ;
        pRtDat2b.Uni = 0 ;
        for(int Cj = 0; Cj < eCj.eCjMax; Cj += 1) {
            pRtDat2b.Cha[Cj].CjEna = false ;
            pRtDat2b.Cha[Cj].Lsu49 = false ;
            pRtDat2b.Cha[Cj].Xp = pRtDat2b.Cha[Cj].Xi = pRtDat2b.Cha[Cj].CAir = 0 ;
            Vset_t[] Vout = pRtDat2b.Cha[Cj].Vout ;
            for (i = 0; i < 2; i += 1) Vout[i].Min = Vout[i].Max = 0 ;
            Dset_t[] Dout = pRtDat2b.Cha[Cj].Dout ;
            for (i = 0; i < 2; i += 1) Dout[i].Dat0 = Dout[i].Dat1 = 0 ;
            pRtDat2b.Cha[Cj].HErr = pRtDat2b.Cha[Cj].LErr = pRtDat2b.Cha[Cj].SErr = 0 ;
        }
        pRtDat2b.Cfg.DivX = pRtDat2b.Cfg.Fsel = pRtDat2b.Cfg.Rsel = 0 ;
        pRtDat2b.Cfg.TimW = 0 ;
        Vset_t[] Vins = pRtDat2b.Cfg.Vins ;
        for (i = 0; i < 2; i += 1) Vins[i].Min = Vins[i].Max = 0 ;
        Dset_t[] Dins = pRtDat2b.Cfg.Dins ;
        for (i = 0; i < 2; i += 1) Dins[i].Dat0 = Dins[i].Dat1 = 0 ;
        pRtDat2b.Cfg.DivP = pRtDat2b.Cfg.MulP = 0 ;
        pRtDat2b.Cfg.V120 = pRtDat2b.Cfg.V033 = 0 ;
        // Clears both PwmA rows for channels up to eCj.eCjMax.
        for(int Cj = 0; Cj < eCj.eCjMax; Cj += 1) {
            byte[] PwmA = pRtDat2b.Cfg.PwmA[Cj] ;
            for (i = 0; i < 2; i += 1) PwmA[i] = 0 ;
        }
    }
    //----------------------------------------------------------------
    public boolean BufCpy2(byte[] buf, int idx0) {
        boolean stat = true;									        // RtDat2a / RtDat2b
        int idx = idx0 ;
        idx += 1 ;
        // The byte is widened to int for the case labels 36 and 40, which fit in a signed byte.
        switch (buf[idx0]) {
            case eRtDat2a: { int i ;
                // The record is from idx0, the tag position. A frame is 22 bytes, or 48 when Adx
                // selects a row and 13 more shorts follow.
                RtBuf2a.Set(buf, idx0) ;
                pRtDat2a.Upd = true ;
                pRtDat2a.Id = buf[idx0] ;
                pRtDat2a.Pkg = buf[idx++] ;
                pRtDat2a.Tref = Utils.Get4(buf,idx) ; idx += 4 ;
                if (pRtDat2a.Pdif[0] != pRtDat2a.Pkg) {
                    pRtDat2a.Pdif[1] = pRtDat2a.Pkg - pRtDat2a.Pdif[0] ;
                    pRtDat2a.Pdif[0] = pRtDat2a.Pkg ;
                }
                if (pRtDat2a.Tdif[0] != pRtDat2a.Tref) {
                    pRtDat2a.Tdif[1] = pRtDat2a.Tref - pRtDat2a.Tdif[0] ;
                    pRtDat2a.Tdif[0] = pRtDat2a.Tref ;
                }
                // Each channel's two values are adjacent on the wire: channel 0 entries 0 and 1,
                // then channel 1.
                short[][] ACal = pRtDat2a.ACal ;
                for (i = 0; i < 2; i += 1) {
                    ACal[i][0] = Utils.Get2(buf,idx) ; idx += 2 ;
                    ACal[i][1] = Utils.Get2(buf,idx) ; idx += 2 ;
                }
                short[] RCal = pRtDat2a.RCal ;
                for (i = 0; i < 2; i += 1) {
                    RCal[i] = Utils.Get2(buf,idx) ; idx += 2 ;
                }
                pRtDat2a.VBat = Utils.Get2(buf,idx) ; idx += 2 ;
                idx += 1 ;                                              // one byte skipped before Adx
                pRtDat2a.Adx = buf[idx++];
                // Adx is compared unsigned, so bytes from 128 to 255 are rejected rather than used
                // as negative indexes. Adx 2 fills row 2, while Adx 5 reads no ADC values and
                // leaves all rows as they were.
                if ((pRtDat2a.Adx & 255) < pRtDat2a.AdcDat.length) {
                    short[] AdcDat = pRtDat2a.AdcDat[pRtDat2a.Adx] ;
                    for (i = 0; i < 13; i += 1) {
                        AdcDat[i] = Utils.Get2(buf,idx) ; idx += 2 ;
                    }
                } } break ;
//-----------------------------------------------------------------------------
            case eRtDat2b: { int i ;
                RtBuf2b.Set(buf,idx0) ;
                pRtDat2b.Upd = true ;
                pRtDat2b.Id = buf[idx0];
                pRtDat2b.Pkg = buf[idx++] ;
                pRtDat2b.Tref = Utils.Get4(buf,idx) ; idx += 4 ;
                if (pRtDat2b.Pdif[0] != pRtDat2b.Pkg) {
                    pRtDat2b.Pdif[1] = pRtDat2b.Pkg - pRtDat2b.Pdif[0] ;
                    pRtDat2b.Pdif[0] = pRtDat2b.Pkg ;
                }
                if (pRtDat2b.Tdif[0] != pRtDat2b.Tref) {
                    pRtDat2b.Tdif[1] = pRtDat2b.Tref - pRtDat2b.Tdif[0] ;
                    pRtDat2b.Tdif[0] = pRtDat2b.Tref ;
                }
                idx += 1 ;                                              // one byte skipped before Uni
                pRtDat2b.Uni = buf[idx++];
                // Compared unsigned. Uni 0 or 1 updates only that channel, in a 38-byte frame. Uni
                // 2, or a byte such as 0xFF, falls through to the Cfg layout, in a 42-byte frame.
                if((pRtDat2b.Uni & 255) < 2) {
                    pRtDat2b.Cha[pRtDat2b.Uni].CjEna = (buf[idx++] != 0) ;
                    pRtDat2b.Cha[pRtDat2b.Uni].Lsu49 = (buf[idx++] != 0) ;
                    pRtDat2b.Cha[pRtDat2b.Uni].Xp = Utils.Get2(buf,idx) ; idx += 2 ;
                    pRtDat2b.Cha[pRtDat2b.Uni].Xi = Utils.Get2(buf,idx) ; idx += 2 ;
                    pRtDat2b.Cha[pRtDat2b.Uni].CAir = Utils.Get2(buf,idx) ; idx += 2 ;
                    Vset_t[] Vout = pRtDat2b.Cha[pRtDat2b.Uni].Vout ;
                    for (i = 0; i < 2; i += 1) {
                        Vout[i].Min = Utils.Get2(buf,idx) ; idx += 2 ;
                        Vout[i].Max = Utils.Get2(buf,idx) ; idx += 2 ;
                    }
                    Dset_t[] Dout = pRtDat2b.Cha[pRtDat2b.Uni].Dout ;
                    for (i = 0; i < 2; i += 1) {
                        Dout[i].Dat0 = Utils.Get2(buf,idx) ; idx += 2 ;
                        Dout[i].Dat1 = Utils.Get2(buf,idx) ; idx += 2 ;
                    }
                    pRtDat2b.Cha[pRtDat2b.Uni].HErr = Utils.Get2(buf,idx) ; idx += 2 ;
                    pRtDat2b.Cha[pRtDat2b.Uni].LErr = Utils.Get2(buf,idx) ; idx += 2 ;
                    pRtDat2b.Cha[pRtDat2b.Uni].SErr = Utils.Get2(buf,idx) ; idx += 2 ;
                    // Leaves the whole switch, so a channel frame never touches Cfg. Without this
                    // break the channel bytes would also be parsed as configuration.
                    break ;
                }
//---------------------------------------------------------------------------
                pRtDat2b.Cfg.DivX = buf[idx++];
                pRtDat2b.Cfg.Fsel = buf[idx++];
                pRtDat2b.Cfg.Rsel = buf[idx++];
                // Skips one byte, so TimW starts at offset 12.
                idx += 1 ;
                pRtDat2b.Cfg.TimW = Utils.Get2(buf,idx) ; idx += 2 ;
                Vset_t[] Vins = pRtDat2b.Cfg.Vins ;
                for (i = 0; i < 2; i += 1) {
                    Vins[i].Min = Utils.Get2(buf,idx) ; idx += 2 ;
                    Vins[i].Max = Utils.Get2(buf,idx) ; idx += 2 ;
                }
                Dset_t[] Dins = pRtDat2b.Cfg.Dins ;
                for (i = 0; i < 2; i += 1) {
                    Dins[i].Dat0 = Utils.Get2(buf,idx) ; idx += 2 ;
                    Dins[i].Dat1 = Utils.Get2(buf,idx) ; idx += 2 ;
                }
                pRtDat2b.Cfg.DivP = Utils.Get2(buf,idx) ; idx += 2 ;
                pRtDat2b.Cfg.MulP = Utils.Get2(buf,idx) ; idx += 2 ;
                pRtDat2b.Cfg.V120 = Utils.Get2(buf,idx) ; idx += 2 ;
                pRtDat2b.Cfg.V033 = Utils.Get2(buf,idx) ; idx += 2 ;
                byte[] PwmA ;
                // Reads two bytes per channel for channels up to eCj.eCjMax, channel 0 first. The
                // loop counter advances inside the index expression.
                for(int Cj = 0; Cj < eCj.eCjMax; Cj += 1) {
                    PwmA = pRtDat2b.Cfg.PwmA[Cj] ;
                    for (i = 0; i < 2;) PwmA[i++] = buf[idx++];
                } } break ;
        }
        return stat ;
    }
    //----------------------------------------------------------------
    void PtrP(RtDataP_t ptr) { pRtDataP = ptr ; }					    // Print
    /**
     * Stores 32 so that CntP reports 0, matching the 32 offset BufCpyP removes.
     */
    public void ClrP() { pRtDataP.Cnt = 32 ; }						    // Print
    /**
     * Returns the count carried by the last print frame, or 0 after ClrP.
     */
    public int CntP() { return pRtDataP.Cnt - 32 ; }				// Print
    public String StrP() { return pRtDataP.Str ; }
    //----------------------------------------------------------------
    public void IniP() {}
    //----------------------------------------------------------------
    public int BufCpyP(byte[] buf,int idx0) {
        // The print frame has no tag or header. Its first byte is the character count plus 32,
        // followed by that many bytes.
        int Idx = idx0 ;
        // The raw byte is stored before validation, so a rejected frame still changes what CntP
        // returns. A first byte of 37 gives 5 characters, and 32 gives an empty string with a
        // return of 0.
        int Cnt = (pRtDataP.Cnt = buf[Idx++]) - 32 ;
        // Returns -1 for counts above ePrnSz or below zero, including any negative first byte, and
        // leaves Str unchanged.
        if ((Cnt > ePrnSz)|| (Cnt < 0)) return -1 ; 		            // RtDataP
        StringBuilder strbld = new StringBuilder();
        for (int i = 0; i < Cnt; i += 1) {
            // Each signed byte is cast straight to char, so bytes from 0x80 up become chars from
            // 0xFF80 to 0xFFFF, not Latin-1 characters.
            strbld.append((char)buf[Idx++]) ;
        } ;
        pRtDataP.Str = strbld.toString() ;
        // Echoes the decoded text to the debug log in angle brackets before returning the
        // character count.
        DebugLog.printf(" <%s> ",strbld.toString()) ;
        return Cnt ;
    };
    //----------------------------------------------------------------

}
