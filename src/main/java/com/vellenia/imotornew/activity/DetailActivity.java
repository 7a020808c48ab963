/*
 * A settings screen for a connected vehicle that loads saved values from SharedPreferencesManager,
 * shows them, and lets the user change them. The values are wheel diameter, telecom, grade,
 * maximum speed, unit and zero start. Each change is saved to preferences first, and then most
 * changes are sent to the device as a BLE frame built by ToBLEDateUtil.getHex and written through
 * BluetoothLeService. Wheel diameter, telecom and grade are chosen in dialogs backed by
 * ListAdapter, which marks the chosen row with a negative value. The journey total is read from
 * JourneyDao and recomputed whenever the unit changes or parsed device data arrives.
 */
package com.vellenia.imotornew.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.imotornew.R;
import com.vellenia.imotornew.bean.BaseData;
import com.vellenia.imotornew.ble.BLeService;
import com.vellenia.imotornew.ble.BluetoothLeService;
import com.vellenia.imotornew.db.dao.JourneyDao;
import com.vellenia.imotornew.db.dao.TimesDao;
import com.vellenia.imotornew.util.FormatUtil;
import com.vellenia.imotornew.util.SharedPreferencesManager;
import com.vellenia.imotornew.util.ToBLEDateUtil;
import com.vellenia.imotornew.util.UnitUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the click, seek-bar and checked-change listeners itself, so each callback switches on
 * the view id to pick the widget that fired.
 */
