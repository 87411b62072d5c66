package com.dramevik.unitalk.core;

import com.dramevik.unitalk.utils.DebugLog;
import com.dramevik.unitalk.utils.Utils;

/**
 * <pre>
 * DeCode.java : byte stream to data type converter
 * </pre>
 */
public class DeCode extends EnCode
{	
	public  static final int   cRevNum = 0x13030903		;
	protected static final int eIsHdr  = -2			    ;		
	protected static final int eIsSync = -1			    ;		

	private int Dat0    	    	;   //  last data byte
	private int Dat1    	    	;   //  byte following a sync (header)
	
	private int DatS			;	//	value assembled by Data(int[])
	private int CntS			;	//	bytes still expected
	private int CntX			;	//	byte position within DatS

	
	@Override
	public void Init () 
	{
		super.Init();
		Dat1 = 0;
		Dat0 = 0;		
	}
	
	/**
	 * byte stream to data type converter byte by byte
	 * @param	dat	    one byte
	 * @return	-2  isHdr | -1  isSync | otherwise the data byte (0~255)
	 */
	public int Data(int dat)		
	{
		int k = 0;

		// Every byte goes into the CRC before sync handling, so sync bytes, doubled sync bytes and
		// header bytes are all part of the checksum.
		Crc.Add(dat);		
	    // The value 2 is the sync byte. A single 2 starts a frame, and 2 followed by 2 stands for
	    // one data byte of value 2.
	    if ( dat == 2 )		//	sync byte
	    {	
	    	// Only the first 2 of a pair reports isSync. The second 2 is returned as data and
	    	// leaves Sync set, with Dat0 = 2.
	    	if ( !Sync )
	    	{
	    		Sync = true;		//	isSync
	    		k    = eIsSync;		//	-1
	    	}
	    	else
	    	{
		    	Dat0     = dat;
		    	k        = (dat      ) & 0xFF;	//	isData
	    	}
	    }
	    else
	    {
	    	// A non-sync byte is a header only right after a lone sync. After a doubled 2, Dat0 is
	    	// 2, so the next byte is data and Sync is cleared.
	    	if ( (Dat0 != 2) && (Sync == true) )
	    	{
		    	Dat1     = dat;
			    // Sync must be cleared here, or the next 2 would be taken as the escaped half of a
			    // pair instead of a new sync.
			    Sync     = false;		// !Sync is required for isSync check 

		    	k        = eIsHdr;				//	-2  isHdr
	    	}	    	
	    	else 
	    	{
		    	Dat0     = dat;
		    	Sync     = false;		// !Sync is required for isSync check 
		    	k        = (dat      ) & 0xFF;	//	isData
	    	}
	    }
			
		return  k;		
	}
	
	/**
	 * byte stream to data type converter, little endian, up to 4 bytes
	 * @param	Dat	    receives the value assembled so far
	 * @param	dat	    one input byte
	 * @param	Lthx	data size on the first call, 0 on following calls
	 * @return	-3 bad size or nothing expected | -2 isHdr | -1 isSync | 0 more bytes needed | 1 all data received
	 */
	public int  Data(int Dat[], int dat, int Lthx)	
	{
		int k = 0;
		
		// More than 4 bytes would shift past the 32 bits of an int.
		if  (  (Lthx < 0) || (Lthx > 4) )
		{
			return -3;
		}

		// A nonzero size always restarts the value. Passing 0 keeps going with the value already
		// being assembled.
		if  ( Lthx != 0 )
		{
			CntS = Lthx;	//	1st call
			CntX = 0;
			DatS = 0;
		}

		// Once the value is complete, or a header has been seen, CntS is 0. Further calls return
		// -3 until a new size is given.
		if  (  CntS <= 0)
		{
			return -3;
		}
		
		k = Data( dat );

		// Sync results do not count toward the size, so an escaped 2 still costs only one data
		// byte.
		if ( k < 0 )
		{
			if ( k == eIsHdr )
			{
				// A header cuts the value short. Dat[0] keeps the partial value and later calls
				// return -3.
				CntS = 0;		//  Hdr returned
			}
		}
		else
		{
			k &= 0xFF;
			// Little endian: the bytes 0x34 then 0x12 with size 2 give 0x1234.
			DatS |= (k << (CntX++ * 8));

			// Dat[0] is updated after every byte, so it holds a partial value while the result is
			// 0.
			Dat[0]    = DatS;

			k = 0;					//	more data expected
			if ( --CntS <= 0 )
			{
				k = 1;				//	all data received
			}
		}

		return k;			
	}
	
