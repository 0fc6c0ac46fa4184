package com.bratetix.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/*
 * 扫描和开门共用的状态
 */
final class ScanState {
	static boolean scanning = false; // 正在扫描
	static boolean opening = false; // 正在开门

	/**
	 * 判断手机定位的状态：Android 6.0（API 23）起，BLE扫描需要定位权限（精确或粗略）且定位已打开
	 */
	static boolean isBluetoothReady(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager != null
				&& (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
}
