/*
 * Scans for Bluetooth LE devices whose names start with KDBLOCK and whose addresses match a
 * caller-supplied list of BlueKey entries, then reports the matches sorted by signal strength.
 * startScan checks its inputs and the device state, stores the list and callback in static fields,
 * and posts a start message. The handler then starts the LE scan and a chain of 800 ms timer
 * rounds. A round ends the scan once anything has been found, or after the fourth round, by
 * posting a finish message, so stopping, sorting and the callback run on the handler's thread. All
 * state is static, so ScanState.scanning allows only one scan at a time.
 */
package com.bratetix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bratetix.bean.BlueKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 蓝牙的扫描、筛选的管理者
 */
public final class BlueScanner {
	private static final String LOG_TAG = "BrateTixScan";
	// 消息常量
	private static final int MSG_START_SCAN = 1;
	private static final int MSG_FINISH_SCAN = 2;

	/**
	 * This is the caller's list itself, not a copy; matched entries from it go into foundKeys and
	 * have their rssi overwritten.
	 */
	private static List<BlueKey> blueKeys; // 调用者传入的待扫描的蓝牙锁列表（外部已赋值）
	private static List<BlueKey> foundKeys; // 已扫描到的蓝牙锁列表（内部使用）
	private static BluetoothAdapter bluetoothAdapter; // 本机蓝牙适配器

	private static int scanRoundCount = 0; // 已完成的扫描轮次
	/**
	 * With 800 ms rounds and at most 4 rounds, a scan that finds nothing ends about 3200 ms after
	 * it starts; a find in the first round ends it after 800 ms.
	 */
	private static final int SCAN_ROUND_MS = 800; // 每轮扫描时长毫秒数
	private static final int MAX_SCAN_ROUNDS = 4; // 最大扫描轮次数

	private static ScanCallback resultCallback; // 异步返回的外部回调

	private static Timer scanTimer; // 扫描计时器
	private static TimerTask scanTimerTask; // 扫描计时器执行的任务

