package com.bratetix.api;

import com.bratetix.bean.BlueKey;

import java.util.List;

/*
 * 扫描结束时的回调
 */
public interface ScanCallback {
	public void onResult(List<BlueKey> foundKeys);// 扫描到的蓝牙锁列表，信号强的在前
}
