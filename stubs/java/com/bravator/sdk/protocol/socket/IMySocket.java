// Stand-in for the WQ ad SDK's socket: sends packets to one server and reads its answers.
package com.bravator.sdk.protocol.socket;

import java.io.IOException;

public interface IMySocket {

	void send(byte[] data) throws IOException;

	/** Waits a short while for one packet; returns its length, or 0 when none came. */
	int receive(byte[] buffer) throws IOException;

	void close();
}
