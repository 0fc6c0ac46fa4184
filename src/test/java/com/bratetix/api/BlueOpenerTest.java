package com.bratetix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.bratetix.bean.BlueKey;
import com.bratetix.stubs.LockStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BlueOpenerTest {
	private static final String MAC = "C0:00:00:00:00:01";
	private Application context;

	@Before
	public void readyPhone() {
		context = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		// Android's part: the bound service that BlueOpener binds
		UartService service = Robolectric.setupService(UartService.class);
		Intent intent = new Intent(context, UartService.class);
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(context, UartService.class), service.onBind(intent));
	}

	private int open(BlueKey key) {
		final AtomicReference<Integer> result = new AtomicReference<Integer>();
		assertEquals(1, BlueOpener.open(context, key, result::set));
		for (int i = 0; i < 100 && result.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull("open never ended", result.get());
		assertFalse(ScanState.opening);
		return result.get();
	}

	@Test
	public void opensWithTheLocksCompanyCode() {
		LockStub lock = new LockStub("KDBLOCK01", MAC, "8001");
		assertEquals(1, open(new BlueKey(MAC, "8001", "135792", "9912312359", "SAFE01", 0, "d1")));

		// with a bluePwd set, the password field is a number
		assertTrue(lock.command(), lock.command().matches("\\[KDB;VerifyPWD;8001;\\d+;SAFE01;End\\]"));
		assertTrue(lock.chunks.size() > 1);
		for (String chunk : lock.chunks) {
			assertTrue(chunk, chunk.getBytes().length <= 20);
		}
		assertTrue(shadowOf(lock.gatt).isClosed());
	}

	@Test
	public void refusesAWrongOrExpiredKey() {
		LockStub lock = new LockStub("KDBLOCK01", MAC, "8001");
		assertEquals(4, open(new BlueKey(MAC, "9009", "135792", "9912312359", "SAFE01", 0, "d1")));
		assertTrue(lock.command().startsWith("[KDB;VerifyPWD;9009;"));

		lock = new LockStub("KDBLOCK01", MAC, "8001");
		assertEquals(4, open(new BlueKey(MAC, "8001", "135792", "2001010000", "SAFE01", 0, "d1")));
		assertTrue(lock.chunks.isEmpty());
		assertTrue(shadowOf(lock.gatt).isClosed());
	}

	@Test
	public void connectingToAnotherLockClosesTheFirstLink() {
		LockStub first = new LockStub("KDBLOCK01", MAC, "8001");
		UartService service = Robolectric.setupService(UartService.class);
		assertTrue(service.initialize());
		assertTrue(service.connect(MAC));
		assertTrue(service.connect("C0:00:00:00:00:02"));
		assertTrue(shadowOf(first.gatt).isClosed());
	}
}
