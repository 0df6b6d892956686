/*
 * Keeps login, server and alarm settings in the private "config" SharedPreferences file behind one
 * lazily created shared instance. Each getter reads one key and falls back to a fixed default when
 * that key was never written. Each setter writes one key and calls commit, so the value is saved
 * before the setter returns. setServer is the only method with logic: it keeps the current server
 * and two earlier ones, rotated across three keys.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SharedPreferences数据配置
 * 
 */
public class AppData {
	/**
	 * sharedPreferences变量声明
	 */
	private SharedPreferences sp;
	/** instance对象实例 */
	private static AppData _object;
	/** lock对象 */
	private static Lock lockHelper = new ReentrantLock();

	/**
	 * 获得AppData的共享实例
	 * 
	 * @param context
	 * 
	 * @return 实例
	 */
	public static AppData GetInstance(Context context) {
		// The lock makes concurrent first calls create only one instance; later calls return that
		// same object whatever context they pass.
		lockHelper.lock();
		if (_object == null) {
			// Keeping the application context rather than the caller's means the shared instance
			// does not hold on to an Activity.
			_object = new AppData(context.getApplicationContext());
		}
		lockHelper.unlock();
		return _object;
	}

	/**
	 * 实例化AppData
	 * 
	 * @param context
	 *            上下文
	 */
	public AppData(Context context) {
		// 声明共享属性sp
		sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * 用户ID
	 */
	public String getUserId() {
		// Returns an empty string until setUserId has stored a value.
		return sp.getString("userId", "");
	}

	public void setUserId(String userId) {
		sp.edit().putString("userId", userId).commit();
	}

	/**
	 * 刷新时间
	 */
	public int getInterval() {
		// The refresh interval reads as 10 when it has never been set.
		return sp.getInt("interval", 10);
	}

	public void setInterval(int interval) {
		sp.edit().putInt("interval", interval).commit();
	}

	/**
	 * 终端类型
	 */
	public String getDeviceTypeId() {
		return sp.getString("DeviceTypeId", "");
	}

	public void setDeviceTypeId(String deviceTypeId) {
		sp.edit().putString("DeviceTypeId", deviceTypeId).commit();
	}

	/**
	 * 登录ID
	 */
	public String getLoginId() {
		return sp.getString("loginId", "");
	}

	public void setLoginId(String loginId) {
		sp.edit().putString("loginId", loginId).commit();
	}

	/**
	 * 跟踪车辆信息
	 */
	public String getTrackCarInfo() {
		return sp.getString("TrackCarInfo", "");
	}

	public void setTrackCarInfo(String trackCarInfo) {
		sp.edit().putString("TrackCarInfo", trackCarInfo).commit();
	}

	/**
	 * 是否为监管者
	 */
	public String getIsSupervisor() {
		// The supervisor flag is kept as a string, empty until it is set.
		return sp.getString("issupervisor", "");
	}

	public void setIsSupervisor(String isSupervisor) {
		sp.edit().putString("issupervisor", isSupervisor).commit();
	}

	/**
	 * 服务器ip1
	 */
	public String getServer() {
		// Each server slot returns an empty string when nothing has been saved in it.
		return sp.getString("server", "");
	}

	/**
	 * 服务器ip2
	 */
	public String getServer2() {
		return sp.getString("server2", "");
	}

	/**
	 * 服务器ip3
	 */
	public String getServer3() {
		return sp.getString("server3", "");
	}

	/**
	 * 服务器ip设置
	 */

	public void setServer2(String server2) {
		sp.edit().putString("server2", server2).commit();
	}

	public void setServer3(String server3) {
		sp.edit().putString("server3", server3).commit();
	}

	/**
	 * Rotates the saved servers: with server=A, server2=B and server3=C, setServer(B) gives
	 * server=B, server2=A; a following setServer(D) gives server=D, server2=B, server3=A. Passing
	 * the value already in server writes nothing.
	 */
	public void setServer(String server) {
		// 切换服务器时互换已保存的服务器
		if (null != getServer2()) {
			// Picking the saved second server swaps the two slots and leaves server3 as it was.
			if (server.equals(getServer2())) {
				setServer2(getServer());
			} else if (!server.equals(getServer())) {
				// server3 is written first because it copies server2 before server2 is
				// overwritten; the previous server3 value is dropped.
				setServer3(getServer2());
				setServer2(getServer());
			} else {
				return;
			}
		} else if (null != getServer()) {
			if (server.equals(getServer())) {
				return;
			}
			setServer2(getServer());
		}
		// Reached after the saved servers have been shifted; the early returns fire only when the
		// value is already the current server.
		sp.edit().putString("server", server).commit();
	}

	/**
	 * 用户名
	 */
	public String getUserName() {
		return sp.getString("userName", "");
	}

	public void setUserName(String name) {
		sp.edit().putString("userName", name).commit();
	}

	/**
	 * 时区
	 */
	public String getTimeZone() {
		return sp.getString("timeZone", "");
	}

	public void setTimeZone(String timeZone) {
		sp.edit().putString("timeZone", timeZone).commit();
	}

	/**
	 * 当前选中的设备
	 */
	public String getSelectedDevice() {
		return sp.getString("selectedDevice", "");
	}

	public void setSelectedDevice(String deviceid) {
		sp.edit().putString("selectedDevice", deviceid).commit();
	}

	/**
	 * 用户登录密码
	 */
	public String getUserPass() {
		return sp.getString("userPass", "");
	}

	public void setUserPass(String pwd) {
		sp.edit().putString("userPass", pwd).commit();
	}

	/**
	 * 记住用户密码和登录信息
	 */
	public boolean getLoginRemember() {
		// Reads false until setLoginRemember(true) has been stored.
		return sp.getBoolean("loginRemember", false);
	}

	public void setLoginRemember(boolean bol) {
		sp.edit().putBoolean("loginRemember", bol).commit();
	}

	/**
	 * 登录方式
	 */
	public int getLoginType() {
		// The login type is stored as a boolean but returned as an int: true gives 1, while false
		// or an unset key gives 0.
		return sp.getBoolean("loginType", false) ? 1 : 0;
	}

	public void setLoginType(boolean bol) {
		sp.edit().putBoolean("loginType", bol).commit();
	}

	/**
	 * 首次登录
	 */
	public String getFirstLogin() {
		// firstLogin is kept as a string rather than a boolean, and is empty until written.
		return sp.getString("firstLogin", "");
	}

	public void setFirstLogin(String firstLogin) {
		sp.edit().putString("firstLogin", firstLogin).commit();
	}

	/**
	 * 报警功能
	 */
	public boolean getAlarmEmergency() {
		// Alarm switches have mixed defaults: emergency, vibration and speeding read false until
		// set, while every other alarm key below reads true.
		return sp.getBoolean("AlarmEmergency", false);
	}

	public void setAlarmEmergency(boolean bol) {
		sp.edit().putBoolean("AlarmEmergency", bol).commit();
	}

	public boolean getAlarmLowPower() {
		return sp.getBoolean("AlarmLowPower", true);
	}

	public void setAlarmLowPower(boolean bol) {
		sp.edit().putBoolean("AlarmLowPower", bol).commit();
	}

	public boolean getAlarmPower() {
		return sp.getBoolean("AlarmPower", true);
	}

	public void setAlarmPower(boolean bol) {
		sp.edit().putBoolean("AlarmPower", bol).commit();
	}

	public boolean getAlarmVibration() {
		return sp.getBoolean("AlarmVibration", false);
	}

	public void setAlarmVibration(boolean bol) {
		sp.edit().putBoolean("AlarmVibration", bol).commit();
	}

	public boolean getAlarmSpeeding() {
		return sp.getBoolean("AlarmSpeeding", false);
	}

	public void setAlarmSpeeding(boolean bol) {
		sp.edit().putBoolean("AlarmSpeeding", bol).commit();
	}

	public boolean getAlarmLeaveProvince() {
		return sp.getBoolean("AlarmLeaveProvince", true);
	}

	public void setAlarmLeaveProvince(boolean bol) {
		sp.edit().putBoolean("AlarmLeaveProvince", bol).commit();
	}

	public boolean getAlarmElectronicFence() {
		return sp.getBoolean("AlarmElectronicFence", true);
	}

	public void setAlarmElectronicFence(boolean bol) {
		sp.edit().putBoolean("AlarmElectronicFence", bol).commit();
	}

	/**
	 * Sound and shake are stored beside the alarm keys and likewise read true until set.
	 */
	public boolean getAlarmSound() {
		return sp.getBoolean("AlarmSound", true);
	}

	public void setAlarmSound(boolean bol) {
		sp.edit().putBoolean("AlarmSound", bol).commit();
	}

	public boolean getAlarmShake() {
		return sp.getBoolean("AlarmShake", true);
	}

	public void setAlarmShake(boolean bol) {
		sp.edit().putBoolean("AlarmShake", bol).commit();
	}

	public boolean getAlarmOnLine() {
		return sp.getBoolean("AlarmOnLine", true);
	}

	public void setAlarmOnLine(boolean bol) {
		sp.edit().putBoolean("AlarmOnLine", bol).commit();
	}

	public boolean getAlarmDrive() {
		return sp.getBoolean("AlarmDrive", true);
	}

	public void setAlarmDrive(boolean bol) {
		sp.edit().putBoolean("AlarmDrive", bol).commit();
	}

	public boolean getAlarmPark() {
		return sp.getBoolean("AlarmPark", true);
	}

	public void setAlarmPark(boolean bol) {
		sp.edit().putBoolean("AlarmPark", bol).commit();
	}

	public boolean getAlarmUncap() {
		return sp.getBoolean("AlarmUncap", true);
	}

	public void setAlarmUncap(boolean bol) {
		sp.edit().putBoolean("AlarmUncap", bol).commit();
	}

	public boolean getAlarmDismantle() {
		return sp.getBoolean("AlarmDismantle", true);
	}

	public void setAlarmDismantle(boolean bol) {
		sp.edit().putBoolean("AlarmDismantle", bol).commit();
	}

	/**
	 * 路径
	 */
	public String getCameraPath() {
		// Returns an empty string until setCameraPath stores a path.
		return sp.getString("CameraPath", "");
	}

	public void setCameraPath(String path) {
		sp.edit().putString("CameraPath", path).commit();
	}

	/**
	 * 标题
	 */
	public String getTitle() {
		// The title key likewise reads as an empty string when it has never been set.
		return sp.getString("title", "");
	}

	public void setTitle(String title) {
		sp.edit().putString("title", title).commit();
	}

}
