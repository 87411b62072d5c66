/*
 * Static tables for converting, formatting and labelling meter values. They include command
 * descriptors indexed by the eCmd constants, voltage and display ranges, per-fuel scale factors
 * and multipliers, and channel tables indexed by eCha ordinals. Xlt and Xlx use cXltFuel to
 * convert lambda into the selected fuel's unit and back again. The string arrays supply the
 * matching labels and format patterns.
 */
package com.dramevik.o2meter;

import android.graphics.Color;

public class O2MeterCvts {
	private final static String TAG = "Converts";
	
	/**
	 * Indexes into cCmds. eCmdMax is one past the last index (9) and sizes that array.
	 */
	public final static int eCmdHstw = 0;
	public final static int eCmdRpmd = 1;
	public final static int eCmdRpma = 2;
	public final static int eCmdPtst = 3;
	public final static int eCmdV33  = 4;
	public final static int eCmdVbat = 5;
	public final static int eCmdPadj = 6;
	public final static int eCmdResc = 7;
	public final static int eCmdResr = 8;
	
	public static final int eCmdMax = eCmdResr+1;

	public static final String cConfigFile = "efiO2Meter.cfg";
	public static final String cGraphFile  = "efiO2Meter.dat";

		
	public static final String cVoltForm = "%1.3f";
	/**
	 * Scale applied before formatting with cVoltForm. For example, a raw 3300 becomes 3.300.
	 */
	public static final double cVCvt     = 0.001;
	
	/**
	 * A pair of bounds with Dat0 as the low end and Dat1 as the high end, for example 0.65 to
	 * 1.50.
	 */
	public static class Dlim_t {
		public double Dat0;
		public double Dat1;	
	}

	public static class Vlim_t {
		public double Min;
		public double Max;
	}

	public enum eCha {
        eOff,
        eDataA,
        eDataB,
        eHpwrA,
        eHpwrB,
        eRiA,
        eRiB,
        eRPM,
        eTPS,
        eExt,
        eAcc, 
        eChaMax
	}
	
	/**
	 * Two voltage ranges: 0 to 5.000 and 0 to 1.650.
	 */
	public final static Vlim_t[] cVlimFuel = new Vlim_t[2];
	
	static {
		for (int i = 0; i < 2; i++) 
		{
			cVlimFuel[i] = new Vlim_t();
		}
		cVlimFuel[0].Min =     0.000; cVlimFuel[0].Max =      5.000;
		cVlimFuel[1].Min =     0.000; cVlimFuel[1].Max =      1.650;
	}
	
	public final static Vlim_t[] cVlimIns = new Vlim_t[2];
	
	static {
		for (int i = 0; i < 2; i++) 
		{
			cVlimIns[i] = new Vlim_t();
		}
		cVlimIns[0].Min =     0.000; cVlimIns[0].Max =      5.000;
		cVlimIns[1].Min =     0.000; cVlimIns[1].Max =      5.000;
	}
	
	/**
	 * Six low/high pairs, the same count as the entries in cRangeStr.
	 */
	public final static Dlim_t[] cDlimFuel = new Dlim_t[6];
	
	static{
		for (int i = 0; i < 6; i++) 
			cDlimFuel[i] = new Dlim_t();
		        
		cDlimFuel[0].Dat0 = 0.65; cDlimFuel[0].Dat1 =   1.50;
		cDlimFuel[1].Dat0 = 1.00; cDlimFuel[1].Dat1 =  10.00;
		                                                    
		cDlimFuel[2].Dat0 = 0.65; cDlimFuel[2].Dat1 =   1.50;
		cDlimFuel[3].Dat0 = 1.00; cDlimFuel[3].Dat1 =  23.00;
		                                                    
		cDlimFuel[4].Dat0 = 0.65; cDlimFuel[4].Dat1 =  10.00;
		cDlimFuel[5].Dat0 = 0.75; cDlimFuel[5].Dat1 =   1.20;
	}
	
	public final static Dlim_t[] cDlimIns = new Dlim_t[2];
	static{
		for (int i = 0; i < 2; i++) 
			cDlimIns[i] = new Dlim_t();
         cDlimIns[0].Dat0 =    0.0; cDlimIns[0].Dat1 =   100.0;
         cDlimIns[1].Dat0 =    0.0; cDlimIns[1].Dat1 =  5000.0;
	}
	
