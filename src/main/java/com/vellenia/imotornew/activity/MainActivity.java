/*
 * Main dashboard screen that binds BLeService, scans for the saved device and shows speed,
 * battery, trip distance and riding mode from data the base activity passes to parsData and the
 * other callbacks. onCreate wires the views and binds the service, and onServiceConnected starts a
 * scan. searchedDevice stops the scan and broadcasts the connect action once the saved MAC
 * appears. Each DataBean drives showBatteryTextView, showSpeedTextView and the mode image, while a
 * mode tap goes the other way and is written to the device through BluetoothLeService. The unit
 * choice is reread from SharedPreferencesManager in onResume, so a change made on another screen
 * takes effect on return.
 */
package com.vellenia.imotornew.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellenia.imotornew.R;
import com.vellenia.imotornew.bean.BaseData;
import com.vellenia.imotornew.bean.DataBean;
import com.vellenia.imotornew.ble.BLeService;
import com.vellenia.imotornew.ble.BluetoothLeService;
import com.vellenia.imotornew.util.FormatUtil;
import com.vellenia.imotornew.util.SharedPreferencesManager;
import com.vellenia.imotornew.util.ToBLEDateUtil;
import com.vellenia.imotornew.util.UnitUtil;
import com.vellenia.imotornew.widget.SpeedPorgress;

public class MainActivity extends BleDataparsActivity implements View.OnClickListener {

	private static final class ConnectStatus {
	}

	private final String TAG = "MainActivity";
	private TextView speedTextView;
	private TextView batteryTextView;
	private ImageView batteryImageView;
	private TextView viameterTextView;
	private TextView powerTextView;
	private ImageView bleStatusIcon;

	/**
	 * Current riding mode: 1 to 3 from the mode buttons, or whatever the device reports in
	 * parsData. clickMode sends this value.
	 */
	private int mode;
	private ImageView modelbg;
	private ImageView model1;
	private ImageView model2;
	private ImageView model3;
	/**
	 * Kilometre flag read from preferences. When false, speed and distance are scaled by 0.62137
	 * and the mile dial background is used.
	 */
	private boolean isKM = false;
	private SpeedPorgress speedProgress;
	private View layout_bg;
	/**
	 * Set to true by setModeImage. Once it is true, modes arriving in parsData still update the
	 * mode field but no longer change the mode image.
	 */
	private boolean isConnected = false;

	private SharedPreferencesManager spm;
	
	private BLeService mBleService;
	
	public static class Mode {
		public static final int free = 0;
		public static final int carry = 1;
		public static final int mix = 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		spm = SharedPreferencesManager.getInstance(MainActivity.this);
		// Without a saved device name the search screen opens on top. The setup below still runs,
		// so this screen is ready when the user comes back.
		if(spm.getDeviceName()==null || spm.getDeviceName().equals("")){
			startActivity(new Intent(MainActivity.this, SeachActivity.class));
		}
		isKM = spm.isKM();
		speedTextView = findViewById(R.id.speedTextView);
		batteryTextView = findViewById(R.id.batteryTextView);
		batteryImageView = findViewById(R.id.batteryImageView);
		viameterTextView = findViewById(R.id.viameterTextView);
		
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/AGENCYR.TTF");
		viameterTextView.setTypeface(tf);
		powerTextView = findViewById(R.id.powerTextView);

		bleStatusIcon = findViewById(R.id.ble_status_icon);
		bleStatusIcon.setOnClickListener(this);

		speedProgress = findViewById(R.id.speedPorgress);

		modelbg = findViewById(R.id.modelbg);
		model1 = findViewById(R.id.model1);
		model2 = findViewById(R.id.model2);
		model3 = findViewById(R.id.model3);
		model1.setOnClickListener(this);
		model2.setOnClickListener(this);
		model3.setOnClickListener(this);
		findViewById(R.id.menuBtn).setOnClickListener(this);
		findViewById(R.id.more_btn).setOnClickListener(this);

		// Binding is asynchronous, so mBleService stays null until onServiceConnected runs.
		Intent gattServiceIntent = new Intent(this, BLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		
	}

