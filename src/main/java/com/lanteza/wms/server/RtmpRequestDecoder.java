/*
 * Decodes each read into exactly one request message and chooses how by the protocol code kept in
 * the session's RtmpSessionInfo. That code starts at 0, is set from the first byte on the first
 * read, and after every framed text request is replaced by whatever decodeHeader left in the
 * message. So the path a connection's later reads take depends on what its earlier requests set.
 * Pass-through reads are consumed whole. Framed requests consume only their own header and body
 * bytes, and anything after them stays in the buffer for the next call.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * Turns the bytes of a HostPort's connection into RtmpRequestMessages. The first byte tells RTMP (3, or 6 for RTMPE) from a
 * text request. RTMP data, and RTSP once a request has shown it, go on as they come (type 2), since their adapters frame
 * them; text requests (HTTP, RTMPT, HTTP streaming, the first RTSP request) are framed here by their header and
 * Content-Length and sorted by RtmpRequestMessage.decodeHeader.
 */
public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		// Any non-empty buffer is claimed, so all framing decisions and waiting for more bytes
		// happen in decode.
		return in.hasRemaining() ? MessageDecoderResult.OK : MessageDecoderResult.NEED_DATA;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		// The handler is expected to have attached the session info under SESSIONINFO before any
		// data arrives; getProtocol is called on it unchecked.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.SESSIONINFO);
		int protocol = sessionInfo.getProtocol();
		// The absolute get reads the first byte without moving the position, so that byte is still
		// part of the data handled below.
		if (protocol == 0)
		{
			byte first = in.get(in.position());
			protocol = (first == 3 || first == 6) ? 1 : 32;
			sessionInfo.setProtocol(protocol);
		}

		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, sessionInfo.getVHostName(), protocol, sessionInfo.isSSL());
		request.setHostPort(sessionInfo.getHostPort());
		request.setLastReadTime(System.currentTimeMillis());

		// For these codes everything buffered is taken as one message, however the read was split:
		// header length 0, content length equal to the byte count.
		if (protocol == 1 || protocol == 34 || protocol == 38 || protocol == 39)
		{
			byte[] data = new byte[in.remaining()];
			in.get(data);
			request.setBody(ByteBuffer.wrap(data));
			request.setHeaderLength(0);
			request.setContentLength(data.length);
			request.setType(RtmpRequestMessage.REQTYPE_SEND);
			request.setVHost(VHostSingleton.getInstance(sessionInfo.getVHostName()));
			out.write(request);
			return MessageDecoderResult.OK;
		}

		// The scan uses absolute gets only, so a NEED_DATA return leaves position and contents
		// untouched for the next attempt. For example, with start 0 and the blank line at indices
		// 20 to 23, headerLength is 24.
		int start = in.position();
		int limit = in.limit();
		int headerLength = -1;
		for (int i = start; i + 3 < limit; i++)
		{
			if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n')
			{
				headerLength = i + 4 - start;
				break;
			}
		}
		if (headerLength < 0)
			return MessageDecoderResult.NEED_DATA;

		byte[] headerBytes = new byte[headerLength];
		for (int i = 0; i < headerLength; i++)
			headerBytes[i] = in.get(start + i);
		// ISO-8859-1 maps every byte to one char, so no header byte is lost or rejected. split
		// drops the trailing empty strings left by the final CRLF CRLF.
		String[] lines = new String(headerBytes, "ISO-8859-1").split("\r\n");

		// A request line with fewer than three parts gives empty strings for the missing ones, not
		// an exception.
		String[] requestLine = lines[0].split(" ");
		String method = requestLine[0];
		String path = requestLine.length > 1 ? requestLine[1] : "";
		String protocolStr = requestLine.length > 2 ? requestLine[2] : "";
		int contentLength = 0;
		String userAgent = "";
		String contentType = "";
		String accept = "";
		for (int i = 1; i < lines.length; i++)
		{
			// Lines with no colon, or a colon at index 0, are skipped. Names match
			// case-insensitively, and a repeated header keeps its last value.
			int index = lines[i].indexOf(':');
			if (index <= 0)
				continue;
			String name = lines[i].substring(0, index).trim();
			String value = lines[i].substring(index + 1).trim();
			if (name.equalsIgnoreCase("Content-Length"))
			{
				// A non-numeric value makes parseInt throw out of decode. A negative value rejects
				// the input.
				contentLength = Integer.parseInt(value);
				if (contentLength < 0)
					return MessageDecoderResult.NOT_OK;
			}
			else if (name.equalsIgnoreCase("User-Agent"))
				userAgent = value;
			else if (name.equalsIgnoreCase("Content-Type"))
				contentType = value;
			else if (name.equalsIgnoreCase("Accept"))
				accept = value;
		}

		// The sum is done in long so that a very large Content-Length can't wrap around. For
		// example, 24 header bytes plus a body of 10 need 34 bytes, so with 30 buffered it returns
		// NEED_DATA.
		if ((long)limit - start < (long)headerLength + contentLength)
			return MessageDecoderResult.NEED_DATA;

		// Because of the check above, this sum fits in an int and that many bytes are present.
		// Only this request is consumed.
		byte[] data = new byte[headerLength + contentLength];
		in.get(data);

		IVHost vhost = VHostSingleton.getInstance(sessionInfo.getVHostName());
		request.setProtocol(32);
		request.setBody(ByteBuffer.wrap(data));
		request.setHeaderLength(headerLength);
		request.setContentLength(contentLength);
		request.setVHost(vhost);
		request.setMethod(method);
		request.setPath(path);
		request.setProtocolStr(protocolStr);
		request.setUserAgent(userAgent);
		request.setContentType(contentType);
		request.setAccept(accept);
		request.decodeHeader(vhost, userAgent, null, sessionInfo.getHostPort(), path);

		sessionInfo.setProtocol(request.getProtocol());
		out.write(request);
		return MessageDecoderResult.OK;
	}
}