public class DetailActivity extends BleDataparsActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	private TextView voltageTV, diameterTV, telecomTV, gradeTV, totalTV, speedMaxTextView;
	private SeekBar speedMaxSeekBar;
	private SharedPreferencesManager spm;
	private RadioButton kmRB, miRB, zeroStartRB, notZeroStartRB;
	/**
	 * Mirrors the stored unit and zero-start preferences so callbacks can format values without
	 * rereading preferences.
	 */
	private boolean flagKM = false, flagZeroStart = true;
	Activity activity;
	private ImageView introduce_iv;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_detail_activity);
		activity = this;
		inflater = LayoutInflater.from(this);
		// 返回按钮
		findViewById(R.id.backBtn).setOnClickListener(this);
		spm = SharedPreferencesManager.getInstance(this);
		// The header image size is computed once from the display width and cached in preferences;
		// later launches reuse the stored width and height instead of measuring again.
		String introduceHS = "introduceH";
		String introduceWS = "introduceW";
		int introduceH = spm.getIntValue(introduceHS, 0);
		introduce_iv = findViewById(R.id.introduce_iv);
		int introduceW;
		if (introduceH == 0) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			introduceW = wm.getDefaultDisplay().getWidth();
			// Height is width scaled by 1133/1700 with integer division, e.g. a 1080-pixel width
			// gives 1080*1133/1700 = 719.
			introduceH = introduceW * 1133 / 1700;
			spm.putIntValue(introduceHS, introduceH);
			spm.putIntValue(introduceWS, introduceW);
		} else {
			introduceW = spm.getIntValue(introduceWS, 0);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(introduceW, introduceH);
		introduce_iv.setLayoutParams(lp);
		kmRB = findViewById(R.id.kmRB);
		miRB = findViewById(R.id.miRB);
		zeroStartRB = findViewById(R.id.zeroStartRB);
		notZeroStartRB = findViewById(R.id.notZeroStartRB);
		flagKM = spm.isKM();
		flagZeroStart = spm.isZeroStart();
		setUnit(flagKM);
		if (flagKM) {
			kmRB.setChecked(true);
		} else {
			miRB.setChecked(true);
		}
		if (flagZeroStart) {
			zeroStartRB.setChecked(true);
		} else {
			notZeroStartRB.setChecked(true);
		}
		// Listeners are attached only after the saved state has been applied, so restoring the
		// checked buttons here neither rewrites preferences nor sends a BLE frame. Only these two
		// buttons are watched, so isChecked carries both states of each pair.
		kmRB.setOnCheckedChangeListener(this);
		zeroStartRB.setOnCheckedChangeListener(this);

		voltageTV = findViewById(R.id.voltageTV);
		diameterTV = findViewById(R.id.diameterTV);
		telecomTV = findViewById(R.id.telecomTV);
		gradeTV = findViewById(R.id.gradeTV);
		totalTV = findViewById(R.id.totalTV);
		speedMaxTextView = findViewById(R.id.speedMaxTextView);
		speedMaxSeekBar = findViewById(R.id.speedMaxSeekBar);
		setDiameter(spm.getDiameter());
		setTelecom(spm.getTelecom());
		setGrade(spm.getGrade());
		// Voltage is stored in tenths of a volt, so a stored 360 is shown as 36.0V.
		voltageTV.setText(spm.getVoltage() / 10.0 + "V");
		int max = spm.getMaxSpeed();
		setSpeedMaxTextView(UnitUtil.getMaxSpeedBySpeed(flagKM, max));
		// The seek bar runs at twice the stored speed, which speedProgressChanged undoes by
		// halving. The listener is attached afterwards, so this programmatic set does not save the
		// value back.
		speedMaxSeekBar.setProgress(max * 2);
		setTotal();
		speedMaxSeekBar.setOnSeekBarChangeListener(this);
	}

	private void setVoltage(double v) {
		voltageTV.setText(v + "V");
	}

	private void setDiameter(int diameter) {
		diameterTV.setText(diameter + getString(R.string.yingchi));
	}

	private void setTelecom(int telecom) {
		telecomTV.setText("" + telecom);
	}

	private void setSpeedMaxTextView(int maxSpeed) {
		speedMaxTextView.setText("" + maxSpeed);
	}

	private void setUnit(boolean isKM) {
		((TextView) findViewById(R.id.textView1)).setText(UnitUtil.getSpeed(isKM));
	}

	/**
	 * Grade is only meaningful in mode 1; in any other mode the field is left blank, which matches
	 * gradeClick refusing to open its dialog.
	 */
	private void setGrade(int grade) {
		if (spm.getMode() != 1) {
			gradeTV.setText("");
		} else {
			gradeTV.setText("" + grade);
		}
	}

	private void setTotal() {
		JourneyDao jd = new JourneyDao(this);
		long all = jd.getJourneyByMac(spm.getDeviceMac());
		// The journey total is divided by 1000 for display and scaled by 0.62137 first in miles
		// mode. For example, 10000 shows as 10.0 km or 6.21 mi, cut to two decimals by FormatUtil.
		double al = FormatUtil.doubleDot2((flagKM ? all : all * 0.62137) / 1000);
		totalTV.setText(al + UnitUtil.getDistance(flagKM));
	}

	/**
	 * Shows current running minutes from BLeService and accumulated minutes for the saved device
	 * MAC from TimesDao. The OK button only closes the dialog.
	 */
	public void timeClick(View view) {// 运行时间
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.time_dialog, null);
		TextView cur_time_tv = textEntryView.findViewById(R.id.cur_time_tv);
		TextView all_time_tv = textEntryView.findViewById(R.id.all_time_tv);
		cur_time_tv.setText(BLeService.getCurrTime() + getString(R.string.fenzhong));
		TimesDao td = new TimesDao(this);
		int time = (int) td.getMinuteByMac(spm.getDeviceMac());
		all_time_tv.setText(time + getString(R.string.fenzhong));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.yunxingshijian));
		builder.setView(textEntryView);
		builder.setPositiveButton(getString(R.string.queding), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.show();
	}

	/**
	 * Offers diameters 6, 8 … 28 (twelve rows), with the stored value entered as its negative so
	 * ListAdapter shows it checked.
	 */
	public void diameterClick(View view) {// 车轮直径
		View textEntryView = inflater.inflate(R.layout.diameter_dialog,
				null);
		final ListView listview = textEntryView.findViewById(R.id.listview);
		int diameter = spm.getDiameter();
		List<Integer> intList = new ArrayList<Integer>();
		for (int i = 6; i < 30; i += 2) {
			// If the stored diameter is not one of these even values, no row starts selected.
			// Pressing OK without a pick then makes getSelectedValue return 0, which is saved and
			// sent.
			intList.add(diameter == i ? -i : i);
		}
		final ListAdapter adapter = new ListAdapter(intList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedIndex(position);
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.chellj));
		builder.setView(textEntryView);
		builder.setPositiveButton(getString(R.string.queding),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Preferences and the label are updated before the BLE write, so a write
						// that throws still leaves the new value stored locally. The exception is
						// only printed.
						spm.putDiameter(adapter.getSelectedValue());
						setDiameter(spm.getDiameter());
						try {
							// Only the seventh getHex argument carries a value here; every other
							// slot gets -1.
							byte[] bytes = ToBLEDateUtil.getHex(-1, -1, -1, -1, -1, -1, adapter.getSelectedValue(), -1, activity);
							BluetoothLeService.getInstance(activity).writeValueByByte(bytes);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(getString(R.string.quxiao), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.show();
	}

	/**
	 * Same dialog pattern as diameterClick with telecom options 2, 4 … 80 (forty rows). The value
	 * goes in getHex's eighth slot.
	 */
	public void telecomClick(View view) {// 电机特性
		View textEntryView = inflater.inflate(R.layout.diameter_dialog,
				null);
		final ListView listview = textEntryView.findViewById(R.id.listview);
		int telecom = spm.getTelecom();
		List<Integer> intList = new ArrayList<Integer>();
		for (int i = 2; i < 82; i += 2) {
			intList.add(telecom == i ? -i : i);
		}
		final ListAdapter adapter = new ListAdapter(intList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedIndex(position);
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.dianjicjs));
		builder.setView(textEntryView);
		builder.setPositiveButton(getString(R.string.queding),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						spm.putTelecom(adapter.getSelectedValue());
						setTelecom(spm.getTelecom());
						try {
							byte[] bytes = ToBLEDateUtil.getHex(-1, -1, -1, -1, -1, -1, -1, adapter.getSelectedValue(), activity);
							BluetoothLeService.getInstance(activity).writeValueByByte(bytes);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(getString(R.string.quxiao),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.show();
	}

	/**
	 * Grade can only be changed in mode 1; otherwise a toast explains this and nothing is saved or
	 * sent.
	 */
	public void gradeClick(View view) {// 助力档位
		int mode = spm.getMode();
		if (mode != 1) {
			Toast.makeText(this, getString(R.string.gmsxbnggdw), Toast.LENGTH_LONG).show();
		} else {
			View textEntryView = inflater.inflate(R.layout.diameter_dialog,
					null);
			final ListView listview = textEntryView.findViewById(R.id.listview);
			int grade = spm.getGrade();
			List<Integer> intList = new ArrayList<Integer>();
			// Grades run from 1 to 5. The chosen one is sent in getHex's fifth slot.
			for (int i = 1; i < 6; i += 1) {
				intList.add(grade == i ? -i : i);
			}
			final ListAdapter adapter = new ListAdapter(intList);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapter.setSelectedIndex(position);
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.zldw));
			builder.setView(textEntryView);
			builder.setPositiveButton(getString(R.string.queding),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							spm.putGrade(adapter.getSelectedValue());
							setGrade(spm.getGrade());
							try {
								byte[] bytes = ToBLEDateUtil.getHex(-1, -1, -1, -1, adapter.getSelectedValue(), -1, -1, -1, activity);
								BluetoothLeService.getInstance(activity).writeValueByByte(bytes);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(getString(R.string.quxiao),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});

			builder.show();
		}
	}

	public void mapClick(View view) {// 监控
		startActivity(new Intent(this, MapActivity.class));
	}

	public void changPwd(View view) {// 更改密码
		startActivity(new Intent(this, ChangPwdActivity.class));
	}

	public void descClick(View view) {
		startActivity(new Intent(this, DescActivity.class));
	}

	/**
	 * The unit case only redisplays values and sends nothing to the device. The zero-start case
	 * sends 0 in getHex's first slot when zero start is on and 1 when it is off.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.kmRB:
			flagKM = isChecked;
			spm.putKM(isChecked);
			setUnit(isChecked);
			// The speed label is rebuilt from the seek bar's current progress, so it follows the
			// new unit without rereading preferences.
			setSpeedMaxTextView(UnitUtil.getMaxSpeed(flagKM, speedMaxSeekBar.getProgress()));
			setTotal();
			break;

		case R.id.zeroStartRB:
			flagZeroStart = isChecked;
			spm.putZeroStart(isChecked);
			try {
				byte[] bytes = ToBLEDateUtil.getHex(flagZeroStart ? 0 : 1, -1, -1, -1, -1, -1, -1, -1, activity);
				BluetoothLeService.getInstance(activity).writeValueByByte(bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.speedMaxSeekBar:
			speedProgressChanged(progress, fromUser);
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn://返回
			finish();
			break;
		}
	}

	/**
	 * Called on every progress step, user or programmatic. It saves progress halved with integer
	 * division, e.g. progress 51 stores 25. The device is not contacted until the drag ends.
	 */
	private void speedProgressChanged(int progress, boolean fromUser) {
		setSpeedMaxTextView(UnitUtil.getMaxSpeed(flagKM, progress));
		spm.putMaxSpeed(progress * 50 / 100);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Sends the maximum speed once per drag, on release, rather than on every step.
	 * UnitUtil.getMaxSpeed is always called with true here, whatever unit is on screen.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {// 将手机上设定的速度以蓝牙的方式传给电机
			int max = UnitUtil.getMaxSpeed(true, seekBar.getProgress());
			byte[] bytes = ToBLEDateUtil.getHex(-1, -1, -1, -1, -1, max, -1, -1, activity);
			BluetoothLeService.getInstance(activity).writeValueByByte(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void parsDataToCheckPwd(BaseData dataBean, String data, String uuid) {
		checkPwdIntent(dataBean, data, uuid);
	}

	@Override
	public void parsData(BaseData dataBean, String data, String uuid) {
		setTotal();
	}

	public void parsData(String data, String uuid) {
	}

	public void gattConnected(Intent intent) {
	}

	public void gattDisconnected(Intent intent) {
	}

	public void discoveredServices(Intent intent) {
	}

	public void searchedDevice(Intent intent) {
	}

	public void stopSearch() {
	}

	/**
	 * Adapter rows hold positive option values, and the sign marks the choice: the one negative
	 * entry is the selected row. setSelectedIndex keeps at most one entry negative, so
	 * getSelectedValue always finds a single choice.
	 */
	class ListAdapter extends BaseAdapter {// 适配器，负值表示选中项
		/**
		 * Shared with the caller's list, so setSelectedIndex changes the caller's values in place.
		 * The values must be positive to start with, because a zero could never be marked.
		 */
		List<Integer> intList;

		public ListAdapter(List<Integer> intList) {
			this.intList = intList;
		}

		/**
		 * Flips the row at index to negative and turns any other negative row back to positive.
		 * Picking the already selected row leaves it negative. The list is then redrawn.
		 */
		public void setSelectedIndex(int index) {
			if (intList != null) {
				for (int i = 0; i < intList.size(); i++) {
					Integer integer = intList.get(i);
					if (i == index) {
						if (integer > 0)
							intList.set(i, -integer);
					} else if (integer < 0) {
						intList.set(i, -integer);
					}
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * Returns the absolute value of the first negative entry, or 0 when nothing is selected or
		 * the list is null.
		 */
		public int getSelectedValue() {
			if (intList != null) {
				for (Integer i : intList) {
					if (i < 0) {
						return -i;
					}
				}
			}
			return 0;
		}

		public int getCount() {
			return intList == null ? 0 : intList.size();
		}

		public Object getItem(int position) {
			return intList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh row on every call instead of reusing convertView. The radio button
		 * state and text come only from the sign of the stored value.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.dialog_listview_row, null);
			RadioButton rb = convertView.findViewById(R.id.rb);
			TextView tv = convertView.findViewById(R.id.tv);
			int value = intList.get(position);
			if (value > 0) {
				rb.setChecked(false);
				tv.setText("" + value);
			} else {
				rb.setChecked(true);
				tv.setText(-value + "");
			}
			// The whole row handles taps itself and calls setSelectedIndex, the same path as the
			// list's item-click listener.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setSelectedIndex(position);
				}
			});
			return convertView;
		}
	}
}
