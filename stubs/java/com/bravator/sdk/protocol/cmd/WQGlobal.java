// Stand-in for the WQ ad SDK's protocol constants: packet version, send types and command codes.
package com.bravator.sdk.protocol.cmd;

public class WQGlobal {

	/** Byte 0 of every packet; byte 1 is the command code, then a UTF-8 payload. */
	public static final byte VERSION = 1;

	public enum WQ_NET_COMM_TYPE {
		enum_SEND_NO_RECV(0), enum_SEND_ASYNC(1), enum_SEND_SYNC(2);

		private final int value;

		WQ_NET_COMM_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum WQ_NET_CMD_CODE {
		enum_UNKNOW(0), enum_INIT(1), enum_GET_AD(2);

		private final int value;

		WQ_NET_CMD_CODE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static boolean isZeroByte(byte[] data) {
		for (byte b : data) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}
}
