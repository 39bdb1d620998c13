package com.elvito.palmreader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file, named by the constructor. A missing string reads as null and a
 * missing int as -1.
 */
public class RWSharedPreferences {

	private SharedPreferences mPreferences;

	public RWSharedPreferences(Context c, String name) {
		mPreferences = c.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void putPreferencesValue(String aKeyName, String aKeyValue) {
		mPreferences.edit().putString(aKeyName, aKeyValue).commit();
	}

	public String getPreferencesValue(String aKeyName) {
		return mPreferences.getString(aKeyName, null);
	}

	public void putIntPreValue(String aKeyName, int aKeyValue) {
		mPreferences.edit().putInt(aKeyName, aKeyValue).commit();
	}

	public int getIntPreValue(String aKeyName) {
		return mPreferences.getInt(aKeyName, -1);
	}
}