	/**
	 * Nine scale factors, one per entry in cFuelStr. Entry 0 turns a raw 1000 into 1.000. Every
	 * other entry turns 1470 into 14.70.
	 */
	public final static double[] cCvtFuel = new double[9];
	static{
		 cCvtFuel[0] = 1.0  * 0.001;
		 cCvtFuel[1] = 0.01;
		 cCvtFuel[2] = 0.01;
		 cCvtFuel[3] = 0.01;
		 cCvtFuel[4] = 0.01;
		 cCvtFuel[5] = 0.01;
		 cCvtFuel[6] = 0.01;
		 cCvtFuel[7] = 0.01;
		 cCvtFuel[8] = 0.01;
	}
  
    public final static double[] cCvtIns = new double[2];
   	static{
		 cCvtIns[0] = 1.0;
		 cCvtIns[1] = 1.0;
   	}

	/**
	 * Nine lambda multipliers used by Xlt and Xlx, parallel to cFuelStr. Entry 1 is never read by
	 * either method, because index 1 takes the formula branch.
	 */
	public final static double[] cXltFuel = new double[9];
	 static {
		 cXltFuel[0] =  1.00;
		 cXltFuel[1] =  1.00;
		 cXltFuel[2] = 14.70;
		 cXltFuel[3] =  9.77;
		 cXltFuel[4] =  9.01;
		 cXltFuel[5] =  6.40;
		 cXltFuel[6] = 15.50;
		 cXltFuel[7] = 14.50;
		 cXltFuel[8] =  1.00;
	 }

	/**
	 * Convert from Lambda to the selected fuel's unit (Xlt) or back to Lambda (Xlx)
	 */
	 public static double Xlt(double lam, int idx) {
		 double xlt;
		 if ((idx < 0) || (idx > 9)) {
			 xlt = 1.0;
		 } else if (idx == 1) {
			 xlt = (lam > 1.0) ? (300.0 * (lam-1.0))/(1.0 + 3.0*lam * 4.77) : 0.0; 
		 } else {
			 xlt = lam * cXltFuel[idx];
		 }
		 return(xlt);
	 }

	 /**
	  * Undoes Xlt for the same index. With index 1, 3.30 gives 1.011/0.8426, about 1.20. With
	  * index 2, 17.64/14.70 gives 1.20.
	  */
	 public static double Xlx(double o2, int idx) {
		 double xlx;
		 if ((idx < 0) || (idx > 9)) {
			 xlx = 1.0;
		 } else if (idx == 1) {
			 // The inverse of the O2 branch of Xlt, taking percent as Xlt returns it.
			 xlx = (o2/300.0 + 1.0)/(1.0 - 0.0477*o2);
		 } else {
			 xlx = o2/cXltFuel[idx];
		 }
		 return(xlx);
	 }

	/**
	 * Describes one command: its name string, how many arguments it takes (0 to 3), and the
	 * argument names. Unused name slots hold empty strings.
	 */
	public static class Cmds_t {
		public int    Argc;
		public String Cmds;
		public String Arg0;
		public String Arg1;
		public String Arg2;
	}

