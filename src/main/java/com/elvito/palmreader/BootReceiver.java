/*
 * Starts the Airpush library with fixed settings whenever a broadcast arrives, but only on API
 * levels above CUPCAKE.
 */
package com.elvito.palmreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.airpush.android.Airpush;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.CUPCAKE) 
        {
			new Airpush(context,
					"YOUR_AIRPUSH_APP_ID", "YOUR_AIRPUSH_API_KEY", false, true, true);
        }
	}
}
