// Stand-in for the Waps ad SDK's offers page: a plain page with a title, loads no offers.
package com.waps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OffersWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Waps offers");
		setContentView(text);
	}
}
