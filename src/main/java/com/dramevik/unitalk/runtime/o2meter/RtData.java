/*
 * Holds the latest real-time data blocks 0, 1, 2 (in two parts, a and b) and P, and tracks for
 * each block whether it changed and the largest gap seen in its packet numbers. Each On...WoReq
 * handler copies incoming bytes into its block through the inherited BufCpy methods and, when the
 * copy succeeds, records time and packet number through Stats. Readers poll Upd0..UpdP and
 * RtCnt0..RtCntP, which return a value and clear it, so each change or gap is reported once. Ini
 * registers each block object with the base class before its base initialisation and zeroes the
 * transfer counters and timeouts.
 */
package com.dramevik.unitalk.runtime.o2meter;

public class RtData extends RtDefs
{
  public static final int cRevNum = 0x13030900;

  /**
   * Time of the last accepted block of any kind; blocks 0 to 2 overwrite it and block P keeps it.
   */
  int Time;

  private class DevInfo_t
  {
    private byte Id, Pkg;
    private Dev_t Dev;
  }

  private class Dev_t
  {
    private byte Day, Mon, Rel, Year;
    private short Rev, Typ;
    private String Name;
  }

  private static final class eDev_t
  {
    private static  final byte eDay  = (byte)21;
    private static  final byte eMon  = (byte)7;
    private static  final byte eRel  = (byte)0;
    private static  final byte eYear = (byte)16;
    private static  final short eRev  = (short)0x9201;
    private static  final short eTyp  = (short)0x9103;
  }

  /**
   * Cnt is the largest packet-number gap since RtCnt last read it, Pkg the last packet number, and
   * Upd whether a block arrived since the last Upd poll.
   */
  private class Stats_t { private byte Cnt, Pkg; private boolean Upd; }

  private final RtData0_t RtData0 = new RtData0_t();
  private final RtData1_t RtData1 = new RtData1_t();
  private final RtDat2a_t RtDat2a = new RtDat2a_t();
  private final RtDat2b_t RtDat2b = new RtDat2b_t();
  private final RtDataP_t RtDataP = new RtDataP_t();
  Stats_t Stats0 = new Stats_t();
  Stats_t Stats1 = new Stats_t();
  Stats_t Stats2 = new Stats_t();
  Stats_t StatsP = new Stats_t();

  public static final class eStat
  {
    public static final int eAck = 0;
    public static final int eReq = 1;
    public static final int eCmd = 2;
  }

  public int RwWordData, RwHalfData, RwByteData;
  public int RoWordData, RoHalfData, RoByteData, RoFlashData;
  public int WrWordData, WrHalfData, WrByteData;
  public int WoWordData, WoHalfData, WoByteData;

  public int RwWordDataTmo, RwHalfDataTmo, RwByteDataTmo;
  public int RoWordDataTmo, RoHalfDataTmo, RoByteDataTmo, RoFlashDataTmo;
  public int WrWordDataTmo, WrHalfDataTmo, WrByteDataTmo;
  public int WoWordDataTmo, WoHalfDataTmo, WoByteDataTmo;

  public int RwDevInfo;
  private DevInfo_t TxDev, RxDev;

  /**
   * Cur[1] is set to 234 after super.Ini0(), so it replaces whatever the base initialisation left
   * there; Ini1 seeds ADat[0] and RDat[1] the same way.
   */
  @Override
  public void Ini0() { Ptr0(RtData0); super.Ini0(); Stats0.Cnt = Stats0.Pkg = 0; Stats0.Upd = false;
    RtData0.Cur[1] = 234; }
  @Override
  public void Ini1() { Ptr1(RtData1); super.Ini1(); Stats1.Cnt = Stats1.Pkg = 0; Stats1.Upd = false; RtData1.ADat[0] = -55; RtData1.RDat[1] = 45; }
  /**
   * Block 2 has two parts, each registered and initialised in turn, yet both share the single
   * Stats2 record.
   */
  public void Ini2() { Ptr2a(RtDat2a); super.Ini2a(); Ptr2b(RtDat2b); super.Ini2b(); Stats2.Cnt = Stats2.Pkg = 0; Stats2.Upd = false; }
  @Override
  public void IniP() { PtrP(RtDataP); super.IniP(); StatsP.Cnt = StatsP.Pkg = 0; StatsP.Upd = false; }

