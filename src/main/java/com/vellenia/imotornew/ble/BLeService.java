/*
 * Scans for a BLE device, connects to it, and turns its notification frames into data objects that
 * it broadcasts to the rest of the app. Clients bind through LocalBinder or send start intents
 * carrying SERVICEMARK. Scans are timed on mHandler by one shared stop runnable. Connection events
 * arrive in mGattCallback, which sets up the F001 service and enables F003 notifications. Each
 * notified value goes through broadcastUpdate, parsData and parse. parse checks the frame, stores
 * settings in SharedPreferencesManager and updates journey and riding-time records. The static
 * fields macFirst, journey and times keep this state between frames.
 */
package com.vellenia.imotornew.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.vellenia.imotornew.activity.BleDataparsActivity;
import com.vellenia.imotornew.bean.BaseData;
import com.vellenia.imotornew.bean.DataBean;
import com.vellenia.imotornew.bean.PwdCheckBean;
import com.vellenia.imotornew.db.bean.Journey;
import com.vellenia.imotornew.db.bean.Times;
import com.vellenia.imotornew.db.dao.JourneyDao;
import com.vellenia.imotornew.db.dao.TimesDao;
import com.vellenia.imotornew.util.ByteUtils;
import com.vellenia.imotornew.util.LogToFile;
import com.vellenia.imotornew.util.LogUtils;
import com.vellenia.imotornew.util.PhoneMode;
import com.vellenia.imotornew.util.SharedPreferencesManager;
import com.vellenia.imotornew.util.StringHexUtils;
import com.vellenia.imotornew.util.ToBLEDateUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Two handlers are used: mHandler runs scan timing and delayed connects as Runnables, and handler
 * receives reconnect Messages that carry the device MAC in msg.obj.
 */
@SuppressLint("NewApi")
public class BLeService extends Service {

    private final static String TAG = BLeService.class.getName();
    /** 搜索设备的标记 */
    public static final String SEARCH = "search";
    /** 连接设备的标记 */
    public static final String CONNECT = "connect";
    /** 搜索并连接设备的标记 */
    public static final String SEARCH_CONNECT = "search_connect";
    /** 连接或搜索附带的标记 */
    public final static String SERVICEMARK = "serviceMark";
    /** 连接设备的mac地址标记 */
    public final static String ADDRESS = "address";
    /** 连接设备的设备名称与搜索蓝牙时的广播的数据一致 */
    public final static String DEVICENAME = "deviceName";
    /** 连接设备的mac地址与搜索蓝牙时的广播的数据一致且标识 */
    public final static String DEVICEMAC = "deviceMac";
    private static final String NEWNAME = "";
    public static Map<String, String> deviceMap = new HashMap<String, String>();
    /**
     * Static, so it holds for the whole process. It stays true until parse accepts a frame as the
     * baseline for wheel size and pole count. After that, every frame must match the stored values
     * or it is rejected.
     */
    public static boolean macFirst = true;

    /**
     * Set in onCreate from the shared instance, so it is null until then. Every scan, connect,
     * write and close in this class goes through it.
     */
    private BluetoothLeService mBluetoothLeServer;

    /**
     * Guards searchConnect and the SEARCH_CONNECT branch of onStart against a second scan. It is
     * cleared by stopScan, the stop runnable, a CONNECT request and a match in
     * mLeScanMainCallback. The SEARCH branch of onStart neither reads nor sets it.
     */
    private boolean isScanning = false;
    /**
     * One stop runnable serves every search, so each removeCallbacks also cancels the stop that
     * an earlier start posted.
     */
    private final StopLEScanDeviceThread stopLEScanDeviceThread = new StopLEScanDeviceThread();

    /**
     * Created in onCreate with no looper argument, so it posts to the thread that runs onCreate.
     */
    private Handler mHandler;
    /**
     * 连接表示
     */
    private static final int CONNECTION = 1;
    private static final int STOPSOUND = 2;
    /**
     * 连接异常的标识
     */
    private static final int ERRORCONNECTION = 4;

