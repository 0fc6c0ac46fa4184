/*
 * Describes one Bluetooth lock: the caller fills in its address, codes and optional signal
 * threshold, and BlueScanner matches it by address and writes the measured signal strength into
 * it. Fields are public and are also exposed through getters and setters over the same storage, so
 * RssiComparator's direct field reads see what setters wrote.
 */
package com.bratetix.bean;

/*
 * 蓝牙钥匙实体类
 */
public class BlueKey {
	public String mac; // mac地址，用于设备扫描
	public String companyCode; // 厂商代码
	public String audioPwd; // 语音密码
	public String bluePwd; // 蓝牙密码
	public String deviceId; // 设备在服务器中的id
	public String endTime; // 安全密码保留时间
	public String code; // 安全密码
	/**
	 * BlueScanner sets this on each accepted advertisement; it holds the latest reading and stays
	 * 0 until one arrives.
	 */
	public int rssi; // 该设备的信号强度
	/**
	 * A value of 0 means no threshold; any other value requires a reading at or above it, e.g. -70
	 * rejects -80.
	 */
	public int rssiMin; // 信号强度阀值
	public String hardVersionNO; // 硬件版本号
	public String softVersionNO; // 软件版本号
	public String systemTime; // 系统时间

	public BlueKey() {
	}

	/**
	 * Leaves rssiMin at 0, so keys built this way match at any signal strength.
	 */
	public BlueKey(String mac, String companyCode, String audioPwd,
			String bluePwd, String code) {
		this.mac = mac;
		this.companyCode = companyCode;
		this.audioPwd = audioPwd;
		this.bluePwd = bluePwd;
		this.code = code;
	}

	/**
	 * Only this constructor sets rssiMin and deviceId; audioPwd stays null.
	 */
	public BlueKey(String mac, String companyCode, String bluePwd,
			String endTime, String code, int rssiMin, String deviceId) {
		this.mac = mac;
		this.companyCode = companyCode;
		this.bluePwd = bluePwd;
		this.endTime = endTime;
		this.code = code;
		this.rssiMin = rssiMin;
		this.deviceId = deviceId;
	}

	/**
	 * The scanner compares this case-insensitively, so letter case in the address does not matter.
	 */
	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public String getAudioPwd() {
		return audioPwd;
	}

	public void setAudioPwd(String audioPwd) {
		this.audioPwd = audioPwd;
	}

	public String getBluePwd() {
		return bluePwd;
	}

	public void setBluePwd(String bluePwd) {
		this.bluePwd = bluePwd;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getRssiMin() {
		return rssiMin;
	}

	public void setRssiMin(int rssiMin) {
		this.rssiMin = rssiMin;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getHardVersionNO() {
		return hardVersionNO;
	}

	public void setHardVersionNO(String hardVersionNO) {
		this.hardVersionNO = hardVersionNO;
	}

	public String getSoftVersionNO() {
		return softVersionNO;
	}

	public void setSoftVersionNO(String softVersionNO) {
		this.softVersionNO = softVersionNO;
	}

	public String getSystemTime() {
		return systemTime;
	}

	public void setSystemTime(String systemTime) {
		this.systemTime = systemTime;
	}

}
