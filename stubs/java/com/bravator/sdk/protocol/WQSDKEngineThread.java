// Stand-in for the WQ ad SDK's engine: a UDP client that SendHandler, RecvHandler and RetryTask drive.
package com.bravator.sdk.protocol;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bravator.sdk.protocol.cmd.WQGlobal;
import com.bravator.sdk.protocol.cmd.WQGlobal.WQ_NET_CMD_CODE;
import com.bravator.sdk.protocol.cmd.WQGlobal.WQ_NET_COMM_TYPE;
import com.bravator.sdk.protocol.socket.IMySocket;
import com.bravator.sdk.protocol.socket.WQSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Sends run on this thread's looper, receives on a WQRecvThread's. The engine handler takes both
 * send requests (msg.arg1 SEND, which RetryTask's copyFrom keeps) and the async replies that
 * RecvHandler forwards (arg1 0), and routes them to SendHandler and to the WQHandler.
 */
public class WQSDKEngineThread extends HandlerThread {

	private static final int SEND = 1;

	final byte[] recvBuffer = new byte[1024];
	/** The monitor on which SendHandler waits for RecvHandler's receive. */
	final byte[] emptyBytes = new byte[0];

	private final InetAddress address;
	private final int port;
	private final WQHandler handler;
	private final CountDownLatch ready = new CountDownLatch(2);
	private volatile IMySocket socket;
	private volatile boolean socketReady;
	private Handler engineHandler;
	private SendHandler sendHandler;
	private RecvHandler replyHandler;
	private Message pendingMessage;
	private int retryCount;
	private TimerTask timeoutTask;

	public WQSDKEngineThread(String host, int port, WQHandler.Listener listener) throws IOException {
		super("WQSDKEngine");
		setDaemon(true);
		address = InetAddress.getByName(host);
		this.port = port;
		socket = WQSocketFactory.getSocket("udp", address, port);
		socketReady = true;
		handler = new WQHandler(listener);
		start();
		new WQRecvThread(this).start();
	}

	@Override
	protected void onLooperPrepared() {
		sendHandler = new SendHandler(this);
		engineHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == SEND) {
					sendHandler.handleMessage(msg);
				} else {
					handler.handleReply((byte[]) msg.obj);
				}
			}
		};
		ready.countDown();
	}

	/**
	 * Sends the command with its payload. A sync send waits for the reply packet and returns it, or
	 * null once the engine has given up; other sends return null at once and an async reply goes to
	 * the listener.
	 */
	public byte[] send(WQ_NET_CMD_CODE cmd, String payload, WQ_NET_COMM_TYPE type) throws InterruptedException {
		ready.await();
		initialState();
		byte[] text = payload.getBytes(StandardCharsets.UTF_8);
		byte[] packet = Arrays.copyOf(new byte[] { WQGlobal.VERSION, (byte) cmd.getValue() }, text.length + 2);
		System.arraycopy(text, 0, packet, 2, text.length);
		Message msg = engineHandler.obtainMessage(type.getValue(), SEND, 0, packet);
		if (type != WQ_NET_COMM_TYPE.enum_SEND_SYNC) {
			engineHandler.sendMessage(msg);
			return null;
		}
		synchronized (WQHandler.lock) {
			engineHandler.sendMessage(msg);
			while (handler.recvBuf == null && !handler.mNetworkInvalid) {
				WQHandler.lock.wait();
			}
			return handler.recvBuf;
		}
	}

	/** Stops the retries and clears the last request's state. */
	void initialState() {
		handler.cancelRetryTimer();
		handler.iTryTimes = 0;
		handler.mNetworkInvalid = false;
		handler.receiveReply = false;
		handler.recvBuf = null;
		retryCount = 0;
	}

	static WQHandler getHandler(WQSDKEngineThread engine) {
		return engine.handler;
	}

	static Handler getEngineHandler(WQSDKEngineThread engine) {
		return engine.engineHandler;
	}

	static Handler getReplyHandler(WQSDKEngineThread engine) {
		return engine.replyHandler;
	}

	static Message getPendingMessage(WQSDKEngineThread engine) {
		return engine.pendingMessage;
	}

	static void setPendingMessage(WQSDKEngineThread engine, Message msg) {
		engine.pendingMessage = msg;
	}

	static void sendBytes(WQSDKEngineThread engine, byte[] data) throws IOException {
		engine.socket.send(data);
	}

	static boolean isSocketReady(WQSDKEngineThread engine) {
		return engine.socketReady;
	}

	static void setSocketReady(WQSDKEngineThread engine, boolean ready) {
		engine.socketReady = ready;
	}

	static void setSocket(WQSDKEngineThread engine, IMySocket socket) {
		engine.socket = socket;
	}

	static void reopenSocket(WQSDKEngineThread engine) throws IOException {
		engine.socket.close();
		engine.socket = WQSocketFactory.getSocket("udp", engine.address, engine.port);
	}

	static int getRetryCount(WQSDKEngineThread engine) {
		return engine.retryCount;
	}

	static void setRetryCount(WQSDKEngineThread engine, int count) {
		engine.retryCount = count;
	}

	static TimerTask getTimeoutTask(WQSDKEngineThread engine) {
		return engine.timeoutTask;
	}

	static void setTimeoutTask(WQSDKEngineThread engine, TimerTask task) {
		engine.timeoutTask = task;
	}

	/** Receives on its own looper, one receive for each read request that RecvHandler gets. */
	static class WQRecvThread extends HandlerThread {

		private final WQSDKEngineThread engine;

		WQRecvThread(WQSDKEngineThread engine) {
			super("WQRecv");
			setDaemon(true);
			this.engine = engine;
		}

		@Override
		protected void onLooperPrepared() {
			engine.replyHandler = new RecvHandler(this);
			engine.ready.countDown();
		}

		/** One receive into recvBuffer, cleared first so that it stays all zeros when no reply came. */
		static void recvOnce(WQRecvThread thread) throws IOException {
			Arrays.fill(thread.engine.recvBuffer, (byte) 0);
			thread.engine.socket.receive(thread.engine.recvBuffer);
		}

		static WQSDKEngineThread getEngine(WQRecvThread thread) {
			return thread.engine;
		}
	}
}
