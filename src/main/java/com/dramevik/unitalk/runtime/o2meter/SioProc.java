/*
 * Turns each received byte array into a report, hands it to the base class through RcvPkgProc, and
 * answers the per-register callbacks. RxPkg decodes register, count and address from the first ten
 * bytes and keeps the array in Buf. Each hex or record callback copies 60 bytes from Buf, starting
 * after the register field, into the package's data area, then matches the register with bit 15
 * cleared. Real-time block writes to registers 16 to 19 go to the attached RtData, whose handlers
 * return true; the word, half and byte callbacks and arw_rec answer false for every register.
 */
package com.dramevik.unitalk.runtime.o2meter;

import com.dramevik.unitalk.core.o2meter.SioTalk;
import com.dramevik.unitalk.core.o2meter.UniTalkPkg;
import com.dramevik.unitalk.runtime.o2meter.RtReg.eRtReg;
import com.dramevik.unitalk.utils.DebugLog;
import com.dramevik.unitalk.utils.Utils;

public class SioProc extends  SioTalk
{
  public static final int cRevNum = 0x13030901;

  /**
   * Must be set through RtData(ref) before real-time blocks are accepted; while it is null,
   * qwo_rec copies nothing and returns false.
   */
  private RtData RtData = null;
  public void RtData(final RtData ref) {RtData = ref;}

  @Override protected boolean qwo_rec(final UniTalkPkg.Rec_t pkg)
  {
    boolean ack = false;
    if(RtData != null)
    {
      // Moves Buf[2..61] into pkg.Dat[0..59]; RtData's handlers then read time and packet number
      // from Dat offset 0, which is Buf offset 2.
      Utils.ByteCpy(pkg.Dat, 0 /*DstIx*/, Buf, 2 /*SrcIx*/, 60 /*Cnt*/);
      // Example: a register field of 0x8013 masks to 0x13, which is 19 or rRT_DATA_P, so block P
      // is stored.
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
        // OnRtDataPWoReq also returns true whether or not its copy succeeded, so block P is always
        // acknowledged.
        case eRtReg.rRT_DATA_P:
          ack = RtData.OnRtDataPWoReq(pkg.Dat);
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
   * The last byte array passed to RxPkg; it stays null until the first packet and is the source of
   * every callback's 60-byte copy.
   */
  byte[] Buf = null;

  /**
   * These return false, so aro_hex never acknowledges.
   */
  private boolean aro_WordData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean aro_HalfData(final UniTalkPkg.Hex_t pkg) {return false;}
  private boolean aro_ByteData(final UniTalkPkg.Hex_t pkg) {return false;}

  @Override protected boolean aro_hex(final UniTalkPkg.Hex_t pkg)
  {
    boolean ack = false;

    // The copy happens before the register test, so pkg.Dat is refreshed even for an unknown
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
   * These are also false for all three registers, so awo_hex refuses them.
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
   * No register is handled here: each read-write record is logged and refused without any copy
   * from Buf.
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
   * Returning false means arw_hex refuses word, half and byte data alike.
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
   * These helpers return false as well, so awr_hex acknowledges nothing.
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
   * Fills the shared input report with Reg from bytes 0-1, Cnt from bytes 2-5 and Adr from bytes
   * 6-9. Len and Typ keep only the low byte of their arguments, so a Cnt of 258 gives a Len of 2.
   */
  public void RxPkg(final int Cnt, final int Typ, final byte[] Dat)
  {
    int i = 0;
    final UniTalkPkg.Hex_t pkg = InReport();
    pkg.Len = (byte)Cnt;
    pkg.Typ = (byte)Typ;
    // Set before RcvPkgProc, so any callback reached during it copies this packet's bytes.
    Buf = Dat;
    pkg.Reg = Utils.Get2(Dat, i); i += 2;
    pkg.Cnt = Utils.Get4(Dat, i); i += 4;
    pkg.Adr = Utils.Get4(Dat, i);
    RcvPkgProc(Cnt);
  }

} // public class SioProc extends  SioTalk
