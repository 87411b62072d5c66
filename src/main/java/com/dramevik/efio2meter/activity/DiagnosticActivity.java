/*
 * Shows a live diagnostic screen for a two-channel device. Data messages fill one column of labels
 * per channel (A from index 0 and B from index 1 of each O2MeterData array), and console strings
 * are appended to a scrolling text view. Menu items and the two error buttons send text commands
 * through mService. Disabling and stopping are first confirmed by a Dialog23 prompt, whose choice
 * comes back through a one-element int array that the matching dismiss listener reads. On onBtLoss
 * a prompt is shown, and its dismissal sets a result code and finishes the activity; lifecycle
 * calls forward to the base class's onCreate0, onResume0, onPause0 and onDestroy0 hooks.
 */
package com.dramevik.efio2meter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.view.ConsoleOutputView;
import com.dramevik.efio2meter.view.ConsoleScrollView;
import com.dramevik.o2meter.O2MeterCvts;
import com.dramevik.o2meter.O2MeterData;

public class DiagnosticActivity extends BaseActivity {

	private static final String TAG = "DiagnosticActivity";

	private static final int MENU_SCAN        = 0 ;
	private static final int MENU_MAIN        = 1 ;
	private static final int MENU_DIAGNOSTIC  = 2 ;
	private static final int MENU_XFER_FUNCT  = 3 ;
	private static final int MENU_CONFIG      = 4 ;
	private static final int MENU_ADVANCED    = 5 ;
	private static final int MENU_CONSOLE     = 6 ;

	private MenuItem mMenuCmd;
	/**
	 * When true, the error buttons send "eclx" and toast the command they would otherwise send;
	 * onCreate resets it to false.
	 */
	private boolean bCmdF = false;

	private Button mBtnErrorA;
	private Button mBtnErrorB;

	/**
	 * One-element result holders that Dialog23 fills with eLeft or eRight. Arrays let the dialog's
	 * click listeners write a value that the dismiss listeners below read back.
	 */
	private final int[] mDisa = new int[1];
	private final int[] mStop = new int[1];
	private final int[] mLost = new int[1];

