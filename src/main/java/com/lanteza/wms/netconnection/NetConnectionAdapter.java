/*
 * Drives one outbound RTMP connection through the handshake state held in NetConnection: 0 means
 * nothing has been sent, 1 means the first packet went out, and 2 means the server's reply was
 * echoed. A null request writes the first packet. Data requests in state 1 are gathered through
 * the left-over buffer until the server reply is complete. In state 2 they are parsed by
 * NetConnectionProcessData. Whenever the state is 2, the queued response functions are written to
 * the same output stream and counted as bytes out.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;

/**
 * Services the outbound side of an RTMP connection: with no request (the session has opened) it starts the handshake;
 * data completes the handshake or goes to NetConnectionProcessData; after each step the pending commands are written.
 */
public class NetConnectionAdapter
{
	/**
	 * The server's reply must hold at least this many bytes, one type byte and two 1536-byte
	 * parts, before the handshake can finish.
	 */
	private static final int HANDSHAKE_SERVER_LENGTH = 1 + 1536 + 1536;

	public static void service(INetConnection connection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		NetConnection nc = (NetConnection)connection;
		try
		{
			OutputStream os = response.getOutputStream();
			if (request == null)
			{
				if (nc.getHandshake() == 0)
				{
					os.write(nc.createHandshake());
					nc.setHandshake(1);
				}
				return;
			}

			if (request.getType() == 2)
			{
				ByteBuffer body = request.getBody();
				int contentLength = request.getContentLength();
				nc.incrementBytesIn(contentLength);

				if (nc.getHandshake() == 1)
				{
					byte[] bytes = readBody(nc, body, request.getHeaderLength(), contentLength);
					// A short read is saved as left-over data, and readBody joins it to the next
					// read, so the reply may arrive over several reads.
					if (bytes.length < HANDSHAKE_SERVER_LENGTH)
					{
						nc.setLeftOverData(bytes, 0, bytes.length);
						return;
					}
					// the second client packet echoes the server's first
					os.write(bytes, 1, 1536);
					nc.setHandshake(2);

					INetConnectionCallResult handshakeResult = nc.getHandshakeResult();
					if (handshakeResult != null)
						handshakeResult.onResult(nc, null, null);

					// Bytes past the handshake are already chunk data. For example, a 3100-byte
					// read leaves 27 bytes, which are parsed from offset 0 of a new buffer.
					int rest = bytes.length - HANDSHAKE_SERVER_LENGTH;
					if (rest > 0)
					{
						byte[] restBytes = new byte[rest];
						System.arraycopy(bytes, HANDSHAKE_SERVER_LENGTH, restBytes, 0, rest);
						NetConnectionProcessData.processNextRequest(nc, ByteBuffer.wrap(restBytes), 0, rest, new ArrayList());
					}
				}
				else if (nc.getHandshake() == 2)
				{
					body.position(request.getHeaderLength());
					NetConnectionProcessData.processNextRequest(nc, body, 0, contentLength, new ArrayList());
				}
			}

			if (nc.getHandshake() == 2)
				nc.incrementBytesOut(nc.getRespFunctions().output(os, nc.getSendChunkSize()));
		}
		catch (Exception e)
		{
			// Every failure, including a write error, is only logged, and the state stays as it
			// was.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error("NetConnectionAdapter.service: " + e.toString());
		}
	}

	/**
	 * Prepends and clears any saved left-over bytes, then releases body, so the caller must not
	 * read body again.
	 */
	private static byte[] readBody(NetConnection nc, ByteBuffer body, int headerLength, int contentLength)
	{
		byte[] leftOver = nc.getLeftOverData();
		nc.clearLeftOverData();
		int leftOverLength = leftOver == null ? 0 : leftOver.length;
		byte[] bytes = new byte[leftOverLength + contentLength];
		if (leftOver != null)
			System.arraycopy(leftOver, 0, bytes, 0, leftOverLength);
		body.position(headerLength);
		body.get(bytes, leftOverLength, contentLength);
		body.release();
		return bytes;
	}
}
