/*
 * Device search screen that binds BLeService, scans, lists each device reported through
 * searchedDevice, and connects to the one the user taps. A tap saves the device's MAC and name and
 * broadcasts the connect action. The outcome comes back through the base activity's callbacks.
 * discoveredServices closes the screen on success, or clears the saved name and MAC and shows a
 * toast on failure. A disconnect posts to handler, which clears the list and scans again. The
 * static isTop flag lets MainActivity leave password checks to this screen while it is open.
 */
package com.vellenia.imotornew.activity;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.imotornew.R;
import com.vellenia.imotornew.adapter.BluetoothListAdapter;
import com.vellenia.imotornew.bean.BaseData;
import com.vellenia.imotornew.bean.Device;
import com.vellenia.imotornew.ble.BLeService;
import com.vellenia.imotornew.util.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索设备
 */
public class SeachActivity extends BleDataparsActivity {

    private static final String TAG = "SeachActivity";
    private BluetoothListAdapter mBluetoothListAdapter;

    private ListView list;
    /** 断开连接时清空列表并重新扫描 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Errors from clearing the list are ignored, so the rescan below still happens. Any
            // message restarts the scan unless the service is unbound or already scanning.
            if (msg.what == -1) {
                if (mBluetoothListAdapter != null) {
                    try {
                        mBluetoothListAdapter.cleanDevice();
                    } catch (Exception e) {
                    }
                }
            }
            if (mBleService != null && !mBleService.isScanning()) {
                startScan();
            }
        }
    };
    /** 标识，查看该 Activty 是否是处于启动状态 */
    public static boolean isTop = false;

    private ImageButton backBtn;

    private ProgressBar connectStatusPB;
    private TextView connectStatusMessageTV;
    private LinearLayout searchFormLL;
    private TextView searchStatusMessageTV;
    private LayoutInflater inflater;
    private List<Device> devices;
    private ArrayList<BluetoothDevice> searchDevice = new ArrayList<BluetoothDevice>();

    private BLeService mBleService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        isSeachActivity = true;
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read by MainActivity.parsDataToCheckPwd; finish clears it again.
        isTop = true;

        connectStatusPB = findViewById(R.id.connect_status);
        connectStatusMessageTV = findViewById(R.id.connect_status_message);

        searchFormLL = findViewById(R.id.search_form);
        searchStatusMessageTV = findViewById(R.id.search_status_message);

        list = findViewById(R.id.list);

        Intent gattServiceIntent = new Intent(this, BLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        mBluetoothListAdapter = new BluetoothListAdapter(this);
        list.setAdapter(mBluetoothListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap passes the adapter's Device for that position to clickDevice.
                clickDevice(mBluetoothListAdapter.getDevice(position));
            }
        });
        // The connect spinner stays hidden until startScan or clickDevice shows it.
        connectStatusPB.setVisibility(View.GONE);

        findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
    }

    @Override
    public void finish() {
        // Cleared before finishing so that MainActivity resumes handling password checks.
        isTop = false;
        super.finish();
    }

    //开启扫描
    private void startScan() {
        // Before the binding delivers mBleService there is nothing to do: onServiceConnected
        // starts the scan. The progress bar stays visible until stopSearch or a connect result
        // hides it.
        if (mBleService == null) {
            return;
        }
        connectStatusPB.setVisibility(View.VISIBLE);
        searchStatusMessageTV.setVisibility(View.VISIBLE);
        mBleService.startScan();
    }

    /**
     * 点击设备监听
     *
     * @param deviceInfo
     */
    private void clickDevice(Device deviceInfo) {
        String deviceName = deviceInfo.deviceName;
        String deviceAddress = deviceInfo.deviceMac;
        //当点击时存入该设备的mac
        SharedPreferencesManager.getInstance(this).putDevicemac(deviceAddress);
        SharedPreferencesManager.getInstance(this).putDevicename(deviceName);
        // Both connect indicators stay visible until discoveredServices hides them. stopSearch
        // also keeps the spinner while the connect message is shown.
        connectStatusPB.setVisibility(View.VISIBLE);
        connectStatusMessageTV.setVisibility(View.VISIBLE);
        Intent intent = new Intent("ACTION.ACTION_CONNECTED");
        intent.putExtra("mac", deviceAddress);
        sendBroadcast(intent);
    }

    /**
     * 当前 Activity 与 Service 的连接的管理器
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BLeService.LocalBinder) service).getService();
            // The first scan starts here, since startScan does nothing while mBleService is null.
            if (mBleService.initialize()) {
                startScan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    @Override
    public void parsData(String data, String uuid) {

    }

    @Override
    public void parsDataToCheckPwd(BaseData dataBean, String data, String uuid) {
        // Unlike MainActivity, this screen always runs the password check.
        checkPwdIntent(dataBean, data, uuid);
    }


    @Override
    public void gattConnected(Intent intent) {
    }

    @Override
    public void gattDisconnected(Intent intent) {
        // Posts message -1 so that the list is cleared and a new scan begins.
        handler.sendEmptyMessage(-1);
    }

    @Override
    public void parsData(BaseData dataBean, String data, String uuid) {
        // Any parsed device data means a connection is working, so the search screen closes.
        // Errors from finish are ignored.
        try {
            finish();
        }catch (Exception e){}
    }

    @Override
    public void discoveredServices(Intent intent) {
        connectStatusPB.setVisibility(View.GONE);
        connectStatusMessageTV.setVisibility(View.GONE);
        // On success, the reported MAC overwrites the one saved on tap before the screen closes.
        if (intent.getBooleanExtra("succeed", false)) {
            String deviceMac = intent.getStringExtra("deviceMac");
            SharedPreferencesManager.getInstance(this).putDevicemac(deviceMac);
            finish();
        } else {
            // On failure, the saved name and MAC are both emptied, so MainActivity opens this
            // screen again the next time it is created.
            spfm.putNameAndMac("","");
            Toast.makeText(this, getString(R.string.ljsblong), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void searchedDevice(Intent intent) {
        String deviceName = intent.getStringExtra("deviceName");
        String deviceMac = intent.getStringExtra("deviceMac");
        Device device = new Device(deviceName, deviceMac);
        mBluetoothListAdapter.addDevice(device);
        mBluetoothListAdapter.notifyDataSetChanged();
    }

    @Override
    public void stopSearch() {
        searchStatusMessageTV.setVisibility(View.GONE);
        // The spinner is shared by scanning and connecting. It is hidden only when no connection
        // attempt is showing its message.
        if (connectStatusMessageTV.getVisibility() != View.VISIBLE) {
            connectStatusPB.setVisibility(View.GONE);
        }
    }
}
