/*
 * Receives raw packets, decodes a register number, count and address from the first ten bytes into
 * the shared input report, and keeps the whole byte array in Buf for the handlers. Each handler
 * copies 60 bytes from Buf, starting after the two register bytes, into the package's data area,
 * then picks a case from the register number with bit 15 cleared. Real-time data writes to
 * registers 16 to 18 are passed to the attached RtData object. The word, half and byte register
 * handlers answer false for every register.
 */
package com.dramevik.unitalk.runtime;

import com.dramevik.unitalk.core.SioTalk;
import com.dramevik.unitalk.core.UniTalkPkg;
import com.dramevik.unitalk.runtime.o2meter.RtReg.eRtReg;
import com.dramevik.unitalk.utils.DebugLog;
import com.dramevik.unitalk.utils.Utils;

public class SioProc extends  SioTalk
{
  public static final int cRevNum = 0x13030901;

  /**
   * Null until RtData(ref) is called; while it is null, qwo_rec neither copies nor dispatches and
   * acknowledges nothing.
   */
  private RtData RtData = null;
  public void RtData(final RtData ref) {RtData = ref;}

  /**
   * The acknowledgement comes from the RtData handler for the matched block; an unknown register
   * logs a tag and returns false.
   */
  @Override protected boolean qwo_rec(final UniTalkPkg.Rec_t pkg)
  {
    boolean ack = false;
    if(RtData != null)
    {
      // Copies Buf[2..61] to pkg.Dat[0..59], so the payload the handlers see begins with the four
      // count bytes that RxPkg reads at offset 2.
      Utils.ByteCpy(pkg.Dat, 0 /*DstIx*/, Buf, 2 /*SrcIx*/, 60 /*Cnt*/);
      // Bit 15 is masked off before matching, so 0x8010 and 0x0010 both give 16 and select
      // rRT_DATA_0.
      switch (pkg.Reg & 0x7FFF)
      {
        case eRtReg.rRT_DATA_0:
          ack = RtData.OnRtData0WoReq(pkg.Dat);
          break;
        case eRtReg.rRT_DATA_1:
          ack = RtData.OnRtData1WoReq(pkg.Dat);
          break;
        case eRtReg.rRT_DATA_2:
          ack = RtData.OnRtData2WoReq(pkg.Dat);
          break;
        default:
          DebugLog.printf(" .qwo_rec. ");
      }
    }
    return ack;
  }

  public SioProc()
  {
  }

  /**
   * Holds the array last given to RxPkg and stays null until then; every handler below copies from
   * it.
   */
  byte[] Buf = null;

  /**
   * These helpers return false, so aro_hex acknowledges no register.
   */
  private boolean aro_WordData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean aro_HalfData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean aro_ByteData(final UniTalkPkg.Hex_t pkg) {return false;}

  @Override protected boolean aro_hex(final UniTalkPkg.Hex_t pkg)
  {
    boolean ack = false;

    // The copy runs before the register test, so pkg.Dat is refreshed even for an unmatched
    // register that is only logged.
    Utils.ByteCpy(pkg.Dat, 0 /*DstIx*/, Buf, 2 /*SrcIx*/, 60 /*Cnt*/);
    switch (pkg.Reg&0x7FFF)
    {
      case eRtReg.rWORD_DATA:
        ack = aro_WordData(pkg);
        break;
      case eRtReg.rHALF_DATA:
        ack = aro_HalfData(pkg);
        break;
      case eRtReg.rBYTE_DATA:
        ack = aro_ByteData(pkg);
        break;
      default:
        DebugLog.printf(" .aro_hex. ");
    }
    return ack;
  }

  /**
   * These helpers also return false, so awo_hex acknowledges no register either.
   */
  private boolean awo_WordData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean awo_HalfData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean awo_ByteData(final UniTalkPkg.Hex_t pkg) {return false;}

