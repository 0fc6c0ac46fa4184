/*
 * 门锁的替身（门锁是设备，这里不重建）。
 * 扫描：在Robolectric的影子蓝牙适配器上广播，调用已登记的每个LeScanCallback。
 * 开门：在影子GATT上扮演外设，提供Nordic UART服务（RX可写，TX可通知），收集写入RX的命令直到"End]"，
 * 手机已订阅TX时，命令中的厂商代码与本锁的相同回"100"，否则回"400"。手机断开时，影子GATT报告已断开。
 */
package com.bratetix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class LockStub {
	private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final BluetoothDevice device;
	private final String companyCode;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean notifying = false; // 手机是否已订阅TX
	public final List<String> chunks = new ArrayList<String>(); // 写入RX的每一段
	public BluetoothGatt gatt; // 手机连上本锁的链接

	public LockStub(String name, String mac, String companyCode) {
		this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		this.companyCode = companyCode;
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/**
	 * 广播一次，信号强度为rssi
	 */
	public void advertise(int rssi) {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, new byte[0]);
		}
	}

	/**
	 * 收到的完整命令
	 */
	public String command() {
		StringBuilder builder = new StringBuilder();
		for (String chunk : chunks) {
			builder.append(chunk);
		}
		return builder.toString();
	}

	private void accept(final BluetoothGatt gatt) {
		this.gatt = gatt;
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		final BluetoothGattCallback app = shadow.getGattCallback();

		BluetoothGattService service = new BluetoothGattService(UART_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(tx);

		// 站在应用的回调前面：收下写入，其余转给应用
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				if (CLIENT_CHARACTERISTIC_CONFIG_UUID.equals(descriptor.getUuid())) {
					notifying = Arrays.equals(descriptor.getValue(),
							BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				app.onCharacteristicWrite(g, characteristic, status);
				if (!RX_CHAR_UUID.equals(characteristic.getUuid())) {
					return;
				}
				chunks.add(new String(characteristic.getValue()));
				String command = command();
				if (command.endsWith("End]") && notifying) {
					// [KDB;VerifyPWD;厂商代码;密码;安全密码;End]
					String[] fields = command.split(";");
					final String answer = fields.length > 2 && companyCode.equals(fields[2]) ? "100" : "400";
					handler.post(new Runnable() {
						public void run() {
							tx.setValue(answer.getBytes());
							app.onCharacteristicChanged(gatt, tx);
						}
					});
				}
			}
		});

		// 连接要花些时间：稍后才接受
		handler.post(new Runnable() {
			public void run() {
				shadow.notifyConnection(device.getAddress());
			}
		});
	}
}
