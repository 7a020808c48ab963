/*
 * A lazy process-wide singleton built on the application context. Construction runs initialize,
 * which fetches the system BluetoothManager and then its adapter. Scans, connect and disconnect go
 * through these. Callers set the write characteristic after service discovery, and
 * writeValueByByte sends frames through it and the current GATT. Without Bluetooth the adapter
 * stays null, and the guarded methods return false, return null or do nothing.
 */
package com.vellenia.imotornew.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.UUID;

/**
 * The one holder of Android's BluetoothManager, BluetoothAdapter and the BluetoothGatt of the
 * connected device, shared by BLeService and the activities.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService {
    /** Client Characteristic Configuration: the device notifies once it is written. */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static BluetoothLeService instance;

    private final Context context;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mBluetoothGattService;
    private BluetoothGattCharacteristic mNotifyCharacteristicREAD;
    private BluetoothGattCharacteristic mNotifyCharacteristicWRITE;
    /** 48 disconnected, 50 services ready */
    private int mConnectionState;

    /**
     * Runs initialize once. If the device has no Bluetooth, mBluetoothAdapter stays null and a
     * later initialize call can retry.
     */
    private BluetoothLeService(Context context) {
        this.context = context;
        initialize();
    }

    public static synchronized BluetoothLeService getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from pinning whichever Activity
            // asked first.
            instance = new BluetoothLeService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Safe to repeat: it fills only the fields still null and reports whether an adapter is
     * available.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        // The adapter can only be read once the manager exists.
        if (mBluetoothAdapter == null && mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Does nothing without an adapter. The same callback object must later go to stopLEScanDevice,
     * because stopLeScan matches the scan by callback.
     */
    public void startLEScanDevice(BluetoothAdapter.LeScanCallback callback) {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(callback);
        }
    }

    public void stopLEScanDevice(BluetoothAdapter.LeScanCallback callback) {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    /**
     * Closes any earlier GATT and opens a new one to the address; the result comes to the
     * callback.
     */
    public boolean connect(String address, BluetoothGattCallback callback) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // The previous GATT is closed first, so only one client is ever open and the old callback
        // stops receiving events.
        closeBluetoothGatt();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct, immediate connection attempt instead of waiting in
        // the background for the device to appear.
        mBluetoothGatt = device.connectGatt(context, false, callback);
        // True means only that the attempt started; success or failure arrives later in the
        // callback's onConnectionStateChange.
        return mBluetoothGatt != null;
    }

    /** Drops the link but keeps the GATT, so a reconnect can follow. */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * close releases the client for good. Nulling the field makes writes return false and
     * getBluetoothGatt return null until the next connect.
     */
    public void closeBluetoothGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public BluetoothGattService getBluetoothGattService(String uuid) {
        // Null before a connection. Services are only present after discovery has completed, and a
        // malformed UUID string throws.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID.fromString(uuid));
    }

    public void setBluetoothGattService(BluetoothGattService service) {
        mBluetoothGattService = service;
    }

    /**
     * Requires a current GATT. The local flag alone only routes notifications to the callback;
     * writing the Client Characteristic Configuration descriptor is what makes the device send
     * them.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void setmNotifyCharacteristicREAD(BluetoothGattCharacteristic characteristic) {
        mNotifyCharacteristicREAD = characteristic;
    }

    public void setmNotifyCharacteristicWRITE(BluetoothGattCharacteristic characteristic) {
        mNotifyCharacteristicWRITE = characteristic;
    }

    public void setConnectionState(int state) {
        mConnectionState = state;
    }

    /** Writes the frame to the F002 characteristic; false while none is connected. */
    public boolean writeValueByByte(byte[] value) {
        // Fails fast when nothing is connected, the write characteristic has not been set yet, or
        // there is no frame.
        if (mBluetoothGatt == null || mNotifyCharacteristicWRITE == null || value == null) {
            return false;
        }
        mNotifyCharacteristicWRITE.setValue(value);
        // The value is staged on the characteristic, then queued. Android returns false if it
        // cannot start the write, for example while another GATT operation is still pending.
        return mBluetoothGatt.writeCharacteristic(mNotifyCharacteristicWRITE);
    }

    /** The GATT devices Android reports connected; null without Bluetooth. */
    public List<BluetoothDevice> getConnectedDevices() {
        return mBluetoothManager == null ? null : mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }
}
