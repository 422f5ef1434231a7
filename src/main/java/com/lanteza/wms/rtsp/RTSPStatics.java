/*
 * Static helpers that map RTSP status codes to reason phrases and fill an RTPRequestStatus with a
 * code and message.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	/*
	 * Reason phrases of the RTSP status codes (RFC 2326, 7.1.1).
	 */
	public static String getStatusMessage(int code)
	{
		switch(code)
		{
		case 200: return "OK";
		case 301: return "Moved Permanently";
		case 302: return "Moved Temporarily";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 454: return "Session Not Found";
		case 455: return "Method Not Valid in This State";
		case 457: return "Invalid Range";
		case 459: return "Aggregate Operation Not Allowed";
		case 461: return "Unsupported Transport";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 503: return "Service Unavailable";
		// Unlisted codes get a generic phrase: 250 gives "OK" and 462 gives "Error".
		default: return (code >= 200 && code < 300) ? "OK" : "Error";
		}
	}

	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}

	public static void setStatus(RTPRequestStatus status, int code, String message)
	{
		status.setResponseCode(code);
		// A null or empty message is replaced by the standard phrase. For example,
		// setStatus(status, 404, "") sets "Not Found".
		status.setResponseMessage(message != null && message.length() > 0 ? message : getStatusMessage(code));
	}
}
