/*
 * Serves HTTP streaming requests for live, DVR and on-demand streams, plus a cross-domain policy
 * file, from RtmpRequestMessage objects on a MINA IoSession. service either passes a message to
 * serviceMsg, or, for type 3 messages, replays a parked request and closes connections that sit
 * idle or whose writes stall. serviceMsg routes by path to onPlaylist, onMediaFile or
 * onCrossdomain. The two handlers resolve the application context, find or create an HTTP session
 * from the id parsed out of the URL, validate it, and answer from the DVR store, the live
 * packetizer or the VOD index. When data is not ready they park the request on the RtmpSessionInfo
 * so the next type 3 pass retries it until requestTimeout runs out; otherwise they answer 404 or
 * 403.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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
 * Holds per-adapter configuration and a cached cross-domain document that are shared by every
 * request this adapter serves. Per-request state is kept in the HTTP sessions and in the
 * RtmpSessionInfo stored on each IoSession.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Logger key shared by most log calls in this class.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> ownClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * Gates the extra info-level tracing. init only ever sets it to true, and only when the logger
	 * has debug enabled.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum gap in milliseconds before onCrossdomain reads the file again. Between reads the
	 * cached crossdomainStr is served.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait for stream data before service drops it and answers
	 * 404. It is measured from the request's create time.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection that has close-on-idle set and
	 * nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which service closes a keep-alive connection that has nothing
	 * queued. It is also how long a write queue may stay at the same size before the connection is
	 * closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default mime type values. init may replace each of them from an adapter property.
	 */
	protected String playlistMimeType = FileChunk.getChars(109 - 63, "");
	protected String videoMimeType = FileChunk.getChars(1221 / 218, "");
	protected String audioAACMimeType = Base64.copyValueOf("", 1533 / 225);
	protected String audioMP3MimeType = FileChunk.getChars(63 * 43, "");
	protected String keyMimeType = Base64.copyValueOf("", 1048 / 176);

	/**
	 * Path of the cross-domain file, taken from a property in init. getCrossdomainFile expands
	 * variables in it the first time it runs with a vhost set.
	 */
	protected String crossdomainPath = FileChunk.getChars(-66 - -57, "");

	/**
	 * Set once getCrossdomainFile has expanded crossdomainPath, so the expansion happens only
	 * once. After that the expanded path is reused as is.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last read of an existing cross-domain file. It starts at -1, so the first
	 * request always reads the file.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached file text. It stays null until a read succeeds, and a null value forces a read on
	 * every request.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start and
	 * play duration. init may replace both.
	 */
	protected String playStartQueryParameter = FileChunk.getChars(431 / 136, "");
	protected String playDurationQueryParameter = Base64.copyValueOf("", 51 * 15);

	/**
	 * Calls super.init first so that getProperties and super.properties are populated. Then it
	 * installs the DVR player adapter and overrides each setting with its property, falling back
	 * to the field's current value. Because of this order, a property that is absent leaves the
	 * default set above in place.
	 */
	@Override
	public void init()
	{
		super.init();

		// Replaced before the debug property is read, because that property defaults to the new
		// adapter's own isDebug value. The later casts to DvrPlayerAdapterSanJose depend on this
		// assignment.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		boolean getDvrDebug = getProperties().getPropertyBoolean(FileChunk.getChars(945 / 154, ""), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(getDvrDebug);

		crossdomainPath = super.properties.getPropertyStr(FileChunk.getChars(-57 - 39, ""), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 57 * 47), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 1147 / 175), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", -13 - 59), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.getChars(32 - 12, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.getChars(-30 - 43, ""), keyMimeType);

		// Integer timeouts, in milliseconds, used by service. Each falls back to the field
		// initializer when the property is absent.
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(24 - 20, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.copyValueOf("", 6 - 35), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.copyValueOf("", 456 / 151), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(99 + 94, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(467 / 107, ""), playDurationQueryParameter);

		// Evaluated once at init, so changing the logger level later does not switch debugLog on
		// or off.
		if (WMSLoggerFactory.getLogger(ownClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Accepts a URL when the base adapter accepts it, or, failing that, when the URL contains a
	 * fixed marker. The debug trace logs the URL that was tested along with the result.
	 */
	@Override
	public boolean canHandle(String streamUrl)
	{
		int pos = streamUrl.indexOf("");
		if (pos >= 0)
			streamUrl = streamUrl.substring(0, pos);

		boolean canHandle = super.canHandle(streamUrl);
		if (!canHandle)
			canHandle = streamUrl.indexOf(FileChunk.getChars(9 * 33, "")) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(
					FileChunk.getChars(70 + 65, "") + streamUrl + FileChunk.getChars(45 - -8, "") + canHandle);
		return canHandle;
	}

	/**
	 * Entry point for every message on the connection. Type 3 messages run the housekeeping pass
	 * below: replay a parked request, or enforce idle and stalled-write limits and keep the
	 * attached HTTP sessions alive. Any other type goes straight to serviceMsg. All age
	 * comparisons use the single timeframe read at entry.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long timeframe = System.currentTimeMillis();

		if (requestMessage.getType() == 3)
		{
			boolean tcpClosed = false;

			// The RtmpSessionInfo attribute is required here. A session without it fails with a
			// NullPointerException, which this method does not catch.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(288 / 62, ""));

			// Clearing before the replay matters. If the data is still not ready, onPlaylist or
			// onMediaFile parks the request again, and isPendingRequest below then reports that it
			// is still waiting.
			RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequestMessage != null)
			{
				serviceMsg(timeframe, session, pendingRequestMessage, responseMessage);

				// The request was parked again, so check its total age. For example, a request
				// created at 1000 and replayed at 9500 is 8500 ms old, which is more than 8000, so
				// it is dropped and the response is set to 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					long requestAge = timeframe - pendingRequestMessage.getCreateTime();
					if (requestAge > requestTimeout)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 386 / 110) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				// No request is parked, so this pass only polices the connection. idleTime is
				// measured from the last I/O on the socket.
				long lastTxTime = session.getLastIoTime();
				long idleTime = timeframe - lastTxTime;

				long bytesToWrite = session.getScheduledWriteBytes();
				// Nothing is queued to write, so the stall tracker is reset to -1 and only the
				// idle timeout applies.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);

					// Close-on-idle connections get the shorter tcpTimeToLive limit. This branch
					// leaves tcpClosed false, so the attached HTTP sessions are still touched
					// below.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							tcpClosed = true;
							session.close();
						}
					}
				}
				else
				{
					// Bytes are still queued, so check for a stalled write. When the queued count
					// changes, or is first seen, the count and time are recorded. If the count
					// stays the same for more than tcpKeepAliveTimeout, the connection is closed.
					// For example, 4096 bytes recorded at 10000 and still 4096 at 15001 is 5001 ms
					// without progress, so the connection is closed.
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timeframe);
					}
					else
					{
						long diffBytesToWriteTimecode = timeframe - lastBytesToWriteTimecode;
						if (diffBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							tcpClosed = true;
						}
					}
				}

				// Touches every HTTP session tied to this connection with the current time. This
				// keeps them alive while the connection stays open.
				if (!tcpClosed)
				{
					Set<IHTTPStreamerSession> httpSessionList = rtmpSessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> httpSessionIter = httpSessionList.iterator();
					while (httpSessionIter.hasNext())
					{
						IHTTPStreamerSession currentSession = httpSessionIter.next();
						currentSession.touch(timeframe);
					}
				}
			}
		}
		else
		{
			serviceMsg(timeframe, session, requestMessage, responseMessage);
		}
	}

	/**
	 * Normalizes the request path, records from a request header whether the connection should
	 * close when idle, and dispatches on the path. The playlist test comes first, so a path that
	 * also matches a later test is treated as a playlist. A path that matches none of the tests
	 * leaves the response untouched. Exceptions are logged and not rethrown, so the caller never
	 * sees a failure.
	 */
	public void serviceMsg(long now, IoSession protocolSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) protocolSession.getAttribute(Base64.copyValueOf("", 269 / 74));
			String path = requestMessage.getPath();

			// Drops one trailing character when the path ends with a fixed marker. This keeps the
			// suffix tests below working on paths that have it.
			if (path.endsWith(Base64.copyValueOf("", 38 - 2)))
				path = path.substring(0, path.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(-29 - -27, "") + path);

			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(responseMessage);

			IVHost vhost = requestMessage.getVHost();

			httpStreamerRequest.getHeader(FileChunk.getChars(107 - 60, ""));
			// The Connection value decides closeOnIdle, and that value is stored on the
			// RtmpSessionInfo. service reads it on later type 3 passes to choose between
			// tcpTimeToLive and tcpKeepAliveTimeout.
			String connectionValue = httpStreamerRequest.getHeader(FileChunk.getChars(117 + 13, ""));
			boolean closeOnIdle = false;
			if (connectionValue != null && connectionValue.equalsIgnoreCase(FileChunk.getChars(-59 - -14, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int queryPos = path.indexOf("");
			if (queryPos >= 0)
			{
				path = path.substring(0, queryPos);
			}

			// Either of two suffixes means a playlist request. The f4m flag records which one
			// matched, and it selects the text playlist response over the byte response in
			// onPlaylist.
			if (path.endsWith(FileChunk.getChars(548 / 83, "")) || path.endsWith(FileChunk.getChars(15 * 13, "")))
			{
				boolean f4m = path.endsWith(Base64.copyValueOf("", 417 / 108));
				onPlaylist(now, protocolSession, vhost, httpStreamerRequest, httpStreamerResponse, f4m);
			}
			else if (path.indexOf(Base64.copyValueOf("", 33 * 49)) >= 0)
			{
				onMediaFile(now, protocolSession, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (path.endsWith(FileChunk.getChars(55 * 53, "")))
			{
				onCrossdomain(now, protocolSession, vhost, httpStreamerRequest, httpStreamerResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.copyValueOf("", -7 - -56) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session when there is one. Otherwise it returns a new
	 * HTTPStreamerSessionSanJose filled from the request, which is not passed to createSession.
	 * Callers use it so that resolveStreamName always has a session to work with.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		IHTTPStreamerSession outSession = httpSession;

		if (outSession == null)
		{
			outSession = new HTTPStreamerSessionSanJose();
			if (req != null)
				outSession.extractHTTPRequestInfo(req);
		}

		return outSession;
	}

	/**
	 * Builds the session object, copies request details and the stream domain string onto it, and
	 * then hands it to the inherited three-argument createSession together with the session id.
	 * The id may be null when the URL carried none.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSanJose();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(streamDomainStr);

		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}

	/**
	 * Expands environment variables in crossdomainPath exactly once, adding two extra variables
	 * for the vhost name and the vhost home path. If vhost is still null, the raw path is returned
	 * and expansion is tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> additionalVPs = new HashMap<String, String>();
			additionalVPs.put(Base64.copyValueOf("", 2 + 91), super.vhost.getName());
			additionalVPs.put(FileChunk.getChars(11 * 11, ""), super.vhost.getHomePath());

			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, additionalVPs);

			crossdomainResolved = true;
		}

		return new File(crossdomainPath);
	}

	/**
	 * Serves the cross-domain file from a cache that is refreshed at most every
	 * CROSSDOMAIN_READ_FREQUENCY ms. If the cached text is null or empty, the response is 404.
	 */
	public void onCrossdomain(long now, IoSession protocolSession, IVHost vhost, IHTTPRequest req, IHTTPResponse httpResp)
	{
		try
		{
			// A read happens when nothing is cached yet or the last read is more than 5000 ms old.
			// For example, a read at 20000 is reused at 24000 and read again at 25001.
			if (crossdomainStr == null || now - this.lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
			{
				File file = getCrossdomainFile();
				// A missing file does not update lastCrossdomainRead. Any text cached earlier
				// keeps being served, and if nothing was cached the next request looks for the
				// file again.
				if (file.exists())
				{
					BufferedReader bufferedReader = null;
					try
					{
						StringBuffer buffer = new StringBuffer();

						bufferedReader = new BufferedReader(new FileReader(file));
						String stringBuffer = null;
						while ((stringBuffer = bufferedReader.readLine()) != null)
						{
							// Line endings are normalized to a single newline, because readLine
							// strips the original terminators.
							buffer.append(stringBuffer + "\n");
						}
						crossdomainStr = buffer.toString();
					}
					catch (Exception e)
					{
						// A read failure leaves crossdomainStr at its previous value. The
						// timestamp below is still updated, so the next attempt waits for the
						// normal interval.
						;
					}
					finally
					{
						if (bufferedReader != null)
						{
							try
							{
								bufferedReader.close();
							}
							catch (Exception e)
							{
								;
							}
						}
					}
					this.lastCrossdomainRead = now;
				}
			}

			boolean contentAvailable = true;
			if (crossdomainStr == null)
				contentAvailable = false;
			else if (crossdomainStr.length() == 0)
				contentAvailable = false;

			try
			{
				if (contentAvailable)
				{
					// Three fixed headers are set before the body. The body is the cached text
					// encoded with the platform default charset.
					httpResp.setHeader(Base64.copyValueOf("", 64 + 26), "");
					httpResp.setHeader(FileChunk.getChars(55 * 59, ""), "");
					httpResp.setHeader(Base64.copyValueOf("", -44 - 47), "");
					OutputStream outputStream = httpResp.getOutputStream();
					byte[] xmlBytes = crossdomainStr.getBytes();
					outputStream.write(xmlBytes);
				}
				else
				{
					httpResp.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(-39 - 7, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(52 + 24, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers a playlist request in three stages. First, for DVR and for live repeaters, it checks
	 * that stream data is ready before any session is created, and parks the request if it is not.
	 * Next it finds or creates the session, validates it and applies access checks. Last it builds
	 * either text (playlistContent) or bytes (responseBytes) from the DVR store, the live
	 * packetizer or the VOD index. Every break out of handlePlaylist falls through to the final
	 * block, which parks the request when waitForStreamData is set and otherwise sends 404.
	 */
	public void onPlaylist(long now, IoSession protocolSession, IVHost vhost, IHTTPRequest req, IHTTPResponse httpResp, boolean f4m)
	{
		boolean sendResponse = false;
		boolean waitForStreamData = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) protocolSession.getAttribute(Base64.copyValueOf("", 35 + 79));

		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSession phantomHTTPSession = null;
		String sessionId = null;

		// Filled by determineDvrStreamVersion during the readiness check and later handed to the
		// DvrSessionInfo of a new session.
		Map<String, String> dvrExpandedMap = new HashMap<String, String>();
		// Set during the readiness check, either taken from an existing session or built from the
		// stores. The single-stream DVR branch and getPlaylistAbst below reuse it.
		DvrPlaylistRequest dvrPlaylistRequest = null;

		// breaking out of this block falls through to the pending-request / 404 handling below
		handlePlaylist:
		try
		{
			// Without this header nothing happens in the try block, so sendResponse stays false
			// and the request ends in 404.
			String uri = req.getHeader(Base64.copyValueOf("", 41 * 61));
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);

				if (uri.endsWith(Base64.copyValueOf("", 52 + 41)))
					uri = uri.substring(0, uri.length() - 1);

				SanJoseStreamingURL streamingUrl = new SanJoseStreamingURL(uri, 1);
				String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				req.getHeader(Base64.copyValueOf("", 39 * 63));
				String queryStr = streamingUrl.getQueryStr();

				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				// Built from the parsed map before the session id is put into queryStrMap further
				// down. As a result, queryStr2 never carries the session id, and the playlist gets
				// the id through a separate replacement.
				String queryStr2 = HTTPUtils.assembleQueryStr(queryStrMap);

				String streamNameAlt = null;
				String bitrateStr = null;

				String logKey = "" + uri + Base64.copyValueOf("", 39 - 37) + appName + "" + appInstanceName;
				// A null context means no application instance matched the app and instance names
				// from the URL. The request is logged with logKey and ends in 404.
				IHTTPStreamerApplicationContext httpCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpCtx == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 145 / 37) + logKey + FileChunk.getChars(695 / 115, "") + appName + "" + appInstanceName);
					break handlePlaylist;
				}

				IApplicationInstance appInstance = httpCtx.getAppInstance();

				// Binds the thread to the application instance before any stream or session calls
				// that follow.
				setThreadContext(appInstance);

				String streamDomainStr = getStreamDomainStr(appInstance, streamName);

				HTTPStreamerContext streamerCtx = vhost.getHTTPStreamerContext();

				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvrRepeater = isDvrRepeater(appInstance);
				boolean dvr = isDvr(queryStrMap);

				// Identifier used in every DvrStreamManagerUtils.getStreamManager lookup in this
				// method.
				String dvrStreamName = determineDvrId(dvr, isDvrRepeater);

				// Only non-f4m URLs carry a fragment id with a session id and bitrate. For f4m
				// requests sessionId stays null, so no existing session is found and a new one is
				// created below.
				if (!f4m)
				{
					SanJoseFragmentId sanjoseFragmentId = SanJoseFragmentId.parseURL(uri, false);
					if (sanjoseFragmentId != null)
					{
						sessionId = sanjoseFragmentId.getSessionId();

						// A bitrate of 0 or less leaves bitrateStr null. The bitrate-to-stream
						// lookups and getABSTData then receive null.
						if (sanjoseFragmentId.getBitrate() > 0)
							bitrateStr = sanjoseFragmentId.getBitrate() + "";

						if (sessionId != null)
							httpSession = streamerCtx.getSessions().getSession(sessionId);
					}
				}

				// DVR readiness check. It runs before any session exists, so a request that has to
				// wait does not create a session. A phantom session is used only to resolve the
				// stream name.
				if (dvr)
				{
					phantomHTTPSession = createPhantomSessionIfNeeded(null, req);

					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(phantomHTTPSession, appInstance, dvr ? isDvrRepeater : isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break handlePlaylist;

					// For content type 2 the stream name refers to an index that lists several
					// streams. Each of them must have a DVR store that is ready.
					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerSanJoseIndex indexLive;
						if (httpSession != null)
							indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						else
							indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpCtx, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

						if (indexLive == null)
							break handlePlaylist;

						Iterator<String> streamNameItr = indexLive.getStreamNames().iterator();

						List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();

						// Uses continue rather than break so that startDvrRepeat runs for every
						// stream in the index, even when an earlier stream is not ready yet.
						while (streamNameItr.hasNext())
						{
							String multiStreamName = streamNameItr.next();

							if (isDvrRepeater)
								startDvrRepeat(httpCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, multiStreamName));

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamName, multiStreamName, true);
							if (dvrStreamManager == null)
							{
								waitForStreamData = true;
								continue;
							}

							IDvrStreamStore dvrStreamStore = null;

							String dvrStreamVersion = null;

							// A new request works out the stream version from the query and fills
							// dvrExpandedMap. A known session reuses the version and the playlist
							// request saved in its DvrSessionInfo.
							if (httpSession == null)
							{
								dvrStreamVersion = determineDvrStreamVersion(dvrExpandedMap, dvrStreamManager, queryStrMap, multiStreamName);
							}
							else
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								dvrStreamVersion = dvrSessionInfo.getStreamVersionName(multiStreamName, false);
								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
							}

							dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null)
							{
								waitForStreamData = true;
								continue;
							}
							dvrStreamStoreList.add(dvrStreamStore);
						}

						if (waitForStreamData)
							break handlePlaylist;

						// Builds the playlist request from all the collected stores only when no
						// session supplied one.
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpCtx, dvrStreamStoreList, queryStrMap);

						// Every store must report that the playlist is ready. A single store that
						// is not ready makes the whole request wait, because the check after this
						// block ends handlePlaylist whenever waitForStreamData is set.
						Iterator<IDvrStreamStore> dvrStreamStoreIter = dvrStreamStoreList.iterator();
						while (dvrStreamStoreIter.hasNext())
						{
							IDvrStreamStore dvrStreamStore = dvrStreamStoreIter.next();
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								waitForStreamData = true;
							}
						}
					}
					else
					{
						// Single-stream DVR path. It uses the same steps as the loop above, but
						// breaks at the first missing piece.
						if (isDvrRepeater)
							startDvrRepeat(httpCtx, streamNameParts.repeaterName);

						String resolvedName = streamNameParts.resolvedName;

						IDvrStreamStore dvrStreamStore = null;
						String dvrStreamVersion = null;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamName, resolvedName, true);
						if (dvrStreamManager == null)
						{
							waitForStreamData = true;
							break handlePlaylist;
						}

						if (httpSession == null)
						{
							dvrStreamVersion = determineDvrStreamVersion(dvrExpandedMap, dvrStreamManager, queryStrMap, resolvedName);
						}
						else
						{
							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
							dvrStreamVersion = dvrSessionInfo.getStreamVersionName(resolvedName, false);
							dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
						}

						dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null)
						{
							waitForStreamData = true;
							break handlePlaylist;
						}

						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpCtx, dvrStreamStore, queryStrMap);

						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
						{
							waitForStreamData = true;
							break handlePlaylist;
						}
					}
				}
				else if (isRepeater && isLive)
				{
					MediaStreamMap streams = appInstance.getStreams();

					phantomHTTPSession = createPhantomSessionIfNeeded(null, req);
					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(phantomHTTPSession, appInstance, dvr ? isDvrRepeater : isRepeater, streamName);

					if (streamNameParts.resolvedName == null)
						break handlePlaylist;

					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerSanJoseIndex indexLive;
						if (httpSession != null)
							indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						else
							indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpCtx, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

						if (indexLive == null)
							break handlePlaylist;

						// Uses continue so that startLiveStreamRepeat is called for every stream
						// in the index before the request waits.
						for (String multiStreamName : indexLive.getStreamNames())
						{
							if (isRepeater)
								startLiveStreamRepeat(httpCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, multiStreamName));

							ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(multiStreamName, super.liveStreamPacketizer, false);
							if (streamPacketizer == null)
							{
								waitForStreamData = true;
								continue;
							}

							LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose) streamPacketizer;
							if (!liveStreamPacketizer.isPlaylistReady())
								waitForStreamData = true;
						}

						if (waitForStreamData)
							break handlePlaylist;
					}
					else
					{
						if (isRepeater)
							startLiveStreamRepeat(httpCtx, streamNameParts.repeaterName);

						ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						if (streamPacketizer == null)
						{
							waitForStreamData = true;
							break handlePlaylist;
						}

						LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose) streamPacketizer;
						if (!liveStreamPacketizer.isPlaylistReady())
						{
							waitForStreamData = true;
							break handlePlaylist;
						}
					}
				}

				// Session stage. From here on, a missing session is created with the id from the
				// URL, which may be null.
				if (debugLog)
					WMSLoggerFactory.getLogger(ownClass).info(Base64.copyValueOf("", 753 / 159) + sessionId);

				boolean newSession = false;
				if (httpSession == null)
				{
					newSession = true;
					httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
				}

				// Resolves the stream name again, now with the real session. The readiness check
				// used a phantom session.
				HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, dvr ? isDvrRepeater : isRepeater, streamName);

				if (streamNameParts.resolvedName != null)
				{
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 77 - 3) + uri + Base64.copyValueOf("", 93 + 87) + appName + "" + appInstanceName);
						break handlePlaylist;
					}

					// Only a new session takes the resolved name and extension, along with a
					// DvrSessionInfo that stores dvrExpandedMap and dvrPlaylistRequest. Later
					// requests on this session read the version and playlist request back from
					// that DvrSessionInfo during the readiness check.
					if (newSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);

						if (dvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStreamName, dvrExpandedMap, dvrPlaylistRequest));
					}

					// Puts the session id into the parsed query map. The DVR calls below that take
					// queryStrMap then see it, while queryStr2 does not.
					queryStrMap.put(Base64.copyValueOf("", -19 - -45), httpSession.getSessionId());
					// Ties the session to this connection so the housekeeping pass in service
					// keeps touching it.
					rtmpSessionInfo.addHTTPSession(httpSession);

					if (httpSession != null)
					{
						// Validation runs once per session. markSessionValid may leave the session
						// invalid, which is why it is checked again just below.
						if (!httpSession.isValidated())
						{
							httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.getChars(116 - 9, ""), httpSession, req.getRemoteAddr());
							// The session type is derived from isLive and dvr. onMediaFile later
							// reads it back to choose the DVR, VOD or live branch.
							int sessionType = determineSessionType(isLive, dvr);
							httpSession.setSessionType(sessionType);
						}
						httpSession.touch(now);
					}

					// The checks run in a fixed order: validation (403), then the create notice
					// for new sessions, then accept (403), then redirect, then stream domain
					// (403). Content is built only when all of them pass.
					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(65 + 11, ""));
						httpResp.setResponseCode(403);
						sendResponse = true;
					}
					else
					{
						if (newSession)
						{
							notifySessionCreate(httpSession, appInstance);
						}

						if (!httpSession.isAcceptSession())
						{
							httpResp.setResponseCode(403);
							sendResponse = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(37 * 25, "") + uri + Base64.copyValueOf("", 31 - 10) + httpSession.getSessionId() + Base64.copyValueOf("", 67 + 101) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResp);
							sendResponse = true;
						}
						else
						{
							if (!httpSession.isValidStreamDomainStr(streamDomainStr))
							{
								httpResp.setResponseCode(403);
								sendResponse = true;
							}
							else
							{
								// Any query string stored on the session is appended to queryStr2,
								// so it ends up in the playlist text.
								String additionalHTTPQueryStr = httpSession.getUserQueryStr();
								if (additionalHTTPQueryStr != null)
								{
									if (queryStr2.length() > 0)
										queryStr2 += "";
									queryStr2 += additionalHTTPQueryStr;
								}

								// Play start and duration default to the session's values, or to 0
								// and -1 when there is no session. A query parameter overrides
								// each one. For example, a start value of 30000 gives playStart
								// 30000, and a value that is not a number keeps the session value.
								// Only the VOD getIndex call uses them.
								long httpSessionPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long httpSessionPlayDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								String playStartStr;
								long playStart;
								String playDurationStr;
								long playDuration;

								playStartStr = queryStrMap.get(playStartQueryParameter);
								playStart = httpSessionPlayStart;
								if (playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(playStartStr);
									}
									catch (Exception e)
									{
									}
								}

								playDurationStr = queryStrMap.get(playDurationQueryParameter);
								playDuration = httpSessionPlayDuration;
								if (playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationStr);
									}
									catch (Exception e)
									{
									}
								}

								String playlistContent = null;
								byte[] responseBytes = null;
								int abstBoostrapVersion = -1;
								long[] chunkRange = null;

								int sessionType = 0;
								if (dvr)
								{
									// DVR over a multi-stream index. The session records the
									// domain strings of every stream in the index, and for a DVR
									// repeater it locks those repeater streams.
									if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (indexLive == null)
											break handlePlaylist;

										if (httpSession != null)
										{
											List<String> streamNameList = indexLive.getStreamNames();

											httpSession.addStreamDomainStrs(streamNameList);
											if (isDvrRepeater)
												httpSession.lockRepeaterStreams(streamNameList, super.dvrPacketizer, super.dvrRepeater, httpCtx.getStreamTypeStr());
										}

										// Multi-bitrate text playlist. It gathers a store for
										// every stream, and any stream that is missing ends the
										// request. A DVR repeater waits, while any other source is
										// logged and gets 404.
										if (f4m)
										{
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											// Prefers the playlist request saved on the session
											// and builds one from the gathered stores only when
											// none was saved.
											DvrPlaylistRequest dvrPlaylistRequest2 = dvrSessionInfo.getPlaylistRequest();

											Iterator<String> streamNameItr = indexLive.getStreamNames().iterator();

											boolean allStreamsReady = true;
											List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
											while (streamNameItr.hasNext())
											{
												String multiStreamName = streamNameItr.next();

												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamName, multiStreamName, false);
												if (dvrStreamManager == null)
												{
													allStreamsReady = false;
													if (isDvrRepeater)
													{
														waitForStreamData = true;
														continue;
													}
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(-51 - 37, ""), FileChunk.getChars(33 * 39, ""), uri, multiStreamName));
													continue;
												}

												String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, multiStreamName);

												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null)
												{
													allStreamsReady = false;
													if (isDvrRepeater)
													{
														waitForStreamData = true;
														continue;
													}
													WMSLoggerFactory.getLogger(ownClass).warn(
															String.format(FileChunk.getChars(113 - 107, ""), FileChunk.getChars(638 / 183, ""), uri, dvrStreamVersion));
													continue;
												}
												dvrStreamStoreList.add(dvrStreamStore);
											}

											if (!allStreamsReady)
												break handlePlaylist;

											if (dvrPlaylistRequest2 == null)
												dvrPlaylistRequest2 = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpCtx, dvrStreamStoreList, queryStrMap);

											Iterator<IDvrStreamStore> dvrStreamStoreIter = dvrStreamStoreList.iterator();
											while (dvrStreamStoreIter.hasNext())
											{
												IDvrStreamStore dvrStreamStore = dvrStreamStoreIter.next();
												if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest2))
												{
													allStreamsReady = false;
													waitForStreamData = true;
												}
											}

											if (!allStreamsReady)
												break handlePlaylist;

											playlistContent = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpCtx, uri, appInstance, dvrSessionInfo, streamNameParts.resolvedName,
													indexLive, dvrPlaylistRequest2);
											if (playlistContent == null)
											{
												WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(665 / 99, "") + uri + FileChunk.getChars(50 - 14, "") + streamNameParts.resolvedName);
												break handlePlaylist;
											}
										}
										else
										{
											// Byte response for one bitrate. The bitrate string
											// from the fragment id picks a single stream from the
											// index. If no stream matches, responseBytes stays
											// null, and that is handled after this branch.
											String bitrateStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
											if (bitrateStreamName != null)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamName, bitrateStreamName, false);
												if (dvrStreamManager == null)
												{
													if (isDvrRepeater)
													{
														waitForStreamData = true;
														break handlePlaylist;
													}
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", 70 - 48), Base64.copyValueOf("", 63 * 5), uri, bitrateStreamName));
													break handlePlaylist;
												}

												String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, bitrateStreamName);

												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null)
												{
													if (isDvrRepeater)
													{
														waitForStreamData = true;
														break handlePlaylist;
													}
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", -54 - -28), Base64.copyValueOf("", 7 * 41), uri, dvrStreamVersion));
													break handlePlaylist;
												}

												DvrPlayerAdapterSanJose dvrPlayerAdapterSanJose = (DvrPlayerAdapterSanJose) super.dvrPlayerAdapter;
												// Reuses dvrPlaylistRequest from the readiness
												// check. Unlike the single-stream path, a null
												// result is not logged here and falls through to the
												// responseBytes check.
												responseBytes = dvrPlayerAdapterSanJose.getPlaylistAbst(httpCtx, dvrStreamStore, dvrPlaylistRequest);
											}
										}
									}
									else
									{
										// DVR for a single stream. The store must exist and its
										// playlist must be ready before either the text or the
										// byte playlist is produced.
										String resolvedName = streamNameParts.resolvedName;

										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamName, resolvedName, false);
										if (dvrStreamManager == null)
										{
											if (isDvrRepeater)
											{
												waitForStreamData = true;
												break handlePlaylist;
											}
											WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(105 + 74, ""), Base64.copyValueOf("", 1637 / 237), uri, resolvedName));
											break handlePlaylist;
										}

										String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, resolvedName);

										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null)
										{
											if (isDvrRepeater)
											{
												waitForStreamData = true;
												break handlePlaylist;
											}
											WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", 58 + 53), FileChunk.getChars(-17 - -48, ""), uri, dvrStreamVersion));
											break handlePlaylist;
										}

										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpCtx, dvrStreamStore, queryStrMap);

										if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
										{
											waitForStreamData = true;
											break handlePlaylist;
										}

										if (f4m)
										{
											DvrPlayerAdapterSanJose dvrPlayerAdapterSanJose = (DvrPlayerAdapterSanJose) super.dvrPlayerAdapter;

											playlistContent = dvrPlayerAdapterSanJose.getPlaylistF4M(httpCtx, dvrStreamStore, dvrPlaylistRequest);
											if (playlistContent == null)
											{
												WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(1020 / 161, "") + uri + FileChunk.getChars(-52 - -42, "") + dvrStreamVersion);
												break handlePlaylist;
											}
										}
										else
										{
											DvrPlayerAdapterSanJose dvrPlayerAdapterSanJose = (DvrPlayerAdapterSanJose) super.dvrPlayerAdapter;
											responseBytes = dvrPlayerAdapterSanJose.getPlaylistAbst(httpCtx, dvrStreamStore, dvrPlaylistRequest);
											if (responseBytes == null)
											{
												WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(32 + 18, "") + uri + FileChunk.getChars(795 / 125, "") + dvrStreamVersion);
												break handlePlaylist;
											}
										}
									}

								}
								else if (isLive)
								{
									// Live playback. It answers from the live packetizers, using
									// either a multi-stream index or a single resolved stream.
									MediaStreamMap streams = appInstance.getStreams();
									if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (indexLive == null)
											break handlePlaylist;

										if (httpSession != null)
										{
											List<String> streamNameList = indexLive.getStreamNames();

											httpSession.addStreamDomainStrs(streamNameList);
											if (isRepeater)
												httpSession.lockRepeaterStreams(streamNameList, super.liveStreamPacketizer, super.liveStreamRepeater, httpCtx.getStreamTypeStr());
										}

										if (f4m)
										{
											// Keeps the ready packetizers in index order, keyed by
											// stream name, for the multi-bitrate playlist. One
											// packetizer that is missing or not ready stops the
											// whole response.
											Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizerSanJoseList = new HashMap<String, LiveStreamPacketizerSanJose>();
											List<String> streamNameList = new ArrayList<String>();

											Iterator<String> streamNameItr = indexLive.getStreamNames().iterator();

											boolean allStreamsReady = true;
											while (streamNameItr.hasNext())
											{
												String multiStreamName = streamNameItr.next();

												ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(multiStreamName, super.liveStreamPacketizer, false);
												if (streamPacketizer == null)
												{
													allStreamsReady = false;
													if (isRepeater)
													{
														waitForStreamData = true;
														continue;
													}
													WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(1429 / 237, "") + uri + FileChunk.getChars(364 / 89, "") + streamNameParts.resolvedName);
													continue;
												}

												LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) streamPacketizer;
												if (!liveStreamPacketizerSanJose.isPlaylistReady())
												{
													allStreamsReady = false;
													waitForStreamData = true;
													continue;
												}

												liveStreamPacketizerSanJoseList.put(multiStreamName, liveStreamPacketizerSanJose);
												streamNameList.add(multiStreamName);
											}

											if (!allStreamsReady)
												break handlePlaylist;

											playlistContent = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, indexLive, streamNameList, liveStreamPacketizerSanJoseList);

										}
										else
										{
											String bitrateStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
											if (bitrateStreamName != null)
											{
												// streamNameAlt identifies the stream whose byte
												// responses the session records after a successful
												// write. The session's record for it chooses between
												// start data and full data.
												streamNameAlt = bitrateStreamName;
												ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
												if (streamPacketizer == null)
												{
													if (isRepeater)
													{
														waitForStreamData = true;
														break handlePlaylist;
													}
													WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 317 / 77) + uri + Base64.copyValueOf("", -12 - -47) + streamNameParts.resolvedName);
													break handlePlaylist;
												}

												LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) streamPacketizer;

												// Reads the data together with the debug chunk range
												// and bootstrap version while holding the
												// packetizer's lock object.
												Object lockObj = liveStreamPacketizerSanJose.getLock();
												boolean firstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(streamNameAlt);
												synchronized (lockObj)
												{
													responseBytes = firstABSTRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();

													if (((HTTPStreamerApplicationContextSanJoseStreamer) httpCtx).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = liveStreamPacketizerSanJose.getChunkRange();
														abstBoostrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{
										// Single live stream. Text requests get the packetizer's
										// playlist string, and other requests get its byte data,
										// picked the same way as in the multi-stream branch.
										streamNameAlt = streamNameParts.resolvedName;
										ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (streamPacketizer == null)
										{
											if (isRepeater)
											{
												waitForStreamData = true;
												break handlePlaylist;
											}
											WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(600 / 101, "") + uri + Base64.copyValueOf("", 510 / 154) + streamNameParts.resolvedName);
											break handlePlaylist;
										}

										LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) streamPacketizer;
										if (!liveStreamPacketizerSanJose.isPlaylistReady())
										{
											waitForStreamData = true;
											break handlePlaylist;
										}

										if (f4m)
										{
											playlistContent = liveStreamPacketizerSanJose.getPlaylistStr();
										}
										else
										{
											Object lockObj = liveStreamPacketizerSanJose.getLock();
											boolean firstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(streamNameAlt);
											synchronized (lockObj)
											{
												responseBytes = firstABSTRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();

												if (((HTTPStreamerApplicationContextSanJoseStreamer) httpCtx).isSanjoseDebugFragmentRequestErrors())
												{
													chunkRange = liveStreamPacketizerSanJose.getChunkRange();
													abstBoostrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
												}
											}
										}
									}
								}
								else
								{
									// VOD. The index is built for the play start and duration
									// worked out above. A null index ends the request with 404,
									// because sendResponse and waitForStreamData both stay false.
									IHTTPStreamerSanJoseIndex indexVOD = ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (indexVOD == null)
										break handlePlaylist;

									if (f4m)
									{
										playlistContent = indexVOD.getPlaylistStr();
									}
									else
									{
										responseBytes = indexVOD.getABSTData(bitrateStr);
									}
								}

								// Fills two placeholders in the text playlist: one with the
								// escaped query string, or with nothing when that string is empty,
								// and the other with the session id.
								if (playlistContent != null)
								{
									String queryStrEscaped = queryStr2.replace("", Base64.copyValueOf("", -4 - 13));

									playlistContent = playlistContent.replace(FileChunk.getChars(47 - 31, ""), queryStrEscaped.length() > 0 ? "" + queryStrEscaped : "");
									playlistContent = playlistContent.replace(Base64.copyValueOf("", 9 * 55), httpSession.getSessionId());
								}

								String contentType;

								// Text playlists are encoded with the platform default charset.
								// The content type depends on whether the reply is text or bytes.
								if (playlistContent != null)
								{
									responseBytes = playlistContent.getBytes();
									contentType = Base64.copyValueOf("", 54 - -39);
								}
								else
								{
									contentType = FileChunk.getChars(52 - 47, "");
								}

								// When no bytes were produced, a repeater source waits for data.
								// Any other source gets 404 from the final block.
								if (responseBytes == null)
								{
									if (isRepeater || isDvrRepeater)
										waitForStreamData = true;
								}
								else
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(ownClass).info(contentType + Base64.copyValueOf("", 708 / 158) + DebugUtils.formatBytes(responseBytes, 0, 32));

									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResp);

									httpResp.setHeader(FileChunk.getChars(103 - 89, ""), contentType);
									httpResp.setHeader(FileChunk.getChars(470 / 90, ""), "");
									httpResp.setHeader(Base64.copyValueOf("", -26 - 58), getHTTPDate());

									// abstBoostrapVersion and chunkRange are set only when the
									// debug option on the app context is on, so these two headers
									// appear only in that case.
									if (abstBoostrapVersion >= 0)
									{
										httpResp.setHeader(FileChunk.getChars(905 / 172, ""), abstBoostrapVersion + "");
									}

									if (chunkRange != null)
									{
										httpResp.setHeader(Base64.copyValueOf("", 1474 / 215), chunkRange[0] + "" + chunkRange[1]);
									}

									OutputStream outputStream = httpResp.getOutputStream();
									outputStream.write(responseBytes);
									sendResponse = true;

									// Records streamNameAlt on the session after a successful byte
									// response. The next request for that stream then sees the
									// record when choosing between start data and full data.
									if (!f4m)
									{
										if (streamNameAlt != null)
										{
											((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(streamNameAlt);
										}
									}

									if (responseBytes != null)
									{
										// Counts the body plus the header size. For example, a
										// 1200-byte body with 300 bytes of headers adds 1500.
										if (httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length + httpResp.getHeaderSize(), 1);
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
			WMSLoggerFactory.getLogger(ownClass).error(Base64.copyValueOf("", -28 - 58) + e.toString());
			e.printStackTrace();
		}

		// The request was parked because data was not ready. service replays the original RTMP
		// message on a later type 3 pass.
		if (!sendResponse)
		{
			if (waitForStreamData)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				httpResp.setResponseCode(404);
			}
		}
	}

	/**
	 * Serves one media fragment. It parses the session id, bitrate and fragment id from the URL,
	 * finds or creates the session, applies the same access checks as onPlaylist, and writes the
	 * fragment's blocks from the DVR store, the VOD index or the live packetizer. No path here
	 * sets waitForStreamData, so every request that sends nothing ends in 404.
	 */
	public void onMediaFile(long now, IoSession protocolSession, IVHost vhost, IHTTPRequest req, IHTTPResponse httpResp)
	{
		boolean sendResponse = false;
		boolean waitForStreamData = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) protocolSession.getAttribute(FileChunk.getChars(7 * 47, ""));

		Map<String, String> dvrExpandedMap = new HashMap<String, String>();

		int messagesOut = 0;

		// breaking out of this block falls through to the pending-request / 404 handling below
		handleMediaFile:
		try
		{
			IHTTPStreamerSession httpSession = null;
			String uri = req.getHeader(FileChunk.getChars(10 - 62, ""));
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);

				if (debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(Base64.copyValueOf("", 660 / 104) + uri);

				SanJoseStreamingURL streamingUrl = new SanJoseStreamingURL(uri, 2);
				String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				String queryStr = streamingUrl.getQueryStr();

				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext httpCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (httpCtx == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.getChars(950 / 222, "") + uri + FileChunk.getChars(11 * 49, "") + appName + "" + appInstanceName);
					break handleMediaFile;
				}

				IApplicationInstance appInstance = httpCtx.getAppInstance();

				setThreadContext(appInstance);

				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvrRepeater = isDvrRepeater(appInstance);

				// Here DVR is detected from the URI, not from the query string as in onPlaylist.
				boolean dvr = isDvrUrl(uri);

				String dvrStreamName = determineDvrId(dvr, isDvrRepeater);

				// The fragment id is required here. Its session id, bitrate, fragment number and
				// play window drive everything that follows.
				SanJoseFragmentId sanjoseFragmentId = SanJoseFragmentId.parseURL(uri, true);
				String sessionId = sanjoseFragmentId.getSessionId();
				// The bitrate defaults to an empty string instead of null, and that is the value
				// passed to bitrateStrToStreamName when the URL carries no bitrate.
				String bitrateStr = "";
				if (sanjoseFragmentId.getBitrate() > 0)
					bitrateStr = sanjoseFragmentId.getBitrate() + "";

				HTTPStreamerContext streamerCtx = vhost.getHTTPStreamerContext();
				if (sessionId != null)
					httpSession = streamerCtx.getSessions().getSession(sessionId);

				boolean newSession = false;
				if (httpSession == null)
				{
					httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
					newSession = true;
				}

				HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, dvr ? isDvrRepeater : isRepeater, streamName);
				if (streamNameParts.resolvedName != null)
				{
					// A session created by this request takes the resolved name and extension, and
					// gets a DvrSessionInfo without a saved playlist request.
					if (newSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);

						if (dvr)
						{
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStreamName));
						}
					}

					int sessionType = 0;

					boolean createSession = true;

					if (httpSession != null)
					{
						if (!httpSession.isValidated())
						{
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.copyValueOf("", 27 + 106), httpSession, req.getRemoteAddr());
						}

						httpSession.touch(now);
						// An inactive session skips content entirely and ends in 404. An active
						// one keeps its stored type for choosing a branch.
						createSession = httpSession.isActive();
						sessionType = httpSession.getSessionType();

						rtmpSessionInfo.addHTTPSession(httpSession);
					}

					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.getChars(2 - 4, ""));
						httpResp.setResponseCode(403);
						sendResponse = true;
					}
					else
					{
						if (newSession)
						{
							notifySessionCreate(httpSession, appInstance);
						}

						if (!httpSession.isValidStreamDomainStr(streamDomainStr))
						{
							httpResp.setResponseCode(403);
							sendResponse = true;
						}

						else if (createSession)
						{
							if ((httpSession != null) && !httpSession.isAcceptSession())
							{
								httpResp.setResponseCode(403);
								sendResponse = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(
										FileChunk.getChars(43 * 47, "") + uri + FileChunk.getChars(29 - 19, "") + httpSession.getSessionId() + Base64.copyValueOf("", 53 * 47) + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResp);
								sendResponse = true;
							}
							else
							{
								long playStart = sanjoseFragmentId.getPlayStart();
								long playDuration = sanjoseFragmentId.getPlayDuration();

								int mediaPos = uri.lastIndexOf("");
								if (mediaPos >= 0)
								{
									String playlistStr = uri.substring(mediaPos + 1);
									mediaPos = playlistStr.indexOf("");
									if (mediaPos >= 0)
										playlistStr = playlistStr.substring(0, mediaPos);

									// A type of 0 means the session has no stored type yet, so it
									// is derived from isLive and dvr.
									if (sessionType == 0)
									{
										sessionType = determineSessionType(isLive, dvr);
									}

									LiveStreamPacketizerSanJoseChunk chunk = null;

									long[] chunkRange = null;

									// session type 3: DVR
									if (sessionType == 3)
									{
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

										String bitrateStreamName;

										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (indexLive == null)
												break handleMediaFile;
											bitrateStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
										}
										else
										{
											bitrateStreamName = streamNameParts.resolvedName;
										}

										IDvrStreamStore dvrStreamStore = null;

										if (bitrateStreamName != null)
										{
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamName, bitrateStreamName, false);
											if (dvrStreamManager == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.copyValueOf("", 728 / 129), FileChunk.getChars(1519 / 243, ""), uri, bitrateStreamName));
												break handleMediaFile;
											}

											String dvrStreamVersion = null;

											// The first fragment request for a bitrate stream
											// stores the chosen version in the session. Later
											// fragments for that stream then read from the same
											// version.
											if (!dvrSessionInfo.hasStreamVersion(bitrateStreamName))
											{
												dvrStreamVersion = determineDvrStreamVersion(dvrExpandedMap, dvrStreamManager, queryStrMap, bitrateStreamName);
												dvrSessionInfo.putStreamVersionMapping(bitrateStreamName, dvrStreamVersion);
											}
											else
											{
												dvrStreamVersion = dvrSessionInfo.getStreamVersionName(bitrateStreamName, false);
											}

											dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.copyValueOf("", 94 + 43), Base64.copyValueOf("", 43 * 53), uri, dvrStreamVersion));
												break handleMediaFile;
											}

											// Builds the fragment from the store's audio and video
											// entries for the requested fragment index.
											chunk = loadDvrFragment(httpCtx, dvrStreamStore, sanjoseFragmentId.getFragmentId());
										}

										// A missing chunk is only logged. With chunk null, nothing
										// is written and the request ends in 404.
										if (chunk == null)
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(
													String.format(Base64.copyValueOf("", 17 * 5), FileChunk.getChars(-5 - -55, ""), Long.valueOf(sanjoseFragmentId.getFragmentId()), uri, bitrateStreamName));

									}
									// session type 2: VOD
									else if (sessionType == 2)
									{
										IHTTPStreamerSanJoseIndex indexVOD;
										if (httpSession == null)
											indexVOD = null;
										else
											indexVOD = ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);

										if (indexVOD == null)
											break handleMediaFile;

										// Looks the chunk up by bitrate and fragment id, then lets
										// the session log it.
										chunk = indexVOD.getChunk(sanjoseFragmentId.getBitrate(), sanjoseFragmentId.getFragmentId());
										((HTTPStreamerSessionSanJose) httpSession).logVODChunk(chunk);
									}
									else
									{
										MediaStreamMap streams = appInstance.getStreams();

										LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = null;

										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

											// A bitrate that matches no stream in the index leaves
											// the packetizer null, so no chunk is found and the
											// result is 404.
											String bitrateStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
											if (bitrateStreamName != null)
											{
												ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
												if (streamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.getChars(51 * 21, "") + uri + Base64.copyValueOf("", 47 * 17) + streamNameParts.resolvedName);
													break handleMediaFile;
												}
												liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) streamPacketizer;
											}
										}
										else
										{
											ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.copyValueOf("", 76 - 43) + uri + FileChunk.getChars(-37 - -10, "") + streamNameParts.resolvedName);
												break handleMediaFile;
											}
											liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) streamPacketizer;
										}

										if (liveStreamPacketizerSanJose != null)
										{
											if (((HTTPStreamerApplicationContextSanJoseStreamer) httpCtx).isSanjoseDebugFragmentRequestErrors())
												chunkRange = liveStreamPacketizerSanJose.getChunkRange();

											// Fetches the chunk by fragment index. When it is
											// missing and debugging is on, the requested index and
											// the packetizer's chunk range are logged.
											chunk = liveStreamPacketizerSanJose.getChunkByIndex(sanjoseFragmentId.getFragmentId());
											if (chunk != null)
												((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(chunk);
											else
												if (((HTTPStreamerApplicationContextSanJoseStreamer) httpCtx).isSanjoseDebugFragmentRequestErrors())
												{
													if (chunkRange != null)
													{
														WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.getChars(20 + 14, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(446 / 73, "") +
																sanjoseFragmentId.getFragmentId() + FileChunk.getChars(41 * 3, "") + chunkRange[0] + "" + chunkRange[1]);
													}
												}
										}
									}

									// checkAndSetPlayLogged gates the play log entry. It is
									// written only when that call returns false.
									if (chunk != null)
									{
										if (!httpSession.checkAndSetPlayLogged())
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info((String) null, httpSession.getStream(), FileChunk.getChars(-51 - -50, ""), "", 200, httpSession.getStreamName());
										}

										String contentType = FileChunk.getChars(3 * 53, "");
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpResp);

										httpResp.setHeader(Base64.copyValueOf("", 23 + 87), contentType);
										// The cache header value depends on whether the chunk is
										// cacheable.
										httpResp.setHeader(FileChunk.getChars(70 + 86, ""), chunk.isCacheable() ? FileChunk.getChars(805 / 194, "") : Base64.copyValueOf("", 33 * 7));
										httpResp.setHeader(Base64.copyValueOf("", 51 * 27), getHTTPDate());

										if (chunkRange != null)
											httpResp.setHeader(Base64.copyValueOf("", 1161 / 246), chunkRange[0] + "" + chunkRange[1]);

										OutputStream outputStream = httpResp.getOutputStream();

										// Uses the reference-writing overload when the output
										// stream supports it, and a plain write otherwise.
										IFasterByteArrayWriteReference refOutputStream = null;
										if (outputStream instanceof IFasterByteArrayWriteReference)
										{
											refOutputStream = (IFasterByteArrayWriteReference) outputStream;
										}

										Iterator<LiveStreamingSanJoseBlock> iterator = chunk.getBlockList().iterator();

										while (iterator.hasNext())
										{
											LiveStreamingSanJoseBlock block = iterator.next();

											if (refOutputStream != null)
												refOutputStream.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
											else
												outputStream.write(block.getBuffer(), block.getOffset(), block.getLen());

											// Adds up the body length across blocks. For example,
											// blocks of 1000 and 2500 bytes make 3500, and the
											// session counter also adds the header size.
											messagesOut += block.getLen();
										}

										if (httpSession != null)
										{
											IMediaStream stream = httpSession.getStream();
											if (stream != null)
												stream.getMediaIOPerformance().incrementMessagesOut(messagesOut, 1);

											httpSession.getIOPerformanceCounter().incrementMessagesOut(messagesOut + httpResp.getHeaderSize(), 1);
										}
										sendResponse = true;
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
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error(Base64.copyValueOf("", -40 + 52) + e.toString());
			e.printStackTrace();
		}

		if (!sendResponse)
		{
			if (waitForStreamData)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				httpResp.setResponseCode(404);
			}
		}
	}

	/**
	 * Fetches the manifest entry and the chunk data for the video and audio tracks at one fragment
	 * index, and hands all four to convertDvrChunks. Missing pieces are logged and passed on as
	 * null. A null store means all four are null. The index is narrowed to int for the store
	 * lookups.
	 */
	private final LiveStreamPacketizerSanJoseChunk loadDvrFragment(IHTTPStreamerApplicationContext streamerAppContext, IDvrStreamStore dvrStreamStore, long dvrFragmentIndex)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.getChars(54 - -30, ""), FileChunk.getChars(537 / 167, ""), Long.valueOf(dvrFragmentIndex)));

		DvrChunk videoChunkData = null;
		DvrManifestEntry videoChunkEntry = null;
		DvrChunk audioChunkData = null;
		DvrManifestEntry audioChunkEntry = null;

		if (dvrStreamStore != null)
		{
			// 9: video, 8: audio
			if (dvrStreamStore.hasVideo())
			{
				videoChunkEntry = dvrStreamStore.getDvrEntryByIndex(9, (int) dvrFragmentIndex);
				if (videoChunkEntry == null)
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 807 / 151) + dvrFragmentIndex);

				videoChunkData = dvrStreamStore.getDvrChunkByIndex(9, (int) dvrFragmentIndex);
				if (videoChunkData == null)
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 13 * 49) + dvrFragmentIndex);
			}

			if (dvrStreamStore.hasAudio())
			{
				audioChunkEntry = dvrStreamStore.getDvrEntryByIndex(8, (int) dvrFragmentIndex);
				if (audioChunkEntry == null)
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(103 + 40, "") + dvrFragmentIndex);

				audioChunkData = dvrStreamStore.getDvrChunkByIndex(8, (int) dvrFragmentIndex);
				if (audioChunkData == null)
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(13 + 32, "") + dvrFragmentIndex);
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).convertDvrChunks(streamerAppContext, videoChunkEntry, videoChunkData, audioChunkEntry, audioChunkData);

		return chunk;
	}

	/**
	 * Looks for a DVR marker in the URI. It takes the text before the position that lastIndexOf
	 * returns, splits it, and tests whether the last piece, upper-cased, starts with a fixed
	 * prefix. It returns false when there is no piece to test.
	 */
	private final boolean isDvrUrl(String uri)
	{
		int pos = uri.lastIndexOf("");
		if (pos >= 0)
		{
			String[] parts = uri.substring(0, pos).split(Base64.copyValueOf("", 62 - -38));
			if (parts.length >= 1)
				return parts[parts.length - 1].toUpperCase().startsWith(FileChunk.getChars(1265 / 221, ""));
		}
		return false;
	}
}
