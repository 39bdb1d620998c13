/*
 * Sends each queued byte array and, unless its type expects no reply, stores a copy as the pending
 * message that RetryTask resends, arms a 3000 ms retry timer and pings the reply handler.
 * Synchronous sends then block on emptyBytes until the receive side notifies or 2900 ms pass, and
 * hand a non-zero receive buffer to whoever waits on WQHandler.lock.
 */
package com.bravator.sdk.protocol;

import android.os.Handler;
import android.os.Message;

import com.bravator.sdk.protocol.cmd.WQGlobal;
import com.bravator.sdk.protocol.cmd.WQGlobal.WQ_NET_COMM_TYPE;

import java.util.Timer;

final class SendHandler extends Handler {

	private WQSDKEngineThread engineThread;

	SendHandler(WQSDKEngineThread engine) {
		this.engineThread = engine;
	}

	@Override
	public final void handleMessage(Message msg) {
		try {
			byte[] data = (byte[]) msg.obj;
			WQSDKEngineThread.sendBytes(engineThread, data);
			if (msg.what != WQ_NET_COMM_TYPE.enum_SEND_NO_RECV.getValue()) {
				if (msg.what == WQ_NET_COMM_TYPE.enum_SEND_ASYNC.getValue()) {
					WQSDKEngineThread.setPendingMessage(engineThread, new Message());
					WQSDKEngineThread.getPendingMessage(engineThread).copyFrom(msg);
					if (WQSDKEngineThread.getReplyHandler(engineThread) != null) {
						WQSDKEngineThread.getHandler(engineThread).cancelRetryTimer();
						// Any earlier timer is cancelled first, then a fresh Timer schedules
						// RetryTask to check for a reply 3000 ms later.
						WQSDKEngineThread.getHandler(engineThread).m_RetryTimer = new Timer();
						WQSDKEngineThread.getHandler(engineThread).m_TimerCount++;

						WQSDKEngineThread.setRetryCount(engineThread,
								WQSDKEngineThread.getRetryCount(engineThread) + 1);

						WQSDKEngineThread.setTimeoutTask(engineThread,
								new RetryTask(engineThread));
						WQSDKEngineThread.getHandler(engineThread).m_RetryTimer.schedule(
								WQSDKEngineThread.getTimeoutTask(engineThread), 3000);

						Message sendMsg = WQSDKEngineThread.getReplyHandler(engineThread)
								.obtainMessage();
						sendMsg.what = msg.what;
						WQSDKEngineThread.getReplyHandler(engineThread).sendMessage(sendMsg);
					}
				} else if (msg.what == WQ_NET_COMM_TYPE.enum_SEND_SYNC
						.getValue()) {
					WQSDKEngineThread.setPendingMessage(engineThread, new Message());
					WQSDKEngineThread.getPendingMessage(engineThread).copyFrom(msg);
					{
						if (WQSDKEngineThread.getReplyHandler(engineThread) != null) {
							WQSDKEngineThread.getHandler(engineThread).cancelRetryTimer();
							WQSDKEngineThread.getHandler(engineThread).m_RetryTimer = new Timer();
							WQSDKEngineThread.getHandler(engineThread).m_TimerCount++;

							WQSDKEngineThread.setTimeoutTask(engineThread, new RetryTask(
									engineThread));
							WQSDKEngineThread.getHandler(engineThread).m_RetryTimer.schedule(
									WQSDKEngineThread.getTimeoutTask(engineThread), 3000);

							// Locks are taken in the order WQHandler.lock then emptyBytes; wait
							// releases only emptyBytes, which lets the receive side enter its
							// synchronized block and notify.
							synchronized (WQHandler.lock) {
								synchronized (engineThread.emptyBytes) {
									Message sendMsg = null;
									try {
										sendMsg = WQSDKEngineThread.getReplyHandler(engineThread)
												.obtainMessage();
										sendMsg.what = msg.what;
										WQSDKEngineThread.getReplyHandler(engineThread)
												.sendMessage(sendMsg);
										// The 2900 ms bound ends the wait before the 3000 ms
										// RetryTask runs, so a missing reply still reaches the
										// buffer check below.
										engineThread.emptyBytes.wait(2900);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// An all-zero buffer counts as no reply, so WQHandler.lock waiters
								// are notified only when data arrived; the clone keeps the stored
								// copy apart from later reads into recvBuffer.
								if (!WQGlobal.isZeroByte(engineThread.recvBuffer)) {
									WQSDKEngineThread.getHandler(engineThread).setRecvBuf(
											engineThread.recvBuffer.clone());
									WQHandler.lock.notify();
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
