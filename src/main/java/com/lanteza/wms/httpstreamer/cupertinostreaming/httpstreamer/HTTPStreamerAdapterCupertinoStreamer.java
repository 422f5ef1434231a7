/*
 * Serves HTTP streaming requests that arrive as RTMP-server request messages on a MINA IoSession:
 * availability probes, playlists, encryption keys and media segments, taken from live packetizers,
 * live and DVR repeaters, DVR stores or VOD indexes. service handles type 3 messages itself, for
 * retries and idle checks, and passes every other request to serviceMsg, which picks a handler
 * from a request header and the path suffix. Each handler parses the request path into
 * application, instance and stream name, finds the application context, looks up or creates an
 * HTTP streamer session and resolves the stream name. It then answers, rejects with 403 or 404, or
 * parks the request on the connection's RtmpSessionInfo, where later type 3 messages replay it
 * until requestTimeout runs out. init must run before any request, because it installs the DVR
 * player adapter that the playlist and segment paths cast and call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class passed to WMSLoggerFactory on every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Set to true by init when the class logger has debug enabled; it gates the extra request
	 * tracing in every handler and the stdout dump of each playlist.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may wait, counted from its creation time, before service drops
	 * it and answers 404; for example, a request created at 1000 and checked at 9500 has waited
	 * 8500, which is more than 8000, so it is dropped.
	 */
	protected int     requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection that has nothing left to write and
	 * whose client asked to close on idle.
	 */
	protected int     tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before service closes a keep-alive connection with nothing queued; it is
	 * also how long a non-zero write backlog may stay unchanged before the connection is closed as
	 * stalled.
	 */
	protected int     tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default MIME types for playlists, for segments by stream mode and for keys; init may replace
	 * each one from adapter properties.
	 */
	protected String playlistMimeType = FileChunk.getChars(82 - 30, "");
	protected String videoMimeType = Base64.copyValueOf("", 51 * 3);
	protected String audioAACMimeType = FileChunk.getChars(42 - 16, "");
	protected String audioMP3MimeType = FileChunk.getChars(-2 - 21, "");
	protected String keyMimeType = Base64.copyValueOf("", 27 + 50);
    /**
     * Names of the query parameters that ask for an audio-only rendition and give a client play
     * start and duration; they are looked up in the parsed query map and are also written into
     * generated playlists.
     */
    protected String audioOnlyQueryParameter = Base64.copyValueOf("", -19 - 50);
    protected String playStartQueryParameter = Base64.copyValueOf("", 916 / 245);
    protected String playDurationQueryParameter = FileChunk.getChars(12 + 10, "");

	@Override
	public void init()
	{
		// The base initialisation runs first, so getProperties and the dvrPlayerAdapter field
		// exist before they are overwritten below.
		super.init();
		// Replaces the inherited DVR player adapter. onPlaylist and getDvrCupertinoFragments cast
		// it to DvrPlayerAdapterCupertino, so it must stay that type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
		// The adapter's own debug flag is the default, so an absent property leaves it as it was.
		boolean dvrPlayerDebug = getProperties().getPropertyBoolean(Base64.copyValueOf("", 45 - -19), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(dvrPlayerDebug);
    	
		// Each setting keeps its field initialiser as the default and changes only when the
		// property is present.
		playlistMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 88 - 32), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.getChars(13 - 52, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", -42 - 58), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.getChars(41 - 35, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.getChars(901 / 142, ""), keyMimeType);
    	// Timeouts are read as ints and compared with millisecond differences in service.
    	requestTimeout = getProperties().getPropertyInt(Base64.copyValueOf("", 71 + 122), requestTimeout);
    	tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(1411 / 212, ""), tcpTimeToLive);
    	tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.copyValueOf("", 68 - 16), tcpKeepAliveTimeout);
    	
    	// These names serve both as the query keys read from requests and as the text substituted
    	// into playlists, so one setting changes both sides together.
    	audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", 29 + 86), audioOnlyQueryParameter);
    	playStartQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(43 + 93, ""), playStartQueryParameter);
    	playDurationQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", 35 * 59), playDurationQueryParameter);
    	
    	// Debug logging can only be switched on here; a logger without debug enabled leaves the
    	// field false.
    	if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
    		debugLog = true;
	}
	
    /**
     * Returns the target chunk duration for an application instance, read from its HTTP streamer
     * properties with 10000 as the default. Two keys are read in turn and the second wins: if the
     * first holds 6000 and the second is absent, the result is 6000; if the second holds 4000, the
     * result is 4000 whatever the first holds.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance)
    {
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(37 * 57, ""), 10000);
		chunkDurationTarget = props.getPropertyInt(Base64.copyValueOf("", 1 + 104), chunkDurationTarget);
		return chunkDurationTarget;
    }
	
    @Override
    public boolean canHandle(String filePath)
    {
    	// Cuts the path before the index found, when there is one, so only the leading part
    	// reaches the base check.
    	int idx = filePath.indexOf("");
    	if (idx >= 0)
    		filePath = filePath.substring(0, idx);

    	// The base adapter makes the decision; this override only trims the path first and logs
    	// the verdict when debugging.
    	boolean handle = super.canHandle(filePath);
    	
    	if (debugLog)
    		WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(-40 - 50, "") + filePath + FileChunk.getChars(10 - -23, "") + handle);
    	
    	return handle;
    }
    
    /**
     * Type 3 messages retry a pending request or check the TCP idle timeouts; all others are served directly.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	// One timestamp is taken here and passed to every handler, so the timeout checks and
    	// session touches of one pass all use the same time.
    	long curTime = System.currentTimeMillis();
    	
		// Type 3 messages carry no new request of their own: they either replay a parked request
		// or run the idle and stall checks for the connection.
		if (request.getType() == 3)
		{
			// The per-connection info is read from a session attribute; this path and all handlers
			// use it without a null check.
			RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(9 * 9, ""));
			
	    	// The slot is taken and cleared before the replay, so a handler that still cannot
	    	// answer stores the request again, and the check below relies on that.
	    	RtmpRequestMessage httpRequest = clientInfo.getAndClearPendingRequest();
			if (httpRequest != null)
			{
				serviceMsg(curTime, session, httpRequest, response);

	    		// A request that was parked again is timed from its own creation time, not from
	    		// this retry, so repeated retries cannot keep it past requestTimeout.
	    		if (clientInfo.isPendingRequest())
	    		{
		    		long requestElap = curTime - httpRequest.getCreateTime();
		    		if (requestElap > requestTimeout)
		    		{
			    		WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", -45 - 24) + requestTimeout);

			    		// Clears the slot so later type 3 messages stop replaying the request, and
			    		// the 404 goes on this response.
			    		clientInfo.getAndClearPendingRequest();
			    		response.setResponseCode(404);
		    		}
	    		}
			}
			else
			{
				// Time since the last read or write on this connection; it is compared with the
				// TCP timeouts below.
				long lastIoElap = curTime - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				
				boolean tcpClosed = false;
				// With nothing queued, the connection is idle: the stall tracker is reset to -1,
				// and the connection closes after tcpTimeToLive if the client asked to close on
				// idle, otherwise after tcpKeepAliveTimeout.
				if (bytesToWrite <= 0)
				{
					clientInfo.setLastBytesToWriteBytes(-1);
					if (clientInfo.isCloseOnIdle())
					{
						if (lastIoElap >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (lastIoElap >= tcpKeepAliveTimeout)
						{
							session.close();
							tcpClosed = true;
						}
					}
				}
				else
				{
					// With bytes still queued, the connection counts as stalled only when the
					// queued count has not changed since it was last recorded; for example, 2048
					// bytes recorded at 0 ms and still 2048 at 6000 ms gives 6000 > 5000, so the
					// connection closes.
					long lastBytesToWriteBytes = clientInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = clientInfo.getLastBytesToWriteTimecode();
					
					// -1 means no earlier sample, so the first sample after an idle spell only
					// starts the timer.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
					{
						long elap = curTime - lastBytesToWriteTimecode;
						if (elap > tcpKeepAliveTimeout)
						{
							session.close();
							tcpClosed = true;
						}
					}
					else
					{
						// A changed backlog means data is draining, so the sample and its time
						// start over.
						clientInfo.setLastBytesToWriteBytes(bytesToWrite);
						clientInfo.setLastBytesToWriteTimecode(curTime);
					}
				}
				
				// On a connection left open, every HTTP streamer session attached to it is touched
				// with curTime.
				if (!tcpClosed)
				{
					Set<IHTTPStreamerSession> clientSessions = (Set<IHTTPStreamerSession>)(Set)clientInfo.getHTTPSession();
					for(IHTTPStreamerSession clientSession : clientSessions)
						clientSession.touch(curTime);
				}
			}
		}
		else
			serviceMsg(curTime, session, request, response);
    }

	/**
	 * Parses the request once and routes it. A recognised availability header comes first;
	 * otherwise the path suffix selects the playlist, key or media handler. A path that matches no
	 * suffix gets no status here. Any exception is logged and swallowed, so it does not propagate
	 * to service.
	 */
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	try
    	{
    		// The connection info read here receives the close-on-idle choice and is later read by
    		// service.
    		RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1496 / 231, ""));
    		String requestStr = request.getPath();
    		
    		if (debugLog)
    			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(17 - -1, "") + requestStr);
    		
            // The wrappers present the RTMP request and response through the HTTP interfaces the
            // handlers take; the handlers cast back to HTTPStreamerRequest to park the original
            // request.
            HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
            HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

    		IVHost vhost = request.getVHost();
    		String availabilityHeader = httpStreamerRequest.getHeader(Base64.copyValueOf("", -56 - 36));
    		boolean closeOnIdle = false;
    		// The close-on-idle choice is stored on every request, so the latest request decides
    		// how service treats idle time on this connection.
    		String closeOnIdleHeader = httpStreamerRequest.getHeader(Base64.copyValueOf("", 31 * 23));
    		if (closeOnIdleHeader != null && closeOnIdleHeader.equalsIgnoreCase(FileChunk.getChars(218 / 39, "")))
    			closeOnIdle = true;
    	
    		clientInfo.setCloseOnIdle(closeOnIdle);
    		
    		boolean isAvailabilityCheck = false;
	    	// A request counts as an availability probe only when this header is not blank and the
	    	// text after the separator matches a fixed value; any other value lets the request
	    	// fall through to suffix routing.
	    	if (availabilityHeader != null)
	    	{
		    	availabilityHeader = availabilityHeader.trim();
		    	if (availabilityHeader.length() > 0)
		    	{
			    	int separatorIdx = availabilityHeader.indexOf("");
			    	if (separatorIdx >= 0)
			    	{
			    		String suffixStr = availabilityHeader.substring(separatorIdx+1);
			    		if (suffixStr.equals(FileChunk.getChars(-52 - -56, "")))
			    			isAvailabilityCheck = true;
			    	}
		    	}
	    	}
	    		
    		// Cuts the path before the index found, when there is one, so the suffix tests see
    		// only the leading part.
    		int idx = requestStr.indexOf("");
    		if (idx >= 0)
    		{
    			requestStr = requestStr.substring(0,idx);
    		}
    		
			if (isAvailabilityCheck)
			{
				onCheckAvailibility(curTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (requestStr.endsWith(Base64.copyValueOf("", 21 * 47)) || requestStr.endsWith(FileChunk.getChars(-13 - -56, "")))
			{
				// Two suffixes lead to the playlist handler, one to the key handler and three to
				// the media segment handler.
				onPlaylist(curTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (requestStr.endsWith(FileChunk.getChars(53 * 55, "")))
			{
				onEncKey(curTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (requestStr.endsWith(FileChunk.getChars(19 * 45, "")) || requestStr.endsWith(FileChunk.getChars(33 * 17, "")) || requestStr.endsWith(FileChunk.getChars(101 + 61, "")))
			{
				onMediaFile(curTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 626 / 127) + e.toString());
			e.printStackTrace();
		}
	}    
    
	/**
	 * Reports whether a stream can be played, without registering a session. The stream name is
	 * resolved with a throwaway session, then the check depends on the source: file content must
	 * exist, DVR needs a stream manager and live needs a packetizer. On success a short status
	 * body chosen by source is written. A repeater source that is not ready yet parks the request;
	 * every other failure gets 404.
	 */
	public void onCheckAvailibility(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
    	// Stays false on every early exit, so the check after the try decides between parking and
    	// 404.
    	boolean gotSession = false;
    	boolean pendingRequestInitialized = false;
    	RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(436 / 107, ""));
    	checkRequest:
    	try
		{
    		// Each break checkRequest below leaves the try block at once and falls through to the
    		// gotSession check, skipping the response write. The path comes from a request header
    		// and is URL-decoded before parsing.
    		String rquestFilePath = httpRequest.getHeader(FileChunk.getChars(881 / 163, ""));
    		if (rquestFilePath != null)
    		{
    			rquestFilePath = HTTPStreamerUtils.urlDecode(rquestFilePath);
    			
        		if (debugLog)
    				WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(400 / 130, "") + rquestFilePath);
        		
				CupertinoStreamingURL streamingUrl = new CupertinoStreamingURL(rquestFilePath, true);

	    		String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
	    		String streamName = streamingUrl.getStreamName();
	    		
	    		Map queryStrMap = HTTPUtils.splitQueryStr(streamingUrl.getQueryStr());
	    		
	    		// Unlike the key and media handlers, this call and onPlaylist use the overload
	    		// with a trailing true.
	    		IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
	        
	    		if (appContext == null)
	    		{
			    	WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 29 + 37) + rquestFilePath + FileChunk.getChars(105 + 112, "") + appName + "" + appInstanceName);
	    		}
	    		else
	    		{
	    			IApplicationInstance appInstance = appContext.getAppInstance();
	    			setThreadContext(appInstance);
	    			
	    			boolean isLive = isLive(appInstance);
	    			boolean isRepeater = isRepeater(appInstance);
	    			boolean isDvrRepeater = isDvrRepeater(appInstance);
	    			long startTimeOverride = 0;
	    			
            		boolean isDvrRequest = isDvr(queryStrMap);
	    			// determineDvrId chooses the DVR id from whether DVR was asked for in the
	    			// query and whether the application is a DVR repeater.
	    			String dvrId = determineDvrId(isDvrRequest, isDvrRepeater);

	                HTTPStreamerSessionCupertino tmpHttpSession;
	                // The throwaway session is built from this request only for name resolution;
	                // it is never attached to the connection.
	                tmpHttpSession = (HTTPStreamerSessionCupertino) createPhantomSessionIfNeeded(null, httpRequest);
	                // DVR requests resolve against the DVR repeater setting and all others against
	                // the live repeater setting; a null resolved name skips the write and ends in
	                // 404.
	                HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(tmpHttpSession, appInstance, isDvrRequest ? isDvrRepeater:isRepeater, streamName);
    	    		String streamNameResolved = streamNameParts.resolvedName;    	    		
    	    		
    	    		if (streamNameResolved != null)
    	    		{
    	    			String availabilityStr;
	    	    		// Content type 2 marks file content, which is checked as a file even when
	    	    		// the application is live or the query asks for DVR.
	    	    		int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
	    	    		if (streamType == 2)
	    	    		{
	    	    			if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName))
	    	    				break checkRequest;

	    	    			availabilityStr = FileChunk.getChars(951 / 208, "");
	    	    		}
	    	    		else if (isDvrRequest)
		    			{
		    				if (isDvrRepeater)
		    				{
		    	    			// The repeat starts before the manager lookup, so a later retry
		    	    			// can find the manager once the repeat is running.
		    	    			startDvrRepeat(appContext, streamNameParts.repeaterName);
		    				}

		    	    		// ensure the dvr stream is valid, otherwise 404
		    				String streamNameDvr = streamNameResolved;
		    	    		// For this check the last argument is true only when the application
		    	    		// is not a DVR repeater.
		    	    		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameDvr, !isDvrRepeater);
		    	    		if (dvrStreamManager == null)
		    	    		{
		    	    			if (isDvrRepeater)
		    	    			{
		    	    				// A DVR repeater without a manager yet parks the request
		    	    				// instead of failing, so the type 3 retries in service can
		    	    				// answer it later.
		    	    				pendingRequestInitialized = true;
		    	    				break checkRequest;
		    	    			}

		    	    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 35 * 35), Base64.copyValueOf("", 119 - 64), rquestFilePath, streamNameDvr));
		    	    			break checkRequest;
		    	    		}

		    	    		availabilityStr = FileChunk.getChars(974 / 169, "");
		    			}
		    			else if (isLive)
	    	    		{
	    	    			MediaStreamMap streams = appInstance.getStreams();
	    	    			
	    	    			// Live follows the same pattern: start the repeat, park the request if
	    	    			// the packetizer is missing for a repeater, and answer 404 otherwise.
	    	    			if (isRepeater)
	    	    				startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
	    	        		
	    					// The packetizer is looked up by resolved name and by the adapter's
	    					// liveStreamPacketizer setting.
	    					if (streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false) == null)
	    					{
	    						if (isRepeater)
	    						{
	    							pendingRequestInitialized = true;
	    							break checkRequest;
	    						}

			    				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(-42 + 84, "") + rquestFilePath + Base64.copyValueOf("", -22 - 61) + streamNameParts.resolvedName);
			    				break checkRequest;
	    					}

	    					availabilityStr = Base64.copyValueOf("", -41 + 96);
	    				}
	    	    		else
	    	    		{
	    	    			// A request that is neither DVR nor live must name an existing file.
	    	    			if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName))
	    	    				break checkRequest;

	    	    			availabilityStr = Base64.copyValueOf("", 34 + 21);
	    	    		}

                		httpResponse.setHeader(FileChunk.getChars(73 - 42, ""), "");
                		httpResponse.setHeader(FileChunk.getChars(61 * 9, ""), "");
                		httpResponse.setHeader(Base64.copyValueOf("", 18 + 109), getHTTPDate());

                		// The body uses the platform default charset; setting gotSession true here
                		// is what stops the 404.
                		httpResponse.getOutputStream().write(availabilityStr.getBytes());
                		gotSession = true;
    	    		}
	    		}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -42 - 57) + e.toString());
			e.printStackTrace();
		}	
				
		// A failure with pendingRequestInitialized set stores the original RTMP request for
		// service to replay; every other failure answers 404.
		if (!gotSession)
		{
			if (pendingRequestInitialized)
				clientInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
    }    
	
	/**
	 * Returns the session passed in; when it is null, returns a new HTTPStreamerSessionCupertino
	 * filled from the request, if there is one, and registered nowhere. Handlers pass the result
	 * to resolveStreamName, so name resolution always gets a session, even before one is found or
	 * created.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
    {
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}	
		
		return httpSession;
    }
	
	/**
	 * Builds a session from the request, records the stream domain string it may serve, then lets
	 * the base overload complete it with the requested id.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamDomainStr);
		
		// onPlaylist compares the final session id with the requested one to tell a reused id from
		// a fresh one.
		createSession(httpSession, appInstance, sessionId);
		
		return httpSession;
	}
	
	/**
	 * Serves a playlist. A file source gets its index playlist. A new session on a live or DVR
	 * source gets a generated master playlist with one variant, plus an audio-only variant when
	 * enabled. Otherwise the live packetizer or the DVR store supplies the media playlist.
	 * Placeholders are then replaced with the host, names and query strings. Repeater sources not
	 * ready yet, DVR playlists not ready yet and empty live playlists park the request; session
	 * rejections get 403 and other failures 404.
	 */
	public void onPlaylist(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
    	// Set only once bytes or a 403 or a redirect have gone out; the final check uses it to
    	// choose between parking and 404.
    	boolean requestHandled = false;
    	boolean pendingRequestInitialized = false;
    	RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(-31 - 38, ""));
    	playlistRequest:
    	try
		{
    		// Each break playlistRequest below leaves the try at once and falls through to the
    		// requestHandled check.
    		String rquestFilePath = httpRequest.getHeader(Base64.copyValueOf("", 50 - 56));
    		if (rquestFilePath != null)
    		{
    			rquestFilePath = HTTPStreamerUtils.urlDecode(rquestFilePath);
    			
        		if (debugLog)
    				WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 43 * 59) + rquestFilePath);

				CupertinoStreamingURL streamingUrl = new CupertinoStreamingURL(rquestFilePath, true);
	    		String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
	    		String streamName = streamingUrl.getStreamName();
	    		String queryStr = streamingUrl.getQueryStr();
	    		Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);
	    		
	    		// The audio-only parameter only needs to be present; its value is never read.
	    		boolean isAudioOnlyStream = queryStrMap.containsKey(audioOnlyQueryParameter);
	    		
	    		IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

	    		if (appContext == null)
	    		{
			    	WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(30 + 117, "") + rquestFilePath + FileChunk.getChars(29 - 17, "") + appName + "" + appInstanceName);
	    		}
	    		else
	    		{
	    			HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
	    			
	    			// Host prefix for absolute playlist URLs: the configured domain is used first,
	    			// then a host taken from a request header, each preceded by the configured
	    			// protocol; with neither, the prefix is empty.
	    			String playlistHost = cupertinoAppContext.getPlaylistHostDomain();
	    			String headerHost = httpRequest.getHeader(FileChunk.getChars(367 / 71, ""));
	    			if (playlistHost != null)
	    				playlistHost = cupertinoAppContext.getPlaylistHostProtocol() + playlistHost;
	    			else if (headerHost != null)
	    				playlistHost = cupertinoAppContext.getPlaylistHostProtocol() + headerHost;
	    			else
	    				playlistHost = "";
	    			
	    			IApplicationInstance appInstance = appContext.getAppInstance();
	    			setThreadContext(appInstance);
	    			
	    			String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	    			
	    			// The session id comes from the query string; with no id, or one the vhost
	    			// does not know, a session is created below.
	    			String sessionId = parseSessionId(queryStr);
	    			
	        		HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
	        		IHTTPStreamerSession httpSession = null;
	        		if (sessionId != null)
	        			httpSession = httpContext.getSessions().getSession(sessionId);
	        		boolean isNewSession = false;
	        		boolean createNewSession = false;
	        		// isNewSession selects the master playlist branch, and createNewSession
	        		// controls the stream setup and the creation notice.
	        		if (httpSession == null)
	        		{
	        			isNewSession = true;
	        			createNewSession = true;
	        			
	        			httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
	        			// When the created session kept the requested id, the client counts as
	        			// continuing: the request takes the media playlist path instead of
	        			// building a master playlist, but the session is still set up and
	        			// announced as created.
	        			if (sessionId != null && sessionId.equals(httpSession.getSessionId()))
	        				isNewSession = false;
	        		}
	        		
	    			boolean isLive = isLive(appInstance);
	    			boolean isRepeater = isRepeater(appInstance);
	    			boolean isDvrRepeater = isDvrRepeater(appInstance);
	    			long startTimeOverride = 0;
	    			
            		boolean isDvrRequest = isDvr(queryStrMap);
	    			String dvrId = determineDvrId(isDvrRequest, isDvrRepeater);

	    			// Unlike onCheckAvailibility, name resolution here uses the real session,
	    			// which exists at this point.
	    			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, (isDvrRequest ? isDvrRepeater : isRepeater), streamName);
    	    		String streamNameResolved = streamNameParts.resolvedName;    	    		
    	    		if (streamNameResolved != null && httpSession == null)
    	    		{
		        		WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(532 / 134, "") + rquestFilePath + Base64.copyValueOf("", 902 / 148) + appName + "" + appInstanceName);
    	    		}
    	    		else if (streamNameResolved != null)
	        		{
	        			// Play start and duration default to the session's stored values, or to 0
	        			// and -1 without a session. Query values override them; a value that
	        			// Long.parseLong rejects, such as "abc", is ignored and the default stays.
	        			long clientPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
	        			long clientPlayDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
	        			
	        			String clientPlayStartStr = (String)queryStrMap.get(playStartQueryParameter);
	        			if (clientPlayStartStr != null)
	        			{
	        				try
	        				{
	        					clientPlayStart = Long.parseLong(clientPlayStartStr);
	        				}
	        				catch (Exception e)
	        				{	        					
	        				}
	        			}

	        			String clientPlayDurationStr = (String)queryStrMap.get(playDurationQueryParameter);
	        			if (clientPlayDurationStr != null)
	        			{
	        				try
	        				{
	        					clientPlayDuration = Long.parseLong(clientPlayDurationStr);
	        				}
	        				catch (Exception e)
	        				{	        					
	        				}
	        			}
	        			
	        			// Only a session created by this request gets the stream name, extension
	        			// and DVR info; a session that was found keeps what it already holds.
	        			if (createNewSession)
	        			{
	        				httpSession.setStreamExt(streamNameParts.streamExt);
	        				httpSession.setStreamName(streamNameParts.resolvedName);
	        				
	        				if (isDvrRequest)
	        				{
	        					httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
	        				}
	        			}
	        			
	        			// The session id is written into the query map, so URLs built from it lead
	        			// back to this session; a second query string leaves out the DVR
	        			// parameters.
	        			queryStrMap.put(Base64.copyValueOf("", 63 + 99), httpSession.getSessionId());
	        			String queryStrWithSession = HTTPUtils.assembleQueryStr(queryStrMap);
	        			String queryStrWithNoDvrParams = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(queryStrMap));
	        			
	    	            // Attaching the session to the connection lets service touch it during
	    	            // later idle checks.
	    	            clientInfo.addHTTPSession(httpSession);

	    	            // For repeaters on non-file content, the repeat is started and the request
	    	            // is parked until the DVR store or the live packetizer exists. This runs
	    	            // before session validation, so a waiting client is parked, not rejected.
	    	            if (isDvrRequest && isDvrRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
	        			{
	        				if (isDvrRepeater)
	        				{
	        					startDvrRepeat(appContext, streamNameParts.repeaterName);
	        				}

	        	    		// ensure the dvr stream is valid, otherwise 404
	        				String streamNameDvr = streamNameResolved;
		    	    		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameDvr, false);
		    	    		if (dvrStreamManager == null)
		    	    		{
		    	    			if (isDvrRepeater)
		    	    			{
		    	    				pendingRequestInitialized = true;
		    	    				break playlistRequest;
		    	    			}

		    	    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 5 * 33), Base64.copyValueOf("", 17 * 39), rquestFilePath, streamNameDvr));
		    	    			break playlistRequest;
		    	    		}

	    					// The DVR version is taken from the query map or the session by the
	    					// base class; the store for that version must exist before the request
	    					// can continue.
	    					String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, streamNameDvr);
			    	    		        				
		    	    		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);
		    	    		if (dvrStreamStore == null)
		    	    		{
		    	    			if (isDvrRepeater)
		    	    			{
		    	    				pendingRequestInitialized = true;
		    	    				break playlistRequest;
		    	    			}

		    	    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 55 + 86), Base64.copyValueOf("", 344 / 75), rquestFilePath, dvrVersion));
		    	    			break playlistRequest;
		    	    		}
	        			}
	        			else if(isLive && isRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
	    	    		{
	    	    			// Same wait for live repeaters: start the repeat, then park the
	    	    			// request while the packetizer for the resolved name is missing.
	    	    			MediaStreamMap streams = appInstance.getStreams();
	    	    			
	    	    			if (isRepeater)
	    	    				startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
	    	        		
	    					if (streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false) == null)
	    					{
	    						if (isRepeater)
	    						{
	    							pendingRequestInitialized = true;
	    							break playlistRequest;
	    						}

			    				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(78 + 39, "") + rquestFilePath + Base64.copyValueOf("", 9 * 21) + streamNameParts.resolvedName);
			    				break playlistRequest;
	    					}
	    				}
	    	    		
	    	    		if (httpSession != null)
	    	    		{
		    	    		// Validation runs once per session. The live packetizer is attached,
		    	    		// markSessionValid decides, and the session type is fixed from whether
		    	    		// the source is live and whether DVR was requested.
		    	    		if (!httpSession.isValidated())
		    	    		{
	        	    			httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
    			        		markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.getChars(74 + 96, ""), httpSession, httpRequest.getRemoteAddr());
    			        		httpSession.setSessionType(determineSessionType(isLive, isDvrRequest));
		    	    		}
		    	    		
	    	        		httpSession.touch(curTime);
	    	    		}

	    	    		// markSessionValid may leave the session unvalidated; such requests get
	    	    		// 403.
	    	    		if (!httpSession.isValidated())
		        		{
			        		WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(8 - 29, "") + rquestFilePath + FileChunk.getChars(9 * 49, ""));
	    	        		httpResponse.setResponseCode(403);
	    	        		requestHandled = true;
		        		}
	        			else
	        			{
	        				// The creation notice is sent only after validation, and only for a
	        				// session created by this request.
	        				if (createNewSession)
	        				{
	        					notifySessionCreate(httpSession, appInstance);
	        				}
	        				
            				// Checks run in order: a session that is not accepted gets 403, a
            				// redirect session gets the redirect response, and a stream domain
            				// outside the session's allowed set gets 403.
            				if (!httpSession.isAcceptSession())
            				{
			        			WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 31 + 73) + rquestFilePath + FileChunk.getChars(534 / 164, "") + httpSession.getSessionId() + "");
	    	        			httpResponse.setResponseCode(403);
	    	        			requestHandled = true;
            				}
            				else if (httpSession.isRedirectSession())
            				{
			        			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(56 - 37, "") + rquestFilePath + Base64.copyValueOf("", 35 * 27) + httpSession.getSessionId() + FileChunk.getChars(-4 - 48, "") + httpSession.getRedirectSessionURL());
			        			httpSession.doSessionRedirect(httpResponse);
			        			requestHandled = true;
            				}
	        				else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
	        				{
			        			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(65 + 68, "") + rquestFilePath + FileChunk.getChars(39 * 19, "") + httpSession.getSessionId() + FileChunk.getChars(50 + 33, "") + streamDomainStr + Base64.copyValueOf("", 117 - 108) + httpSession.validStreamDomainToString());
	    	        			httpResponse.setResponseCode(403);
	    	        			requestHandled = true;
	        				}
	        				else
	        				{
		        				String playlistStr = null;
		        				boolean doReplacements = false;
		        				
		        				// VOD file based playlist
			        			if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				        		{
		        					// User query text kept on the session is appended to both
		        					// query strings; the separator is added to the session string
		        					// only when that string is not empty.
		        					String clientSessionQueryStr = httpSession.getUserQueryStr();
		        					if (clientSessionQueryStr != null)
		        					{
		        						if(queryStrWithSession.length() > 0)
		        							queryStrWithSession += "";
		    	        				queryStrWithSession += clientSessionQueryStr;
		    	        				queryStrWithNoDvrParams += clientSessionQueryStr;
		        					}
		        					
    			        			HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
    			        			// A null index means the file could not be indexed, and the
    			        			// request ends in 404.
    			        			IHTTPStreamerCupertinoIndex cupertinoIndex = cupertinoSession.getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, clientPlayStart, clientPlayDuration);
    			        			if (cupertinoIndex == null)
		        						break playlistRequest;
		        					
		        					playlistStr = cupertinoIndex.getPlaylistStr(isAudioOnlyStream);
		        					
		        					// Index playlists contain placeholders, so the shared
		        					// substitution step runs on them.
		        					doReplacements = true;
		        					
		        					if (httpSession != null)
	    	    	        		{
		        						IHTTPStreamerCupertinoIndex mbrIndex = cupertinoIndex;

			        					// The raw stream names in the index all become allowed
			        					// stream domains for this session, so later segment
			        					// requests for those renditions pass the domain check.
			        					httpSession.addStreamDomainStrs(mbrIndex.getStreamNamesRaw());
			        					// Repeater sources lock the index's streams against the
			        					// live or the DVR packetizer and repeater; a DVR request
			        					// without a DVR repeater locks nothing.
			        					if (isRepeater && !isDvrRequest)
			        						httpSession.lockRepeaterStreams(mbrIndex.getStreamNames(), this.liveStreamPacketizer, this.liveStreamRepeater, appContext.getStreamTypeStr());
			        					else if (isDvrRequest && isDvrRepeater)
			        						httpSession.lockRepeaterStreams(mbrIndex.getStreamNames(), this.dvrPacketizer, this.dvrRepeater, appContext.getStreamTypeStr());
	    	    	        		}
				        		}
		        				// new master playlist
		        				else if (isNewSession)
		    	        		{
		        					// Master playlist branch, reached only for a new session on
		        					// content that is not file-based.
		        					String clientSessionQueryStr = httpSession.getUserQueryStr();
		        					if (clientSessionQueryStr != null)
		        					{
		        						if(queryStrWithSession.length() > 0)
		        							queryStrWithSession += "";
		    	        				queryStrWithSession += clientSessionQueryStr;
		    	        				queryStrWithNoDvrParams += clientSessionQueryStr;
		        					}
		        					
		        					StringBuffer playlist = null;
		        					// The master playlist's entries point back at the same
		        					// document, cut before the index found.
		        					String m3uDocName = rquestFilePath;
		        					int docIdx = m3uDocName.indexOf("");
		        					if (docIdx > 0)
		        						m3uDocName = m3uDocName.substring(0, docIdx);
		        					
		        					// All options come from the application context; default
		        					// bitrates start as the configured values and are replaced
		        					// below only when calculation is on and gives a positive
		        					// result.
		        					boolean autoCreateMultibitratePlaylist = cupertinoAppContext.isAutoCreateMultibitratePlaylist();		        					
			    	        		boolean useCalculatedVideoBitrate = cupertinoAppContext.isUseCalculatedVideoBitrate();		        					
			    	        		boolean useCalculatedAudioBitrate = cupertinoAppContext.isUseCalculatedAudioBitrate();		        					
			    	        		boolean calculatePlaylistBitrates = cupertinoAppContext.isCalculatePlaylistBitrates();		        					
			    	        		boolean calculateCodecs = cupertinoAppContext.isCalculateCodecs();		        					
			    	        		boolean calculateResolution = cupertinoAppContext.isCalculateResolution();		        					
			    	        		boolean relativePlaylistPlaylists = cupertinoAppContext.isRelativePlaylistPlaylists();		        					
			    	        		int defaultVideoBitrate = cupertinoAppContext.getDefaultVideoBitrate();		        					
			    	        		int defaultAudioBitrate = cupertinoAppContext.getDefaultAudioBitrate();	
			    	        		int calculatedAudioBitrate = defaultAudioBitrate;	
			    	        		int calculatedVideoBitrate = defaultVideoBitrate;	
			    	        		
			    	        		// Caps for calculated bitrates; a value of 0 or less means no
			    	        		// cap.
			    	        		int maxCalulatedAudioBitrate = cupertinoAppContext.getMaxCalulatedAudioBitrate();
			    	        		int maxCalulatedVideoBitrate = cupertinoAppContext.getMaxCalulatedVideoBitrate();
			    	        		
			    	        		// Percentage applied to calculated bitrates; 100 leaves them
			    	        		// unchanged.
			    	        		int calculatedBitrateAdjustmentFactor = cupertinoAppContext.getBitrateAdjustmentFactor();
			    	        		
	    	        				String resolutionStr = "";
	    	        				String codecStr = "";
	    	        				String audioCodecsStr = "";
		        					
		    	        			LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;	    	        			
		    	        			boolean isAudioOnlyRendition = false;	

		    	        			IHTTPStreamerCupertinoIndex cupertinoIndex = null;
		    	        			
			    	        		// The source is inspected only when the master playlist must
			    	        		// include an audio rendition or carry calculated bitrates;
			    	        		// otherwise the defaults and empty codec and resolution
			    	        		// strings are used.
			    	        		if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
			    	        		{
				        				if (isDvrRequest)
				        				{
				        					if (isDvrRepeater)
				        					{
				        						startDvrRepeat(appContext, streamNameParts.repeaterName);
				        					}
	
				        	    			// ensure the dvr stream is valid, otherwise 404
				        	    			String streamNameDvr = streamNameResolved;
				        	    			// Unlike the variant path, failures here only set a
				        	    			// flag or log. The pendingRequestInitialized check
				        	    			// after this block decides whether to park; a failure
				        	    			// that is only logged still produces a master playlist
				        	    			// with default values.
				        	    			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameDvr, true);
				        	    			if (dvrStreamManager == null)
				        	    			{
				        	    				if (isDvrRepeater)
				        	    				{
				        	    					pendingRequestInitialized = true;
				        	    				}
				        	    				else
				        	    				{
				        	    					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 279 / 57), FileChunk.getChars(23 * 53, ""), rquestFilePath, streamNameDvr));
				        	    				}
				        	    			}
				        	    			else
				        	    			{
				        	    				String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, streamNameDvr);
				        	    				
				        	    				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);
				        	    				if (dvrStreamStore == null)
				        	    				{
				        	    					if (isDvrRepeater)
				        	    					{
				        	    						pendingRequestInitialized = true;
				        	    					}
				        	    					else
				        	    					{
				        	    						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 10 + 41), FileChunk.getChars(-14 - 38, ""), rquestFilePath, dvrVersion));
				        	    					}
				        	    				}
				        	    				else
				        	    				{
				        	    					// A store with audio and no video makes the
				        	    					// rendition audio-only.
				        	    					isAudioOnlyRendition = ((dvrStreamStore.hasAudio() && !dvrStreamStore.hasVideo()));

				        	    					String audioCodecStr = null;
				        	    					if (dvrStreamStore.hasAudio()) 
				        	    					{
				        	    						// The codec entry is read for time 0, since
				        	    						// startTimeOverride is never changed; bitrates use
				        	    						// media type 8 for audio and 9 for video.
				        	    						Object codecInfoAudio = dvrStreamStore.getManifest().getCodecEntryForTime(startTimeOverride);
				        	    						if (codecInfoAudio != null && (codecInfoAudio instanceof DvrManifestCodecEntry))
				        	    						{
				        	    							audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecInfoAudio).getAudioCodec());
				        	    						}
				        	    						calculatedAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, startTimeOverride);
				        	    					}
				        	    					
				        	    					String videoCodecStr = null;
				        	    					String videoResolutionStr = null;
				        	    					if (dvrStreamStore.hasVideo()) 
				        	    					{
				        	    						Object codecInfoVideo = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
				        	    						if (codecInfoVideo != null && (codecInfoVideo instanceof DvrManifestCodecEntry))
				        	    						{
				        	    							MediaCodecInfoVideo videoCodecInfoVideo = ((DvrManifestCodecEntry)codecInfoVideo).getVideoCodec();
				        	    							videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfoVideo, false);
				        	    							videoResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodecInfoVideo);
				        	    						}
				        	    						calculatedVideoBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, startTimeOverride);
				        	    					}
				        	    					
				        	    					String dvrCodecStr = null;
				        	    					// Video and audio codec strings are joined with a
				        	    					// separator when both exist; otherwise whichever
				        	    					// exists is used alone. The result is then wrapped
				        	    					// as a playlist attribute.
				        	    					if (videoCodecStr != null && audioCodecStr != null)
				        	    						dvrCodecStr = videoCodecStr+FileChunk.getChars(9 * 15, "")+audioCodecStr;
				        	    					else if (videoCodecStr != null)
				        	    						dvrCodecStr = videoCodecStr;
				        	    					else if (audioCodecStr != null)
				        	    						dvrCodecStr = audioCodecStr;
				        	    					
				        	    					if (dvrCodecStr != null)
				        	    						codecStr = FileChunk.getChars(668 / 104, "")+dvrCodecStr+"";
				        	    					
				        	    					if (videoResolutionStr != null)
				        	    						resolutionStr = Base64.copyValueOf("", 1 - 24)+videoResolutionStr;
				        	    				}
				        	    			}
				        				}
				        				else if (isLive)
			    	    	    		{
			    	    	    			MediaStreamMap streams = appInstance.getStreams();
			    	    	    			
			    	    	    			if (isRepeater)
			    	    	    				startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
			    	    	        		
			    	    					// Live codecs, audio codecs, resolution and the
			    	    					// audio-only flag all come from the packetizer. A
			    	    					// missing packetizer parks repeater requests and is
			    	    					// only logged for others.
			    	    					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
			    	    					if (liveStreamPacketizer == null)
			    	    					{
			    	    	    				if (isRepeater)
				    	    	    				pendingRequestInitialized = true;
			    	    	    				else
			    	    	    					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(581 / 93, "")+rquestFilePath+FileChunk.getChars(15 * 17, "")+streamNameParts.resolvedName);
			    	    					}
			    	    					else
			    	    					{
			    	    						liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
			    	    						// The packetizer is cast to
			    	    						// LiveStreamPacketizerCupertino, so the live
			    	    						// packetizer setting must produce that type.
			    	    						isAudioOnlyRendition = liveStreamPacketizerCupertino.isAudioOnlyRendition();

			    	    						String moduleCodecStr = liveStreamPacketizerCupertino.getCodecsStr();
				    	    	        		if (moduleCodecStr != null)
				    	    	        			codecStr = Base64.copyValueOf("", 984 / 234)+moduleCodecStr+"";

				    	    	        		String moduleAudioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr();
				    	    	        		if (moduleAudioCodecsStr != null)
				    	    	        			audioCodecsStr = FileChunk.getChars(119 - 9, "")+moduleAudioCodecsStr+"";
				    	    	        		
				    	    	        		String moduleResolutionStr = liveStreamPacketizerCupertino.getResolutionStr();
				    	    	        		if (moduleResolutionStr != null)
				    	    	        			resolutionStr = FileChunk.getChars(57 * 59, "")+moduleResolutionStr;
			    	    					}
			    	    				}
			    	    	    		else
			    	    	    		{
			    	    	    			// For a non-live application without DVR, codecs and
			    	    	    			// resolution come from the session's index; a null
			    	    	    			// index leaves the defaults.
			    	    	    			HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
			    	    	    			cupertinoIndex = cupertinoSession.getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, clientPlayStart, clientPlayDuration);
			    	    	    			if (cupertinoIndex != null)
			    	    	    			{
			    	    	    				isAudioOnlyRendition = (cupertinoIndex.getAudioBitrate() > 0 && cupertinoIndex.getVideoBitrate() > 0);
			    	    	    				
			    	    	    				String moduleCodecStr = cupertinoIndex.getCodecsStr();
				    	            			if (moduleCodecStr != null)
				    	            				codecStr = Base64.copyValueOf("", 27 * 49)+moduleCodecStr+"";

				    	            			String moduleAudioCodecsStr = cupertinoIndex.getCodecsAudioStr();
				    	    	        		if (moduleAudioCodecsStr != null)
				    	    	        			audioCodecsStr = FileChunk.getChars(24 + 37, "")+moduleAudioCodecsStr+"";

				    	    	        		String moduleResolutionStr = cupertinoIndex.getResolutionStr();
				    	    	        		if (moduleResolutionStr != null)
				    	    	        			resolutionStr = FileChunk.getChars(-40 - 42, "")+moduleResolutionStr;
			    	    	    			}
			    	    	    		}			    	    	        			
			    	        		}
			    	        		
		    	        			// A repeater source that is not ready yet parks the whole
		    	        			// request, so no master playlist goes out with default values.
		    	        			if (pendingRequestInitialized)
		    	        				break playlistRequest;
		    	        					    	        					        
			    	        		// Video bandwidth comes from the live packetizer's calculated
			    	        		// bitrate, else from the DVR figure, else from index audio
			    	        		// plus video plus ID3 bitrate. For example, 1000000 with a
			    	        		// factor of 110 gives 1100000, and a cap of 800000 lowers it
			    	        		// to 800000; a zero result keeps the configured default.
			    	        		if (useCalculatedVideoBitrate)
			    	        		{
			    	        			long baseVideoBitrate = 0;
			    	        			if (liveStreamPacketizerCupertino != null)
			    	        				baseVideoBitrate = liveStreamPacketizerCupertino.getCalculatedBitrate();
			    	        			else if (isDvrRequest)
			    	        				baseVideoBitrate = calculatedVideoBitrate;
			    	        			else if (cupertinoIndex != null)
			    	        				baseVideoBitrate = cupertinoIndex.getAudioBitrate() + cupertinoIndex.getVideoBitrate() + cupertinoIndex.getID3Bitrate(false);
			    	        			
			    	        			if (baseVideoBitrate > 0)
				    	        			baseVideoBitrate = (baseVideoBitrate * calculatedBitrateAdjustmentFactor) / 100;
			    	        			
			    	        			if (baseVideoBitrate > 0)
			    	        			{
				    	        			defaultVideoBitrate = (int)baseVideoBitrate;
				    	        			if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
				    	        				defaultVideoBitrate = maxCalulatedVideoBitrate; 
			    	        			}
			    	        		}
			    	        		
			    	        		// Audio bandwidth uses the same order of sources, with index
			    	        		// audio plus its ID3 share; the factor and the cap apply the
			    	        		// same way.
			    	        		if (useCalculatedAudioBitrate)
			    	        		{
			    	        			long baseAudioBitrate = 0;
			    	        			if (liveStreamPacketizerCupertino != null)
			    	        				baseAudioBitrate = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
			    	        			else if (isDvrRequest)		    	        				
			    	        				baseAudioBitrate = calculatedAudioBitrate;
			    	        			else if (cupertinoIndex != null)
			    	        				baseAudioBitrate = cupertinoIndex.getAudioBitrate() + cupertinoIndex.getID3Bitrate(true);
			    	        				
			    	        			if (baseAudioBitrate > 0)
				    	        			baseAudioBitrate = (baseAudioBitrate * calculatedBitrateAdjustmentFactor) / 100;
			    	        			
			    	        			if (baseAudioBitrate > 0)
			    	        			{
				    	        			defaultAudioBitrate = (int)baseAudioBitrate;
				    	        			if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
				    	        				defaultAudioBitrate = maxCalulatedAudioBitrate; 
			    	        			}
			    	        		}
			    	        		
	        	        			// When these options are off, the computed attributes are
	        	        			// blanked, so no codec or resolution text reaches the
	        	        			// playlist.
	        	        			if (!calculateCodecs)
	        	        			{
	        	        				codecStr = "";
	        	        				audioCodecsStr = "";
	        	        			}
	        	        			
	        	        			if (!calculateResolution)
	        	        				resolutionStr = "";
	        	        			
	        	        			// The playlist header comes first, then one variant: an
	        	        			// attribute line with bandwidth, codecs and resolution,
	        	        			// followed by its URL carrying the session query string.
	        	        			playlist = new StringBuffer();
		        					playlist.append(Base64.copyValueOf("", 45 * 13));

		        					String streamUrl;
		        					// Relative mode uses a fixed URL; otherwise the URL is the
		        					// host prefix plus the URL-encoded document path.
		        					if (relativePlaylistPlaylists)
		        						streamUrl = Base64.copyValueOf("", -9 - -44);
		        					else
			        					streamUrl = playlistHost+""+HTTPStreamerUtils.urlEncode(m3uDocName);

		    	    	    		playlist.append(Base64.copyValueOf("", 20 - 61)+defaultVideoBitrate+codecStr+resolutionStr+"\n");
									playlist.append(streamUrl + "" + queryStrWithSession + "\n");
		    	    	    		
		    	    	    		// The audio-only entry is added only when auto-creation is on
		    	    	    		// and the source counted as audio-only; its URL adds the
		    	    	    		// audio-only parameter before the session query string.
		    	    	    		if (autoCreateMultibitratePlaylist && isAudioOnlyRendition)
					        		{			    	    	    	    		
					        			if (relativePlaylistPlaylists)
	    			        				streamUrl = FileChunk.getChars(635 / 115, "");
	    			        			else
	    		        					streamUrl = playlistHost+""+HTTPStreamerUtils.urlEncode(m3uDocName);
	    			        			
			    	    	    		playlist.append(FileChunk.getChars(100 - 83, "")+defaultAudioBitrate+audioCodecsStr+"\n");
										playlist.append(streamUrl + "" + audioOnlyQueryParameter + "" + queryStrWithSession + "\n");
					        		}
		        					
		                    		// Master playlists are complete as built, so doReplacements
		                    		// stays false for them.
		                    		playlistStr = playlist.toString();
		        				}
		        				else
		        				{
		        					// DVR file based playlist
		        					if (isDvrRequest)
		        					{
		        						// Variant playlist for DVR: start the repeat when
		        						// configured, then require the manager and the store,
		        						// parking repeater requests and answering 404 for the
		        						// rest.
		        						if (isDvrRepeater)
		        						{
		        							startDvrRepeat(appContext, streamNameParts.repeaterName);
		        						}
		
		        	    				// ensure the dvr stream is valid, otherwise 404
		        						String streamNameDvr = streamNameResolved;
			    	    				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameDvr, true);
			    	    				if (dvrStreamManager == null)
			    	    				{
			    	    					if (isDvrRepeater)
			    	    					{
			    	    						pendingRequestInitialized = true;
			    	    						break playlistRequest;
			    	    					}

					    	    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 37 + 46), FileChunk.getChars(19 + 57, ""), rquestFilePath, streamNameDvr));
			    	    					break playlistRequest;
			    	    				}
			    	    				
	        	    					String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, streamNameDvr);
	        			    	    
	    	        		    		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);
	    	        		    		if (dvrStreamStore == null)
	    	        		    		{
			    	    					if (isDvrRepeater)
			    	    					{
			    	    						pendingRequestInitialized = true;
			    	    						break playlistRequest;
			    	    					}

					    	    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 61 * 49), Base64.copyValueOf("", 35 * 45), rquestFilePath, dvrVersion));
	    	        		    			break playlistRequest;
	    	        		    		}
	    		    	    		
		    	    	    			// The DVR adapter builds the playlist request from the
		    	    	    			// query map; a playlist that is not ready parks the
		    	    	    			// request whether or not a repeater is used.
		    	    	    			DvrPlaylistRequest dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
		    	    	    			boolean isReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistReq);
		    	    	    			if (!isReady)
		    	    	    			{
		    	    	    				pendingRequestInitialized = true;
		    	    	    				break playlistRequest;
		    	    	    			}

		    	    	    			// Empty playlist bytes also park the request instead of
		    	    	    			// answering 404.
		    	    	    			byte[] playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistReq);
		    	    	    			if (ArrayUtils.isEmpty(playlistBytes))
		    	    	    			{
		    	    	    				pendingRequestInitialized = true;
		    	    	    				break playlistRequest;
		    	    	    			}
	    	        				
	    	        					playlistStr = new String(playlistBytes);
	    	        					// DVR playlists have their two query placeholders replaced
	    	        					// here, before the shared substitution below.
	    	        					playlistStr = playlistStr.replace(FileChunk.getChars(499 / 84, ""), queryStrWithNoDvrParams);
	    	        					playlistStr = playlistStr.replace(Base64.copyValueOf("", -55 - -16), queryStrWithSession);
	    	    	    			}
		    	    	    		// Live file based playlist
		        					else if (isLive)
		        					{			    	    	    			
		    	    	    			// Live variant playlist: start the repeat when configured;
		    	    	    			// a missing packetizer parks repeater requests and answers
		    	    	    			// 404 for others.
		    	    	    			MediaStreamMap streams = appInstance.getStreams();
		    	    	    			
		    	    	    			if (isRepeater)
		    	    	    				startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
		    	    	        		
		    	    					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
		    	    					if (liveStreamPacketizer == null)
		    	    					{
		    	    	    				if (isRepeater)
		    	    	    				{
		    	    	    					pendingRequestInitialized = true;
		    	    	    					break playlistRequest;
		    	    	    				}

		    	    	    				WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 29 * 45)+rquestFilePath+Base64.copyValueOf("", 1106 / 193)+streamNameParts.resolvedName);
		    	    	    				break playlistRequest;
		    	    					}
		    	    				
		    	    					// Chooses the audio-only or the full playlist text; when
		    	    					// the packetizer reports an empty playlist, the request is
		    	    					// parked even without a repeater.
		    	    					playlistStr = isAudioOnlyStream ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
		    	    					if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
		    	    					{
				    	    	    		pendingRequestInitialized = true;
		    	    						break playlistRequest;
		    	    					}
		        					}
		        					// VOD file based playlist
			        				else
				        			{
    			        				// File-index playlist for a non-live application without
    			        				// DVR on content that is not file-based.
    			        				HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
    			        				IHTTPStreamerCupertinoIndex cupertinoIndex = cupertinoSession.getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, clientPlayStart, clientPlayDuration);
    			        				if (cupertinoIndex == null)
    			        					break playlistRequest;
    			        			
    			        				playlistStr = cupertinoIndex.getPlaylistStr(isAudioOnlyStream);
				        			}

		        					// Every media playlist path sets this, so the shared
		        					// placeholder substitution runs on its text.
		        					doReplacements = true;
		        				}
		        				
		        				// A null or empty playlist is never written: repeater requests are
		        				// parked and the rest end in 404.
		        				if (playlistStr != null && playlistStr.length() > 0)
		        				{
		        					if (doReplacements)
		        					{
		        						// Placeholders become the host prefix, the URL-encoded
		        						// application, instance and stream names, both query
		        						// strings and the three configured parameter names.
		        						playlistStr = playlistStr.replace(Base64.copyValueOf("", 1117 / 209), playlistHost);
		        						playlistStr = playlistStr.replace(FileChunk.getChars(1268 / 230, ""), HTTPStreamerUtils.urlEncode(appName));
		        						playlistStr = playlistStr.replace(Base64.copyValueOf("", 1548 / 229), HTTPStreamerUtils.urlEncode(appInstanceName));
		        						playlistStr = playlistStr.replace(Base64.copyValueOf("", 27 * 63), HTTPStreamerUtils.urlEncode(streamName));
		        						playlistStr = playlistStr.replace(Base64.copyValueOf("", -38 - -40), queryStrWithNoDvrParams);
		        						playlistStr = playlistStr.replace(FileChunk.getChars(500 / 111, ""), queryStrWithSession);		        					
		        						playlistStr = playlistStr.replace(Base64.copyValueOf("", 11 + 47), ""+audioOnlyQueryParameter);
		        						playlistStr = playlistStr.replace(Base64.copyValueOf("", 25 * 59), ""+playStartQueryParameter);
		        						playlistStr = playlistStr.replace(FileChunk.getChars(40 + 60, ""), ""+playDurationQueryParameter);
		        					}
		        					
			        				if (debugLog)
				    	    			System.out.println(playlistMimeType + Base64.copyValueOf("", 33 * 63) + playlistStr);

			    		    		// User headers stored on the session are added before the
			    		    		// fixed content type and the other headers are set.
			    		    		if (httpSession != null)
	            						httpSession.addUserHTTPHeaders(httpResponse);

				    	    		httpResponse.setHeader(FileChunk.getChars(570 / 116, ""), playlistMimeType);
				    	    		httpResponse.setHeader(Base64.copyValueOf("", 21 * 5), "");
				    	    		httpResponse.setHeader(Base64.copyValueOf("", 23 * 23), getHTTPDate());
				    	    		// The body uses the platform default charset.
				    	    		byte[] responseBytes = playlistStr.getBytes();
		            			
			    	                httpResponse.getOutputStream().write(responseBytes);
			    	                requestHandled = true;
			                    	
			                    	// The session's traffic counter records body length plus
			                    	// header size as one message.
			                    	if (responseBytes != null)
			                    	{
			                    		if (httpSession != null)
		    	                		httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length+httpResponse.getHeaderSize(), 1);
			                    	}
		        				}
		        				else
		        				{
		        					if (isRepeater || isDvrRepeater)
		        					{
		        						pendingRequestInitialized = true;
		        					}
		        				}
	        				}
	        			}
	        		}
	    		}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -6 - -63) + e.toString());
			e.printStackTrace();
		}	
		
		if (!requestHandled)
		{
			if (pendingRequestInitialized)
				clientInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
    }    

	/**
	 * Serves the encryption key for a stream. It finds the session and validates it, then picks
	 * the key source: DVR builds an internal key from a fixed string, live asks the packetizer and
	 * any other source asks the index. Only key info marked internal is sent; a missing source,
	 * null or non-internal info or an inactive session gives 404, and an unvalidated or rejected
	 * session gives 403. Nothing here sets pendingRequestInitialized, so this handler never parks
	 * a request.
	 */
	public void onEncKey(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
    	boolean requestHandled = false;
    	boolean pendingRequestInitialized = false;
    	RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(85 + 123, ""));
    	keyRequest:
    	try
    	{
    		String rquestFilePath = httpRequest.getHeader(FileChunk.getChars(43 * 31, ""));
    		if (rquestFilePath != null)
    		{
    			rquestFilePath = HTTPStreamerUtils.urlDecode(rquestFilePath);
    			
    			if (debugLog)
    				WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(1 - 47, "") + rquestFilePath);
    			
				// The path is parsed the same way as in the other handlers.
				CupertinoStreamingURL streamingUrl = new CupertinoStreamingURL(rquestFilePath, true);
				if(streamingUrl != null)
				{
		    		String appName = streamingUrl.getAppName();
		    		String appInstanceName = streamingUrl.getAppInstanceName();
		    		String streamName = streamingUrl.getStreamName();
		    		
				    String queryStr = streamingUrl.getQueryStr();
				    Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				    queryStrMap.containsKey(audioOnlyQueryParameter);
		    		
				    // No session is created here; only an existing session named in the query can
				    // receive a key.
				    IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
		
		    		if (appContext == null)
		    		{
				    	WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 27 * 55) + rquestFilePath + FileChunk.getChars(89 + 118, "") + appName + "" + appInstanceName);
		    		}
		    		else
		    		{
		    			IApplicationInstance appInstance = appContext.getAppInstance();
		    			setThreadContext(appInstance);
		    			
		    			getStreamDomainStr(appInstance, streamName);
		    			
		    			boolean isLive = isLive(appInstance);
		    			boolean isRepeater = isRepeater(appInstance);
		    			boolean isDvrRepeater = isDvrRepeater(appInstance);
		    			boolean isDvrRequest = isDvr(queryStrMap);
		    			long startTimeOverride = 0;

		    			String dvrId = determineDvrId(isDvrRequest, isDvrRepeater);
		    			
		    			// The session id from the query string is the only way a key request finds
		    			// its session.
		    			String sessionId = parseSessionId(queryStr);
		    			
		        		HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
		        		IHTTPStreamerSession httpSession = null;
		        		if (sessionId != null)
		        			httpSession = httpContext.getSessions().getSession(sessionId);
		        		
		    			// When the id is unknown, name resolution runs on a throwaway session.
		    			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, (isDvrRequest ? isDvrRepeater : isRepeater), streamName);
	    	    		String streamNameResolved = streamNameParts.resolvedName;    	    		

	    	    		if (streamNameResolved != null)
		        		{
	    	    			boolean isValidSession = true;
	    	    			if (httpSession != null)
	    	    			{
		    	    			if (!httpSession.isValidated())
		    	    			{
	    	    					markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.copyValueOf("", 21 * 17), httpSession, httpRequest.getRemoteAddr());
		    	    			}
		    	        		httpSession.touch(curTime);

		        	            // An inactive session skips key delivery and ends in 404.
		        	            isValidSession = httpSession.isActive();

		        	            clientInfo.addHTTPSession(httpSession);
	    	    			}

	    	    			if (!httpSession.isValidated())
			        		{
				        		WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 7 * 7) + rquestFilePath + FileChunk.getChars(-1 - -14, ""));
		    	        		httpResponse.setResponseCode(403);
		    	        		requestHandled = true;
			        		}
		        			else if (isValidSession && httpSession != null)
		        			{
		        				// Play start and duration are parsed as in onPlaylist; here they
		        				// only matter for the index lookup.
		        				long clientPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
		        				long clientPlayDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

		        				String clientPlayStartStr = (String)queryStrMap.get(playStartQueryParameter);
		        				if (clientPlayStartStr != null)
		        				{
		        					try
		        					{
		        						clientPlayStart = Long.parseLong(clientPlayStartStr);
		        					}
		        					catch (Exception e)
		        					{
		        					}
		        				}

		        				String clientPlayDurationStr = (String)queryStrMap.get(playDurationQueryParameter);
		        				if (clientPlayDurationStr != null)
		        				{
		        					try
		        					{
		        						clientPlayDuration = Long.parseLong(clientPlayDurationStr);
		        					}
		        					catch (Exception e)
		        					{
		        					}
		        				}

		        				// The session id is put into the query map before
		        				// getOrDetermineDvrStreamVersion reads it.
		        				queryStrMap.put(FileChunk.getChars(19 * 37, ""), httpSession.getSessionId());

		        				CupertinoEncInfo encInfo = null;
		        				if (isDvrRequest)
	    	    	    		{
		    	    	    		// DVR keys need the manager and the store for the resolved
		    	    	    		// version; unlike the playlist and segment paths, no repeat is
		    	    	    		// started here.
		    	    	    		String streamNameDvr = streamNameParts.resolvedName;
		    	    	    		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameDvr, false);
		    	    	    		if (dvrStreamManager == null)
			    	    			{
		    	    	    			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(8 - -40, "") + rquestFilePath + Base64.copyValueOf("", 20 - -33) + streamNameDvr);
			    	    				break keyRequest;
			    	    			}
		    	    	    		
			    	    			// ensure the dvr stream is valid, otherwise 404
		        					String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, streamNameDvr);
		        			    	    
		    	        		    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);
		    	        		    if (dvrStreamStore == null)
		    	        		    {
		    	        		    	WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 72 - 35) + rquestFilePath + FileChunk.getChars(61 * 25, "") + dvrVersion);
		    	        		    	break keyRequest;
		    	        		    }

		    	        		    // DVR key info is built from a fixed string, whose bytes
		    	        		    // become the key, and is marked internal so it passes the
		    	        		    // check below.
		    	        		    String internalKeyStr = FileChunk.getChars(811 / 120, "");
		    	        		    encInfo = new CupertinoEncInfo(internalKeyStr, internalKeyStr.getBytes(), Base64.copyValueOf("", 51 * 35));
		    	        		    encInfo.setInternal(true);
	    	    	    		}
		    	    	    	else if (isLive)
	    	    	    		{
			    	    	    	// Live keys come from the packetizer; a missing packetizer is
			    	    	    	// logged and ends in 404.
			    	    	    	MediaStreamMap streams = appInstance.getStreams();
			    	    	    	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
		    	    				if (liveStreamPacketizer == null)
		    	    				{
		    	    					WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 59 - 23) + rquestFilePath + FileChunk.getChars(37 * 39, "") + this.liveStreamPacketizer);
		    	    					break keyRequest;
		    	    				}
		    	    				
		    	    				encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
	    	    	    		}
	    	    	    		else
	    	    	    		{
	    	    	    			// Other keys come from the session's index; a null index gives
	    	    	    			// 404.
	    	    	    			IHTTPStreamerCupertinoIndex cupertinoIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, clientPlayStart, clientPlayDuration);
	    	    	    			if (cupertinoIndex == null)
	    	    	    				break keyRequest;
	    	    	    			encInfo = cupertinoIndex.getEncInfo();
	    	    	    		}

	    	    	    		// Modules are notified before the accept and redirect checks, so
	    	    	    		// those checks read the session state as it is after the
	    	    	    		// notification.
	    	    	    		if (encInfo != null && encInfo.isInternal())
		        				{
		        					// notify mods
	        		    	        appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);
	        	            		if (!httpSession.isAcceptSession())
	        	            		{
			    	        			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(3 * 49, "") + rquestFilePath + Base64.copyValueOf("", 51 + 125));
			    	        			httpResponse.setResponseCode(403);
			    	        			requestHandled = true;
	        	            		}
	        	            		else if (httpSession.isRedirectSession())
	        	            		{
			    	        			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(61 * 51, "") + rquestFilePath + FileChunk.getChars(375 / 83, "") + httpSession.getSessionId() + FileChunk.getChars(763 / 250, "") + httpSession.getRedirectSessionURL());
			    	        			httpSession.doSessionRedirect(httpResponse);
			    	        			requestHandled = true;
	        	            		}
		        					else
		        					{		        					
		        						// A null key array leaves requestHandled false, so the
		        						// client gets 404.
		        						byte[] responseBytes = encInfo.getEncKeyBytes();
		        						if (responseBytes != null)
		        						{
		            	    	    		// notify mods
		        							appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse, responseBytes);
        		    		    		if (httpSession != null)
        		            				httpSession.addUserHTTPHeaders(httpResponse);

        		            			// Modules see the key bytes first; then user headers, the
        		            			// key MIME type and the date header are set before the
        		            			// body is written.
        		            			httpResponse.setHeader(Base64.copyValueOf("", 1158 / 198), keyMimeType);
		        				    	httpResponse.setHeader(FileChunk.getChars(-14 - 56, ""), "");
		        				    	httpResponse.setHeader(FileChunk.getChars(911 / 150, ""), getHTTPDate());

		        				    	httpResponse.getOutputStream().write(responseBytes);
		    		                	
		    		                	if (responseBytes != null)
		    		                	{
		    		                		if (httpSession != null)
			    	                			httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length+httpResponse.getHeaderSize(), 1);
		    		                	}
		    		                	
		    		                	requestHandled = true;
		        						}
		        					}
		        				}
		        			}
		        		}
    		        }
    			}
    		}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 57 * 21) + e.toString());
			e.printStackTrace();
		}		
		
		if (!requestHandled)
		{
			if (pendingRequestInitialized)
				clientInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
    }    

	/**
	 * Serves one media segment. It finds or creates the session, validates it, and checks the
	 * stream domain, acceptance and redirect state. It then takes the document name from the path
	 * and gets the chunk from the DVR store, the index or the live packetizer, chosen by session
	 * type. The chunk's blocks are written in order, with a MIME type chosen by stream mode. A
	 * missing source or chunk answers 404; nothing here parks the request.
	 */
	public void onMediaFile(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
    	boolean requestHandled = false;
    	boolean pendingRequestInitialized = false;
    	// Connection info that receives the session, so service can touch it during idle checks.
    	RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 828 / 230));
    	// Sum of the block lengths written, used by the debug log and the traffic counters.
    	int bytesCopied = 0;
    	mediaRequest:
    	try
    	{
    		String rquestFilePath = httpRequest.getHeader(Base64.copyValueOf("", 53 * 9));
    		if (rquestFilePath != null)
    		{
    			rquestFilePath = HTTPStreamerUtils.urlDecode(rquestFilePath);
    			
    			if (debugLog)
    				WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(872 / 224, "") + rquestFilePath);
    			
				CupertinoStreamingURL streamingUrl = new CupertinoStreamingURL(rquestFilePath, true);
	    		String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
	    		String streamName = streamingUrl.getStreamName();
	    		String queryStr = streamingUrl.getQueryStr();
	    		Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);
	    		// Selects the audio-only chunk variant for live and index sources.
	    		boolean isAudioOnlyStream = queryStrMap.containsKey(audioOnlyQueryParameter);
	    		
	    		IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());

	    		if (appContext == null)
	    		{
	    			WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 59 * 31) + rquestFilePath + FileChunk.getChars(45 + 24, "") + appName + "" + appInstanceName);
	    		}
	    		else
	    		{
	    			IApplicationInstance appInstance = appContext.getAppInstance();
	    			setThreadContext(appInstance);
	    			
	    			String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	    			
	    			boolean isLive = isLive(appInstance);
	    			boolean isRepeater = isRepeater(appInstance);
	    			boolean isDvrRepeater = isDvrRepeater(appInstance);
	    			
        			boolean isDvrRequest = isDvr(queryStrMap);
	    			String dvrId = determineDvrId(isDvrRequest, isDvrRepeater);
	    			
	    			String sessionId = parseSessionId(queryStr);
	    			
	        		HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
	        		IHTTPStreamerSession httpSession = null;
	        		if (sessionId != null)
	        			httpSession = httpContext.getSessions().getSession(sessionId);
	        		// A segment request without a known session id creates a session, so segments
	        		// can be served without the playlist handler having created one first.
	        		boolean createNewSession = false;
	        		if (httpSession == null)
	        		{
	        			httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
	        			createNewSession = true;
	        		}
	        		
	    			// Name resolution uses the found or created session.
	    			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, (isDvrRequest ? isDvrRepeater : isRepeater), streamName);
    	    		String streamNameResolved = streamNameParts.resolvedName;    	    		
    	    		
    	    		if (streamNameResolved != null)
	        		{
	    	    		// Only a session created here gets the stream name, extension and DVR
	    	    		// info.
	    	    		if (createNewSession)
	    	    		{
	    	    			httpSession.setStreamExt(streamNameParts.streamExt);
	    	    			httpSession.setStreamName(streamNameParts.resolvedName);
	    	    		
			    		    if (isDvrRequest)
		    				{
			    		    	httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
		    				}
	    	    		}

	    	    		// isValidSession starts true and takes isActive from the session;
	    	    		// sessionType takes any type already stored on it.
	    	    		boolean isValidSession = true;
	        			// 0 means no type stored yet; it is filled in below from isLive and
	        			// isDvrRequest.
	        			int sessionType = 0;
	    	    		if (httpSession != null)
	    	    		{
		    	    		if (!httpSession.isValidated())
		    	    		{
		    	    			markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.getChars(2 + 108, ""), httpSession, httpRequest.getRemoteAddr());
		    	    		}
		    	    		
			        		httpSession.touch(curTime);

			        		isValidSession = httpSession.isActive();
			        		sessionType = httpSession.getSessionType();
			        		
				            clientInfo.addHTTPSession(httpSession);
	    	    		}
	    	    		
	    	    		// A session that markSessionValid did not validate gets 403; a validated
	    	    		// but inactive session falls through with requestHandled false and gets
	    	    		// 404.
	    	    		if (!httpSession.isValidated())
		        		{
		    	    		WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(120 + 39, "") + rquestFilePath + FileChunk.getChars(45 * 23, ""));
		    	    		httpResponse.setResponseCode(403);
		    	    		requestHandled = true;
		        		}
		        		else
		        		{
		        			if (createNewSession)
		        			{
		        				notifySessionCreate(httpSession, appInstance);
		        			}
		        			
		    	    		// A stream domain the session may not serve gets 403 even when the
		    	    		// session is inactive, because this check comes before the active
		    	    		// check.
		    	    		if (!httpSession.isValidStreamDomainStr(streamDomainStr))
		    	    		{
		    	    			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(31 * 39, "") + rquestFilePath + Base64.copyValueOf("", 110 - 43) + streamDomainStr + Base64.copyValueOf("", 481 / 152) + httpSession.validStreamDomainToString());
				        		httpResponse.setResponseCode(403);
				        		requestHandled = true;
		    	    		}
		        			else if (isValidSession)
		        			{
		        				if (httpSession != null && !httpSession.isAcceptSession())
		        				{
				        			WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 79 - 72) + rquestFilePath + FileChunk.getChars(-11 - -55, ""));
				        			httpResponse.setResponseCode(403);
				        			requestHandled = true;
		        				}
		        				else if (httpSession.isRedirectSession())
		        				{
				        			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(-14 - 37, "") + rquestFilePath + Base64.copyValueOf("", 275 / 53) + httpSession.getSessionId() + FileChunk.getChars(272 / 65, "") + httpSession.getRedirectSessionURL());
				        			httpSession.doSessionRedirect(httpResponse);
				        			requestHandled = true;
		        				}
				        		else
				        		{
					    			// The document name is the text after the last separator, cut
					    			// before any further index found; with no separator the
					    			// request ends in 404.
					    			int idx = rquestFilePath.lastIndexOf("");
					    			if (idx >= 0)
					    			{
					    				String docName = rquestFilePath.substring(idx+1);
					    				idx = docName.indexOf("");
					    				if (idx >= 0)
					    					docName = docName.substring(0, idx);
	
				    		        	// A type stored on the session takes precedence; a session
				    		        	// without one uses the type derived from this request.
				    		        	if (sessionType == 0)
					        				sessionType = determineSessionType(isLive, isDvrRequest);
	
				    		        	long clientPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
					        			long clientPlayDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
					        			
					        			String clientPlayStartStr = (String)queryStrMap.get(playStartQueryParameter);
					        			if (clientPlayStartStr != null)
					        			{
					        				try
					        				{
					        					clientPlayStart = Long.parseLong(clientPlayStartStr);
					        				}
					        				catch (Exception e)
					        				{	        					
					        				}
					        			}
	
					        			String clientPlayDurationStr = (String)queryStrMap.get(playDurationQueryParameter);
					        			if (clientPlayDurationStr != null)
					        			{
					        				try
					        				{
					        					clientPlayDuration = Long.parseLong(clientPlayDurationStr);
					        				}
					        				catch (Exception e)
					        				{	        					
					        				}
					        			}
	
						        		LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;

						        		// session type 3: DVR, 2: VOD, otherwise live
						        		if (sessionType == 3)
						        		{
						        			// DVR segments start the repeat when configured but do
						        			// not wait for it: a missing manager or store is
						        			// logged and ends in 404.
						        			if (isDvrRepeater)
				        					{
						        				startDvrRepeat(appContext, streamNameParts.repeaterName);
				        					}
						        			
						        			String streamNameDvr = streamNameResolved;
						        			// Unlike the master playlist path, the last argument
						        			// here is false.
						        			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameDvr, false);
						        			if (dvrStreamManager == null)
						        			{
						    		    		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(59 * 43, ""), Base64.copyValueOf("", 55 * 53), rquestFilePath, streamNameDvr));
							    				break mediaRequest;
						        			}
						        			
						        			String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, streamNameDvr);
						            	    
						            	    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);
						            	    if (dvrStreamStore == null)
						            	    {
			    		    		    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 65 - 53), FileChunk.getChars(91 - 64, ""), rquestFilePath, dvrVersion));
							    				break mediaRequest;
						            	    }
						            	    
						            	    // The chunk number comes from the document name; see
						            	    // getDvrCupertinoFragments.
						            	    cupertinoChunk = getDvrCupertinoFragments(appContext, dvrStreamStore, docName);
						        		}
						        		else if (sessionType == 2)
						        		{
							    			// For type 2 the chunk comes from the session's index,
							    			// fetched by document name with the audio-only choice
							    			// applied.
							    			HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
						        			IHTTPStreamerCupertinoIndex cupertinoIndex = cupertinoSession == null ? null : cupertinoSession.getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, clientPlayStart, clientPlayDuration);
				        					if (cupertinoIndex == null)
							    			{
							    				break mediaRequest;
							    			}
						        			
				        					cupertinoChunk = cupertinoIndex.getChunk(docName, isAudioOnlyStream);
						        			
				                			cupertinoSession.logVODChunk(cupertinoChunk);
						        		}
						        		else
						        		{
					    	    	    	// Live segments are fetched by document name from the
					    	    	    	// packetizer found for the resolved stream.
					    	    	    	MediaStreamMap streams = appInstance.getStreams();
					    	    			
					    	    			if (isRepeater)
					    	    				startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
					    	        		
					    					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
					    					if (liveStreamPacketizer == null)
					    					{
						    					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(738 / 206, "") + rquestFilePath + Base64.copyValueOf("", 59 * 5) + streamNameParts.resolvedName);
							    				break mediaRequest;
					    					}
							        		
					    					// The packetizer is cast to
					    					// LiveStreamPacketizerCupertino; the chunk is logged
					    					// on the session before the null check below.
					    					cupertinoChunk = isAudioOnlyStream ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(docName) : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(docName);
					    					
				    	                	HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
					            			cupertinoSession.logLiveChunk(cupertinoChunk);
						        		}
						        		
						        		// A chunk that is not found leaves requestHandled false,
						        		// so the client gets 404.
						        		if (cupertinoChunk != null)
						        		{
		    		    	            	// The play event is logged only when
		    		    	            	// checkAndSetPlayLogged returns false.
		    		    	            	if (!httpSession.checkAndSetPlayLogged())
		    		    	                {
		    		    	                	WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.getChars(154 / 33, ""), "", 200, httpSession.getStreamName());
		    		    	                }

		    			        			// Stream mode 2 selects the MP3 type and mode 3 the
		    			        			// AAC type; every other mode keeps the video type.
		    			        			String sessMediaType = videoMimeType;
		        					    	switch(cupertinoChunk.getStreamMode())
		        					 		{
		        					 			case 2 :
		        					 				sessMediaType = audioMP3MimeType;
		        									break;
		        					 			case 3 :
		        					 				sessMediaType = audioAACMimeType;
		        									break;
		        					 			default :
		        					 				break;
		        					 		}
	
		    		    		    		if (httpSession != null)
		    		            				httpSession.addUserHTTPHeaders(httpResponse);
		
		    		            			httpResponse.setHeader(FileChunk.getChars(619 / 122, ""), sessMediaType);
				        					// This header takes one of two fixed values, depending
				        					// on cupertinoChunk.isCacheable().
				        					httpResponse.setHeader(Base64.copyValueOf("", 11 * 31), cupertinoChunk.isCacheable() ? FileChunk.getChars(34 + 19, "") : FileChunk.getChars(-62 - 18, ""));
				        					httpResponse.setHeader(FileChunk.getChars(106 + 52, ""), getHTTPDate());
				        					
				                            // When the output stream implements
				                            // IFasterByteArrayWriteReference, each block goes
				                            // through its write method with the extra true
				                            // argument; otherwise a plain OutputStream write of
				                            // the same range is used.
				                            OutputStream response = httpResponse.getOutputStream();
				                            IFasterByteArrayWriteReference writeReference = null;
				                            if (response instanceof IFasterByteArrayWriteReference)
				                            	writeReference = (IFasterByteArrayWriteReference)response;
				                            
				                            for (LiveStreamingCupertinoBlock block : cupertinoChunk.getBlockList())
					                		{
				                            	if (writeReference != null)
				                            		writeReference.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
				                            	else
				                            		response.write(block.getBuffer(), block.getOffset(), block.getLen());
					                			// For example, blocks of 1000 and 500 bytes give a
					                			// total of 1500.
					                			bytesCopied += block.getLen();
					                		}
				                            
			    	                		if (debugLog)
			    	    	    				WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 121 - 119) + bytesCopied);
			                    		    
			    	                		// The stream counter records body bytes only, while
			    	                		// the session counter records body plus header size;
			    	                		// each counts one message.
			    	                		if (httpSession != null)
			    	                		{
				                    			IMediaStream stream = httpSession.getStream();
				                    			if (stream != null)
				                    				stream.getMediaIOPerformance().incrementMessagesOut(bytesCopied, 1);
		    	                				
			    	                			httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesCopied+httpResponse.getHeaderSize(), 1);
			    	                		}

			    	                		requestHandled = true;
						        		}
				        			}
					    		}
	        		        }
	    			}
    		    }
    		}
    	}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-32 - -38, "") + e.toString());
			e.printStackTrace();
		}		

		if (!requestHandled)
		{
			if (pendingRequestInitialized)
				clientInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
    }
	
	/**
	 * Builds a segment from a DVR store, using the chunk index encoded in the file name. Manifest
	 * entries and chunks for that index are fetched only for the tracks the store has, and the
	 * others stay null. The DVR adapter then converts them into one chunk. A null store returns
	 * null; what happens with an index that does not exist is left to the store and the adapter.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String chunkFilename)
	{
		// The file name is mapped to a chunk index by a shared utility, so names must follow the
		// format that utility expects.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioManifestEntry = null;

		if (dvrStreamStore != null)
		{
			// media type 9: video, 8: audio
			if (dvrStreamStore.hasVideo())
			{
				videoManifestEntry = dvrStreamStore.getDvrEntryByIndex(9, chunkIndex);
				videoDvrChunk = dvrStreamStore.getDvrChunkByIndex(9, chunkIndex);
			}
			
			if (dvrStreamStore.hasAudio())
			{
				audioManifestEntry = dvrStreamStore.getDvrEntryByIndex(8, chunkIndex);
				audioDvrChunk = dvrStreamStore.getDvrChunkByIndex(8, chunkIndex);
			}
			
			// The adapter is cast to DvrPlayerAdapterCupertino, as installed in init, and its
			// result is cast to LiveStreamPacketizerCupertinoChunk.
			return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, dvrStreamStore.getDvrManager(), videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk);
		}
		// With a null store the result is null, and onMediaFile then answers 404.
		return null;
	}
}
