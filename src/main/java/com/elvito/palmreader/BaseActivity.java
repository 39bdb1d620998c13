package com.elvito.palmreader;

import android.app.Activity;
import android.os.Bundle;

/**
 * Parent of the store, reading and settings pages: gives each its own handle on the shelf
 * database.
 */
public class BaseActivity extends Activity {

	public EBookAllDB alldb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alldb = new EBookAllDB(this);
	}
}
