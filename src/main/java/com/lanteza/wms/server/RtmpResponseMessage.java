/*
 * Collects a response for RtmpResponseEncoder: status code, protocol string, a header map and a
 * body held in a stream of byte buffers. Headers are filled lazily with one of three default sets,
 * chosen by whichever init method runs first. The body stream comes from the named virtual host
 * when one exists, and from a local stream otherwise. The flags sendHeader, sendBody and
 * forcedContentLength steer what the encoder emits, and registered listeners are told when writing
 * starts and stops.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
    public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final int	HTTP_STATUS_SUCCESS = 200;
	public static final int	HTTP_STATUS_NOT_FOUND = 404;
	public static final int	HTTP_STATUS_REDIRECT = 302;
	
    /**
     * Null until the first init or header call; the first initializer to run decides the default
     * set.
     */
    private Map<String, String> headers = null;
    
    private IFasterByteArrayOutputStream bodyStream = null;
    
    /**
     * Defaults to 200; responseCodeSet records whether a caller set it explicitly, which
     * isResponseValid checks.
     */
    private int responseCode = 200;
    private boolean responseCodeSet = false;
    private int clientId=-1;
    private IClient client = null;
    private boolean didClose = false;
    private boolean immediateIdle = false;
    
	private String vHostName = "";
    private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
    
    private boolean sendBody = true;
    private String protocolStr = Base64.copyValueOf("", 86 - 42);
    private boolean addCRLF = false;
    /**
     * -1 means no forced length; outputHeader writes a positive forced value in place of the body
     * size and omits the length line for 0.
     */
    private long forcedContentLength = -1;
    private boolean sendHeader = true;
    
    public RtmpResponseMessage(String vHostName)
    {
    	this.vHostName = vHostName;
    }
    
    /**
     * Estimates the header size in characters: protocolStr plus a space, the code digits plus a
     * space, the status text, and 2 for the line end. It then adds name+2 and value+2 per header,
     * a length line when a body exists, and 4 more. For example, an 8-character protocolStr with
     * code 200 starts at 9 + 4 + text length + 2. A null map is not filled with defaults here, so
     * only the status line counts.
     */
    public int getHeaderSize()
    {
    	int b = 0;
    	
		b+=protocolStr.length()+1;
		b+=String.valueOf(this.responseCode).length()+1;
		
		b+=HTTPUtils.statusCodeToStr(this.responseCode).length();
		
		b+=2;

    	if (headers != null)
    	{
	    	for(String name: headers.keySet()) 
	    	{
	    		// Null names and values are skipped, but a null value still counts its name.
	    		if(name==null)
	    			continue;
	    		b+=name.length()+2;
	    		
	    		String value = headers.get(name);
	    		if(value==null)
	    			continue;
	    		b+=value.length()+2;
	    	}
    	}

    	if (sendBody && bodyStream!=null)
    	{
    		b+=Base64.copyValueOf("", 118 - 69).length()+1;
    		b+=String.valueOf(bodyStream.size()).length()+1;
    	}

    	b+=4;
    	
    	return b;
    }
        
	/**
     * Adds a response listener to receive notification when the response is being written.
     */
    public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(listener);
		}
	}

	/**
     * Removes a response listener.
     */
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);
		}
	}
	
	public void notifyResponseStart()
	{
		List<IResponseListener> responseListenersCopy = null;
		
		synchronized(responseListeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners during the callback without a ConcurrentModificationException.
			responseListenersCopy = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener listener: responseListenersCopy)
			listener.onResponseWriteStart(this);
	}
	
	public void notifyResponseStop()
	{
		List<IResponseListener> responseListenersCopy = null;
		
		synchronized(responseListeners)
		{
			responseListenersCopy = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener listener: responseListenersCopy)
			listener.onResponseWriteStop(this);
	}
	
	/**
	 * Initializes the default header collection if needed.
	 */
	private final void initDefaultHeaders()
	{
		// Acts only when no map exists, so setHeader, getHeaders and setContentType keep any set
		// chosen earlier by initHeadersHTTP or initHeadersMinimal; those two must run before any
		// of the three to take effect.
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.getChars(-20 - -31, ""), "no-cache");
			headers.put(FileChunk.getChars(33 * 11, ""), "Keep-Alive");
	    	headers.put(FileChunk.getChars(747 / 185, ""), "FlashCom/3.5.7");
	    	headers.put(Base64.copyValueOf("", 115 + 17), "application/x-fcs");
		}
	}
	
	public void initHeadersHTTP()
	{
		// Like initDefaultHeaders but with text/html in place of application/x-fcs; does nothing
		// once a map exists.
		if(headers==null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.getChars(25 * 25, ""), "no-cache");
			headers.put(FileChunk.getChars(1324 / 246, ""), "Keep-Alive");
	    	headers.put(Base64.copyValueOf("", 1050 / 188), "FlashCom/3.5.7");
	    	headers.put(Base64.copyValueOf("", 25 * 7), "text/html");
		}
	}
	
	public void initHeadersMinimal()
	{
		// Creates a map with a single header, and likewise does nothing once a map exists.
		if(headers==null)
		{
			headers = new HashMap<String, String>();
	    	headers.put(FileChunk.getChars(77 + 26, ""), "FlashCom/3.5.7");
		}
	}
	
	/**
	 * Returns internal body stream or initializes and returns it if needed.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if (bodyStream == null)
		{
		    // A virtual host found by name supplies the stream; without one, a local stream with a
		    // 10240-byte initial size is used. The stream is kept until clearBody.
		    VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		    if(vhost==null)
		    	bodyStream = new FasterByteArrayOutputStream(1024 * 10);
		    else
				bodyStream = vhost.getOutputStream();
		}
		return bodyStream;
	}
	
    /**
     * Sets a header.
     */
    public void setHeader(String name, String value)
    {
		initDefaultHeaders();
		headers.put(name, value);
    }
    
    public Map<String, String> getHeaders()
    {
		initDefaultHeaders();
    	return headers;
    }

    /**
     * Sets the content type header.
     */
    public void setContentType(String contentType)
    {
		initDefaultHeaders();
		headers.put(FileChunk.getChars(74 - 45, ""), contentType);
    }

    /**
     * Sets the HTTP Status Code.
     */
    public void setResponseCode(int responseCode)
    {
		this.responseCode = responseCode;
		responseCodeSet = true;
    }
    
    /**
     * Returns the HTTP Status Code.
     */
    public int getResponseCode() 
    {
    	return this.responseCode;
    }

	/**
	 * Appends more data to the RESPONSE body.
	 */
	public void appendBody(byte[] bytes)
	{
		try
		{
			// Failures are printed and swallowed, so the caller is not told when bytes were not
			// appended.
			ensureBodyStream();
			bodyStream.write(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}

	/**
	 * Appends more data to the RESPONSE body.
	 */
	public void appendBody(String str)
	{
		try
		{
			ensureBodyStream();
			// Encodes with the platform default charset.
			byte bytes[] = str.getBytes();
			bodyStream.write(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Returns the response body as a single buffer, or null if there is none.
     */
    public ByteBuffer getBody()
    {
		return bodyStream==null?null:bodyStream.toByteBuffer();
    }
    
    public List<ByteBuffer> getBodyList()
    {
    	// With no stream a new empty list is returned; encode may clear or prepend to whatever
    	// list this returns.
    	return bodyStream==null?new ArrayList<ByteBuffer>():bodyStream.getBuffers();
    }
    
	public List<ByteBuffer> getBeforeBlocks()
	{
		// Only streams implementing IFasterByteArrayDynamicStreaming have these blocks; other
		// streams and a missing stream give null.
		if(bodyStream!=null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
		return null;
	}
	
	public List<ByteBuffer> getAfterBlocks()
	{
		if(bodyStream!=null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();
		return null;
	}
	
	public void clearBody()
	{
		// The stream is reset and then dropped, so the next append or getOutputStream fetches a
		// fresh stream, and getBodyLength reads 0 until then.
		if (bodyStream!=null)
			bodyStream.reset();
		bodyStream = null;
	}
	
	/**
	 * Returns the size of the response body.
	 */
	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}
	
	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
	
	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();		
	}
	
	public boolean isResponseValid()
	{
		// True once any body stream exists, even an empty one, or once setResponseCode was called,
		// even with 200.
		return this.bodyStream!=null || this.responseCodeSet;
	}

	public IClient getClient() {
		return client;
	}

	public void setClient(IClient client) {
		this.client = client;
	}

	public boolean isDidClose() {
		return didClose;
	}

	public void setDidClose(boolean didClose) {
		this.didClose = didClose;
	}
	
	public void checkContentLength()
	{
		// When the two sizes differ, logs both as an error, then logs the formatted body bytes at
		// info level if a stream exists.
		if(getContentLength()!=getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.copyValueOf("", 57 - 24)+getContentLength()+""+getBodyLength());
			if(bodyStream!=null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(FileChunk.getChars(11 + 1, "")+DebugUtils.formatBytes(bodyStream.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle() {
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle) {
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody() {
		return sendBody;
	}

	public void setSendBody(boolean sendBody) {
		this.sendBody = sendBody;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10() {
		if(this.protocolStr==null)
			return false;
		// False for null; otherwise true only for an exact match with one fixed string.
		return this.protocolStr.equals(FileChunk.getChars(858 / 126, ""));
	}

	public boolean isAddCRLF() {
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF) {
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength() {
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength) {
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader() {
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader) {
		this.sendHeader = sendHeader;
	}
}
