/*
 * Serves Smooth Streaming-style HTTP requests that arrive on the server's MINA sessions. service
 * handles most requests at once through serviceMsg, which picks a handler by path suffix:
 * manifest, media fragment or client access policy. For type-3 requests, service instead retries
 * the request parked on the connection's RtmpSessionInfo and closes idle or stalled connections.
 * onManifest checks that live, DVR or playlist content is ready, creates and validates an HTTP
 * streamer session, and writes a playlist text; onISMVData finds that session by the id parsed
 * from the fragment URL and writes media bytes from a VOD index, a live packetizer or a DVR store.
 * When content is not yet available, either handler parks the request as pending instead of
 * answering 404, and service answers 404 once a retried request has waited longer than
 * requestTimeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter state is split between configuration fields filled by init, the cached client access
 * policy text, and per-connection data kept in the RtmpSessionInfo attribute of each IoSession.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	private final static Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static switch shared by every instance; when set, canHandle logs its result and the handlers
	 * print request paths, playlists and fragment sizes to the console.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
	 * file again; text read at time 1000 is reused until a request arrives later than 6000.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Path of the policy file; it may hold variables that getClientAccessPolicyFile expands once,
	 * using the virtual host's name and home path.
	 */
	protected String clientAccessPolicyPath = FileChunk.getChars(753 / 207, "");
	/**
	 * Set once expansion has happened, so later calls reuse the already expanded path.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt on an existing policy file; -1 until the first one.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text; null or empty makes onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Milliseconds a parked request may wait; service compares it with the age of the retried
	 * request.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which service closes a connection that is flagged close-on-idle and
	 * has nothing queued to write.
	 */
	protected int tcpTimeToLive=500;
	/**
	 * Idle milliseconds for all other connections with nothing queued; also the longest time a
	 * non-empty write queue may keep the same size before service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Per-session record of fragment requests not yet answered, printed by dumpDebugRequests; when
	 * null, onISMVData does no tracking. Every access is synchronized on the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Background thread that prints the debug map once a second; the constructor starts it only
	 * when debugSessions is non-null.
	 */
	private DebugThread debugThread = null;
	
	/**
	 * Name of the query parameter that overrides the session's play start; onManifest also
	 * substitutes this name into playlist templates.
	 */
	protected String playStartQueryParameter = Base64.copyValueOf("", 596 / 146);
	/**
	 * Name of the query parameter that overrides the session's play duration; also substituted
	 * into playlist templates by onManifest.
	 */
	protected String playDurationQueryParameter = Base64.copyValueOf("", 386 / 69);

	protected int smoothPlayReadyH264ClearSize = 0x05;
	
	public HTTPStreamerAdapterSmoothStreamer()
	{
		super();

		if (debugSessions != null)
		{
			debugThread.start();
		}

	}

	@Override
	public void init()
	{
		// super.init runs first so that getProperties and super.properties are populated before
		// any override is read here.
		super.init();
		
		// The DVR player adapter is installed before its debug flag is read, since that flag
		// serves as the property default on the next line.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		boolean dvrUseJSONAtoms = getProperties().getPropertyBoolean(Base64.copyValueOf("", 867 / 165), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(dvrUseJSONAtoms);
		
		// Only the raw path is stored here; variable expansion waits until
		// getClientAccessPolicyFile, when the virtual host is known.
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.copyValueOf("", 75 + 88), clientAccessPolicyPath);

		// Each remaining property falls back to the field's current value, so an absent property
		// keeps the defaults declared above.
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(62 - 60, ""), requestTimeout);
		
		tcpTimeToLive = getProperties().getPropertyInt(Base64.copyValueOf("", 55 * 41), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(45 * 37, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(49 - 34, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", 49 * 5), playDurationQueryParameter);
	}

	@Override
	public boolean canHandle(String uri)
	{
		// Everything from the first occurrence of the separator onward is dropped, and the base
		// class decides on the remaining prefix.
		int qpidx = uri.indexOf("");
		if (qpidx >= 0)
			uri = uri.substring(0, qpidx);
		boolean rc = super.canHandle(uri);
		if (doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(40 - -16, "")+uri+Base64.copyValueOf("", 41 - 9)+rc);
		return rc;
	}

	/**
	 * Runs forever once started, calling dumpDebugRequests every second; an exception is printed
	 * and the loop goes on, so one failed dump does not stop later ones.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer server;
		
		@Override
		public void run()
		{
			System.out.println(FileChunk.getChars(43 * 61, ""));
			while(true)
			{
				try {
					server.dumpDebugRequests();
					Thread.sleep(1000);
				} catch (Exception e) {
					System.out.println(FileChunk.getChars(31 + 125, "")+e.toString());
				}
			}
		}
		
	}
	
	/**
	 * Collects one line per outstanding debug request, naming session, start timecode and fragment
	 * type, while holding the map lock. Printing happens only after the lock is released, so
	 * console output is not done under the lock that onISMVData also takes.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.getChars(53 * 27, ""));
		
		synchronized(debugSessions)
		{
			for(String sessionId : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				// A null session entry is skipped.
				if (debugSession == null)
					continue;
				
				for(String startTimecode : debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(startTimecode);
					sb.append(FileChunk.getChars(1015 / 170, "")+sessionId+""+startTimecode+""+debugRequest.fragmentType+"\n");
				}
			}
		}

		if (sb.length() > 0)
			System.out.println(sb.toString());
	}
	
	
	/**
	 * Requests of type 3 carry no new work. They retry the request parked on this connection, or,
	 * when nothing is parked, run idle and write-stall housekeeping. Every other type is served at
	 * once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long curTime = System.currentTimeMillis();
		if (request.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(3 * 57, ""));
			
			// The pending request is removed before it is retried, so serviceMsg either answers it
			// or parks it again; isPendingRequest afterwards tells which.
			RtmpRequestMessage reqFrame = sessionInfo.getAndClearPendingRequest();
			if (reqFrame != null)
			{
				serviceMsg(curTime, session, reqFrame, response);
				
				if (sessionInfo.isPendingRequest())
				{
					// Age is measured from the retried request's create time: created at 1000 and
					// still parked at 13500 gives 12500 > 12000, so it is dropped and answered
					// with 404.
					if (curTime - reqFrame.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 45 * 33)+requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				long idleTime = curTime - session.getLastIoTime();
				long pendingWriteBytes = session.getScheduledWriteBytes();
				boolean isClosing = false;

				// With nothing queued, stall tracking is reset to -1. A close-on-idle connection
				// closes after tcpTimeToLive (500 ms by default); any other closes after
				// tcpKeepAliveTimeout (5000 ms).
				if (pendingWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
							session.close();
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						isClosing = true;
					}
				}
				else
				{
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					// The same queued byte count seen again means the write queue made no
					// progress. Once it has stayed unchanged for more than tcpKeepAliveTimeout
					// since it was first recorded, the connection is closed: 4096 bytes recorded
					// at 0 and still 4096 at 5001 closes it.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == pendingWriteBytes)
					{
						long writeTimeout = curTime - lastBytesToWriteTimecode;
						if (writeTimeout > tcpKeepAliveTimeout)
						{
							session.close();
							isClosing = true;
						}
					}
					else
					{
						// A new or changed queue size restarts the stall timer from now.
						sessionInfo.setLastBytesToWriteBytes(pendingWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(curTime);
					}
				}
				
				// While the connection stays open, every HTTP streamer session served over it is
				// touched with the current time.
				if (!isClosing)
				{
					Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(curTime);
				}
			}
		}
		else
			serviceMsg(curTime, session, request, response);
	}
	
	/**
	 * Prepares a request for one of the three handlers. It strips the path at the separator, wraps
	 * request and response, and sets the connection's close-on-idle flag from a header, then
	 * dispatches on the path suffix. A path matching no suffix reaches no handler and gets no
	 * response code from this method; any exception is logged and not rethrown.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
    	try
    	{	
    		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 43 - -8));
    		   	    
    		String path = request.getPath();
    		int qpidx = path.indexOf("");
    		if (qpidx >= 0)
    			path = path.substring(0, qpidx);
    		HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
    		HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();

			String connection = httpStreamerRequest.getHeader(Base64.copyValueOf("", 47 * 39));
			// The flag is recomputed for every request, so a later request without the matching
			// header value clears it; service reads it to choose the idle limit.
			boolean closeOnIdle = false;
			if (connection != null && connection.equalsIgnoreCase(Base64.copyValueOf("", 23 * 39)))
				closeOnIdle = true;
			
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
    		// Suffixes are tested in order and the first match wins; the second branch accepts
    		// either of two suffixes.
    		if (path.endsWith(FileChunk.getChars(15 * 59, "")))
    		{
    			onManifest(now, session, vhost, httpStreamerRequest, httpStreamerResponse);
    		}
    		else if (path.endsWith(FileChunk.getChars(25 * 63, "")) || path.endsWith(FileChunk.getChars(51 * 35, "")))
    		{
    			onISMVData(now, session, vhost, httpStreamerRequest, httpStreamerResponse);
    		}
			else if (path.endsWith(FileChunk.getChars(96 + 104, "")))
			{
    			onClientAccessPolicy(now, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}

		} 
    	catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(50 + 66, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Expands the path variables once, with the virtual host's name and home path, and returns a
	 * File for the result. Until super.vhost is set, the raw path is used and expansion is tried
	 * again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(FileChunk.getChars(977 / 220, ""), super.vhost.getName());
			vars.put(FileChunk.getChars(56 - -12, ""),super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, vars);
			clientAccessPolicyResolved = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file's contents from a cache. The file is re-read when nothing is cached
	 * or the cache is older than CLIENTACCESSPOLICY_READ_FREQUENCY. A non-empty cached text is
	 * written with three fixed headers; null or empty text gives 404.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try 
		{
			if (clientAccessPolicyStr == null || now - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File caFile = getClientAccessPolicyFile();
				
				// When the file is missing, the previously cached text stays in use and no
				// timestamp is recorded, so the next request checks the file again.
				if (caFile.exists())
				{
					BufferedReader br=null;
					try
					{
						StringBuffer sb = new StringBuffer();
						String str;
						
						br = new BufferedReader(new FileReader(caFile));
						while ((str = br.readLine()) != null)
						{
					    		// Lines are rejoined with a newline after each, so the served text
					    		// ends with a newline even when the file's last line has none.
					    		sb.append(str + "\n");
						}
				
						// Only a complete read replaces the cache; a read error is swallowed and
						// leaves the earlier text in place.
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e) {}
					finally
					{
						if (br != null)
							try{ br.close(); }catch (Exception e) {}
					}

					// The timestamp is updated even when the read failed, which delays the next
					// attempt by the full interval.
					lastClientAccessPolicyRead = now;
				}
			}

			boolean foundCA = true;
			if (clientAccessPolicyStr == null)
				foundCA = false;
			else if (clientAccessPolicyStr.length() == 0)
				foundCA = false;
			
			try
			{
				if (foundCA)
				{
					httpResponse.setHeader(Base64.copyValueOf("", 4 - -50), "");
					httpResponse.setHeader(FileChunk.getChars(1 - -41, ""), "");
					httpResponse.setHeader(FileChunk.getChars(597 / 123, ""), "");
					// getBytes encodes with the platform default charset.
					httpResponse.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 55 - 20)+e.toString());
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 55 * 37)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Gives resolveStreamName a session to work with: the given one or, when it is null, a new
	 * HTTPStreamerSessionSmoothStreamer filled from the request. The new session is not passed to
	 * createSession.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession,IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession retSession = httpSession;
		if (retSession == null)
		{
			retSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest!=null)
				retSession.extractHTTPRequestInfo(httpRequest);
		}
		return retSession;
	}

	/**
	 * Builds a session from the request, records the stream domain string, then hands the session
	 * and id to the base-class createSession overload. onManifest passes a null id; onISMVData
	 * passes the id parsed from the URL.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest,IApplicationInstance appInstance,String sessionId,String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance,sessionId);
		return httpSession;
	}	

	
	/**
	 * Answers a playlist request in three stages inside the labeled block. First comes a readiness
	 * check for the requested mode (DVR or live, single stream or playlist file), then creation
	 * and validation of a new HTTP streamer session, then building the playlist text for VOD, DVR
	 * or live. Leaving the block early with break manifest skips writing, and the code after the
	 * block parks the request if pendingFile is set or answers 404 if no response was produced.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean foundfile = false;
		boolean pendingFile = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(120 + 76, ""));
		
		manifest:
		try 
		{
			// The request's path is read from a header of the request, URL-decoded, then split
			// into application, instance, stream name and query.
			String ismpath = httpRequest.getHeader(FileChunk.getChars(73 + 8, ""));
			if (ismpath != null)
			{
				ismpath = HTTPStreamerUtils.urlDecode(ismpath);
				
				if (doDebug)
					System.out.println(Base64.copyValueOf("", 52 - 53)+ismpath);
				
				SmoothStreamingURL ismSmoothStreamingURL = new SmoothStreamingURL(ismpath, true);
				String appName = ismSmoothStreamingURL.getAppName();
				String appInstanceName = ismSmoothStreamingURL.getAppInstanceName();
				String streamName = ismSmoothStreamingURL.getStreamName();
				String queryStr = ismSmoothStreamingURL.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
		        IHTTPStreamerApplicationContext ismappctx = getHTTPStreamerAppContext(vhost,appName, appInstanceName,getAdapterName(),true);
				// With no matching application context, only a warning is logged and the request
				// ends in 404.
				if (ismappctx == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(81 - 64, "")+ismpath+FileChunk.getChars(13 * 25, "")+appName+""+appInstanceName);
				else
				{
					// Null when the context is not the smooth-specific type; the live minimum
					// playlist duration then falls back to 20000.
					HTTPStreamerApplicationContextSmoothStreamer ismHttpStreamerApplicationContext = (ismappctx instanceof HTTPStreamerApplicationContextSmoothStreamer)?(HTTPStreamerApplicationContextSmoothStreamer)ismappctx:null;
					
					IApplicationInstance ismAppInstance = ismappctx.getAppInstance();
					
					// setThreadContext runs before any stream lookup for the application instance.
					setThreadContext(ismAppInstance);
					
					String streamDomainStr = getStreamDomainStr(ismAppInstance,streamName);
					boolean live = isLive(ismAppInstance);
					boolean repeater = isRepeater(ismAppInstance);
					boolean dvrRepeater = isDvrRepeater(ismAppInstance);
					// Live and repeater modes come from the application instance; DVR mode comes
					// from this request's query parameters.
					boolean dvr = isDvr(queryStrMap);
	
					// Filled by determineDvrStreamVersion for each stream checked, and later
					// stored in the new session's DvrSessionInfo together with dvrPlaylistRequest.
					Map<String, String> dvrStreamVersionMapRequest = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					
					String dvrId = determineDvrId(dvr, dvrRepeater);
					
					// Name resolution uses a throwaway session from createPhantomSessionIfNeeded,
					// with the DVR repeater flag in DVR mode and the live repeater flag otherwise.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), ismAppInstance, dvr?dvrRepeater:repeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isStreamRecorded = false;
						if (dvr)
						{
							// A media reader content type of 2 makes the stream name a playlist
							// file, parsed into per-bitrate entries that each name their own
							// stream; any other type is handled as a single stream.
							isStreamRecorded = ismAppInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
							if (isStreamRecorded)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(ismappctx, streamNameParts.resolvedName, streamNameParts.streamExt,createPhantomSessionIfNeeded(null,httpRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 62 - -44)+ismpath);
									break manifest;
								}
								
								// Every entry is checked before giving up, so each one can start
								// its DVR repeat and log its own warning. A missing manager or
								// store marks the playlist as skipped, and with a DVR repeater
								// also as pending. An entry whose name does not resolve ends the
								// loop without marking it skipped.
								boolean skipPlaylist=false;
								Iterator<String> lit = livePlaylist.getBitrates().iterator();
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								while(lit.hasNext())
								{
									String bitrate = lit.next();
									SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater, livePlaylistEntry.getStreamName());
									if (streamNamePartsEntry.resolvedName == null)
										break;
									
									if (dvrRepeater)
										startDvrRepeat(ismappctx, streamNamePartsEntry.repeaterName);
				
									String streamNamePlaylist = streamNamePartsEntry.resolvedName;
									
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(ismAppInstance, dvrId, streamNamePlaylist, true);
									if (streamManager == null)
									{
										if (dvrRepeater)
											pendingFile = true;
										else
				                            WMSLoggerFactory.getLogger(loggerClass).warn(
				                                    String.format(FileChunk.getChars(-63 - 20, ""), FileChunk.getChars(3 + 92, ""), ismpath, streamNamePlaylist));
										skipPlaylist = true;
										continue;
									}
					
									String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMapRequest, streamManager, queryStrMap, streamNamePlaylist);
			
									IDvrStreamStore streamStorePlaylist = streamManager.getStreamStore(dvrStreamVersion);
									if (streamStorePlaylist == null)
									{
										if (dvrRepeater)
											pendingFile = true;
										else
				                            WMSLoggerFactory.getLogger(loggerClass).warn(
				                                    String.format(FileChunk.getChars(49 * 15, ""), Base64.copyValueOf("", 531 / 165), ismpath, dvrStreamVersion));
										skipPlaylist = true;
										continue;
									}
									dvrStreamStores.add(streamStorePlaylist);
								}
								
								if (skipPlaylist)
									break manifest;

								// One playlist request is built from all collected stores, then
								// each store must be ready for it; the first store that is not
								// makes the request pending.
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(ismappctx, dvrStreamStores, queryStrMap);

								for(IDvrStreamStore streamStorePlaylist : dvrStreamStores)
								{
				                    boolean ready = super.dvrPlayerAdapter.isPlaylistReady(streamStorePlaylist, dvrPlaylistRequest);
				                    if (!ready)
				                    {
				                        pendingFile = true;
				                        skipPlaylist = true;
				                        break;
				                    }
								}
								
								if (skipPlaylist)
									break manifest;
							}
							else
							{
								// Single-stream DVR runs the same checks for one stream manager
								// and store. If either is missing, a DVR repeater parks the
								// request as pending; otherwise a warning is logged and the result
								// is 404.
								if (streamNameParts.resolvedName == null)
									break manifest;
								
								if (dvrRepeater)
									startDvrRepeat(ismappctx, streamNameParts.repeaterName);
											
								String streamNameTop = streamNameParts.resolvedName;
								IDvrStreamManager streamManagerTop = DvrStreamManagerUtils.getStreamManager(ismAppInstance, dvrId, streamNameTop, true);
								if (streamManagerTop == null)
								{
									if (dvrRepeater)
										pendingFile = true;
									else
			                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 63 * 35), Base64.copyValueOf("", 15 * 29), ismpath, streamNameTop));
									break manifest;
								}
								else
								{
									String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMapRequest, streamManagerTop, queryStrMap, streamNameTop);						
									IDvrStreamStore streamStoreTop = streamManagerTop.getStreamStore(dvrStreamVersion);
									if (streamStoreTop == null)
									{
										if (dvrRepeater)
											pendingFile = true;
										else
				                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 855 / 150), FileChunk.getChars(54 + 52, ""), 
				                            		ismpath, dvrStreamVersion));
										break manifest;
									}
									else
									{
										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(ismappctx, streamStoreTop, queryStrMap);
										
										boolean ready = super.dvrPlayerAdapter.isPlaylistReady(streamStoreTop, dvrPlaylistRequest);
										// A store not yet ready for the playlist request parks the
										// request instead of failing it.
										if (!ready)
										{
											pendingFile = true;
											break manifest;
										}
									}
								}
							}
						}
						else 
						{
							// Live readiness: each stream needs a smooth streaming packetizer
							// whose playlist passes testPlaylistDuration with
							// minPlaylistStartDuration. One failing entry makes the whole request
							// pending, and the loop still continues through the remaining entries.
							if (live)
							{
								MediaStreamMap liveStreams = ismAppInstance.getStreams(); 
								isStreamRecorded = ismAppInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
								int minPlaylistStartDuration = ismHttpStreamerApplicationContext != null?ismHttpStreamerApplicationContext.getMinPlaylistStartDuration():20000;				
								if (isStreamRecorded)
								{
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(ismappctx, streamNameParts.resolvedName, streamNameParts.streamExt,createPhantomSessionIfNeeded(null,httpRequest));
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(-32 - 7, "")+ismpath);
										break manifest;
									}
									
									boolean skipPlaylist=false;
									Iterator<String> lit = livePlaylist.getBitrates().iterator();
									while(lit.hasNext())
									{
										String bitrate = lit.next();
										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
										HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater, livePlaylistEntry.getStreamName());
										if (streamNamePartsEntry.resolvedName == null)
											break;
										
										if (repeater)
											startLiveStreamRepeat(ismappctx, streamNamePartsEntry.repeaterName);
										
										ILiveStreamPacketizer streamLiveStreamPacketizer = liveStreams.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer,false);
										// A missing packetizer parks the request only with a live
										// repeater; otherwise the name and packetizer are logged
										// and the request ends in 404.
										if (streamLiveStreamPacketizer == null)
										{
											if (repeater)
												pendingFile = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 2 - -26)+streamNamePartsEntry.resolvedName+FileChunk.getChars(55 - 39, "")+super.liveStreamPacketizer);
											skipPlaylist = true;
											continue;
										}
										
										LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)streamLiveStreamPacketizer;
										
										boolean testPlaylistDuration = liveStreamPacketizerSmoothStreaming.testPlaylistDuration(minPlaylistStartDuration);
										if (!testPlaylistDuration)
										{
											pendingFile = true;
											skipPlaylist = true;
										}
									}

									if (skipPlaylist)
										break manifest;
								}
								else 
								{
									// Single live stream: the same packetizer and duration checks
									// for one resolved name.
									if (streamNameParts.resolvedName == null)
										break manifest;
	
									if (repeater)
										startLiveStreamRepeat(ismappctx, streamNameParts.repeaterName);
									
									liveStreamPacketizer = liveStreams.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
									if (liveStreamPacketizer == null)
									{
										if (repeater)
											pendingFile = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 7 * 33)+ismpath+Base64.copyValueOf("", 18 + 98)+super.liveStreamPacketizer);
										break manifest;
									}
									
									LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
									
									boolean testPlaylistDuration = liveStreamPacketizerSmoothStreaming.testPlaylistDuration(minPlaylistStartDuration);
									if (!testPlaylistDuration)
									{
										pendingFile = true;
										break manifest;
									}
								}
							}
						}	
						
						// httpSession starts as null here, so every playlist request that reaches
						// this point creates and registers a new session through createSession.
						IHTTPStreamerSession httpSession = null;
						boolean createdHTTPSession = false;
						if (httpSession == null)
						{
							createdHTTPSession = true;
							httpSession = createSession(httpRequest,ismAppInstance,null,streamDomainStr);
						}
						
						if (createdHTTPSession)
						{
							// The new session records the resolved stream. In DVR mode it also
							// keeps the stream versions and playlist request computed during the
							// readiness check.
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);

							if (dvr)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(ismAppInstance, dvrId, dvrStreamVersionMapRequest, dvrPlaylistRequest)); 
						}

						if (httpSession != null)
						{
							// Adding the session to the connection lets service touch it on later
							// idle ticks.
							sessionInfo.addHTTPSession(httpSession);
							
							// Validation runs once per session: it sets the packetizer name, calls
							// markSessionValid and stores a session type derived from the live and
							// DVR flags.
							if (!httpSession.isValidated()) 
							{
								httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								markSessionValid(ismAppInstance,streamNameParts.resolvedName,streamNameParts.streamExt,queryStr, FileChunk.getChars(-17 - 57, ""), httpSession,httpRequest.getRemoteAddr());
								httpSession.setSessionType(determineSessionType(live, dvr));
							}
				
							if (createdHTTPSession)
								notifySessionCreate(httpSession,ismAppInstance);
							
							// Access checks run in order: a rejected session gets 403, a
							// redirected one gets the redirect response, and a stream domain
							// mismatch gets 403. Each sets foundfile, so none of them falls
							// through to 404.
							if (!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								foundfile = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(117 - 27, "")+ismpath+Base64.copyValueOf("", -41 - -22)+httpSession.getSessionId()+Base64.copyValueOf("", 97 + 30)+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
								foundfile = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
							{
								httpResponse.setResponseCode(403);
								foundfile = true;
							}
							else
							{
								httpSession.touch(now);
								
								// The parsed playlist is kept on the session; onISMVData reads it
								// back to map fragment bitrates to entry streams.
								if (isStreamRecorded)
									((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
								
								// An inactive session gets no playlist; foundfile stays false and
								// the request ends in 404.
								if (httpSession.isActive())
								{						
									// Play start and duration default to the session's values and
									// may be overridden by the two configured query parameters.
									// The parameters are removed from the map so they do not
									// reappear in the user query string. A value such as abc that
									// fails to parse leaves the default in place.
									long playStart = (httpSession == null ? 0:httpSession.getPlayStart());
									long playDuration = (httpSession == null ? -1 : httpSession.getPlayDuration());
							
									String playStartStr = queryStrMap.remove(playStartQueryParameter);
									if (playStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(playStartStr);
										}
										catch(Exception e) {}
									}

									String playDurationStr = queryStrMap.remove(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playDurationStr);
										}
										catch(Exception e) {}
									}
									
									// The remaining query parameters are reassembled, and the
									// session's own user query string is appended, with an extra
									// separator step only when the reassembled part is non-empty.
									String endUserQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
									String userQueryStr = httpSession.getUserQueryStr();
									if (userQueryStr != null)
									{
										if (endUserQueryStr.length() > 0)
											endUserQueryStr += "";
										endUserQueryStr += userQueryStr;
									}

									String playlistStr = "";
									boolean processStr = true;
	
									// Neither live nor DVR: the session builds an index for the
									// stream using play start and duration. The index's stream
									// names join the session's allowed domains, and its playlist
									// text is used as is.
									if (!live && !dvr)
									{
										IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession,ismappctx,streamNameParts.streamExt,streamNameParts.resolvedName,playStart, playDuration);
										if (index == null)
											break manifest;
										
										httpSession.addStreamDomainStrs(index.getStreamNames());
										
										playlistStr = index.getPlaylistStr();
									}
									else if (dvr)
									{
										// Single-stream DVR: the playlist comes from
										// getAbsolutePlaylist on the stream's store, with the
										// version recorded for this session; an empty result ends
										// in 404.
										if (!isStreamRecorded)
										{
											String streamNameTop = streamNameParts.resolvedName;
											
											IDvrStreamManager streamManagerTop = DvrStreamManagerUtils.getStreamManager(ismAppInstance, dvrId, streamNameTop, false);
											if (streamManagerTop == null)
												break manifest;
	
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerTop, queryStrMap, httpSession, streamNameTop);
											
											IDvrStreamStore streamStoreTop = streamManagerTop.getStreamStore(dvrStreamVersion);
											if (streamStoreTop == null)
												break manifest;
			
											if (dvrPlaylistRequest == null)
												super.dvrPlayerAdapter.getDvrPlaylistRequest(ismappctx, streamStoreTop, queryStrMap);
											
											byte[] dvrPlaylistBytes = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(ismappctx, streamStoreTop, dvrPlaylistRequest);
											if (ArrayUtils.isEmpty(dvrPlaylistBytes))
												break manifest;
											
											playlistStr = new String(dvrPlaylistBytes);
										}
										else
										{
											// DVR playlist file: each entry's bitrate label may be
											// replaced before the multi-bitrate playlist is built.
											// With SMIL bitrates, the entry's video bitrate is
											// used when above 0, otherwise its key. Without them,
											// the adapter calculates the rate from the store,
											// starting at the session's playlist start, which is 0
											// when the session has no playlist request.
											if (livePlaylist != null)
											{
												DvrSessionInfo sessionDvrInfo = httpSession.getDvrSessionInfo();

												DvrPlaylistRequest dvrPlaylistRequestSession = sessionDvrInfo.getPlaylistRequest();
												long playlistStartSession = 0;
												if (dvrPlaylistRequestSession != null)
													playlistStartSession = dvrPlaylistRequestSession.getPlaylistStart();
												
												Map<String,String> bitrateReplaceMap = new HashMap<String,String>();
												boolean isUniqueBitrates = true;
												boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)ismappctx).isSmoothStreamingUseSMILBitrates();
												Iterator<String> lit = livePlaylist.getBitrates().iterator();
												while(lit.hasNext())
												{
													String bitrate = lit.next();
													SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater, livePlaylistEntry.getStreamName());
													if (streamNamePartsEntry.resolvedName == null)
														break;
													
													String streamNamePlaylist = streamNamePartsEntry.resolvedName;
													
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(ismAppInstance, dvrId, streamNamePlaylist, false);
													if (streamManager == null)
														continue;
													
													String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, queryStrMap, httpSession, streamNamePlaylist);
											
													IDvrStreamStore streamStorePlaylist = streamManager.getStreamStore(dvrStreamVersion);
													if (streamStorePlaylist == null)
														continue;
													
													String smilBitrate = bitrate;
													if (livePlaylistEntry.getEntryBitrateVideo() > 0)
														smilBitrate = livePlaylistEntry.getEntryBitrateVideo()+"";
													// 9 selects the video track
													String calcBitrate = useSMILBitrates?smilBitrate:super.dvrPlayerAdapter.calcBitrate(streamStorePlaylist, 9, playlistStartSession) + "";
													// Remapping happens only if every target value is
													// unique. Keys 800000 and 1500000 mapped to 790000
													// and 1490000 are replaced; if both mapped to
													// 800000, isUniqueBitrates turns false and the
													// original keys are kept.
													if (!bitrateReplaceMap.containsValue(calcBitrate))
														bitrateReplaceMap.put(bitrate,calcBitrate);
													else
														isUniqueBitrates = false;
												}
												
												if (isUniqueBitrates)
													livePlaylist.remapBitrates(bitrateReplaceMap);
												
												// The builder receives !useSMILBitrates as a flag,
												// together with the possibly remapped playlist and
												// the session's playlist request.
												playlistStr= ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(ismappctx, queryStrMap, ismAppInstance, sessionDvrInfo,streamNameParts.resolvedName,!useSMILBitrates, livePlaylist, dvrPlaylistRequestSession);
												
												if (httpSession != null)
												{
													// The playlist's stream names join the session's
													// allowed domains; with a DVR repeater those names
													// are also passed to lockRepeaterStreams.
													List<String> fileStreamNames = livePlaylist.getStreamNames();
													httpSession.addStreamDomainStrs(fileStreamNames);

													if (dvrRepeater)
														httpSession.lockRepeaterStreams(fileStreamNames, super.dvrPacketizer, super.dvrRepeater, ismappctx.getStreamTypeStr());
												}
											}
										}
									}
									else if (live)
									{
										// Single live stream: the packetizer's template has two
										// placeholders, which are replaced by its current video
										// and audio bitrates.
										if (!isStreamRecorded)
										{
											if (liveStreamPacketizer == null)
												break manifest;
											
											LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
									
											String template = liveStreamPacketizerSmoothStreaming.getXMLISMC();
											int videoBitrate = liveStreamPacketizerSmoothStreaming.getVideoBitrate();
											int audioBitrate = liveStreamPacketizerSmoothStreaming.getAudioBitrate();	
											playlistStr=template.replace(Base64.copyValueOf("", 113 + 120), videoBitrate+"").replace(Base64.copyValueOf("", 725 / 223), audioBitrate+"");
										}
										else
										{
											// Live playlist file: the XML is assembled in two
											// passes from parts supplied by each entry's
											// packetizer. The first pass finds the audio stream
											// and the bitrate remap; the second builds one quality
											// level per stream that has a packetizer. The audio
											// stream also supplies the header, the audio section,
											// the video stream index and samples, and the flags
											// that choose which sections are written.
											if (livePlaylist != null)
											{
												String audioStreamIndexXML = "";
												String audioQualityLevelsXML = "";
												String audioFragmentXML = "";
												String videoStreamIndexXML = "";
												String videoQualityLevelsXML = "";
												String videoFragmentXML = "";
												String dataStreamXML = "";
												String protectionXML = "";
												String headerXML = "";
												boolean isVideo = false;
												boolean isAudio = false;
												boolean isData = false;
												boolean hasProtection = false;

												MediaStreamMap liveStreams = ismAppInstance.getStreams();
												int idx = 0;
												Map<String,String> bitrateReplaceMap = new HashMap<String,String>();
												boolean isUniqueBitrates = true;
												boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)ismappctx).isSmoothStreamingUseSMILBitrates();
												String audioStreamId = null;
												String audioStreamName = livePlaylist.getAudioStreamName();
												String firstStreamId = null;
												Iterator<String> lit = livePlaylist.getBitrates().iterator();
												while(lit.hasNext())
												{
													String bitrate = lit.next();
													SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater, livePlaylistEntry.getStreamName());
													if (streamNamePartsEntry.resolvedName == null)
														break;
				
													ILiveStreamPacketizer streamLiveStreamPacketizer = liveStreams.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer,false);
													if (streamLiveStreamPacketizer == null)
														continue;
													
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)streamLiveStreamPacketizer;

													// The first stream with a packetizer is remembered
													// as the fallback audio source.
													if (firstStreamId == null)
														firstStreamId = streamNamePartsEntry.resolvedName;
												
													if (streamNamePartsEntry.resolvedName.equals(audioStreamName))
														audioStreamId = streamNamePartsEntry.resolvedName;
													
													String smilBitrate = bitrate;
													if (livePlaylistEntry.getEntryBitrateVideo() > 0)
														smilBitrate = livePlaylistEntry.getEntryBitrateVideo()+"";
													// Without SMIL bitrates the label comes from the
													// packetizer's current video bitrate; uniqueness is
													// handled as in the DVR branch.
													String calcBitrate = useSMILBitrates?smilBitrate:liveStreamPacketizerSmoothStreaming.getVideoBitrate() + "";
													if (!bitrateReplaceMap.containsValue(calcBitrate))
														bitrateReplaceMap.put(bitrate,calcBitrate);
													else
														isUniqueBitrates = false;
												}
												
												if (isUniqueBitrates)
													livePlaylist.remapBitrates(bitrateReplaceMap);
												
												// without a named audio stream the first available stream carries the audio
												if (audioStreamId == null)
													audioStreamId = firstStreamId;
												
												lit = livePlaylist.getBitrates().iterator();
												while(lit.hasNext())
												{
													String bitrate = lit.next();
													SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater, livePlaylistEntry.getStreamName());
													if (streamNamePartsEntry.resolvedName == null)
														break;
													
													ILiveStreamPacketizer streamLiveStreamPacketizer = liveStreams.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer,false);
													if (streamLiveStreamPacketizer == null)
														continue;
													
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)streamLiveStreamPacketizer;

													// Each quality level gets the entry's bitrate key
													// and an index from idx. idx counts levels over all
													// streams with a packetizer, so three such streams
													// get indexes 0, 1 and 2 and leave idx at 3.
													String qualityLevel = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelVideo().replace(Base64.copyValueOf("", 87 + 19), bitrate).replace(FileChunk.getChars(5 * 53, ""), FileChunk.getChars(55 * 23, "")+idx+"");
													idx++;
													if (streamNamePartsEntry.resolvedName.equals(audioStreamId))
													{
														isVideo = liveStreamPacketizerSmoothStreaming.isXMLIsVideo();
														isAudio = liveStreamPacketizerSmoothStreaming.isXMLIsAudio();
														isData = liveStreamPacketizerSmoothStreaming.isXMLIsData();
														hasProtection = liveStreamPacketizerSmoothStreaming.isXMLIsProtection();
														
														String	quality = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelAudio();
														int audioBitrate= liveStreamPacketizerSmoothStreaming.getAudioBitrate();
														String calcAudioBitrate = audioBitrate + "";
														String mapedBitrate = null;
														// The audio bitrate label prefers the playlist's
														// audio entry bitrate when above 0, then its audio
														// bitrate text. It is used only with SMIL bitrates;
														// otherwise the packetizer's audio bitrate is
														// written.
														if (livePlaylist.getEntryBitrateAudio() > 0)
															mapedBitrate = livePlaylist.getEntryBitrateAudio()+"";
														else if (livePlaylist.getAudioBitrate() != null)
															mapedBitrate = livePlaylist.getAudioBitrate();
														
														String smilBitrate = calcAudioBitrate;
											
														if (useSMILBitrates && mapedBitrate != null)
															smilBitrate = mapedBitrate;
														
														quality = quality.replace(FileChunk.getChars(57 * 41, ""), smilBitrate);
														String streamIndex = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexVideo();
														String samples = liveStreamPacketizerSmoothStreaming.getXMLSamplesVideo();
														
														headerXML = liveStreamPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
														audioStreamIndexXML = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexAudio();
														audioQualityLevelsXML = quality;
														audioFragmentXML = liveStreamPacketizerSmoothStreaming.getXMLSamplesAudio();
														videoStreamIndexXML = streamIndex;
														videoQualityLevelsXML = qualityLevel;
														videoFragmentXML = samples;
														dataStreamXML = liveStreamPacketizerSmoothStreaming.getXMLData();
														protectionXML = liveStreamPacketizerSmoothStreaming.getXMLProtection();
													}
													else
														videoQualityLevelsXML += qualityLevel;
												}
												
												// Sections are appended in a fixed order: prefix,
												// header, the audio section when isAudio, the video
												// section when isVideo, data when isData, protection
												// when hasProtection, then the closing text.
												StringBuffer sb = new StringBuffer();
												sb.append(Base64.copyValueOf("", 59 * 5));
												sb.append(headerXML);
												
												if(isAudio)
												{
													sb.append(audioStreamIndexXML);
													sb.append(audioQualityLevelsXML);
													sb.append(audioFragmentXML);
													sb.append(Base64.copyValueOf("", -35 - -56));
												}
												
												if(isVideo)
												{
													// The video stream index gets idx, the total number
													// of quality levels written.
													sb.append(videoStreamIndexXML.replace(FileChunk.getChars(91 - 16, ""), idx+""));
													sb.append(videoQualityLevelsXML);
													sb.append(videoFragmentXML);
													sb.append(FileChunk.getChars(350 / 69, ""));
												}
												
												if (isData)
													sb.append(dataStreamXML);

												if (hasProtection)
													sb.append(protectionXML);

												sb.append(FileChunk.getChars(1266 / 239, ""));
												
												playlistStr = sb.toString();
												
												if (httpSession != null)
												{
													List<String> fileStreamNames = livePlaylist.getStreamNames();
													httpSession.addStreamDomainStrs(fileStreamNames);

													// With a live repeater, the playlist's streams are
													// passed to lockRepeaterStreams with the live
													// packetizer and repeater names.
													if (repeater)
														httpSession.lockRepeaterStreams(fileStreamNames, super.liveStreamPacketizer, super.liveStreamRepeater, ismappctx.getStreamTypeStr());
												}
											}
										}
									}
									
									
									httpSession.touch(now);
					
									if (processStr)
									{
										// Placeholders in the playlist are replaced by the
										// configured play start and duration parameter names, by
										// the user query string in two forms that depend on
										// whether it is non-empty, and by the session id.
										// onISMVData later finds the session through the id parsed
										// from the fragment URL.
										String endUserQueryStrToReplace = endUserQueryStr.replace("", FileChunk.getChars(65 + 89, ""));
										playlistStr = playlistStr.replace(Base64.copyValueOf("", 986 / 183), playStartQueryParameter).replace(Base64.copyValueOf("", 114 - 66), playDurationQueryParameter).replace(FileChunk.getChars(56 - -29, ""), (endUserQueryStrToReplace.length() > 0 ? "" + endUserQueryStrToReplace:"")).replace(Base64.copyValueOf("", -26 - 47), (endUserQueryStrToReplace.length() > 0 ? "" + endUserQueryStrToReplace+FileChunk.getChars(65 + 12, ""):"")).replace(Base64.copyValueOf("", 11 - -26), httpSession.getSessionId());
									} 
									
									if (doDebug)
										System.out.println(Base64.copyValueOf("", 3 - 45)+playlistStr);
									
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResponse);
									
									httpResponse.setHeader(Base64.copyValueOf("", 1323 / 218), "");
									httpResponse.setHeader(Base64.copyValueOf("", 24 - -1), "");
									httpResponse.setHeader(FileChunk.getChars(-65 - -43, ""), "");
									
									httpResponse.setHeader(Base64.copyValueOf("", -62 - -50), getHTTPDate());							
									// getBytes encodes with the platform default charset.
									byte[] playListBuffer = playlistStr.getBytes();
								
									httpResponse.getOutputStream().write(playListBuffer);
									foundfile = true;
								
									httpSession.touch(now);
								
									// The session's output counter records one message made of the
									// playlist bytes plus the header size.
									if (playListBuffer != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(playListBuffer.length+httpResponse.getHeaderSize(), 1);
								}	
							}
						}
						else
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(11 * 57, "")+ismpath+FileChunk.getChars(665 / 191, "")+appName+""+appInstanceName);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(33 * 13, "")+e.toString());
			e.printStackTrace();
		}

		// Pending takes precedence: the original RTMP request is parked for service to retry;
		// otherwise a request that got no response becomes 404.
		if (!foundfile)
		{
			if (pendingFile)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	
	/**
	 * Answers a media fragment request. It parses the fragment id from the URL, finds or creates
	 * the HTTP streamer session named by its session id, and runs the same access checks as
	 * onManifest. It then fetches fragments from a DVR store, a VOD index or a live packetizer and
	 * writes their bytes. When no fragment is available yet the request is parked as pending;
	 * other failures break out of the labeled block and end in 404.
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean foundfile = false;
		boolean pendingFile = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 93 - 43));
		
		fragment:
		try 
		{
			
			String ismpath = httpRequest.getHeader(Base64.copyValueOf("", 27 - 34));
			if (ismpath != null)
			{
				ismpath = HTTPStreamerUtils.urlDecode(ismpath);
				
				SmoothStreamingURL ismSmoothStreamingURL = new SmoothStreamingURL(ismpath, true);
				String appName = ismSmoothStreamingURL.getAppName();
				String appInstanceName = ismSmoothStreamingURL.getAppInstanceName();
				String streamName = ismSmoothStreamingURL.getStreamName();
				String queryStr = ismSmoothStreamingURL.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
		        IHTTPStreamerApplicationContext ismappctx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (ismappctx == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 51 * 63)+ismpath+Base64.copyValueOf("", 21 * 59)+appName+""+appInstanceName);
				else
				{	
					HTTPStreamerApplicationContextSmoothStreamer ismHttpStreamerApplicationContext = (ismappctx instanceof HTTPStreamerApplicationContextSmoothStreamer)?(HTTPStreamerApplicationContextSmoothStreamer)ismappctx:null;
															
					IApplicationInstance ismAppInstance = ismappctx.getAppInstance();
					
					setThreadContext(ismAppInstance);
					
					String streamDomainStr = getStreamDomainStr(ismAppInstance,streamName);
					boolean isStreamRecorded = false;
					boolean live = isLive(ismAppInstance);
					boolean repeater = isRepeater(ismAppInstance);
					boolean dvrRepeater = isDvrRepeater(ismAppInstance);
					boolean dvr = isDvr(queryStrMap);
				
					String dvrId = determineDvrId(dvr, dvrRepeater);
					
					// An unparsable fragment URL logs a warning and ends in 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(ismpath);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 7 * 13)+ismpath+"");
						break fragment;
					}

					DebugSession debugSession = null;
					DebugRequest debugRequest = null;
					
					// With debug tracking enabled, the request is recorded under its session, and
					// a successful write removes it later.
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							debugSession = debugSessions.get(fragmentId.getSessionId());
							if (debugSession == null)
							{
								debugSession = new DebugSession();
								debugSession.sessionId = fragmentId.getSessionId();
								debugSessions.put(debugSession.sessionId, debugSession);
							}
							
							debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
							if (debugRequest == null)
							{
								debugRequest = new DebugRequest();
								debugRequest.fragmentType = fragmentId.getFragmentType();
								debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
								debugSession.requests.put(debugRequest.startTimecode, debugRequest);
							}
						}
					}

					IHTTPStreamerSession httpSession = null;
	                String sessionId = fragmentId.getSessionId();

	                HTTPStreamerContext httpStreamerCtx = vhost.getHTTPStreamerContext();
	                boolean createdHTTPSession = false;
	                // A session id in the URL selects the session from the virtual host's
	                // registry, and an unknown id creates and registers a new session under that
	                // id. Without an id, httpSession stays null, a throwaway session is used for
	                // name resolution, and the request ends in 404.
	                if (sessionId != null)
	                {
	                    httpSession = httpStreamerCtx.getSessions().getSession(sessionId);
	                    if (httpSession == null)
	                    {
	                    	createdHTTPSession = true;
	                        httpSession = createSession(httpRequest, ismAppInstance,sessionId, streamDomainStr);
	                    }
	                }       

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
				
						if (createdHTTPSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);

							// A session created here gets no stream versions or playlist request,
							// unlike one created by onManifest.
							if (dvr)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(ismAppInstance, dvrId)); 
						}
	
						if (httpSession != null)
						{
							// Unlike onManifest, validation here sets neither the packetizer nor
							// the session type.
							if (!httpSession.isValidated()) 
								markSessionValid(ismAppInstance,streamNameParts.resolvedName,streamNameParts.streamExt,queryStr, FileChunk.getChars(41 + 119, ""), httpSession,httpRequest.getRemoteAddr());
							
							httpSession.touch(now);
			
							boolean active = httpSession.isActive();
			
							int sessionType = httpSession.getSessionType();
							
							sessionInfo.addHTTPSession(httpSession);
							
							// An inactive session gets no data and the request ends in 404.
							if (active)
							{
								if (createdHTTPSession)
									notifySessionCreate(httpSession,ismAppInstance);
				
								if (!httpSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									foundfile = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(71 + 97, "")+ismpath+FileChunk.getChars(-56 - -46, "")+httpSession.getSessionId()+FileChunk.getChars(124 - 74, "")+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									foundfile = true;
								}
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									httpResponse.setResponseCode(403);
									foundfile = true;
								}
								else
								{								
									RTPPacketFragmentList fragments = null;
									
									ILiveStreamPacketizer liveStreamPacketizer = null;
									
									long playStart = (httpSession == null ? 0:httpSession.getPlayStart());
									long playDuration = (httpSession == null ? -1 : httpSession.getPlayDuration());
							
									// Query parameters are read with get rather than removed,
									// since no user query string is built here.
									String playStartStr = queryStrMap.get(playStartQueryParameter);
									if (playStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(playStartStr);
										}
										catch(Exception e) {}
									}

									String playDurationStr = queryStrMap.get(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playDurationStr);
										}
										catch(Exception e) {}
									}

									if (dvr)
									{
										isStreamRecorded = ismAppInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
										
										// fragment type 9 is video, 8 is audio
										int fragmentType = fragmentId.getFragmentType();
										if (fragmentType == 8 || fragmentType == 9)
										{
											// The URL timecode is divided by 10000 to match the
											// store's timestamps, the inverse of the factor used
											// in buildReadAheadData; 20000000 becomes 2000.
											long startTimecode = fragmentId.getStartTimecode() / 10000;
											if (isStreamRecorded)
											{
												// The playlist stored by onManifest is required; a
												// session created by a fragment request is given
												// none and ends in 404.
												SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
												if (smoothStreamingLivePlaylist == null)
													break fragment;
												
												int firstBitrateEntry = 0;
												SmoothStreamingLivePlaylistEntry liveStreamEntry;
												// video uses the entry of the requested bitrate, else the first entry
												if (fragmentType == 9)
												{
													liveStreamEntry = smoothStreamingLivePlaylist.get(fragmentId.getBitrate()+"");
													if (liveStreamEntry == null)
													{
														liveStreamEntry = smoothStreamingLivePlaylist.get(firstBitrateEntry);
													}
												}
												else
												{
													liveStreamEntry = smoothStreamingLivePlaylist.get(firstBitrateEntry);
												}
												
												HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater,liveStreamEntry.getStreamName());
												if (streamNamePartsEntry.resolvedName == null)
													break fragment;

												if (dvrRepeater)
													startDvrRepeat(ismHttpStreamerApplicationContext, streamNamePartsEntry.repeaterName);
												
												String streamNamePlaylist = streamNamePartsEntry.resolvedName;
												
												IDvrStreamManager streamManagerTop = DvrStreamManagerUtils.getStreamManager(ismAppInstance, dvrId, streamNamePlaylist, false);
												if (streamManagerTop == null)
													break fragment;
							
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerTop, queryStrMap, httpSession, streamNamePlaylist);
												
												IDvrStreamStore streamStorePlaylist = streamManagerTop.getStreamStore(dvrStreamVersion);	
												if (streamStorePlaylist == null)
													break fragment;

												fragments = getDvrSmoothStreamingFragmentsByTime(streamStorePlaylist, fragmentType, startTimecode);
												// If nothing is found at that time in a non-first
												// entry's store, the lookup is repeated once against
												// entry 0's stream.
												if (fragments == null && liveStreamEntry.getIndex() > 0)
												{
													// get first entry
													liveStreamEntry = smoothStreamingLivePlaylist.get(0);
													
													streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater,liveStreamEntry.getStreamName());
													if (streamNamePartsEntry.resolvedName == null)
														break fragment;

													streamNamePlaylist = streamNamePartsEntry.resolvedName;
													
													streamManagerTop = DvrStreamManagerUtils.getStreamManager(ismAppInstance, dvrId, streamNamePlaylist, false);
													if (streamManagerTop == null)
														break fragment;
								
													dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerTop, queryStrMap, httpSession, streamNamePlaylist);
													
													streamStorePlaylist = streamManagerTop.getStreamStore(dvrStreamVersion);	
													if (streamStorePlaylist == null)
														break fragment;

													fragments = getDvrSmoothStreamingFragmentsByTime(streamStorePlaylist, fragmentType, startTimecode);
												}
											}
											else
											{
												// Single-stream DVR: fragments come straight from
												// the stream's store; a missing manager or store
												// logs a warning and ends in 404.
												if (dvrRepeater)
													startDvrRepeat(ismHttpStreamerApplicationContext, streamNameParts.repeaterName);
												
												String streamNameTop = streamNameParts.resolvedName;
												
												IDvrStreamManager streamManagerTop = DvrStreamManagerUtils.getStreamManager(ismAppInstance, dvrId, streamNameTop, false);
												if (streamManagerTop == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 65 + 88), FileChunk.getChars(-64 - -37, ""), ismpath, streamNameTop));
													break fragment;
												}
							
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerTop, queryStrMap, httpSession, streamNameTop);
												
												IDvrStreamStore streamStoreTop = streamManagerTop.getStreamStore(dvrStreamVersion);	
												if (streamStoreTop == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(11 - 4, ""), Base64.copyValueOf("", 29 * 47), ismpath, dvrStreamVersion));
													break fragment;
												}
												
												fragments = getDvrSmoothStreamingFragmentsByTime(streamStoreTop, fragmentType, startTimecode);
											}
										}
										else
											break fragment;
									}
									else if (!live)
									{
										// VOD: the session's index, built with play start and
										// duration, returns the fragment for the type, bitrate,
										// chunk and info flag, and the result is logged on the
										// session.
										IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession,ismappctx,streamNameParts.streamExt,streamNameParts.resolvedName,playStart, playDuration);
										if (index == null)
											break fragment;
										
										fragments = index.getFragment(fragmentId.getFragmentType(),fragmentId.getBitrate(),fragmentId.getChunkId(),fragmentId.isInfo());
										
										((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, fragments);
									}
									else if (live)
									{	
										isStreamRecorded = ismAppInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
										MediaStreamMap liveStreams = ismAppInstance.getStreams(); 
										// The key frame alignment tolerance comes from the
										// smooth-specific context and is passed to video lookups
										// only.
										int tolerance = ismHttpStreamerApplicationContext.getKeyFrameAlignmentTolerance();
										if (isStreamRecorded)
										{
											SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
											if (smoothStreamingLivePlaylist == null)
												break fragment;
											
											int firstBitrateEntry = 0;
											SmoothStreamingLivePlaylistEntry liveStreamEntry;
											// video uses the entry of the requested bitrate, else the first entry
											if (fragmentId.getFragmentType() == 9)
											{
												liveStreamEntry = smoothStreamingLivePlaylist.get(fragmentId.getBitrate()+"");
												if (liveStreamEntry == null)
												{
													liveStreamEntry = smoothStreamingLivePlaylist.get(firstBitrateEntry);
												}
											}
											else
											{
												liveStreamEntry = smoothStreamingLivePlaylist.get(firstBitrateEntry);
											}
											
											HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater,liveStreamEntry.getStreamName());
											if (streamNamePartsEntry.resolvedName == null)
												break fragment;

											ILiveStreamPacketizer streamLiveStreamPacketizer = liveStreams.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer,false);
											if (streamLiveStreamPacketizer == null)
												break fragment;
											
											LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)streamLiveStreamPacketizer;
												
											if (fragmentId.getFragmentType() == 9)
											{
												// Live packetizers take the raw URL timecode,
												// without the division applied in the DVR branch.
												fragments = liveStreamPacketizerSmoothStreaming.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(),tolerance);
											}
											else if (fragmentId.getFragmentType() == 8)
											{
												fragments = liveStreamPacketizerSmoothStreaming.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											}
											// The fallback to entry 0 fetches again only for
											// video; audio already reads from entry 0.
											if (fragments == null && liveStreamEntry.getIndex() > 0)
											{
												liveStreamEntry = smoothStreamingLivePlaylist.get(0);
												streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest), ismAppInstance, dvr?dvrRepeater:repeater,liveStreamEntry.getStreamName());
												if (streamNamePartsEntry.resolvedName == null)
													break fragment;

												streamLiveStreamPacketizer = liveStreams.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer,false);
												if (streamLiveStreamPacketizer == null)
													break fragment;

												liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)streamLiveStreamPacketizer;

												if (fragmentId.getFragmentType() == 9)
												{
													fragments = liveStreamPacketizerSmoothStreaming.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(),tolerance);
												}
											}
										}
										else
										{
											liveStreamPacketizer = liveStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer,false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 82 + 4)+ismpath+Base64.copyValueOf("", 44 + 124)+super.liveStreamPacketizer);
												break fragment;
											}
												
											if (fragmentId.getFragmentType() == 9)
											{
												fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(),tolerance);
											}
											else if (fragmentId.getFragmentType() == 8)
											{
												fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											}
										}
										
										((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, fragments);
									}		
	
									// No fragment yet means pending: the request is parked and
									// service retries it until requestTimeout.
									if (fragments == null)
									{
										pendingFile = true;
										
										if (doDebug)
											System.out.println(Base64.copyValueOf("", 81 - 51)+ismpath+"");
									}
									else
									{
										// checkAndSetPlayLogged lets the play event be logged once
										// per session.
										if (!httpSession.checkAndSetPlayLogged())
										{
											WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(),Base64.copyValueOf("", 39 - 31),"",200, httpSession.getStreamName());
										}
		
										
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpResponse);
										
										httpResponse.setHeader(Base64.copyValueOf("", 3 - -31), "");
										httpResponse.setHeader(Base64.copyValueOf("", 27 - 30), "");
										httpResponse.setHeader(Base64.copyValueOf("", 115 - 39), "");
										httpResponse.setHeader(FileChunk.getChars(1560 / 231, ""), getHTTPDate());
										
										// Fragment buffers are written in order. An output stream
										// implementing IFasterByteArrayWriteReference gets each
										// slice through its own write with a true flag; any other
										// stream gets a plain OutputStream write. bytesOut sums
										// the slice lengths.
										int bytesOut = 0;
										OutputStream out = httpResponse.getOutputStream();
										IFasterByteArrayWriteReference fbaOut = null;
										if (out instanceof IFasterByteArrayWriteReference)
											fbaOut = (IFasterByteArrayWriteReference)out;
										
										List<RTPPacketFragment> rtpPacketFragments = fragments.getFragments();
										for(RTPPacketFragment rtpPacketFragment: rtpPacketFragments)
										{
												if (fbaOut != null)
													fbaOut.write(rtpPacketFragment.getBuffer(), rtpPacketFragment.getOffset(), rtpPacketFragment.getLen(),true);
												else
													out.write(rtpPacketFragment.getBuffer(), rtpPacketFragment.getOffset(), rtpPacketFragment.getLen());
											
											bytesOut+=rtpPacketFragment.getLen();
										}
		
			                            // The stream counts payload bytes only, while the session
			                            // counts payload plus header size.
			                            if (httpSession != null)
			                            {
											IMediaStream stream =httpSession.getStream();
											if (stream != null)
												stream.getMediaIOPerformance().incrementMessagesOut(bytesOut,1);
		                            		httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut+httpResponse.getHeaderSize(), 1);
			                            }
		                            
		                            if (doDebug)
		                            	System.out.println(FileChunk.getChars(1168 / 226, "")+ismpath+Base64.copyValueOf("", 269 / 80)+bytesOut);
		                            
									foundfile = true;
	
									// A successful write removes the debug record keyed by the
									// fragment's start timecode.
									if (debugSessions != null)
									{
										synchronized(debugSessions)
										{
											if (debugRequest != null)
											{
												debugSession.requests.remove(fragmentId.getStartTimecode()+"");
											}
										}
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(14 + 56, "")+e.toString());
			e.printStackTrace();
		}

		// Same ending as onManifest: park when pending, otherwise 404 if nothing was written.
		if (!foundfile)
		{
			if (pendingFile)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}
	
    /**
     * Debug record for one session id, holding its outstanding requests keyed by start timecode
     * text.
     */
    class DebugSession
    {
    	String sessionId = null;
        Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
    }
    
    /**
     * One outstanding fragment request with its type and start timecode.
     */
    class DebugRequest
    {
    	int fragmentType = 0;
    	String startTimecode = null;
    }
	

    /**
     * Fetches the DVR chunk at a time for a fragment type and returns its bytes as a single
     * fragment. It returns null when the store is null or holds no chunk there. When the DVR
     * manager's minimum available chunks exceed 1, the chunk's read-ahead data is rewritten from
     * the manifest entries that follow.
     */
    protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByTime(IDvrStreamStore streamStore, int fragmentType, long timeInMillis)
    {
    	RTPPacketFragmentList fragments = null;
    	
    	DvrChunk dvrChunkTop = null;
    	byte[] buffer = null;
    	if (streamStore != null)
    	{
    		// One less than the minimum available chunks: with 3, the chunk carries read-ahead for
    		// the 2 following entries; with 1 or less, none is added.
    		int maxReadChunks = streamStore.getDvrManager().getMinimumAvailableChunks() - 1;

    		dvrChunkTop = streamStore.getDvrChunkAtTime(fragmentType, timeInMillis);
    		// A request at time 1 with no chunk there is tried again at time 0.
    		if (dvrChunkTop == null && timeInMillis == 1)
    			dvrChunkTop = streamStore.getDvrChunkAtTime(fragmentType, 0);
    		
    		// add read-ahead info for the chunks that follow
    		if (dvrChunkTop != null && maxReadChunks > 0)
    		{
            	// maxReadChunks+1 entries are requested from the same time; index 0 is skipped and
            	// the rest go into read-ahead. Fewer than two entries leave the chunk unchanged.
            	List<DvrManifestEntry> entries = streamStore.getAllEntriesAtTime(fragmentType, timeInMillis, maxReadChunks+1);
            	if (entries.size()>1)
            		dvrChunkTop = replaceReadAheadAtoms(dvrChunkTop, entries.subList(1, entries.size()));
    		}
    		
    	}
		if (dvrChunkTop!=null)
    	{
			// The whole chunk becomes one fragment.
			buffer = dvrChunkTop.getBytes();
    		fragments = new RTPPacketFragmentList();
    		fragments.addPacketFragment(new RTPPacketFragment(buffer));
    	}	
		
		return fragments;
    }
    
    
    /**
     * Works on a new DvrChunk filled by deepCopy from the given chunk. The copy's bytes are parsed
     * into an atom tree, and two atoms identified by the DVR header and codec GUIDs are removed
     * from the container. The read-ahead atom found by its GUID gets new data, and the tree is
     * serialized back into the copy. Without a read-ahead atom, the copy is returned with only the
     * removals applied.
     */
    private final DvrChunk replaceReadAheadAtoms(DvrChunk mp4DvrChunk, List<DvrManifestEntry> dvrManifestEntries)
    {
		DvrChunk mp4DvrChunkTmp = new DvrChunk();
		mp4DvrChunkTmp.deepCopy(mp4DvrChunk);
		byte[] buffer = mp4DvrChunkTmp.getBytes();
		IAtom atomTop = new AtomBytesToTree().bytesToAtoms(buffer);
    	
		IAtom atomContainer = atomTop.getAtom(FileChunk.getChars(-22 - 5, ""));
		atomContainer.removeAtom(FileChunk.getChars(37 * 25, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		atomContainer.removeAtom(FileChunk.getChars(526 / 92, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		IAtom atomReadAhead = atomContainer.getAtom(FileChunk.getChars(37 * 31, "")).getAtom(FileChunk.getChars(562 / 164, ""), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		
		if (atomReadAhead != null)
			atomReadAhead.setData(buildReadAheadData(dvrManifestEntries));
		
		mp4DvrChunkTmp.setBytes(new AtomTreeToBytes().toBytes(atomTop));
				
		return mp4DvrChunkTmp;
    }
    
    /**
     * Builds the data part of a read-ahead atom for the given entries: each entry's start and
     * duration are scaled by 10000 and written by SmoothStreamingFragmentWriter into a buffer of
     * 29 bytes plus 16 per entry.
     */
    private final byte[] buildReadAheadData(List<DvrManifestEntry> dvrManifestEntries)
    {
    	int startOffset = 0;
    	int numEntries = dvrManifestEntries.size();
    	// For 2 entries this gives 29 + 32 = 61 bytes, and 53 once the header is dropped.
    	int atomSize = 29 + (numEntries << 4);
    	byte[] buffer = new byte[atomSize];
    	
    	// A fresh writer context and media object carry only the read-ahead arrays for this call.
    	SmoothStreamingFragmentWriterContext fw = new SmoothStreamingFragmentWriterContext();
    	SmoothStreamingFragmentWriterMedia fwm = new SmoothStreamingFragmentWriterMedia();
    	
    	fwm.readAheadStartTimes = new long[numEntries];
    	fwm.readAheadDurations = new long[numEntries];
    	
    	for(int dvrMentryIndex = 0; dvrMentryIndex < numEntries; dvrMentryIndex++)
    	{
    		DvrManifestEntry dvrManifestEntry = dvrManifestEntries.get(dvrMentryIndex);

    		long startTimecode = dvrManifestEntry.getStartTimecode();
    		long stopTimecode = dvrManifestEntry.getStopTimecode();
    		// An entry from 2000 to 4000 gives a start of 20000000 and a duration of 20000000.
    		fwm.readAheadStartTimes[dvrMentryIndex] = (startTimecode * 10000); 
        	fwm.readAheadDurations[dvrMentryIndex] = ((stopTimecode - startTimecode)*10000);
    	}
    	
    	SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(buffer, startOffset, fw, fwm);
		
		// drop the 8-byte atom header, only the atom data is kept
		int newSize = (buffer.length - 8);
		byte[] uuidReadAheadBuffer = new byte[newSize];
		System.arraycopy(buffer, 8, uuidReadAheadBuffer, 0, newSize);
    	
    	return uuidReadAheadBuffer;
    }

}
