/*
 * Shows a page of per-channel measurements, ADC readings, calibration values and configuration
 * values taken from O2MeterData snapshots, and lets the user send short text commands to the
 * device through the inherited mService. Lifecycle callbacks run the platform step first and then
 * the matching base-class hook; all views are looked up once in onCreate and cached in fields.
 * Data messages reach onData, which hands each snapshot to updateFields; that method repaints only
 * while the inherited bF500 flag is set, and it clears the flag. When the Bluetooth link is lost,
 * a dialog opens, and dismissing it sets a result code and closes the activity.
 */
package com.dramevik.efio2meter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dramevik.efio2meter.R;
import com.dramevik.o2meter.O2MeterData;

/**
 * Depends on BaseActivity for mService, mContext, bF500 and the onCreate0, onResume0, onPause0 and
 * onDestroy0 hooks; this class adds only the views, the menu and the message handlers.
 */
public class AdvancedActivity extends BaseActivity 
{
	private static final String TAG = "AdvancedActivity";
	/**
	 * These ids are used only with menu.add and share one switch with the R.id values from
	 * advance_menu, so none of them may equal an id in that menu resource, or a click would take
	 * the wrong branch.
	 */
	private static final int MENU_SCAN = 0;
	private static final int MENU_MAIN = 1;
	private static final int MENU_DIAGNOSTIC = 2;
	private static final int MENU_XFER_FUNCT = 3;
	private static final int MENU_CONFIG = 4;
	private static final int MENU_ADVANCED = 5;
	private static final int MENU_CONSOLE = 6;

	/**
	 * Suffix A fields show the values at index 0 of each per-channel array in the snapshot, and
	 * suffix B fields show index 1.
	 */
	private TextView mADatRDatA;
	private TextView mADatRDatB;
	private TextView mPHtrPErrA;
	private TextView mPHtrPErrB;
	private TextView mPDatIDatA;
	private TextView mPDatIDatB;
	private TextView mACaliA;
	private TextView mACaliB;
	private TextView mRCaliA;
	private TextView mRCaliB;
	private TextView mVBatt;

	/**
	 * The Raw, Avg, Volt and Data prefixes pick row 0, 1, 2 or 3 of data.AdcDat; the rest of the
	 * name picks the column, as mapped in updateFields.
	 */
	private TextView mRawVBat;
	private TextView mRawTps;
	private TextView mRawExt;
	private TextView mAvgVBat;
	private TextView mAvgTps;
	private TextView mAvgExt;
	private TextView mVoltVBat;
	private TextView mVoltTps;
	private TextView mVoltExt;
	private TextView mDataVBat;
	private TextView mDataTps;
	private TextView mDataExt;
	private TextView mRawUacA;
	private TextView mRawUaA;
	private TextView mRawUrcA;
	private TextView mRawUrA;
	private TextView mAvgUacA;
	private TextView mAvgUaA;
	private TextView mAvgUrcA;
	private TextView mAvgUrA;
	private TextView mVoltUacA;
	private TextView mVoltUaA;
	private TextView mVoltUrcA;
	private TextView mVoltUrA;
	private TextView mDataUacA;
	private TextView mDataUaA;
	private TextView mDataUrcA;
	private TextView mDataUrA;
	private TextView mRawUacB;
	private TextView mRawUaB;
	private TextView mRawUrcB;
	private TextView mRawUrB;
	private TextView mAvgUacB;
	private TextView mAvgUaB;
	private TextView mAvgUrcB;
	private TextView mAvgUrB;
	private TextView mVoltUacB;
	private TextView mVoltUaB;
	private TextView mVoltUrcB;
	private TextView mVoltUrB;
	private TextView mDataUacB;
	private TextView mDataUaB;
	private TextView mDataUrcB;
	private TextView mDataUrB;
	private TextView mCjEnaA;
	private TextView mCjEnaB;
	private TextView mLsu49A;
	private TextView mLsu49B;
	private TextView mXpXiA;
	private TextView mXpXiB;
	private TextView mCAirA;
	private TextView mCAirB;
	private TextView mMinMax0A;
	private TextView mMinMax0B;
	private TextView mPwmData0A;
	private TextView mPwmData0B;
	private TextView mMinMax1A;
	private TextView mMinMax1B;
	private TextView mPwmData1A;
	private TextView mPwmData1B;
	private TextView mDivX;
	private TextView mFSel;
	private TextView mRSel;
	private TextView mTimeW;
	private TextView mIns0;
	private TextView mIns1;
	private TextView mOuts0;
	private TextView mOuts1;
	private TextView mDivP;
	private TextView mMulP;
	private TextView mV120;
	private TextView mV033;
	private TextView mAdjOut0;
	private TextView mAdjOut1;
	private TextView mAdjSim0;
	private TextView mAdjSim1;

