/*
 * Holds serializable graph settings: eight trace entries, each with max, min, delay, colour and
 * source. It also holds limits for RPM, external and acceleration values, a compression value, and
 * data and log file names. The constructor fills all of these with defaults.
 */
package com.dramevik.o2meter;

import java.io.Serializable;

public class GraphCfg implements Serializable {	   
	public class  Data_t implements Serializable
	{
		public  double  Max;
		public	double 	Min;
		public  int 	Delay;
		public  int   	Color;
		public	int   	Source;
	}

	private final static int	cGraphMax	= 8;
	public  Data_t[]  Data=new Data_t[cGraphMax];
	public  double	RpmMax;
	public  double  ExtMax;
	public  double  ExtMin;
	public  double  AccMax;
	public  double  AccMin;
	public  int	   	Compr;
	public	String	DatName;
	public	String	LogName;
	
	public GraphCfg()
	{
		for(int i=0;i<cGraphMax;i++)
		{
			// Every slot is created here, so callers can set the trace fields without null checks.
			Data[i]=new Data_t();
		}
		RpmMax	= 8000.0;
		ExtMax	= 5000.0;
		ExtMin	= 0.0;
		AccMax	= 1000.0;
		AccMin	= -1000.0;
		Compr   = 0;
		DatName	= "efiO2Meter.dat";
		LogName	= "efiO2Meter.log";
	}					
}
