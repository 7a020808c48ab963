/*
 * Routes broadcasts from BluetoothLeService to subclass hooks and holds incoming device data back
 * until a 4-character password is verified. onCreate registers a receiver for six actions;
 * connect, disconnect and service-discovery broadcasts update the static flags isConnected and
 * PWD_CHECKED, which every screen built on this class shares. Data broadcasts go to
 * parsDataToCheckPwd, which ChangPwdActivity forwards to checkPwdIntent: a verification reply
 * either marks the password as checked or reopens the dialog, and other data reaches parsData only
 * after verification. checkPwd writes the password and arms a one-second retry through the
 * handler, and it falls back to the entry dialog when no usable password is stored.
 */
package com.vellenia.imotornew.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.imotornew.R;
import com.vellenia.imotornew.bean.BaseData;
import com.vellenia.imotornew.bean.PwdCheckBean;
import com.vellenia.imotornew.ble.BluetoothLeService;
import com.vellenia.imotornew.util.LogToFile;
import com.vellenia.imotornew.util.SharedPreferencesManager;
import com.vellenia.imotornew.util.ToBLEDateUtil;

/**
 * 蓝牙数据的处理，分配.
 */
public abstract class BleDataparsActivity extends Activity {
    /**
     * Fetched in onCreate; isConnected() reads its list of connected devices.
     */
    protected BluetoothLeService mBleManager;
    /**
     * Set by a subclass so that finishSeach closes that screen once the password is verified.
     */
    protected boolean isSeachActivity = false;
    /**
     * Static, so every screen sees the same value; the receiver sets it on the connected and
     * services-discovered broadcasts and clears it on disconnect.
     */
    private static boolean isConnected = false;
    /**
     * Message -1 is the one-second password retry. Only one is pending per screen, and onDestroy
     * removes it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1 && !PWD_CHECKED) {
                checkPwd(null);
            }
        }
    };
    /**
     * Cleared on every disconnect and service discovery, so each new link must be verified again
     * before parsData is reached.
     */
    public static boolean PWD_CHECKED = false;

    /**
     * Static guard that lets only one password dialog open at a time across all screens; each
     * dialog button, cancel and onDestroy clear it.
     */
    private static boolean PWD_DIALOG_SHOWING = false;
    /** The password dialog this screen opened last; onDestroy closes it if it still shows. */
    private AlertDialog pwdDialog;
    /**
     * Holds the password typed into the dialog until the device confirms it, so a wrong entry
     * never replaces the stored password.
     */
    private static String pwdStr = "";

