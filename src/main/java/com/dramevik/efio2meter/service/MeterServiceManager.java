/*
 * Binds to MeterService from the client side and turns each public call into a request Message
 * sent through the service's Messenger. Events come back to the responder Handler, which is set as
 * replyTo on listener requests, while the optional handler is told when the binding connects or
 * drops. Requests reach the service only after register has been called and onServiceConnected has
 * run; earlier ones are dropped. On connect the responder is registered as a listener, and
 * unregister removes it before unbinding.
 */
package com.dramevik.efio2meter.service;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;

public class MeterServiceManager {
private static final String TAG = "MeterServiceMgr";

private final Context mContext;
private final Messenger mResponder;
private final Handler mHandler;
private final MeterServiceConnection mConnection;
private boolean mBound;
private boolean mConnected;
private Messenger mService;

/**
 * responder receives service events; handler may be null, and then connection changes go
 * unreported.
 */
public MeterServiceManager(Context context, Handler responder, Handler handler) {
	mContext	= context;
	mHandler	= handler;
	mResponder 	= new Messenger(responder);
	mConnection = new MeterServiceConnection(this);
    mBound		= false;
    mConnected	= false;
	}
	 
/**
 * A started service keeps running after every client unbinds, until stop is called.
 */
public static void  start(Context ctx) {
	ComponentName comp = ctx.startService(new Intent(ctx, MeterService.class));
	Log.i(TAG, "startService : "+comp);
    }

public static void  stop(Context ctx) {
	ctx.stopService(new Intent(ctx, MeterService.class));
    }
        	
public void register() {
	if (!mBound) {
		// Set before binding, so a second call does nothing even while the bind is pending.
		mBound = true;
		boolean ret = mContext.bindService(new Intent(mContext, MeterService.class), mConnection, Context.BIND_AUTO_CREATE);
		Log.i(TAG, "bindService : "+ret);
		}
	}

public void unregister() {
	if (mBound) {
		mBound = false;
		// The listener is removed before unbinding, and only while a service Messenger is present.
		if (mService != null) {
			doUnregisterHandler();
			}
		mContext.unbindService(mConnection);
		}
  	}

public void suspendUpdates() {
	Message msg = Message.obtain(null, MeterService.REQ_SUSPEND_LISTENER);
	msg.replyTo = mResponder;
	doMessageService(msg);
	}

public void resumeUpdates() {
	Message msg = Message.obtain(null, MeterService.REQ_RESUME_LISTENER);
	msg.replyTo = mResponder;
	doMessageService(msg);
	}

public void attachDevice(BluetoothDevice device) {
	// Requests that do not act on a listener leave replyTo unset; the service does not read it for
	// them.
	Message msg = Message.obtain(null, MeterService.REQ_DEVICE_ATTACH,device);
	doMessageService(msg);
	}

public void detachDevice() {
	Message msg = Message.obtain(null, MeterService.REQ_DEVICE_DETACH);
	doMessageService(msg);
	}

public void connectDevice() {
	Message msg = Message.obtain(null, MeterService.REQ_DEVICE_CONNECT);
	doMessageService(msg);
	}

public void disconnectDevice() {
	Message msg = Message.obtain(null, MeterService.REQ_DEVICE_DISCONNECT);
	doMessageService(msg);
	}

public void commandDevice(String cmd) {
	Message msg = Message.obtain(null, MeterService.REQ_DEVICE_COMMAND, cmd);
	doMessageService(msg);
	}

public void setModeText() {
	Message msg = Message.obtain(null, MeterService.REQ_MODE_TEXT);
	doMessageService(msg);
	}

public void setModeData() {
	Message msg = Message.obtain(null, MeterService.REQ_MODE_DATA);
	doMessageService(msg);
	}

public void subscribeLogging() {
	Message msg = Message.obtain(null, MeterService.REQ_LOG_SUBSCRIBE);
	msg.replyTo = mResponder;
	doMessageService(msg);
	}

public void unsubscribeLogging() {
	Message msg = Message.obtain(null, MeterService.REQ_LOG_UNSUBSCRIBE);
	msg.replyTo = mResponder;
	doMessageService(msg);
	}

public void clearLog() {
	Message msg = Message.obtain(null, MeterService.REQ_LOG_CLEAR);
	doMessageService(msg);
	}

public void refreshLog() {
	Message msg = Message.obtain(null, MeterService.REQ_LOG_REFRESH);
	doMessageService(msg);
	}
	
public void messageLog(String msgtxt) {
	Message msg = Message.obtain(null, MeterService.REQ_LOG_MESSAGE, msgtxt);
	doMessageService(msg);
	}

public void newLogFile(String name) {
	Message msg = Message.obtain(null, MeterService.REQ_LOGFILE_NEW, name);
	doMessageService(msg);
	}

public void openLogFile(String name) {
	Message msg = Message.obtain(null, MeterService.REQ_LOGFILE_OPEN, name);
	doMessageService(msg);
	}

public void closeLogFile() {
	Message msg = Message.obtain(null, MeterService.REQ_LOGFILE_CLOSE);
	doMessageService(msg);
	}

public void startLogFile() {
	Message msg = Message.obtain(null, MeterService.REQ_LOGFILE_START);
	doMessageService(msg);
	}

public void stopLogFile() {
	Message msg = Message.obtain(null, MeterService.REQ_LOGFILE_STOP);
	doMessageService(msg);
	}

private void doCreateServiceMessenger(IBinder service) {
	mService = new Messenger(service);
	mConnected = true;
	}

private void doDestroyServiceMessenger() {
	mService = null;
	mConnected = false;
	}

private void doRegisterHandler() {
	Message msg = Message.obtain(null, MeterService.REQ_REGISTER_LISTENER);
	msg.replyTo = mResponder;
	doMessageService(msg);
	}
	
private void doUnregisterHandler() {
	Message msg = Message.obtain(null, MeterService.REQ_UNREGISTER_LISTENER);
	msg.replyTo = mResponder;
	doMessageService(msg);
	}

private void doMessageService(Message msg) {
	try {
		// Requests made while not connected are dropped, and a failed send is ignored, so callers
		// get no feedback.
		if (mConnected) {
			mService.send(msg);
			}
		}
	catch (RemoteException e) {
		}
	}
	
private void notifyConnected() {
	if (mHandler!=null) {
		// The what value is the eServiceMsg ordinal, so the receiving handler must compare against
		// ordinal().
		mHandler.obtainMessage(eServiceMsg.eServiceConnected.ordinal()).sendToTarget();
		}
	}
    
private void notifyDisonnected() {
	if (mHandler!=null) {
		mHandler.obtainMessage(eServiceMsg.eServiceDisconnected.ordinal()).sendToTarget();
		}
	}

static class MeterServiceConnection implements ServiceConnection {
    /**
     * Weak, so the binding does not keep the manager alive.
     */
    WeakReference<MeterServiceManager> mParent;

    public MeterServiceConnection(MeterServiceManager parent) {
    	mParent = new WeakReference<MeterServiceManager>(parent);
    	}

	/**
	 * The Messenger must exist before doRegisterHandler sends, since doMessageService checks
	 * mConnected.
	 */
	public void onServiceConnected(ComponentName className,IBinder service) {
		MeterServiceManager manager = mParent.get();
		manager.doCreateServiceMessenger(service);
		manager.doRegisterHandler();
 		manager.notifyConnected();
		}

	/**
	 * mBound stays true, so a later unregister still unbinds.
	 */
	public void onServiceDisconnected(ComponentName className) {
		MeterServiceManager manager = mParent.get();
		manager.doDestroyServiceMessenger();
		manager.notifyDisonnected();
		}
	}
}
