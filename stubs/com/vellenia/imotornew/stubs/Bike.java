package com.vellenia.imotornew.stubs;

import static org.robolectric.Shadows.shadowOf;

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
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the e-bike's controller, a device that can't be had here, on Robolectric's
 * Bluetooth shadows. It advertises to every LE scan the app runs, takes the app's GATT
 * connection with service F001 (F003 notify, F002 write), answers the frames written to F002
 * from its own state and password, and notifies telemetry frames on F003 once a second while the
 * app has notifications on.
 */
public class Bike implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID SERVICE = UUID.fromString("0000F001-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE = UUID.fromString("0000F002-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY = UUID.fromString("0000F003-0000-1000-8000-00805F9B34FB");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final long PERIOD = 1000;

    public final String name;
    public final String mac;
    /** Four hex digits, sent as two bytes. */
    public String password;
    public int errors = 0;
    public int voltageType = 36;
    /** Raw voltage of frame bytes 3–4. */
    public int voltage = 1020;
    /** Frame bytes 5–6; the app's speed is wheel × 288 / speedTime. */
    public int speedTime = 0;
    public int turns = 0;
    public boolean zeroStart = true;
    public boolean turnLight = false;
    public boolean light = false;
    public int mode = 1;
    public int grade = 1;
    public int maxSpeedTime = 0;
    public int wheel = 16;
    public int poles = 30;
    /** How many GATT connections the bike has taken. */
    public int connections = 0;
    /** How many login frames the bike has read. */
    public int logins = 0;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean linked;
    private boolean notifying;

    public Bike(String name, String mac, String password) {
        this.name = name;
        this.mac = mac;
        this.password = password;
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    private static BluetoothAdapter adapter() {
        return manager().getAdapter();
    }

    private static BluetoothManager manager() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /** Starts advertising: once a second, each LE scan callback of the app hears the bike. */
    public void powerOn() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isLinked()) {
                    for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
                        callback.onLeScan(device, -60, advertisement());
                    }
                }
                handler.postDelayed(this, PERIOD);
            }
        });
    }

    private byte[] advertisement() {
        byte[] text = name.getBytes();
        byte[] data = new byte[text.length + 2];
        data[0] = (byte) (text.length + 1);
        data[1] = 0x09; // complete local name
        System.arraycopy(text, 0, data, 2, text.length);
        return data;
    }

    /** Whether the link is up; it ends once the app has closed the GATT that the bike holds. */
    public boolean isLinked() {
        if (linked && shadowOf(gatt).isClosed()) {
            linked = false;
            notifying = false;
            unlist();
        }
        return linked;
    }

    /** Takes the bike off Android's connected GATT devices; other devices stay listed. */
    private void unlist() {
        List<BluetoothDevice> others = new ArrayList<>(manager().getConnectedDevices(BluetoothProfile.GATT));
        others.removeAll(Collections.singleton(device));
        ShadowBluetoothManager.reset();
        for (BluetoothDevice other : others) {
            ((ShadowBluetoothManager) shadowOf(manager())).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, other);
        }
    }

    /** The app opened a GATT to the bike: offer the service and report the link, as a device would. */
    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        isLinked();
        gatt = newGatt;
        app = shadow.getGattCallback();
        notifying = false;
        shadow.setGattCallback(side);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        handler.post(new Runnable() {
            @Override
            public void run() {
                connections++;
                ((ShadowBluetoothManager) shadowOf(manager())).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                shadow.notifyConnection(mac);
            }
        });
    }

    /** The link drops, as when the bike goes out of range for a moment. */
    public void dropLink() {
        unlist();
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /** Sends a telemetry frame at once. */
    public void notifyState() {
        send(frame(0));
    }

    /** The bike's side of the GATT: it sees the app's writes and reports only real link changes. */
    private final BluetoothGattCallback side = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean up = newState == BluetoothProfile.STATE_CONNECTED;
            if (up == linked) {
                return;
            }
            linked = up;
            if (!up) {
                notifying = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            boolean wasNotifying = notifying;
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (notifying && !wasNotifying) {
                handler.removeCallbacks(telemetry);
                handler.postDelayed(telemetry, PERIOD);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (WRITE.equals(characteristic.getUuid())) {
                read(characteristic.getValue().clone());
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }
    };

    private final Runnable telemetry = new Runnable() {
        @Override
        public void run() {
            if (isLinked() && notifying) {
                notifyState();
                handler.postDelayed(this, PERIOD);
            }
        }
    };

    /** Reads a 10-byte frame from the app: BB, bits, type, old password, wheel, poles, new password, XOR. */
    private void read(byte[] f) {
        int xor = 0;
        for (byte b : f) {
            xor ^= b;
        }
        if (f.length != 10 || (f[0] & 0xff) != 0xBB || xor != 0) {
            return;
        }
        boolean passwordRight = String.format("%02X%02X", f[3], f[4]).equalsIgnoreCase(password);
        int result = 0;
        if (f[2] == 0) {
            zeroStart = (f[1] & 0x10) == 0;
            light = (f[1] & 0x04) != 0;
            mode = f[1] & 0x03;
            wheel = f[5] & 0xff;
            poles = f[6] & 0xff;
            return;
        } else if (f[2] == 1) {
            logins++;
            result = passwordRight ? 1 : 2;
        } else if (f[2] == 2) {
            // The app writes each change twice: a repeat of a change already made also succeeds.
            String newPassword = String.format("%02X%02X", f[7], f[8]);
            result = passwordRight || newPassword.equalsIgnoreCase(password) ? 3 : 4;
            password = result == 3 ? newPassword : password;
        }
        final byte[] reply = frame(result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                send(reply);
            }
        });
    }

    /** A 20-byte telemetry frame from the bike's state; byte 18 makes the XOR of bytes 0–18 zero. */
    public byte[] frame(int passwordResult) {
        byte[] f = new byte[20];
        f[0] = (byte) 0xAA;
        f[1] = (byte) errors;
        f[2] = (byte) voltageType;
        f[3] = (byte) (voltage >> 8);
        f[4] = (byte) voltage;
        f[5] = (byte) (speedTime >> 8);
        f[6] = (byte) speedTime;
        f[7] = (byte) (turns >> 8);
        f[8] = (byte) turns;
        f[9] = (byte) ((zeroStart ? 0 : 0x10) | (turnLight ? 0x08 : 0) | (light ? 0x04 : 0) | (mode & 0x03));
        f[10] = (byte) (grade & 0x07);
        f[11] = (byte) (maxSpeedTime >> 8);
        f[12] = (byte) maxSpeedTime;
        f[13] = (byte) wheel;
        f[14] = (byte) poles;
        f[17] = (byte) passwordResult;
        for (int i = 0; i < 18; i++) {
            f[18] ^= f[i];
        }
        return f;
    }

    /** Notifies a frame on F003, if the link is up and the app turned notifications on. */
    public void send(byte[] frame) {
        if (isLinked() && notifying) {
            notifyCharacteristic.setValue(frame);
            app.onCharacteristicChanged(gatt, notifyCharacteristic);
        }
    }
}
