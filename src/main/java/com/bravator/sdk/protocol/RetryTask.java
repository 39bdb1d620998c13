/*
 * Runs once per scheduled timeout after a send and chooses between a reset on reply, a resend, or
 * failure, using the handler's try counter, which allows at most two resends.
 */
package com.bravator.sdk.protocol;

import android.os.Message;

import com.bravator.sdk.protocol.socket.WQSocketFactory;

import java.net.InetAddress;
import java.util.TimerTask;

final class RetryTask extends TimerTask {

	private WQSDKEngineThread engineThread;

	RetryTask(WQSDKEngineThread engine) {
		this.engineThread = engine;
	}

	@Override
	public final void run() {
		try {
			if (WQSDKEngineThread.getHandler(engineThread).isReceiveReply()) {
				engineThread.initialState();
			}
			else {
				// After two unanswered resends with no ready socket, a new UDP socket is built and
				// the counter is set to 0, so control falls through to the resend below.
				if (!WQSDKEngineThread.isSocketReady(engineThread) && WQSDKEngineThread.getHandler(engineThread).iTryTimes == 2) {
					try {
						WQSDKEngineThread.setSocket(engineThread, WQSocketFactory.getSocket("udp", InetAddress.getByName("sdk-server.example"), 62539));
					} catch (Exception e) {
						WQSDKEngineThread.setSocket(engineThread, null);
					}
					WQSDKEngineThread.setSocketReady(engineThread, true);
					WQSDKEngineThread.getHandler(engineThread).iTryTimes = 0;
				} else if (WQSDKEngineThread.isSocketReady(engineThread) && WQSDKEngineThread.getHandler(engineThread).iTryTimes == 2 && !WQSDKEngineThread.getHandler(engineThread).mNetworkInvalid) {
					try {
						WQSDKEngineThread.reopenSocket(engineThread);
					} catch (Exception e) {
						WQSDKEngineThread.setSocket(engineThread, null);
					}

					WQSDKEngineThread.getHandler(engineThread).mNetworkInvalid = true;

					WQSDKEngineThread.setSocketReady(engineThread, false);

					WQSDKEngineThread.getHandler(engineThread).doFail();

					return;
				}

				if (WQSDKEngineThread.getHandler(engineThread).iTryTimes < 2) {
					Message msg = WQSDKEngineThread.getEngineHandler(engineThread).obtainMessage();
					msg.copyFrom(WQSDKEngineThread.getPendingMessage(engineThread));
					WQSDKEngineThread.getEngineHandler(engineThread).sendMessage(msg);
					WQSDKEngineThread.getHandler(engineThread).iTryTimes++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
