// Stand-in for the AdMogo ad SDK's banner layout: shows a plain banner, fetches no ads.
package com.admogo;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdMogoLayout extends LinearLayout {

	public AdMogoLayout(Activity activity, String key) {
		super(activity);
		TextView banner = new TextView(activity);
		banner.setText("AdMogo");
		addView(banner);
	}

	/** No ad is fetched, so the listener is never called. */
	public void setAdMogoListener(AdMogoListener listener) {
	}
}
