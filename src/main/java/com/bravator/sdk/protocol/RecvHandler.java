/*
 * Handles the receive step of each exchange: it reads once through the receive thread, then either
 * parses an asynchronous reply and posts it to the engine handler, or wakes the sender blocked on
 * the shared emptyBytes monitor for a synchronous send.
 */
package com.bravator.sdk.protocol;

import android.os.Handler;
import android.os.Message;

import com.bravator.sdk.protocol.WQSDKEngineThread.WQRecvThread;
import com.bravator.sdk.protocol.cmd.WQGlobal.WQ_NET_CMD_CODE;
import com.bravator.sdk.protocol.cmd.WQGlobal.WQ_NET_COMM_TYPE;

final class RecvHandler extends Handler
{

	private WQRecvThread recvThread;

	RecvHandler(WQRecvThread recvThread)
	{
		this.recvThread = recvThread;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		try
		{

			WQRecvThread.recvOnce(this.recvThread);

			if (msg.what == WQ_NET_COMM_TYPE.enum_SEND_ASYNC.getValue())
			{
				byte[] receive = WQSDKEngineThread.getHandler(WQRecvThread.getEngine(this.recvThread))
						.RP_CMD(WQRecvThread.getEngine(this.recvThread).recvBuffer);

				// Index 1 of the parsed reply is checked against the unknown command code, so null
				// or unrecognized replies are dropped and never reach the engine handler.
				if ((receive != null) && (receive[1] != WQ_NET_CMD_CODE.enum_UNKNOW.getValue()))
				{
					Message message = WQSDKEngineThread.getEngineHandler(WQRecvThread.getEngine(this.recvThread)).obtainMessage();
					message.obj = receive;
					message.what = msg.what;

					WQSDKEngineThread.getEngineHandler(WQRecvThread.getEngine(this.recvThread)).sendMessage(message);
				}
			}
			else if (msg.what == WQ_NET_COMM_TYPE.enum_SEND_SYNC.getValue())
			{
				synchronized (WQRecvThread.getEngine(this.recvThread).emptyBytes)
				{
					WQRecvThread.getEngine(this.recvThread).emptyBytes.notify();
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
