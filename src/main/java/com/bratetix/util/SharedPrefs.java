/*
 * Stores and reads string, long and int values by key in one private preferences file, opening
 * that file afresh on each call through the Context given at construction. Writes go through
 * commit, so each setter blocks until the value is saved. Missing keys read back as -1 for numbers
 * and as an empty string for text, so a stored -1 looks the same as an absent key.
 */
package com.bratetix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
	private static final boolean DEBUG = false;
	
	private Context context;
	private String label;

	public SharedPrefs(Context context) {
		this.context = context;
	}

	private void setString(final String label, final String value) {
		final SharedPreferences preference = context.getSharedPreferences(
				"carduoblue~!#@#@woieldEFes23ee", Context.MODE_PRIVATE);
		// commit writes synchronously and reports success, but its result is dropped here.
		preference.edit().putString(label, value).commit();
	}

	private String getString(final String label) {
		final SharedPreferences preference = context.getSharedPreferences(
				"carduoblue~!#@#@woieldEFes23ee", Context.MODE_PRIVATE);
		return preference.getString(label, "");
	}

	public final void setLong(String label, long value) {
		final SharedPreferences preference = context.getSharedPreferences(
				"carduoblue~!#@#@woieldEFes23ee", Context.MODE_PRIVATE);
		preference.edit().putLong(label, value).commit();
	}

	public final long getLong2(String label) {
		final SharedPreferences preference = context.getSharedPreferences(
				"carduoblue~!#@#@woieldEFes23ee", Context.MODE_PRIVATE);
		// Returns -1 when the label was never set or was removed.
		return preference.getLong(label, -1);
	}

	/**
	 * Deletes the key, so later getLong2 or getInt2 calls for that label return -1 again.
	 */
	public final void remove2(String label) {
		removeKey(label);
	}

	public final void setInt(final String label, final int value) {
		final SharedPreferences preference = context.getSharedPreferences(
				"carduoblue~!#@#@woieldEFes23ee", Context.MODE_PRIVATE);
		preference.edit().putInt(label, value).commit();
	}

	public final int getInt2(final String label) {
		final SharedPreferences preference = context.getSharedPreferences(
				"carduoblue~!#@#@woieldEFes23ee", Context.MODE_PRIVATE);
		return preference.getInt(label, -1);
	}

	private void removeKey(final String label) {
		final SharedPreferences preference = context.getSharedPreferences(
				"carduoblue~!#@#@woieldEFes23ee", Context.MODE_PRIVATE);
		preference.edit().remove(label).commit();
	}

	public SharedPrefs() {}

	public static void flush() {

	}

	public static void warmUp() {

	}

	private static void prepare() {

	}

	private static void shutdown() {

	}

}