	/**
	 * 当前 Activity 与 Service 的连接的管理器
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBleService = ((BLeService.LocalBinder) service).getService();
			// Scanning starts only if the service initializes. Scan results arrive later through
			// searchedDevice.
			if (mBleService.initialize()) {
				mBleService.startScan();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBleService = null;
		}
	};
	
	@Override
	protected void onDestroy() {
		// The singleton's GATT connection is closed first, and then the binding made in onCreate
		// is released.
		BluetoothLeService.getInstance(this).closeBluetoothGatt();
		super.onDestroy();
		unbindService(mServiceConnection);
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so a unit changed elsewhere updates the distance
		// label and dial background here.
		setUnit();
		setCurrSkin();
	}

	/**
	 * 设置单位
	 */
	private void setUnit() {
		isKM = spm.isKM();
		// 单位设置
		String distance = UnitUtil.getDistance(isKM);
		((TextView) findViewById(R.id.distance1)).setText(distance);

		if (isKM) {
			speedProgress.setBackgroundResource(R.drawable.dashboard_bg);
		} else {
			speedProgress.setBackgroundResource(R.drawable.dashboard_bg_mi);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modeImageButton:
			clickMode();
			break;
		case R.id.more_btn: {
			startActivity(new Intent(MainActivity.this, MoreActivity.class));
		}
			break;
		case R.id.menuBtn: {
			Intent intent = new Intent(MainActivity.this, DetailActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.ble_status_icon:
			connectClick();
			break;
		// The three mode buttons map to modes 1, 2 and 3. clickMode both redraws and transmits the
		// chosen value.
		case R.id.model1:
			mode = 1;
			clickMode();
			break;
		case R.id.model2:
			mode = 2;
			clickMode();
			break;
		case R.id.model3:
			mode = 3;
			clickMode();
			break;
		default:
			break;
		}
	}

	/** 蓝牙连接 */
	private void connectClick() {
		Intent intent = new Intent(MainActivity.this,SeachActivity.class);
		startActivity(intent);
	}

	private void clickMode() {
		// The image is updated before the write. Any exception from building or sending the bytes
		// is only printed, so the screen shows the new mode even if the write fails.
		setModeImage(mode);
		try {
			// Only the fourth argument carries a value; every other slot is passed as -1.
			byte[] bytes = ToBLEDateUtil.getHex(-1, -1, -1, mode, -1, -1, -1, -1,this);
			BluetoothLeService.getInstance(this).writeValueByByte(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setModeImage(int mode) {
		this.mode = mode;
		isConnected = true;
		// A mode outside 1 to 3 is stored, but the current image is left unchanged.
		if (mode == 1) {
			modelbg.setImageResource(R.drawable.level1_icon);
		} else if (mode == 2) {
			modelbg.setImageResource(R.drawable.level2_icon);
		} else if (mode == 3) {
			modelbg.setImageResource(R.drawable.level3_icon);
		}
	}

	/**
	 * 显示速度
	 * @param speed
	 */
	private void showSpeedTextView(double speed) {
	    if (speed <= 0) {
	        speed = 0;
	        speedTextView.setText("0");
        }
	    // Speed is converted to the chosen unit, passed through FormatUtil.doubleDot1 and capped
	    // at 30 for display.
	    double showS = FormatUtil.doubleDot1(isKM ? speed : speed * 0.62137);
		if (showS  > 30){
			showS = 30;
		}
		speedTextView.setText(""+Math.round(showS));
		 // Dial progress is the rounded speed times 8.13, cut to an int. A speed of 12 gives 97,
		 // and 30 gives 243, which the check below lowers to 242.
		 int p= (int) ((Math.round(showS))*8.13);
		 Log.d(TAG,"dlr speed showS----"+showS+"----"+p);
		if(Math.round(showS)  == 30){
			        p--;
			   }
		 speedProgress.setProgress(p);
	}

	private long battTime = 0;
	private int interval_battTime = 3000;
	/**
	 * 显示电池
	 * @param battery
	 */
	private void showBatteryTextView(int battery) {
		bleStatusIcon.setImageResource(R.drawable.ble_conntected_icon);
		// The battery display refreshes at most once per interval_battTime (3000 ms). The first
		// call always passes because battTime starts at 0.
		if (battTime == 0 || System.currentTimeMillis() - battTime > interval_battTime) {
			battTime = System.currentTimeMillis();
			if(battery < 0){
				battery = 0;
			} else if (battery > 100) {
				battery = 100;
			}
			batteryTextView.setText(battery+"%");
			// After clamping to 0..100, below 20 blinks between two frames every 500 ms. 20-39
			// shows level1, 40-59 level2, 60-79 level3, 80-99 level4 and 100 level5, so 55 shows
			// level2.
			if(battery < 20){
				Drawable drawable = batteryImageView.getDrawable();
				// An existing AnimationDrawable is restarted only if it has stopped, so repeated
				// low readings keep a single animation. Any other drawable is replaced with a new
				// blinking one.
				if(drawable == null){
					AnimationDrawable anim = new AnimationDrawable();
					anim.addFrame(getResources().getDrawable(R.drawable.battery_level0), 500);
					anim.addFrame(getResources().getDrawable(R.drawable.battery_level1), 500);
					anim.setOneShot(false);
					batteryImageView.setImageDrawable(anim);
					anim.start();
				} else if (drawable instanceof AnimationDrawable){
					AnimationDrawable anim = (AnimationDrawable) drawable;
					if (!anim.isRunning()) {
						anim.start();
					}
				} else{
					AnimationDrawable anim = new AnimationDrawable();
					anim.addFrame(getResources().getDrawable(R.drawable.battery_level0), 500);
					anim.addFrame(getResources().getDrawable(R.drawable.battery_level1), 500);
					anim.setOneShot(false);
					batteryImageView.setImageDrawable(anim);
					anim.start();
				}
			} else if(battery < 40){
				batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_level1));
			} else if(battery < 60){
				batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_level2));
			} else if(battery < 80){
				batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_level3));
			} else if(battery < 100){
				batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_level4));
			} else if(battery >= 100){
				batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_level5));
			} else{
				batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_level1));
			}
		}
	}

	/**
	 * 返回里程
	 * @param viameter
	 */
	private void showViameterTextView(long viameter) {
		// A negative distance is treated as 0, which ends in the "000000" branch below.
		if (viameter < 0){
			viameter = 0;
			viameterTextView.setText("0");
		}
		// Metres are divided by 1000, and in the other unit also multiplied by 0.62137. The result
		// is padded to six digits with the fraction cut off, so 12345 m in km shows "000012".
		// Values of 1000000 or more leave the text unchanged.
		double via = FormatUtil.doubleDot1(isKM ? viameter / 1000.000 : viameter *0.62137 / 1000.000);
		if (via < 1) {
			viameterTextView.setText("000000");
		} else if (via < 10) {
			viameterTextView.setText("00000" + (int) via);
		} else if (via < 100) {
			viameterTextView.setText("0000" + (int) via);
		} else if (via < 1000) {
			viameterTextView.setText("000" + (int) via);
		} else if (via < 10000) {
			viameterTextView.setText("00" + (int) via);
		} else if (via < 100000) {
			viameterTextView.setText("0" + (int) via);
		} else if (via < 1000000) {
			viameterTextView.setText("" + (int) via);
		}
	}

	private void showPowerTextView(String power) {
		if (power == null) {
			power = "0";
		}
		powerTextView.setText(power);
	}

	@Override
	public void gattConnected(Intent intent) {
		
	}

	@Override
	public void gattDisconnected(Intent intent) {
		// Resets the service's static macFirst flag and redraws the gauges from a new DataBean.
		// The battery text changes only if 3000 ms have passed since its last refresh.
		BLeService.macFirst = true;
		parsData(new DataBean(), null, null);
		// Set after parsData, because showBatteryTextView inside it switches the icon to the
		// connected image.
		bleStatusIcon.setImageResource(R.drawable.ble_icon);
 	}

	@Override
	public void parsData(BaseData dataBean, String data, String uuid) {
		// Anything other than a DataBean, including null, is ignored.
		if(dataBean == null || !(dataBean instanceof DataBean)){
			return;
		}
		DataBean dataBean1 = (DataBean) dataBean;
		// The switch has only a default branch, so every status value takes the same display path.
		switch (dataBean1.status) {
		default:
			showBatteryTextView(dataBean1.voltagePercent);
			showSpeedTextView(dataBean1.speed);
			mode = dataBean1.mode;
			if(!isConnected){
				setModeImage(mode);
			}
			// Trip distance comes from the static BLeService.journey, not from this DataBean. It
			// is skipped while journey is null.
			if(BLeService.journey != null){
				showViameterTextView(BLeService.journey.cylinder);
			}
			break;
		}
	}

	@Override
	public void parsData(String data, String uuid) {
		
	}

	@Override
	public void discoveredServices(Intent intent) {
		checkPwd(null);
	}

	@Override
	public void searchedDevice(Intent intent) {
		String deviceName = intent.getStringExtra("deviceName");
		String deviceMac = intent.getStringExtra("deviceMac");
		// A scan result matters only if its MAC equals the saved one. Then the scan stops and the
		// connect action is broadcast with that MAC. This uses mBleService, so the binding must
		// have completed.
		if (spm.getDeviceMac().equals(deviceMac)) {
			mBleService.stopScan();
			Intent intent1 = new Intent("ACTION.ACTION_CONNECTED");
			intent1.putExtra("mac", deviceMac);
			sendBroadcast(intent1);
		}
	}

	@Override
	public void parsDataToCheckPwd(BaseData dataBean, String data, String uuid) {
		// While the search screen is on top, that screen handles the password check, so this one
		// does it only otherwise.
		if(!SeachActivity.isTop){
			checkPwdIntent(dataBean, data, uuid);
		}
	}

	private void setCurrSkin() {
		
	}

	@Override
	public void stopSearch() {
		
	}
}