    /**
     * Both cases reconnect to the MAC taken from msg.obj. CONNECTION only does so while the helper
     * still holds a gatt object. ERRORCONNECTION reconnects without that check.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String mac = (String) msg.obj;
            switch (msg.what) {
                case CONNECTION:
                    BluetoothGatt gatts = mBluetoothLeServer.getBluetoothGatt();
                    if (gatts != null) {
                        connect(mac);
                    }

                    break;
                case ERRORCONNECTION:
                    connect(mac);
                    break;
            }
        }
    };

    public boolean isScanning() {
        return isScanning;
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public BLeService getService() {
            return BLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each client gets the same LocalBinder, whose getService returns this running instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stopping the plain scan and closing the gatt here means an unbind also drops the device
        // connection. It also cancels any scan start or stop that is still pending.
        stopScan();
        mBluetoothLeServer.closeBluetoothGatt();
        return super.onUnbind(intent);
    }

    /**
     * Lets other parts of the app request a fresh search or a connect by broadcast. The connect
     * broadcast carries the MAC in the "mac" extra and goes through the same 500 ms delayed
     * connect as a direct call.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("bluetooth.le.ACTION_GATT_SCAN".equals(action)) {
                startScan();
            } else if ("ACTION.ACTION_CONNECTED".equals(action)) {
                String mac = intent.getStringExtra("mac");
                connect(mac);
            }
        }
    };

    /**
     * service初始化函数
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        mBluetoothLeServer = BluetoothLeService.getInstance(getApplicationContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction("bluetooth.le.ACTION_GATT_SCAN");
        filter.addAction("ACTION.ACTION_CONNECTED");

        // From API 33 a receiver must say whether it is exported. It is registered as not
        // exported, so broadcasts from other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Handles startService intents, using the SERVICEMARK extra to pick a plain search, a direct
     * connect, or a search that connects to the saved device. An intent whose mark matches none of
     * the three does nothing.
     */
    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            String str = intent.getStringExtra(SERVICEMARK);
            // Runs a 15-second scan with mLeScanMainCallback, which connects as soon as the saved
            // MAC is seen. Stopping the same callback first clears any earlier registration before
            // the new start.
            if (SEARCH_CONNECT.equals(str)) {
                if (!isScanning) {
                    mHandler.removeCallbacks(stopLEScanDeviceThread);
                    mHandler.postDelayed(stopLEScanDeviceThread, 15000);
                    mBluetoothLeServer.stopLEScanDevice(mLeScanMainCallback);
                    mBluetoothLeServer.startLEScanDevice(mLeScanMainCallback);
                    isScanning = true;
                }
            }

