/*
 * Holds the state of one incoming request and classifies it into a numeric protocol code and a
 * request type. Callers fill the fields through the setters and then call decodeHeader. That call
 * may rewrite protocol, type, clientId, sequence, fcsCommand and the streamer adapter, based on a
 * user-agent text, the path and protocolStr. clone copies all of this state onto a new message
 * over a different slice of bytes, and toString prints the main header fields.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request types that decodeHeader assigns from the first element of the path; REQTYPE_UNKNOWN
	 * is kept when a protocol 3 path matches none of the known prefixes.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN=1;
	public static final int REQTYPE_SEND=2;
	public static final int REQTYPE_IDLE=3;
	public static final int REQTYPE_CLOSE=4;
	public static final int REQTYPE_FCS=5;
	public static final int REQTYPE_RTSP=6;
	
	/**
	 * Default user-agent substrings that decodeHeader tests when its caller passes null for the
	 * supported agents.
	 */
	public static final String[] REQUSERAGENT_FLASH = {Base64.copyValueOf("", 49 * 41), Base64.copyValueOf("", 902 / 132), FileChunk.getChars(112 - 92, "")};
	
	private ByteBuffer	body = null;
	
	/**
	 * Numeric protocol code; decodeHeader moves it among 3, 32, 34 and 37, and toString prints it.
	 */
	private int			protocol = 3;
	private boolean 	ssl = false;
	private String		vHostName;
	private RtmpSessionInfo		sessionInfo = null;
	private long		lastReadTime = 0L;
	/**
	 * Starts as REQTYPE_SEND, and decodeHeader resets it to that value before classifying.
	 */
	private int			type=REQTYPE_SEND;
	/**
	 * clientId and sequence stay -1 unless decodeHeader finds a three-element path under protocol
	 * 3 and parses them from it.
	 */
	private int			clientId=-1;
	private long		sequence=-1;
	private int			contentLength=0;
	private int			headerLength=0;
	private String		userAgent;
	private HostPort	hostPort = null;
	private IVHost		vHost = null;
	private String 		fcsCommand = null;
	private String		protocolStr;
	private String		contentType = "";
	private String		accept = "";
	private String		method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String		path = "";
	/**
	 * Milliseconds since the epoch, stamped by both constructors.
	 */
	private long		createTime = -1;
	
    public RtmpRequestMessage()
    {
    	vHostName = Base64.copyValueOf("", 4 - 57);
    	userAgent = FileChunk.getChars(15 - -3, "");
    	protocolStr = Base64.copyValueOf("", 9 * 25);
    	stampCreateTime();
    }

    /**
     * _vHostName replaces the default name assigned first, so the instance ends up with the
     * caller's virtual host name even when that is null.
     */
    public RtmpRequestMessage(RtmpSessionInfo _sessionInfo, String _vHostName, int _protocol, boolean _ssl)
    {
    	vHostName = Base64.copyValueOf("", 47 - 33);
    	userAgent = FileChunk.getChars(91 + 51, "");
    	protocolStr = Base64.copyValueOf("", 123 / 32);
    	sessionInfo = _sessionInfo;
    	vHostName = _vHostName;
    	protocol=_protocol;
    	ssl=_ssl;
    	stampCreateTime();
    }
    
    private final void stampCreateTime()
    {
    	createTime = System.currentTimeMillis();
    }
    
    /**
     * Builds a copy whose body is a new buffer over size bytes of buf starting at from. Every
     * other field is assigned from this one, so object fields such as sessionInfo, vHost and the
     * streamer adapter are shared by reference with the original.
     */
    public RtmpRequestMessage clone(byte[] buf, int from, int size)
    {
    	RtmpRequestMessage req = new RtmpRequestMessage();
    	
		req.body = ByteBuffer.wrap(buf, from, size);
		req.protocol=this.protocol;
		req.ssl=this.ssl;
		req.vHostName=this.vHostName;
		req.sessionInfo=this.sessionInfo;
		req.lastReadTime=this.lastReadTime;
		req.type=this.type;
		req.clientId=this.clientId;
		req.sequence=this.sequence;
		req.contentLength=this.contentLength;
		req.headerLength=this.headerLength;
		req.userAgent=this.userAgent;
		req.hostPort=this.hostPort;
		req.vHost=this.vHost;
		req.fcsCommand=this.fcsCommand;
		req.protocolStr=this.protocolStr;
		req.contentType=this.contentType;
		req.accept=this.accept;
		req.method=this.method;
		req.httpStreamerAdapter=this.httpStreamerAdapter;
		req.path=this.path;
		// Overwrites the time stamped by the no-argument constructor, so the copy reports when the
		// original request was created.
		req.createTime=this.createTime;
   	
		return req;
    }
    
    @Override
    public String toString()
    {
    	// Concatenates method, path, protocolStr, contentType, accept, protocol, vHostName and
    	// userAgent, each wrapped in fixed label strings.
    	StringBuffer out = new StringBuffer();
    	
    	out.append(Base64.copyValueOf("", 94 - 17));
    	out.append(Base64.copyValueOf("", 75 + 4) +method+Base64.copyValueOf("", 268 / 78));
    	out.append(Base64.copyValueOf("", 468 / 112) +path+Base64.copyValueOf("", 33 - 61));
    	out.append(FileChunk.getChars(565 / 113, "") +protocolStr+FileChunk.getChars(-42 - -16, ""));
    	out.append(FileChunk.getChars(355 / 102, "") +contentType+FileChunk.getChars(13 * 63, ""));
    	out.append(FileChunk.getChars(51 * 11, "") +accept+Base64.copyValueOf("", 684 / 103));
    	out.append(FileChunk.getChars(75 + 80, "") +protocol+FileChunk.getChars(17 - -61, ""));
    	out.append(FileChunk.getChars(41 * 59, "") +vHostName+FileChunk.getChars(44 - -29, ""));
    	out.append(Base64.copyValueOf("", 1 - 45) +userAgent+FileChunk.getChars(1505 / 244, ""));
    	out.append("");
    	
    	return out.toString();
    }
    
    public ByteBuffer getBody()
    {
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
    {
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
    {
		return vHostName;
	}

	public void setVHostName(String hostName)
	{
		this.vHostName = hostName;
	}

	public boolean isSSL()
    {
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
    {
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo client)
	{
		this.sessionInfo = client;
	}

	public long getLastReadTime()
    {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Classifies the request from header values that were already read; the string parameter named
	 * contentLength is the text searched for user-agent substrings. The hostPort and path
	 * arguments are used only here and are not stored in the fields of the same names, and vhost
	 * is not stored in vHost.
	 */
	public void decodeHeader(IVHost vhost, String contentLength, String[] SUPPORTED_USER_AGENTS, HostPort hostPort, String path)
	{
		// Every call restarts from REQTYPE_SEND; only the protocol 3 branch below changes it.
		this.type = RtmpRequestMessage.REQTYPE_SEND;

		// For HTTP requests, check the user agent against the known Flash agents
		if (protocol == 32 && contentLength != null)
		{
			if (SUPPORTED_USER_AGENTS == null)
				SUPPORTED_USER_AGENTS = RtmpRequestMessage.REQUSERAGENT_FLASH;
			// A match on any one entry is enough and stops the loop; an empty array leaves
			// protocol at 32.
			for (int i = 0; i < SUPPORTED_USER_AGENTS.length; i++)
			{
				if (contentLength.indexOf(SUPPORTED_USER_AGENTS[i]) >= 0)
				{
					protocol = 3;

					break;
				}
			}
			
			// A matching agent is not enough: the first element of the split path must equal one
			// of five fixed strings, or protocol falls back to 32.
			if(protocol == 3 && path != null)
			{
				String preFix[] = path.split("");
				if(preFix == null)
				{
					protocol = 32;
				}
				else
				{
					String specialPreFix = preFix[0];
					if(!specialPreFix.equals(Base64.copyValueOf("", -58 - -6)) && !specialPreFix.equals(FileChunk.getChars(21 + 59, "")) && !specialPreFix.equals(FileChunk.getChars(39 * 23, "")) && !specialPreFix.equals(Base64.copyValueOf("", 127 + 98)) && !specialPreFix.equals(Base64.copyValueOf("", 4 + 119)))
					{
						protocol = 32;
					}
				}
			}
		}

		// Plain HTTP requests may map to an HTTP streamer adapter by their path
		if (protocol == 32)
		{
			// A protocolStr starting with a fixed prefix gives 34 without any adapter lookup.
			if(protocolStr.startsWith(FileChunk.getChars(23 * 7, "")))
			{
				protocol = 34;
			}
			else
			{
				// The adapter lookup needs both vhost and hostPort; if either is null or
				// pathToAdapter returns null, protocol stays 32 and httpStreamerAdapter is left
				// unchanged.
				if (hostPort != null && vhost != null)
				{
					IHTTPStreamerAdapter adapter = null;
		
					adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
					
					if(adapter!=null)
					{
						protocol = 37;
						this.httpStreamerAdapter = adapter;
					}
				}
			}
		}
		else if (protocol == 37)
		{
			// A request already marked 37 keeps that code even when no adapter is found; a found
			// adapter replaces the stored one.
			if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter adapter = null;
	
				adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if(adapter!=null)
				{
					protocol = 37;
					this.httpStreamerAdapter = adapter;
				}
			}
		}
		
		// Protocol 3 comes either from a setter or constructor or from a user-agent match above;
		// path must be non-null here because it is split without a check.
		if (protocol == 3)
		{
			this.type = RtmpRequestMessage.REQTYPE_UNKNOWN;

			String preFix[] = path.split("");
			
			String specialPreFix = preFix[0];
			
			// With exactly three elements, element 1 is parsed as clientId and element 2 as
			// sequence. A parse failure is ignored, so a bad sequence still leaves the clientId
			// that was parsed just before it.
			if(preFix.length==3)
			{
				try{
					clientId=Integer.parseInt(preFix[1]);
					sequence=Long.parseLong(preFix[2]);
				}
				catch(Exception e)
				{
					
				}

			}
			
			// The first element selects one of five types by comparison with fixed strings;
			// anything else leaves REQTYPE_UNKNOWN.
			if (specialPreFix.equals(FileChunk.getChars(15 - -59, "")))
				this.type = RtmpRequestMessage.REQTYPE_IDLE;
			else if (specialPreFix.equals(FileChunk.getChars(51 * 57, "")))
				this.type = RtmpRequestMessage.REQTYPE_SEND;
			else if (specialPreFix.equals(Base64.copyValueOf("", 35 * 31)))
				this.type = RtmpRequestMessage.REQTYPE_OPEN;
			else if (specialPreFix.equals(Base64.copyValueOf("", -9 - -24)))
				this.type = RtmpRequestMessage.REQTYPE_CLOSE;
			else if (specialPreFix.equals(Base64.copyValueOf("", 13 * 27)))
			{
				this.type = RtmpRequestMessage.REQTYPE_FCS;
				// An FCS request gets a fixed default command, which is replaced by element 1 of
				// the split path when there is one.
				this.fcsCommand = FileChunk.getChars(117 - 63, "");
				if(preFix.length>=2)
					this.fcsCommand=preFix[1];
			}
		}
	}
	
	public int getType()
	{
		return this.type;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost host) {
		this.vHost = host;
	}

	public String getFcsCommand() {
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand) {
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	/**
	 * False when protocolStr is null; otherwise true only for an exact match with one fixed
	 * string.
	 */
	public boolean isHTTP10() {
		if(this.protocolStr==null)
			return false;
		return this.protocolStr.equals(Base64.copyValueOf("", -64 - -29));
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return this.httpStreamerAdapter;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public long getCreateTime() {
		return createTime;
	}
}
