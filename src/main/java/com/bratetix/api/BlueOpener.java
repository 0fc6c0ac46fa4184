/*
 * Runs one Bluetooth LE door-unlock attempt at a time, keeping all of its state in static fields.
 * open checks the preconditions, stores the key and callback, starts a 3-second timeout and binds
 * UartService. A successful bind leads to MSG_CONNECT, and the GATT broadcasts received here set
 * connected and servicesDiscovered. Once both are set, a verify command built from the key fields
 * is sent in 20-character pieces. Every path (timeout, lock reply, dropped link or setup failure)
 * ends in MSG_FINISH, which disconnects first if still linked, then releases the receiver, service
 * and timer and reports result to the callback once.
 */
package com.bratetix.api;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bratetix.bean.BlueKey;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/*
 * 蓝牙开门实现
 */
public final class BlueOpener {

	private static final String LOG_TAG = "CarduoBlueOpen2";

	private static Context context;
	private static BlueKey blueKey;
	private static OpenCallback callback;
	private static BluetoothAdapter bluetoothAdapter;
	private static UartService uartService;

	/**
	 * connected and servicesDiscovered arrive as broadcasts in either order, and whichever arrives
	 * second schedules the command; finished turns later queued messages into no-ops after the
	 * result has been reported.
	 */
	private static boolean connected = false;
	private static boolean servicesDiscovered = false;
	private static boolean finished = false;
	/**
	 * Reset to RESULT_UNKNOWN at each open, so an attempt that ends by timeout or a dropped link
	 * reports 3.
	 */
	private static int result; // 1:开门成功；3:未知结果；4:开门失败；5:正在发送开锁命令

	/**
	 * Every step runs as a message on this handler, so the timer thread, the service connection
	 * and the broadcast receiver all feed one queue; MSG_DISCONNECT is honoured even after
	 * finishing so finish can wait for the link to drop.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
					case MSG_CONNECT:// 连接蓝牙
						if (!finished) {
							connectDevice();
						}
						break;

					case MSG_SEND_PASSWORD:// 发送开锁命令
						if (!finished) {
							sendVerifyCommand();
						}
						break;

					case MSG_DISCONNECT:// 断开连接
						if (uartService != null) {
							uartService.disconnect();
						}
						break;

					case MSG_FINISH:
						if (!finished) {
							finish();
						}
						break;
				}
			}
		}
	};

	private static Timer timer;
	private static TimerTask timerTask;
	/**
	 * Bounds the whole attempt from open to result; on expiry MSG_FINISH is posted with whatever
	 * result is current.
	 */
	private static final int TIMEOUT_MS = 3000;

	private static final int SEND_DELAY_MS = 300;// 发送指令延时

	private static final int MSG_CONNECT = 1;
	private static final int RECONNECT_DELAY_MS = 300;
	private static final int MSG_SEND_PASSWORD = 2;
	private static final int CONNECT_DELAY_MS = 300;
	private static final int MSG_DISCONNECT = 3;// 断开连接
	private static final int MSG_FINISH = 4;
	private static final int RESULT_UNKNOWN = 3;// 未知结果
	private static final int RESULT_SUCCESS = 1;// 开门成功
	private static final int RESULT_FAILED = 4;// 开门失败
	private static final int RESULT_SENDING = 5;// 正在发送开锁命令