	// LE扫描回调
	private static BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			String name = device.getName();
			String mac = device.getAddress();
			if (!TextUtils.isEmpty(name) && name.startsWith("KDBLOCK")) {
				// 当发现一个KDBLOCK开头的名称的蓝牙时，才当SDK的蓝牙程序处理
				if (!TextUtils.isEmpty(mac)) {
					// 寻找出在待扫描列表中mac地址一致的目标
					BlueKey toFind = null;
					for (BlueKey key : blueKeys) { // 外部传入的待扫描的蓝牙锁列表，在startScan的时候已赋值
						if (key != null && mac.equalsIgnoreCase(key.getMac())) {
							// An rssiMin of 0 turns the threshold off; otherwise rssiMin -70
							// accepts -65 and rejects -80.
							if (key.rssiMin == 0 || rssi >= key.rssiMin) { // 信号强度阀值算扫描到的条件
								toFind = key;
								break;
							}
						}
					}
					// 如果不是待扫描蓝牙锁列表中包含的，完全过滤掉，不加入processing列表
					if (toFind == null) {
						return;
					}

					// 寻找出在已扫描列表中mac地址一致的目标(内部保存的已找到列表)
					BlueKey existing = null;
					for (BlueKey key : foundKeys) {
						if (key != null
								&& toFind.getMac().equalsIgnoreCase(
										key.getMac())) {
							existing = key;
							break;
						}
					}
					// Each address is stored once, so later advertisements only refresh rssi to
					// the latest passing reading.
					if (existing == null) {
						toFind.setRssi(rssi);
						foundKeys.add(toFind);
					} else { // exists, update info.
						existing.setRssi(rssi);
					}
				}
			}
		}
	};

	/**
	 * 处理扫描开始和结束消息的handler
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_START_SCAN:
					ScanState.scanning = true;
					beginScanning();
					break;
				case MSG_FINISH_SCAN:
					// Stopping and sorting come before the flag is cleared, so the callback sees a
					// sorted list and may start another scan.
					stopScanning();
					sortFoundKeys();
					ScanState.scanning = false;
					// 扫描完成，回调结果
					resultCallback.onResult(foundKeys);

					break;
				}
			}
		}
	};

	/**
	 * 开始扫描蓝牙
	 * 
	 * @param context
	 *            如：yourActivity
	 * @param keys
	 *            待扫描的蓝牙锁列表
	 * @param callback
	 *            开始扫描后，是否完成了请求就马上返回，接着扫描的结果通过回调返回
	 */
	public static int startScan(Context context, List<BlueKey> keys,
			ScanCallback callback) {
		// 不在扫描中，执行扫描，否则不执行
		if (ScanState.scanning) {
			// Return codes are 1 accepted, 2 already scanning, 3 null context, 4 null or empty
			// keys, 5 null callback, 6 API below JELLY_BEAN_MR2, 7 no adapter, 8 no LE, 9
			// Bluetooth off and 10 ScanState.isBluetoothReady false. The first check that fails
			// decides the code.
			return 2;
		}

		if (context == null) {
			return 3;
		}

		if (keys == null || keys.isEmpty()) {
			return 4;
		}

		if (callback == null) {
			return 5;
		}
		
		// 判断当前设备的SDK版本
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return 6;
		}
		// 判断是否有支持基本的蓝牙功能，如：开、扫描
		if ((bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null) {
			return 7;
		}
		// 判断是否支持低功耗蓝牙
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return 8;
		}

		// 判断蓝牙的打开状态
		if (!bluetoothAdapter.isEnabled()) {
			return 9;
		}

		// 判断手机定位的状态
		if (!ScanState.isBluetoothReady(context)) {
			return 10;
		}

		resultCallback = callback;
		blueKeys = keys;

		// 准备好数据，初始化 后续更新内容
		foundKeys = new ArrayList<BlueKey>();

		// 切换到handler中调用蓝牙接口
		handler.sendEmptyMessage(MSG_START_SCAN);

		return 1;
	}

	private static void beginScanning() {
		// 开始扫描（调用前已将scanning置为true）
		bluetoothAdapter.startLeScan(leScanCallback);
		scanRoundCount = 0;
		// 设置扫描时长
		scheduleScanRound();
	}

	private static void scheduleScanRound() {
		// This also runs from inside the previous round's own task; that task finishes and the old
		// timer's thread ends, so each round gets a fresh Timer.
		cancelTimers(); // 取消计时器

		scanTimer = new Timer(); // 启动新计时器
		scanTimerTask = new TimerTask() {
			@Override
			public void run() {
				// 经过多轮循环的扫描, 判断是否有满足待扫描设备里的一个, 有则扫描完成并返回成功, 无则继续扫描
				scanRoundCount++;
				// 轮次小于设定的最大值，且没有扫描到
				if (scanRoundCount < MAX_SCAN_ROUNDS
						&& (foundKeys == null || foundKeys.isEmpty())) {
					// 继续下一轮
					scheduleScanRound();
					return;
				}

				// 切换到handler中结束扫描
				handler.sendEmptyMessage(MSG_FINISH_SCAN);
			}
		};

		scanTimer.schedule(scanTimerTask, SCAN_ROUND_MS);
	}

	private static void cancelTimers() {
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		if (scanTimerTask != null) {
			scanTimerTask.cancel();
			scanTimerTask = null;
		}
	}

	private static void stopScanning() {
		/*
		 * catch一下，防止崩溃
		 */
		try {
			// Exceptions are swallowed so the finish path still sorts, clears the flag and calls
			// back.
			bluetoothAdapter.stopLeScan(leScanCallback);
		} catch (Exception e) {
		}
	}

	private static void sortFoundKeys() {
		// 排序（RSSI大的在前）
		if (!foundKeys.isEmpty()) {
			// The sort is in place with the strongest signal first, e.g. -50 before -70.
			Collections.sort(foundKeys, new RssiComparator());
		}
	}
}
