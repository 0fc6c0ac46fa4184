/*
 * Shows short and long toasts while keeping one cached instance of each length, so a new message
 * replaces the text of the toast already showing instead of stacking another.
 */
package com.bratetix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public final class ToastHelper {

	// Cached toasts, reused so repeated messages replace each other
	private static Toast shortToast, longToast;
	
	@SuppressLint("ShowToast")
	public static void showShort(Context context, String text) {
		// A null context or null or empty text shows nothing.
		if (context == null || TextUtils.isEmpty(text))
			return;
		if (shortToast == null) {
			shortToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			shortToast.setText(text);
		}
		shortToast.show();
	}
	
	@SuppressLint("ShowToast")
	public static void showLong(Context context, String text) {
		if (context == null || TextUtils.isEmpty(text))
			return;
		if (longToast == null) {
			longToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		} else {
			longToast.setText(text);
		}
		longToast.show();
	}
	
	/**
	 * Clears both caches, so the next show builds a fresh toast from the context passed then.
	 */
	public static void cancelAll() {
		if (shortToast != null) {
			shortToast.cancel();
			shortToast = null;
		}
		if (longToast != null) {
			longToast.cancel();
			longToast = null;
		}
	}

}
