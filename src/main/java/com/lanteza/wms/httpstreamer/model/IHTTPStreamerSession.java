package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPStreamerSession
{
	/**
	 * Session type is unknown.
	 */
	public static final int SESSIONTYPE_UNKNOWN = 0;
	
	/**
	 * Session type live stream.
	 */
	public static final int SESSIONTYPE_LIVE = 1;
	
	/**
	 * Session type video on demand.
	 */
	public static final int SESSIONTYPE_VOD = 2;
	
	/**
	 * Session type live stream from DVR file.
	 */
	public static final int SESSIONTYPE_LIVEDVR = 3;
	
	/**
	 * Session protocol is unknown.
	 */
	public static final int SESSIONPROTOCOL_UNKNOWN = -1;
	
	/**
	 * Session protocol is Smooth Streaming.
	 */
	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
	
	/**
	 * Session protocol is HLS Streaming.
	 */
	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
	
	/**
	 * Session protocol is HDS Streaming.
	 */
	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;
	
	/**
	 * Session protocol is WebM Streaming.
	 */
	public static final int SESSIONPROTOCOL_WEBMSTREAMING = 3;
	
	/**
	 * Count of session protocols.
	 */
	public static final int SESSIONPROTOCOL_COUNT = 4;
	/**
	 * Session protocol is DVR chunk streaming.
	 */
	public static final int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 5;


	/**
	 * Returns the session id.
	 * @return Session id.
	 */
	public String getSessionId();

	public void setSessionId(String id);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	public void touch(long lastTouchMillis);

	public boolean isTimeout(long timeout);

	public Object getLock();

	public void shutdown();

	/**
	 * Specifies if the client request is being processed
	 * @return status
	 */
	public boolean isActive();

	public void setActive(boolean active);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public boolean isTimeoutSession();

	public void setTimeoutSession(boolean timeoutSession);

	public int getSessionTimeout();

	public void setSessionTimeout(int sessionTimeout);

	public boolean isValidated();
	
	public boolean checkAndSetPlayLogged();
	
	public boolean isPlayLogged();

	public void setPlayLogged(boolean playLogged);
	
	/**
	 * Adds information about the I/O performance (i.e. input bytes, input time). 
	 * @param ioPerformance IO performance object
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance);
			
	public void addIOPerformance2(IOPerformanceCounter ioPerformance);
			
	public ConnectionHolder getConnectionHolder();
	
	 /**
	 * Returns the http streamer adapter instance for the current HTTP session.
	 * @return Instance of <code>IHTTPStreamerAdapter</code>.
	 * @see com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter();

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpstreamerAdapter);
			
	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	/**
	 * Returns the session type.
	 * @return Session type.
	 * @see #SESSIONTYPE_UNKNOWN
	 * @see #SESSIONTYPE_LIVE
	 * @see #SESSIONTYPE_VOD
	 */
	public int getSessionType();
	
	/**
	 * Sets the session type to one of the predefined types.
	 * @param sessionType Session type.
	 * @see #SESSIONTYPE_UNKNOWN
	 * @see #SESSIONTYPE_LIVE
	 * @see #SESSIONTYPE_VOD
	 */
	public void setSessionType(int sessionType);

	/**
	 * Returns the id of packetizer used to generate the live stream.
	 * @return Packetizer id.
	 */
	public String getLiveStreamingPacketizer();

	/**
	 * Sets the id of packetizer used to generate the live stream.
	 * @param s Packetizer id.
	 */
	public void setLiveStreamingPacketizer(String s);

	/**
	 * Returns the IP address of the user agent that has originated the HTTP session.
	 * @return IP address.
	 */
	public String getIpAddress();

	/**
	 * Sets the IP address of the user agent that has originated the HTTP session.
	 * @param ipAddress IP address.
	 */
	public void setIpAddress(String ipAddress);

	public void updateLoggingValues();

	public void clearLoggingValues();

	public int getSessionProtocol();

	public void setSessionProtocol(int sessionProtocol); 
			
	/**
	 * Returns the IP address of the server that is handling the HTTP session.
	 * @return Server IP address.
	 */
	public String getServerIp();

	/**
	 * Sets the IP address of the server that is handling the HTTP session.
	 * @param serverIp Server IP address.
	 */
	public void setServerIp(String serverIp);

	/**
	 * Returns the TCP port of the server.
	 * @return Server TCP port.
	 */
	public int getServerPort();

	/**
	 * Sets the TCP port of the server.
	 * @param serverPort Server TCP port.
	 */
	public void setServerPort(int serverPort);

	/**
	 * Returns the user agent string specified in the header of the request.
	 * @return Content of the user agent header.
	 */
	public String getUserAgent();

	/**
	 * Sets the user agent string specified in the header of the request.
	 * @param userAgent Content of the user agent header.
	 */
	public void setUserAgent(String userAgent);

	/**
	 * Returns the URI of the HTTP request.
	 * @return HTTP request URI.
	 */
	public String getUri();

	/**
	 * Sets the URI of the HTTP request.
	 * @param s HTTP request URI.
	 */
	public void setUri(String s);

	public String getReferrer();
			
	public void setReferrer(String referrer);
			
	/**
	 * Returns the query string of the HTTP request.
	 * @return Query string.
	 */
	public String getQueryStr();

	/**
	 * Sets the query string of the HTTP request.
	 * @param s Query string.
	 */
	public void setQueryStr(String s);

	/**
	 * Sets the list of repeater streams associated with this session.
	 * @param streamList List of repeater stream names.
	 * @param clientIp IP address of the user agent.
	 * @param clientSessionId Session ID for the user agent.
	 * @param clientProtocol Protocol of the request (smooth streaming, cupertino etc.).
	 */
	public void lockRepeaterStreams(List<String> streamList, String clientIp, String clientSessionId, String clientProtocol);

	/**
	 * Reject the current HTTP session. If the session has been rejected, the transfer will not be allowed.
	 * 
	 */
	public void rejectSession();

	/**
	 * Accept the current HTTP session.
	 * 
	 */
	public void acceptSession();

	/**
	 * Returns a boolean indicating whether the current session has been accepted or rejected.
	 * @return Flag that specifies if the HTTP session has been accepted or rejected.
	 */
	public boolean isAcceptSession(); 
			
	public void setAcceptSession(boolean acceptSession); 
			
	public String getCookieStr();
	
	public void setCookieStr(String s);

	/**
	 * Returns the name of the stream associated in the current session.
	 * @see #setStreamName
	 * @return Name of the stream associated in the current session.
	 */
	public String getStreamName();

	/**
	 * Sets the name of the stream associated in the current session.
	 * @param streamName Stream name.
	 * @see #getStreamName
	 */
	public void setStreamName(String streamName);

	/**
	 * Returns the extension of the stream associated in the current session.
	 * @return Stream extension.
	 * @see #setStreamExt
	 */
	public String getStreamExt();

	/**
	 * Sets the extension of the stream associated in the current session.
	 * @param streamExt Stream extension.
	 * @see #getStreamExt
	 */
	public void setStreamExt(String streamExt);

	/**
	 * Returns the parts of the stream name.
	 * @param streamPath Stream path.
	 * @return Instance of <code>HTTPStreamerStreamNameParts</code> that stores the name parts.
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamPath);

	public boolean containsStreamNameParts(String streamPath);
			
	/**
	 * Stores the parts of the stream name.
	 * @param streamPath Stream path.
	 * @param nameParts Instance of <code>HTTPStreamerStreamNameParts</code> that stores the name parts.
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts
	 */
	public void putStreamNameParts(String streamPath, HTTPStreamerStreamNameParts nameParts);

	public long getStreamPosition();

	public void setStreamPosition(long time);

	public IOPerformanceCounter getIOPerformanceCounter();

	/**
	 * Returns information about a file.
	 * @param fileKey String that uniquely identifies a file.
	 * @return Instance of <code>HTTPStreamerFileInfo</code> that stores the file information.
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo
	 */
	public HTTPStreamerFileInfo getFileInfo(String fileKey);

	/**
	 * Stores information about a file.
	 * @param fileKey String that uniquely identifies a file.
	 * @param httpStreamerFileInfo File information.
	 */
	public void putFileInfo(String fileKey, HTTPStreamerFileInfo httpStreamerFileInfo);

	public boolean isFileInfo(String fileKey);

	/**
	 * Returns if a domain name is included in the list of validate domain for this session.
	 * @param domainStr Domain name.
	 * @return Flag that specifies if a domain name is included.
	 */
	public boolean isValidStreamDomainStr(String domainStr);

	public String validStreamDomainToString();
			
	public boolean containsStreamDomainStr(String s);
			
	public void removeStreamDomainStr(String s);
	
	public void addStreamDomainStr(String s);
			
	public void addStreamDomainStrs(List<String> s);
			
	public ElapsedTimer getElapsedTime();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	public WMSProperties getProperties();

	public String getUserQueryStr();

	public void setUserQueryStr(String userQueryStr);
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);
	
	public DvrSessionInfo getDvrSessionInfo();
	
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest);

	public Map<String,String> getHTTPHeaderMap();
	
	/**
	 * Returns the specified HTTP header string.
	 * @param name Header name passed in the original HTTP request.
	 * @return String value of the specified HTTP header.
	 */
	public String getHTTPHeader(String name);

	/**
	 * Returns the specified HTTP header as an <code>int</code>.
	 * @param name Header name passed in the original HTTP request.
	 * @return Int value of the specified HTTP header.
	 */
	public int getHTTPIntHeader(String name);
	
	public Set<String> getHTTPHeaderNames();
	
	public long getPlayStart();
	
	public void setPlayStart(long playStart);
	
	public long getPlayDuration();
	
	public void setPlayDuration(long playDuration);

	public void setUserHTTPHeader(String key, String value);
	
	public Map<String,String> getUserHTTPHeaders();

	public void addUserHTTPHeaders(IHTTPResponse httpResponse);
	
	public void doSessionRedirect(IHTTPResponse httpResponse);			

	public boolean isRedirectSession();

	public void setRedirectSession(boolean redirectSession);

	public int getRedirectSessionCode();

	public void setRedirectSessionCode(int redirectSessionCode);

	public String getRedirectSessionURL();

	public void setRedirectSessionURL(String redirectSessionURL);

	public void redirectSession(String url);
	
	public void redirectSession(String url, int responseCode);

	public byte[] getRedirectSessionBody();

	public void setRedirectSessionBody(byte[] redirectSessionBody);

	public String getRedirectSessionContentType();

	public void setRedirectSessionContentType(String redirectSessionContentType);
	
}