	/**
	 * byte stream to buffer converter, bytes are stored in Buf
	 * @param	Dat	    receives the last byte, or the header word
	 * @param	dat	    one input byte
 	 * @param	Lthx	data size on the first call, 0 on following calls
	 * @return	-3 bad size or nothing expected | -2 isHdr or buffer full | -1 isSync | 0 more bytes needed | 1 all data received
	 */
	public int  Data(short Dat[], int dat, int Lthx)
	{
		int k = 0;
		
		// The size may not exceed the whole of Buf, but bytes are stored from Idx onward, so a
		// full buffer can still stop a shorter run.
		if  (  (Lthx < 0) || (Lthx > Buf.length) )
		{
			return -3;
		}
		
		// CntS alone is reset. Idx is not, so the caller sets the start position (Addr in the
		// test) before the first call.
		if  ( Lthx != 0 )
		{
			CntS = Lthx;	//	1st call
		}

		if  (  CntS <= 0)
		{
			return -3;
		}
		
		k = Data( dat );

		if ( k < 0 )
		{
			if ( k == eIsHdr )
			{
				CntS = 0;		//  Hdr returned
				// The header word carries the last data byte in the low 8 bits and the header byte
				// in the high 8 bits. For example, Dat0 = 0x2B and Dat1 = 0x15 give 0x152B.
				Dat[0] = (short)((Dat0 & 0xFF) | (Dat1 << 8) & 0xFFFF);
			}
		}
		else if ( Idx >= Buf.length )
		{
			k = -2;		//	buffer full
		}
		else
		{
			// Buf[Idx] holds the data byte, and Dat[0] holds it too as a short from 0 to 255.
			k = (k  & 0x00FF);			//	purify the data for copy

			Buf[Idx++] = (byte)k;	

			Dat[0]     = (short)k;
			
			k = 0;					//	more data expected
			if ( --CntS <= 0 )
			{
				k = 1;				//	all data received
			}
		}

		return k;			
	}
	
	/**
	 * byte stream to buffer converter, sync and header bytes count against the size too
	 * @param	Dat	    receives the last byte, or the header word
	 * @param	dat	    one input byte
	 * @param	Lthx	data size on the first call, 0 on following calls
	 * @return	-3 bad size or nothing expected | -2 isHdr or buffer full | -1 isSync | 0 more bytes needed | 1 all data received
	 */
	public int  Datx(short Dat[], int dat, int Lthx)
	{
		int k = 0;
		
		if  (  (Lthx < 0) || (Lthx > Buf.length) )
		{
			return -3;
		}
		
		if  ( Lthx != 0 )
		{
			CntS = Lthx;	//	1st call
		}

		if  (  CntS <= 0)
		{
			return -3;
		}
		
		k = Data( dat );

		if ( k < 0 )
		{
			if ( k == eIsHdr )
			{
				CntS = 0;		//  Hdr returned
				Dat[0] = (short)((Dat0 & 0xFF) | (Dat1 << 8) & 0xFFFF);
			}
			// Unlike Data, sync and header results also use up the size, so Lthx counts raw input
			// bytes. After a header, CntS drops from 0 to -1, which still makes the next call
			// return -3.
			--CntS;
		}
		else if ( Idx >= Buf.length )
		{
			k = -2;		//	buffer full
		}
		else
		{
			k = (k  & 0x00FF);			//	purify the data for copy

			Buf[Idx++] = (byte)k;	

			Dat[0]     = (short)k;
			
			k = 0;					//	more data expected
			// Only stored data bytes can finish the run with 1. If the count is used up by sync or
			// header bytes, the run ends with a negative result.
			if ( --CntS <= 0 )
			{
				k = 1;				//	all data received
			}
		}

		return k;			
	}
	