	DialogInterface.OnDismissListener DisaDlg = new DialogInterface.OnDismissListener() {
		@Override
        public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
	        String str = String.format("flg-disa %d", mDisa[0]);
	    	Log.i(TAG, str);
	        // The prompt passes "yes" as the left label, so eLeft means confirmed. Resetting to 0
	        // means a later dismissal without a button press, which leaves the holder unchanged,
	        // cannot send "pkge 0" again.
	        if(mDisa[0] == Dialog23.eLeft) {
				mDisa[0] = 0;
		    	mService.commandDevice("pkge 0");
				mService.setModeText();
	        }
        }
    };

	DialogInterface.OnDismissListener StopDlg = new DialogInterface.OnDismissListener() {
		@Override
        public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
	        String str = String.format("flg-stop %d", mStop[0]);
	    	Log.i(TAG, str);
	        // Same confirm-then-reset pattern as DisaDlg: eLeft is the "yes" button, and only then
	        // is "run 0" sent.
	        if(mStop[0] == Dialog23.eLeft) {
				mStop[0] = 0;
		    	mService.commandDevice("run 0");
	        }
        }
    };

	DialogInterface.OnDismissListener LostDlg = new DialogInterface.OnDismissListener() {
		@Override
        public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
	        String str = String.format("flg-lost %d", mLost[0]);
	    	Log.i(TAG, str);
	    	Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
	    	// The last setResult call wins, so the code is cBtLoss, plus cBtExit when the right
	    	// button (the bt_loss_exit label) was pressed, e.g. cBtExit | cBtLoss. finish() then
	    	// closes this screen with that code.
	    	int res = 0; 
	        if(mLost[0] == Dialog23.eRight) {
	        	res |= cBtExit;
	        	setResult(res);
	        }
        	res |= cBtLoss;
	        setResult(res);
			finish();
        }
    };

    private TextView mValLamA, mValCurA, mValPwrA, mValYeA, mValYpA, mValYiA, mValModA, mValUrcA, mValUrA, mValUacA, mValUaA, mValErrA;
    private TextView mValLamB, mValCurB, mValPwrB, mValYeB, mValYpB, mValYiB, mValModB, mValUrcB, mValUrB, mValUacB, mValUaB, mValErrB;
    private TextView mValTref;
    private ConsoleOutputView mOutputView;
    private ConsoleScrollView mScrollView;
	/**
	 * Posted rather than run directly so it runs after the appended text is laid out. It scrolls
	 * only when the output is taller than the scroll view, so a short log stays at the top.
	 */
	private final Runnable mScrollToBottomAction = new Runnable()
    {
    	public void run()
    	{
    		if(mOutputView.getViewableHeight() > mScrollView.getHeight())
    			mScrollView.scrollTo(0, mOutputView.getHeight());
    	}
    };

	private final Runnable mScrollToTopAction = new Runnable()
	{
		public void run()
		{
			mScrollView.scrollTo(0, 0);
		}
	};


	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	bCmdF = false;

    	Log.i(TAG, "Created");
        super.onCreate(savedInstanceState);
        // Set after super.onCreate and before the views are built; the dialogs and toasts in this
        // class take mContext.
        mContext = this;

        initializeComponents();

        onCreate0();
        // Keeps the display on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	@Override
	protected void onResume() {
        Log.i(TAG, "Resume");
		super.onResume();
        onResume0();
        
        // The view is emptied and scrolled to the top before refreshLog is called, so each resume
        // starts from a blank console.
        mOutputView.clearAllText();
        mScrollView.post(mScrollToTopAction);
        mService.refreshLog();
    }
	
	@Override
	protected void onPause() {
        Log.i(TAG, "Pause");
		super.onPause();
        onPause0();
    }
	
	@Override
    protected void onDestroy() {
    	Log.i(TAG, "Destroy");
        super.onDestroy();
        onDestroy0();
    }
    
	@Override
	protected void onUpdTimer() {
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so the menu is rebuilt every time from diag_menu plus
        // four items added in code. mMenuCmd is looked up again so that updateFields retitles the
        // item in the current menu.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.diag_menu, menu);

      	menu.add(0, MENU_XFER_FUNCT, 0, "Xfer-Funct...");
      	menu.add(0, MENU_CONFIG, 0, "Config...");
      	menu.add(0, MENU_ADVANCED, 0, "Advanced...");
      	menu.add(0, MENU_CONSOLE, 0, "Console...");
        
        mMenuCmd = menu.findItem(R.id.action_diag_cmd);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
    	// Xfer-Funct, Config and Advanced call finish() before starting the next activity, so this
    	// screen leaves the back stack. Console does not finish, so returning from it comes back
    	// here.
    	switch(item.getItemId()) {
            case MENU_XFER_FUNCT:
            	intent = new Intent(this,XFunctActivity.class);
            	finish();
   				startActivity(intent);
        		break;
    	        
            case MENU_CONFIG:
            	intent = new Intent(this,ConfigActivity.class);
            	finish();
   				startActivity(intent);
        		break;
    	        
            case MENU_ADVANCED:
            	intent = new Intent(this,AdvancedActivity.class);
            	finish();
   				startActivity(intent);
        		break;
    	        
            case MENU_CONSOLE:
            	intent = new Intent(this,ConsoleActivity.class);
   				startActivity(intent);
        		break;
    	        
            case R.id.action_diag_cmd:
            	Log.i(TAG, "Cmd-Clear Clicked");
            	mService.commandDevice("eclx 1");
        		break;
    	        
            case R.id.action_diag_ena:
            	Log.i(TAG, "Enable Clicked");
            	mService.setModeData();
            	mService.commandDevice("pkge 1");
        		break;
    	        
            case R.id.action_diag_disa:
            	Log.i(TAG, "Disable Clicked");
            	// The left label "yes" maps to eLeft, which DisaDlg checks before sending "pkge
            	// 0"; choosing "cancel" on the right sends nothing.
            	Dialog23.Dlg(mContext, mDisa, null, "Pkg-Xfer Disa", "yes", "cancel", DisaDlg);
        		break;
    	        
            case R.id.action_diag_start:
            	Log.i(TAG, "Start Clicked");
            	mService.commandDevice("run 1");
        		break;
    	        
            case R.id.action_diag_stop:
            	Log.i(TAG, "Stop Clicked");
            	Dialog23.Dlg(mContext, mStop, null, "Stop Current Measurement", "yes", "cancel", StopDlg);
        		break;
        }
        return true;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void initializeComponents() {
        // The layout must be set first, because every findViewById below looks up views in it.
        setContentView(R.layout.activity_diagnostic);

    	mBtnErrorA = (Button)findViewById(R.id.act_config_btnErrA);
    	mBtnErrorA.setOnClickListener(BtnErrorA_Listener);
    	mBtnErrorB = (Button)findViewById(R.id.act_config_btnErrB);
    	mBtnErrorB.setOnClickListener(BtnErrorB_Listener);

    	mValLamA = (TextView)findViewById(R.id.act_diag_valLamA);
    	mValCurA = (TextView)findViewById(R.id.act_diag_valCurA);
    	mValPwrA = (TextView)findViewById(R.id.act_diag_valPwrA);
    	mValYeA = (TextView)findViewById(R.id.act_diag_valYeA);
    	mValYpA = (TextView)findViewById(R.id.act_diag_valYpA);
    	mValYiA = (TextView)findViewById(R.id.act_diag_valYiA);
    	mValModA = (TextView)findViewById(R.id.act_diag_valModeA); 
    	mValUrcA = (TextView)findViewById(R.id.act_diag_valUrcA);
    	mValUrA = (TextView)findViewById(R.id.act_diag_valUrA);
    	mValUacA = (TextView)findViewById(R.id.act_diag_valUacA);
    	mValUaA = (TextView)findViewById(R.id.act_diag_valUaA);
    	mValErrA = (TextView)findViewById(R.id.act_diag_valErrA);

    	mValLamB = (TextView)findViewById(R.id.act_diag_valLamB);
    	mValCurB = (TextView)findViewById(R.id.act_diag_valCurB);
    	mValPwrB = (TextView)findViewById(R.id.act_diag_valPwrB);
    	mValYeB = (TextView)findViewById(R.id.act_diag_valYeB);
    	mValYpB = (TextView)findViewById(R.id.act_diag_valYpB);
    	mValYiB = (TextView)findViewById(R.id.act_diag_valYiB);
    	mValModB = (TextView)findViewById(R.id.act_diag_valModeB); 
    	mValUrcB = (TextView)findViewById(R.id.act_diag_valUrcB);
    	mValUrB = (TextView)findViewById(R.id.act_diag_valUrB);
    	mValUacB = (TextView)findViewById(R.id.act_diag_valUacB);
    	mValUaB = (TextView)findViewById(R.id.act_diag_valUaB);
    	mValErrB = (TextView)findViewById(R.id.act_diag_valErrB);

    	mValTref = (TextView)findViewById(R.id.act_diag_valTref);

        Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
        
        // The output view is built in code from the screen height in pixels and appended to the
        // vertical layout. It is then registered as the scroll view's listener.
        mOutputView = new ConsoleOutputView(this, outMetrics.heightPixels);
        LinearLayout vLayout = (LinearLayout) findViewById(R.id.activity_diagnostic_vertical_layout);
        vLayout.addView(mOutputView);
        mScrollView = (ConsoleScrollView) findViewById(R.id.activity_diagnostic_scroll);
        mScrollView.setScrollViewListener(mOutputView);
    }
	
	private void updateFields(O2MeterData pData) {

    	// Cmx holds a number in its low 7 bits and a flag in bit 7: Cmx = 0x85 gives "cmd 5, err",
    	// and Cmx = 0x05 gives "cmd 5".
    	if(mMenuCmd != null) 
    		mMenuCmd.setTitle(String.format("cmd %d%s", pData.Cmx&0x7f, ((pData.Cmx&0x80) != 0)? ", err":""));

        // Labels refresh only while bF500 is set. Clearing it here gives one refresh each time it
        // is set, however many data messages arrive in between.
        if(bF500) {
        	bF500 = false;

        	// Scales the raw heater value by 1000/4096 with integer math: PwrHtr = 2048 gives
        	// 2048000 >> 12 = 500, which %03d prints as "500".
        	int iPwrA = (pData.PwrHtr[0]*1000) >> 12;
        	int iPwrB = (pData.PwrHtr[1]*1000) >> 12;

        	// Lambda is divided by 1000 for display: 1000 prints "1.000" and 987 prints "0.987".
        	mValLamA.setText(String.format("%1.3f", pData.Lambda[0]*0.001));
        	mValCurA.setText(String.format("%04d", pData.Current[0]));
        	mValPwrA.setText(String.format("%03d", iPwrA));
        	mValYeA.setText(String.format("%d, %d", pData.Heater[0], pData.PidErr[0]));
        	mValYpA.setText(String.format("%d", pData.PData[0]));
        	mValYiA.setText(String.format("%d", pData.IData[0]));
        	// Mode indexes cModeStr directly, so it must lie within that array. Mode 4 adds "-17"
        	// or "-8" according to Amp17.
        	mValModA.setText(String.format("%s%s", O2MeterCvts.cModeStr[pData.Mode[0]], (pData.Mode[0] == 4)? (pData.Amp17[0]? "-17":"-8") : ""));
        	mValUrcA.setText(String.format("%04d", pData.RCali[0]));
        	mValUrA.setText(String.format("%04d", pData.RData[0]));
        	mValUacA.setText(String.format("%04d, %04d", pData.ACali[0][0], pData.ACali[0][1]));
        	mValUaA.setText(String.format("%04d", pData.AData[0]));
        	// Three error words in zero-padded hex: 0x1A, 0x2 and 0x3 print "01a.002.03".
        	mValErrA.setText(String.format("%03x.%03x.%02x", pData.HtrError[0], pData.LsuError[0], pData.SenError[0]));

        	mValLamB.setText(String.format("%1.3f", pData.Lambda[1]*0.001));
        	mValCurB.setText(String.format("%04d", pData.Current[1]));
        	mValPwrB.setText(String.format("%03d", iPwrB));
        	mValYeB.setText(String.format("%d, %d", pData.Heater[1], pData.PidErr[1]));
        	mValYpB.setText(String.format("%d", pData.PData[1]));
        	mValYiB.setText(String.format("%d", pData.IData[1]));
        	mValModB.setText(String.format("%s%s", O2MeterCvts.cModeStr[pData.Mode[1]], (pData.Mode[1] == 4)? (pData.Amp17[1]? "-17":"-8") : ""));
        	mValUrcB.setText(String.format("%04d", pData.RCali[1]));
        	mValUrB.setText(String.format("%04d", pData.RData[1]));
        	mValUacB.setText(String.format("%04d, %04d", pData.ACali[1][0], pData.ACali[1][1]));
        	mValUaB.setText(String.format("%04d", pData.AData[1]));
        	mValErrB.setText(String.format("%03x.%03x.%02x", pData.HtrError[1], pData.LsuError[1], pData.SenError[1]));

        	// Tdif0 is divided by 1000 with integer truncation: 12345 prints "t012".
        	mValTref.setText(String.format("p%d t%03d", pData.Pdif0, pData.Tdif0/1000));
        }
    }

    private void updateConsole(String str) {
    	Log.i(TAG, "Write: "+str);
    	mOutputView.appendText(str);
    	// Each append posts a scroll-to-bottom, so the newest line stays visible once the output
    	// outgrows the view.
    	mScrollView.post(mScrollToBottomAction);
    }

	private final View.OnClickListener BtnErrorA_Listener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  	    	Log.i(TAG, "Error A Clicked");
  	    	String str = "eclr 0 1";
  	    	// With bCmdF set, the toast shows the command this button would otherwise send, and
  	    	// "eclx" goes out instead; otherwise "eclr 0 1" is sent.
  	    	if(bCmdF) {
  	        	Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
  		    	mService.commandDevice("eclx");
  	        }
  	        else
  	        	mService.commandDevice(str);
  		}
  	};	

  	private final View.OnClickListener BtnErrorB_Listener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  	    	Log.i(TAG, "Error B Clicked");
  	    	// Same as the A button, except that the first argument is 1 instead of 0.
  	    	String str = "eclr 1 1";
  	    	if(bCmdF) {
  	        	Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
  		    	mService.commandDevice("eclx");
  	        }
  	        else
  	        	mService.commandDevice(str);
  		}
  	};	

	@Override
	protected void onBtLoss(Message msg) {
		// The left button carries the bt_loss_recon label and the right one the bt_loss_exit
		// label; LostDlg reads from mLost which one was pressed.
		Dialog23.Dlg(mContext, mLost, null, getString(R.string.bt_loss_msg), 
				getString(R.string.bt_loss_recon), getString(R.string.bt_loss_exit), LostDlg);
	}

	@Override
	protected void onData(Message msg) {
    	// Payloads that are not O2MeterData, including null, are ignored.
    	if(msg.obj instanceof O2MeterData) 
    		updateFields((O2MeterData)msg.obj);
	}

	@Override
	protected void onConsole(Message msg) {
    	// Only String payloads reach the console.
    	if(msg.obj instanceof String) 
    		updateConsole((String)msg.obj);
	}

	@Override
	protected void onOnLineS() {
		mService.subscribeLogging();
	}
}
