/*
 * Defines integer indices for the device's inputs and outputs. Each group numbers its members from
 * 0, gives the member count as its Max constant and has a negative Err value. The Err values
 * differ between groups (-1 to -5), so an error code alone tells which group it came from.
 */
package com.dramevik.unitalk.runtime.o2meter;

public class RtDef
{
  public static final int cRevNum = 0x13030900;

  protected static final int eSync = 2;

  /* adc inputs */
  public static final class eAdc
  {
    /**
     * Thirteen channels, 0 to 12; eAdcMax is the count, so a valid index i satisfies 0 <= i <
     * eAdcMax.
     */
    public static final int eAdc0 = 0;
    public static final int eAdc1 = 1;
    public static final int eAdc2 = 2;
    public static final int eAdc3 = 3;
    public static final int eAdc4 = 4;
    public static final int eAdc5 = 5;
    public static final int eAdc6 = 6;
    public static final int eAdc7 = 7;
    public static final int eAdc8 = 8;
    public static final int eAdc9 = 9;
    public static final int eAdcA = 10;
    public static final int eAdcB = 11;
    public static final int eAdcC = 12;
    public static final int eAdcMax = 13;
    public static final int eAdcErr = -3;

    /**
     * Named aliases map signals onto channels: the a set uses channels 0 to 4, the b set 5 to 9,
     * then 12V, TPS and EXT take 10 to 12.
     */
    public static final int eC_urCa = eAdc0;
    public static final int eC_ura = eAdc1;
    public static final int eC_UACa = eAdc2;
    public static final int eC_UACA = eAdc3;
    public static final int eC_UAa = eAdc4;
    public static final int eC_urCb = eAdc5;
    public static final int eC_urb = eAdc6;
    public static final int eC_UACb = eAdc7;
    public static final int eC_UACB = eAdc8;
    public static final int eC_UAb = eAdc9;
    public static final int eC_12V = eAdcA;
    public static final int eC_TPS = eAdcB;
    public static final int eC_EXT = eAdcC;
  }

  public static final class eVl
  {
    public static final int eVl08 = 0;
    public static final int eVl17 = 1;
    public static final int eVlMax = 2;
    public static final int eVlErr = -2;
  }

  public static final class eCj
  {
    public static final int eCjA = 0;
    public static final int eCjB = 1;
    public static final int eCjMax = 2;
    public static final int eCjErr = -1;
  }

  public static final class eIns
  {
    public static final int eTps = 0;
    public static final int eExt = 1;
    public static final int eInsMax = 2;
    /**
     * eIns0 and eIns1 alias eTps and eExt, so either name gives the same index.
     */
    public static final int eIns0 = eTps;
    public static final int eIns1 = eExt;
    public static final int eInsErr = -5;
  }

  public static final class eOut
  {
    public static final int eOut0 = 0;
    public static final int eOut1 = 1;
    public static final int eOutMax = 2;
    /**
     * eSim and eOut alias eOut1 and eOut0.
     */
    public static final int eSim = eOut1;
    public static final int eOut = eOut0;
    public static final int eOutErr = -4;
  }

} // public class RtDef
