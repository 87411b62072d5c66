/*
 * Decodes a byte stream where a single 02 marks a sync point and the byte after it forms a header,
 * while an 02 that comes while already in sync is data. Data(int) is the per-byte state machine,
 * and every byte, sync and header included, goes to Crc.Add first. The other Data overloads and
 * Datx build on it: the int[] form puts together a little-endian value of up to 4 bytes, and the
 * short[] forms copy data bytes into Buf at Idx. A nonzero count starts a read and later calls
 * pass 0 to continue it. Results are 1 when done, 0 for more, -1 for sync, -2 for header, and -3
 * for a bad count or no active read.
 */
package com.dramevik.unitalk.core.o2meter;

import com.dramevik.unitalk.utils.DebugLog;
import com.dramevik.unitalk.utils.Utils;

public class DeCode extends EnCode
{
	public static final int      cRevNum      = 0x13030903;


	/**
	 * Negative so they cannot clash with data results, which are 0..255.
	 */
	protected static final int   eIsSync      = -1;
	protected static final int   eIsHdr       = -2;

	/**
	 * Dat0 holds the last data byte, or 2 after an in-sync 02, and Dat1 holds the byte that
	 * followed a sync.
	 */
	private int                  Dat1, Dat0;

	private int                  DatS;
	/**
	 * CntS counts the bytes still wanted, CntX is the next byte position, and DatS is the value
	 * being put together.
	 */
	private int                  CntS, CntX;

	@Override
	public void Init()
	{
		super.Init();
		// Clearing Dat0 stops an old 2 from making the first byte after a sync count as data.
		Dat0 = Dat1 = 0;
	}

	public int Data(int dat)
	{
		int                      rc;

		Crc.Add(dat);

		rc = dat & 0xFF;

		// For A3 02 02 F5 the results are A3, sync, 02, F5, and for 2B 02 15 they are 2B, sync,
		// then a header with Dat0 = 2B and Dat1 = 15.
		if (dat == 2)
		{
			// An 02 while in sync keeps Sync true and returns 2, so 02 02 02 gives sync, 02, 02.
			if (!Sync)
			{
				Sync = true;
				rc   = eIsSync;
			}
			else Dat0 = dat;
		}
		else
		if (Dat0 == 2 || !Sync)
		{
			// A plain byte, or the byte after an in-sync 02 (Dat0 == 2 wins over Sync), and
			// clearing Sync ends that state.
			Dat0 = dat;
			Sync = false;
		}
		else
		{
			// This is the byte right after a single sync; Dat0 still holds the last data byte
			// before the sync.
			Dat1 = dat;
			Sync = false;
			rc   = eIsHdr;
		}
		return (rc);
	}

	/**
	 * A sync result passes through without using up the count, and a header result sets CntS to 0,
	 * which cancels the read.
	 */
	public int Data(int[] ref, int dat, int cnt)
	{
		int                      rc = 0;

		if (cnt < 0 || cnt > 4) return (-3);

		if (cnt != 0)
		{
			CntS  = cnt;
			CntX  = 0;
			DatS  = 0;
		}

		if (CntS  <= 0) rc = -3;
		else
		if ((rc = Data(dat)) >= 0)
		{
			// ORs each byte in at CntX*8, lowest first: 34 then 12 with count 2 give 0x34 then
			// 0x1234, returning 0 then 1.
			ref[0] = DatS |= ((rc & 0xFF) << (CntX++ * 8));
			rc = 0;
			if (--CntS <= 0) rc = 1;
		}
		else
		if (rc   == eIsHdr)  CntS = 0;

		return (rc);
	}

	public int Data(short[] ref, int dat, int cnt)
	{
		int                      rc = 0;

		if (cnt < 0 || cnt > Buf.length) return (-3);

		// A nonzero count only sets CntS and leaves Idx alone.
		if (cnt != 0) CntS  = cnt;

		if (CntS <= 0) rc = -3;
		else
		if ((rc = Data(dat)) >= 0)
		{
			// When Buf is full the byte is dropped and reported as a header, and CntS is left as
			// it was.
			if (Idx >= Buf.length) rc = eIsHdr;
			else
			{
				ref[0] = (short) rc;
				Buf[Idx++] = (byte) rc;
				rc = 0;
				if (--CntS <= 0) rc = 1;
			}
		}
		else
		if (rc   == eIsHdr)
		{
			CntS = 0;
			// Dat1 goes high and Dat0 low, with Dat0 masked because it may hold a sign-extended
			// byte; 2B 02 15 gives 0x152B.
			ref[0] = (short) ((Dat1 << 8) | (Dat0 & 0xFF));
		}

		return (rc);
	}

