package com.elvito.palmreader;

import android.content.Context;

public class ShellRWSharesPreferences extends RWSharedPreferences{		
	RWSharedPreferences sp;
	boolean isSame;
	Context context;
	
	public ShellRWSharesPreferences(Context c, String name) {
		super(c, name);
		this.context = c;
		// Every getter and setter below uses this fixed "NewNetworkInfo" store, not the one named
		// by the constructor argument.
		sp = new RWSharedPreferences(context, "NewNetworkInfo");
	}
	
	/**
	 * Save a value under the given key
	 * @param aKeyName
	 * @param aKeyValue
	 */
	public void setStringInfo(String aKeyName, String aKeyValue)
	{
		// A null key or value is ignored, so any earlier value stays.
		if(aKeyName == null || aKeyValue == null){
			return;
		}else{		
			sp.putPreferencesValue(aKeyName, aKeyValue);
		}
	}
	
	public void setIntInfo(String aKey, int aValue){
		if(aKey == null)
			return;
		else{
			sp.putIntPreValue(aKey, aValue);
		}
	}
	
	public int getIntInfo(String aKey){
		// A null key reads as -1 without touching the store.
		if(aKey == null)
			return -1;
		else
			return sp.getIntPreValue(aKey);
	}	
	
	/**
	 * Get the value stored under the given key
	 * @return the stored value, or null if no key is given
	 */
	public String getStringInfo(String aKeyName)
	{
		if(aKeyName == null)
			return null;
		else
			return sp.getPreferencesValue(aKeyName);
	}	
	
	// "true" when yn is set, otherwise an empty string
	public String connectNetYOrN(boolean yn){
		String strYOrN;
		if(yn)
		{
			strYOrN = String.valueOf(yn);
		}else{
			strYOrN = "";
		}
		return strYOrN;
	}
}