    private static final String TAG = BleDataparsActivity.class.getName();
    protected SharedPreferencesManager spfm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before using mBleManager or spfm, since both are set
        // only here.
        mBleManager = BluetoothLeService.getInstance(this);
        spfm = SharedPreferencesManager.getInstance(this);
        // On Android 13 and later the receiver must declare whether other apps may reach it;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, makeFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, makeFilter());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed screen gets no further
        // callbacks.
        unregisterReceiver(receiver);
        // Drops a pending retry so checkPwd is not run on a destroyed screen.
        handler.removeMessages(-1);
        if (pwdDialog != null && pwdDialog.isShowing()) {
            pwdDialog.dismiss();
            // dismiss() does not fire the cancel listener, so the static flag is reset here;
            // otherwise no screen could open the dialog again.
            PWD_DIALOG_SHOWING = false;
        }
    }

    /**
     * These action strings must match the ones tested in receiver.onReceive.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION.ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("action_gatt_device_searched");
        intentFilter.addAction("ACTION.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("bluetooth.le.STOP_LE_SCAN");
        return intentFilter;
    }

    protected void writeValueByByte(byte[] data) {
        BluetoothLeService.getInstance(this).writeValueByByte(data);
    }

    /**
     * 获取密码并检测密码，pwds为null时使用本地保存的密码
     */
    protected void checkPwd(String pwds) {
        // When not connected nothing is written and no retry is scheduled.
        if (isConnected()) {
            if (pwds == null) {
                String mac = spfm.getDeviceMac();
                Log.e("","ljf BleDataparsActivity checkPwd mac : "+mac);
                // No saved device means no key to look up, so it returns without opening the
                // dialog.
                if (mac == null || "".equals(mac)) {
                    return;
                }
                // The stored password is keyed by the device MAC followed by "pwd"; the "" default
                // sends a device with no saved password to the dialog.
                pwds = spfm.getStringValue(mac + "pwd", "");
                Log.e("","ljf BleDataparsActivity checkPwd pwds loaded");
            }
            // Exactly four characters is the only accepted form; for example an empty stored value
            // or "123" opens the dialog instead of being written.
            if (pwds != null && !"".equals(pwds) && pwds.length() == 4) {
                // 连续写两次密码
                writeValueByByte(ToBLEDateUtil.getHexPwd(pwds, null, this));

                writeValueByByte(ToBLEDateUtil.getHexPwd(pwds, null, this));
                // 超过1秒没得到密码验证的回应消息，则执行重新验证。
                // The retry always calls checkPwd(null), so it resends the stored password, not
                // the one passed in. It repeats every second until verified or disconnected; a
                // new call replaces the pending retry.
                handler.removeMessages(-1);
                handler.sendEmptyMessageDelayed(-1, 1000);
            } else {
                showPwdDialog();
            }
        }

    }

    /**
     * 检测是否连接上(是否是连接状态)
     */
    private boolean isConnected() {
        // Connected means two things are true: the service lists a device whose address equals the
        // saved MAC, and the broadcast flag isConnected is set.
        boolean isRealConnected = false;
        // Requires a non-empty device list and a non-empty saved MAC before it compares addresses.
        if (mBleManager.getConnectedDevices() != null && mBleManager.getConnectedDevices().size() > 0 && !"".equals(spfm.getDeviceMac())) {
            for (BluetoothDevice dev : mBleManager.getConnectedDevices()) {
                if (dev != null && dev.getAddress().equals(spfm.getDeviceMac())) {
                    isRealConnected = true;
                }

            }
        }

        // For example, a link to a device other than the saved one yields false even while
        // isConnected is true.
        return isRealConnected && isConnected;
    }

    /**
     * 密码验证对话框
     */
    public void showPwdDialog() {
        if (isConnected()) {
            // The getHex write goes out only when a new dialog opens; a call made while one is
            // already showing returns without writing or opening a second one.
            if (!PWD_DIALOG_SHOWING) {
                byte[] bytes = ToBLEDateUtil.getHex(-1, -1, -1, -1, -1, -1, -1, -1, this);
                BluetoothLeService.getInstance(this).writeValueByByte(bytes);
            } else {
                return;
            }
            // Set before the dialog exists, so a repeat call that comes before show() completes is
            // also refused.
            PWD_DIALOG_SHOWING = true;
            View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_pwd, null);
            final TextView pwdTV = inflate.findViewById(R.id.pwd_tv);
            Log.d(TAG, "dlr showPwdDialog");
            pwdDialog = new AlertDialog.Builder(this).setTitle(R.string.pwd4).setView(inflate).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // Back or a touch outside closes the dialog without a button.
                            PWD_DIALOG_SHOWING = false;
                        }
                    }).
                    setPositiveButton(R.string.queding, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Cleared first so the showPwdDialog call below, after a bad entry,
                            // can open a fresh dialog.
                            PWD_DIALOG_SHOWING = false;

                            String pwd = pwdTV.getText().toString();
                            // Only the length is checked: "123" shows the error toast and reopens
                            // the dialog, while "1234" is kept in pwdStr and sent through
                            // checkPwd.
                            if ((pwd.length() != 4)) {
                                Toast.makeText(BleDataparsActivity.this, BleDataparsActivity.this.getResources().getString(R.string.pwd_err),
                                        Toast.LENGTH_LONG).show();
                                showPwdDialog();
                            }
                            else {
                                pwdStr = pwd;
                                checkPwd(pwd);
                            }
                        }
                    }).
                            setNegativeButton(R.string.quxiao, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    PWD_DIALOG_SHOWING = false;
                                    // Cancel drops the link and clears the saved name and MAC, so
                                    // checkPwd(null) returns early until a device is saved again.
                                    mBleManager.disconnect();
                                    spfm.putNameAndMac("","");
                                    ActivityManager mAm = (ActivityManager) BleDataparsActivity.this.getSystemService(ACTIVITY_SERVICE);
                                    // Reads the top activity of the current task, so the search
                                    // screen is started only when it is not already showing.
                                    ComponentName topactivity = mAm.getRunningTasks(1).get(0).topActivity;
                                    if (!SeachActivity.class.getName().equals(topactivity.getClassName())) {
                                        // 跳到蓝牙连接界面。
                                        Intent intent = new Intent(getApplicationContext(), SeachActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            }).show();
        }
    } // showPwdDialog()

    /**
     * 检测密码
     */
    public void checkPwdIntent(BaseData dataBean, String data, String uuid) {
        if (dataBean instanceof PwdCheckBean) {
            PwdCheckBean bean = (PwdCheckBean) dataBean;
            // A PwdCheckBean with isUpdate set answers a password change; it falls through to the
            // routing below rather than being treated as a login reply.
            if (!bean.isUpdate) {
                if (bean.checked) {// 密码验证成功
                    PWD_CHECKED = true;
                    if (pwdStr != null && !"".equals(pwdStr)) {
                        // The typed password is saved under the MAC key only now that the device
                        // has accepted it.
                        spfm.putStringValue(spfm.getDeviceMac() + "pwd", pwdStr);
                        pwdStr = "";
                    }
                    LogToFile.putLog("密码验证成功");
                    finishSeach();
                    return;
                } else {// 密码验证失败
                    Log.e("BLE", "ljf BleDataparsActivity :  密码验证失败");
                    showPwdDialog();
                    return;
                }
            }
        }
        // Any other data, including a null bean, reaches parsData only after verification; before
        // that, each packet triggers checkPwd(null) with the stored password.
        if (PWD_CHECKED) {
            parsData(dataBean, data, uuid);
        } else {
            checkPwd(null);
        }
    }

    private void finishSeach() {
        if (isSeachActivity) {
            this.finish();
        }
    }

    /**
     * 由子类实现
     * 解析过来的数据，在这里进行处理(已校验了密码的)
     *
     * @param dataBean 数据结构体
     * @param data     数据(字符串)
     * @param uuid     uuid
     */
    public abstract void parsData(BaseData dataBean, String data, String uuid);

    public abstract void parsData(String data, String uuid);

    /**
     * 接收到的数据先交给此函数处理（由子类实现）
     *
     * @param dataBean 数据结构体
     * @param data     data
     * @param uuid     uuid
     */
    public abstract void parsDataToCheckPwd(BaseData dataBean, String data, String uuid);

    public abstract void gattConnected(Intent intent);

    public abstract void gattDisconnected(Intent intent);

    public abstract void discoveredServices(Intent intent);

    public abstract void searchedDevice(Intent intent);

    public abstract void stopSearch();

    /**
     * Each action maps to one hook; only the data action passes extras on, unpacked into strings
     * and a BaseData.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION.ACTION_GATT_CONNECTED".equals(action)) {
                gattConnected(intent);
                // gattConnected runs before isConnected is set, so isConnected() still returns
                // false inside that hook.
                isConnected = true;
            } else if ("ACTION.ACTION_DATA_AVAILABLE".equals(action)) {
                String data = intent.getStringExtra("ACTION.EXTRA_DATA");
                String uuid = intent.getStringExtra("uuid");
                // If the extra is missing, dataBean is null; null is not a PwdCheckBean, so
                // checkPwdIntent sends it straight to the PWD_CHECKED branch.
                BaseData dataBean = (BaseData) intent.getSerializableExtra("dataBean");
                parsDataToCheckPwd(dataBean, data, uuid);

            } else if ("ACTION.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Both flags are cleared before the hook runs, so gattDisconnected already sees
                // the link as down.
                PWD_CHECKED = false;
                isConnected = false;
                gattDisconnected(intent);
            } else if ("ACTION.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { // 发现服务
                PWD_CHECKED = false;
                // Unlike the connected case, the flag is set before the hook, so isConnected() can
                // already return true inside discoveredServices.
                isConnected = true;
                discoveredServices(intent);
            } else if ("action_gatt_device_searched".equals(action)) { // 搜索到新的设备
                searchedDevice(intent);
            } else if ("bluetooth.le.STOP_LE_SCAN".equals(action)) {
                stopSearch();
            }
        }
    };

}