	/**
	 * Every slot is created before any is filled, so each eCmd index has a descriptor.
	 */
	public final static Cmds_t[] cCmds = new Cmds_t[eCmdMax];
	static {
		for (int i = 0; i < eCmdMax; i++)
		{
			cCmds[i] = new Cmds_t(); 
			}
		cCmds[eCmdHstw].Argc =  1; cCmds[eCmdHstw].Cmds = "hstw"; 
		cCmds[eCmdHstw].Arg0 = "time" ;
		cCmds[eCmdHstw].Arg1 = ""; 
		cCmds[eCmdHstw].Arg2 = "";
		cCmds[eCmdRpmd].Argc = 1; cCmds[eCmdRpmd].Cmds = "rpmd"; 
		cCmds[eCmdRpmd].Arg0 = "div";
		cCmds[eCmdRpmd].Arg1 = ""; 
		cCmds[eCmdRpmd].Arg2 = "";
		cCmds[eCmdRpma].Argc = 1; cCmds[eCmdRpma].Cmds = "rpma"; 
		cCmds[eCmdRpma].Arg0 = "mul" ;
		cCmds[eCmdRpma].Arg1 = ""; 
		cCmds[eCmdRpma].Arg2 = "";
		cCmds[eCmdPtst].Argc = 1; cCmds[eCmdPtst].Cmds = "ptst"; 
		cCmds[eCmdPtst].Arg0 = "ena" ;
		cCmds[eCmdPtst].Arg1 = ""; 
		cCmds[eCmdPtst].Arg2 = "";
		cCmds[eCmdV33].Argc  = 1; cCmds[eCmdV33].Cmds  = "v33"; 
		cCmds[eCmdV33].Arg0  = "volt" ;
		cCmds[eCmdV33].Arg1  = ""; 
		cCmds[eCmdV33].Arg2  = "";
		cCmds[eCmdVbat].Argc = 1; cCmds[eCmdVbat].Cmds = "vbat"; 
		cCmds[eCmdVbat].Arg0 = "volt" ;
		cCmds[eCmdVbat].Arg1 = ""; 
		cCmds[eCmdVbat].Arg2 = "";
		cCmds[eCmdPadj].Argc = 3; cCmds[eCmdPadj].Cmds = "padj"; 
		cCmds[eCmdPadj].Arg0 = "cj" ;
		cCmds[eCmdPadj].Arg1 = "sel"; 
		cCmds[eCmdPadj].Arg2 = "adj";
		cCmds[eCmdResc].Argc = 0; cCmds[eCmdResc].Cmds = "eclr"; 
		cCmds[eCmdResc].Arg0 = "";
		cCmds[eCmdResc].Arg1 = ""; 
		cCmds[eCmdResc].Arg2 = "";
		cCmds[eCmdResr].Argc = 0; cCmds[eCmdResr].Cmds = "eclr"; 
		cCmds[eCmdResr].Arg0 = "";
		cCmds[eCmdResr].Arg1 = ""; 
		cCmds[eCmdResr].Arg2 = "";
		}
	
//  Display strings for modes, ranges and fuels.
	public static final String[] cModeStr  = {"nop","off", "warm", "heat", "loop"};
	/**
	 * cRangeStr has six entries, the same count as cDlimFuel. cFuelStr and cFuelForm are parallel
	 * nine-entry arrays indexed like cXltFuel, and only lambda is shown with three decimals.
	 */
	public static final String[] cRangeStr = {"065_150", "100_1000", "Air/Fuel", "O2 Percent", "Custom", "nbO2"};
	public static final String[] cFuelStr  = {"Lambda", "O2 percent", "Gasoline", "E85 Ethanol", "E100 Ethanol", "Methanol", "Propane", "Diesel", "Custom"};
	public static final String[] cFuelForm = {"%1.3f",  "%1.2f", "%1.2f", "%1.2f", "%1.2f", "%1.2f", "%1.2f", "%1.2f", "%1.2f"};
	
	/**
	 * Two whole-number patterns, one per entry of cVlimIns, cDlimIns and cCvtIns.
	 */
	public static final String[] cVertForm = {"%1.0f", "%1.0f"};
		
	/* Channel constants */
	public final static Dlim_t[] cDLimCha = new Dlim_t[eCha.eChaMax.ordinal()];
	public static final String[] cChaForm;    /* Data format */
	public static final String[] cChaName;    /* Name list   */
	public static final int[]    cColors;     /* Graph color */
	