  /**
   * Runs on construction and may be called again; it resets every block and its stats, and sets
   * all transfer counters and timeouts to 0.
   */
  public void Ini()
  {
    Ini0();
    Ini1();
    Ini2();
    IniP();
    RwWordData = RoWordData = RoHalfData = RoByteData = RoFlashData = WrWordData = WrHalfData = WrByteData = 0;
    WoWordData = WoHalfData = WoByteData = RwByteData = RwHalfData = RwWordData = 0;
    RwByteDataTmo = RoByteDataTmo = WrByteDataTmo = WoByteDataTmo = RoWordDataTmo = RwHalfDataTmo = 0;
    RoHalfDataTmo = WrWordDataTmo = WoWordDataTmo = RwWordDataTmo = RoFlashDataTmo = WrHalfDataTmo = WoHalfDataTmo = 0;
  }

  public RtData() { Ini(); }

  public int GetTime() { return Time; }

  /**
   * Read-and-clear: a second call returns false until another block of that kind arrives.
   */
  public boolean Upd0() { boolean is = Stats0.Upd; Stats0.Upd = false; return is; }
  public boolean Upd1() { boolean is = Stats1.Upd; Stats1.Upd = false; return is; }
  public boolean Upd2() { boolean is = Stats2.Upd; Stats2.Upd = false; return is; }
  public boolean UpdP() { boolean is = StatsP.Upd; StatsP.Upd = false; return is; }

  /**
   * Records one arrival: stores its time, raises Upd, and keeps the largest gap. Example: last Pkg
   * 10, new Pkg 13 gives a gap of 3, stored if it exceeds the current Cnt; a repeated Pkg gives 0,
   * and a gap of 128 or more reads as negative and never raises the maximum.
   */
  private void Stats(final int Tim, final int Pkg, final Stats_t Stats)
  {
    Time = Tim;
    Stats.Upd = true;
    // The gap is taken modulo 256, so wrapping from 127 to -128 still counts the packets lost
    // across the wrap.
    int Cnt = (byte)(Pkg - Stats.Pkg); Stats.Pkg = (byte)Pkg; if(Cnt > Stats.Cnt) { Stats.Cnt = (byte)Cnt; }
  }

  /**
   * Always returns true, so the caller acknowledges the packet even when BufCpy0 rejects it and
   * the stats stay unchanged.
   */
  public boolean OnRtData0WoReq(final byte[] Dat)
  {
    if(BufCpy0(Dat, 0)) { Stats(Tim(Dat, 0), Pkg(Dat, 0), Stats0); }
    return true;
  }

  public boolean OnRtData1WoReq(final byte[] Dat)
  {
    if(BufCpy1(Dat, 0)) { Stats(Tim(Dat, 0), Pkg(Dat, 0), Stats1); }
    return true;
  }

  public boolean OnRtData2WoReq(final byte[] Dat)
  {
    if(BufCpy2(Dat, 0)) { Stats(Tim(Dat, 0), Pkg(Dat, 0), Stats2); }
    return true;
  }

  public boolean OnRtDataPWoReq(final byte[] Dat)
  {
    // Block P carries no time or packet number, so the time is kept and the gap is measured
    // against 0; as for the other blocks, only a copied block updates the stats.
    if(BufCpyP(Dat, 0) >= 0) { Stats(Time, 0, StatsP); }
    return true;
  }

  /**
   * Returns the largest gap since the last call and resets it to 0, so each call covers only the
   * packets since the previous one.
   */
  public int RtCnt0() { int Cnt = Stats0.Cnt; Stats0.Cnt = 0; return Cnt; }
  public int RtCnt1() { int Cnt = Stats1.Cnt; Stats1.Cnt = 0; return Cnt; }
  public int RtCnt2() { int Cnt = Stats2.Cnt; Stats2.Cnt = 0; return Cnt; }
  public int RtCntP() { int Cnt = StatsP.Cnt; StatsP.Cnt = 0; return Cnt; }

} // public class RtData extends RtDefs
