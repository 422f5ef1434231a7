/*
 * MINA's demultiplexing encoder uses getMessageTypes to route CommandInterfaceResponseMessage
 * objects here. encode builds the whole response in one buffer and writes it once.
 */
package com.lanteza.wms.server;

import java.util.Collections;
import java.util.Set;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * Writes a CommandInterfaceResponseMessage as an HTTP response: status line, Content-Length, body.
 */
public class CommandInterfaceResponseEncoder implements MessageEncoder
{
	private static final Set messageTypes = Collections.singleton(CommandInterfaceResponseMessage.class);

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage)message;
		byte[] body = response.getBody();
		int contentLength = body == null ? 0 : body.length;
		// The status line carries only the code, with no reason phrase, and no Content-Type is
		// sent. Example: code 404 with a 9-byte body gives "HTTP/1.1 404" and "Content-Length: 9".
		String header = "HTTP/1.1 " + response.getResponseCode() + "\r\nContent-Length: " + contentLength + "\r\n\r\n";
		byte[] headerBytes = header.getBytes("US-ASCII");

		ByteBuffer buffer = ByteBuffer.allocate(headerBytes.length + contentLength);
		buffer.put(headerBytes);
		if (body != null)
			buffer.put(body);
		// flip sets the limit to the bytes written and the position to 0, so the buffer is read
		// from its start when sent.
		buffer.flip();
		out.write(buffer);
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
