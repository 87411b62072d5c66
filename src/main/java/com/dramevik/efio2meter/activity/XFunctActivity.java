/*
 * Shows and edits the transfer-function endpoints of a meter, either for sensor A or B outputs
 * (device 0 or 1) or for the two inputs (device 2), each with two channels. Every data packet
 * enters through onData and goes to updateFields. There, SetGlob picks the conversion factors, raw
 * values are scaled into the text views, widgets are enabled or disabled, and on the first packet
 * the edit cache is seeded. The selector buttons change mDevSel and mChaSel and raise mSetFlg, so
 * the next packet reloads the edit boxes from the [device][channel] cache. The Set buttons read
 * the boxes, divide by the factors and send text commands through mService. Console strings are
 * appended to a scrolling output view, and the options menu sends control commands or moves to
 * other screens.
 */
package com.dramevik.efio2meter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.view.ConsoleOutputView;
import com.dramevik.efio2meter.view.ConsoleScrollView;
import com.dramevik.o2meter.O2MeterCvts;
import com.dramevik.o2meter.O2MeterData;

import java.util.Locale;

public class XFunctActivity extends BaseActivity {
	private static final String TAG = "XFunctActivity";

	/**
	 * Min/max pair; in this file only mFuelOut uses it, written in the sensor branch of
	 * updateFields.
	 */
	private class Vval_t {
		protected double Min;
		protected double Max;
	}

	/**
	 * Pair of endpoint values; mDataOut feeds the ascending/descending test in ImageSel, and
	 * mDataIns holds the input endpoints.
	 */
	private class Dval_t {
		protected double Dat0;
		protected double Dat1;
	}

	/** ********************************************************************* */
	/* widgets... buttons and text fields... */

	private ImageView mImage;

	// sensor select/setup widgets
	private Button mBtnSenA;
	private Button mBtnSenB;
	private Button mBtnIns;
	/**
	 * 0 and 1 pick a sensor, 2 picks the inputs; it is the first index into every [3][2] cache and
	 * decides which command family the Set buttons send.
	 */
	private int mDevSel;

	// channel select/setup widgets
	private Button mBtnCha0;
	private Button mBtnCha1;
	/**
	 * 0 or 1; the second cache index, the channel number in every command, and in inputs mode the
	 * index into the per-channel conversion tables.
	 */
	private int mChaSel;

	// fuel reading widgets
	private Button mBtnSetV;
	private Button mBtnSetD0;
	private Button mBtnSetH;
	private Button mBtnSetD1;

	private EditText mEditVert0;
	private EditText mEditVert1;
	private EditText mEditHorz0;
	private EditText mEditHorz1;

	private TextView mTxtLimV0;
	private TextView mTxtLimV1;
	private TextView mTxtLimH0;
	private TextView mTxtLimH1;

	private TextView mTxtValV0;
	private TextView mTxtValV1;
	private TextView mTxtValV;
	private TextView mTxtValH0;
	private TextView mTxtValH1;
	private TextView mTxtValH;

	private TextView mTxtUnits;
	private TextView mTxtRange;

	private MenuItem mMenuCmd;

	// edit values, formats and conversion factors
	private double[][] mValVert0;
	/**
	 * These four [3][2] caches are indexed [mDevSel][mChaSel] and hold edit values in display
	 * units. Rows 0 and 1 hold sensor volts (vertical) and fuel data (horizontal), and row 2 holds
	 * input data (vertical) and volts (horizontal), matching how InitEdit fills them.
	 */
	private double[][] mValVert1;
	private double[][] mValHorz0;
	private double[][] mValHorz1;

	private String mVertForm;
	private String mHorzForm;
	private String mFuelStr;
	private String mFuelForm;
	private String mRangeStr;
	/**
	 * Multipliers from raw device units to display units, set by SetGlob; the Set buttons divide
	 * by them to turn edited display values back into raw integers.
	 */
	private double mCvtFuel;
	private double mCvtVert;
	private double mCvtHorz;
	private Vval_t mFuelOut;
	/**
	 * Endpoint data of the selected sensor in fuel units, refreshed by each sensor-mode packet and
	 * read by ImageSel.
	 */
	private Dval_t mDataOut;
	private Dval_t mDataIns;

	/**
	 * mIniFlg seeds the cache from the first packet; mSetFlg asks the next packet to reload the
	 * edit boxes. Each Flx field holds the enable state last applied to the widgets, so
	 * updateFields only touches them when the Flg value changes.
	 */
	private boolean mIniFlg;
	private boolean mSetFlg;
	private boolean mEna0Flg;
	private boolean mEna0Flx;
	private boolean mEna1Flg;
	private boolean mEna1Flx;

	/**
	 * Number of the picture now shown, 0 at start; ImageSel sets a resource only when this number
	 * changes.
	 */
	private int mImgSel;
	/**
	 * Copied from each packet (RSel and FSel) and used as indexes into the O2MeterCvts range and
	 * fuel tables.
	 */
	private int mRangeIdx;
	private int mFuelIdx;

