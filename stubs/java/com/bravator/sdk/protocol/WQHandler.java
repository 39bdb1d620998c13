// Stand-in for the WQ ad SDK's reply handler: keeps the retry state and hands replies to a listener.
package com.bravator.sdk.protocol;

import java.util.Arrays;
import java.util.Timer;

public class WQHandler {

	/** Gets each async reply (the whole packet) and the failure after the resends, off the main thread. */
	public interface Listener {

		void onReply(byte[] reply);

		void onFail();
	}

	/** A sync send's caller waits on this until SendHandler has set the reply or doFail runs. */
	static final Object lock = new Object();

	volatile int iTryTimes;
	volatile boolean mNetworkInvalid;
	Timer m_RetryTimer;
	int m_TimerCount;
	volatile boolean receiveReply;
	volatile byte[] recvBuf;
	private final Listener listener;

	WQHandler(Listener listener) {
		this.listener = listener;
	}

	boolean isReceiveReply() {
		return receiveReply;
	}

	/** Keeps a sync reply for the waiting caller; SendHandler calls it holding lock. */
	void setRecvBuf(byte[] buffer) {
		recvBuf = RP_CMD(buffer);
		receiveReply = true;
	}

	/** An async reply, which RecvHandler forwards through the engine's handler. */
	void handleReply(byte[] reply) {
		receiveReply = true;
		listener.onReply(reply);
	}

	/** The packet in a receive buffer without its trailing zeros, or null when nothing came. */
	byte[] RP_CMD(byte[] buffer) {
		int length = buffer.length;
		while (length > 0 && buffer[length - 1] == 0) {
			length--;
		}
		return length == 0 ? null : Arrays.copyOf(buffer, length);
	}

	void cancelRetryTimer() {
		if (m_RetryTimer != null) {
			m_RetryTimer.cancel();
		}
	}

	void doFail() {
		cancelRetryTimer();
		synchronized (lock) {
			lock.notifyAll();
		}
		listener.onFail();
	}
}
