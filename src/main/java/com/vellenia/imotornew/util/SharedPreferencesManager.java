/*
 * Wraps one private SharedPreferences file, named by SPFNAME, behind a lazily created process-wide
 * instance. Getters return fixed defaults when a key is absent, and each putter writes through its
 * own Editor and commit, which saves synchronously. Device name and mac use their own keys
 * directly, while most boolean and int settings go through the generic get and put helpers at the
 * end.
 */
package com.vellenia.imotornew.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferencesManager {
	private static SharedPreferencesManager spm;
	/**
	 * The first caller's context is kept for good; contexts passed on later calls are ignored.
	 */
	public static SharedPreferencesManager getInstance(Context context){
		if(spm == null){
			spm = new SharedPreferencesManager(context);
		}
		
		return spm;
		
	}
	private SharedPreferencesManager(Context context){
		this.mContext = context;
		sp = context.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
	}
	private Context mContext ;
	private SharedPreferences sp ;
	private static final String SPFNAME = "spfname";
	private static final String DEVICENAME = "devicename";
	private static final String DEVICEMAC = "devicemac";

	/**
	 * 获取name
	 * @return String 设备姓名
	 */
	public String getDeviceName(){
		// Returns an empty string when no name has been saved.
		return sp.getString(DEVICENAME, "");
	}

	/**
	 * 获取mac
	 * @return String    设备MAC
	 */
	public String getDeviceMac(){
		return sp.getString(DEVICEMAC, "");
	}
	
	/**
	 * 保存name & mac
	 * @param devicename   name
	 * @param devicemac   mac
	 */
	public void putNameAndMac(String devicename, String devicemac){
		// Both values land in one commit, so they are saved together.
		Editor edit = sp.edit();
		edit.putString(DEVICENAME, devicename);
		edit.putString(DEVICEMAC, devicemac);
		edit.commit();
	}
	
	/**
	 * 保存name
	 * @param devicename   name
	 */
	public void putDevicename(String devicename){
		Editor edit = sp.edit();
		edit.putString(DEVICENAME, devicename);
		edit.commit();
	}
	
	/**
	 * 保存mac
	 * @param devicemac   mac
	 */
	public void putDevicemac(String devicemac){
		Editor edit = sp.edit();
		edit.putString(DEVICEMAC, devicemac);
		edit.commit();
	}

	/**
	 * Drops only the preferences reference: getInstance keeps returning this instance, and any
	 * later read or write on it throws NullPointerException.
	 */
	public void clean(){
		sp = null;
	}
	
	public void putTimeOfMinutes(String minutes){
		Editor edit = sp.edit();
		// The key is spelled "minites", and getTimeOfMinutes reads the same literal; both must
		// change together.
		edit.putString("minites", minutes);
		edit.commit();
	}
	
	/**
	 * 轮询时间
	 * @return String 单位：分
	 */
	public String getTimeOfMinutes(){
		// Defaults to "00"; the value is stored as a string, not a number.
		return sp.getString("minites", "00");
	}
	
	public void putTimeOfSec(String sec){
		Editor edit = sp.edit();
		edit.putString("sec", sec);
		edit.commit();
	}
	
	/**
	 * 轮询频率
	 * @return String 单位：秒
	 */
	public String getTimeOfSec(){
		// Defaults to "05", again as a string.
		return sp.getString("sec", "05");
	}
	
	/**
	 * @return boolean    是否是公里
	 */
	public boolean isKM(){
		return getBooleanValue("IS_KM", true);
	}
	public void putKM(boolean isKM){
		putBooleanValue("IS_KM", isKM);
	}
	
	/**
	 * @return boolean    是否零起步
	 */
	public boolean isZeroStart(){
		// The key is spelled IS_ZERO_STRAT; changing the spelling would stop reading values
		// already saved under it.
		return getBooleanValue("IS_ZERO_STRAT", true);
	}
	public void putZeroStart(boolean isZeroStart){
		putBooleanValue("IS_ZERO_STRAT", isZeroStart);
	}
	
	/**
	 * @return boolean    是否开机
	 */
	public boolean isOn(){
		return getBooleanValue("IS_ON", true);
	}
	public void putOn(boolean on){
		putBooleanValue("IS_ON", on);
	}
	
	/**
	 * @return boolean    是否开灯
	 */
	public boolean isLight(){
		return getBooleanValue("IS_Light", false);
	}
	public void putLight(boolean light){
		putBooleanValue("IS_Light", light);
	}
	
	/**
	 * @return int    轮径
	 */
	public int getDiameter(){
		return getIntValue("DIAMETER", 8);
	}
	public void putDiameter(int diameter){
		putIntValue("DIAMETER", diameter);
	}
	
	/**
	 * @return int    智能模式
	 */
	public int getMode(){
		return getIntValue("MODE", 1);
	}
	public void putMode(int mode){
		putIntValue("MODE", mode);
	}
	
	/**
	 * @return int    限速
	 */
	public int getTelecom(){
		return getIntValue("TELECOM", 30);
	}
	public void putTelecom(int telecom){
		putIntValue("TELECOM", telecom);
	}
	
	/**
	 * @return int    固定多少
	 */
	public int getMaxSpeed(){
		return getIntValue("MAX_SPEED", 25);
	}
	public void putMaxSpeed(int maxSpeed){
		putIntValue("MAX_SPEED", maxSpeed);
	}
	
	/**
	 * @return int    智能模式等级
	 */
	public int getGrade(){
		return getIntValue("GRADE", 1);
	}
	public void putGrade(int grade){
		putIntValue("GRADE", grade);
	}	
	
	private final String  VOLTAGE="voltage";
	/**
	 * @return int    最大电压
	 */
	public int getVoltage(){
		return getIntValue(VOLTAGE, 0);
	}
	public void putVoltage(int voltage){
		putIntValue(VOLTAGE, voltage);
	}
	private final String  MAC_FIRST="first";
	/**
	 * The key is "first" plus the mac. It is true for a mac never seen, until setMacUnfirst writes
	 * false under it.
	 */
	public boolean getMacFirst(String mac){
		// Stored under a per-mac key, so each device has its own flag.
		return getBooleanValue(MAC_FIRST+mac, true);
	}
	public  void setMacUnfirst(String mac){
		 putBooleanValue(MAC_FIRST+mac, false);
	}
	
	/**
	 * commit returns a success flag, which is discarded here as in the other putters.
	 */
	public void putIntValue(String key,int value){
		Editor edit = sp.edit();
		edit.putInt(key, value);
		edit.commit();
	}
	
	public String getStringValue(String key,String def){
		return sp.getString(key, def);
	}

	public void putBooleanValue(String key,boolean value){
		Editor edit = sp.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}
	
	/**
	 * The second argument is the default returned when the key is absent.
	 */
	public boolean getBooleanValue(String key,boolean value){
		return sp.getBoolean(key, value);
	}

	public void putStringValue(String key, String value) {
		Editor edit = sp.edit();
		edit.putString(key, value);
		edit.commit();
	}
	public int getIntValue(String key) {
		// An absent key reads as 1 here, not 0; the two-argument overload lets callers pick the
		// default.
		return sp.getInt(key, 1);
	}
	public int getIntValue(String key, int defaultValue) {
		return sp.getInt(key, defaultValue);
	}

}
