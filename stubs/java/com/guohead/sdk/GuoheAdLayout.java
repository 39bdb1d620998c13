// Stand-in for the Guohe ad SDK's banner layout: shows a plain banner, fetches no ads.
package com.guohead.sdk;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuoheAdLayout extends LinearLayout {

	public GuoheAdLayout(Activity activity) {
		super(activity);
		TextView banner = new TextView(activity);
		banner.setText("Guohe");
		addView(banner);
	}

	/** No ad is fetched, so the listener is never called. */
	public void setListener(GuoheAdStateListener listener) {
	}
}
