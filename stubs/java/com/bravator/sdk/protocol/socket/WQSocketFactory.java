// Stand-in for the WQ ad SDK's socket factory: UDP sockets to one server.
package com.bravator.sdk.protocol.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class WQSocketFactory {

	/** A receive waits this long, less than the 2900 ms that a sync send waits. */
	static final int RECEIVE_TIMEOUT = 2500;

	public static IMySocket getSocket(String type, InetAddress address, int port) throws IOException {
		if (!"udp".equals(type)) {
			throw new IOException("unknown socket type " + type);
		}
		final DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(RECEIVE_TIMEOUT);
		return new IMySocket() {
			@Override
			public void send(byte[] data) throws IOException {
				socket.send(new DatagramPacket(data, data.length, address, port));
			}

			@Override
			public int receive(byte[] buffer) throws IOException {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					return 0;
				}
				return packet.getLength();
			}

			@Override
			public void close() {
				socket.close();
			}
		};
	}
}
