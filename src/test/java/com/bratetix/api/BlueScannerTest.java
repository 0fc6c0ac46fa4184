package com.bratetix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.bratetix.bean.BlueKey;
import com.bratetix.stubs.LockStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BlueScannerTest {
	private Application context;
	private BluetoothAdapter adapter;
	private final AtomicReference<List<BlueKey>> found = new AtomicReference<List<BlueKey>>();

	@Before
	public void readyPhone() {
		context = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
	}

	private static BlueKey key(String mac, int rssiMin) {
		return new BlueKey(mac, "8001", "", "", "", rssiMin, mac);
	}

	private void awaitResult() throws InterruptedException {
		for (int i = 0; i < 300 && found.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("scan never ended", found.get());
	}

	@Test
	public void findsTheKeysInReachStrongestFirst() throws Exception {
		BlueKey near = key("AA:00:00:00:00:01", 0);
		BlueKey far = key("aa:00:00:00:00:02", -90);
		BlueKey tooWeak = key("AA:00:00:00:00:03", -60);
		BlueKey notALock = key("AA:00:00:00:00:04", 0);
		LockStub farLock = new LockStub("KDBLOCK02", "AA:00:00:00:00:02", "8001");
		LockStub nearLock = new LockStub("KDBLOCK01", "AA:00:00:00:00:01", "8001");
		LockStub weakLock = new LockStub("KDBLOCK03", "AA:00:00:00:00:03", "8001");
		LockStub otherLock = new LockStub("KDBLOCK05", "AA:00:00:00:00:05", "8001");
		LockStub headset = new LockStub("HEADSET", "AA:00:00:00:00:04", "8001");
		assertEquals(1, BlueScanner.startScan(context, Arrays.asList(near, far, tooWeak, notALock), found::set));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ScanState.scanning);

		farLock.advertise(-70);
		nearLock.advertise(-55);
		nearLock.advertise(-40);
		weakLock.advertise(-80);
		otherLock.advertise(-30);
		headset.advertise(-30);
		awaitResult();

		List<BlueKey> keys = found.get();
		assertEquals(2, keys.size());
		assertSame(near, keys.get(0));
		assertEquals(-40, near.rssi);
		assertSame(far, keys.get(1));
		assertEquals(-70, far.rssi);
		assertFalse(ScanState.scanning);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void refusesToStartWhenItCannotScan() throws Exception {
		List<BlueKey> keys = Collections.singletonList(key("AA:00:00:00:00:01", 0));

		assertEquals(4, BlueScanner.startScan(context, Collections.<BlueKey>emptyList(), found::set));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		shadowOf(adapter).setEnabled(false);
		assertEquals(9, BlueScanner.startScan(context, keys, found::set));
		shadowOf(adapter).setEnabled(true);

		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		assertEquals(10, BlueScanner.startScan(context, keys, found::set));
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertEquals(10, BlueScanner.startScan(context, keys, found::set));
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

		LockStub lock = new LockStub("KDBLOCK01", "AA:00:00:00:00:01", "8001");
		assertEquals(1, BlueScanner.startScan(context, keys, found::set));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, BlueScanner.startScan(context, keys, found::set));
		lock.advertise(-50);
		awaitResult();
		assertEquals(1, found.get().size());
	}
}
