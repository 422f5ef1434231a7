/*
 * Parses an RTSP-style response held in a byte range into a status line, a multi-valued header map
 * and an optional body, and offers accessors over the result. parseMessage calls parseHeaders,
 * which finds the blank line that ends the headers, splits the header text into lines, records the
 * status line parts and each name/value pair, and picks out content length, user agent and content
 * type. The body is then copied from just after the headers. Accessors read fields that
 * parseMessage fills, so until it runs they return defaults. The static getResponseLength repeats
 * the header scan using only locals, so a caller can tell whether a buffer holds a whole message.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Maps each header name to every value seen, in arrival order. Header-line names are stored
	 * lowercased, so lookups that do not lowercase the name themselves need a lowercase name to
	 * match.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Bytes from offset up to and including the CRLFCRLF terminator; 0 means no terminator was
	 * found.
	 */
	private int headerLength=0;
	private int contentLength=0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
    String protocol = FileChunk.getChars(0x45, "");
    String status = Base64.copyValueOf("", -0x5B);
    String response = Base64.copyValueOf("", 0x785);
	String loggingContext = Base64.copyValueOf("", 0xC3);
	
	
	/**
	 * Any error is caught and logged instead of reaching the caller, including a content length
	 * larger than the bytes after the headers; body then stays null. Example: with len 120,
	 * headerLength 100 and contentLength 20, the bytes offset+100 to offset+119 are copied.
	 */
	public void parseMessage(byte[] responseBytes, int offset, int len)
	{
		try
		{
			parseHeaders(responseBytes, offset, len);
			
			if(contentLength > 0)
			{
				if(contentLength > len - headerLength)
					throw new IndexOutOfBoundsException("Content-Length " + contentLength + " exceeds available data " + (len - headerLength));
				body = new byte[contentLength];
				System.arraycopy(responseBytes, offset+headerLength, body, 0, body.length);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(0x4, "")+loggingContext+FileChunk.getChars(0xB1, "")+ex.toString());
		}
	}
	
	public boolean containsHeader(String name)
	{
		// The name is lowercased because header-line names are stored lowercased.
		return headers.containsKey(name.toLowerCase());
	}
	
	/**
	 * Gets the RTSP sequence number for this response
	 * @return -1 if the sequence number header is missing or invalid
	 */
	public int getCSeq()
	{
		int cseq = -1;
		String cseqHeader = getHeader(Base64.copyValueOf("", -0x32));
		try
		{
			if(cseqHeader != null)
				cseq = Integer.parseInt(cseqHeader.trim());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(0x79, "")+loggingContext+Base64.copyValueOf("", 0xAC)+ex.toString());
		}
		
		return cseq;
	}
	
	/**
	 * Gets the message body as bytes.
	 * @return could be <code>null</code>
	 */
	public byte[] getBody()
	{
		return body;
	}

	/**
	 * Gets the message body as a String.
	 * @return could be <code>null</code>
	 */
	public String getBodyAsString()
	{
		String strBody=null;
		try{if(body != null)strBody = new String(body,FileChunk.getChars(0xB2, ""));}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(0x6, "")+loggingContext+Base64.copyValueOf("", 0x88)+ex.toString());
		}
		return strBody;
	}
	
	/**
	 * Creates the list on the first occurrence, so a repeated header keeps all its values rather
	 * than replacing the earlier one.
	 */
	private final void addHeader(String name, String value)
	{
		List<String> valueList = headers.get(name);
		if(valueList == null)
		{
			valueList = new ArrayList<String>();
			headers.put(name, valueList);
		}
		
		valueList.add(value);
	}
	
	/**
	 * Looks up the exact key without lowercasing and returns null when the name is absent.
	 */
	private final String getFirstHeader(String name)
	{
		String value = null;
		List<String> valueList = headers.get(name);
		if(valueList != null)
			value = valueList.get(0);
		return value;
	}
	
	private final String getHeaderAt(String name, int idx)
	{
		String value = null;
		List<String> valueList = headers.get(name);
		if(valueList != null)
		{
			// An index past the end returns null instead of throwing.
			if(idx < valueList.size())
				value = valueList.get(idx);
		}

		return value;
	}

	private final int countHeaderValues(String name)
	{
		List<String> valueList = headers.get(name);
		if(valueList != null)
		{
			return valueList.size();
		}

		return 0;
	}
	
	/**
	 * Takes the first value under a fixed header name, splits it on a separator and returns the
	 * trimmed first piece, or null if that header is absent.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		String session = getFirstHeader(Base64.copyValueOf("", 0x9));
		
		if(session != null)
		{
			String[] sessionBits = session.split(Base64.copyValueOf("", 0x4));
			if(sessionBits.length > 0)
			{
				sessionId = sessionBits[0].trim();
			}
		}
		
		return sessionId;
	}
	
	/**
	 * Scans the pieces of the first header value for the first piece whose lowercase form starts
	 * with a fixed prefix. The first such piece decides the result. The text after the index found
	 * is parsed as seconds and converted to milliseconds, e.g. 60 becomes 60000. If no piece
	 * matches or the text is not numeric, the result is 0.
	 */
	public int getSessionTimeout()
	{
		int sessionTimeout = 0;
		String session = getFirstHeader(FileChunk.getChars(0xFD, ""));
		
		if(session != null)
		{
			String[] sessionBits = session.split(FileChunk.getChars(0x415, ""));
			if(sessionBits.length > 0)
			{
				for(int i=0; i<sessionBits.length; i++)
				{
					String sessionBit = sessionBits[i].trim();
					if(sessionBit.toLowerCase().startsWith(Base64.copyValueOf("", 0x30F)))
					{
						int equalsIdx = sessionBit.indexOf("");
						if(equalsIdx >= 0)
						{
							String strTimeout = sessionBit.substring(equalsIdx+1).trim();
							try
							{
								sessionTimeout = Integer.parseInt(strTimeout);
								sessionTimeout = sessionTimeout * 1000; //Convert to milliseconds
								return sessionTimeout;
							}
							catch(Exception ex)
							{
								//Nothing to do here.
							}
						}
						return sessionTimeout;
					}
				}
				return sessionTimeout;
			}
		}
		
		return sessionTimeout;
	}
	
	/**
	 * Unlike getHeader, this does not lowercase the name, so pass the lowercase form to count
	 * header-line values.
	 */
	public int getHeaderCount(String headerName)
	{
		return countHeaderValues(headerName);		
	}
	
	public String getHeader(String name)
	{
		return getFirstHeader(name.toLowerCase());
	}
	
	public String getHeader(String name, int idx)
	{
		return getHeaderAt(name.toLowerCase(), idx);
	}
	
	public List<String> getHeaderList(String name)
	{
		// Returns the stored list itself, so changes the caller makes to it alter the parsed
		// headers. The name is not lowercased.
		return headers.get(name);
	}

	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Gets the request URI taken from the status line.
	 */
	public String getReqURI()
	{
		return reqURI;
	}
	
	/**
	 * Gets the response status code, or 0 if it is not numeric.
	 */
	public int getStatus()
	{
		int statusValue = 0;
        try{statusValue=Integer.parseInt(status);}
        catch(Exception ex){}
       
        return statusValue;
	}
	
	/**
	 * Gets the string representation of the RTSP response
	 */
	@Override
	public String toString()
	{
		// Writes the status line, then one line per header value. Headers come out in HashMap key
		// order, not arrival order.
		StringBuffer strResponse = new StringBuffer();
		strResponse.append(protocol+" "+status+" "+response+"\n");
		for(String headerName : headers.keySet())
		{
			for(String header: headers.get(headerName))
			{
				strResponse.append(headerName + Base64.copyValueOf("", 0x7B)+header+"\n");
			}
		}
		
		return strResponse.toString();
	}
	
	private final void parseHeaders(byte[] responseBytes, int offset, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// The logger is set to null when debug is off, so each debug call below costs only a null
		// check.
		if(!logger.isDebugEnabled())
			logger=null;
		
		// Only the counters are reset; the header map is not cleared, so parsing twice appends to
		// the earlier values.
		headerLength=0;
		contentLength=0;
		
	    // Stopping at len-3 keeps i+3 inside the range, and i+4 counts the terminator itself.
	    // Example: for "RTSP/1.0 200 OK\r\n\r\n" (19 bytes), the \r at i=15 starts the match,
	    // giving headerLength 19.
	    for (int i = 0; i < len - 3; i++) 
	    {
	    	if(responseBytes[offset+i] == '\r')
	    	{
		    	if (responseBytes[offset+i] == '\r'
		    			&& responseBytes[offset+i+1] == '\n'
		    			&& responseBytes[offset+i+2] == '\r'
		    			&& responseBytes[offset+i+3] == '\n') 
		    	{
		    		headerLength=i+4;
		    		break;
		    	}
	    	}
	    }
	    
	    // With no terminator, nothing is parsed and contentLength stays 0, so parseMessage copies
	    // no body.
	    if(headerLength <= 0)
	    	return;
	    
	    // Counts leading zero bytes so they are left out of the header text; headerLen shrinks by
	    // the same amount.
	    int skipLength=0;
	    for(int i=0; i < responseBytes.length; i++)
	    {
	    	if(responseBytes[offset+i] != 0)
	    	{
	    		skipLength=i;
	    		break;
	    	}
	    }
	    
	    byte[] headerBytes = null;
	    String[] lines = null;
	    int headerLen = headerLength-skipLength;
	    
	    headerBytes = new byte[headerLen];
	    System.arraycopy(responseBytes, offset+skipLength, headerBytes, 0, headerBytes.length);
	    
	    try
	    {
	    	// CR and one other sequence are turned into newlines before splitting. A CRLF pair
	    	// therefore leaves an empty string between lines, which the empty-line check below
	    	// skips.
	    	lines = new String(headerBytes,Base64.copyValueOf("", 0x735)).replace(Base64.copyValueOf("", 0x1F), "\n").replace("\r", "\n").split("\n");
	    }
	    catch(Exception ex)
	    {
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(0x16B, "")+loggingContext+Base64.copyValueOf("", 0x2F)+ex.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
	    }
	    
    	if(lines != null)
		{
    		for(int i=0; i < lines.length; i++)
    		{
    			if(lines[i].length() == 0)
    				continue;
    			
    			// Only index 0 is treated as the status line. If that line is empty, it is skipped
    			// and the status fields keep their defaults.
    			if(i==0) //The first line is the status line
    			{
            		try
            		{
	            		String[] statusLineBits = lines[i].split(" ");
	            		// Lines with fewer than three space-separated tokens are logged and leave
	            		// the fields unchanged. Only the third token is kept, so "RTSP/1.0 404 Not
	            		// Found" gives the response "Not".
	            		if(statusLineBits.length >= 3)
	            		{
	            			String protocol=statusLineBits[0];
	            			String status=statusLineBits[1];
	            			String response=statusLineBits[2];

	            			// The whole status line and its parts are also stored as headers under
	            			// fixed names, so they show up in the header map and in toString.
	            			addHeader(FileChunk.getChars(-0x58, ""), lines[i]);
	            			
	            			addHeader(Base64.copyValueOf("", -0x3B), protocol);
	            			addHeader(FileChunk.getChars(0x73F, ""), status);
	            			addHeader(Base64.copyValueOf("", 0x18), response);
	            			
	            			// The locals shadow the fields, so `this.` is needed to assign them.
	            			this.protocol = protocol;
	                        this.status=status;
	                        this.response=response;
	                        
	            			if(logger != null)
			    				{
	            				logger.debug(Base64.copyValueOf("", 0x32)+lines[i]);
	            				logger.debug(FileChunk.getChars(0x249, "")+protocol);
	            				logger.debug(Base64.copyValueOf("", 0xA6)+status);
	            				logger.debug(FileChunk.getChars(0x31, "")+response);
			    				}
	            			reqURI = statusLineBits[1];
	            		}
	            		else
	            		{
	            			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(0x497, "")+loggingContext+FileChunk.getChars(0x5E, "")+lines[i]);
	            		}
            		}
            		catch(Exception ex)
            		{
            			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(0x1D, "")+loggingContext+Base64.copyValueOf("", 0x12)+lines[i]+FileChunk.getChars(0x393, "")+ex.toString());
            		}
    			}
    			else
    			{
    				try
    				{
		    			// The line is first split on one separator, with a second split as a
		    			// fallback. A line that still does not yield exactly two pieces is dropped
		    			// without logging.
		    			String[] headerLineBits = lines[i].split(FileChunk.getChars(-0x12, ""));
		    			if(headerLineBits.length != 2)
		    			{
		    				headerLineBits = lines[i].split("");
		    			}
		    			
		    			if(headerLineBits.length == 2)
		    			{
		    				//Actually add the header
		    				addHeader(headerLineBits[0].toLowerCase(),headerLineBits[1]);
		                    
		                    if(logger != null)
		                    	logger.debug(Base64.copyValueOf("", 0x4)+headerLineBits[0].toLowerCase()+Base64.copyValueOf("", 0x4)+headerLineBits[1]);
		                    
		    		        if(headerLineBits[0].equalsIgnoreCase(FileChunk.getChars(0x4, "")))
		    		        {
		    		        	int parsedLength = Integer.parseInt(headerLineBits[1]);
		    		        	if(parsedLength < 0)
		    		        		throw new NumberFormatException("Negative Content-Length: " + parsedLength);
		    		        	contentLength = parsedLength;
		    		        }
		    		        else if(headerLineBits[0].equalsIgnoreCase(Base64.copyValueOf("", 0x3)))
		    		        {
		    		        	userAgent = headerLineBits[1];
		    		        }
		    		        else if(headerLineBits[0].equalsIgnoreCase(FileChunk.getChars(0x2C, "")))
		    		        {
		    		        	contentType = headerLineBits[1];
		    		        }
		    			}
    				}
    				catch(Exception ex)
    				{
    					// Catching per line means one bad header line does not stop the rest from
    					// being parsed.
    					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(0x759, "")+loggingContext+FileChunk.getChars(0x213, "")+lines[i]+Base64.copyValueOf("", 0x5)+ex.toString());
    				}
    			}
    		}
		}
	}
	
	/**
	 * Static utility method that can be used by other classes that need to determine
	 * if they have a complete message available in their buffer.
	 * @return 0 if the headers aren't avaialbe yet, or can't be parsed; the length of the full message when it is available
	 */
	public static int getResponseLength(byte[] responseBytes, int offset, int len)
	{
		// Uses the same terminator and zero-skip logic as parseHeaders but keeps everything in
		// locals, so no instance state is touched.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if(!logger.isDebugEnabled())
			logger=null;
		
		int headerLength=0;
		int contentLength=0;
		
	    for (int i = 0; i < len - 3; i++) 
	    {
	    	if(responseBytes[offset+i] == '\r')
	    	{
		    	if (responseBytes[offset+i] == '\r'
		    			&& responseBytes[offset+i+1] == '\n'
		    			&& responseBytes[offset+i+2] == '\r'
		    			&& responseBytes[offset+i+3] == '\n') 
		    	{
		    		headerLength=i+4;
		    		break;
		    	}
	    	}
	    }
	    
	    if(headerLength<=0)
	    	return 0;
	    
	    int skipLength=0;
	    for(int i=0; i < responseBytes.length; i++)
	    {
	    	if(responseBytes[offset+i] != 0)
	    	{
	    		skipLength=i;
	    		break;
	    	}
	    }
	    
	    byte[] headerBytes = null;
	    String[] lines = null;
	    int headerLen = headerLength-skipLength;
	    
	    headerBytes = new byte[headerLen];
	    System.arraycopy(responseBytes, offset+skipLength, headerBytes, 0, headerBytes.length);

	    try
	    {
	    	lines = new String(headerBytes,FileChunk.getChars(0x20, "")).split(FileChunk.getChars(0x75, ""));
	    }
	    catch(Exception ex)
	    {
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.copyValueOf("", 0x8D1)+ex.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
	    }
	    
    	if(lines != null)
		{
    		// Starts at 1 to skip the status line.
    		for(int i=1; i < lines.length; i++)
    		{
    			if(lines[i].length()==0)
    				continue;
    			
    			try
				{
	    			String[] headerLineBits = lines[i].split(FileChunk.getChars(0x3E, ""));
	    			if(headerLineBits.length != 2)
	    			{
	    				headerLineBits = lines[i].split("");
	    			}
	    			
	    			if(headerLineBits.length == 2)
	    			{	
	                    if(logger != null)
	                    	logger.debug(Base64.copyValueOf("", 0xB3)+headerLineBits[0].toLowerCase()+FileChunk.getChars(0x2F, "")+headerLineBits[1]);
	                    
	    		        if(headerLineBits[0].equalsIgnoreCase(Base64.copyValueOf("", 0x4C)))
	    		        {
	    		        	int parsedLength = Integer.parseInt(headerLineBits[1]);
	    		        	if(parsedLength < 0)
	    		        		throw new NumberFormatException("Negative Content-Length: " + parsedLength);
	    		        	contentLength = parsedLength;
	    		        }
	    			}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.copyValueOf("", -0x1E)+lines[i]+FileChunk.getChars(-0x33, "")+ex.toString());
				}
    		}
		}

	    // Example: headerLength 100 and contentLength 20 return 120. The result is not checked
	    // against len; the caller compares it with the bytes it has buffered.
	    return headerLength+contentLength;
	}
	
	public String getProtocol()
	{
		return protocol;
	}
	
	
	public String getResponse()
	{
	return response;
	}
	
	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

}
