// Stand-in for the WQ ad SDK's banner view: shows the ad line that the WQ engine gets from the ad server.
package com.bravator.sdk.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravator.sdk.protocol.WQHandler;
import com.bravator.sdk.protocol.WQSDKEngineThread;
import com.bravator.sdk.protocol.cmd.WQGlobal.WQ_NET_CMD_CODE;
import com.bravator.sdk.protocol.cmd.WQGlobal.WQ_NET_COMM_TYPE;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Empty until the ad server answers; gone when the engine gives up. */
public class ADView extends LinearLayout implements WQHandler.Listener {

	private final TextView adText;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ADView(Context context) {
		super(context);
		adText = new TextView(context);
		addView(adText);
	}

	/** Reads host and port from the settings, then asks for an ad on a background thread. */
	public void Init(InputStream settings) {
		final Properties setting = new Properties();
		try (InputStream in = settings) {
			setting.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		new Thread(() -> {
			try {
				WQSDKEngineThread engine = new WQSDKEngineThread(setting.getProperty("host"),
						Integer.parseInt(setting.getProperty("port")), this);
				if (engine.send(WQ_NET_CMD_CODE.enum_INIT, getContext().getPackageName(),
						WQ_NET_COMM_TYPE.enum_SEND_SYNC) != null) {
					engine.send(WQ_NET_CMD_CODE.enum_GET_AD, "", WQ_NET_COMM_TYPE.enum_SEND_ASYNC);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "ADView").start();
	}

	@Override
	public void onReply(byte[] reply) {
		String line = new String(reply, 2, reply.length - 2, StandardCharsets.UTF_8);
		mainHandler.post(() -> adText.setText(line));
	}

	@Override
	public void onFail() {
		mainHandler.post(() -> setVisibility(GONE));
	}
}