	public int Datx(short[] ref, int dat, int cnx)
	{
		int                      rc = 0;

		if (cnx < 0 || cnx > Buf.length) return (-3);

		if (cnx != 0) CntS  = cnx;

		if (CntS <= 0) rc = -3;
		else
		if ((rc = Data(dat)) >= 0)
		{
			if (Idx >= Buf.length) rc = eIsHdr;
			else
			{
				ref[0] = (short) rc;
				Buf[Idx++] = (byte) rc;
				rc = 0;
				if (--CntS <= 0) rc = 1;
			}
		}
		else
		{
			if (rc   == eIsHdr)
			{
				// Because of the decrement below, CntS ends at -1, so later calls with 0 return
				// -3.
				CntS = 0;
				ref[0] = (short) ((Dat1 << 8) | (Dat0 & 0xFF));
			}
			// sync and header bytes also count against the expected length
			CntS--;
		}

		return (rc);
	}

/**
 * Feeds the fixed bytes in cDeBuf through the decoder and logs each result. The first pass goes
 * byte by byte; the second reads blocks and values, including an 8-bit CRC byte; the third starts
 * over, reads with Datx and prints both CRCs again.
 */
public void DeTest()
{
byte[] cDeBuf = {(byte) 0xA3, 0x02, 0x02, (byte) 0xF5, (byte) 0xD7, 0x2B, 0x02, 0x15, 0x01, 0x02, 0x02, 0x03, 0x05, 0x02, 0x02, 0x02, 0x06, 0x01, 0x02, 0x02, 0x03, 0x02, 0x02, 0x02, 0x05, 0x02, 0x02, 0x06 , 0x00, 0x01, 0x02, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07 , 0x00, 0x01, 0x02, 0x02, 0x02, 0x02, 0x05, 0x06, 0x07, 0x09, 0x26};

byte[] DeBuf  = new byte [cDeBuf.length];

int[]  x  = new int  [1];
int[]  v  = new int  [1];
short[] y = new short[1];

int    i, k, cnt, cax;

int eDeBufSz;

	eDeBufSz = cDeBuf.length;

	int eDeBufSz0 = 16;


	DebugLog.printf("\r\n DeCode Test 0 \r\n");

	Init();
	i = 0;
	while (i < eDeBufSz)
	{
		// i has already moved past the byte, so positions are logged as i - 1.
		switch (x[0] = Data(cDeBuf[i++]))
		{
		case eIsSync:
			DebugLog.printf("\r\n isSync %2d ", i - 1);
			break;
		case eIsHdr:
			DebugLog.printf("\r\n isHdr  %2d ", i - 1);
			Crc.Ini();
			DebugLog.printf(" %2d 0.%02x 1.%02x \r\n", i - 1, Dat0, Dat1);
			break;
		default:
			DebugLog.printf(" %02x", x[0] & 0xFF);
			break;
		}
	}

	DebugLog.printf("\r\n Test 0 crc %02x \r\n", Crc.Crc());

	DebugLog.printf("\r\n DeCode Test 1 \r\n");

	cax   =  0;
	cnt   = 48;

	y[0] =  0;
	Addr(DeBuf);
	// With this data the results are A3, sync, 02, F5, D7, 2B, sync, then header 02 15 (y =
	// 0x152B), so the loop logs an error and breaks.
	x[0] = Data(y, cDeBuf[cax++], eDeBufSz0);
	DebugLog.printf(" Dat[].0 %d %04x \r\n", x[0], y[0] & 0xFFFF);
	i     =  1;
	while (i < cnt)
	{
		if (x[0] == eIsHdr)
		{
			DebugLog.printf(" Dat[].%d err %d %04x \r\n", i, x[0], y[0] & 0xFFFF);
			break;
		}
		// Only 0 or -1 feeds another byte, so after a 1 the loop reads nothing more and runs on to
		// cnt.
		if (x[0] == 0 | x[0] == -1)
		{
			x[0] = Data(y, cDeBuf[cax++], 0);
			DebugLog.printf(" Dat[].%d %d %04x \r\n", i, x[0], y[0] & 0xFFFF);
		}
		if (x[0] > 1) break;
		i++;
	}

	Crc.Ini();
	// A result of 0 or -1 means a sync came first, so one more byte is fed with count 0; these
	// three reads give 01, 02 and 03.
	x[0] = Data(v, cDeBuf[cax++], 1);
	DebugLog.printf(" Dat08a %d %02x \r\n", x[0], v[0] & 0xFF);
	if (x[0] == eIsHdr)
	{
		DebugLog.printf(" Dat08 err %d %02x \r\n", x[0], v[0] & 0xFF);
		return;
	}
	if (x[0] == 0 | x[0] == -1)
	{
		x[0] = Data(v, cDeBuf[cax++], 0);
		DebugLog.printf(" Dat08 %d %02x \r\n", x[0], v[0] & 0xFF);
	}
	x[0] = Data(v, cDeBuf[cax++], 1);
	DebugLog.printf(" Dat08b %d %02x \r\n", x[0], v[0] & 0xFF);
	if (x[0] == eIsHdr)
	{
		DebugLog.printf(" Dat08 err %d %02x \r\n", x[0], v[0] & 0xFF);
		return;
	}
	if (x[0] == 0 | x[0] == -1)
	{
		x[0] = Data(v, cDeBuf[cax++], 0);
		DebugLog.printf(" Dat08 %d %02x \r\n", x[0], v[0] & 0xFF);
	}
	x[0] = Data(v, cDeBuf[cax++], 1);
	DebugLog.printf(" Dat08c %d %02x \r\n", x[0], v[0] & 0xFF);
	if (x[0] == eIsHdr)
	{
		DebugLog.printf(" Dat08 err %d %02x \r\n", x[0], v[0] & 0xFF);
		return;
	}
	if (x[0] == 0 | x[0] == -1)
	{
		x[0] = Data(v, cDeBuf[cax++], 0);
		DebugLog.printf(" Dat08 %d %02x \r\n", x[0], v[0] & 0xFF);
	}
	// The 16-bit reads give 0x0205 from 05 02 02 and 0x0602 from 02 06, since the 02 that follows
	// an in-sync 02 is data.
	x[0] = Data(v, cDeBuf[cax++], 2);
	DebugLog.printf(" Dat16a %d %04x \r\n", x[0], v[0] & 0xFFFF);
	do
	{
		if (x[0] == eIsHdr)
		{
			DebugLog.printf(" Dat16 err %d %04x \r\n", x[0], v[0] & 0xFFFF);
			return;
		}
		if (x[0] == 0 | x[0] == -1)
		{
			x[0] = Data(v, cDeBuf[cax++], 0);
			DebugLog.printf(" Dat16 %d %04x \r\n", x[0], v[0] & 0xFFFF);
		}
	}
	while (x[0] <= 0);
	x[0] = Data(v, cDeBuf[cax++], 2);
	DebugLog.printf(" Dat16b %d %04x \r\n", x[0], v[0] & 0xFFFF);
	do
	{
		if (x[0] == eIsHdr)
		{
			DebugLog.printf(" Dat16 err %d %04x \r\n", x[0], v[0] & 0xFFFF);
			return;
		}
		if (x[0] == 0 | x[0] == -1)
		{
			x[0] = Data(v, cDeBuf[cax++], 0);
			DebugLog.printf(" Dat16 %d %04x \r\n", x[0], v[0] & 0xFFFF);
		}
	}
	while (x[0] <= 0);
	// The 32-bit reads give 0x02030201 from 01 02 02 03 02 02 and 0x06020502 from 02 05 02 02 06.
	x[0] = Data(v, cDeBuf[cax++], 4);
	DebugLog.printf(" Dat32a %d %08x \r\n", x[0], v[0]);
	do
	{
		if (x[0] == eIsHdr)
		{
			DebugLog.printf(" Dat32 err %d %08x \r\n", x[0], v[0]);
			return;
		}
		if (x[0] == 0 | x[0] == -1)
		{
			x[0] = Data(v, cDeBuf[cax++], 0);
			DebugLog.printf(" Dat32 %d %08x \r\n", x[0], v[0]);
		}
	}
	while (x[0] <= 0);
	x[0] = Data(v, cDeBuf[cax++], 4);
	DebugLog.printf(" Dat32b %d %08x \r\n", x[0], v[0]);
	do
	{
		if (x[0] == eIsHdr)
		{
			DebugLog.printf(" Dat32 err %d %08x \r\n", x[0], v[0]);
			return;
		}
		if (x[0] == 0 | x[0] == -1)
		{
			x[0] = Data(v, cDeBuf[cax++], 0);
			DebugLog.printf(" Dat32 %d %08x \r\n", x[0], v[0]);
		}
	}
	while (x[0] <= 0);

	// Filling with 0xFF makes unwritten bytes stand out in MemPrint.
	i = DeBuf.length;
	while (i-- != 0)
	{
		DeBuf[i] = (byte) 0xFF;
	}

	y[0] =  0;
	Addr(DeBuf);
	// This block takes 16 data bytes from index 28 to 45; the next read takes 09 and the CRC read
	// takes 0x26, the last byte of cDeBuf.
	x[0] = Data(y, cDeBuf[cax++], eDeBufSz0);
	DebugLog.printf(" Dat[].0 %d %04x \r\n", x[0], y[0] & 0xFFFF);
	i     =  1;
	while (i < cnt)
	{
		if (x[0] == eIsHdr)
		{
			DebugLog.printf(" Dat[].%d err %d %04x \r\n", i, x[0], y[0] & 0xFFFF);
			return;
		}
		if (x[0] == 0 | x[0] == -1)
		{
			x[0] = Data(y, cDeBuf[cax++], 0);
			DebugLog.printf(" Dat[].%d %d %04x \r\n", i, x[0], y[0] & 0xFFFF);
		}
		if (x[0] > 1) break;
		i++;
	}

	Utils.MemPrint(DeBuf, cnt);
	DebugLog.printf(" \r\n");
	x[0] = Data(v, cDeBuf[cax++], 1);
	DebugLog.printf(" Dat08 %d %02x \r\n", x[0], v[0] & 0xFF);
	if (x[0] == eIsHdr)
	{
		DebugLog.printf(" Dat08 err %d %02x \r\n", x[0], v[0] & 0xFF);
		return;
	}
	if (x[0] == 0 | x[0] == -1)
	{
		x[0] = Data(v, cDeBuf[cax++], 0);
		DebugLog.printf(" Dat08 %d %02x \r\n", x[0], v[0] & 0xFF);
	}
	y[0] = (short) Crc.Crc(); //  crc before the crc byte
	x[0] = Data(v, cDeBuf[cax++], 1);
	DebugLog.printf(" Crc8 %d %02x \r\n", x[0], v[0] & 0xFF);
	if (x[0] == eIsHdr)
	{
		DebugLog.printf(" Crc8 err %d %02x \r\n", x[0], v[0] & 0xFF);
		return;
	}
	if (x[0] == 0 | x[0] == -1)
	{
		x[0] = Data(v, cDeBuf[cax++], 0);
		DebugLog.printf(" Crc8 %d %02x \r\n", x[0], v[0] & 0xFF);
	}
	DebugLog.printf(" Test buf-crc %02x-%02x %02x \r\n", v[0] & 0xFF, y[0] & 0xFF,  Crc.Crc()  & 0xFF);

	// the next passes read the test data again from the start
	cax = 0;

	i = DeBuf.length;
	while (i-- != 0)
	{
		DeBuf[i] = (byte) 0xFF;
	}

	y[0] =  0;
	Addr(DeBuf);
	x[0] = Data(y, cDeBuf[cax++], eDeBufSz0);
	DebugLog.printf(" Dat[].0 %d %04x \r\n", x[0], y[0] & 0xFFFF);
	i     =  1;
	while (i < cnt)
	{
		if (x[0] == eIsHdr)
		{
			DebugLog.printf(" Dat[].%d err %d %04x \r\n", i, x[0], y[0] & 0xFFFF);
			break;
		}
		if (x[0] == 0 | x[0] == -1)
		{
			x[0] = Data(y, cDeBuf[cax++], 0);
			DebugLog.printf(" Dat[].%d %d %04x \r\n", i, x[0], y[0] & 0xFFFF);
		}
		if (x[0] > 1) break;
		i++;
	}

	Utils.MemPrint(DeBuf, cnt);
	DebugLog.printf(" \r\n");
	k = cnt;

	Crc.Ini();

	y[0] =  0;
	Addr(DeBuf);
	// Datx also counts sync and header bytes, so 39 covers index 8 to 46 and the CRC read lands on
	// 0x26 again.
	x[0] = Datx(y, cDeBuf[cax++], 39);
	DebugLog.printf(" Dat[].0 %d %04x \r\n", x[0], y[0] & 0xFFFF);
	i     =  1;
	while (i < k)
	{
		// Unlike the Data loops, a header result does not stop this one; it keeps feeding bytes
		// until the result is above 0.
		if (x[0] <= 0)
		{
			x[0] = Datx(y, cDeBuf[cax++], 0);
			DebugLog.printf(" Dat[].%d %d %04x \r\n", i, x[0], y[0] & 0xFFFF);
		}
		if (x[0] > 1) break;
		i++;
	}

	Utils.MemPrint(DeBuf, cnt);
	DebugLog.printf(" \r\n");

	y[0] = (short) Crc.Crc(); //  crc before the crc byte
	x[0] = Data(v, cDeBuf[cax++], 1);
	DebugLog.printf(" Crc8 %d %02x \r\n", x[0], v[0] & 0xFF);
	if (x[0] == eIsHdr)
	{
		DebugLog.printf(" Crc8 err %d %02x \r\n", x[0], v[0] & 0xFF);
		return;
	}
	if (x[0] == 0 | x[0] == -1)
	{
		x[0] = Data(v, cDeBuf[cax++], 0);
		DebugLog.printf(" Crc8 %d %02x \r\n", x[0], v[0] & 0xFF);
	}
	DebugLog.printf(" Test buf-crc %02x-%02x %02x \r\n", v[0] & 0xFF, y[0] & 0xFF,  Crc.Crc()  & 0xFF);
}

}
