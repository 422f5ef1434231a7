/*
 * Parses one RTSP request that is held in a byte range of a wrapped request. The constructor keeps
 * a reference to the buffer and parses right away. It finds the end of the header block at the
 * first CR LF CR LF, stores the request-line parts and the lowercased header names in a map, and
 * keeps the method code, URI, content length, transport and session values. The static
 * quickParseHeader returns only the header and content lengths, and fullParseHeader returns a new
 * map; neither touches any instance. The body is read later from the kept buffer, starting
 * headerLength bytes after offset. Session data is read through the wrapped request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * methodNameToType maps the request-line verb to one of these codes. A verb that matches none
	 * of them stays METHOD_UNKNOWN.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";

	private int method = METHOD_UNKNOWN;
	/**
	 * headerLength is the byte count of the header block, counted from offset and including the
	 * four terminator bytes. It is 0 when no terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String transportHeader = "";
	private String sessionHeader = "";

	/**
	 * The array is kept by reference, not copied. getBodyAsString reads it later, so writes to the
	 * array after construction change the body it returns.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;

	private RtmpRequestMessage request = null;
	
	/**
	 * These flags are only stored and returned here; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage request, byte[] buffer, int offset, int length)
	{
		this.request = request;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;

		// Parsing runs in the constructor, so the getters reflect the request as soon as the
		// object exists.
		parseRequest(buffer, offset, length);

	}

	public void parseRequest(byte[] data, int offset, int length)
	{
		parseHeaders(data, offset, length);
	}

	public IVHost getVHost()
	{
		return request.getVHost();
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}

	/**
	 * The comparison is exact and case-sensitive. parseHeaders passes the verb already uppercased,
	 * so a verb in any case still matches.
	 */
	public int methodNameToType(final String headerMethod)
	{
		int method = METHOD_UNKNOWN;
		if (headerMethod.equals(Base64.copyValueOf("", 1657 / 254)))
			method = METHOD_DESCRIBE;
		else if (headerMethod.equals(Base64.copyValueOf("", 3 * 63)))
			method = METHOD_ANNOUNCE;
		else if (headerMethod.equals(FileChunk.getChars(732 / 152, "")))
			method = METHOD_GET_PARAMETER;
		else if (headerMethod.equals(FileChunk.getChars(28 - -57, "")))
			method = METHOD_OPTIONS;
		else if (headerMethod.equals(Base64.copyValueOf("", 24 - 16)))
			method = METHOD_PAUSE;
		else if (headerMethod.equals(Base64.copyValueOf("", 1441 / 207)))
			method = METHOD_PLAY;
		else if (headerMethod.equals(FileChunk.getChars(45 + 53, "")))
			method = METHOD_RECORD;
		else if (headerMethod.equals(FileChunk.getChars(49 * 43, "")))
			method = METHOD_REDIRECT;
		else if (headerMethod.equals(FileChunk.getChars(11 * 27, "")))
			method = METHOD_SETUP;
		else if (headerMethod.equals(FileChunk.getChars(-6 - -21, "")))
			method = METHOD_SET_PARAMETER;
		else if (headerMethod.equals(FileChunk.getChars(69 - 60, "")))
			method = METHOD_TEARDOWN;
		else if (headerMethod.equals(Base64.copyValueOf("", 39 * 31)))
			method = METHOD_GET;

		return method;
	}

	/**
	 * Decodes the whole range rather than stopping at the header terminator. A non-empty line at
	 * index 0 is treated as the request line. Any other non-empty line is kept only when it splits
	 * into exactly two parts, with its name lowercased. The URI entry drops its first character,
	 * so "/live" is stored as "live". An empty token there makes substring throw, and that line is
	 * logged and skipped.
	 */
	public static Map<String, String> fullParseHeader(byte[] byteArray, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] lines = null;

		try
		{
			// Every carriage return also becomes a newline, so line endings produce empty strings,
			// and the length check below skips them.
			lines = new String(byteArray, offset, length, Base64.copyValueOf("", -56 - 10)).replace(FileChunk.getChars(-18 - -28, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			// If decoding fails, lines stays null and the method returns an empty map.
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(10 + 41, "") + e.toString() + "\n" + DebugUtils.formatBytes(byteArray));
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					if (i == 0)
					{
						try
						{
							String[] headerParts = lines[i].split(" ");

							headers.put(FileChunk.getChars(766 / 122, ""), lines[i]);
							headers.put(FileChunk.getChars(-24 - -47, ""), headerParts[0].toUpperCase());
							headers.put(Base64.copyValueOf("", 75 - 73), headerParts.length > 1 ? headerParts[1].substring(1) : "");
							headers.put(Base64.copyValueOf("", 3 + 103), headerParts.length > 2 ? headerParts[2] : "");
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 11 * 45) + lines[i] + Base64.copyValueOf("", 54 + 89) + e.toString());
						}
					}
					else
					{
						try
						{
							String[] headerParts = lines[i].split(FileChunk.getChars(11 * 47, ""));
							if (headerParts.length != 2)
								headerParts = lines[i].split("");
							if (headerParts.length == 2)
							{
								headers.put(headerParts[0].toLowerCase(), headerParts[1]);
							}

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 548 / 174) + lines[i] + Base64.copyValueOf("", 570 / 94) + e.toString());

						}
					}
				}
			}

		}
		return headers;
	}

	/**
	 * Returns null when the range holds no terminator. Otherwise it returns {headerLength,
	 * contentLength}, where contentLength is 0 if the header is absent or not numeric. This lets a
	 * caller find where a message ends without building an object.
	 */
	public static int[] quickParseHeader(byte[] byteArray, int offset, int length)
	{
		int[] results = null;
		int headerLength = 0;
		int contentLength = 0;
		String[] lines = null;

		// the header block ends at the first CRLFCRLF
		for (int i = 0; i < length - 3; i++)
		{
			if (byteArray[offset + i] == '\r' && byteArray[offset + i] == '\r')
			{
				if (byteArray[offset + i + 1] == '\n' && byteArray[offset + i + 2] == '\r' && byteArray[offset + i + 3] == '\n')
				{
					// The count includes the terminator itself: a terminator that starts at i = 36
					// gives headerLength 40.
					headerLength = i + 4;
					break;
				}
			}
		}

		if (headerLength > 0)
		{

			// Only the header bytes are copied and decoded, so the body is never read as text
			// here.
			byte[] headerBuffer = new byte[headerLength];
			System.arraycopy(byteArray, offset, headerBuffer, 0, headerLength);

			try
			{
				lines = new String(headerBuffer, FileChunk.getChars(6 - 30, "")).replace(FileChunk.getChars(1200 / 207, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(-39 - -51, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBuffer));
			}
			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() != 0)
					{
						// Index 0 is the request line, which holds no name/value pair.
						if (i > 0)
						{
							try
							{
								String[] headerParts = lines[i].split(FileChunk.getChars(14 - 45, ""));
								if (headerParts.length != 2)
									headerParts = lines[i].split("");

								if (headerParts.length == 2)
									if (headerParts[0].equalsIgnoreCase(Base64.copyValueOf("", 110 + 24)))
									{
										contentLength = Integer.parseInt(headerParts[1]);
										// The loop stops at the first match, so later duplicates
										// are ignored. If the value does not parse, the exception
										// is logged, contentLength stays 0, and the loop goes on.
										break;
									}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 14 - 3) + lines[i] + Base64.copyValueOf("", 307 / 100) + e.toString());

							}
						}
					}
				}

			}

			results = new int[2];
			results[0] = headerLength;
			results[1] = contentLength;
		}
		return results;
	}

	/**
	 * Resets headerLength and contentLength, but never clears the header map. Calling parseRequest
	 * again therefore merges new entries into the old ones, and keys that repeat are overwritten.
	 */
	private final void parseHeaders(byte[] byteArray, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;

		// the header block ends at the first CRLFCRLF
		for (int i = 0; i < length - 3; i++)
		{
			if (byteArray[offset + i] == '\r' && byteArray[offset + i] == '\r')
			{
				if (byteArray[offset + i + 1] == '\n' && byteArray[offset + i + 2] == '\r' && byteArray[offset + i + 3] == '\n')
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		// With no terminator, nothing is parsed: the headers stay empty, the method stays as it
		// was, and the body is read as if headerLength were 0.
		if (headerLength <= 0)
			return;

		String[] lines = null;
		byte[] headerBuffer = new byte[headerLength];
		System.arraycopy(byteArray, offset, headerBuffer, 0, headerLength);

		try
		{
			lines = new String(headerBuffer, Base64.copyValueOf("", 7 * 47)).split(FileChunk.getChars(13 * 19, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 25 + 76) + e.toString() + "\n" + DebugUtils.formatBytes(headerBuffer));
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					if (i == 0)
					{
						try
						{
							String[] headerParts = lines[i].split(" ");
							// A request line with fewer than three space-separated tokens is only
							// logged, which leaves the method unknown and requestUri empty. Tokens
							// after the third are ignored. Unlike fullParseHeader, the URI is kept
							// whole here.
							if (headerParts.length >= 3)
							{
								String method = headerParts[0].toUpperCase();
								headers.put(FileChunk.getChars(17 * 13, ""), lines[i]);
								headers.put(FileChunk.getChars(4 + 25, ""), method);
								headers.put(FileChunk.getChars(32 - 39, ""), headerParts[1]);
								headers.put(Base64.copyValueOf("", 50 - -28), headerParts[2]);
								this.method = methodNameToType(method);

								if (logger != null)
								{
									logger.debug(Base64.copyValueOf("", 9 + 11) + lines[i]);
									logger.debug(Base64.copyValueOf("", 34 - -34) + method);
									logger.debug(Base64.copyValueOf("", 118 + 79) + headerParts[1]);
									logger.debug(Base64.copyValueOf("", 75 + 22) + headerParts[2]);
								}

								requestUri = headerParts[1];
							}
							else
							{
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(37 - 26, "") + lines[i]);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", -52 - 8) + lines[i] + Base64.copyValueOf("", 49 * 45) + e.toString());
						}
					}
					else
					{
						try
						{
							String[] headerParts = lines[i].split(FileChunk.getChars(4 + 95, ""));

							if (headerParts.length != 2)
								headerParts = lines[i].split("");

							if (headerParts.length == 2)
							{
								// Names are lowercased before they are stored, so a later line
								// with the same name in any case replaces the earlier value.
								headers.put(headerParts[0].toLowerCase(), headerParts[1]);

								if (logger != null)
									logger.debug(Base64.copyValueOf("", 30 + 121) + headerParts[0].toLowerCase() + Base64.copyValueOf("", 62 + 13) + headerParts[1]);

								// The entry is already in the map before the value is parsed. If
								// the value is not numeric, parseInt throws before the field is
								// assigned, the field keeps 0, and the exception is logged below.
								if (headerParts[0].equalsIgnoreCase(FileChunk.getChars(473 / 145, "")))
								{
									contentLength = Integer.parseInt(headerParts[1]);

								}
								else if (headerParts[0].equalsIgnoreCase(Base64.copyValueOf("", 56 - 51)))
								{
									transportHeader = headerParts[1];
								}
								else if (headerParts[0].equalsIgnoreCase(FileChunk.getChars(84 + 89, "")))
								{
									sessionHeader = headerParts[1];
								}
							}

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(37 * 63, "") + lines[i] + FileChunk.getChars(77 - 37, "") + e.toString());

						}
					}
				}
			}
		}
	}

	/**
	 * Reads from the header map, not from the contentLength field. A missing or non-numeric value
	 * gives 0.
	 */
	public int getContentLength()
	{
		String lengthString = headers.get(Base64.copyValueOf("", 37 - -57));
		int length = 0;

		if (lengthString != null)
		{
			try
			{
				length = Integer.parseInt(lengthString);
			}
			catch (Exception e)
			{
				length = 0;
			}
		}

		return length;
	}

	public String getMethodString()
	{
		// When no method entry exists, for example because no header terminator was found, a fixed
		// fallback string is returned instead of null.
		String methodString = headers.get(Base64.copyValueOf("", 57 * 43));
		if (methodString == null)
			methodString = FileChunk.getChars(-21 - 49, "");
		return methodString;
	}

	public int getCSeq()
	{
		int cSeq = 0;

		String cSeqString = headers.get(FileChunk.getChars(502 / 107, ""));

		// Unlike getContentLength, a value that is not numeric is not caught here, so
		// NumberFormatException reaches the caller. A missing entry gives 0.
		if (cSeqString != null)
			cSeq = Integer.parseInt(cSeqString);

		return cSeq;
	}

	public int getMethod()
	{
		return method;
	}

	public String getTrackId()
	{
		String trackId = null;

		// Returns null when no URI entry is stored.
		String uri = headers.get(Base64.copyValueOf("", 7 * 25));
		if (uri != null)
		{
			String[] strTrackArray = uri.split("");
			if (strTrackArray.length > 0)
			{
				trackId = strTrackArray[strTrackArray.length - 1];
			}
		}

		return trackId;

	}

	public String getBodyAsString()
	{
		String bodyString = "";
		int contentLength = getContentLength();

		if (contentLength > 0)
		{
			try
			{
				// The limit uses the full array length, not the length field. For example, with a
				// 100-byte buffer, offset 0, headerLength 60 and content length 50, 50 > 40, so
				// the check throws; the error is logged and an empty string is returned.
				if (contentLength > buffer.length - offset - headerLength)
					throw new IndexOutOfBoundsException();
				byte[] contentBuffer = new byte[contentLength];
				System.arraycopy(buffer, offset + headerLength, contentBuffer, 0, contentLength);
				bodyString = new String(contentBuffer, Base64.copyValueOf("", 196 / 42));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(-51 - 31, "") + e.toString());
			}
		}

		return bodyString;
	}

	public String getSessionId()
	{
		String SessionId = null;

		// Returns null when the wrapped request has no session info.
		RtmpSessionInfo wmssessionInfo = request.getSessionInfo();
		if (wmssessionInfo != null)
			SessionId = wmssessionInfo.getRTSPSessionId();

		return SessionId;
	}

	/**
	 * When there is no session info, the id is silently dropped.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo wmssessionInfo = request.getSessionInfo();
		if (wmssessionInfo != null)
			wmssessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return request.getSessionInfo();
	}

	public String getIp()
	{
		return request.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return request.getHostPort();
	}

	@Override
	public String toString()
	{
		// Builds the request line first, then every other header except the four keys listed here,
		// then the body if content length is positive. The headers follow HashMap iteration order,
		// which is unspecified.
		String[] ignoreList = { FileChunk.getChars(93 - 41, ""), Base64.copyValueOf("", 31 * 17), Base64.copyValueOf("", 125 + 81), Base64.copyValueOf("", 23 * 55) };
		List<String> ignoreArray = new ArrayList<String>();
		for (int i = 0; i < ignoreList.length; i++)
		{
			ignoreArray.add(ignoreList[i]);
		}
		StringBuffer result = new StringBuffer();
		result.append(headers.get(FileChunk.getChars(865 / 229, "")) + "\n");
		for (String key : headers.keySet())
		{
			if (ignoreArray.contains(key))
				continue;
			result.append(key + Base64.copyValueOf("", 31 * 51) + headers.get(key) + "\n");
		}
		if (getContentLength() > 0)
			result.append(FileChunk.getChars(-4 - -39, "") + getBodyAsString() + Base64.copyValueOf("", -60 - 33));
		return result.toString();
	}

	/**
	 * Both defer flags start false and change only through their setters.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
