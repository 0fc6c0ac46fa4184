/*
 * Bound service that owns one GATT connection and reports its events as local broadcasts with
 * fixed action strings, which BlueOpener listens for. Clients call initialize, then connect with a
 * device address. The GATT callback broadcasts connection changes, starts service discovery once
 * connected, and forwards values of the TX characteristic as EXTRA_DATA. enableTxNotification and
 * sendData both look up the UART service and broadcast the does-not-support action when it or its
 * characteristic is missing. close releases the GATT handle and also runs on unbind.
 */
package com.bratetix.api;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

public class UartService extends Service {
	private final static String TAG = UartService.class.getSimpleName();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private String deviceAddress;
	private BluetoothGatt bluetoothGatt;
	private int connectionState;
	/**
	 * These values match the platform's profile states for disconnected, connecting and connected,
	 * which is what onConnectionStateChange compares newState against.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	private static String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
	private static String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
	private static String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
	private static String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
	private static String ACTION_DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
	private static UUID TX_POWER_SERVICE_UUID = UUID
			.fromString("00001804-0000-1000-8000-00805f9b34fb");
	private static UUID TX_POWER_LEVEL_UUID = UUID
			.fromString("00002a07-0000-1000-8000-00805f9b34fb");
	private static UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static UUID FIRMWARE_REVISION_UUID = UUID
			.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	private static UUID DEVICE_INFO_SERVICE_UUID = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * RX is the characteristic sendData writes to; TX is the one whose notifications carry the
	 * device's replies.
	 */
	private static UUID UART_SERVICE_UUID = UUID
			.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static UUID RX_CHAR_UUID = UUID
			.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static UUID TX_CHAR_UUID = UUID
			.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action,
								 final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		// Only TX values are attached as EXTRA_DATA; other characteristics are broadcast without
		// data.
		if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
			final byte[] txValue = characteristic.getValue();
			intent.putExtra(EXTRA_DATA, txValue);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Turns each GATT event into a local broadcast, so listeners never touch the callback
	 * directly.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		public final void onConnectionStateChange(
				final BluetoothGatt gatt, final int status,
				final int newState) {
			String intentAction;
			if (newState == STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				connectionState = STATE_CONNECTED;
				broadcastAction(intentAction);
				// Discovery starts right after the connected broadcast, and its result arrives
				// through onServicesDiscovered; states other than connected and disconnected are
				// ignored.
				bluetoothGatt.discoverServices();
			} else if (newState == STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				connectionState = STATE_DISCONNECTED;
				broadcastAction(intentAction);
			}

		}

		public final void onServicesDiscovered(
				final BluetoothGatt gatt, final int status) {
			// A failed discovery broadcasts nothing, so listeners keep waiting for discovery or a
			// timeout.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
			}
			
		}

		public final void onCharacteristicRead(final BluetoothGatt gatt,
											   final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}

		}

		// Fires for each notification enabled by enableTxNotification.
		public final void onCharacteristicChanged(
				final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
	};
	private final IBinder binder = new UartService.LocalBinder();

	public final class LocalBinder extends Binder {
		final UartService getService() {
			return UartService.this;
		}
	}

	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Releases the GATT handle when the last client unbinds.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * The manager is kept across calls but the adapter is fetched each time; false means no
	 * Bluetooth, and connect then refuses.
	 */
	public final boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) this
					.getSystemService(BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}

		return true;
	}

	public final boolean connect(final String address) {
		BluetoothDevice device;
		if (bluetoothAdapter != null && address != null) {

			// The same address with a live handle reconnects on that handle; otherwise any old
			// handle is closed and a new direct connection is opened with autoConnect false.
			if (deviceAddress != null
					&& address.equals(deviceAddress) && bluetoothGatt != null) {
				if (bluetoothGatt.connect()) {

					return true;
				} else {

					return false;
				}
			} else {
				device = bluetoothAdapter.getRemoteDevice(address);
				if (device == null) {
					return false;
				} else {
					close();
					bluetoothGatt = device.connectGatt(this, false, gattCallback);
					// The address is recorded only once a new handle exists, and close clears both
					// together, keeping them in step.
					deviceAddress = address;
					return true;
				}
			}
		} else {
			return false;
		}
	}

	public final void disconnect() {
		if (bluetoothAdapter != null && bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
	}

	/**
	 * Once the handle is null, further calls return immediately.
	 */
	public final void close() {
		if (bluetoothGatt == null) {
			return;
		}
		deviceAddress = null;
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	private void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		if (bluetoothAdapter != null && bluetoothGatt != null) {
			bluetoothGatt.readCharacteristic(characteristic);
		}
	}

	private List<BluetoothGattService> getSupportedGattServices() {
		return bluetoothGatt == null ? null : bluetoothGatt.getServices();
	}

	public final void enableTxNotification() {
		// This must follow service discovery, because getService searches only the services
		// already discovered.
		final BluetoothGattService RxService = bluetoothGatt
				.getService(UART_SERVICE_UUID);
		if (RxService == null) {
			broadcastAction(ACTION_DEVICE_DOES_NOT_SUPPORT_UART);
		} else {
			final BluetoothGattCharacteristic TxChar = RxService
					.getCharacteristic(TX_CHAR_UUID);
			if (TxChar == null) {
				broadcastAction(ACTION_DEVICE_DOES_NOT_SUPPORT_UART);
			} else {
				// The local flag alone is not enough; writing ENABLE_NOTIFICATION_VALUE to the
				// client configuration descriptor asks the device to send notifications.
				bluetoothGatt.setCharacteristicNotification(TxChar, true);
				final BluetoothGattDescriptor descriptor = TxChar
						.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				bluetoothGatt.writeDescriptor(descriptor);
			}
		}
	}

	public final void sendData(List<String> commands) {
		try {
			BluetoothGattService RxService = bluetoothGatt
					.getService(UART_SERVICE_UUID);
			if (RxService == null) {
				broadcastAction(ACTION_DEVICE_DOES_NOT_SUPPORT_UART);
				return;
			}

			BluetoothGattCharacteristic RxChar = RxService
					.getCharacteristic(RX_CHAR_UUID);
			if (RxChar == null) {
				broadcastAction(ACTION_DEVICE_DOES_NOT_SUPPORT_UART);
				return;
			}

			// Each piece is encoded as UTF-8 and written in turn, blocking the calling thread for
			// 20 ms after each write; any exception stops the remaining pieces without a
			// broadcast.
			for (String command : commands) {
				RxChar.setValue(command.getBytes("UTF-8"));
				bluetoothGatt.writeCharacteristic(RxChar);
				Thread.sleep(20);
			}
		} catch (Exception e) {
		}
	}

	private static void logDebug(String message) {
	}
}
