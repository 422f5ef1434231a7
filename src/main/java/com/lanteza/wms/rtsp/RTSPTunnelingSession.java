/*
 * One instance per session cookie. It holds the GET IoSession, the POST IoSessions, base64
 * characters left over between POST chunks, and the RTSP session id once a request creates one.
 * POST data is decoded in order and passed to RTSPRequestAdapter, whose reply is written on the
 * GET connection. When the GET connection closes, the RTSP session is shut down, every POST
 * connection is closed, and the tunnel removes itself from the RTPContext. Shared fields are
 * guarded by this object's monitor, and IoSession writes and closes happen outside it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/*
 * RTSP tunnelled over HTTP: a GET connection carries the server's replies and media, one or more POST
 * connections carry the client's base64-encoded RTSP requests. Both are paired by their x-sessioncookie header.
 */
public class RTSPTunnelingSession
{
	public static final String HEADER_SESSIONCOOKIE = "x-sessioncookie";

	private RTPContext rtpContext = null;
	private String tunnelSessionId = null;
	private IoSession responseSession = null;
	private List<IoSession> postSessions = new ArrayList<IoSession>();
	/**
	 * Base64 characters held back from the previous chunk because the total length was not a
	 * multiple of 4.
	 */
	private String pendingBase64 = "";
	private String rtspSessionId = null;

	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelSessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelSessionId = tunnelSessionId;
	}

	/**
	 * Returns the index just past the first CRLF CRLF within buf[offset, offset+len), or -1 if
	 * there is none. Example: for "A\r\n\r\nB" at offset 0 the match starts at 1 and it returns 5.
	 */
	private static int headerEnd(byte[] buf, int offset, int len)
	{
		for (int i = offset; i + 3 < offset + len; i++)
		{
			if (buf[i] == '\r' && buf[i + 1] == '\n' && buf[i + 2] == '\r' && buf[i + 3] == '\n')
				return i + 4;
		}
		return -1;
	}

	/*
	 * The value of the request's x-sessioncookie header, or null.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession ioSession, RtmpRequestMessage requestMessage)
	{
		ByteBuffer body = requestMessage.getBody();
		if (body == null)
			return null;
		byte[] buf = body.array();
		int offset = body.arrayOffset();
		int len = body.limit();
		int end = headerEnd(buf, offset, len);
		// Without a blank line, the whole body is treated as header text. ISO-8859-1 maps each
		// byte to one char, so string positions match byte positions.
		String header = new String(buf, offset, (end < 0 ? len : end - offset), StandardCharsets.ISO_8859_1);
		for (String line : header.split("\r\n"))
		{
			int idx = line.indexOf(':');
			// Header names match case-insensitively and the first matching line wins. An empty
			// value counts as absent.
			if (idx > 0 && line.substring(0, idx).trim().equalsIgnoreCase(HEADER_SESSIONCOOKIE))
			{
				String value = line.substring(idx + 1).trim();
				return value.length() > 0 ? value : null;
			}
		}
		return null;
	}

	public synchronized void setResponseSession(IoSession responseSession)
	{
		this.responseSession = responseSession;
	}

	public void handleMessage(IoSession postSession, RtmpRequestMessage requestMessage, RtmpResponseMessage postResponse, boolean newSession)
	{
		IoSession getSession;
		synchronized(this)
		{
			// newSession registers the connection so it is closed with the tunnel, and the
			// contains check keeps it from being listed twice.
			if (newSession && !postSessions.contains(postSession))
				postSessions.add(postSession);
			getSession = responseSession;
		}

		// the POST itself gets no reply: everything goes out on the GET connection
		postResponse.setSendHeader(false);
		postResponse.setSendBody(false);

		ByteBuffer body = requestMessage.getBody();
		byte[] buf = body.array();
		int offset = body.arrayOffset();
		int len = body.limit();
		// Only the first request on a POST connection carries HTTP headers, so only then is the
		// header skipped. Later chunks are raw base64 payload.
		if (newSession)
		{
			int end = headerEnd(buf, offset, len);
			if (end >= 0)
			{
				len -= end - offset;
				offset = end;
			}
		}

		byte[] decoded;
		synchronized(this)
		{
			// Whitespace is stripped and the leftover is prepended. Example: leftover "ab" plus
			// chunk "cdefg" gives 7 characters, so "abcd" is decoded and "efg" is kept for the
			// next chunk.
			String text = pendingBase64 + new String(buf, offset, len, StandardCharsets.ISO_8859_1).replaceAll("\\s", "");
			int usable = text.length() - (text.length() % 4);
			pendingBase64 = text.substring(usable);
			// With fewer than 4 characters available, nothing is dispatched until more data
			// arrives.
			if (usable == 0)
				return;
			decoded = com.lanteza.util.Base64.decode(text.substring(0, usable));
		}

		// The decoded data has already been taken from pendingBase64, so without a GET connection
		// it is dropped, not queued.
		if (getSession == null)
		{
			WMSLoggerFactory.getLogger(RTSPTunnelingSession.class).warn("RTSPTunnelingSession.handleMessage: no GET connection: " + tunnelSessionId);
			return;
		}

		// A fresh response collects the RTSP reply. With its header off, only the raw RTSP bytes
		// reach the GET connection.
		RtmpResponseMessage getResponse = new RtmpResponseMessage(requestMessage.getVHostName());
		getResponse.setSendHeader(false);
		// The request object is reused: its body is replaced by the decoded RTSP text before RTSP
		// decoding.
		requestMessage.setBody(ByteBuffer.wrap(decoded));
		RTSPRequestAdapter.decodeMessage(postSession, requestMessage, getResponse);

		// the GET connection serves the RTSP session from now on (idle, play data)
		RtmpSessionInfo postInfo = requestMessage.getSessionInfo();
		// Remembering the id lets handleIdle and closeSessionGET reach the RTSP session from the
		// GET side.
		if (postInfo != null && postInfo.getRTSPSessionId() != null)
		{
			synchronized(this)
			{
				rtspSessionId = postInfo.getRTSPSessionId();
			}
		}

		// Nothing is written when the adapter produced no reply bytes.
		if (getResponse.getBodyLength() > 0)
			getSession.write(getResponse);
	}

	public void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage response)
	{
		String sessionId;
		synchronized(this)
		{
			// Idle handling applies only to the current GET connection, and only after an RTSP
			// session exists.
			if (ioSession != responseSession || rtspSessionId == null)
				return;
			sessionId = rtspSessionId;
		}
		requestMessage.getSessionInfo().setRTSPSessionId(sessionId);
		response.setSendHeader(false);
		RTSPRequestAdapter.handleIdle(ioSession, requestMessage, response);
	}

	/**
	 * Only forgets this connection; the tunnel and its RTSP session stay alive.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		synchronized(this)
		{
			postSessions.remove(ioSession);
		}
	}

	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		synchronized(this)
		{
			if (ioSession != responseSession)
				return;
			responseSession = null;
		}
		// Shuts down the RTP session the tunnel created, so media stops when its GET connection
		// goes.
		if (rtspSessionId != null)
		{
			RTPSession rtpSession = rtpContext.getSessions().getSession(rtspSessionId);
			if (rtpSession != null)
				rtpContext.shutdownRTPSession(rtpSession);
		}
		closeAllPOSTSessions();
		// Finally deregisters this tunnel from the RTPContext under its cookie.
		rtpContext.removeRTSPTunnelingSession(tunnelSessionId);
	}

	/**
	 * Copies and clears the list under the lock, then closes each connection outside it.
	 */
	public void closeAllPOSTSessions()
	{
		List<IoSession> sessions;
		synchronized(this)
		{
			sessions = new ArrayList<IoSession>(postSessions);
			postSessions.clear();
		}
		for (IoSession session : sessions)
			session.close();
	}
}
