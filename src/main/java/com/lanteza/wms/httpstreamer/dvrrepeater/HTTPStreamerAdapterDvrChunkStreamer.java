/*
 * Serves HTTP requests for ranges of DVR chunks so another server can repeat a DVR stream, writing
 * the selected raw chunks as one serialized response body. service takes every message on an
 * IoSession. For type 3 messages it either replays a request parked on the RtmpSessionInfo or runs
 * idle and stalled-write checks that may close the connection; other messages go to serviceMsg,
 * which records the close-on-idle flag and passes matching paths to onDvrChunk. onDvrChunk
 * resolves the application, reuses or creates one streamer session per application context through
 * sessionIdMap, validates it, checks the stream store with canRepeat, then gathers chunks with
 * collectChunks and writes them.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * HTTP streamer adapter whose request handling runs per IoSession message rather than through a
 * plain servlet-style call.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Set once in init from the logger's debug level and never updated afterwards; it only gates
	 * the extra info logging in this class.
	 */
	protected boolean debugLog = false;

	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Maximum age in milliseconds of a parked request; service compares it against the request's
	 * creation time and answers 404 once it is exceeded.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds used when the last request asked for close-on-idle; it is
	 * compared against the time since the session's last I/O.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for connections without close-on-idle, and also the longest time
	 * the queued write byte count may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Value sent as a response header on every successful chunk response; init may replace it from
	 * the adapter properties.
	 */
	protected String chunkMimeType = FileChunk.getChars(48 - 1, "");
	/**
	 * Maps an application instance context string to one streamer session id, so all requests for
	 * the same context share a single session instead of creating one each time.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	@Override
	public void init()
	{
		// Base initialization runs first; each property lookup below passes the current field
		// value as its fallback, so a missing property keeps the default set on the field.
		super.init();
		chunkMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 29 * 25), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(69 + 77, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.copyValueOf("", 45 * 13), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.copyValueOf("", 92 - 31), tcpKeepAliveTimeout);
		// Debug state is sampled only here, so turning debug logging on later does not enable the
		// extra logging until init runs again.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Accepts a path when the base adapter does, or otherwise when the path, cut at the separator
	 * found by indexOf, contains a fixed marker; the decision is logged in debug mode.
	 */
	@Override
	public boolean canHandle(String rawPath)
	{
		int qIndex = rawPath.indexOf("");
		if (qIndex >= 0)
			rawPath = rawPath.substring(0, qIndex);
		boolean ret = super.canHandle(rawPath);
		if (!ret)
			ret = (rawPath.indexOf(FileChunk.getChars(107 + 59, "")) >= 0);

		if (debugLog == true)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 53 - 31) + rawPath + Base64.copyValueOf("", 86 - 17) + ret);

		return ret;
	}

	/**
	 * Time is read once and passed down, so every timeout comparison and session touch in one call
	 * uses the same instant.
	 */
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		long curTimeMillis = System.currentTimeMillis();

		// For type 3 the incoming message itself is not serviced; the branch either retries a
		// parked request or does connection housekeeping.
		if (req.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 445 / 119));
			// Reading the pending request also clears it, so it is replayed once per call; if
			// serviceMsg parks it again, isPendingRequest becomes true below.
			RtmpRequestMessage preQuest = sessionInfo.getAndClearPendingRequest();
			if (preQuest != null)
			{
				serviceMsg(curTimeMillis, session, preQuest, resp);
				if (sessionInfo.isPendingRequest())
				{
					// Example: a request created at 1000 ms and still pending at 9500 ms has
					// waited 8500 ms, more than the default 8000, so it is dropped and answered
					// with 404.
					if (curTimeMillis - preQuest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(55 * 59, "") + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						resp.setResponseCode(404);
					}
				}
			}
			else
			{
				long idlePeriod = curTimeMillis-session.getLastIoTime();
				boolean doClose = false;
				long lastBytesToWriteBytes = 0;
				long lastBytesToWriteTime = 0;
				long curBytesToWriteBytes = session.getScheduledWriteBytes();
				
				// No bytes are queued, so the stall tracker is reset to -1 and the connection is
				// closed only if it has been idle past the limit chosen by the close-on-idle flag.
				if (curBytesToWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					if (sessionInfo.isCloseOnIdle())
					{
						// In this branch doClose stays false even when the session is closed, so
						// the HTTP sessions are still touched below.
						if (idlePeriod >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (idlePeriod >= tcpKeepAliveTimeout)
						{
							session.close();
							doClose = true;
						}
					}
				}
				else
				{
					lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					lastBytesToWriteTime = sessionInfo.getLastBytesToWriteTimecode();

					// Stall detection: a new or changed queued byte count restarts the timer.
					// Example: 4096 bytes queued at 0 ms and still 4096 at 5001 ms exceeds the
					// default 5000 ms, so the connection is closed.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes!=curBytesToWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(curBytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(curTimeMillis);
					}
					else
					{
						if (curTimeMillis - lastBytesToWriteTime > tcpKeepAliveTimeout)
						{
							session.close();
							doClose=true;
						}
					}
				}
				
				// Touching the attached HTTP sessions keeps them alive for as long as this
				// connection stays open and is not being closed here.
				if (!doClose)
				{
					for (IHTTPStreamerSession httpSession : sessionInfo.getHTTPSession())
						httpSession.touch(curTimeMillis);				
				}
			}
		}
		else
			serviceMsg(curTimeMillis, session, req, resp);
	}

	/**
	 * Any exception is logged and swallowed, so the caller never sees a failure from request
	 * parsing or chunk serving.
	 */
	public void serviceMsg(long curTimeMillis, IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 25 - -58));

			String rawPath = req.getPath();

			if (rawPath.endsWith(Base64.copyValueOf("", -77 + 126)))
				rawPath = rawPath.substring(0, rawPath.length() - 1);
			if (debugLog == true)
				WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 175 / 39) + rawPath);
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpResp = new HTTPStreamerResponse(resp);

			IVHost vhost = req.getVHost();

			// The close-on-idle flag comes from a request header compared case-insensitively with
			// a fixed token; it is recomputed on every request, so the latest request decides
			// which idle limit service applies.
			String connectionHeader = httpReq.getHeader(FileChunk.getChars(41 * 35, ""));
			boolean isCloseOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.getChars(910 / 173, "")))
				isCloseOnIdle = true;
			sessionInfo.setCloseOnIdle(isCloseOnIdle);

			int qIndex = rawPath.indexOf("");
			if (qIndex >= 0)
				rawPath = rawPath.substring(0, qIndex);

			// Only paths ending with the chunk suffix reach onDvrChunk; other paths leave the
			// response untouched here.
			if (rawPath.endsWith(FileChunk.getChars(-19 + 30, "")))
				onDvrChunk(curTimeMillis, session, vhost, httpReq, httpResp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 257 / 80)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a session from request headers: the host header is split at its port separator, the
	 * URI header is URL-decoded and split into path and query.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpReq, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		HTTPStreamerSessionDvrChunk httpSession = new HTTPStreamerSessionDvrChunk();
		httpSession.setReferrer(httpReq.getHeader(FileChunk.getChars(124 + 51, "")));

		String rawServer = httpReq.getHeader(Base64.copyValueOf("", 371 / 58));
		int rawPort = httpReq.getServerPort();

		if (rawServer != null)
		{
			int pIndex = rawServer.indexOf("");
			if (pIndex >= 0)
			{
				try
				{
					// A non-numeric port part is ignored, keeping the port reported by
					// getServerPort, but the host is still cut at the separator.
					rawPort = Integer.parseInt(rawServer.substring(pIndex + 1));
				}
				catch (Exception e)
				{
				}
				rawServer = rawServer.substring(0, pIndex);
			}
		}

		httpSession.setServerIp(rawServer);
		httpSession.setServerPort(rawPort);
		
		String uri = httpReq.getHeader(Base64.copyValueOf("", 9 * 33));
		String queryStr = null;
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);
			int qIndex = uri.indexOf("");
			// The test is greater than zero, so a separator at the very start leaves the URI
			// unchanged and the query string null.
			if (qIndex > 0)
			{
				queryStr = uri.substring(qIndex + 1);
				uri = uri.substring(0, qIndex);
			}
		}

		httpSession.setUri(uri);
		httpSession.setQueryStr(queryStr);
		httpSession.setUserAgent(httpReq.getHeader(FileChunk.getChars(-29 - 61, "")));

		httpSession.setCookieStr(httpReq.getHeader(FileChunk.getChars(65 + 58, "")));
		httpSession.setIpAddress(httpReq.getRemoteAddr());
		httpSession.addStreamDomainStr(streamDomainStr);
		
		// Registration is left to the base overload; sessionId may be null here when sessionIdMap
		// had no entry for this context.
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}

	/**
	 * Every branch that sets a response code sets done; any path that leaves it false, including
	 * an exception, ends in a 404 at the bottom.
	 */
	public void onDvrChunk(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		boolean done = false;
		boolean isPending = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(700 / 124, ""));
		IHTTPStreamerSession httpSession = null;

		try
		{
			String urlStr = httpReq.getHeader(FileChunk.getChars(32 - 24, ""));
			if (urlStr != null)
			{
				// app instance and stream names contain URI escaped characters
				String expandedURL = HTTPStreamerUtils.urlDecode(urlStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(968 / 142, ""), Base64.copyValueOf("", 614 / 157), expandedURL));

				DvrStreamingURL dvrURL = new DvrStreamingURL(expandedURL, 2);
				String appName = dvrURL.getAppName();
				String instanceName = dvrURL.getAppInstanceName();
				String streamName = dvrURL.getStreamName();
				// The base name drives the domain string and stream name resolution, while the
				// full versioned name is used for the stream manager and chunk lookups.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String queryStr = dvrURL.getQueryStr();

				String adapterName = getAdapterName();
				IHTTPStreamerApplicationContext appContext = this.getHTTPStreamerAppContext(vhost, appName, instanceName, adapterName, true);
				// Without an application context nothing sets done, so the request falls through
				// to 404 after the warning.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 12 - -63), FileChunk.getChars(76 - 36, ""), expandedURL, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					// The thread context is set before any further call that works with this
					// application instance.
					setThreadContext(appInstance);
					String streamDomainStr = this.getStreamDomainStr(appInstance, baseStreamName);
					// the flag indicates we are a DVR Repeater
					boolean isRepeater = true;
					boolean isPlayback = isDvrRepeater(appInstance);
					String dvrId = determineDvrId(isRepeater, isPlayback);

					// parse the fragment ID from the URL
					DvrChunkFragmentId fragId = DvrChunkFragmentId.parseURL(expandedURL);
					// see if we have a session to work with
					String sessionId = sessionIdMap.get(appInstance.getContextStr());
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					httpSession = null;
					if (sessionId != null)
						httpSession = httpStreamerContext.getSessions().getSession(sessionId);

					boolean doHttpSessionLog = false;
					if (httpSession == null)
					{
						httpSession = createSession(httpReq, appInstance, sessionId, streamDomainStr);
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
						// The create notification is sent later, and only if the new session
						// passes validation.
						doHttpSessionLog = true;
					}

					// determine what our logically refered to stream name is
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isPlayback, baseStreamName);

					boolean isActive = true;

					if (httpSession != null)
					{
						// Validation runs at most until it succeeds; later requests on the same
						// session skip markSessionValid.
						if (!httpSession.isValidated())
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.copyValueOf("", 119 - 89), httpSession, httpReq.getRemoteAddr());
						httpSession.touch(curTimeMillis);
						isActive = httpSession.isActive();
						sessionInfo.addHTTPSession(httpSession);
					}

					// A session that still fails validation is refused with 403 and no chunk
					// lookup happens.
					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(17 * 25, ""));
						httpResp.setResponseCode(403);
						done = true;
					}
					else
					{
						if (doHttpSessionLog)
							this.notifySessionCreate(httpSession, appInstance);

						// The domain string is built from the vhost name and context string, so
						// this check rejects a session created for another application instance.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr))
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(49 * 57, ""), Base64.copyValueOf("", 115 - 55), expandedURL, streamDomainStr));
							httpResp.setResponseCode(403);
							done = true;
						}
						else
						{
							// An inactive session leaves done false, so the request is answered
							// with 404 rather than 403.
							if (isActive)
							{
								if (httpSession == null || httpSession.isAcceptSession())
								{
									// Redirect sessions get a redirect response from the session
									// itself instead of chunk data.
									if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 29 * 63) + expandedURL + Base64.copyValueOf("", -13 - -32) + httpSession.getSessionId() + FileChunk.getChars(153 / 34, "") + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(httpResp);
										done = true;
									}
									else
									{
										// lookup the media stream manager
										IDvrStreamManager streamManager = resolveStreamManager(appInstance, dvrId, streamName);
										if (streamManager == null)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(59 * 61, ""), FileChunk.getChars(3 - -49, ""), expandedURL, streamName));
											httpResp.setResponseCode(403);
											done = true;
										}
										else
										{
											ArrayList<Integer> indexes = fragId.getTypes();
											int startIndex = fragId.getStartIndex();
											int endIndex = fragId.getEndIndex();

											// canRepeat refuses when the stream store is missing
											// or is encrypted without a repeater shared secret;
											// both cases answer 403.
											if (!this.canRepeat(streamManager, streamName, indexes, startIndex, endIndex))
											{
												WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(52 - 20, ""), Base64.copyValueOf("", -48 - -11), expandedURL, streamName));
												httpResp.setResponseCode(403);
												done = true;
											}
											else
											{
												DvrRawChunksHolder chunksHolder = collectChunks(streamManager, streamName, indexes, startIndex, endIndex);
												if (chunksHolder == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-18 - -35, ""), Base64.copyValueOf("", 110 - 64), expandedURL, streamName, startIndex, endIndex));
													httpResp.setResponseCode(403);
													done = true;
												}
												else
												{
													// log only the initial play request
													if (!httpSession.checkAndSetPlayLogged())
														WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.getChars(99 + 73, ""), "", 200, httpSession.getStreamName());
													httpResp.setHeader(FileChunk.getChars(55 + 13, ""), chunkMimeType);
													httpResp.setHeader(FileChunk.getChars(299 / 75, ""), "");
													httpResp.setHeader(Base64.copyValueOf("", 17 * 37), getHTTPDate());

													OutputStream out = httpResp.getOutputStream();

													IFasterByteArrayWriteReference blocking = null;
													// When the output stream supports it, the write goes
													// through the variant that takes an extra true flag;
													// otherwise a plain OutputStream write is used.
													if (out instanceof IFasterByteArrayWriteReference)
														blocking = (IFasterByteArrayWriteReference) out;

													// Write the serialized object
													byte[] dataToWrite = chunksHolder.serialize();

													// A null serialization answers 403 even though the
													// headers above were already set on the response.
													if (dataToWrite == null)
													{
														WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(35 * 49, ""), FileChunk.getChars(-38 - -50, ""), expandedURL, streamName, startIndex, endIndex));
														httpResp.setResponseCode(403);
														done = true;
													}
													else
													{
														if (blocking != null)
															blocking.write(dataToWrite, 0, dataToWrite.length, true);
														else
															out.write(dataToWrite, 0, dataToWrite.length);
														
														// The media stream counts body bytes only, while the
														// session counter adds the header size; example: a
														// 10000 byte body with 200 header bytes adds 10000
														// and 10200.
														int bytesWritten = dataToWrite.length;
														if (httpSession != null)
														{
															IMediaStream stream = httpSession.getStream();
															if (stream != null)
																stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);

															httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResp.getHeaderSize(), 1);
														}

														done = true;
													}
												}
											}
										}
									}
								}
								else
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -43 - 28), FileChunk.getChars(46 - -62, ""), expandedURL));
									httpResp.setResponseCode(403);
									done = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 5 * 39) + e.toString());
			e.printStackTrace();
		}

		if (!done)
		{
			if (isPending)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpReq).getRTMPRequest());
				return;
			}
			else
				httpResp.setResponseCode(404);
		}
	}

	/**
	 * The stream name is ignored, so every stream of one application instance shares the same
	 * domain string.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}

	/**
	 * Returns false when the manager is null, when no store exists for the stream, or when the
	 * store is encrypted and the manager has an empty repeater shared secret; otherwise true.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> keyIndexes, int startIndex, int endIndex)
	{
		boolean canRepeat = false;
		if (streamManager == null)
		{
			return canRepeat;
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 103 - 14), Base64.copyValueOf("", 70 + 96), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));

		IDvrStreamStore mediaStore = streamManager.getStreamStore(streamName);

		if (mediaStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 15 - 4), FileChunk.getChars(92 - 30, ""), streamManager.getContextStr() + "" + streamName));
			return canRepeat;
		}
		else if (mediaStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 4 - -33), FileChunk.getChars(15 - -18, ""), mediaStore.getContextStr()));
			return canRepeat;
		}

		return true;
	}

	/**
	 * Returns null only when the manager or its store is missing; otherwise a holder is returned
	 * even if some or all chunks were absent.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> indexes, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return null;

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 385 / 84), Base64.copyValueOf("", -33 - -59), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));

		IDvrStreamStore mediaStore = streamManager.getStreamStore(streamName);

		if (mediaStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(7 * 15, ""), Base64.copyValueOf("", 391 / 56), streamManager.getContextStr() + "" + streamName));
			return null;
		}

		DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
		try
		{
			DvrChunk dvrChunk = null;

			// The range is inclusive and chunks are added index by index, each with every type.
			// Example: start 3, end 4, types 0 and 1 give lookups (0,3), (1,3), (0,4), (1,4).
			for (int i = startIndex; i <= endIndex; i++)
			{
				for (Integer ti : indexes)
				{
					dvrChunk = mediaStore.getDvrChunkByIndex(ti, i);

					if (dvrChunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(60 - 57, ""), Base64.copyValueOf("", -8 - 41), ti, i));
						addChunkToHolder(chunksHolder, ti, i, dvrChunk);
					}
					else
					{
						// A missing chunk is logged and skipped, so the holder can be partial
						// without the caller being told.
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 615 / 115), Base64.copyValueOf("", 336 / 97), mediaStore.getContextStr(), ti, i));
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops collection, yet the chunks gathered so far are still returned and
			// served.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 43 * 29), Base64.copyValueOf("", 3 - -24), mediaStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(951 / 185, "") + chunksHolder + Base64.copyValueOf("", 10 - -13) +chunksHolder.getNumberChunks());

		return chunksHolder;
	}

	private final IDvrStreamManager resolveStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(27 * 47, ""), FileChunk.getChars(82 - 6, ""), appInstance.getContextStr() + "" + streamName));
		// Lookup uses the full stream name and the dvrId chosen in onDvrChunk.
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
	}

	/**
	 * Each chunk is wrapped with its type and index so the serialized holder keeps that position
	 * for every block.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder holder, int type, int index, DvrChunk chunk)
	{
		holder.addChunk(new DvrRawChunkBlock(type, index, chunk));
	}

}
