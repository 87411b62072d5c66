/*
 * Maps a reading to a whole-number percentage of a settable Min–Max range, and both setters
 * refresh the cached span Dif.
 */
package com.dramevik.efio2meter.activity;

public class MeterBar {
	/******************************************************************************************
	 * Variables
	 ******************************************************************************************/

	private double Min;
	private double Max;
	private double Dif;

	/******************************************************************************************
	 * Methods
	 ******************************************************************************************/

	public MeterBar() {
		Min = 0.0;
		Max = 100.0;
		Dif = Max - Min;
	}
	
	public void SetMin(double min) {
		Min = min;
		Dif = Max - Min;
	}
	
	public void SetMax(double max) {
		Max = max;
		Dif = Max - Min;
	}
	
	public double GetMin() {
		return Min;
	}

	public double GetMax() {
		return Max;
	}
	
	/**
	 * The result is truncated and never clamped: with Min 20 and Max 30, Dat 25 gives 50 and Dat
	 * 35 gives 150.
	 */
	public int Cvt(double Dat) {
		return (((int) (100*(Dat - Min)/Dif)));
	}

}
