package com.bratetix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsTest {

	@Test
	public void keepsValuesUntilRemoved() {
		new SharedPrefs(RuntimeEnvironment.getApplication()).setInt("count", 7);
		new SharedPrefs(RuntimeEnvironment.getApplication()).setLong("since", 1700000000000L);

		SharedPrefs prefs = new SharedPrefs(RuntimeEnvironment.getApplication());
		assertEquals(7, prefs.getInt2("count"));
		assertEquals(1700000000000L, prefs.getLong2("since"));
		prefs.remove2("count");
		prefs.remove2("since");
		assertEquals(-1, prefs.getInt2("count"));
		assertEquals(-1, prefs.getLong2("since"));
	}
}
