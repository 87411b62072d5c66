package com.dramevik.efio2meter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Environment;

import com.dramevik.efio2meter.service.MeterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part that Robolectric does not do: the phone's storage, the user's permission grants,
 * Bluetooth switched on, and the service binding (Robolectric neither starts nor binds services).
 */
public final class MeterHost {

    private MeterHost() {}

    /**
     * Mounts external storage, grants BLUETOOTH_CONNECT and BLUETOOTH_SCAN, turns the adapter on,
     * creates the real MeterService and registers its binder for bindService.
     */
    public static MeterService start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeterService service = Robolectric.buildService(MeterService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MeterService.class), service.onBind(null));
        return service;
    }

    /** The meter as the phone's Bluetooth stack knows it, for the stand-in and the scan. */
    public static BluetoothDevice meter(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }
}
