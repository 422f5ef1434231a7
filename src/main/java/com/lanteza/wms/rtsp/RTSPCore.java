/*
 * Handles each RTSP method for one client session through static handlers. Each handler first lets
 * the RTPSession's matching on-callback veto the request, then drives the session's RTPStream.
 * Unless it returns early or defers, it appends one RTSPResponseMessage carrying the request's
 * CSeq and the session id to the shared responses. Stream state carries across calls: describe and
 * setup can create the stream, announce creates it and attaches or caches it, setup binds a track
 * and transport to it, and play, record and pause act on what setup left. Outcomes collect in an
 * RTPRequestStatus whose code and message become the reply, and each handler catches and logs its
 * own exceptions.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{

	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";

	public static final String HEADER_TRANSPORT = "";
	
	/**
	 * Answers DESCRIBE by reusing the stream already attached to the session, or creating one in
	 * mode 1 from the request URL. It then does one of three things: writes a redirect reply,
	 * defers the request while the published stream is not ready, or replies with the text
	 * returned by stream.describe as the response body.
	 */
	public static void describe(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			String session=null;
			String redirectURL=null;
			
			RTPStream stream=null;
			
			boolean lastDefer=false;
			boolean redirected=false;
			
			IApplicationInstance appInstance = null;
			
			// Read once because it is used twice: in the redirect log line and, further down, as
			// the source of the echoed header value.
			String requestHeader = request.getHeader(Base64.copyValueOf("", 255 / 83));
			
			stream = rtpSession.getRTSPStream();
			if (stream == null)
				stream = createRTSPStream(status, rtpSession, request, responses, 1, null);


			// The loop body runs exactly once. Each failure uses break to jump straight to the
			// shared status handling below, without nesting the later steps.
			do
			{
				if (rtpSession != null)
				{
					// The callback runs before any check so it can invalidate the session or turn
					// it into a redirect, both of which are tested right after.
					rtpSession.onDescribe(request, responses);
					if (!rtpSession.isSessionValid())
					{ 
						RTSPStatics.setStatus(status,403);
						break;
					}
					// The redirect branch builds and adds its own reply, with the code from
					// getRedirectSessionCode. Setting redirected keeps the generic reply below
					// from being added as a second response.
					if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());

						RTSPResponseMessage msg = new RTSPResponseMessage();
						msg.setResponseCode(status.getResponseCode());
						String message = rtpSession.getRedirectSessionMessage();
						if (message != null)
							msg.setResponseMessage(message);
						msg.setCSeq(request.getCSeq());
						msg.setHeader(FileChunk.getChars(936 / 242, ""), "");
						String redirectSessionURL = rtpSession.getRedirectSessionURL();
						if (redirectSessionURL != null)
							msg.setHeader(Base64.copyValueOf("", 66 + 97), redirectSessionURL);
						
						if (rtpSession != null)
							msg.setSession(rtpSession.getSessionId());

						responses.addMessage(msg);
						redirected=true;
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(
								FileChunk.getChars(5 * 37, "") + requestHeader +
								Base64.copyValueOf("", -55 - 41) + message + "" +
								rtpSession.getRedirectSessionCode() + Base64.copyValueOf("", 223 / 38) +
								redirectSessionURL);
						
						break;
					}
				}
					
				// The list passed to lockRepeaterStreams always holds exactly one name, the
				// stream's own.
				List<String> streamNames = new ArrayList<String>();
				streamNames.add(stream.getStreamName());
				stream.lockRepeaterStreams(streamNames);
				
				appInstance = stream.getAppInstance();
				// Without an application instance the request fails with 403 and the session is
				// invalidated. The failing status then triggers the shutdown step after the loop.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("", 47 * 5) + stream.getAppName() + Base64.copyValueOf("", 9 + 12));
					RTSPStatics.setStatus(status,403);
					rtpSession.setSessionValid(false);
					break;
				}

				if (rtpSession != null)
					rtpSession.setDescribe(true);

				// A description is produced only when the published stream is ready or the request
				// is flagged as the last deferral. Otherwise lastDefer is set, the request is
				// marked deferred, and no response is added on this call.
				if (request.isLastDefer() || stream.isPublishStreamReady())
				{
					session =stream.describe(rtpSession, status);
					if (session != null)
					{
						if (rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.copyValueOf("", -61 - -46)+session);
					}
				}
				else
					lastDefer=true;
			} while(false);

			// Any failing status shuts the session down and marks the responses closed, whether it
			// came from the veto, the missing application instance or stream.describe. The
			// description is dropped, so no body is written.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
				session =null;
			}
			
			// Only one reply path runs. A deferred request gets no message, a redirect has already
			// added its own, and every other case gets the generic reply built here.
			if (lastDefer)
				request.setDefer(true);
			else if (!redirected)
			{
				RTSPResponseMessage msg = new RTSPResponseMessage();

				msg.setResponseCode(status.getResponseCode());
				msg.setResponseMessage(status.getResponseMessage());

				msg.setCSeq(request.getCSeq());

				msg.setHeader(Base64.copyValueOf("", 15 * 31), "");

				Date now = new Date();

				// The date is formatted with the system default time zone and locale, and the same
				// string is placed in two headers.
				String dateStr = FastDateFormat.getInstance(FileChunk.getChars(6 + 84, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
		
				msg.setHeader(Base64.copyValueOf("", 57 * 11), dateStr);
				msg.setHeader(Base64.copyValueOf("", 112 + 53), dateStr);
				msg.setHeader(Base64.copyValueOf("", 472 / 82), "");
				String headerValue = null;
				if (requestHeader != null && requestHeader.indexOf(Base64.copyValueOf("", 643 / 109)) >= 0)
				{
					// echo the trimmed request header, truncated and with the expected ending
					headerValue = requestHeader.trim();
					
					int posCr = headerValue.indexOf("");
					
					if (posCr >= 0)
						headerValue = headerValue.substring(0, posCr);
						
					if (!headerValue.endsWith(""))
						headerValue += "";
				}
				
				
				if (headerValue != null)
					msg.setHeader(Base64.copyValueOf("", -18 - 1), headerValue);
				
				if (rtpSession != null)
					msg.setSession(rtpSession.getSessionId());

				if (session !=null)
				{
					try
					{
						// getBytes() with no argument encodes with the platform default charset. A
						// write failure is only logged, and the reply is still added without a
						// body.
						msg.getOutputStream().write(session.getBytes());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(41 * 63, "") + e.toString());
					}
				}
				
				responses.addMessage(msg);
				
				// The access log entry is written only for a still-valid session.
				// updateLoggingValues must come before the log call and clearLoggingValues after
				// it.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(59 * 11, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(678 / 192, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds an RTPStream for the request URL, registers it with the session and resolves its
	 * stream name. Callers pass mode 1 (describe), 2 (announce) or 0 (setup). If the alias cannot
	 * be resolved, the status becomes 404 and the session is invalidated, but the partly set-up
	 * stream is still returned. After an exception, whatever was built so far, possibly null, is
	 * returned.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses, int mode, String params)
	{
		RTPStream stream=null;
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, false);			
			String url = rtpUrl.getUrlId();
			RTPContext rtpContext = request.getVHost().getRTPContext();
			// With no params a bare stream is created. Otherwise RTPUtils.decodeStreamInfo builds
			// it from params; announce passes the request body here.
			if (params == null)
				stream = new RTPStream(rtpContext, url);
			else
				stream = RTPUtils.decodeStreamInfo(rtpContext, url, params);
			String ipAddress = request.getWMSSessionInfo().getIpAddress();
			
			stream.setRTSP(true);
			stream.setMode(mode);
			stream.setOutHost(ipAddress);

			// The stream joins the session before its name is resolved, so it is attached even
			// when resolution fails below.
			rtpSession.addRTSPStream(stream);

			// A host already present on the stream is kept; the URL host is used only when none is
			// set.
			if (stream.getHost() == null)
				stream.setHost(rtpUrl.getHost());

			stream.setAppName(rtpUrl.getAppName());
			stream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String query = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			String streamSeperator = Base64.copyValueOf("", 910/192);
			// Alias resolution needs the session's instance to be an ApplicationInstance. Any
			// other type throws ClassCastException, which is caught below. A null result means no
			// playable name.
			streamName = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			if (streamName == null)
			{
				RTSPStatics.setStatus(status,404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// Element 0 becomes the stream name and element 1 the extension, split using the
				// separator read just above.
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamSeperator);
				streamName = streamParts[0];
				String streamExt = streamParts[1];
				
				stream.setStreamName(streamName);
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamExt);
				stream.setStreamQueryStr(query);
				// createStream is called only after the name, extension and query string are set,
				// since those fields are all assigned beforehand.
				stream.createStream(status);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 63 * 59) + e.toString());
			e.printStackTrace();
		}
		return stream;
	}
	
	/**
	 * Answers ANNOUNCE by taking the request body as the stream description, building a mode-2
	 * stream from it and calling stream.announce. The reply carries the status and no body.
	 */
	public static void announce(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String session=null;
			RTPStream stream = null;
			
			RTPRequestStatus status=new RTPRequestStatus();
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(request, responses);
					if (!rtpSession.isSessionValid())
					{ 
						RTSPStatics.setStatus(status,403);
						break;
					}
				}
				
				RTPContext rtpContext = request.getVHost().getRTPContext();

				session = request.getBodyAsString();
				if (session != null)
				{
					if (rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.copyValueOf("", 51 * 45)+session);
				}
				
				stream = createRTSPStream(status, rtpSession, request, responses, 2, session);
				// cache the current stream for a bound setup command
				if (rtpSession == null)
					rtpContext.cacheRTPStream(stream);
				else
					rtpSession.addRTSPStream(stream);

				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(29 - 40, "") + stream.getAppName() + Base64.copyValueOf("", 37 - 11));
					RTSPStatics.setStatus(status,403);
					rtpSession.setSessionValid(false);
					break;
				}

				if (rtpSession != null)
					rtpSession.setAnnounce(true);
				stream.announce(status);

				// Inside the loop, so an earlier break skips this access log entry.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(47 - 10, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			} while(false);

			// Unlike describe, a reply is added even after a failure, carrying the failing code
			// and message.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
			}

			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());

			msg.setCSeq(request.getCSeq());
			msg.setHeader(Base64.copyValueOf("", -11 - 24), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responses.addMessage(msg);


		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-65 - 23, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Replies with only the CSeq, one fixed header and the session id; the response code is left
	 * at the message's default. When the callback vetoes, the method returns without adding any
	 * response.
	 */
	public static void getParameter(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onGetParameter(request, responses);
				if (!rtpSession.isSessionValid())
				{ 
					RTSPStatics.setStatus(status,403);
					return;
				}
			}
			
			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setCSeq(request.getCSeq());
			msg.setHeader(FileChunk.getChars(117 + 26, ""), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responses.addMessage(msg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 17 * 15) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as getParameter: on a veto it returns with no response, otherwise it sends a
	 * minimal reply with one fixed header.
	 */
	public static void setParameter(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(request, responses);
				if (!rtpSession.isSessionValid())
				{ 
					RTSPStatics.setStatus(status,403);
					return;
				}
			}
			
			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setCSeq(request.getCSeq());
			msg.setHeader(Base64.copyValueOf("", 127 - 70), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responses.addMessage(msg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 6 + 35) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same minimal reply as getParameter, plus two further fixed headers after the session id.
	 */
	public static void options(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onOptions(request, responses);
				if (!rtpSession.isSessionValid())
				{ 
					RTSPStatics.setStatus(status,403);
					return;
				}
			}
			
			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setCSeq(request.getCSeq());
			msg.setHeader(Base64.copyValueOf("", 565 / 134), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());
			
			msg.setHeader(FileChunk.getChars(59 * 3, ""), "");
			msg.setHeader(FileChunk.getChars(45 * 17, ""), "");

			responses.addMessage(msg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 86 + 17) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Pauses the stream that earlier describe, announce or setup attached to the session. With no
	 * stream it logs one request header value and still replies with the unchanged status.
	 */
	public static void pause(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackId =request.getTrackId();

			String session=null;
			
			boolean lastDefer=false;
			
			RTPRequestStatus status=new RTPRequestStatus();
			
			IApplicationInstance appInstance = null;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(request, responses);
					if (!rtpSession.isSessionValid())
					{ 
						RTSPStatics.setStatus(status,403);
						break;
					}
				}
				
				RTPStream stream = rtpSession.getRTSPStream();
				if (stream == null)
				{
					String headerValue=request.getHeader(Base64.copyValueOf("", 117 + 75));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 73 - 59)+headerValue);
					break;
				}

				appInstance = stream.getAppInstance();
				
				stream.pause(status);
			} while(false);

			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());

			msg.setCSeq(request.getCSeq());
			msg.setHeader(Base64.copyValueOf("", 105 - 81), "");
			msg.setSession(rtpSession.getSessionId());

			responses.addMessage(msg);
			
			// Logged only for a valid session. appInstance stays null if the stream lookup failed.
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.copyValueOf("", 372 / 89), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(22 + 111, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts playback of the session's stream over an optional range. The reply carries the range
	 * and RTP info taken from the play result, not from the request.
	 */
	public static void play(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackId =request.getTrackId();

			String session=null;
			
			boolean lastDefer=false;
			
			RTPRequestStatus status=new RTPRequestStatus();
			
			RTPStream stream=null;
			
			IApplicationInstance appInstance = null;
			
			RTPStreamPlayResult playResult = null;
			// A value of -1 means no bound was given. Such a value survives only if no play result
			// replaces it.
			double rangeStart = -1;
			double rangeStop = -1;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(request, responses);
					if (!rtpSession.isSessionValid())
					{ 
						RTSPStatics.setStatus(status,403);
						break;
					}
				}

				stream = rtpSession.getRTSPStream();

				if (stream == null)
				{
					String headerValue=request.getHeader(FileChunk.getChars(983 / 144, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-27 - 4, "")+headerValue);
					break;
				}
				else
				{
					String rangeStr=request.getHeader(FileChunk.getChars(33 * 15, ""));
					
					if (rangeStr != null)
					{
						// Element 0 is the start and element 1 the stop. A negative stop is
						// replaced by the stream duration: a start of 10 and stop of -1 on a
						// stream whose getDuration is 60 reach stream.play as 10 and 60.
						double[] range = RTPUtils.decodeRangeHeader(rangeStr);
						rangeStart = range[0];
						rangeStop = range[1];
						if (rangeStop < 0)
							rangeStop = stream.getDuration();
					}
					
					playResult = stream.play(status, rangeStart, rangeStop);

					// The reply uses the bounds returned by stream.play, so the stream can adjust
					// what the client asked for.
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					
					// Ties the stream to the request's WMS session; teardown later detaches it.
					stream.attachToWMSSession(request.getWMSSessionInfo());
					
					appInstance = stream.getAppInstance();
				}
			} while(false);

			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());

			msg.setCSeq(request.getCSeq());
			msg.setHeader(Base64.copyValueOf("", 59 * 21), "");
			msg.setSession(rtpSession.getSessionId());

			if (stream != null)
			{
				// Live streams get a fixed header value instead of numbers. For others, the range
				// header needs a start of at least 0: start 10 with stop 60 sends both bounds,
				// start 10 with stop -1 sends the start only, and a negative start sends nothing.
				if (stream.isLive())
				{
					msg.setHeader(FileChunk.getChars(41 + 80, ""), "");
				}
				else
				{
					if (rangeStart >= 0 && rangeStop >= 0)
						msg.setHeader(Base64.copyValueOf("", 1082 / 180), FileChunk.getChars(80 + 91, "")+rangeStart+""+rangeStop);
					else if (rangeStart >= 0)
						msg.setHeader(Base64.copyValueOf("", 48 + 3), FileChunk.getChars(67 + 17, "")+rangeStart+"");
				}
			}
			
			if (playResult != null)
			{
				// The RTP-info header is added only when the play result supplies one.
				String rtpInfo=playResult.getRTPInfo();
				if (rtpInfo != null)
					msg.setHeader(Base64.copyValueOf("", -11 - -62), rtpInfo);
			}
			
			responses.addMessage(msg);
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.copyValueOf("", 39 * 23), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-39 - -24, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors play step for step, but calls stream.record and uses its result for the range and
	 * RTP-info headers.
	 */
	public static void record(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackId =request.getTrackId();

			String session=null;
			
			boolean lastDefer=false;
			
			RTPRequestStatus status=new RTPRequestStatus();
			
			RTPStream stream=null;
			
			IApplicationInstance appInstance = null;
			
			RTPStreamPlayResult playResult = null;
			double rangeStart = -1;
			double rangeStop = -1;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(request, responses);
					if (!rtpSession.isSessionValid())
					{ 
						RTSPStatics.setStatus(status,403);
						break;
					}
				}

				stream = rtpSession.getRTSPStream();

				if (stream == null)
				{
					String headerValue=request.getHeader(Base64.copyValueOf("", 43 * 5));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 932 / 207)+headerValue);
					break;
				}
				else
				{
					String rangeStr=request.getHeader(Base64.copyValueOf("", 19 - -64));
					
					if (rangeStr != null)
					{
						double[] range = RTPUtils.decodeRangeHeader(rangeStr);
						rangeStart = range[0];
						rangeStop = range[1];
						if (rangeStop < 0)
							rangeStop = stream.getDuration();
					}
					
					playResult = stream.record(status, rangeStart, rangeStop);

					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					
					stream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = stream.getAppInstance();
				}
			} while(false);

			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());

			msg.setCSeq(request.getCSeq());
			msg.setHeader(Base64.copyValueOf("", -19 - 26), "");
			msg.setSession(rtpSession.getSessionId());

			if (stream != null)
			{
				if (stream.isLive())
				{
					msg.setHeader(Base64.copyValueOf("", 71 + 66), "");
				}
				else
				{
					if (rangeStart >= 0 && rangeStop >= 0)
						msg.setHeader(Base64.copyValueOf("", 12 + 127), Base64.copyValueOf("", 29 - 8)+rangeStart+""+rangeStop);
					else if (rangeStart >= 0)
						msg.setHeader(FileChunk.getChars(52 + 101, ""), Base64.copyValueOf("", 47 * 11)+rangeStart+"");
				}
			}

			if (playResult != null)
			{
				String rtpInfo=playResult.getRTPInfo();
				if (rtpInfo != null)
					msg.setHeader(Base64.copyValueOf("", 53 * 21), rtpInfo);
			}

			responses.addMessage(msg);
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(797 / 227, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 709 / 122) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same minimal reply pattern as getParameter: on a veto it returns without a response,
	 * otherwise it sends CSeq, one fixed header and the session id.
	 */
	public static void redirect(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onRedirect(request, responses);
				if (!rtpSession.isSessionValid())
				{ 
					RTSPStatics.setStatus(status,403);
					return;
				}
			}
			
			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setCSeq(request.getCSeq());
			msg.setHeader(FileChunk.getChars(41 * 39, ""), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responses.addMessage(msg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 240 / 53) + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Binds one track of the session's stream to the client's transport, then starts the track
	 * playing or recording according to the stream mode. The negotiated transport and date headers
	 * are returned only on success.
	 */
	public static void setup(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			RTPStream stream=null;
			
			String transport = null;
			boolean startPlay = false;
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(request, responses);
					if (!rtpSession.isSessionValid())
					{ 
						RTSPStatics.setStatus(status,403);
						break;
					}
				}
				
				stream = rtpSession.getRTSPStream();
				
				transport = request.getHeader(FileChunk.getChars(17 * 11, ""));
				if (transport == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-32 - -17, ""));
					break;
				}
					
				String rtspURL = request.getHeader(FileChunk.getChars(39 * 33, ""));

				// no setup bound to announce / describe was used so bind setup to announced stream
				if (stream == null)
				{				
					RTPContext rtpContext = request.getVHost().getRTPContext();
					
					RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
					
					// A stream that announce cached under this URL id is taken first. Only if none
					// is found is a new mode-0 stream created.
					stream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
					if (stream == null)
						stream = createRTSPStream(status, rtpSession, request, responses, 0, null);
					if (stream != null)
						rtpSession.addRTSPStream(stream);
				}
				
				if (stream == null)
				{
					String headerValue=request.getHeader(Base64.copyValueOf("", 25 * 29));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(57 * 33, "")+headerValue);
					break;
				}
				else
				{
					// The best-match string is only split here. track.setup below receives the
					// client's original transport header.
					String transportHeader = stream.transportFindBestMatch(transport);
					String[] transportSplit = transportHeader.split(Base64.copyValueOf("", 8 + 107));
					
					String transportConf = null;
					if (transportSplit.length > 0)
						transportConf = transportSplit[0];
					
					// the request's track id is only used after announce or describe
					String trackId = rtpSession.isAnnounceOrDescribe() ? request.getTrackId() : null;
					
					RTPTrack track = null;
					
					if (trackId == null)
					{
						stream.setMPEGTSOut(true);
						stream.switchSetupToMPEGTS();
						track = stream.getStreamTrack();
						startPlay = true;
					}
					else if (trackId.equals(stream.getStreamName()))
					{
						track = stream.getStreamTrack();
						if (track == null && !stream.isMPEGTSOut())
						{
							stream.setMPEGTSOut(true);
							stream.switchSetupToMPEGTS();
							track = stream.getStreamTrack();
						}
					}
					else
					{
						// Otherwise an exact lookup is tried first, then sloppyGetTrack as a
						// looser fallback.
						track = stream.getTrack(trackId);
						if (track == null)
							track = stream.sloppyGetTrack(trackId);
					}

					// Last fallback is a track with a fixed id. If that also fails, the miss is
					// only logged and the status is left unchanged.
					if (track == null)
						track = stream.getTrack(Base64.copyValueOf("", 72 + 43));
					if (track == null)	
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", -28 - -64)+trackId);

					}
					else
					{
						// The stream is created here if it does not exist yet, for example a newly
						// built stream whose earlier createStream did not take effect.
						if (!stream.streamExists())
							stream.createStream(status);
						
						// Ports are cleared and the setup URL stored before track.setup runs with
						// the client's transport.
						track.clearPorts();
						track.setRTSPSetupURL(rtspURL);
						
						track.setup(status, transport);
						
						// The transport is replaced by the track's own transport string only when
						// setup succeeded. That string is what the reply's transport header
						// returns.
						if (status.isGood())
							transport=track.getTransportStr(transport);
						
						// Streams in MODE_PLAY start the track playing; every other mode starts it
						// recording.
						if (stream.getMode() == RTPStream.MODE_PLAY)
							track.play(status,false);
						else
							track.record(status,false);
						
						if (startPlay)
						{
							stream.play(status);
							stream.attachToWMSSession(request.getWMSSessionInfo());
						}
						
					}
				}
			} while(false);

			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
			}

			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());

			msg.setCSeq(request.getCSeq());
			msg.setHeader(FileChunk.getChars(84 + 126, ""), "");
			msg.setSession(rtpSession.getSessionId());

			// Transport and date headers are added only when every step left the status good.
			if (status.isGood())
			{
				Date now = new Date();
				
				msg.setHeader(Base64.copyValueOf("", 59 * 13), transport);
		
				String dateStr = FastDateFormat.getInstance(Base64.copyValueOf("", 41 - -27), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
		
				msg.setHeader(FileChunk.getChars(1399 / 252, ""), dateStr);
				msg.setHeader(FileChunk.getChars(1128 / 202, ""), dateStr);
			}

			responses.addMessage(msg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(23 + 27, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs the teardown callback, detaches the stream from the WMS session and shuts the session
	 * down. The responses are always marked closed, and the reply uses the status produced by
	 * shutdown.
	 */
	public static void teardown(RTPSession rtpSession,RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			if (rtpSession != null)
				rtpSession.onTeardown(request, responses);
			
			RTPRequestStatus status=new RTPRequestStatus();

			RTPStream stream = rtpSession.getRTSPStream();
			
			if (stream != null)
				stream.detachFromWMSSession(request.getWMSSessionInfo());
			
			if (rtpSession != null)
				rtpSession.shutdown(status);

			responses.setIsDidClose(true);

			RTSPResponseMessage msg = new RTSPResponseMessage();

			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());

			msg.setCSeq(request.getCSeq());
			msg.setHeader(FileChunk.getChars(33 * 5, ""), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responses.addMessage(msg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(59 + 111, "") + e.toString());
			e.printStackTrace();
		}
	}

}