	/**
	 * DeCode test routine
	 */
	public void  DeTest()			// string converter test
	{
		int  k, l;
		byte[] cDeBuf = {
				(byte)0xA3, 0x02, 0x02, (byte)0xF5, (byte)0xD7, 0x2B, 0x02, 0x15
		,		0x01, 0x02, 0x02, 0x03, 0x05, 0x02, 0x02, 0x02
		,		0x06, 0x01, 0x02, 0x02, 0x03, 0x02, 0x02, 0x02
		,		0x05, 0x02, 0x02, 0x06, 0x00, 0x01, 0x02, 0x02
		,		0x03, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02
		,		0x02, 0x02, 0x02, 0x05, 0x06, 0x07, 0x09, 0x26
		};						
										
		int DeBufSz0  = 16;
		int DeBufSz = cDeBuf.length;	
    	byte[] DeBuf  = new byte[DeBufSz];
    	
		int DatBufSz = 48;	
    	short[] DatBuf  = new short[1];
    	int[]   DatVal  = new int[1];

	    int i	    ;


		DebugLog.printf ("\r\n DeCode Test 0 \r\n");

		// Init clears Dat0 and Dat1, so the first lone 2 is taken as a sync rather than as the
		// second half of a pair.
		Init();

		i  = 0;
		for ( l = 0; l < DeBufSz; ++l)  
		{
 			k  = Data( cDeBuf[ i++] ); 
 			switch (k)
 			{
 				case eIsHdr:
					DebugLog.printf ("\r\n isHdr  %2d ", l);
					// The CRC restarts at each header, so the checksum printed at the end covers
					// only the bytes after the last header.
					Crc.Ini();
					DebugLog.printf (" %2d 0.%02x 1.%02x \r\n", l, Dat0, Dat1);
		 			break;
 				case eIsSync:
					DebugLog.printf ("\r\n isSync %2d ", l);
		 			break;
 				default:
					DebugLog.printf (" %02x", k&0xFF);
		 			break;
 			}
		}
 		  
		k    = Crc.Crc();
		DebugLog.printf ("\r\n Test 0 crc %02x \r\n", k);
  		  
		  
		DebugLog.printf ("\r\n DeCode Test 1 \r\n");
		  
		l = 0;
		i = 0;
		// Each run starts by pointing the buffer at DeBuf and giving the size on the first call.
		// The loop then passes 0 until the result is above 0 or a header arrives.
		Addr(DeBuf);	k = cDeBuf[ i++];	k = Data(DatBuf, k, DeBufSz0);		DebugLog.printf (" Dat[].0 %d %04x \r\n", k, DatBuf[0]&0xFFFF);	++l;
		for ( ; l < DatBufSz; ++l)
		{
			if  ( k == eIsHdr )
			{
				DebugLog.printf (" Dat[].%d err %d %04x \r\n", l, k, DatBuf[0]&0xFFFF);
				break;
			}
			// The single | operator evaluates both comparisons. The result is the same as with ||,
			// since neither comparison has a side effect.
			if  ((k == 0) | (k == eIsSync)) {k =  cDeBuf[ i++] ;
											 k =  Data(DatBuf, k, 0 );		DebugLog.printf (" Dat[].%d %d %04x \r\n", l, k, DatBuf[0]&0xFFFF);  }
			if  ( k  > 1) break;				
		}

		Crc.Ini();
			
		int Dat08 = 0;
		int Cks08 = 0;
		int Crc08 = 0;
  
 		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 1);		DebugLog.printf (" Dat08a %d %02x \r\n", Dat08, DatVal[0]&0xFF);
  
