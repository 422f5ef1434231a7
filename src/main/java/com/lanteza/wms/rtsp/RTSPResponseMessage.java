/*
 * Collects a response's fields and body. serialize then builds the bytes in a fixed order: status
 * line, CSeq if set, custom headers in insertion order, Session, Content-Length when the body is
 * non-empty, a blank line, and the body. Callers write the body through getOutputStream before
 * serializing.
 */
package com.lanteza.wms.rtsp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * One RTSP response: status line, CSeq, Session, other headers, Content-Length and body.
 */
public class RTSPResponseMessage
{
	private int responseCode = 200;
	private String responseMessage = null;
	/**
	 * -1 means no CSeq header is written.
	 */
	private int cSeq = -1;
	private String session = null;
	/**
	 * LinkedHashMap keeps headers in the order first set. Setting a name again replaces its value
	 * in place without moving it.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setCSeq(int cSeq)
	{
		this.cSeq = cSeq;
	}

	public void setSession(String session)
	{
		this.session = session;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public OutputStream getOutputStream()
	{
		return body;
	}

	public byte[] serialize()
	{
		StringBuffer text = new StringBuffer();
		text.append("RTSP/1.0 ").append(responseCode).append(' ');
		// An explicit message wins over the standard phrase. Example: code 454 with no message
		// gives "RTSP/1.0 454 Session Not Found".
		text.append(responseMessage != null ? responseMessage : RTSPStatics.getStatusMessage(responseCode)).append("\r\n");
		if (cSeq >= 0)
			text.append("CSeq: ").append(cSeq).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		if (session != null)
			text.append("Session: ").append(session).append("\r\n");
		// Content-Length counts body bytes, not characters. An empty body omits the header.
		if (body.size() > 0)
			text.append("Content-Length: ").append(body.size()).append("\r\n");
		text.append("\r\n");

		// The header text is UTF-8 encoded, and the body bytes are appended unchanged.
		byte[] head = text.toString().getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[head.length + body.size()];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(body.toByteArray(), 0, data, head.length, body.size());
		return data;
	}
}