  @Override protected boolean awo_hex(final UniTalkPkg.Hex_t pkg)
  {
    boolean ack = false;

    Utils.ByteCpy(pkg.Dat, 0 /*DstIx*/, Buf, 2 /*SrcIx*/, 60 /*Cnt*/);
    switch (pkg.Reg&0x7FFF)
    {
      case eRtReg.rWORD_DATA:
        ack = awo_WordData(pkg);
        break;
      case eRtReg.rHALF_DATA:
        ack = awo_HalfData(pkg);
        break;
      case eRtReg.rBYTE_DATA:
        ack = awo_ByteData(pkg);
        break;
      default:
        DebugLog.printf(" .awo_hex. ");
    }
    return ack;
  }


  /**
   * Has no register cases: every read-write record is logged and answered false, and unlike the
   * hex handlers it copies nothing from Buf.
   */
  @Override protected boolean arw_rec(final UniTalkPkg.Rec_t pkg)
  {
    switch (pkg.Reg&0x7FFF)
    {
      default:
        DebugLog.printf(" .arw_rec. ");
    }
    return false;
  }

  /**
   * As with the other groups, these return false, so arw_hex refuses every register.
   */
  private boolean arw_WordData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean arw_HalfData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean arw_ByteData(final UniTalkPkg.Hex_t pkg) {return false;}

  @Override protected boolean arw_hex(final UniTalkPkg.Hex_t pkg)
  {
    boolean ack = false;

    Utils.ByteCpy(pkg.Dat, 0 /*DstIx*/, Buf, 2 /*SrcIx*/, 60 /*Cnt*/);
    switch (pkg.Reg&0x7FFF)
    {
      case eRtReg.rWORD_DATA:
        ack = arw_WordData(pkg);
        break;
      case eRtReg.rHALF_DATA:
        ack = arw_HalfData(pkg);
        break;
      case eRtReg.rBYTE_DATA:
        ack = arw_ByteData(pkg);
        break;
      default:
        DebugLog.printf(" .arw_hex. ");
    }
    return ack;
  }
  /**
   * Returning false here means awr_hex never acknowledges.
   */
  private boolean awr_WordData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean awr_HalfData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean awr_ByteData(final UniTalkPkg.Hex_t pkg) {return false;}

  @Override protected boolean awr_hex(final UniTalkPkg.Hex_t pkg)
  {
    boolean ack = false;

    Utils.ByteCpy(pkg.Dat, 0 /*DstIx*/, Buf, 2 /*SrcIx*/, 60 /*Cnt*/);
    switch (pkg.Reg&0x7FFF)
    {
      case eRtReg.rWORD_DATA:
        ack = awr_WordData(pkg);
        break;
      case eRtReg.rHALF_DATA:
        ack = awr_HalfData(pkg);
        break;
      case eRtReg.rBYTE_DATA:
        ack = awr_ByteData(pkg);
        break;
      default:
        DebugLog.printf(" .awr_hex. ");
    }
    return ack;
  }

  /**
   * Unpacks the header of Dat into the shared report from InReport(): bytes 0-1 as Reg, 2-5 as Cnt
   * and 6-9 as Adr.
   */
  public void RxPkg(final int Cnt, final int Typ, final byte[] Dat)
  {
    int i = 0;
    final UniTalkPkg.Hex_t pkg = InReport();
    // Narrowing keeps only the low eight bits, so a count of 300 is stored as 44.
    pkg.Len = (byte)Cnt;
    pkg.Typ = (byte)Typ;
    // Stored before RcvPkgProc runs, because the handlers copy their payload from Buf and not from
    // the report.
    Buf = Dat;
    pkg.Reg = Utils.Get2(Dat, i); i += 2;
    pkg.Cnt = Utils.Get4(Dat, i); i += 4;
    pkg.Adr = Utils.Get4(Dat, i);
    RcvPkgProc(Cnt);
  }

} // public class SioProc extends  SioTalk