	/**
	 * Allocates the zeroed caches and pairs; onCreate calls it first so they exist before any
	 * data, key or click callback reads them.
	 */
	void Init() {
		mValVert0 = new double[3][2];
		mValVert1 = new double[3][2];
		mValHorz0 = new double[3][2];
		mValHorz1 = new double[3][2];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 2; j++) {
				mValVert0[i][j] = 0.0;
				mValVert1[i][j] = 0.0;
				mValHorz0[i][j] = 0.0;
				mValHorz1[i][j] = 0.0;
			}
		}
		mFuelOut = new Vval_t();
		mDataOut = new Dval_t();
		mDataIns = new Dval_t();
		mFuelOut.Min = 0.0;
		mFuelOut.Max = 0.0;
		mDataOut.Dat0 = 0.0;
		mDataOut.Dat1 = 0.0;
		mDataIns.Dat0 = 0.0;
		mDataIns.Dat1 = 0.0;
	}

	/**
	 * Only CONFIG, DIAGNOSTIC, ADVANCED and CONSOLE are added to the menu here; their ids share
	 * the switch in onOptionsItemSelected with the inflated resource ids.
	 */
	private static final int MENU_SCAN = 0;
	private static final int MENU_MAIN = 1;
	private static final int MENU_DIAGNOSTIC = 2;
	private static final int MENU_XFER_FUNCT = 3;
	private static final int MENU_CONFIG = 4;
	private static final int MENU_ADVANCED = 5;
	private static final int MENU_CONSOLE = 6;

	/** ********************************************************************* */
	/* ********************************************************************* */
	/** ********************************************************************* */

	private boolean bCmdF = false;

	/**
	 * Init runs before super.onCreate, and initializeComponents runs before onCreate0, so fields
	 * and widgets are ready before the base class takes over; the screen is kept on while this
	 * activity shows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Init();
		Log.i(TAG, "Created");
		super.onCreate(savedInstanceState);

		mContext = this;
		initializeComponents();

		onCreate0();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		// On each resume the console is emptied and scrolled to the top before the service is
		// asked to refresh its log.
		Log.i(TAG, "Resume");
		super.onResume();
		onResume0();

		// Clear the screen
		mOutputView.clearAllText();

		// Set auto-scroll to start...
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

	/**
	 * No periodic work; the screen changes only when onData or onConsole delivers a message.
	 */
	@Override
	protected void onUpdTimer() {
	}

	/** ********************************************************************* */
	/* other... works... */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every prepare, so the added items are never
		// duplicated.
		menu.clear();
		getMenuInflater().inflate(R.menu.xfunc_menu, menu);
		menu.add(0, MENU_CONFIG, 0, "Config...");
		menu.add(0, MENU_DIAGNOSTIC, 0, "Diagnostic...");
		menu.add(0, MENU_ADVANCED, 0, "Advanced...");
		menu.add(0, MENU_CONSOLE, 0, "Console...");
		
		// Get a reference to the command item
		mMenuCmd = menu.findItem(R.id.action_xfunc_cmd);
		
		// mMenuCmd is fetched again on every prepare because the items are recreated; updateFields
		// retitles it only once it is non-null.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Disable and Stop go through a confirmation dialog; the other commands are sent at once.
		// Diagnostic, Config and Advanced finish this activity before starting the next, while
		// Console leaves it on the back stack.
		switch (item.getItemId()) {
		case R.id.action_xfunc_cmd:
			Log.i(TAG, "Cmd-Clear Clicked");
			mService.commandDevice("eclx 1");
			break;
		case R.id.action_xfunc_ena:
			Log.i(TAG, "Enable Clicked");
			// Enable switches the service to data mode before sending "pkge 1"; DisaDlg undoes
			// this in the reverse order.
			mService.setModeData();
			mService.commandDevice("pkge 1");
			break;
		case R.id.action_xfunc_disa:
			Log.i(TAG, "Disable Clicked");
			// mDisa is handed to the dialog, and DisaDlg reads its first element when the dialog
			// is dismissed.
			Dialog23.Dlg(mContext, mDisa, null, "Pkg-Xfer Disa", "yes", "cancel", DisaDlg);
			break;
		case R.id.action_xfunc_start:
			Log.i(TAG, "Start Clicked");
			mService.commandDevice("run 1");
			break;
		case R.id.action_xfunc_stop:
			Log.i(TAG, "Stop Clicked");
			Dialog23.Dlg(mContext, mStop, null, "Stop Current Measurement", "yes", "cancel", StopDlg);
			break;
		case MENU_DIAGNOSTIC:
			intent = new Intent(this, DiagnosticActivity.class);
			finish();
			startActivity(intent);
			break;
		case MENU_CONFIG:
			intent = new Intent(this, ConfigActivity.class);
			finish();
			startActivity(intent);
			break;
		case MENU_ADVANCED:
			intent = new Intent(this, AdvancedActivity.class);
			finish();
			startActivity(intent);
			break;
		case MENU_CONSOLE:
			intent = new Intent(this, ConsoleActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** ********************************************************************* */
	/** Setup the TextViews that created during refresh */

	private ConsoleOutputView mOutputView;
	private ConsoleScrollView mScrollView;

	/**
	 * Inflates the layout, wires every listener, sets the starting selection and flags, then adds
	 * the console view. It must run after Init and before any data arrives, since updateFields
	 * uses all these widgets.
	 */
	private void initializeComponents() {

		/********************************************************************************************/
		// setup default vs added views and make the refresh work properly...

		setContentView(R.layout.activity_xfunct);

		ScrollView scrollView = (ScrollView) findViewById(R.id.act_xfunc_scroll);
		// The scroll view takes focus before its children, and a touch requests focus from touch;
		// returning false leaves scrolling to the normal touch handling.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});

		// setup 'sensor-a only' and 'fuel-A-out' mode
		mBtnSenA = (Button) findViewById(R.id.act_xfunc_btn_senA);
		mBtnSenA.setOnClickListener(BtnSensorA_Listener);

		mBtnSenB = (Button) findViewById(R.id.act_xfunc_btn_senB);
		mBtnSenB.setOnClickListener(BtnSensorB_Listener);

		mBtnIns = (Button) findViewById(R.id.act_xfunc_btn_ins);
		mBtnIns.setOnClickListener(BtnInputs_Listener);

		mBtnCha0 = (Button) findViewById(R.id.act_xfunc_btn_cha0);
		mBtnCha0.setOnClickListener(BtnChannel0_Listener);

		mBtnCha1 = (Button) findViewById(R.id.act_xfunc_btn_cha1);
		mBtnCha1.setOnClickListener(BtnChannel1_Listener);

		mBtnSetV = (Button) findViewById(R.id.act_xfunc_btn_vert);
		mBtnSetV.setOnClickListener(BtnSetVert_Listener);

		mBtnSetD0 = (Button) findViewById(R.id.act_xfunc_btn_dat0);
		mBtnSetD0.setOnClickListener(BtnSet0_Listener);

		mBtnSetH = (Button) findViewById(R.id.act_xfunc_btn_horz);
		mBtnSetH.setOnClickListener(BtnSetHorz_Listener);

		mBtnSetD1 = (Button) findViewById(R.id.act_xfunc_btn_dat1);
		mBtnSetD1.setOnClickListener(BtnSet1_Listener);

		mEditVert0 = (EditText) findViewById(R.id.act_xfunc_edit_vert0);
		mEditVert0.setOnKeyListener(EditVert0Listener);

		mEditVert1 = (EditText) findViewById(R.id.act_xfunc_edit_vert1);
		mEditVert1.setOnKeyListener(EditVert1Listener);

		mEditHorz0 = (EditText) findViewById(R.id.act_xfunc_edit_horz0);
		mEditHorz0.setOnKeyListener(EditHorz0Listener);

		mEditHorz1 = (EditText) findViewById(R.id.act_xfunc_edit_horz1);
		mEditHorz1.setOnKeyListener(EditHorz1Listener);

		mTxtLimV0 = (TextView) findViewById(R.id.act_xfunc_LimV0);
		mTxtLimV1 = (TextView) findViewById(R.id.act_xfunc_LimV1);
		mTxtLimH0 = (TextView) findViewById(R.id.act_xfunc_LimH0);
		mTxtLimH1 = (TextView) findViewById(R.id.act_xfunc_LimH1);

		mTxtValV0 = (TextView) findViewById(R.id.act_xfunc_ValV0);
		mTxtValV1 = (TextView) findViewById(R.id.act_xfunc_ValV1);
		mTxtValV = (TextView) findViewById(R.id.act_xfunc_ValV);
		mTxtValH0 = (TextView) findViewById(R.id.act_xfunc_ValH0);
		mTxtValH1 = (TextView) findViewById(R.id.act_xfunc_ValH1);
		mTxtValH = (TextView) findViewById(R.id.act_xfunc_ValH);

		mTxtUnits = (TextView) findViewById(R.id.act_xfunc_Units);
		mTxtRange = (TextView) findViewById(R.id.act_xfunc_Range);

		mImage = (ImageView) findViewById(R.id.act_xfunc_image);
		mImage.setImageResource(R.drawable.pict1);

		// The Flx values start opposite to their Flg values (false/true and true/false), so the
		// first updateFields always applies both enable states and calls SetEdit.
		mIniFlg = true;
		mSetFlg = true;
		mEna0Flg = false;
		mEna0Flx = true;
		mEna1Flg = true;
		mEna1Flx = false;
		mImgSel=0;
		mDevSel = 0;
		mChaSel = 0;
		mRangeIdx = 0;
		mFuelIdx = 0;
		
		// Run after the indexes are set, so the factors and formats exist before any edit box is
		// formatted.
		SetGlob();

		// mDevSel was just set to 0, so at startup only the sensor-A branch runs; the branches
		// mirror the labels and highlights that the selector listeners apply.
		if (mDevSel < 2) {
			if (mDevSel == 0) {
				mBtnSenA.setTextColor(Color.BLUE);
				mBtnSenA.setTypeface(null, Typeface.BOLD);
			} else {
				mBtnSenB.setTextColor(Color.BLUE);
				mBtnSenB.setTypeface(null, Typeface.BOLD);
			}
			mBtnCha0.setText(getString(R.string.act_xfunc_btn_out));
			mBtnCha1.setText(getString(R.string.act_xfunc_btn_sim));
			mBtnSetV.setText(getString(R.string.act_xfunc_btn_volt));
			mBtnSetH.setText(getString(R.string.act_xfunc_btn_data));
		} else {
			mBtnIns.setTextColor(Color.BLUE);
			mBtnIns.setTypeface(null, Typeface.BOLD);

			mBtnCha0.setText(getString(R.string.act_xfunc_btn_tps));
			mBtnCha1.setText(getString(R.string.act_xfunc_btn_ext));
			mBtnSetV.setText(getString(R.string.act_xfunc_btn_data));
			mBtnSetH.setText(getString(R.string.act_xfunc_btn_volt));
		}
		if (mChaSel == 0) {
			mBtnCha0.setTextColor(Color.BLUE);
			mBtnCha0.setTypeface(null, Typeface.BOLD);
		} else {
			mBtnCha1.setTextColor(Color.BLUE);
			mBtnCha1.setTypeface(null, Typeface.BOLD);
		}

		// Get a reference to the display
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Create the TextView box for the console output and add to the screen
		mOutputView = new ConsoleOutputView(this, metrics.heightPixels);
		// The output view is built in code with the screen height and appended to the vertical
		// layout below the inflated widgets.
		LinearLayout vLayout = (LinearLayout) findViewById(R.id.activity_xfunct_vertical_layout);
		vLayout.addView(mOutputView);

		/********************************************************************************************/
		// setup scrolling for the console command area

		mScrollView = (ConsoleScrollView) findViewById(R.id.activity_xfunct_scroll);
		// The scroll view reports its scroll events to the output view.
		mScrollView.setScrollViewListener(mOutputView);
	}

	/** ********************************************************************* */
	/* Scroll the text in the ScrollView */

	/**
	 * A {@link Runnable} action that scrolls the screen to the bottom of the
	 * console. This is created with {@link View#post(Runnable)} to ensure that
	 * the action is dispatched after the new text view has been added.
	 */
	private final Runnable mScrollToBottomAction = new Runnable() {
		@Override
		public void run() {
			// Scrolls only when the output's viewable height exceeds the scroll view. For example,
			// 900 against 600 gives 300 and jumps to the bottom, while 400 against 600 leaves the
			// position alone.
			int scrollBy = mOutputView.getViewableHeight() - mScrollView.getHeight();
			if (scrollBy > 0) {
				mScrollView.scrollTo(0, mOutputView.getHeight());
			}
		}
	};

	private final Runnable mScrollToTopAction = new Runnable() {
		@Override
		public void run() {
			mScrollView.scrollTo(0, 0);
		}
	};

	/**
	 * The text is appended first and the scroll is posted, so it runs after the new text has been
	 * laid out.
	 */
	private void updateConsole(String consoleMessage) {
		Log.i(TAG, "Write: " + consoleMessage);
		mOutputView.appendText(consoleMessage);
		mScrollView.post(mScrollToBottomAction);
	}

	/** ********************************************************************* */
	/* listen to BT and Data callbacks... */

	/**
	 * Handles click to Button Sesnsor-A
	 */
	private final View.OnClickListener BtnSensorA_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) // sensor A, B or Inputs mode selections...
		{
			// Selecting a device only updates labels and raises mSetFlg; the edit boxes and enable
			// states change on the next data packet, not here.
			Log.i(TAG, "Sensor A Clicked");
			// update device selector, channel selector and images/text
			// associated
			mDevSel = 0;
			mSetFlg = true;
			mBtnSenA.setTextColor(Color.BLUE);
			mBtnSenB.setTextColor(Color.BLACK);
			mBtnIns.setTextColor(Color.BLACK);
			mBtnSenA.setTypeface(null, Typeface.BOLD);
			mBtnSenB.setTypeface(null, Typeface.NORMAL);
			mBtnIns.setTypeface(null, Typeface.NORMAL);
			mBtnCha0.setText(getString(R.string.act_xfunc_btn_out));
			mBtnCha1.setText(getString(R.string.act_xfunc_btn_sim));
			// In sensor mode the vertical axis is volts and the horizontal is data; the inputs
			// listener swaps these labels, matching the cache layout of row 2.
			mBtnSetV.setText(getString(R.string.act_xfunc_btn_volt));
			mBtnSetH.setText(getString(R.string.act_xfunc_btn_data));
		}
	};

	/**
	 * Handles click to Button Sesnsor-B
	 */
	private final View.OnClickListener BtnSensorB_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "Sensor B Clicked");
			mDevSel = 1;
			mSetFlg = true;
			mBtnSenA.setTextColor(Color.BLACK);
			mBtnSenB.setTextColor(Color.BLUE);
			mBtnIns.setTextColor(Color.BLACK);
			mBtnSenA.setTypeface(null, Typeface.NORMAL);
			mBtnSenB.setTypeface(null, Typeface.BOLD);
			mBtnIns.setTypeface(null, Typeface.NORMAL);
			mBtnCha0.setText(getString(R.string.act_xfunc_btn_out));
			mBtnCha1.setText(getString(R.string.act_xfunc_btn_sim));
			mBtnSetV.setText(getString(R.string.act_xfunc_btn_volt));
			mBtnSetH.setText(getString(R.string.act_xfunc_btn_data));
		}
	};

	/**
	 * Handles click to Button Inputs
	 */
	private final View.OnClickListener BtnInputs_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Selecting inputs sets mDevSel to 2, which makes updateFields enable the Set-0/Set-1
			// buttons and the horizontal fields.
			Log.i(TAG, "Inputs Clicked");
			mDevSel = 2;
			mSetFlg = true;
			mBtnSenA.setTextColor(Color.BLACK);
			mBtnSenB.setTextColor(Color.BLACK);
			mBtnIns.setTextColor(Color.BLUE);
			mBtnSenA.setTypeface(null, Typeface.NORMAL);
			mBtnSenB.setTypeface(null, Typeface.NORMAL);
			mBtnIns.setTypeface(null, Typeface.BOLD);
			mBtnCha0.setText(getString(R.string.act_xfunc_btn_tps));
			mBtnCha1.setText(getString(R.string.act_xfunc_btn_ext));
			mBtnSetV.setText(getString(R.string.act_xfunc_btn_data));
			mBtnSetH.setText(getString(R.string.act_xfunc_btn_volt));
		}
	};

	/**
	 * Handles click to Button Channel0
	 */
	private final View.OnClickListener BtnChannel0_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Channel changes also raise mSetFlg so the edit boxes switch to this channel's cached
			// slot on the next packet.
			Log.i(TAG, "Channel 0 Clicked");
			mChaSel = 0;
			mSetFlg = true;
			mBtnCha0.setTextColor(Color.BLUE);
			mBtnCha1.setTextColor(Color.BLACK);
			mBtnCha0.setTypeface(null, Typeface.BOLD);
			mBtnCha1.setTypeface(null, Typeface.NORMAL);
		}
	};

	/**
	 * Handles click to Button Channel1
	 */
	private final View.OnClickListener BtnChannel1_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "Channel 1 Clicked");
			mChaSel = 1;
			mSetFlg = true;
			mBtnCha0.setTextColor(Color.BLACK);
			mBtnCha1.setTextColor(Color.BLUE);
			mBtnCha0.setTypeface(null, Typeface.NORMAL);
			mBtnCha1.setTypeface(null, Typeface.BOLD);
		}
	};

	/**
	 * Handles click to Set-Vert Button
	 */
	private final View.OnClickListener BtnSetVert_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String smx;

			// send lsuv/aind with both values scaled by the vertical conversion factor
			if (mDevSel < 2) {
				// ValVert0 and ValVert1 re-read the boxes at click time, so text typed without
				// Enter is still used. Each quotient rounds to the nearest step, so 4849.9999
				// becomes 4850; %04d pads to four digits.
				smx = String.format("lsuv %d %d %04d %04d", mDevSel, mChaSel, (int) Math.round(ValVert0() / mCvtVert), (int) Math.round(ValVert1() / mCvtVert));
			} else {
				smx = String.format("aind %d %04d %04d", mChaSel, (int) Math.round(ValVert0() / mCvtVert), (int) Math.round(ValVert1() / mCvtVert));
			}
			Log.i(TAG, String.format("Set-Vert Clicked : %s ", smx));
			// While bCmdF is set, the built command is only shown in a toast and "eclx" is sent in
			// its place.
			if (bCmdF) {
				Toast.makeText(getApplicationContext(), smx, Toast.LENGTH_LONG).show();
				mService.commandDevice("eclx");
			} else
				mService.commandDevice(smx);
		}
	};

	/**
	 * Handles click to Set-Horz Button
	 */
	private final View.OnClickListener BtnSetHorz_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String smx;

			// send lsud/ainv with both values scaled by the horizontal conversion factor
			if (mDevSel < 2) {
				// Same path as Set-Vert but with the horizontal boxes and factor, sending lsud to
				// a sensor or ainv to an input channel.
				smx = String.format("lsud %d %d %04d %04d", mDevSel, mChaSel, (int) Math.round(ValHorz0() / mCvtHorz), (int) Math.round(ValHorz1() / mCvtHorz));
			} else {
				smx = String.format("ainv %d %04d %04d", mChaSel, (int) Math.round(ValHorz0() / mCvtHorz), (int) Math.round(ValHorz1() / mCvtHorz));
			}
			Log.i(TAG, String.format("Set-Horz Clicked : %s ", smx));
			if (bCmdF) {
				Toast.makeText(getApplicationContext(), smx, Toast.LENGTH_LONG).show();
				mService.commandDevice("eclx");
			} else
				mService.commandDevice(smx);
		}
	};

	/**
	 * Handles click to Set-0 Button
	 */
	private final View.OnClickListener BtnSet0_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// send: ains <channel> 0; the button is enabled only when inputs
			// are selected
			String smx;

			// Carries only the channel and a fixed 0, since these buttons belong to inputs mode,
			// where no device index is sent.
			smx = String.format("ains %d 0", mChaSel);
			Log.i(TAG, String.format("Set-0 Clicked : %s ", smx));
			if (bCmdF) {
				Toast.makeText(getApplicationContext(), smx, Toast.LENGTH_LONG).show();
				mService.commandDevice("eclx");
			} else
				mService.commandDevice(smx);
		}
	};

	/**
	 * Handles click to Set-1 Button
	 */
	private final View.OnClickListener BtnSet1_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String smx;

			// send: ains <channel> 1; the button is enabled only when inputs
			// are selected
			smx = String.format("ains %d 1", mChaSel);
			Log.i(TAG, String.format("Set-1 Clicked : %s ", smx));
			if (bCmdF) {
				Toast.makeText(getApplicationContext(), smx, Toast.LENGTH_LONG).show();
				mService.commandDevice("eclx");
			} else
				mService.commandDevice(smx);
		}
	};

	/**
	 * Handles click to Edit-Vert0 Region
	 */
	private final View.OnKeyListener EditVert0Listener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the Enter key-up is consumed, storing the parsed value in the cache; Enter
			// key-down and all other keys return false so the EditText handles them. The log line
			// runs for every key event.
			boolean bVal = true;
			Log.i(TAG, "Vert-0 Clicked");
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// The return value is ignored; the call stores the parsed value and rewrites
					// the box with 0 if the text is empty or not a number.
					ValVert0();
				} else
					bVal = false;
			} else
				bVal = false;
			return bVal;
		}
	};

	/**
	 * Handles click to Edit-Vert1 Region
	 */
	private final View.OnKeyListener EditVert1Listener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean bVal = true;
			Log.i(TAG, "Vert-1 Clicked");
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					ValVert1();
				} else
					bVal = false;
			} else
				bVal = false;
			return bVal;
		}
	};

	/**
	 * Handles click to Edit-Horz0 Region
	 */
	private final View.OnKeyListener EditHorz0Listener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean bVal = true;
			Log.i(TAG, "Horz-0 Clicked");
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					ValHorz0();
				} else
					bVal = false;
			} else
				bVal = false;
			return bVal;
		}
	};

	/**
	 * Handles click to Edit-Horz1 Region
	 */
	private final View.OnKeyListener EditHorz1Listener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean bVal = true;
			Log.i(TAG, "Horz-1 Clicked");
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					ValHorz1();
				} else
					bVal = false;
			} else
				bVal = false;
			return bVal;
		}
	};

	/** ********************************************************************* */

	private final int[] mDisa = new int[1];
	/**
	 * Each one-element array is passed to a confirmation dialog and read back by the matching
	 * dismiss listener through its first element.
	 */
	private final int[] mStop = new int[1];
	private final int[] mLost = new int[1];

	DialogInterface.OnDismissListener DisaDlg = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			// Only a value of 1 acts, and it is reset to 0 so each confirmation sends "pkge 0" and
			// returns the service to text mode just once.
			dialog.dismiss();
			//------------------------------------
			String msg = String.format("flg-disa %d", mDisa[0]);
			Log.i(TAG, msg);
			if (mDisa[0] == Dialog23.eLeft) {
				mDisa[0] = 0;
				mService.commandDevice("pkge 0");
				mService.setModeText();
			}
		}
	};

	DialogInterface.OnDismissListener StopDlg = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
			//------------------------------------
			String msg = String.format("flg-stop %d", mStop[0]);
			Log.i(TAG, msg);
			// Stop sends "run 0" only for a value of 1, resetting it first so the command goes
			// once per confirmation.
			if (mStop[0] == Dialog23.eLeft) {
				mStop[0] = 0;
				mService.commandDevice("run 0");
			}
		}
	};

	DialogInterface.OnDismissListener LostDlg = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			// The activity always finishes after this dialog, and the last setResult wins. A value
			// of 2 yields 0xc000 | 0x8000 = 0xc000; any other value yields 0x8000.
			dialog.dismiss();
			//------------------------------------
			String msg = String.format("flg-lost %d", mLost[0]);
			Log.i(TAG, msg);
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			int code = 0;
			if (mLost[0] == Dialog23.eRight) {
				code |= cBtExit;
				setResult(code);
			}
			code |= cBtLoss;
			setResult(code);
			finish();
		}
	};

	/** ********************************************************************* */

	private void SetEdit() {
		// Copies the cached slot for the current device and channel into the boxes, with a decimal
		// point in any locale so that the Val methods parse them; the horizontal boxes are blanked
		// when horizontal editing is disabled.
		mEditVert0.setText(String.format(Locale.US, mVertForm, mValVert0[mDevSel][mChaSel]));
		mEditVert1.setText(String.format(Locale.US, mVertForm, mValVert1[mDevSel][mChaSel]));
		if (mEna0Flg == true) {
			mEditHorz0.setText(String.format(Locale.US, mHorzForm, mValHorz0[mDevSel][mChaSel]));
			mEditHorz1.setText(String.format(Locale.US, mHorzForm, mValHorz1[mDevSel][mChaSel]));
		} else {
			mEditHorz0.setText("");
			mEditHorz1.setText("");
		}
	}

	/**
	 * Sensor mode takes the fuel factor, unit, format and range text from the tables by mFuelIdx
	 * and mRangeIdx, and scales volts by 0.001 with three decimals. Inputs mode takes the vertical
	 * factor and format by mChaSel and leaves the fuel strings unchanged.
	 */
	void SetGlob() {
		if (mDevSel < 2) {
			mCvtFuel = O2MeterCvts.cCvtFuel[mFuelIdx];
			mCvtVert = 0.001;
			mCvtHorz = mCvtFuel;
			mFuelStr = O2MeterCvts.cFuelStr[mFuelIdx];
			mFuelForm = O2MeterCvts.cFuelForm[mFuelIdx];
			mRangeStr = O2MeterCvts.cRangeStr[mRangeIdx];
			mHorzForm = mFuelForm;
			mVertForm = "%1.3f";
		} else {
			mCvtVert = O2MeterCvts.cCvtIns[mChaSel];
			mCvtHorz = 0.001;
			mVertForm = O2MeterCvts.cVertForm[mChaSel];
			mHorzForm = "%1.3f";
		}
	}

	/**
	 * Chooses a picture from the mode, the channel and, for sensors, whether Dat0 < Dat1. For
	 * example, sensor channel 0 with Dat0 2.0 and Dat1 5.0 selects 1 (pict1a). Inputs mode ignores
	 * the data order.
	 */
	private void ImageSel() {
		if (mDevSel < 2) {
			if (mChaSel == 0) {
				if (mDataOut.Dat0 < mDataOut.Dat1) {
					if (mImgSel != 1) {
						mImgSel = 1;
						mImage.setImageResource(R.drawable.pict1a);
					}
				} else {
					if (mImgSel != 2) {
						mImgSel = 2;
						mImage.setImageResource(R.drawable.pict2a);
					}
				}
			} else {
				if (mDataOut.Dat0 < mDataOut.Dat1) {
					if (mImgSel != 3) {
						mImgSel = 3;
						mImage.setImageResource(R.drawable.pict2);
					}
				} else {
					if (mImgSel != 4) {
						mImgSel = 4;
						mImage.setImageResource(R.drawable.pict1);
					}
				}
			}
		} else {
			if (mChaSel == 0) {
				if (mImgSel != 5) {
					mImgSel = 5;
					mImage.setImageResource(R.drawable.pict1);
				}
			} else {
				if (mImgSel != 7) {
					mImgSel = 7;
				mImage.setImageResource(R.drawable.pict1a);
				}
			}
		}
	}

	/**
	 * Fills all six slots from one packet with the same scaling that updateFields displays; it
	 * uses the mFuelIdx just copied from the packet, so it must run after that copy.
	 */
	private void InitEdit(O2MeterData data) {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 2; j++) {
				if (i < 2) {
					mValVert0[i][j] = data.VoutMin[i][j] * 0.001;
					mValVert1[i][j] = data.VoutMax[i][j] * 0.001;
					mValHorz0[i][j] = data.DoutDat0[i][j] * O2MeterCvts.cCvtFuel[mFuelIdx];
					mValHorz1[i][j] = data.DoutDat1[i][j] * O2MeterCvts.cCvtFuel[mFuelIdx];
				} else {
					mValVert0[2][j] = data.DinsDat0[j] * O2MeterCvts.cCvtIns[j];
					mValVert1[2][j] = data.DinsDat1[j] * O2MeterCvts.cCvtIns[j];
					mValHorz0[2][j] = data.VinsMin[j] * 0.001;
					mValHorz1[2][j] = data.VinsMax[j] * 0.001;
				}
			}
		}
	}

	/**
	 * Runs once per data packet: refresh indexes and factors, apply enable changes, write the
	 * readings and limits for the current selection, then seed or reload the edits, update the
	 * picture and retitle the menu item.
	 */
	private void updateFields(O2MeterData data) {
		String vform = "%1.3f";

		// Indexes are taken from the packet before SetGlob so the factors follow the range and
		// fuel the device reports.
		mRangeIdx = data.RSel;
		mFuelIdx = data.FSel;

		SetGlob();

		// horizontal values are editable for the inputs or for range 4
		mEna0Flg = ((mDevSel >= 2) | (data.RSel == 4));
		// Widgets change only when the state flips. SetEdit then refills or blanks the horizontal
		// boxes; for example, a range change to 4 in sensor mode enables them and shows the cached
		// values.
		if (mEna0Flx != mEna0Flg) {
			mEna0Flx = mEna0Flg;
			if (mEna0Flg == true) {
				mBtnSetH.setEnabled(true);
				mEditHorz0.setEnabled(true);
				mEditHorz1.setEnabled(true);
			} else {
				mBtnSetH.setEnabled(false);
				mEditHorz0.setEnabled(false);
				mEditHorz1.setEnabled(false);
			}
			SetEdit();
		}

		// The Set-0/Set-1 buttons are disabled in sensor mode and enabled only for the inputs
		// (mDevSel 2).
		mEna1Flg = (mDevSel < 2);
		if (mEna1Flx != mEna1Flg) {
			mEna1Flx = mEna1Flg;
			if (mEna1Flg == true) {
				mBtnSetD0.setEnabled(false);
				mBtnSetD1.setEnabled(false);
			} else {
				mBtnSetD0.setEnabled(true);
				mBtnSetD1.setEnabled(true);
			}
		}

		if (mDevSel < 2) {
			mTxtUnits.setText(mFuelStr);
			mTxtRange.setText(mRangeStr);
			// Raw output volts are scaled by 0.001; for example, a VoutMin of 500 shows as 0.500.
			double val0 = data.VoutMin[mDevSel][mChaSel] * 0.001;
			double val1 = data.VoutMax[mDevSel][mChaSel] * 0.001;
			mFuelOut.Min = val0;
			mFuelOut.Max = val1;
			mTxtValV0.setText(String.format(vform, val0));
			mTxtValV1.setText(String.format(vform, val1));
			// When the endpoints run downward, the limit labels swap, so Lim0 shows Max. For
			// example, val0 4.5 and val1 0.5 put the Max limit beside val0.
			if (val0 < val1) {
				mTxtLimV0.setText(String.format(vform, O2MeterCvts.cVlimFuel[mChaSel].Min));
				mTxtLimV1.setText(String.format(vform, O2MeterCvts.cVlimFuel[mChaSel].Max));
			} else {
				mTxtLimV0.setText(String.format(vform, O2MeterCvts.cVlimFuel[mChaSel].Max));
				mTxtLimV1.setText(String.format(vform, O2MeterCvts.cVlimFuel[mChaSel].Min));
			}

			val0 = data.DoutDat0[mDevSel][mChaSel] * mCvtFuel;
			val1 = data.DoutDat1[mDevSel][mChaSel] * mCvtFuel;
			mDataOut.Dat0 = val0;
			mDataOut.Dat1 = val1;
			mTxtValH0.setText(String.format(mFuelForm, val0));
			mTxtValH1.setText(String.format(mFuelForm, val1));
			if (val0 < val1) {
				// Range limits go through O2MeterCvts.Xlt with mFuelIdx before being formatted in
				// the fuel format.
				mTxtLimH0.setText(String.format(mFuelForm, O2MeterCvts.Xlt(O2MeterCvts.cDlimFuel[mRangeIdx].Dat0, mFuelIdx)));
				mTxtLimH1.setText(String.format(mFuelForm, O2MeterCvts.Xlt(O2MeterCvts.cDlimFuel[mRangeIdx].Dat1, mFuelIdx)));
			} else {
				mTxtLimH0.setText(String.format(mFuelForm, O2MeterCvts.Xlt(O2MeterCvts.cDlimFuel[mRangeIdx].Dat1, mFuelIdx)));
				mTxtLimH1.setText(String.format(mFuelForm, O2MeterCvts.Xlt(O2MeterCvts.cDlimFuel[mRangeIdx].Dat0, mFuelIdx)));
			}
			val0 = data.Data[mDevSel] * mCvtFuel;
			mTxtValH.setText(String.format(mFuelForm, val0));

			// The live vertical value is AOut on channel 0 and ASim on channel 1, scaled by 0.001.
			val0 = ((mChaSel == 0) ? data.AOut[mDevSel] : data.ASim[mDevSel]) * mCvtVert;
			mTxtValV.setText(String.format(vform, val0));
		} else {
			// In inputs mode the vertical axis is input data scaled by the per-channel factor, and
			// the horizontal axis is volts scaled by 0.001.
			double val0 = data.DinsDat0[mChaSel] * mCvtVert;
			double val1 = data.DinsDat1[mChaSel] * mCvtVert;
			mDataIns.Dat0 = val0;
			mDataIns.Dat1 = val1;
			mTxtValV0.setText(String.format(mVertForm, val0));
			mTxtValV1.setText(String.format(mVertForm, val1));
			if (val0 < val1) {
				mTxtLimV0.setText(String.format(mVertForm, O2MeterCvts.cDlimIns[mChaSel].Dat0));
				mTxtLimV1.setText(String.format(mVertForm, O2MeterCvts.cDlimIns[mChaSel].Dat1));
			} else {
				mTxtLimV0.setText(String.format(mVertForm, O2MeterCvts.cDlimIns[mChaSel].Dat1));
				mTxtLimV1.setText(String.format(mVertForm, O2MeterCvts.cDlimIns[mChaSel].Dat0));
			}
			val0 = data.VinsMin[mChaSel] * 0.001;
			val1 = data.VinsMax[mChaSel] * 0.001;
			mTxtValH0.setText(String.format(vform, val0));
			mTxtValH1.setText(String.format(vform, val1));
			if (val0 < val1) {
				mTxtLimH0.setText(String.format(vform, O2MeterCvts.cVlimIns[mChaSel].Min));
				mTxtLimH1.setText(String.format(vform, O2MeterCvts.cVlimIns[mChaSel].Max));
			} else {
				mTxtLimH0.setText(String.format(vform, O2MeterCvts.cVlimIns[mChaSel].Max));
				mTxtLimH1.setText(String.format(vform, O2MeterCvts.cVlimIns[mChaSel].Min));
			}
			// Channel 0 shows Tpv/Tps with the "percent" unit, and channel 1 shows Exv/Ext with
			// "ext units".
			if (mChaSel == 0) {
				mTxtUnits.setText("percent");
				val0 = data.Tpv * 0.001;
				mTxtValH.setText(String.format(vform, val0));
				val0 = data.Tps * mCvtVert;
				mTxtValV.setText(String.format(mVertForm, val0));
			} else {
				mTxtUnits.setText("ext units");
				val0 = data.Exv * 0.001;
				mTxtValH.setText(String.format(vform, val0));
				val0 = data.Ext * mCvtVert;
				mTxtValV.setText(String.format(mVertForm, val0));
			}
			mTxtRange.setText("");
		}
		// Both flags start true, so the first packet seeds the cache before SetEdit shows it, and
		// the boxes show device values rather than zeros.
		if (mIniFlg == true) {
			mIniFlg = false;
			InitEdit(data);
		}
		if (mSetFlg == true) {
			mSetFlg = false;
			SetEdit();
		}
		// Runs after mDataOut is refreshed, so the sensor picture follows this packet's endpoint
		// order.
		ImageSel();

		if (mMenuCmd != null) {
			// The low seven bits give the number, and bit 0x80 adds ", err". For example, Cmx 0x85
			// shows "cmd 5, err".
			mMenuCmd.setTitle(String.format("cmd %d%s", data.Cmx & 0x7f, (data.Cmx & 0x80) != 0?", err":""));
		}

	}

	/**
	 * Reads the first vertical box into the cache slot for the current selection and returns it;
	 * the Set buttons and the Enter key both call it.
	 */
	private double ValVert0() {
		String text = mEditVert0.getText().toString();
		// Empty text is first replaced by a formatted zero, which is then parsed; unparsable text
		// stores 0 and rewrites the box.
		if ((text == null) || (text.isEmpty() == true))
			mEditVert0.setText(String.format(mVertForm, mValVert0[mDevSel][mChaSel] = 0.0));
		try {
			mValVert0[mDevSel][mChaSel] = Double.parseDouble(mEditVert0.getText().toString());
		} catch (NumberFormatException nfe) {
			mEditVert0.setText(String.format(mVertForm, mValVert0[mDevSel][mChaSel] = 0.0));
		}
		return mValVert0[mDevSel][mChaSel];
	}

	/**
	 * Same steps as ValVert0 for the second vertical endpoint, using mVertForm for any zero it
	 * writes back.
	 */
	private double ValVert1() {
		String text = mEditVert1.getText().toString();
		if ((text == null) || (text.isEmpty() == true))
			mEditVert1.setText(String.format(mVertForm, mValVert1[mDevSel][mChaSel] = 0.0));
		try {
			mValVert1[mDevSel][mChaSel] = Double.parseDouble(mEditVert1.getText().toString());
		} catch (NumberFormatException nfe) {
			mEditVert1.setText(String.format(mVertForm, mValVert1[mDevSel][mChaSel] = 0.0));
		}
		return mValVert1[mDevSel][mChaSel];
	}

	/**
	 * Same steps for the first horizontal endpoint, but zeros are written back with mHorzForm, the
	 * fuel format in sensor mode or three decimals for inputs.
	 */
	private double ValHorz0() {
		String text = mEditHorz0.getText().toString();
		if ((text == null) || (text.isEmpty() == true))
			mEditHorz0.setText(String.format(mHorzForm, mValHorz0[mDevSel][mChaSel] = 0.0));
		try {
			mValHorz0[mDevSel][mChaSel] = Double.parseDouble(mEditHorz0.getText().toString());
		} catch (NumberFormatException nfe) {
			mEditHorz0.setText(String.format(mHorzForm, mValHorz0[mDevSel][mChaSel] = 0.0));
		}
		return mValHorz0[mDevSel][mChaSel];
	}

	/**
	 * Same steps for the second horizontal endpoint; the returned cache value is what
	 * BtnSetHorz_Listener divides by mCvtHorz.
	 */
	private double ValHorz1() {
		String text = mEditHorz1.getText().toString();
		if ((text == null) || (text.isEmpty() == true))
			mEditHorz1.setText(String.format(mHorzForm, mValHorz1[mDevSel][mChaSel] = 0.0));
		try {
			mValHorz1[mDevSel][mChaSel] = Double.parseDouble(mEditHorz1.getText().toString());
		} catch (NumberFormatException nfe) {
			mEditHorz1.setText(String.format(mHorzForm, mValHorz1[mDevSel][mChaSel] = 0.0));
		}
		return mValHorz1[mDevSel][mChaSel];
	}

	/**
	 * On connection loss it shows a reconnect/exit dialog with mLost; LostDlg then finishes the
	 * activity with a result code.
	 */
	@Override
	protected void onBtLoss(Message msg) {
		// Callback for connection losses
		Dialog23.Dlg(mContext, mLost, null, 
				getString(R.string.bt_loss_msg), 
				getString(R.string.bt_loss_recon), 
				getString(R.string.bt_loss_exit), 
				LostDlg);
	}

	@Override
	protected void onData(Message msg) {
		// Callback for receipt of data
		Log.i(TAG, "onData");
		// Payloads that are not O2MeterData, including null, are ignored.
		if (msg.obj instanceof O2MeterData) {
			updateFields((O2MeterData) msg.obj);
		}
	}

	@Override
	protected void onConsole(Message msg) {
		// Only String payloads reach the console, each appended and followed by a scroll to the
		// bottom.
		Log.i(TAG, "onConsole");
		// Callback on each receipt of a console message
		if (msg.obj instanceof String) {
			updateConsole((String) msg.obj);
		}
	}
	
	protected void onOnLineS() {
		// Callback for a successful connection: subscribe for logging
		mService.subscribeLogging();
	}
}
