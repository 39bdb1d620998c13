// Stand-in for the Waps ad SDK's banner: shows a plain banner in the given layout, fetches no ads.
package com.waps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView {

	private final Context context;
	private final LinearLayout layout;

	public AdView(Context context, LinearLayout layout) {
		this.context = context;
		this.layout = layout;
	}

	/** Shows the banner; no ad is fetched, so there is nothing to refresh every given seconds. */
	public void DisplayAd(int seconds) {
		TextView banner = new TextView(context);
		banner.setText("Waps");
		layout.removeAllViews();
		layout.addView(banner);
	}
}
