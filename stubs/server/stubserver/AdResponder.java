// Stand-in for the WQ ad service: answers each UDP request on 127.0.0.1:62539 with its command code and an ad line.
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdResponder implements Runnable {

	public static final String AD_LINE = "WQ广告：好书免费读";

	private final DatagramSocket socket;
	private final Thread thread;

	AdResponder() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 62539));
		thread = new Thread(this, "AdResponder");
		thread.setDaemon(true);
		thread.start();
	}

	/** Each answer is the request's version byte and command code, then the ad line. */
	@Override
	public void run() {
		byte[] line = AD_LINE.getBytes(StandardCharsets.UTF_8);
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				if (request.getLength() < 2) {
					continue;
				}
				byte[] answer = new byte[line.length + 2];
				answer[0] = buffer[0];
				answer[1] = buffer[1];
				System.arraycopy(line, 0, answer, 2, line.length);
				socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
			} catch (IOException e) {
				// closed by close(), which ends the loop
			}
		}
	}

	/** Returns once the receiving thread has ended, so that the port is free for the next responder. */
	void close() {
		socket.close();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
