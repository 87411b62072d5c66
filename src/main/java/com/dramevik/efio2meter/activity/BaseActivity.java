/*
 * Shared base for the meter screens that ties a MeterServiceManager and a UI tick to the activity
 * lifecycle. Subclasses call onCreate0, onResume0, onPause0 and onDestroy0 from their own
 * lifecycle overrides to register, resume, suspend and unregister the service link. onResume
 * starts a 100 ms timer that sets tick flags off the UI thread and then runs onUpdTimer on it, and
 * onPause cancels that timer. Service messages reach two handlers that hold weak references and
 * route them to empty hook methods for subclasses to override.
 */
package com.dramevik.efio2meter.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dramevik.efio2meter.service.MeterService;
import com.dramevik.efio2meter.service.MeterServiceManager;
import com.dramevik.efio2meter.service.eServiceMsg;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends Activity {
	
	private static final String TAG = "BaseActivity";
	
	protected Context mContext;

	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Create");
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The other *0 methods dereference mService, which is created only here, so a subclass must
	 * call this before them.
	 */
	protected void onCreate0() {
    	Log.i(TAG, "Create0");
        /*
         * Initialize the Service Communications
         */
        mService = new MeterServiceManager(this, new MessageHandler(this),
				new StatusHandler(this));
        mService.register();
	}
	
	protected void onResume() {
		Log.i(TAG, "Resume");
		super.onResume();
		// A fresh Timer is built on each resume because the one cancelled in onPause cannot be
		// rescheduled; the first tick runs at once, then every 100 ms.
		updTimer = new Timer();
		updTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 0, 100);
	}
	
	protected void onResume0() {
    	Log.i(TAG, "Resume0");
        mService.resumeUpdates();
	}
	
	protected void onPause() {
		Log.i(TAG, "Pause");
		super.onPause();
		if (updTimer != null) {
			updTimer.cancel();
		}
	}
	
	protected void onPause0() {
    	Log.i(TAG, "Pause0");
        mService.suspendUpdates();
	}
	
	protected void onDestroy() {
    	Log.i(TAG, "Destroy");
		super.onDestroy();
	}

	protected void onDestroy0() {
    	Log.i(TAG, "Destroy0");
        mService.unregister();
	}
	
	private int tickCnt;
	/**
	 * Runs on the timer thread. bF500 is true when the count before the increment is a multiple of
	 * 5 (ticks 0, 5, 10…, so about every 500 ms), and mTickCnt counts down to zero and stays
	 * there.
	 */
	private void TimerMethod() {
		bF100 = true;
		bF500 = (tickCnt++ % 5) == 0;
		if (mTickCnt != 0) {
			mTickCnt--;
		}
		runOnUiThread(Timer_Tick);
	}
	
	private Timer updTimer;
	
	private final Runnable Timer_Tick = new Runnable() {
		public void run() {
			onUpdTimer();
		}
	};

	protected void onUpdTimer() {
	}
	
	static class MessageHandler extends Handler {
		WeakReference<BaseActivity> mParent;

		public MessageHandler(BaseActivity parent) {
			mParent = new WeakReference<BaseActivity>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = mParent.get();
			switch (msg.what) {
			case MeterService.EVENT_DEVICE_ONLINE:
				Log.i(TAG, "Msg : Device Online");
				activity.onOnLine(msg);
				break;
			case MeterService.EVENT_DEVICE_OFFLINE:
				Log.i(TAG, "Msg : Device Offline");
				activity.onOffLine(msg);
				break;
			case MeterService.EVENT_DEVICE_BTLOSS:
				Log.i(TAG, "Msg : Device BtLoss");
				activity.onBtLoss(msg);
				break;
			case MeterService.EVENT_DEVICE_DATA:
				activity.onData(msg);
				break;
			case MeterService.EVENT_DEVICE_LOG:
				activity.onConsole(msg);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	static class StatusHandler extends Handler {
		WeakReference<BaseActivity> mParent;

		public StatusHandler(BaseActivity parent) {
			mParent = new WeakReference<BaseActivity>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = mParent.get();
			switch (getMessageEnum(msg)) {
			case eServiceConnected:
				Log.i(TAG, "Stat : Device Online");
				activity.onOnLineS();
				break;
			case eServiceDisconnected:
				Log.i(TAG, "Stat : Device Offline");
				activity.onOffLineS();
				break;
			default:
				super.handleMessage(msg);
			}
		}

        /**
         * Treats msg.what as an enum ordinal. Any index outside values(), negative or too large,
         * throws and falls back to eNone, which lands in the switch's default branch.
         */
        private eServiceMsg getMessageEnum(Message msg) {
            eServiceMsg msgEnum;
            try {
                msgEnum = eServiceMsg.values()[msg.what];
            } catch (Exception e) {
                msgEnum = eServiceMsg.eNone;
            }
			return msgEnum;
        }
	}
	
	protected void onOnLine(Message msg) {}

	protected void onOffLine(Message msg) {}

	protected void onBtLoss(Message msg) {}

	protected void onData(Message msg) {}

	protected void onConsole(Message msg) {}

	protected void onOnLineS() {}

	protected void onOffLineS() {}

	protected MeterServiceManager mService;
	protected BluetoothDevice mDevice;
	protected boolean bCmdF = false;

	protected boolean bF100;
	protected boolean bF500;
	protected int mTickCnt;
	
	/**
	 * Result-code bits that the sub-activities set when the link is lost. cBtExit already contains
	 * the cBtLoss bit, so 0xc000 | 0x8000 stays 0xc000.
	 */
	protected static final int cBtExit = 0xc000;
	protected static final int cBtLoss = 0x8000;

}
