package com.bratetix.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void networkAvailableFollowsTheActiveNetwork() {
		assertTrue(NetUtils.isNetworkAvailable(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertFalse(NetUtils.isNetworkAvailable(context));
	}

	@Test
	public void toggleWifiSwitchesItOver() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		NetUtils netUtils = new NetUtils(context);
		netUtils.toggleWifi();
		assertFalse(wifi.isWifiEnabled());
		netUtils.toggleWifi();
		assertTrue(wifi.isWifiEnabled());
	}
}