	/**
	 * 开启开门流程
	 */
	public static int open(Context context, BlueKey blueKey, OpenCallback callback) {

		// Returns 1 when the attempt started, or 2 to 10 for the first failed check in order:
		// attempt already running, null context, key or callback, platform below API 18, no
		// adapter, no BLE feature, Bluetooth off, ScanState not ready; no state changes on these
		// returns.
		if (ScanState.opening) {
			return 2;
		}
		if (context == null) {
			return 3;
		}
		if (blueKey == null) {
			return 4;
		}
		if (callback == null) {
			return 5;
		}

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return 6;
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return 7;
		}

		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return 8;
		}
		if (!bluetoothAdapter.isEnabled()) {
			return 9;
		}
		if (!ScanState.isBluetoothReady(context)) {
			return 10;
		}

		// Set before any asynchronous step so a second call returns 2 until finish clears it.
		ScanState.opening = true;

		BlueOpener.context = context;
		BlueOpener.blueKey = blueKey;
		BlueOpener.callback = callback;
		BlueOpener.connected = false;
		BlueOpener.servicesDiscovered = false;
		BlueOpener.result = RESULT_UNKNOWN;
		BlueOpener.finished = false;

		// The timer starts before binding so a bind or connect that never answers still ends in
		// finish.
		startTimer();

		bindUartService();
		registerGattReceiver();
		return 1;
	}

	/**
	 * The TimerTask runs on the timer's own thread, so it only posts MSG_FINISH instead of calling
	 * finish directly.
	 */
	private static void startTimer() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_FINISH);
			}
		};
		timer.schedule(timerTask, TIMEOUT_MS);
	}

	private static void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	private static void bindUartService() {
		Intent bindIntent = new Intent(context, UartService.class);
		boolean bound = context.bindService(bindIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		// A failed bind never triggers onServiceConnected, so finish is posted here with the
		// result still unknown.
		if (!bound) {
			handler.sendEmptyMessage(MSG_FINISH);
		}
	}

	private static ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
									   IBinder rawBinder) {
			UartService.LocalBinder binder = (UartService.LocalBinder) rawBinder;
			uartService = binder.getService();

			// initialize only fetches the system adapter; the connection itself is started through
			// MSG_CONNECT on the handler.
			if ((uartService != null) && uartService.initialize()) {
				handler.sendEmptyMessage(MSG_CONNECT);
			} else {
				handler.sendEmptyMessage(MSG_FINISH);
			}

		}

		public void onServiceDisconnected(ComponentName classname) {
		}
	};

	private static void registerGattReceiver() {
		LocalBroadcastManager.getInstance(context).registerReceiver(
				gattUpdateReceiver, createIntentFilter());
	}

	private static final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// An intent carries a single action, so at most one of these separate checks matches.
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {

				connected = true;

				// Sending waits 300 ms after the second of the two events, connection and
				// discovery.
				if (servicesDiscovered) {
					result = RESULT_SENDING;
					handler.sendEmptyMessageDelayed(MSG_SEND_PASSWORD,
							CONNECT_DELAY_MS);
				}
			}

			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
				servicesDiscovered = true;

				if (uartService != null) {
					// Reply notifications are enabled before anything is sent, so the lock's
					// answer comes back as ACTION_DATA_AVAILABLE.
					uartService.enableTxNotification();
					if (connected) {
						result = RESULT_SENDING;
						handler.sendEmptyMessageDelayed(MSG_SEND_PASSWORD,
								CONNECT_DELAY_MS);
					}
				}
			}

			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {// 连接断开
				connected = false;
				// connected is already false here, so finish releases everything instead of
				// posting another disconnect.
				handler.sendEmptyMessageDelayed(MSG_FINISH, 0);

			}

			if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
				byte[] txValue = intent
						.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");

				try {
					// Replies are matched by prefix: "100" means success, "400" or "401" failure;
					// any other text leaves result as it is.
					String reply = new String(txValue, "GBK");

					if (reply.startsWith("100")) {
						result = RESULT_SUCCESS;
						logDebug("开门成功+【" + reply + "】");
						handler.sendEmptyMessageDelayed(MSG_FINISH, 0);

					} else if (reply.startsWith("401")
							|| reply.startsWith("400")) {
						result = RESULT_FAILED;
						logDebug("开门失败+【" + reply + "】");
						handler.sendEmptyMessageDelayed(MSG_FINISH, 0);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
				handler.sendEmptyMessageDelayed(MSG_FINISH, 0);

			}
		}
	};

	private static IntentFilter createIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
		intentFilter
				.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	private static void connectDevice() {
		// A true return only means the connection was requested; the outcome arrives later as a
		// broadcast.
		boolean connect = uartService.connect(blueKey.mac);
		if (!connect) {
			handler.sendEmptyMessageDelayed(MSG_FINISH, 0);
		}
	}

	private static void sendVerifyCommand() {
		// Without companyCode the command cannot be built, so the attempt fails at once.
		if (TextUtils.isEmpty(blueKey.companyCode)) {
			result = RESULT_FAILED;
			handler.sendEmptyMessage(MSG_FINISH);
			return;
		}

		boolean canOpen = true;

		try {
			// Both times are compared as yyMMddHHmm numbers, where a later minute gives a larger
			// number because the fields run from year down to minute; an endTime that fails to
			// parse is ignored and opening is allowed.
			Long endTime = Long.parseLong(blueKey.endTime);

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
			String currentTime = dateFormat.format(new Date());
			Long now = Long.parseLong(currentTime);
			if (now > endTime) {
				canOpen = false;
			}
		} catch (Exception e) {
		}

		if (!canOpen) {
			result = RESULT_FAILED;
			handler.sendEmptyMessage(MSG_FINISH);
			return;
		}

		// password stays empty if bluePwd is missing or either value fails to parse; timeInt is
		// the yyMMddHHmm value narrowed to int, so the password changes every minute.
		String password = "";
		if (!TextUtils.isEmpty(blueKey.bluePwd)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
			String currentTime = dateFormat.format(new Date());
			try {
				int pwd = Integer.parseInt(blueKey.bluePwd);
				int timeInt = (int) Long.parseLong(currentTime);
				password = encodePassword(pwd, timeInt) + "";
			} catch (Exception e) {
			}
		}
		// Resulting layout is [KDB;VerifyPWD;companyCode;password;code;End], with the code field
		// left empty when absent.
		String command = "[KDB;VerifyPWD;" + blueKey.companyCode + ";"
				+ password + ";";
		if (!TextUtils.isEmpty(blueKey.code)) {
			command += blueKey.code;
		}
		command += ";End]";

		sendInChunks(command);
		// Finish follows 300 ms after the writes; a reply that arrives before the link drops can
		// still set result.
		handler.sendEmptyMessageDelayed(MSG_FINISH, SEND_DELAY_MS);
	}

	/**
	 * Byte example: data 0x11223344 is rearranged to 0x33441122 before the XOR, and the mask makes
	 * the long non-negative, so its decimal text has no minus sign.
	 */
	private static long encodePassword(final int key, int data) {
		// reorder the bytes of the time value, then XOR with a fixed constant
		// and the key; the result is read as an unsigned 32-bit value
		data = (data & 0xFF) << 16 | ((data >> 8) & 0xFF) << 24
				| (data >>> 24) << 8 | (data >> 16) & 0xFF;
		return (data ^ 0x004D374B ^ key) & 0xFFFFFFFFL;
	}

	/**
	 * Splits the command into pieces of at most 20 characters, for example 45 characters become
	 * 20, 20 and 5; an empty string gives an empty list.
	 */
	private static void sendInChunks(String data) {
		final int maxLen = 20;

		List<String> commands = new ArrayList<String>();
		while (data.length() > 0) {
			if (data.length() < maxLen + 1) {
				commands.add(data);
				data = "";
			} else {
				commands.add(data.substring(0, maxLen));
				data = data.substring(maxLen);
			}
		}
		uartService.sendData(commands);
	}

	/**
	 * While the link is up, the first call only requests a disconnect; the DISCONNECTED broadcast
	 * then posts MSG_FINISH again to do the release.
	 */
	private static void finish() {
		if (connected) {
			handler.sendEmptyMessage(MSG_DISCONNECT);
			return;
		}
		// Set first so any queued connect, send or finish messages do nothing.
		finished = true;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				gattUpdateReceiver);
		context.unbindService(serviceConnection);
		if (uartService != null) {
			uartService.close();
			uartService.stopSelf();
			uartService = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		// Cleared before the callback runs, so the callback may start a new attempt.
		ScanState.opening = false;
		callback.onResult(BlueOpener.result);
	}

	/**
	 * Null or empty input gives false; otherwise true only when every character is an ASCII letter
	 * or digit.
	 */
	private static boolean isAlphanumeric(String str) {
		Pattern p = Pattern.compile("[A-Za-z0-9]*");
		if (TextUtils.isEmpty(str) || !p.matcher(str).matches()) {
			return false;
		}
		return true;
	}

	private static void logDebug(String message) {
	}

}
