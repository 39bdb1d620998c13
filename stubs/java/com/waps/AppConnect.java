// Stand-in for the Waps ad SDK's connection: opens the offers page, keeps no points and no session.
package com.waps;

import android.content.Context;
import android.content.Intent;

public class AppConnect {

	private static AppConnect instance;

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void showOffers(Context context) {
		context.startActivity(new Intent(context, OffersWebView.class));
	}

	/** Ends the session; there is none to end. */
	@Override
	public void finalize() {
	}
}
