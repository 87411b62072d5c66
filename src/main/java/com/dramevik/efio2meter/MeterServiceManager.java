/*
 * Client side of a bound MeterService. register() binds, and each request is wrapped in a Message
 * carrying a MeterService.REQ_* code, then sent through a Messenger built from the service's
 * binder. When the connection arrives, MeterServiceConnection creates that messenger and sends
 * REQ_REGISTER_LISTENER with the responder Messenger as replyTo. It then posts STATUS_ONLINE to
 * the status handler. Before that, and after the service disconnects, every request is silently
 * dropped. Service replies arrive on the responder Handler, while the second handler only receives
 * STATUS_ONLINE and STATUS_OFFLINE.
 */
package com.dramevik.efio2meter;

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

import com.dramevik.efio2meter.service.MeterService;

import java.lang.ref.WeakReference;

public class MeterServiceManager 
{
	private Context mContext;
	private Handler mHandler;
    private Messenger mResponder;
	private Messenger mService;
	private MeterServiceConnection mConnection;
	/**
	 * mBound records whether bindService was called, so register and unregister act once each;
	 * mConnected is true only between the connect and disconnect callbacks.
	 */
	private boolean mBound;
	private boolean mConnected;

    /**
     * Values of Message.what posted to the status handler.
     */
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_OFFLINE = 2;
	
	/**
	 * The responder is wrapped in a Messenger so the service can reply across the binder through
	 * replyTo.
	 */
	public MeterServiceManager(Context context, Handler responder, Handler handler)
	{
		mContext = context;
		mHandler = handler;
        mResponder = new Messenger(responder);
		mConnection = new MeterServiceConnection(this);
		mBound = false;
		mConnected = false;
	}

	/**
	 * A started service keeps running until stopped, independent of binding, so it outlives
	 * unregister; stop ends it.
	 */
	public static void start(Context context)
	{
		context.startService(new Intent(context, MeterService.class));
	}

	public static void stop(Context context)
	{
		context.stopService(new Intent(context, MeterService.class));
	}

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; calls while already bound are
     * ignored.
     */
    public void register()
    {
        if(mBound == false) {
            mBound = true;
            mContext.bindService(new Intent(mContext, MeterService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unregister()
    {
        if(mBound) {
            mBound = false;

            // The listener is unregistered while the binding still exists, before unbindService.
            if(mService != null)
                doUnregisterHandler();

            mContext.unbindService(mConnection);
        }
    }

    /**
     * replyTo tells the service which listener to suspend; resumeUpdates does the same for
     * resuming.
     */
    public void suspendUpdates()
    {
        Message msg = Message.obtain(null, MeterService.REQ_SUSPEND_LISTENER);

        msg.replyTo = mResponder;
        doMessageService(msg);
    }

    public void resumeUpdates()
    {
        Message msg = Message.obtain(null, MeterService.REQ_RESUME_LISTENER);

        msg.replyTo = mResponder;
        doMessageService(msg);
    }

    public void attachDevice(BluetoothDevice device)
    {
        // The device travels as the message obj.
        doMessageService(Message.obtain(null, MeterService.REQ_DEVICE_ATTACH, device));
    }

    public void detachDevice()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_DEVICE_DETACH));
    }

    public void connectDevice()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_DEVICE_CONNECT));
    }

    public void disconnectDevice()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_DEVICE_DISCONNECT));
    }

    /**
     * The command string travels as the message obj.
     */
    public void commandDevice(String cmd)
    {
        doMessageService(Message.obtain(null, MeterService.REQ_DEVICE_COMMAND, cmd));
    }

    public void setModeText()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_MODE_TEXT));
    }

    public void setModeData()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_MODE_DATA));
    }

    /**
     * replyTo names the Messenger that should receive log updates.
     */
    public void subscribeLogging()
    {
        Message msg = Message.obtain(null, MeterService.REQ_LOG_SUBSCRIBE);

        msg.replyTo = mResponder;
        doMessageService(msg);
    }

    public void unsubscribeLogging()
    {
        Message msg = Message.obtain(null, MeterService.REQ_LOG_UNSUBSCRIBE);

        msg.replyTo = mResponder;
        doMessageService(msg);
    }

    public void clearLog()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_LOG_CLEAR));
    }

    public void refreshLog()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_LOG_REFRESH));
    }

    public void messageLog(String text)
    {
        doMessageService(Message.obtain(null, MeterService.REQ_LOG_MESSAGE, text));
    }

    /**
     * The file name travels as the message obj.
     */
    public void newLogFile(String name)
    {
        doMessageService(Message.obtain(null, MeterService.REQ_LOGFILE_NEW, name));
    }

    public void openLogFile(String name)
    {
        doMessageService(Message.obtain(null, MeterService.REQ_LOGFILE_OPEN, name));
    }

    public void closeLogFile()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_LOGFILE_CLOSE));
    }

    public void startLogFile()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_LOGFILE_START));
    }

    public void stopLogFile()
    {
        doMessageService(Message.obtain(null, MeterService.REQ_LOGFILE_STOP));
    }

	private void doCreateServiceMessenger(IBinder binder) 
	{
		mService = new Messenger(binder);
		mConnected = true;
	}
	
    private void doDestroyServiceMessenger()
    {
    	mService = null;
    	mConnected = false;
    }
    
    private void doRegisterHandler()
    {
        Message msg = Message.obtain(null, MeterService.REQ_REGISTER_LISTENER);

		msg.replyTo = mResponder;
    	doMessageService(msg);
    }
    
    private void doUnregisterHandler() 
    {
        Message msg = Message.obtain(null, MeterService.REQ_UNREGISTER_LISTENER);

    	msg.replyTo = mResponder;
    	doMessageService(msg);
    }
    
    /**
     * Sends only while connected. A RemoteException is caught and ignored, so callers never learn
     * that a request was lost.
     */
    private void doMessageService(Message msg)
    {
		try {
			if(mConnected)
				mService.send(msg);
		} catch (RemoteException e) { }
    }
    
    private void notifyOnline()
    {
    	if(mHandler != null)
    		mHandler.obtainMessage(STATUS_ONLINE).sendToTarget();
    }

    private void notifyOffline()
    {
    	if(mHandler != null)
    		mHandler.obtainMessage(STATUS_OFFLINE).sendToTarget();
    }
    
	/**
	 * Static and holding only a weak reference, so this connection object, kept by the system
	 * while bound, does not by itself keep the manager reachable.
	 */
	static class MeterServiceConnection implements ServiceConnection 
	{
		WeakReference<MeterServiceManager> mParent;
		
	    public MeterServiceConnection(MeterServiceManager parent) 
	    {
	    	mParent = new WeakReference<>(parent);
	    }
	    
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) 
	    {
	    	MeterServiceManager manager = mParent.get();

	    	// The messenger must exist and mConnected be true before registering, because
	    	// doMessageService drops messages otherwise.
	    	manager.doCreateServiceMessenger(binder);
	    	manager.doRegisterHandler();
	    	manager.notifyOnline();
	    }
	    
	    @Override
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	MeterServiceManager manager = mParent.get();

	    	// Clearing the messenger makes later requests no-ops until the service connects again.
	    	manager.doDestroyServiceMessenger();
	    	manager.notifyOffline();
	    }
	}


}
