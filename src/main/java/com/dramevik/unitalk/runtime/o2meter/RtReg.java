/*
 * Lists the register numbers that the packet handlers compare against after clearing bit 15 of a
 * packet's register field.
 */
package com.dramevik.unitalk.runtime.o2meter;

public class RtReg
{
  public static final int cRevNum = 0x13030900;

  /**
   * Numbers 16 to 19 select real-time blocks 0, 1, 2 and P; 8 to 10 select the word, half and byte
   * handlers.
   */
  public static final class eRtReg
  {
    public static final short rWORD_DATA = (short)8;
    public static final short rHALF_DATA = (short)9;
    public static final short rBYTE_DATA = (short)10;
    public static final short rFLASH_DATA = (short)11;
    public static final short rDBG_CMD = (short)15;
    public static final short rRT_DATA_0 = (short)16;
    public static final short rRT_DATA_1 = (short)17;
    public static final short rRT_DATA_2 = (short)18;
    public static final short rRT_DATA_P = (short)19;
    public static final short rTST_SWITCH = (short)30;
  }

} // public class RtReg
