// Stand-in for the Guohe ad SDK's manager: keeps no session, so init and finish do nothing.
package com.guohead.sdk;

import android.app.Activity;

public class GuoheAdManager {

	public static void init(String appId) {
	}

	public static void finish(Activity activity) {
	}
}