            // Cancels the pending scan stop, tells listeners scanning has ended, and connects on a
            // new thread so onStart returns at once.
            if (CONNECT.equals(str)) {
                final String address = intent.getStringExtra(ADDRESS);
                mHandler.removeCallbacks(stopLEScanDeviceThread);
                isScanning = false;
                broadcastUpdate("bluetooth.le.STOP_LE_SCAN");
                mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothLeServer.connect(address, mGattCallback);
                    }
                }).start();

            }

            // A 10-second plain search. Reposting the stop runnable also replaces any stop left
            // from an earlier search, so the countdown restarts from this call.
            if (SEARCH.equals(str)) {
                mHandler.removeCallbacks(stopLEScanDeviceThread);
                mHandler.postDelayed(stopLEScanDeviceThread, 10000);
                mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);
                mBluetoothLeServer.startLEScanDevice(mLeScanCallback);
            }

        }
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Used after service discovery. Listeners get the device MAC under DEVICEMAC and whether setup
     * worked under "succeed".
     */
    private void broadcastUpdate(String action, String mac, boolean succeed) {
        final Intent intent = new Intent(action);
        intent.putExtra(DEVICEMAC, mac);
        intent.putExtra("succeed", succeed);
        sendBroadcast(intent);

    }

    /**
     * Cancelling the delayed start as well keeps a start posted by startScan from firing after
     * this stop. Only the plain search callback is stopped here; the search-and-connect scan ends
     * through the stop runnable or a match.
     */
    public void stopScan() {
        mHandler.removeCallbacks(stopLEScanDeviceThread);
        mHandler.removeCallbacks(startLEScanDeviceThread);
        mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);
        isScanning = false;
    }

    /** The delayed start of startScan; stopScan cancels it when it has not run yet. */
    private final Runnable startLEScanDeviceThread = new Runnable() {
        @Override
        public void run() {
            mBluetoothLeServer.startLEScanDevice(mLeScanCallback);
        }
    };

    public void startScan() {
        // stopScan clears isScanning, so the branch below always runs and any running search is
        // restarted.
        stopScan();
        if (!isScanning) {
            // The stop is posted at 10000 ms and the start at 1000 ms, so the scan itself runs for
            // about 9000 ms. The stop call in between clears any registration left from before.
            mHandler.removeCallbacks(stopLEScanDeviceThread);
            mHandler.postDelayed(stopLEScanDeviceThread, 10000);
            mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);

            mHandler.postDelayed(startLEScanDeviceThread, 1000);
            isScanning = true;
        }

    }

    /**
     * 解析特征值数据并发送广播
     *
     * @param action
     * @param characteristic
     */
    public void broadcastUpdate(final String action,
                                final BluetoothGattCharacteristic characteristic) {

        // The raw value is turned into a hex string, and parsData runs on it with the password
        // check on. A broadcast goes out only when parsing yields a bean. It carries the hex text,
        // the characteristic UUID and the bean.
        final String uuid = characteristic.getUuid().toString();

        LogUtils.debug(TAG, "uuid===" + uuid);
        final Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        final String str = StringHexUtils.Bytes2HexString(data);

        LogUtils.debug(TAG, "str==" + str);
        Log.e("", "dev BLeService broadcastUpdate : " + str);
        BaseData dataBean = parsData(str, uuid, true);
        if (dataBean != null) {
            intent.putExtra("ACTION.EXTRA_DATA", str);
            intent.putExtra("uuid", uuid);
            intent.putExtra("dataBean", dataBean);
            sendBroadcast(intent);
        }
    }

    /**
     * Set lazily in parsData on the first frame that starts with AA.
     */
    private  SharedPreferencesManager spm;

    /**
     * 解析蓝牙返回的数据
     *
     * @param data
     * @param uuid
     * @return
     */
    public BaseData parsData(String data, String uuid, boolean isCheck) {

        // Only 40 or 38 hex characters (20 or 19 bytes) starting with AA are parsed. Null input,
        // any other length or prefix, and any exception thrown while parsing all give null.
        if (data != null && (data.length() == 40 || data.length() == 38)) {
            try {

                if (data.startsWith("AA")) {
                    // parse and the journey/time helpers use spm without a null check, so it must
                    // be set here before parse runs.
                    if (spm == null) {
                        spm = SharedPreferencesManager.getInstance(this);
                    }
                    return parse(data, uuid, isCheck);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private BaseData parse(String data, String uuid, boolean isCheck) {
        // Each two-character piece is one byte of the frame. The first 19 bytes are sliced out,
        // and the later 2-byte fields are cut again from the same string.
        String date0_1 = data.substring(0, 2);

        String date2_3 = data.substring(2, 4);
        // The bit arrays from hexToBitBytes are read below only by index. Byte 1 feeds errType,
        // byte 9 the switches and mode, and byte 10 the speed grade.
        byte[] date2_3_bytes_src = StringHexUtils.hexToBitBytes(date2_3);

        String date4_5 = data.substring(4, 6);

        String date6_7 = data.substring(6, 8);

        String date8_9 = data.substring(8, 10);

        String date10_11 = data.substring(10, 12);

        String date12_13 = data.substring(12, 14);

        String date14_15 = data.substring(14, 16);

        String date16_17 = data.substring(16, 18);

        String date18_19 = data.substring(18, 20);
        byte[] date18_19_bytes_src = StringHexUtils.hexToBitBytes(date18_19);

        String date20_21 = data.substring(20, 22);
        byte[] date20_21_bytes_src = StringHexUtils.hexToBitBytes(date20_21);

        String date22_23 = data.substring(22, 24);

        String date24_25 = data.substring(24, 26);

        String date26_27 = data.substring(26, 28);

        String date28_29 = data.substring(28, 30);

        String date30_31 = data.substring(30, 32);

        String date32_33 = data.substring(32, 34);

        String date34_35 = data.substring(34, 36);

        String date36_37 = data.substring(36, 38);

        // The XOR covers only the first 19 bytes; for a 20-byte frame the last byte is not part of
        // it. For example, bytes AA, 01 and AB with all others 00 XOR to 0 and pass.
        int xor = Integer.parseInt(date0_1, 16) ^ Integer.parseInt(date2_3, 16)
                ^ Integer.parseInt(date4_5, 16) ^ Integer.parseInt(date6_7, 16)
                ^ Integer.parseInt(date8_9, 16) ^ Integer.parseInt(date10_11, 16)
                ^ Integer.parseInt(date12_13, 16) ^ Integer.parseInt(date14_15, 16)
                ^ Integer.parseInt(date16_17, 16) ^ Integer.parseInt(date18_19, 16)
                ^ Integer.parseInt(date20_21, 16) ^ Integer.parseInt(date22_23, 16)
                ^ Integer.parseInt(date24_25, 16) ^ Integer.parseInt(date26_27, 16)
                ^ Integer.parseInt(date28_29, 16) ^ Integer.parseInt(date30_31, 16)
                ^ Integer.parseInt(date32_33, 16) ^ Integer.parseInt(date34_35, 16)
                ^ Integer.parseInt(date36_37, 16);

        // The check applies only to 40-character frames, so a 38-character frame is never rejected
        // by its XOR.
        if (xor != 0 && data.length() == 40 ) {
            LogToFile.putLog("----------校验失败：xor-----------------" + xor);
            return null;
        }

        // 密码校验结果
        if (isCheck) {
            // Byte 17 carries the password result. Code 01 also writes an all -1 settings frame
            // back to the device. When PWD_CHECKED is false, any code other than 01 or 02 stops
            // here with null. When it is true, codes other than 01 to 04 fall through to the data
            // parse.
            if ("01".equals(date34_35)) {
                byte[] bytes = ToBLEDateUtil.getHex(-1, -1, -1, -1, -1, -1,
                        -1, -1,this);
                BluetoothLeService.getInstance(this).writeValueByByte(bytes);
                return new PwdCheckBean(true, false);
            } else if ("02".equals(date34_35)) {
                return new PwdCheckBean(false, false);
            }else  if (!BleDataparsActivity.PWD_CHECKED){
                return null;
            } else if ("03".equals(date34_35)) {
                return new PwdCheckBean(true, true);
            } else if ("04".equals(date34_35)) {
                return new PwdCheckBean(false, true);
            }
        }

        //错误类型 ：取最低位起第一个置位的位
        int errType = 0;
        // Entries are checked from index 7 down to 2, and the first one set wins. With entries 3
        // and 5 set, errType is 5; indices 0 and 1 are never read, so 0 means none of 2 to 7 was
        // set.
        if (date2_3_bytes_src[7] == 1) {
            errType = 7;
        } else if (date2_3_bytes_src[6] == 1) {
           errType = 6;
        } else if (date2_3_bytes_src[5] == 1) {
            errType = 5;
        } else if (date2_3_bytes_src[4] == 1) {
           errType = 4;
        } else if (date2_3_bytes_src[3] == 1) {
            errType = 3;
        } else if (date2_3_bytes_src[2] == 1) {
            errType = 2;
        }

        // Byte 2 gives the voltage type in decimal, and bytes 3 and 4 give a raw reading. With
        // type 48 and raw 1836, 1836 / (48 × 0.85) = 45.0 V. The charge is then (45 / 48 × 5.3 −
        // 4.3) × 100 = 66.875, which truncates to 66.
        int dianya_leixing = StringHexUtils.sixteenStr2Ten(date4_5);
        String date6_9 = data.substring(6, 10);
        byte[] date6_9_bytes_src = StringHexUtils.hexStr2Bytes(date6_9);
        double dianya = ByteUtils.getIntOf2_1(date6_9_bytes_src) / (dianya_leixing * 0.85);
        int dianliang = (int) ((dianya / dianya_leixing * 5.3 - 4.3) * 100);
        // Clamps the charge to 0 to 100, since readings outside the expected range give negative
        // values or values above 100.
        if (dianliang > 100)
            dianliang = 100;
        else if (dianliang < 0)
            dianliang = 0;

        //轮径
        int celiang_lunjing = Integer.parseInt(date26_27, 16);

        //电机磁极数
        int celiang_maichong = StringHexUtils.sixteenStr2Ten(date28_29);

        // After the baseline, a frame whose wheel size or pole count differs from the stored
        // values is treated as bad. A frame of -1 fields is written back to the device, and null
        // is returned, so nothing is stored or broadcast.
        if (!macFirst) {
            if (celiang_lunjing != spm.getDiameter() || celiang_maichong != spm.getTelecom()) {
                errType = -1;
                dianya_leixing = -1;
                dianliang = -1;
                celiang_lunjing = -1;
                celiang_maichong = -1;
                byte[] bytes = ToBLEDateUtil.getHex(-1, errType, dianya_leixing, -1, -1, dianliang,
                        celiang_lunjing, celiang_maichong, this);
                BluetoothLeService.getInstance(this).writeValueByByte(bytes);

                LogToFile.putLog("-------------------数据错误----------------");
                return null;
            }
        } else {
            // The first frame is accepted as the baseline unless it reports wheel 0 with 2 poles.
            // That pair is rejected the same way as a mismatch, and macFirst stays true, so the
            // next frame becomes the baseline.
            if (celiang_lunjing == 0 && celiang_maichong == 2) {
                errType = -1;
                dianya_leixing = -1;
                dianliang = -1;
                celiang_lunjing = -1;
                celiang_maichong = -1;
                byte[] bytes = ToBLEDateUtil.getHex(-1, errType, dianya_leixing, -1, -1, dianliang,
                        celiang_lunjing, celiang_maichong, this);
                BluetoothLeService.getInstance(this).writeValueByByte(bytes);

                LogToFile.putLog("-------------------数据错误----------------");
                return null;
            }
            // Accepting the baseline clears the static flag and passes the saved device MAC to
            // setMacUnfirst.
            macFirst = false;
            spm.setMacUnfirst(spm.getDeviceMac());


        }
        // The voltage is stored as tenths in an int, so 45.0 V becomes 450. The wheel and pole
        // values stored here are what the next frame is checked against.
        spm.putVoltage((int) (dianya * 10));
        spm.putDiameter(celiang_lunjing);
        spm.putTelecom(celiang_maichong);
        //速度km/h
        String date10_13 = data.substring(10, 14);
        byte[] date10_13_bytes_src = StringHexUtils.hexStr2Bytes(date10_13);
        // Bytes 5 and 6 hold a time value. Values of 0, below 3 or from 1080 up leave the speed at
        // 0.
        int speedTime = ByteUtils.getIntOf2_1(date10_13_bytes_src);
        double sudu_km_h = 0;
        if (speedTime != 0 && speedTime < 1080 && speedTime >= 3) {  // 超出范围的时间值不计算速度
            // Divided as a double: with wheel 16 and time 100, 16 × 288 / 100 gives 46.08.
            sudu_km_h = celiang_lunjing * 288.0 / speedTime;
        }

        String date14_17 = data.substring(14, 18);
        byte[] date14_17_bytes_src = StringHexUtils.hexStr2Bytes(date14_17);
        // Bytes 7 and 8 hold the turn count. The distance in metres is turns × wheel × 0.079796,
        // truncated; 100 turns with wheel 16 gives 127.6736, so 127.
        int quanshu = ByteUtils.getIntOf2_1(date14_17_bytes_src);

        int lic = (int) (quanshu * celiang_lunjing * 0.079796); // 里程 m

        // The zero-start flag is stored as true when index 3 of byte 9 is 0.
        spm.putZeroStart(date18_19_bytes_src[3] == 0);

        boolean turnOn = false;  //转向灯
        if (date18_19_bytes_src[4] == 1) {
            turnOn = true;
        }

        boolean lightOn = false; //前照灯 0 未开   1 开
        if (date18_19_bytes_src[5] == 1) {
            lightOn = true;
        }
        spm.putLight(lightOn);

        // Index 6 adds 2 and index 7 adds 1, giving 0 to 3. A result of 0 is stored and returned
        // as mode 1.
        int model = 0;  //驱动模式
        if (date18_19_bytes_src[6] == 1) {
            model += 2;
        }

        if (date18_19_bytes_src[7] == 1) {
            model += 1;
        }
        if (model < 1 || model > 3)
            model = 1;
        spm.putMode(model);

        // Indices 5, 6 and 7 weigh 4, 2 and 1. Any result outside 1 to 3 becomes 1; for example, 5
        // (indices 5 and 7 set) becomes 1.
        int speedDeep = 0;
        if (date20_21_bytes_src[5] == 1) {
            speedDeep += 4;
        }

        if (date20_21_bytes_src[6] == 1) {
            speedDeep += 2;
        }

        if (date20_21_bytes_src[7] == 1) {
            speedDeep += 1;
        }
        if (speedDeep > 3 || speedDeep < 1)
            speedDeep = 1;
        spm.putGrade(speedDeep);

        String date22_25 = data.substring(22, 26);
        byte[] date22_25_bytes_src = StringHexUtils.hexStr2Bytes(date22_25);
        // Bytes 11 and 12 hold the time used for the top speed. A value of 0 leaves the top speed
        // at 0.
        int time100 = ByteUtils.getIntOf2_1(date22_25_bytes_src);


        int maxSpeed = 0;
        // Integer division, unlike the current speed. Wheel 16 with time 100 gives 4608 / 100 =
        // 46, not 46.08.
        if (time100 != 0)
            maxSpeed = celiang_lunjing * 288 / time100;
        spm.putMaxSpeed(maxSpeed);

        String log = "电压类型 ： " + dianya_leixing +
                " 电压：" + dianya +
                " 电量：" + dianliang +
                " 轮径：" + celiang_lunjing +
                " 模式：" + (model == 0 ? "电动模式（默认） " :
                (model == 1 ? "助力模式 " : "混合模式 ")) + model +
                " 圈数：" + quanshu +
                " 里程m：" + lic +
                " 时间ms：" + speedTime +
                " 速度km/h：" + sudu_km_h +
                " 最大时间：" + time100 +
                " 最大速递：" + maxSpeed +
                " 电机磁极数：" + celiang_maichong;

        LogToFile.putLog("保存数据：" + log);
        // Both records are written on every accepted frame: the journey gets the current distance,
        // and the riding time advances only while the speed is above 0.
        initJourney(lic);
        initTimes(sudu_km_h);
        return new DataBean(errType, dianya_leixing, dianya, dianliang, celiang_lunjing, celiang_maichong,
                sudu_km_h, quanshu, lic, turnOn, lightOn, model
                , speedDeep, time100, maxSpeed);
    }

    /**
     * Static, so currJourney can read it without an instance. It holds the latest journey for the
     * saved MAC as of the last accepted frame.
     */
    public static Journey journey;
    JourneyDao journeyDao;

    /**
     * Reloads the last journey for the saved MAC on each frame. A new journey is started when
     * there is none, or when the stored distance is greater than the frame's, which means the
     * device's count went down. For example, a stored 500 m with a frame at 120 m starts a new
     * journey at 120 m.
     */
    private void initJourney(int cylinder) {
        if (journeyDao == null) {
            journeyDao = new JourneyDao(this);
        }
        journey = journeyDao.getLastJourney(spm.getDeviceMac());
        if (journey == null || journey.cylinder > cylinder) {
            journey = new Journey();
            journey.mac = spm.getDeviceMac();
            journey.startTime = Calendar.getInstance().getTime();
            journey.cylinder = cylinder;
            journeyDao.add(journey);
        } else {
            journey.cylinder = cylinder;
            journeyDao.update(journey);
        }
    }

    /**
     * 180000 ms, or three minutes, of standing still ends the current riding-time record.
     */
    private final static int interval_times = 180000;

    private static Times times;
    private long sysTime = 0;
    TimesDao timesDao;

    /**
     * Each moving frame adds the milliseconds since the previous moving frame. A short stop is
     * therefore counted: moving at 0 s and again at 60 s adds 60000 ms. Stationary frames leave
     * sysTime alone. Once one comes more than three minutes after the last moving frame, times is
     * dropped, and the next movement starts a new record at 0.
     */
    private void initTimes(double speed) {
        if (timesDao == null) {
            timesDao = new TimesDao(this);
        }
        if (sysTime == 0) {
            sysTime = System.currentTimeMillis();
        }
        if (speed > 0) {
            if (times == null) {
                times = new Times();
                times.mac = spm.getDeviceMac();
                times.startTime = Calendar.getInstance().getTime();
                times.times = 0;
                sysTime = System.currentTimeMillis();
                timesDao.add(times);
            } else {
                long interval = System.currentTimeMillis() - sysTime;
                sysTime = System.currentTimeMillis();
                times.times += interval;
                timesDao.update(times);
            }
        } else if (System.currentTimeMillis() - sysTime > interval_times) {
            times = null;
        }
    }

    /**
     * Returns the current journey's distance in metres, or 0 before any frame has been accepted.
     */
    public static long currJourney() {
        return (journey == null) ? 0 : journey.cylinder;
    }

    /**
     * Rounds the riding time to the nearest minute. 89999 ms gives (89999 + 30000) / 60 / 1000 =
     * 1, and 90000 ms gives 2.
     */
    public static int getCurrTime() {
        return (times == null) ? 0 : (int) ((times.times + 30000) / 60 / 1000);
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate and the scans set up: pending scan runnables, the gatt
        // connection, and the receiver registered in onCreate.
        super.onDestroy();
        stopScan();
        mBluetoothLeServer.closeBluetoothGatt();
        unregisterReceiver(receiver);
    }

    public boolean initialize() {
        return mBluetoothLeServer.initialize();
    }

    /**
     * Stops only the plain search before connecting. The connect runs 500 ms later on mHandler,
     * and true is returned without waiting for it.
     */
    public boolean connect(String address) {
        broadcastUpdate("bluetooth.le.STOP_LE_SCAN");
        mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothLeServer.connect(address, mGattCallback);
            }
        }, 500);
        return true;
    }

    /**
     * 搜索并连接蓝牙
     */
    public void searchConnect() {
        // Unlike startScan, a running scan is not restarted: while isScanning is set, the call
        // does nothing. The stop is set for 10 s and the scan start for 1 s, so the scan runs for
        // about 9 s.
        if (!isScanning) {
            mHandler.removeCallbacks(stopLEScanDeviceThread);
            mHandler.postDelayed(stopLEScanDeviceThread, 10000);
            mBluetoothLeServer.stopLEScanDevice(mLeScanMainCallback);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothLeServer.startLEScanDevice(mLeScanMainCallback);
                }
            }, 1000);
            isScanning = true;
        }

    }

    /**
     * 用于搜索蓝牙
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Every result is broadcast, including repeated sightings of the same device. The name
            // from getName can be null for a device that does not advertise one.
            if (device != null) {
                final String name = device.getName();
                final String address = device.getAddress();
                Log.e(TAG, "dev BLeService onLeScan  搜索到蓝牙【" + name + ":" + address + "】");
                Intent intent = new Intent("action_gatt_device_searched");
                intent.putExtra(DEVICENAME, name);
                intent.putExtra(DEVICEMAC, address);
                sendBroadcast(intent);

            }

        }
    };

    /**
     * 用于搜索后连接蓝牙
     */

    private BluetoothAdapter.LeScanCallback mLeScanMainCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only the saved MAC matters. On a match the scan and its pending stop are cancelled
            // at once, and the connect follows 1 s later.
            String savedMac = SharedPreferencesManager.getInstance(getApplicationContext()).getDeviceMac();
            final String address = device.getAddress();
            if (savedMac.equals(address)) {
                mBluetoothLeServer.stopLEScanDevice(mLeScanMainCallback);
                mHandler.removeCallbacks(stopLEScanDeviceThread);
                isScanning = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothLeServer.connect(address, mGattCallback);
                    }
                }, 1000);
            }
        }
    };

    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            LogUtils.debug("status", "status=" + status + "newState==" + newState);
            String intentAction;
            // Only a successful connect is announced. After a 500 ms pause, service discovery
            // starts on the helper's gatt, and onServicesDiscovered continues the setup.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = "ACTION.ACTION_GATT_CONNECTED";
                LogUtils.info(TAG, "Connected to GATT server.");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                broadcastUpdate(intentAction);
                mBluetoothLeServer.getBluetoothGatt().discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = "ACTION.ACTION_GATT_DISCONNECTED";
                LogUtils.info(TAG, "Disconnected from GATT server.");
                mBluetoothLeServer.setConnectionState(48);
                broadcastUpdate(intentAction);

                if (!PhoneMode.getPhoneMode()) {
                	mBluetoothLeServer.disconnect();
                    gatt.close();

                    // 延时后重新连接
                    final Message msg = new Message();
                    msg.obj = gatt.getDevice().getAddress();
                    msg.what = CONNECTION;
                    handler.sendMessageDelayed(msg, 500);
                }
            } else if (status == 133 || status == BluetoothGatt.GATT_FAILURE) {
                if (!PhoneMode.getPhoneMode()) {
                    mBluetoothLeServer.disconnect();
                    gatt.close();
                    final Message msg = new Message();
                    msg.obj = gatt.getDevice().getAddress();
                    msg.what = CONNECTION;
                    handler.sendMessageDelayed(msg, 500);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A discovery that does not succeed gets no broadcast at all, so listeners hear
            // nothing for that attempt.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.debug(TAG, "onServicesDiscovered--->");
                try {
                    // If the F001 service is missing, gattService is null and reading its
                    // characteristic throws. The catch below then reports succeed = false.
                    final BluetoothGattService gattService = mBluetoothLeServer.getBluetoothGattService("0000F001-0000-1000-8000-00805F9B34FB");
                    mBluetoothLeServer.setBluetoothGattService(gattService);

                    // Notifications on F003 carry the frames that broadcastUpdate parses. F002 is
                    // kept for writes such as the settings frames from ToBLEDateUtil. The state is
                    // set only once both are stored.
                    BluetoothGattCharacteristic read = gattService.getCharacteristic(UUID.fromString("0000F003-0000-1000-8000-00805F9B34FB"));
                    mBluetoothLeServer.setCharacteristicNotification(read, true);
                    mBluetoothLeServer.setmNotifyCharacteristicREAD(read);

                    BluetoothGattCharacteristic write = gattService.getCharacteristic(UUID.fromString("0000F002-0000-1000-8000-00805F9B34FB"));
                    mBluetoothLeServer.setmNotifyCharacteristicWRITE(write);
                    mBluetoothLeServer.setConnectionState(50);

                    LogToFile.putLog("连接到蓝牙成功【" + gatt.getDevice().getName() + ":" + gatt.getDevice().getAddress() + "】");

                    broadcastUpdate("ACTION.ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice().getAddress(), true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    LogToFile.putLog("连接到蓝牙失败【" + gatt.getDevice().getName() + ":" + gatt.getDevice().getAddress() + "】");

                    broadcastUpdate("ACTION.ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice().getAddress(), false);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful read goes through the same parse-and-broadcast path as a notification.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate("ACTION.ACTION_DATA_AVAILABLE", characteristic);
        }
    };

    /**
     * 结束搜索的线程
     */
    private class StopLEScanDeviceThread implements Runnable {

        @Override
        public void run() {
            // Stops both the plain search and the search-and-connect scan, clears isScanning and
            // broadcasts STOP_LE_SCAN.
            mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);
            mBluetoothLeServer.stopLEScanDevice(mLeScanMainCallback);
            isScanning = false;
            broadcastUpdate("bluetooth.le.STOP_LE_SCAN");
        }
    }

}
