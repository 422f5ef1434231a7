/*
 * Fetches byte ranges and header metadata from one HTTP host and port over a single reused socket,
 * connecting to a proxy address when one is set. head() and readDirect() each build their request
 * text into the shared msgBuf, then call sendRequest(), which writes it, reads the reply into a
 * growing buffer and has parseHeader() fill a SendResult. Both callers retry up to maxRetries,
 * reconnecting lazily whenever the socket is closed, and count uses so the socket is dropped after
 * maxUsesBeforeReconnect calls. readDirect() accepts a reply only if its status, length and
 * reported range match what was asked for.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	/**
	 * Starting header allowance added to the body size when sizing the receive buffer.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Growth step for the receive buffer once it is full.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default for both timeouts, in milliseconds as Socket takes them.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";

	/**
	 * Index of the status code in the array that head() returns.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	/**
	 * Length of the array that head() returns, not an index into it.
	 */
	public static final int HEADINDEX_SIZE = 3;

    /**
     * Per-request parse state shared between sendRequest() and parseHeader(); headerLength counts
     * the terminating blank line, so body bytes start at buffer[headerLength].
     */
    protected class SendResult
    {
    	public long contentLength = 0;
    	public long headerLength = 0;
    	public long contentRead = 0;
    	public Date lastModified = null;
    	/**
    	 * Stays 500 when the status line cannot be parsed, so readDirect() rejects the reply.
    	 */
    	public int status = 500;
    	public boolean gotHeader = false;
    	public boolean gotMessage = false;
    	public byte[] buffer = null;
    	public boolean keepAlive = true;
    	public long contentRangeStart = 0;
    	public long contentRangeStop = 0;
        public SendResult(){}
        /**
         * Total bytes the reply occupies; with contentLength still 0 this is just the header,
         * which is what head() waits for.
         */
        public long size()
        {
            return contentLength + headerLength;
        }
    }

    protected String host = null;
    protected int port = 80;
    protected String reqPath = null;

    protected String proxyHost = null;
    protected int proxyPort = 80;
    protected FastDateFormat dateFormat = null;
    protected Socket socket = null;

    /**
     * Cleared and rebuilt by each command builder, so its text only holds until the next request
     * is built.
     */
    protected StringBuffer msgBuf = new StringBuffer();

    protected int maxRetries = 3;
    protected int maxUsesBeforeReconnect = 12;	// reconnect socket after this many requests

    /**
     * Requests since the counter was last reset; head() and readDirect() compare it with
     * maxUsesBeforeReconnect.
     */
    protected int uses = 0;

    protected int readTimeout = TIMEOUT;
    protected int connectionTimeout = TIMEOUT;

    protected List<String> debugInfo = null;
    protected String debugPrefix = null;

	protected boolean requestFullURL = false;

    protected String[] parseDateFormats = null;

    protected int sendBufferSize = SENDBUFFERSIZE;
    protected int receiveBufferSize = RECEIVEBUFFERSIZE;
    protected String userAgent = null;

    /**
     * proxyHost and proxyPort start equal to the target, so connect() goes straight to the server
     * until setProxyAddress() is called.
     */
    public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		this.dateFormat = FastDateFormat.getInstance(Base64.copyValueOf("", 40),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		this.parseDateFormats = new String[]{Base64.copyValueOf("", 2173)};
	}

	public void setProxyAddress(String proxyHost,int proxyPort)
    {
    	this.proxyHost = proxyHost;
    	this.proxyPort = proxyPort;
    }

    /**
     * Close errors are ignored; socket is always left null, which is what isOpen() reports.
     */
    public void close()
    {
		try{if (socket != null) {
			socket.close();
		}} catch(Exception e){}
		socket = null;
    }

    /**
     * Any existing socket is closed first; if setup or connect fails the socket is left null, so
     * callers see isOpen() false and count a failed retry.
     */
    public void connect()
    {
    	if(socket != null) {
			close();
		}

        try
        {
        	socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
        }
        catch(Exception e)
        {
        	close();
        }
    }

    protected void reconnect()
    {
    	connect();
    }

    public boolean isOpen()
    {
    	return socket != null;
    }
    
    /**
     * Finds the first CR LF CR LF in buf and parses only the text before and including it; if it
     * is absent, gotHeader stays false and sendRequest() calls again after more bytes arrive. The
     * status is the second space-separated token of the first line, for example 206 from a
     * three-token status line. Matching fields fill contentLength, lastModified and the range
     * start and stop, and any field that fails to parse keeps its default.
     */
    protected void parseHeader(SendResult result, byte[] buf, int off, int len, boolean readFully)
    {
		try 
		{
			String head = null;
			for(int b = 0; b < len; b++)
			{
				if (buf[b + off] == '\r' && (b + 3) < len && (buf[b + off]=='\r' && buf[b + off + 1]=='\n') && (buf[b + off + 2]=='\r' && buf[b + off + 3]=='\n'))
				{
					result.gotHeader = true;
					// For example, a blank line starting at index 120 gives headerLength 124,
					// since the four line-break bytes belong to the header.
					result.headerLength = b + 4;
					
					head = new String(buf, off, (int)result.headerLength);
				
					// strip leading line breaks
					while(true)
					{
						String firstChar = head.substring(0, 1);
						if(!firstChar.equals("\n") && !firstChar.equals("\r"))
							break;

						head = head.substring(1);

						if(head.length() == 0)
					    	break;
					}


					String headStr = head.replace(FileChunk.getChars(1037, ""), "\n").replace('\r', '\n');
	
					String[] headParts = headStr.split("\n");
					for(int p=0;p<headParts.length;p++)
					{
						if(headParts[p].length() == 0)
							continue;
						
						if(debugInfo != null)
						{
							String dbgStr = debugPrefix + headParts[p];
							debugInfo.add(dbgStr);
						}

						if(p==0)
						{
							// HTTP/1.1 200 OK
							String[] line1Parts = headParts[p].split(" ");
							if(line1Parts.length > 1)
							{
								try {result.status = Integer.parseInt(line1Parts[1]);}catch(Exception e){}
							}
						}
						else
						{
							int ci = headParts[p].indexOf("");
							if(ci>=0)
							{
								String fieldName = headParts[p].substring(0,ci).trim();
								String fieldValue = headParts[p].substring(ci + 1).trim();
								if(fieldName.equalsIgnoreCase(FileChunk.getChars(99, "")))
								{
									try {result.contentLength = Long.parseLong(fieldValue);}catch(Exception e){}
								}
								else if(fieldName.equalsIgnoreCase(FileChunk.getChars(179, "")))
								{
									try {result.lastModified = DateUtils.parseDate(fieldValue, parseDateFormats);}catch(Exception e){}
								}
								else if(fieldName.equalsIgnoreCase(FileChunk.getChars(1365, "")))
								{
									String contentRange = fieldValue.trim();
									if(contentRange.startsWith(FileChunk.getChars(-109, "")))
										contentRange = contentRange.substring(FileChunk.getChars(1365, "").length());
									// Only the part before the separator is kept, and it is split
									// again into start and stop values.
									String[] contentRangeVals = contentRange.split(FileChunk.getChars(165, ""));
									contentRange = contentRangeVals[0];
									String[] rangeVals = contentRange.split(Base64.copyValueOf("", 31));
									try 
									{
										result.contentRangeStart = Long.parseLong(rangeVals[0]);
										result.contentRangeStop = Long.parseLong(rangeVals[1]);
									}
									catch(Exception e){}
								}
							}
						}
					}
					break;
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(57, "") + getConextPath() + FileChunk.getChars(217, "") + e.toString());
		}
    }

    public HTTPByteReaderResult read(String reqPath,long offset,int length)
    {
    	this.reqPath = reqPath;
    	return readDirect(reqPath, offset, length);
    }

    /**
     * With requestFullURL set, the path is prefixed with host and port; otherwise it is returned
     * unchanged.
     */
    protected String getRequestPath(String reqPath, String host, int port)
	{
		if(requestFullURL)
			reqPath = Base64.copyValueOf("", 295) + host + "" + String.valueOf(port) + (reqPath.startsWith("") ? reqPath : "" + reqPath);
		return reqPath;
	}

    /**
     * Builds a host, port and path string used only in error log messages.
     */
    protected String getConextPath()
    {
    	String path = "";
    	if(reqPath != null)
    		path = reqPath;
    	return FileChunk.getChars(207, "") + host + "" + String.valueOf(port) + (path.startsWith("") ? path : "" + path);
    }

    protected void getHeadCommand(String reqPath)
    {
        msgBuf.setLength(0);

        msgBuf.append(FileChunk.getChars(147, "") + getRequestPath(reqPath, host, port) + Base64.copyValueOf("", 1269) + FileChunk.getChars(6, ""));
        msgBuf.append(FileChunk.getChars(5, "") + host + "" + String.valueOf(port) + FileChunk.getChars(3, ""));

        if(userAgent != null)
        	msgBuf.append(FileChunk.getChars(74, "") + userAgent + FileChunk.getChars(4, ""));
        msgBuf.append(FileChunk.getChars(1593, ""));
        msgBuf.append(Base64.copyValueOf("", 4));
        msgBuf.append(FileChunk.getChars(-15, ""));
    }

    /**
     * Returns {status, content length, last-modified millis or 0}, indexed by the HEADINDEX_
     * constants, or null if every retry fails. The request is built once and resent unchanged on
     * each retry.
     */
    public long[] head(String reqPath)
    {
    	long[] headData = null;
    	this.reqPath = reqPath;
    	int retries = 0;
        getHeadCommand(reqPath);
    	byte[] sendData = msgBuf.toString().getBytes();
       	while(retries < maxRetries)
		{
    		if(!isOpen())
    			reconnect();
			if(isOpen())
			{
		        // readFully makes sendRequest() return as soon as the header is parsed, without
		        // waiting for a body.
		        SendResult result = sendRequest(sendData, true);
		        if(result != null)
		        {
		        	headData = new long[HEADINDEX_SIZE];
		        	headData[HEADINDEX_STATUS] = (long)result.status;
		        	headData[HEADINDEX_CONTENTLENGTH] = result.contentLength;
		        	headData[HEADINDEX_LASTMODIFIED] = result.lastModified != null ? result.lastModified.getTime() : 0;
		       		break;
		        }
			}
			retries++;
		}
    	// Counted even when the call failed; for example with the default of 12, the twelfth call
    	// closes the socket and the next call reconnects.
    	uses++;
		if(uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return headData;
    }

    /**
     * The end position is inclusive: offset 1000 and length 500 request bytes 1000 to 1499.
     */
    protected void getGetCommand(String reqPath,long offset,int length)
    {
    	long start = offset;
    	long end = offset + (long)length - 1;

        msgBuf.setLength(0);

        msgBuf.append(Base64.copyValueOf("", 28) + getRequestPath(reqPath, host, port) + Base64.copyValueOf("", 5) + FileChunk.getChars(-4, ""));
        msgBuf.append(FileChunk.getChars(71, "") + host + "" + String.valueOf(port) + Base64.copyValueOf("", 385));
        if(userAgent != null)
        	msgBuf.append(FileChunk.getChars(67, "") + userAgent + FileChunk.getChars(759, ""));
        msgBuf.append(FileChunk.getChars(4, "") + start + "" + end + FileChunk.getChars(6, ""));
        msgBuf.append(FileChunk.getChars(273, ""));
        msgBuf.append(FileChunk.getChars(5, ""));
        msgBuf.append(FileChunk.getChars(1715, ""));
    }

    /**
     * Returns the raw reply buffer with its header length, so callers copy the body starting at
     * headerLength. A reply is kept only if its status is 2xx, its content length equals length
     * and its reported range matches exactly. For example, offset 1000 and length 500 need a range
     * of 1000 to 1499; otherwise the request is resent, up to maxRetries times.
     */
    public HTTPByteReaderResult readDirect(String reqPath,long offset,int length)
    {
    	HTTPByteReaderResult readerResult = null;
    	this.reqPath = reqPath;
		long start = offset;
		long end = offset + (long)length - 1;

    	int retries = 0;
        getGetCommand(reqPath,offset,length);
       	byte[] sendData = msgBuf.toString().getBytes();

       	while(retries < maxRetries)
		{
       		// Tags any header lines collected on this attempt with the retry number.
       		debugPrefix = Base64.copyValueOf("", -4) + retries + Base64.copyValueOf("", 2337);

       		if(!isOpen())
    			reconnect();
			if(isOpen())
			{
		        SendResult result = sendRequest(sendData,length, false);
		        if(result != null && result.buffer != null && (result.status >= 200 && result.status < 300) && result.contentLength == (long)length)
		        {
		        	boolean contentOK = true;
		        	if(result.contentRangeStart != start)
		        	{
		        		WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(1443, "") + result.contentRangeStart + "" + start);
		        		contentOK = false;
		        	}
		        	else if(result.contentRangeStop != end)
		        	{
		        		WMSLoggerFactory.getLogger(logClass).debug(Base64.copyValueOf("", 44) + result.contentRangeStop + "" + end);
		        		contentOK = false;
		        	}
		        	if(contentOK)
		        	{
		        		readerResult = new HTTPByteReaderResult();
		        		readerResult.buffer = result.buffer;
		        		readerResult.contentLength = result.contentLength;
		        		readerResult.headerLength = result.headerLength;
		        	}
		        }
		        if(readerResult != null)
		            break;
			}
			retries++;
		}
       	// Collected header lines are printed only when every attempt failed, and are then
       	// discarded either way.
       	if(readerResult == null)
       		dumpDebug();
  		debugInfo = null;
		uses++;
		if(uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return readerResult;
    }

    protected void dumpDebug()
    {
		if(debugInfo == null)
			return;
		for(String linestr : debugInfo)
			System.out.println(linestr);

    }

    public SendResult sendRequest(byte[] data, boolean readFully)
    {
    	return sendRequest(data, 0, readFully);
    }

    /**
     * Returns null, after closing the socket, if there is no socket, its streams cannot be
     * obtained, the stream ends early or any I/O error occurs. The buffer starts at contentSize
     * plus 4096 bytes and grows by 1024 bytes whenever it fills.
     */
    public SendResult sendRequest(byte[] data, int contentSize, boolean readFully)
    {
        if(socket == null)
			return null;

        InputStream is = null;
        OutputStream os = null;
		try
        {
			os = socket.getOutputStream();
	        is = socket.getInputStream();
        }
        catch(Exception e)
        {
        	return null;
        }

		if(os == null || is == null)
			return null;
		SendResult result = new SendResult();
		// For example, contentSize 65536 gives a 69632-byte buffer, so a reply with a header under
		// 4096 bytes needs no growth.
		result.buffer = new byte[contentSize + MAXHEADERSIZE];

        try
        {
            os.write(data);

			int readLength;
			int buffOffset = 0;
			while(true)
			{
				readLength = result.buffer.length - buffOffset;
                if(readLength <= 0)
                {
					// expand target buffer
					byte[] newBuffer = new byte[result.buffer.length+BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, newBuffer, 0, result.buffer.length);
					result.buffer = newBuffer;
					readLength = result.buffer.length - buffOffset;
                }

				readLength = is.read(result.buffer, buffOffset, readLength);
                if(readLength == -1)
                {
                	result = null;
                	break;
                }

				buffOffset += readLength;

				if(!result.gotHeader)
					parseHeader(result, result.buffer, 0, buffOffset, readFully);

				if(result.gotHeader)
				{
					// For example, a 200-byte header with contentLength 1000 stops the loop once
					// 1200 bytes have been read.
					if(buffOffset >= result.size() || readFully)
					{
						break;
					}
				}
			}
        }
        catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(273, "") + getConextPath() + FileChunk.getChars(3, "") + e.toString());
			result = null;
		}

        if(result == null)
			close();
		else
		{
			if(!result.keepAlive)
				close();
		}

		return result;
    }

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

}