	static {
        // The channel arrays are sized by eChaMax's ordinal (11) and indexed by ordinal, so
        // eChaMax itself has no entry. Each slot is created before its bounds are written.
        int j = eCha.eChaMax.ordinal(); 
        for( int i=0; i< j; i++) {
   			cDLimCha[i] = new Dlim_t();
        }
    	// The off channel gets a zero-width range of 0 to 0.
    	cDLimCha[eCha.eOff.ordinal()].Dat0 =    0.0; 
        cDLimCha[eCha.eOff.ordinal()].Dat1 =    0.0;                                     
        					                                              
        cDLimCha[eCha.eDataA.ordinal()].Dat0 = 0.65;
        cDLimCha[eCha.eDataA.ordinal()].Dat1 = 1.50;                                       
        					                                              
        cDLimCha[eCha.eDataB.ordinal()].Dat0 = 0.65; 
        cDLimCha[eCha.eDataB.ordinal()].Dat1 = 1.50;                                       
        					                                              
        cDLimCha[eCha.eHpwrA.ordinal()].Dat0 =  0.0; 
        cDLimCha[eCha.eHpwrA.ordinal()].Dat1 = 1000.0;                                       
        					                                              
        cDLimCha[eCha.eHpwrB.ordinal()].Dat0 =  0.0; 
        cDLimCha[eCha.eHpwrB.ordinal()].Dat1 = 1000.0;                                       
        					                                              
        cDLimCha[eCha.eRiA.ordinal()].Dat0   = -100.0;
        cDLimCha[eCha.eRiA.ordinal()].Dat1   =  100.0;                                       
        					                                              
        cDLimCha[eCha.eRiB.ordinal()].Dat0   = -100.0; 
        cDLimCha[eCha.eRiB.ordinal()].Dat1   =  100.0;                                       
        					                                              
        cDLimCha[eCha.eRPM.ordinal()].Dat0   =    0.0;
        cDLimCha[eCha.eRPM.ordinal()].Dat1   = 16000.0;                                       
        					                                              
        cDLimCha[eCha.eTPS.ordinal()].Dat0   =    0.0; 
        cDLimCha[eCha.eTPS.ordinal()].Dat1   =  100.0;                                       
        					                                              
        cDLimCha[eCha.eExt.ordinal()].Dat0   =    0.0;
        cDLimCha[eCha.eExt.ordinal()].Dat1   = 5000.0;                                       
        					                                              
        cDLimCha[eCha.eAcc.ordinal()].Dat0   = -1000.0;
        cDLimCha[eCha.eAcc.ordinal()].Dat1   =  1000.0;                                       
		
		// These final arrays are allocated in this static block, which assigns them exactly once.
		cChaForm    = new String[eCha.eChaMax.ordinal()];             /* Data format */
		cChaName    = new String[eCha.eChaMax.ordinal()];             /* Name list   */
		// Eight graph colours, the same count as the trace entries GraphCfg creates.
		cColors     = new int[8];   
		
		cChaForm[eCha.eOff.ordinal()]    = "%1.0f";
		cChaForm[eCha.eDataA.ordinal()]  = "%1.3f";
		cChaForm[eCha.eDataB.ordinal()]  = "%1.3f";
		cChaForm[eCha.eHpwrA.ordinal()]  = "%1.0f";
		cChaForm[eCha.eHpwrB.ordinal()]  = "%1.0f"; 
		cChaForm[eCha.eRiA.ordinal()]    = "%1.0f"; 
		cChaForm[eCha.eRiB.ordinal()]    = "%1.0f";  
		cChaForm[eCha.eRPM.ordinal()]    = "%1.0f";  
		cChaForm[eCha.eTPS.ordinal()]    = "%1.0f";  
		cChaForm[eCha.eExt.ordinal()]    = "%1.0f";  
		cChaForm[eCha.eAcc.ordinal()]    = "%1.0f";  

		cChaName[eCha.eOff.ordinal()]    = "off";
		cChaName[eCha.eDataA.ordinal()]  = "Data-A";
		cChaName[eCha.eDataB.ordinal()]  = "Data-B";
		cChaName[eCha.eHpwrA.ordinal()]  = "Hpwr-A";
		cChaName[eCha.eHpwrB.ordinal()]  = "Hpwr-B";  
		cChaName[eCha.eRiA.ordinal()]    = "Ri-A";  
		cChaName[eCha.eRiB.ordinal()]    = "Ri-B";
		cChaName[eCha.eRPM.ordinal()]    = "RPM";
		cChaName[eCha.eTPS.ordinal()]    = "TPS"; 
		cChaName[eCha.eExt.ordinal()]    = "Ext";    
		cChaName[eCha.eAcc.ordinal()]    = "Accel";
		
		cColors[0] = Color.RED;
		cColors[1] = Color.GREEN;
		cColors[2] = Color.BLUE;
		cColors[3] = Color.MAGENTA;
        cColors[4] = Color.CYAN;
        cColors[5] = 0xFF800000; /* Dark red */
        cColors[6] = 0xFF008000; /* Dark Green */
        cColors[7] = 0xFF000080; /* Dark Blue */
	}
	
 
}
