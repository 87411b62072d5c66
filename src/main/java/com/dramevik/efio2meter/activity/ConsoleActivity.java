/*
 * Gives an interactive text console to the meter. Typed lines and fixed menu actions go to the
 * device through mService.commandDevice. Console text from the service is appended to a
 * ConsoleOutputView inside a ConsoleScrollView, and each append posts a scroll to the bottom. Data
 * messages retitle the command menu item. The lifecycle overrides call the base version first and
 * then the matching *0 hook. A Bluetooth-loss message opens a dialog, and when it is dismissed the
 * activity sets a result code and finishes.
 */
package com.dramevik.efio2meter.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.view.ConsoleOutputView;
import com.dramevik.efio2meter.view.ConsoleScrollView;
import com.dramevik.o2meter.O2MeterData;

import java.util.Locale;

public class ConsoleActivity extends BaseActivity {

    private static final String TAG = "ConsoleActivity";

    /**
     * This is a one-element array so it can be handed to Dialog23.Dlg while LostDlg reads element
     * 0 once the dialog is dismissed.
     */
    private final int[] mLost = new int[1];
	DialogInterface.OnDismissListener LostDlg = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
			String text = String.format("flg-lost %d", mLost[0]);
			Log.i(TAG, text);
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			// If mLost[0] is 2, res becomes 0xc000 and then stays 0xc000 after OR-ing cBtLoss. Any
			// other value gives 0x8000. The second setResult call is the one that takes effect.
			int res = 0;
			if (mLost[0] == Dialog23.eRight) {
				res |= cBtExit;
				setResult(res);
			}
			res |= cBtLoss;
			setResult(res);
			ConsoleActivity.this.finish();
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "Create");
        super.onCreate(savedInstanceState);
        mContext = this;
        initializeComponents();
        // The views are built first so mOutputView and mScrollView exist before any service
        // callback writes to them.
        onCreate0();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onResume() {
    	Log.i(TAG, "Resume");
        super.onResume();
        onResume0();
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
    	// The menu is rebuilt on every prepare, so mMenuCmd is refreshed to point at the current
    	// item that updateFields retitles.
    	menu.clear();
    	getMenuInflater().inflate(R.menu.console_menu, menu);
    	mMenuCmd = menu.findItem(R.id.action_console_cmd);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_console_cmd:
            	Log.i(TAG, "Cmd-Clear Clicked");
            	mService.commandDevice("eclx 1");
                break;
            // Data mode is set before "pkge 1" is sent, while "pkge 0" is sent before text mode is
            // restored. doSend keeps the same order.
            case R.id.action_console_ena:
            	Log.i(TAG, "Enable Clicked");
            	mService.setModeData();
            	mService.commandDevice("pkge 1");
                break;
            case R.id.action_console_disa:
            	Log.i(TAG, "Disable Clicked");
            	mService.commandDevice("pkge 0");
            	mService.setModeText();
                break;
            case R.id.action_console_start:
            	Log.i(TAG, "Start Clicked");
            	mService.commandDevice("run 1");
                break;
            case R.id.action_console_stop:
            	Log.i(TAG, "Stop Clicked");
            	mService.commandDevice("run 0");
                break;
        }
        return true;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    private void initializeComponents() {
    	setContentView(R.layout.activity_console);
    	Display display = getWindowManager().getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
    	// The output view is given the display height in pixels and also listens to the scroll
    	// view's scroll events.
    	mOutputView = new ConsoleOutputView(this, metrics.heightPixels);
    	LinearLayout vLayout = (LinearLayout) findViewById(R.id.activity_console_vertical_layout);
    	vLayout.addView(mOutputView);
    	mScrollView = (ConsoleScrollView) findViewById(R.id.activity_console_scroll);
    	mScrollView.setScrollViewListener(mOutputView);
    	Button sendButton = (Button) findViewById(R.id.activity_console_btn_send);
    	sendButton.setOnClickListener(mButtonSendListener);
    	Button clearButton = (Button) findViewById(R.id.activity_console_btn_clear);
    	clearButton.setOnClickListener(mButtonClearListener);
    	Button copyButton = (Button) findViewById(R.id.activity_console_btn_copy);
    	copyButton.setOnClickListener(mButtonCopyListener);
    	Button rotateButton = (Button) findViewById(R.id.activity_console_btn_rotate);
    	rotateButton.setOnClickListener(mButtonRotateListener);
    	mTxtInput = (EditText) findViewById(R.id.activity_console_txtInput);
    	mTxtInput.setOnKeyListener(mInputTextKeyListener);
    }
    
    private void doSend() {
    	Log.i(TAG, "Send");
    	// The input is trimmed and compared case-insensitively with exactly "pkge 1" or "pkge 0",
    	// so " PKGE 1 " matches but "pkge  1" with two spaces does not. An empty field is still
    	// sent as an empty string.
    	String cmd = mTxtInput.getText().toString().trim();
    	if (cmd.toLowerCase(Locale.getDefault()).equals("pkge 1")) {
        	mService.setModeData();
    	}
		mService.commandDevice(cmd);
    	if (cmd.toLowerCase(Locale.getDefault()).equals("pkge 0")) {
        	mService.setModeText();
    	}
    	mTxtInput.setText("");
    }
    
    private void doClear() {
    	Log.i(TAG, "Clear");
        mService.clearLog();
    	mOutputView.clearAllText();
    	// Posting defers the scroll until the scroll view has processed the cleared content.
    	mScrollView.post(mScrollToTopAction);
    }
    
    private void doCopy() {
    	ClipboardManager cmgr = (ClipboardManager)mContext.getSystemService(CLIPBOARD_SERVICE); 
    	ClipData clip = ClipData.newPlainText("Log Data", mOutputView.getBufferedText());
    	cmgr.setPrimaryClip(clip);
    }
    
    private void doRotate() {
    	OrientationHelper.toggle(this);
    }
    
    /**
     * Null or empty text is ignored. doWrite appends chunks exactly as received, while doWriteLine
     * below adds a newline.
     */
    private void doWrite(String text) {
    	if (null != text && text.length() > 0) {
    		Log.i(TAG, "Write: " + text);
    		mOutputView.appendText(text);
    		mScrollView.post(mScrollToBottomAction);
    	}
    }
    
    private void doWriteLine(String text) {
    	if (null != text && text.length() > 0) {
    		Log.i(TAG, "Write Line: " + text);
    		mOutputView.appendText(text + "\n");
    		mScrollView.post(mScrollToBottomAction);
    	}
    }
    
    public void updateFields(O2MeterData data) {
    	if (mMenuCmd != null) {
    		// The low 7 bits of Cmx give the count and bit 0x80 flags an error, so 0x85 shows "cmd
    		// 5, err" and 0x05 shows "cmd 5". Nothing happens until the menu has been prepared.
    		mMenuCmd.setTitle(String.format("cmd %d%s",	data.Cmx & 0x7f, (data.Cmx & 0x80) != 0 ? ", err" : ""));
        }
    }
    
    private final Runnable mScrollToBottomAction = new Runnable() {
    	@Override
		public void run() {
			// Scroll only once the output is taller than the visible area.
			if (    mOutputView.getViewableHeight() > mScrollView.getHeight()) {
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
	
	private final View.OnClickListener mButtonSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doSend();
		}
	};
	
	private final View.OnClickListener mButtonClearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doClear();
		}
	};
	
	private final View.OnClickListener mButtonCopyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doCopy();
		}
	};
	
	private final View.OnClickListener mButtonRotateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doRotate();
		}
	};
	
	private final View.OnKeyListener mInputTextKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the key-up of Enter sends, so one press sends once; the key-down is returned
			// unconsumed.
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
				doSend();
				return true;
			}
			return false;
		}
	};

	private ConsoleOutputView mOutputView;
	private ConsoleScrollView mScrollView;
	private EditText mTxtInput;
	
	private MenuItem mMenuCmd;

	@Override
	protected void onOnLine(Message msg) {
		doWriteLine(">>> Device Online");
	}

	@Override
	protected void onOffLine(Message msg) {
		doWriteLine(">>> Device Offline");
	}

	@Override
	protected void onBtLoss(Message msg) {
		Dialog23.Dlg(mContext, mLost, null, getString(R.string.bt_loss_msg),
				getString(R.string.bt_loss_recon), getString(R.string.bt_loss_exit), LostDlg);
	}

	@Override
	protected void onData(Message msg) {
		if (msg.obj instanceof O2MeterData) {
			updateFields((O2MeterData) msg.obj);
		}
	}

	@Override
	protected void onConsole(Message msg) {
		if (msg.obj instanceof String) {
			doWrite((String) msg.obj);
		}
	}

	@Override
	protected void onOnLineS() {
		doWriteLine(">>> Service Online");
		// Logging is subscribed only after the service reports it is connected.
		mService.subscribeLogging();
	}

	@Override
	protected void onOffLineS() {
		doWriteLine(">>> Service Offline");
	}
}
