/*
 * Keeps one packet behind the shared Hex_t reference pPkg and reads or writes its fields through
 * paired setter and getter methods. The nested types build the packet in layers: a length and type
 * header, a byte data array, a register, then an address and count. Pkg must install a packet
 * before any accessor runs, because every accessor dereferences pPkg and throws
 * NullPointerException while it is null.
 */
package com.dramevik.unitalk.core;

public class UniTalkPkg extends UniTalkDef
{
	public static final int      cRevNum = 0x13030901;


	public static final int      eDatSz  = 64;

	protected static final int   xHexAdr = 8;
	protected static final int   xHexCnt = 4;
	protected static final int   xHexDat = 12;
	protected static final int   xRecReg = 2;
	protected static final int   xRecDat = 4;
	protected static final int   xDatDat = 2;

	public static final int      eFalse  = 0;
	public static final int      eTrue   = 1;
	public static final int      eIdxErr = -1;

	/**
	 * The nested classes are inner, not static, so each instance needs an enclosing UniTalkPkg, as
	 * in outer.new Hex_t(eDatSz).
	 */
	protected class Hdr_t
	{
		public byte                 Len;
		public byte                 Typ;

		public Hdr_t()
		{
		}
	}

	protected class Dat_t extends Hdr_t
	{
		public byte[]               Dat;

		public Dat_t(int sze)
		{
			Dat = new byte[sze];
		}
	}

	public class Rec_t extends Dat_t
	{
		public short                Reg;

		public Rec_t(int sze)
		{
			super(sze);
		}
	}

	public class Hex_t extends Rec_t
	{
		public int                  Adr;
		public int                  Cnt;

		public Hex_t(int sze)
		{
			super(sze);
		}
	}

	protected Hex_t              pPkg = null;


	public UniTalkPkg()
	{
		super();
	}

	public void Len(int x)
	{
		// Keeps only the low 8 bits: 300 is stored as 44, and Len() returns the sign-extended
		// byte, so 200 reads back as -56.
		pPkg.Len = (byte) x;
	}

	public void Typ(int x)
	{
		pPkg.Typ = (byte) x;
	}

	public void Reg(int x)
	{
		pPkg.Reg = (short) x;
	}

	public void Cnt(int x)
	{
		pPkg.Cnt = x;
	}

	public void Adr(int x)
	{
		pPkg.Adr = x;
	}

	public int Len()
	{
		return (pPkg.Len);
	}

	public int Typ()
	{
		return (pPkg.Typ);
	}

	public int Reg()
	{
		return (pPkg.Reg);
	}

	public int Cnt()
	{
		return (pPkg.Cnt);
	}

	public int Adr()
	{
		return (pPkg.Adr);
	}

	public int Dat(int x, int i)
	{
		// An out-of-range index writes nothing and returns eIdxErr instead of throwing.
		if (i >= 0 && i < pPkg.Dat.length)
		{
			pPkg.Dat[i] = (byte) x;
			return (eTrue);
		}
		return (eIdxErr);
	}

	public int Dat(int i)
	{
		int rx = eIdxErr;

		if (i >= 0 && i < pPkg.Dat.length)
			rx = pPkg.Dat[i] & 0xFF;
		return (rx);
	}

	public Hex_t Pkg(Hex_t pkg)
	{
		pPkg = pkg;
		return (pkg);
	}

}