 		if  (Dat08 == eIsHdr) { DebugLog.printf (" Dat08 err %d %02x \r\n", Dat08, DatVal[0]&0xFF);  return; }
 		if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Dat08 %d %02x \r\n", Dat08, DatVal[0]&0xFF);  }
  
 		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 1);		DebugLog.printf (" Dat08b %d %02x \r\n", Dat08, DatVal[0]&0xFF);
  
 		if  (Dat08 == eIsHdr) { DebugLog.printf (" Dat08 err %d %02x \r\n", Dat08, DatVal[0]&0xFF);  return; }
 		if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Dat08 %d %02x \r\n", Dat08, DatVal[0]&0xFF);  }
  
 		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 1);		DebugLog.printf (" Dat08c %d %02x \r\n", Dat08, DatVal[0]&0xFF);
  
 		if  (Dat08 == eIsHdr) { DebugLog.printf (" Dat08 err %d %02x \r\n", Dat08, DatVal[0]&0xFF);  return; }
 		if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Dat08 %d %02x \r\n", Dat08, DatVal[0]&0xFF);  }
  
 		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 2);		DebugLog.printf (" Dat16a %d %04x \r\n", Dat08, DatVal[0]&0xFFFF);
  
 		// Multi-byte values keep feeding bytes while the result is 0 or isSync, and stop once it
 		// reaches 1.
 		do
 		{
 			if  (Dat08 == eIsHdr) { DebugLog.printf (" Dat16 err %d %04x \r\n", Dat08, DatVal[0]&0xFFFF);  return; }
 			if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Dat16 %d %04x \r\n", Dat08, DatVal[0]&0xFFFF);  }
 		} while ( Dat08 <= 0 );
  
 		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 2);		DebugLog.printf (" Dat16b %d %04x \r\n", Dat08, DatVal[0]&0xFFFF);
  
 		do
 		{
 			if  (Dat08 == eIsHdr) { DebugLog.printf (" Dat16 err %d %04x \r\n", Dat08, DatVal[0]&0xFFFF);  return; }
 			if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Dat16 %d %04x \r\n", Dat08, DatVal[0]&0xFFFF);  }
 		} while ( Dat08 <= 0 );
  
 		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 4);		DebugLog.printf (" Dat32a %d %08x \r\n", Dat08, DatVal[0]);
  
 		do
 		{
 			if  (Dat08 == eIsHdr) { DebugLog.printf (" Dat32 err %d %08x \r\n", Dat08, DatVal[0]);  return; }
 			if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Dat32 %d %08x \r\n", Dat08, DatVal[0]);  }
 		} while ( Dat08 <= 0 );
  
 		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 4);		DebugLog.printf (" Dat32b %d %08x \r\n", Dat08, DatVal[0]);
  
 		do
 		{
 			if  (Dat08 == eIsHdr) { DebugLog.printf (" Dat32 err %d %08x \r\n", Dat08, DatVal[0]);  return; }
 			if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Dat32 %d %08x \r\n", Dat08, DatVal[0]);  }
 		} while ( Dat08 <= 0 );
 
 			  
		// DeBuf is filled with 0xFF so that bytes left unwritten by the next run show up in the
		// memory dump.
		for ( int n = DeBuf.length; n-- != 0; ) 
		{
			DeBuf[n]   = (byte)0xFF;		    						//	rest of buffer content
		}
		DatBuf[0] = 0;			l = 0;
		Addr(DeBuf);	k = cDeBuf[ i++];	k = Data(DatBuf, k, DeBufSz0);		DebugLog.printf (" Dat[].0 %d %04x \r\n", k, DatBuf[0]&0xFFFF);	++l;
		for ( ; l < DatBufSz; ++l)
		{
			if  ( k == eIsHdr )
			{
				DebugLog.printf (" Dat[].%d err %d %04x \r\n", l, k, DatBuf[0]&0xFFFF);
				return; 				
			}
			if  ((k == 0) | (k == eIsSync)) {k =  cDeBuf[ i++] ;
											 k =  Data(DatBuf, k, 0 );		DebugLog.printf (" Dat[].%d %d %04x \r\n", l, k, DatBuf[0]&0xFFFF);  }
			if  ( k  > 1) break;				
		}
		Utils.MemPrint(DeBuf, DatBufSz);		DebugLog.printf (" \r\n");

		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 1);		DebugLog.printf (" Dat08 %d %02x \r\n", Dat08, DatVal[0]&0xFF);
  
 		if  (Dat08 == eIsHdr) { DebugLog.printf (" Dat08 err %d %02x \r\n", Dat08, DatVal[0]&0xFF);  return; }
 		if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Dat08 %d %02x \r\n", Dat08, DatVal[0]&0xFF);  }

 		// Cks08 is the CRC taken before the checksum byte is read, while Crc08 also includes that
 		// byte, so the two values can be compared.
 		Cks08 = Crc.Crc();		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 1);		DebugLog.printf (" Crc8 %d %02x \r\n", Dat08, DatVal[0]&0xFF);
  
 		if  (Dat08 == eIsHdr) { DebugLog.printf (" Crc8 err %d %02x \r\n", Dat08, DatVal[0]&0xFF);  return; }
 		if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Crc8 %d %02x \r\n", Dat08, DatVal[0]&0xFF);  }

 		Crc08 = Crc.Crc();		DebugLog.printf (" Test buf-crc %02x-%02x %02x \r\n", DatVal[0]&0xFF, Cks08&0xFF, Crc08&0xFF);

		i = 0;
		for ( int n = DeBuf.length; n-- != 0; ) 
		{
			DeBuf[n]   = (byte)0xFF;		    						//	rest of buffer content
		}
		DatBuf[0] = 0;			l = 0;
		Addr(DeBuf);	k = cDeBuf[ i++];	k = Data(DatBuf, k, DeBufSz0);		DebugLog.printf (" Dat[].0 %d %04x \r\n", k, DatBuf[0]&0xFFFF);	++l;
		for ( ; l < DatBufSz; ++l)
		{
			if  ( k == eIsHdr )
			{
				DebugLog.printf (" Dat[].%d err %d %04x \r\n", l, k, DatBuf[0]&0xFFFF);
				break; 				
			}
			if  ((k == 0) | (k == eIsSync)) {k =  cDeBuf[ i++] ;
											 k =  Data(DatBuf, k, 0 );		DebugLog.printf (" Dat[].%d %d %04x \r\n", l, k, DatBuf[0]&0xFFFF);  }
			if  ( k  > 1) break;				
		}
		Utils.MemPrint(DeBuf, DatBufSz);		DebugLog.printf (" \r\n");
  
		Crc.Ini();
		DatBuf[0] = 0;			l = 0;
		// 18+18+3 is a raw byte count for Datx, which includes the sync and header bytes.
		Addr(DeBuf);	k = cDeBuf[ i++];	k = Datx(DatBuf, k, 18+18+3);		DebugLog.printf (" Dat[].0 %d %04x \r\n", k, DatBuf[0]&0xFFFF);	++l;
		for ( ; l < DatBufSz; ++l)
		{
			if  ( k <= 0 ) {k =  cDeBuf[ i++] ;
											 k =  Datx(DatBuf, k, 0 );		DebugLog.printf (" Dat[].%d %d %04x \r\n", l, k, DatBuf[0]&0xFFFF);  }
			if  ( k  > 1) break;				
		}
		Utils.MemPrint(DeBuf, DatBufSz);		DebugLog.printf (" \r\n");

 		Cks08 = Crc.Crc();		k =  cDeBuf[ i++];		Dat08 = Data(DatVal, k, 1);		DebugLog.printf (" Crc8 %d %02x \r\n", Dat08, DatVal[0]&0xFF);
  
 		if  (Dat08 == eIsHdr) { DebugLog.printf (" Crc8 err %d %02x \r\n", Dat08, DatVal[0]&0xFF);  return; }
 		if  ((Dat08 == 0) | (Dat08 == eIsSync)) {k =  cDeBuf[ i++] ;
 											 Dat08 = Data(DatVal, k, 0 ); DebugLog.printf (" Crc8 %d %02x \r\n", Dat08, DatVal[0]&0xFF);  }

 		Crc08 = Crc.Crc();		DebugLog.printf (" Test buf-crc %02x-%02x %02x \r\n", DatVal[0]&0xFF, Cks08&0xFF, Crc08&0xFF);
	}
}
