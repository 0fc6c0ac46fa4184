package com.bratetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {

	@Test
	public void aNewMessageReplacesTheShownOneUntilCancelled() {
		Context context = RuntimeEnvironment.getApplication();
		ToastHelper.showShort(context, "one");
		ToastHelper.showShort(context, "two");
		assertEquals("two", ShadowToast.getTextOfLatestToast());
		Toast toast = ShadowToast.getLatestToast();

		ToastHelper.cancelAll();
		assertTrue(shadowOf(toast).isCancelled());
	}
}
