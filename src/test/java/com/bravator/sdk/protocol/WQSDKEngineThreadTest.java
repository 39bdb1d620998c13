/*
 * Tests the engine against a local UDP content server and against a socket that never answers. The
 * first test sends one request synchronously, expecting the reply as the return value, and one
 * asynchronously, expecting null at once and the reply through the listener within five seconds.
 * Each reply carries the command code in byte 1 and the ad line after a two-byte header. The
 * second test binds the engine's port itself, sees three INIT requests about three seconds apart,
 * waits for the view to hide with empty text, and checks that no fourth request follows.
 */
package com.bravator.sdk.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bravator.sdk.protocol.cmd.WQGlobal.WQ_NET_CMD_CODE;
import com.bravator.sdk.protocol.cmd.WQGlobal.WQ_NET_COMM_TYPE;
import com.bravator.sdk.widget.ADView;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.AdResponder;
import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class WQSDKEngineThreadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Drops the two-byte header, whose second byte the tests compare with the command code, and
	 * decodes the rest as UTF-8.
	 */
	private static String adLine(byte[] reply) {
		return new String(reply, 2, reply.length - 2, StandardCharsets.UTF_8);
	}

	@Test
	public void syncAndAsyncRequestsGetTheirReplies() throws Exception {
		// The server is rooted in the temporary folder, which the rule deletes after each test.
		ContentServer server = ContentServer.start(folder.getRoot());
		try {
			// A blocking queue hands async replies from the engine's thread to the test thread.
			BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
			WQSDKEngineThread engine = new WQSDKEngineThread("sdk-server.example", 62539,
					new WQHandler.Listener() {
						@Override
						public void onReply(byte[] reply) {
							replies.add(reply);
						}

						@Override
						public void onFail() {
						}
					});

			byte[] reply = engine.send(WQ_NET_CMD_CODE.enum_INIT, "hello", WQ_NET_COMM_TYPE.enum_SEND_SYNC);
			// Byte 1 of the reply echoes the command that was sent.
			assertEquals(WQ_NET_CMD_CODE.enum_INIT.getValue(), reply[1]);
			assertEquals(AdResponder.AD_LINE, adLine(reply));

			// An async send returns null at once; the reply comes later through onReply.
			assertNull(engine.send(WQ_NET_CMD_CODE.enum_GET_AD, "", WQ_NET_COMM_TYPE.enum_SEND_ASYNC));
			reply = replies.poll(5, TimeUnit.SECONDS);
			assertEquals(WQ_NET_CMD_CODE.enum_GET_AD.getValue(), reply[1]);
			assertEquals(AdResponder.AD_LINE, adLine(reply));
		} finally {
			server.stop();
		}
	}

	@Test
	public void withNoAnswerTheEngineResendsTwiceThenFails() throws Exception {
		// Takes the ad port and answers nothing, counting what arrives.
		try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 62539))) {
			// receive fails after five seconds instead of hanging if the engine sends nothing.
			silent.setSoTimeout(5000);
			ADView view = new ADView(RuntimeEnvironment.getApplication());
			// Init gets the host and port as key=value lines; the loop below expects the view to
			// send INIT requests to this socket.
			view.Init(new ByteArrayInputStream("host=sdk-server.example\nport=62539\n".getBytes()));

			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			long[] times = new long[3];
			for (int i = 0; i < 3; i++) {
				silent.receive(packet);
				times[i] = System.currentTimeMillis();
				assertEquals(WQ_NET_CMD_CODE.enum_INIT.getValue(), packet.getData()[1]);
			}
			for (int i = 1; i < 3; i++) {
				long gap = times[i] - times[i - 1];
				// Resends are expected about three seconds apart, with 2.8 to 4 seconds allowed
				// for scheduling.
				assertTrue("resend after " + gap + " ms", gap > 2800 && gap < 4000);
			}

			// Polls for up to six seconds, running tasks posted to the main looper each time so
			// the failure handling can reach the view.
			long end = System.currentTimeMillis() + 6000;
			while (view.getVisibility() != View.GONE && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(View.GONE, view.getVisibility());
			assertEquals("", ((TextView) view.getChildAt(0)).getText().toString());
			// One more second of silence shows the engine stopped after three tries.
			silent.setSoTimeout(1000);
			try {
				silent.receive(packet);
				throw new AssertionError("a fourth request was sent");
			} catch (SocketTimeoutException expected) {
			}
		}
	}
}