	/**
	 * Stays null until onPrepareOptionsMenu first runs, so updateFields must check it before
	 * setting the title.
	 */
	private MenuItem mMenuCmd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.i(TAG,"Created");
		super.onCreate(savedInstanceState);
		// Stored for later use by the Toast in LostDlg and the dialog opened in onBtLoss, because
		// those run outside this method.
		mContext = this;
		setContentView(R.layout.activity_advanced);
		// Must come after setContentView; otherwise findViewById has no layout to search and every
		// field would be left null.
		initializeComponents();
		
		onCreate0();
		// Keeps the display awake for as long as this window is showing, so live values stay
		// visible without touching the screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG,"Resume");
		super.onResume();
		// The base resume hook runs only after the platform onResume has finished.
		onResume0();
	}
	@Override
	protected void onPause()
	{
		Log.i(TAG,"Pause");
		super.onPause();
		// Mirrors onResume, calling the base pause hook after the platform step.
		onPause0();
	}
	@Override
	protected void onDestroy()
	{
		Log.i(TAG,"Destroy");
		super.onDestroy();
		// The base destroy hook runs after the platform teardown.
		onDestroy0();
	}
	/**
	 * Left empty, so the base timer tick does no work on this page; refreshing depends only on
	 * data messages.
	 */
	@Override
	protected void onUpdTimer()
	{
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// This runs every time the menu is about to show, so the menu is cleared first; without
		// the clear, each opening would inflate and add the items again.
		menu.clear();
		getMenuInflater().inflate(R.menu.advance_menu, menu);
		menu.add(0, MENU_DIAGNOSTIC, 0, "Diagnostic...");
		menu.add(0, MENU_XFER_FUNCT, 0, "Xfer-Funct...");
		menu.add(0, MENU_CONFIG, 0, "Config...");
		menu.add(0, MENU_CONSOLE, 0, "Console...");
		
		// The item is kept so updateFields can rewrite its title with the latest command number
		// and error bit.
		mMenuCmd = menu.findItem(R.id.action_advance_cmd);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent;
		switch (item.getItemId()) 
		{
		case MENU_DIAGNOSTIC:
			intent = new Intent(this, DiagnosticActivity.class);
			// The activity finishes before starting the next one, so this page is not left on the
			// back stack; Config and Xfer-Funct follow the same pattern.
			finish();
			startActivity(intent);
			break;
		
		case MENU_CONFIG:
			intent = new Intent(this, ConfigActivity.class);
			finish();
			startActivity(intent);
			break;
		
		case MENU_XFER_FUNCT:
			intent = new Intent(this, XFunctActivity.class);
			finish();
			startActivity(intent);
			break;
		
		case MENU_CONSOLE:
			// Unlike the other pages, no finish call is made here, so leaving the console returns
			// to this page.
			intent = new Intent(this, ConsoleActivity.class);
			startActivity(intent);
			break;
			
		case R.id.action_advance_ena:
			Log.i(TAG,"Enable Clicked");
			// The service is switched to data mode before "pkge 1" is sent, so replies to the
			// enable command are handled in that mode. Disable uses the reverse order and returns
			// to text mode only after "pkge 0" is sent.
			mService.setModeData();
			mService.commandDevice("pkge 1");
			break;

		case R.id.action_advance_disa:
			Log.i(TAG,"Disable Clicked");
			mService.commandDevice("pkge 0");
			mService.setModeText();
			break;

		case R.id.action_advance_start:
			Log.i(TAG,"Start Clicked");
			mService.commandDevice("run 1");
			break;

		case R.id.action_advance_stop:
			Log.i(TAG,"Stop Clicked");
			mService.commandDevice("run 0");
			break;

		// Sends "eclx 1". The title shown on this item is not fixed, because updateFields replaces
		// it with "cmd N" and an optional ", err".
		case R.id.action_advance_cmd:
			Log.i(TAG,"Cmd-Clear Clicked");
			mService.commandDevice("eclx 1");
			break;
		}
		// Returns true for every id, including ids that match no case, so a click never passes on
		// to the default handling.
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	private void initializeComponents() 
	{
		// Each id must exist in activity_advanced; a missing one leaves its field null, and the
		// first refresh in updateFields would then throw.
		mADatRDatA = (TextView) findViewById(R.id.activity_advanced_ADatRDatA);
		mADatRDatB = (TextView) findViewById(R.id.activity_advanced_ADatRDatB);
		mPHtrPErrA = (TextView) findViewById(R.id.activity_advanced_PHtrPErrA);
		mPHtrPErrB = (TextView) findViewById(R.id.activity_advanced_PHtrPErrB);
		mPDatIDatA = (TextView) findViewById(R.id.activity_advanced_PDatIDatA);
		mPDatIDatB = (TextView) findViewById(R.id.activity_advanced_PDatIDatB);
		mACaliA = (TextView) findViewById(R.id.activity_advanced_ACaliA);
		mACaliB = (TextView) findViewById(R.id.activity_advanced_ACaliB);
		mRCaliA = (TextView) findViewById(R.id.activity_advanced_RCaliA);
		mRCaliB = (TextView) findViewById(R.id.activity_advanced_RCaliB);
		mVBatt  = (TextView) findViewById(R.id.activity_advanced_valVBatt); 
		
		mRawVBat  = (TextView) findViewById(R.id.activity_advanced_adcRawVBat);
		mRawTps  = (TextView) findViewById(R.id.activity_advanced_adcRawTps);
		mRawExt  = (TextView) findViewById(R.id.activity_advanced_adcRawExt);
		mAvgVBat  = (TextView) findViewById(R.id.activity_advanced_adcAvgVBat);
		mAvgTps  = (TextView) findViewById(R.id.activity_advanced_adcAvgTps);
		mAvgExt  = (TextView) findViewById(R.id.activity_advanced_adcAvgExt);
		mVoltVBat  = (TextView) findViewById(R.id.activity_advanced_adcVoltVBat);
		mVoltTps  = (TextView) findViewById(R.id.activity_advanced_adcVoltTps);
		mVoltExt  = (TextView) findViewById(R.id.activity_advanced_adcVoltExt);
		mDataVBat  = (TextView) findViewById(R.id.activity_advanced_adcDataVBat);
		mDataTps  = (TextView) findViewById(R.id.activity_advanced_adcDataTps);
		mDataExt  = (TextView) findViewById(R.id.activity_advanced_adcDataExt);
		mRawUacA  = (TextView) findViewById(R.id.activity_advanced_adcRawUacA);;
		mRawUaA  = (TextView) findViewById(R.id.activity_advanced_adcRawUaA);;
		mRawUrcA  = (TextView) findViewById(R.id.activity_advanced_adcRawUrcA);
		mRawUrA  = (TextView) findViewById(R.id.activity_advanced_adcRawUrA);
		mAvgUacA  = (TextView) findViewById(R.id.activity_advanced_adcAvgUacA);;
		mAvgUaA  = (TextView) findViewById(R.id.activity_advanced_adcAvgUaA);;
		mAvgUrcA  = (TextView) findViewById(R.id.activity_advanced_adcAvgUrcA);
		mAvgUrA  = (TextView) findViewById(R.id.activity_advanced_adcAvgUrA);
		mVoltUacA  = (TextView) findViewById(R.id.activity_advanced_adcVoltUacA);
		mVoltUaA  = (TextView) findViewById(R.id.activity_advanced_adcVoltUaA);
		mVoltUrcA  = (TextView) findViewById(R.id.activity_advanced_adcVoltUrcA);
		mVoltUrA  = (TextView) findViewById(R.id.activity_advanced_adcVoltUrA);
		mDataUacA  = (TextView) findViewById(R.id.activity_advanced_adcDataUacA);
		mDataUaA  = (TextView) findViewById(R.id.activity_advanced_adcDataUaA);
		mDataUrcA  = (TextView) findViewById(R.id.activity_advanced_adcDataUrcA);
		mDataUrA  = (TextView) findViewById(R.id.activity_advanced_adcDataUrA);
		mRawUacB  = (TextView) findViewById(R.id.activity_advanced_adcRawUacB);;
		mRawUaB  = (TextView) findViewById(R.id.activity_advanced_adcRawUaB);;
		mRawUrcB  = (TextView) findViewById(R.id.activity_advanced_adcRawUrcB);
		mRawUrB  = (TextView) findViewById(R.id.activity_advanced_adcRawUrB);
		mAvgUacB  = (TextView) findViewById(R.id.activity_advanced_adcAvgUacB);;
		mAvgUaB  = (TextView) findViewById(R.id.activity_advanced_adcAvgUaB);;
		mAvgUrcB  = (TextView) findViewById(R.id.activity_advanced_adcAvgUrcB);
		mAvgUrB  = (TextView) findViewById(R.id.activity_advanced_adcAvgUrB);
		mVoltUacB  = (TextView) findViewById(R.id.activity_advanced_adcVoltUacB);
		mVoltUaB  = (TextView) findViewById(R.id.activity_advanced_adcVoltUaB);
		mVoltUrcB  = (TextView) findViewById(R.id.activity_advanced_adcVoltUrcB);
		mVoltUrB  = (TextView) findViewById(R.id.activity_advanced_adcVoltUrB);
		mDataUacB  = (TextView) findViewById(R.id.activity_advanced_adcDataUacB);
		mDataUaB  = (TextView) findViewById(R.id.activity_advanced_adcDataUaB);
		mDataUrcB  = (TextView) findViewById(R.id.activity_advanced_adcDataUrcB);
		mDataUrB  = (TextView) findViewById(R.id.activity_advanced_adcDataUrB);
		mCjEnaA = (TextView) findViewById(R.id.activity_advanced_chaCjEnaA);
		mCjEnaB = (TextView) findViewById(R.id.activity_advanced_chaCjEnaB);
		mLsu49A = (TextView) findViewById(R.id.activity_advanced_chaLsu49A);;
		mLsu49B = (TextView) findViewById(R.id.activity_advanced_chaLsu49B);;
		mXpXiA  = (TextView) findViewById(R.id.activity_advanced_chaXpXiA);;
		mXpXiB  = (TextView) findViewById(R.id.activity_advanced_chaXpXiB);;
		mCAirA  = (TextView) findViewById(R.id.activity_advanced_chaCAirA);;
		mCAirB  = (TextView) findViewById(R.id.activity_advanced_chaCAirB);;
		mMinMax0A = (TextView) findViewById(R.id.activity_advanced_chaMinMax0A);
		mMinMax0B = (TextView) findViewById(R.id.activity_advanced_chaMinMax0B);
		mPwmData0A = (TextView) findViewById(R.id.activity_advanced_chaPwmData0A);
		mPwmData0B = (TextView) findViewById(R.id.activity_advanced_chaPwmData0B);
		mMinMax1A = (TextView) findViewById(R.id.activity_advanced_chaMinMax1A);
		mMinMax1B = (TextView) findViewById(R.id.activity_advanced_chaMinMax1B);
		mPwmData1A = (TextView) findViewById(R.id.activity_advanced_chaPwmData1A);
		mPwmData1B = (TextView) findViewById(R.id.activity_advanced_chaPwmData1B);
		mDivX = (TextView) findViewById(R.id.activity_advanced_valDivX);
		mFSel = (TextView) findViewById(R.id.activity_advanced_valFSel);
		mRSel = (TextView) findViewById(R.id.activity_advanced_valRSel);
		mTimeW = (TextView) findViewById(R.id.activity_advanced_valTimW);
		mIns0 = (TextView) findViewById(R.id.activity_advanced_cfgIns0);
		mIns1 = (TextView) findViewById(R.id.activity_advanced_cfgIns1);
		mOuts0 = (TextView) findViewById(R.id.activity_advanced_cfgOuts0);
		mOuts1 = (TextView) findViewById(R.id.activity_advanced_cfgOuts1);
		mDivP = (TextView) findViewById(R.id.activity_advanced_valDivP);
		mMulP = (TextView) findViewById(R.id.activity_advanced_valMulP);
		mV120 = (TextView) findViewById(R.id.activity_advanced_valV120);
		mV033 = (TextView) findViewById(R.id.activity_advanced_valV033);
		mAdjOut0 = (TextView) findViewById(R.id.activity_advanced_cfgOut0);
		mAdjOut1 = (TextView) findViewById(R.id.activity_advanced_cfgOut1);
		mAdjSim0 = (TextView) findViewById(R.id.activity_advanced_cfgSim0);
		mAdjSim1 = (TextView) findViewById(R.id.activity_advanced_cfgSim1);
		
	}
	
    private void updateFields(O2MeterData data)
    {
    	// Repaints only while bF500 is set and clears it at once, so repeated data messages do
    	// nothing until the flag is set again.
    	if (bF500)
    	{
    		bF500 = false;
    		// Fields that hold a pair show both values joined by a comma and a space, for example
    		// "12, 34".
    		mADatRDatA.setText(data.AData[0]+", "+data.RData[0]);
    		mADatRDatB.setText(data.AData[1]+", "+data.RData[1]);
    		mPHtrPErrA.setText(data.PwrHtr[0]+", "+data.PidErr[0]);
    		mPHtrPErrB.setText(data.PwrHtr[1]+", "+data.PidErr[1]);
    		mPDatIDatA.setText(data.PData[0]+", "+data.IData[0]);
    		mPDatIDatB.setText(data.PData[1]+", "+data.IData[1]);
    		mACaliA.setText(data.ACali[0][0]+", "+data.ACali[0][1]);
    		mACaliB.setText(data.ACali[1][0]+", "+data.ACali[1][1]);
    		// Appending one value to a new StringBuilder gives the same text as String.valueOf for
    		// that value.
    		mRCaliA.setText(new StringBuilder().append(data.RCali[0]).toString());
    		mRCaliB.setText(new StringBuilder().append(data.RCali[1]).toString());
    		mVBatt.setText(new StringBuilder().append(data.VBatt).toString());

    		// In AdcDat, the first index picks the form of the value (0 raw, 1 averaged, 2 volts,
    		// 3 converted data). Columns 10, 11 and 12 hold the VBat, Tps and Ext inputs.
    		mRawVBat.setText(new StringBuilder().append(data.AdcDat[0][10]).toString());
    		mRawTps.setText(new StringBuilder().append(data.AdcDat[0][11]).toString());
    		mRawExt.setText(new StringBuilder().append(data.AdcDat[0][12]).toString());
    		mAvgVBat.setText(new StringBuilder().append(data.AdcDat[1][10]).toString());
    		mAvgTps.setText(new StringBuilder().append(data.AdcDat[1][11]).toString());
    		mAvgExt.setText(new StringBuilder().append(data.AdcDat[1][12]).toString());
    		mVoltVBat.setText(new StringBuilder().append(data.AdcDat[2][10]).toString());
    		mVoltTps.setText(new StringBuilder().append(data.AdcDat[2][11]).toString());
    		mVoltExt.setText(new StringBuilder().append(data.AdcDat[2][12]).toString());
    		mDataVBat.setText(new StringBuilder().append(data.AdcDat[3][10]).toString());
    		mDataTps.setText(new StringBuilder().append(data.AdcDat[3][11]).toString());
    		mDataExt.setText(new StringBuilder().append(data.AdcDat[3][12]).toString());
    		// Channel A uses columns 0 to 4: columns 2 and 3 fill the Uac pair, column 4 fills Ua,
    		// column 0 fills Urc and column 1 fills Ur. The same layout repeats for rows 1 to 3.
    		mRawUacA.setText(data.AdcDat[0][2]+", "+data.AdcDat[0][3]);
    		mRawUaA.setText(new StringBuilder().append(data.AdcDat[0][4]).toString());
    		mRawUrcA.setText(new StringBuilder().append(data.AdcDat[0][0]).toString());
    		mRawUrA.setText(new StringBuilder().append(data.AdcDat[0][1]).toString());
    		mAvgUacA.setText(data.AdcDat[1][2]+", "+data.AdcDat[1][3]);
    		mAvgUaA.setText(new StringBuilder().append(data.AdcDat[1][4]).toString());
    		mAvgUrcA.setText(new StringBuilder().append(data.AdcDat[1][0]).toString());
    		mAvgUrA.setText(new StringBuilder().append(data.AdcDat[1][1]).toString());
    		mVoltUacA.setText(data.AdcDat[2][2]+", "+data.AdcDat[2][3]);
    		mVoltUaA.setText(new StringBuilder().append(data.AdcDat[2][4]).toString());
    		mVoltUrcA.setText(new StringBuilder().append(data.AdcDat[2][0]).toString());
    		mVoltUrA.setText(new StringBuilder().append(data.AdcDat[2][1]).toString());
    		mDataUacA.setText(data.AdcDat[3][2]+", "+data.AdcDat[3][3]);
    		mDataUaA.setText(new StringBuilder().append(data.AdcDat[3][4]).toString());
    		mDataUrcA.setText(new StringBuilder().append(data.AdcDat[3][0]).toString());
    		mDataUrA.setText(new StringBuilder().append(data.AdcDat[3][1]).toString());
    		// Channel B uses the same layout shifted by five columns, so Uac reads columns 7 and
    		// 8, Ua reads 9, Urc reads 5 and Ur reads 6.
    		mRawUacB.setText(data.AdcDat[0][7]+", "+data.AdcDat[0][8]);
    		mRawUaB.setText(new StringBuilder().append(data.AdcDat[0][9]).toString());
    		mRawUrcB.setText(new StringBuilder().append(data.AdcDat[0][5]).toString());
    		mRawUrB.setText(new StringBuilder().append(data.AdcDat[0][6]).toString());
    		mAvgUacB.setText(data.AdcDat[1][7]+", "+data.AdcDat[1][8]);
    		mAvgUaB.setText(new StringBuilder().append(data.AdcDat[1][9]).toString());
    		mAvgUrcB.setText(new StringBuilder().append(data.AdcDat[1][5]).toString());
    		mAvgUrB.setText(new StringBuilder().append(data.AdcDat[1][6]).toString());
    		mVoltUacB.setText(data.AdcDat[2][7]+", "+data.AdcDat[2][8]);
    		mVoltUaB.setText(new StringBuilder().append(data.AdcDat[2][9]).toString());
    		mVoltUrcB.setText(new StringBuilder().append(data.AdcDat[2][5]).toString());
    		mVoltUrB.setText(new StringBuilder().append(data.AdcDat[2][6]).toString());
    		mDataUacB.setText(data.AdcDat[3][7]+", "+data.AdcDat[3][8]);
    		mDataUaB.setText(new StringBuilder().append(data.AdcDat[3][9]).toString());
    		mDataUrcB.setText(new StringBuilder().append(data.AdcDat[3][5]).toString());
    		mDataUrB.setText(new StringBuilder().append(data.AdcDat[3][6]).toString());
    		mCjEnaA.setText(new StringBuilder().append(data.CjEna[0]).toString());
    		mCjEnaB.setText(new StringBuilder().append(data.CjEna[1]).toString());
    		mLsu49A.setText(new StringBuilder().append(data.Lsu49[0]).toString());
    		mLsu49B.setText(new StringBuilder().append(data.Lsu49[1]).toString());
    		mXpXiA.setText(data.Xp[0]+", "+data.Xi[0]);
    		mXpXiB.setText(data.Xp[1]+", "+data.Xi[1]);
    		mCAirA.setText(new StringBuilder().append(data.CAir[0]).toString());
    		mCAirB.setText(new StringBuilder().append(data.CAir[1]).toString());
    		// VoutMin, VoutMax, DoutDat0 and DoutDat1 are indexed by channel and then by output,
    		// so the 0A field reads [0][0] and the 1B field reads [1][1].
    		mMinMax0A.setText(data.VoutMin[0][0]+", "+data.VoutMax[0][0]);
    		mMinMax0B.setText(data.VoutMin[1][0]+", "+data.VoutMax[1][0]);
    		mPwmData0A.setText(data.DoutDat0[0][0]+", "+data.DoutDat1[0][0]);
    		mPwmData0B.setText(data.DoutDat0[1][0]+", "+data.DoutDat1[1][0]);
    		mMinMax1A.setText(data.VoutMin[0][1]+", "+data.VoutMax[0][1]);
    		mMinMax1B.setText(data.VoutMin[1][1]+", "+data.VoutMax[1][1]);
    		mPwmData1A.setText(data.DoutDat0[0][1]+", "+data.DoutDat1[0][1]);
    		mPwmData1B.setText(data.DoutDat0[1][1]+", "+data.DoutDat1[1][1]);
    		mDivX.setText(new StringBuilder().append(data.DivX).toString());
    		mFSel.setText(new StringBuilder().append(data.FSel).toString());
    		mRSel.setText(new StringBuilder().append(data.RSel).toString());
    		mTimeW.setText(new StringBuilder().append(data.TimW).toString());
    		// These arrays have only one index, the input or output number 0 or 1, and no channel
    		// index.
    		mIns0.setText(data.VinsMin[0]+", "+data.VinsMax[0]);
    		mIns1.setText(data.VinsMin[1]+", "+data.VinsMax[1]);
    		mOuts0.setText(data.DinsDat0[0]+", "+data.DinsDat1[0]);
    		mOuts1.setText(data.DinsDat0[1]+", "+data.DinsDat1[1]);
    		mDivP.setText(new StringBuilder().append(data.DivP).toString());
    		mMulP.setText(new StringBuilder().append(data.MulP).toString());
    		mV120.setText(new StringBuilder().append(data.V120).toString());
    		mV033.setText(new StringBuilder().append(data.V033).toString());
    		// In PwmAdj, row 0 fills the Out fields and row 1 fills the Sim fields; the second
    		// index is the output number.
    		mAdjOut0.setText(new StringBuilder().append(data.PwmAdj[0][0]).toString());
    		mAdjOut1.setText(new StringBuilder().append(data.PwmAdj[0][1]).toString());
    		mAdjSim0.setText(new StringBuilder().append(data.PwmAdj[1][0]).toString());
    		mAdjSim1.setText(new StringBuilder().append(data.PwmAdj[1][1]).toString());
    		
    		// Data can arrive before the menu has ever been prepared, and at that point there is
    		// no item to retitle.
    		if (mMenuCmd != null)
    		{
    			// The low seven bits of Cmx give the number, and bit 7 adds ", err". For example,
    			// Cmx 0x85 gives "cmd 5, err" and Cmx 0x05 gives "cmd 5".
    			mMenuCmd.setTitle(String.format("cmd %d%s",data.Cmx&0x7f,(data.Cmx&0x80) != 0 ? ", err" : ""));
    		}
    	}
    }
	//========================== BTmanager events ===========================
    
    private final int[] mLost = new int[1];
    
	/**
	 * Runs when the link-loss dialog closes; it reports the stored choice and always ends this
	 * activity with a result code.
	 */
	DialogInterface.OnDismissListener LostDlg = new DialogInterface.OnDismissListener() 
	{
		@Override
		public void onDismiss(DialogInterface dialog) 
		{
			dialog.dismiss();

			// The value of mLost[0] is shown both in the log and in a short toast.
			String fmt = String.format("flg-lost %d", mLost[0]);
			Log.i(TAG, fmt);
			Toast.makeText(mContext, fmt,Toast.LENGTH_SHORT).show();
			int res = 0;
			// A value of 2 gives result 0xC000, and OR-ing 0x8000 afterwards does not change it.
			// Any other value gives 0x8000. Bit 15 is therefore always set, and bit 14 marks the
			// value 2.
			if (mLost[0] == Dialog23.eRight)
			{
				res |= cBtExit;
				setResult(res);
			}
			res |= cBtLoss;
			setResult(res);
			// Finishing here sends the result set above back to whichever activity started this
			// one.
			finish();
		}
	};

	@Override
	protected void onBtLoss(Message msg)
	{
		// The shared mLost array and LostDlg are passed in together, so the value written into the
		// array during the dialog is the one LostDlg reads on dismissal.
		Dialog23.Dlg(mContext, mLost, null, getString(R.string.bt_loss_msg), 
				 getString(R.string.bt_loss_recon), getString(R.string.bt_loss_exit), 
				 LostDlg);
	}
	
	@Override
	protected void onData(Message msg)
	{
		// Messages whose obj is null or of any other type fail the instanceof test and are
		// ignored, so updateFields only ever receives a non-null snapshot.
		if (msg.obj instanceof O2MeterData)
		{
			updateFields((O2MeterData)msg.obj);
		}
	}
}
