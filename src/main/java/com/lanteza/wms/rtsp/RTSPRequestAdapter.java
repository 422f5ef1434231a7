/*
 * Adapts raw RTSP traffic from a MINA connection to the RTP session model: service() is the entry
 * point for each data or idle event and routes it to tunnelling handlers or to decodeMessage().
 * decodeMessage() splits a byte stream into interleaved binary frames and RTSP requests, keeping
 * incomplete tails as session leftovers for the next call. handleMessage() parses one request,
 * finds or creates its RTPSession through getSession(), authenticates it and dispatches to
 * RTSPCore; a request marked for deferral is stored as the pending request, which service()
 * retries first on the next event. handleIdle() and the tunnelling methods manage connection
 * lifetime, and the connection-key helpers run only while a new session is being created.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;

/**
 * Interface between the RTP model and the MINA NIO "service"
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up the RTSP session for a request without creating one, using only the session id
	 * stored on the connection's session info. Returns null if the vhost, RTP context, session
	 * list or stored id is missing, or if no session has that id.
	 */
	static public RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession rtspSession = null;
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionID = null;
					if (sessionID == null)
					{
						RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
						if (rtmpSessionInfo != null)
							sessionID = rtmpSessionInfo.getRTSPSessionId();
					}
					if (sessionID != null)
						rtspSession = rtpSessions.getSession(sessionID);
				}
			}
		}
		return rtspSession;
	}

	/**
	 * Resolves the session for an RTSP request, or creates and registers a new one when
	 * createSession is true and no existing session matches. An id that was supplied but has no
	 * matching session is treated as absent, so a stale id leads to a fresh session rather than an
	 * error. A new session is created only if the application instance named in the request URL
	 * can be found; otherwise null is returned.
	 */
	static public RTPSession getSession(IoSession ioSession, RTSPRequestMessage requestMessage, boolean createSession)
	{
		RTPSession rtspSession = null;
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getWMSSessionInfo();
		IVHost vhost = requestMessage.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String sessionID = null;

		// Despite its name, this flag is cleared when getSessionId() yields an id and stays true
		// otherwise; it decides at the end whether the resolved id is written back into the
		// request.
		boolean fromRTSPSessionHeader = true;
		if (sessionID == null)
		{
			// first: the "session" header
			sessionID = requestMessage.getSessionId();
			if (sessionID != null)
				fromRTSPSessionHeader = false;
		}
		
		if (sessionID == null)
		{
			// otherwise fall back to another request header
			sessionID = requestMessage.getHeader(Base64.copyValueOf("", 43 * 51));
		}

		if (sessionID != null)
		{	
			// make sure we can find the session if we got a valid session id, if we can then we are good to go!
			rtspSession = rtpSessions.getSession(sessionID);
			if (rtspSession == null)
				sessionID = null;
		}

		// if we didn't find the session, then we will need to create a new one and authenticate it
		if (sessionID == null && createSession)
		{
			// The URL is parsed without extracting a media stream name, since only the application
			// and instance names are needed here.
			RTPUrl rtpUrl = getRTPUrl(requestMessage, false);

			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IApplication app = null;

			IAuthenticateRTSP rtspAuthenticatePublishHandler = null;
			IAuthenticateRTSP rtspAuthenticatePlayHandler = null;

			// The vhost application lock is held for writing while the application and its
			// instance are looked up, and the finally block releases it even if the lookup throws.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			
			applicationLock.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(1090 / 185, "") + appName + Base64.copyValueOf("", 8 - -17));
			}
			catch (Exception e)
			{
				// A failed lookup is only logged; appInstance stays null, so no session is created
				// and the method returns whatever session it already has, normally null.
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.copyValueOf("", -60 - 39) + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// Lets an application property override the per-connection request timeout, which
				// service() uses to force execution of long-deferred requests; the current value
				// is the default.
				rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.getChars(13 - 57, ""), rtmpSessionInfo.getRTSPRequestTimeout()));
				
				String rtspPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtspPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				if (rtspPublishAuthenticationMethod != null && rtspPlayAuthenticationMethod != null)
				{
					IAuthenticate authenticateHandler = null;

					// When publish and play use the same method, one handler instance is created
					// and shared by both roles, so it sees both kinds of request for this session.
					if (rtspPublishAuthenticationMethod.equals(rtspPlayAuthenticationMethod))
					{
						authenticateHandler = null;
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (authenticateHandler != null)
						{
							rtspAuthenticatePlayHandler = (IAuthenticateRTSP) authenticateHandler;
							rtspAuthenticatePublishHandler = (IAuthenticateRTSP) authenticateHandler;
						}
					}
					else
					{
						authenticateHandler = null;
						// With different methods, each handler is created separately and kept only
						// if it implements IAuthenticateRTSP; a role whose handler is missing
						// stays null, and getAuthenticateRTSPHandler then yields no handler for
						// that role.
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
							rtspAuthenticatePublishHandler = (IAuthenticateRTSP) authenticateHandler;

						authenticateHandler = null;
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtspPlayAuthenticationMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
							rtspAuthenticatePlayHandler = (IAuthenticateRTSP) authenticateHandler;
					}
				}
			}

			if (appInstance != null)
			{
				// get a new session id
				sessionID = rtpSessions.getNextSessionId();				

				// create a new RTSPSession with this sessionID
				rtspSession = new RTPSession(sessionID);

				// Debug logging is enabled per application by a property, defaulting to the
				// session's current setting; handleMessage() logs requests and responses when it
				// is on.
				rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.copyValueOf("", -38 - -14), rtspSession.isDebugRTSPSession()));

				rtspSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());

				rtspSession.setAppInstance(appInstance);

				// The connection-key steps run in a fixed order: validation against the connection
				// counter, a check of the validated key, acceptance with a derived key, then a
				// check of the accepted key. A null key from either validation or acceptance marks
				// the session invalid, which handleIdle() later uses to skip it.
				byte[] connectionKey = validateConnectionKey(appInstance, rtspSession);
				if (connectionKey == null)
					rtspSession.setSessionValid(false);
				if (connectionKey != null)
					verifyConnectionKey(connectionKey);
				connectionKey = acceptConnectionKey(appInstance, rtspSession);
				if (connectionKey == null)
					rtspSession.setSessionValid(false);
				else
					rtspSession.setConnected(true);
				verifyConnectionKeyDetailed(connectionKey);

				rtspSession.setReferrer(requestMessage.getHeader(FileChunk.getChars(686 / 121, "")));

				String path = null;
				URI uri = null;
				String queryStr = null;
				String serverIp = null;
				// Defaults to the standard RTSP port; it is replaced only when the request URI
				// parses and carries an explicit positive port.
				int serverPort = 554;

				// path is the full header value, uriStr the same value without its parameters
				String uriStr = path = requestMessage.getHeader(FileChunk.getChars(29 * 19, ""));
				if (uriStr != null)
				{
					int paramsIndex = uriStr.indexOf("");
					if (paramsIndex >= 0)
						uriStr = uriStr.substring(0, paramsIndex);
				}
				if (path != null)
				{
					// A java.net.URI is built only when the value contains a given marker; a parse
					// failure is swallowed, leaving uri null so the manual query extraction below
					// is used instead.
					if (path.indexOf(FileChunk.getChars(17 * 51, "")) >= 0)
					{
						try
						{
							uri = new URI(path);
						}
						catch (Exception e)
						{
						}
					}
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIp = uri.getHost();
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (path != null)
				{
					// Without a parsed URI, the query string is everything after the first
					// occurrence of the separator, or null when the separator is absent.
					int paramsIndex = path.indexOf("");
					if (paramsIndex >= 0)
						queryStr = path.substring(paramsIndex + 1);
					else
						queryStr = null;
				}

				rtspSession.setUri(uriStr);
				rtspSession.setServerIp(serverIp);
				rtspSession.setServerPort(serverPort);
				rtspSession.setQueryStr(queryStr);
				rtspSession.setUserAgent(requestMessage.getHeader(Base64.copyValueOf("",-12 + 86)));
				rtspSession.setCookieStr(requestMessage.getHeader(FileChunk.getChars(33 * 51, "")));

				rtspSession.setAuthenticatePublishHandler(rtspAuthenticatePublishHandler);
				rtspSession.setAuthenticatePlayHandler(rtspAuthenticatePlayHandler);

				if (appInstance == null)
				{
					rtspSession.setSessionValid(false);
				}

				rtspSession.setIp(requestMessage.getIp());

				// Registering the session's write listener on the connection happens before the
				// session is published, so writes made while handling this first request are
				// already counted.
				IWriteListener.addWriteListener(ioSession, rtspSession.getRTPWriteListener());	// ensure we are tracking all write activity

				rtpSessions.addSession(rtspSession);

				// Listeners are notified only after addSession, so a listener that looks the
				// session up by id can find it.
				rtpSessions.notifySessionCreate(appInstance, rtspSession);
			}
		}

		// store the session id in the request unless it came from the session header
		if (sessionID != null && fromRTSPSessionHeader)
			requestMessage.setSessionId(sessionID);

		// update the last used time
		if (rtspSession != null)
			rtspSession.touch();

		return rtspSession;
	}

	/**
	 * Decodes a URL-encoded string with the given character set; on any failure the error is
	 * logged and the original string is returned unchanged.
	 */
	static public String urlDecode(String str)
	{
		String enc = str;
		try
		{
			enc = URLDecoder.decode(enc, Base64.copyValueOf("", 95 + 36));
			System.out.println(Base64.copyValueOf("", 31 * 41) + str + "" + enc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 29 * 33) + str + FileChunk.getChars(57 * 9, "") + e.toString());
		}
		return enc;
	}

	/**
	 * URL-encodes a string and then applies four fixed substring replacements to the encoded form;
	 * on failure the error is logged and the input is returned as it was.
	 */
	static public String urlEncode(String str)
	{
		String enc = str;
		try
		{
			enc = URLEncoder.encode(enc, Base64.copyValueOf("", 40 - 55));
			enc = enc.replace(FileChunk.getChars(35 * 43, ""), "").replace(Base64.copyValueOf("", 7 * 53), "");
			enc = enc.replace(FileChunk.getChars(30 - 2, ""), "").replace(Base64.copyValueOf("", 5 * 9), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 107 + 102) + str + Base64.copyValueOf("", 21 * 37) + e.toString());
		}
		return enc;
	}

	/**
	 * Builds an RTPUrl from a request header. Returns null both when the header is missing (logged
	 * as a warning) and when the RTPUrl constructor throws (logged with a stack trace), so callers
	 * must expect null.
	 */
	static public RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean bParseMediaStreamName)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String fullUrlStr = requestMessage.getHeader(Base64.copyValueOf("", 21 * 57));
			if (fullUrlStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(113 - 1, ""));
			}
			else
			{
				rtpUrl = new RTPUrl(fullUrlStr, bParseMediaStreamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(65 + 11, "") + e.toString());
			e.printStackTrace();
		}
		return rtpUrl;
	}

	/**
	 * Handles one event on an RTSP connection. A pending (deferred) request from an earlier call
	 * is retried first; if it defers again, the current event is not processed in this call.
	 * Otherwise data events go to the tunnelling handlers or decodeMessage(), and idle events to
	 * the matching idle handler.
	 */
	static public void service(IoSession ioSession, RtmpRequestMessage rtpMessage, RtmpResponseMessage rtpResponse)
	{
		RtmpSessionInfo rtmpSessionInfo = rtpMessage.getSessionInfo();
		
		int rtspRequestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();
		
		boolean bContinueProcessing = true;

		// service any pending (deferred) requests
		RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// for data messages, merge the new body into the leftovers
			if (rtpMessage.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				RtmpLeftover oldLeftover = null;
				int oldLeftoverLen = 0;
				if (rtmpSessionInfo.isLeftover())
				{
					oldLeftover = rtmpSessionInfo.getLeftovers().get(0);
					oldLeftoverLen = oldLeftover.len;
					rtmpSessionInfo.clearLeftover();
				}
				byte[] newBuf = rtpMessage.getBody().array();
				int newBufLen = rtpMessage.getBody().limit();

				int idx = 0;
				byte[] combinedBuf = new byte[oldLeftoverLen + newBufLen];
				if (oldLeftover != null)
				{
					System.arraycopy(oldLeftover.buffer, oldLeftover.offset, combinedBuf, idx, oldLeftover.len);
					idx += oldLeftover.len;
				}
				System.arraycopy(newBuf, 0, combinedBuf, idx, newBufLen);
				
				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = combinedBuf;
				newLeftover.offset = 0;
				newLeftover.len = combinedBuf.length;
				rtmpSessionInfo.addLeftover(newLeftover);
				rtpMessage.getBody().limit(0); // its bytes now stand in the leftovers
			}

			byte[] buf = pendingRequest.getBody().array();
			int bufoff = pendingRequest.getBody().arrayOffset();
			int buflen = pendingRequest.getBody().limit();
			
			// A pending request older than the request timeout in milliseconds is passed with the
			// force flag, which handleMessage() stores as the request's last-defer setting.
			boolean forceExec =  System.currentTimeMillis() - pendingRequest.getCreateTime() > rtspRequestTimeout;

			if (handleMessage(ioSession, pendingRequest, rtpResponse, true, forceExec, buf, bufoff, buflen))
			{
				// stop processing the current request till this one has
				// completed
				bContinueProcessing = false;
			}
		}

		if (bContinueProcessing)
		{
			int protocol = rtpMessage.getProtocol();

			switch (rtpMessage.getType())
			{
			case RtmpRequestMessage.REQTYPE_SEND:
				// Protocol 38 routes to the GET tunnelling handler and 39 to the POST tunnelling
				// handler; closeSession() uses the same two values.
				if (protocol == 38)
					handleTunellingGET(ioSession, rtpMessage, rtpResponse);
				else if (protocol == 39)
					handleTunellingPOST(ioSession, rtpMessage, rtpResponse);
				else
					decodeMessage(ioSession, rtpMessage, rtpResponse);
				break;
			case RtmpRequestMessage.REQTYPE_IDLE:
				if (protocol == 38 || protocol == 39)
					handleTunnelingIdle(ioSession, rtpMessage, rtpResponse);
				else
					handleIdle(ioSession, rtpMessage, rtpResponse);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Parses a connection's buffered bytes into complete messages. Leftover bytes from earlier
	 * calls are placed before the new body, then the loop consumes interleaved binary frames and
	 * RTSP requests in order. It stops at the first incomplete message or at the first request
	 * handleMessage() defers, and whatever has not been consumed is saved as a new leftover for
	 * the next call.
	 */
	static public void decodeMessage(IoSession ioSession, RtmpRequestMessage rtpMessage, RtmpResponseMessage rtpResponse)
	{
		RtmpSessionInfo rtmpSessionInfo = rtpMessage.getSessionInfo();

		// prepend any leftover bytes to the message body
		byte[] buf = rtpMessage.getBody().array();
		int buflen = rtpMessage.getBody().limit();
		if (rtmpSessionInfo.isLeftover())
		{
			RtmpLeftover leftover = rtmpSessionInfo.getLeftovers().get(0);
			rtmpSessionInfo.clearLeftover();

			// append the leftover
			byte[] combinedBuf = new byte[buflen + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, combinedBuf, 0, leftover.len);
			System.arraycopy(buf, 0, combinedBuf, leftover.len, buflen);

			// and load up this buffer!
			buf = combinedBuf;
			buflen = buf.length;
		}

		// now that we have the buf, parse it and extract all the RTP
		// contained within
		int bufferIdx = 0;
		while (true)
		{
			// check to see if this is an embedded RTP message
			if (buf[bufferIdx] == (byte) 0x24)
			{
				// Fewer than four bytes means even the frame header is incomplete, so parsing
				// stops and the bytes are kept as leftover.
				if (buflen - bufferIdx < 4)
					break;

				int len = (int) buf[bufferIdx + 2] & 0xFF;
				len <<= 8;
				len += (int) buf[bufferIdx + 3] & 0xFF;

				if (buflen - bufferIdx < (4 + len))
					break;

				int channel = (int) buf[bufferIdx + 1] & 0xFF;

				// Frames on a channel with no registered handler are skipped, not treated as an
				// error; the index still moves past them.
				IRTPMessageHandler msgHandler = rtmpSessionInfo.getRTPInterleaveHandler(channel);
				if (msgHandler != null)
					msgHandler.handleMessage(null, buf, bufferIdx + 4, len);

				bufferIdx += (4 + len);
			}
			else
			{
				// otherwise parse it as an RTSP message; stop if it is not complete yet
				int[] info = RTSPRequestMessage.quickParseHeader(buf, bufferIdx, buflen - bufferIdx);
				if (info == null || (buflen - bufferIdx) < (info[0] + info[1]))
				{
					break;		
				}

				// handle the RTSP request, stop if it was deferred
				if (handleMessage(ioSession, rtpMessage, rtpResponse, false, false, buf, bufferIdx, info[0] + info[1]))
				{
					// A deferred request still counts as consumed here, because handleMessage()
					// has already stored its own copy as the pending request; only bytes after it
					// become leftover.
					bufferIdx += (info[0] + info[1]);
					break;
				}
				bufferIdx += (info[0] + info[1]);
			}
			if (bufferIdx >= buflen)
				break;
		}

		if (bufferIdx < buflen)
		{
			// The leftover is copied into its own array so later reuse of the message buffer
			// cannot change it.
			byte[] leftoverBuffer = new byte[buflen - bufferIdx];
			System.arraycopy(buf, bufferIdx, leftoverBuffer, 0, buflen - bufferIdx);
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverBuffer;
			leftover.offset = 0;
			leftover.len = leftoverBuffer.length;
			
			rtmpSessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Chooses the play or publish authentication handler for a request and remembers the choice on
	 * the session. DESCRIBE and PLAY select play, ANNOUNCE and RECORD select publish, and SETUP
	 * keeps the previous choice, picking play only when none was made yet. For example, ANNOUNCE
	 * followed by SETUP keeps the publish handler for the SETUP. Any other method keeps the stored
	 * choice, and no handler is returned while the stored value is 0.
	 */
	private static IAuthenticateRTSP getAuthenticateRTSPHandler(RTPSession rtpSession, int methodID)
	{
		if (rtpSession == null)
			return null;
		
		IAuthenticateRTSP rtspAuthenticateMethodHandler = null;
		
		// 0: none, 1: play, 2: publish
		int authenticateMethod = rtpSession.getLastAuthenticateMethod();
		
		switch (methodID)
		{
			case RTSPRequestMessage.METHOD_DESCRIBE: // describe
				authenticateMethod = 1;
				break;
			case RTSPRequestMessage.METHOD_ANNOUNCE: // announce
				authenticateMethod = 2;
				break;
			case RTSPRequestMessage.METHOD_SETUP: // setup
				if (authenticateMethod == 0)
					authenticateMethod = 1;
				break;
			case RTSPRequestMessage.METHOD_PLAY: // play
				authenticateMethod = 1;
				break;
			case RTSPRequestMessage.METHOD_RECORD: // record
				authenticateMethod = 2;
				break;
			case RTSPRequestMessage.METHOD_UNKNOWN: // invalid
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.copyValueOf("", 53 - 19) + methodID);
				break;
			default:
				break;
		}
		
		rtpSession.setLastAuthenticateMethod(authenticateMethod);
		
		switch (authenticateMethod)
		{
		case 1:
			rtspAuthenticateMethodHandler = rtpSession.getAuthenticatePlayHandler();
			break;
		case 2:
			rtspAuthenticateMethodHandler = rtpSession.getAuthenticatePublishHandler();
			break;
		default:
			break;
		}
		
		return rtspAuthenticateMethodHandler;
	}
	
	/**
	 * Handles one RTSP request found in buf at bufIdx and bufLen bytes long. OPTIONS and
	 * GET_PARAMETER are answered without authentication, and OPTIONS never creates a session.
	 * Every other method needs an authentication handler, without which a 403 response is queued;
	 * after successful authentication the request is dispatched to RTSPCore by method id. Returns
	 * true only when the request was deferred, which tells the callers to stop processing further
	 * input for now.
	 */
	static public boolean handleMessage(IoSession ioSession, RtmpRequestMessage rtpMessage, RtmpResponseMessage rtpResponse, boolean bIsPendingRequest, boolean bForceExec, byte[] buf, int bufIdx, int bufLen)
	{
		boolean bDone = false;

		RTSPRequestMessage requestMessage = new RTSPRequestMessage(rtpMessage, buf, bufIdx, bufLen);
		RTSPResponseMessages responseMessages = new RTSPResponseMessages(rtpResponse);
		requestMessage.setLastDefer(bForceExec);
		try
		{
			int methodID = requestMessage.getMethod();

			// 4: options
			RTPSession rtspSession = getSession(ioSession, requestMessage, methodID != RTSPRequestMessage.METHOD_OPTIONS);
			if (rtspSession != null && rtspSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(39 * 31, "") + requestMessage.toString());

			// 4: options, 3: get_parameter
			if (methodID == RTSPRequestMessage.METHOD_OPTIONS || methodID == RTSPRequestMessage.METHOD_GET_PARAMETER)
			{
				// update timers on any options or get_parameter requests
				if (rtspSession != null)
				{
					// Touching the stream on these lightweight requests keeps an active stream
					// from timing out while the client only sends keep-alive requests.
					RTPStream rtspStream = rtspSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				
				RTSPCore.options(rtspSession, requestMessage, responseMessages);
			}
			else
			{
				boolean authenticated = false;
				IAuthenticateRTSP rtspAuthenticateMethodHandler = getAuthenticateRTSPHandler(rtspSession, methodID);
				if (rtspAuthenticateMethodHandler != null)
				{
					authenticated = rtspAuthenticateMethodHandler.authenticateRTSP(rtspSession, requestMessage, responseMessages);
				}
				else
				{
					RTPRequestStatus result = new RTPRequestStatus();
					RTSPStatics.setStatus(result, 403);
					RTSPResponseMessage response = new RTSPResponseMessage();
					response.setResponseCode(result.getResponseCode());
					response.setResponseMessage(result.getResponseMessage());
					response.setCSeq(requestMessage.getCSeq());
					responseMessages.addMessage(response);
				}
				
				if (authenticated)
				{
					// The connect event is logged once per session; the logging values are set
					// just for this call and cleared afterwards.
					if (!rtspSession.isLoggedConnect())
					{
						rtspSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtspSession.getAppInstance()).info(null, null, FileChunk.getChars(-17 - -21, ""), "", 200, rtspSession.getSessionId());
						rtspSession.clearLoggingValues();
						rtspSession.setLoggedConnect(true);
					}
					
					// Binds the session's application instance to the current worker thread before
					// RTSPCore runs, so thread-scoped code sees the right application.
					setThreadContext(rtspSession.getAppInstance());
					
					// update the stream's last used time
					if (rtspSession != null)
					{
						RTPStream rtspStream = rtspSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}

					// Case numbers match the RTSPRequestMessage method ids, as with 3 for
					// GET_PARAMETER and 4 for OPTIONS; id 0 is only logged and gets no handler.
					switch (methodID)
					{
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.copyValueOf("", 49 * 59) + requestMessage.getMethodString());
							break;
						case 1:
							RTSPCore.describe(rtspSession, requestMessage, responseMessages);
							break;
						case 2:
							RTSPCore.announce(rtspSession, requestMessage, responseMessages);
							break;
						case 3:
							RTSPCore.getParameter(rtspSession, requestMessage, responseMessages);
							break;
						case 4:
							RTSPCore.options(rtspSession, requestMessage, responseMessages);
							break;
						case 5:
							RTSPCore.pause(rtspSession, requestMessage, responseMessages);
							break;
						case 6:
							RTSPCore.play(rtspSession, requestMessage, responseMessages);
							break;
						case 7:
							RTSPCore.record(rtspSession, requestMessage, responseMessages);
							break;
						case 8:
							RTSPCore.redirect(rtspSession, requestMessage, responseMessages);
							break;
						case 9:
							RTSPCore.setup(rtspSession, requestMessage, responseMessages);
							break;
						case 10:
							RTSPCore.setParameter(rtspSession, requestMessage, responseMessages);
							break;
						case 11:
							RTSPCore.teardown(rtspSession, requestMessage, responseMessages);
							break;
						default:
							break;
					}
				}
			}

			// A deferral takes precedence over any responses already queued: those are not
			// serialized, and the request is answered when it is retried from the pending slot.
			if (requestMessage.isDefer())
			{
				// queue a copy of this request as the pending request
				rtpMessage.getSessionInfo().setPendingRequest(rtpMessage.clone(buf, bufIdx, bufLen));
				bDone = true;

				if (rtspSession != null && rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.copyValueOf("", 86 - 68));
			}
			else if (responseMessages.getMessageCount() > 0)
			{
				// serialize rtsp responses
				if (rtspSession != null && rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.copyValueOf("", 1271 / 232) + responseMessages.toString());

				responseMessages.serialize();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(719 / 215, "") + e.toString());
			e.printStackTrace();
		}

		return bDone;
	}

	/**
	 * Has an effect only on VHostWorkerThread threads; on any other thread it does nothing.
	 */
	static public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/*
	 * Idle handling for an RTSP connection: closes clients that are shut down or
	 * over the pending write limit, otherwise lets the stream do its idle work.
	 */
	static public void handleIdle(IoSession ioSession, RtmpRequestMessage rtpMessage, RtmpResponseMessage rtpResponse)
	{
		// Idle work is skipped entirely for unknown or invalid sessions and for sessions that have
		// no stream or no media stream yet.
		RTPSession rtspSession = getSessionNoCreate(rtpMessage);
		if (rtspSession == null || !rtspSession.isSessionValid())
			return;

		RTPStream rtspStream = rtspSession.getRTSPStream();
		if (rtspStream == null)
			return;

		IMediaStream playStream = rtspStream.getStream();
		if (playStream == null)
			return;

		boolean isShutdownClient = rtspSession.isShutdownClient();
		int maxPendBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
		// A limit of zero or less disables the pending-write check, so only a shutdown request can
		// close the connection on this path.
		if (isShutdownClient || maxPendBytes > 0)
		{
			int pendBytes = ioSession.getScheduledWriteBytes();
			if(isShutdownClient || pendBytes > maxPendBytes)
			{
				String streamStr = "";
				
				IApplicationInstance appInst = rtspStream.getAppInstance();
				if(appInst != null)
					streamStr += appInst.getContextStr() + "";
				streamStr += playStream.getName();
				
				if(isShutdownClient)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(561/85,"") + rtspStream.getSession().getSessionId() + "" + streamStr + Base64.copyValueOf("",114 + 51));
				
				if(pendBytes > maxPendBytes)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(33 - 28, "") + rtspStream.getSession().getSessionId() + "" + streamStr + Base64.copyValueOf("",7 * 41) + pendBytes + "" + maxPendBytes);
				
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(468/121,"") + e.toString());
				}

				// For a tunnelled session, all POST connections of the tunnel are closed as well,
				// so the tunnel does not keep sending requests for a closed response connection.
				String tunnelSessionId = rtspSession.getRTSPTunnelingSessionId();
				if(tunnelSessionId != null)
				{
					RTPContext rtpContext = rtspSession.getVHost().getRTPContext();
					RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
					if(rtspTunnelingSession != null)
						rtspTunnelingSession.closeAllPOSTSessions();
				}

				return;
			}
		}

		// The session's write listener is attached to this response so bytes written during idle
		// processing are tracked too.
		rtpResponse.addResponseListener(rtspSession.getRTPWriteListener());

		// handle any pending actions for this streams
		rtspStream.idle(ioSession, rtpResponse);

		WMSProperties mediaStreamProps = playStream.getProperties();
        
        // When this media stream property is set, an RTSP response with CSeq -1 is sent at most
        // once every 10000 ms. The first idle call only records the current time, so the first
        // such response goes out on a later idle call at least 10 seconds after it.
        if (mediaStreamProps.getPropertyBoolean(FileChunk.getChars(-26 + 72, ""), false))
        {
        	long currTime = System.currentTimeMillis();
            Long lastIdleSent = mediaStreamProps.getPropertyLong(FileChunk.getChars(47 - 38, ""), -1L);
            if (lastIdleSent == -1L)
            {
            	mediaStreamProps.setProperty(FileChunk.getChars(8 - -7, ""), new Long(currTime));
            }
            else if (currTime - lastIdleSent >= 10000)
            {
            	mediaStreamProps.setProperty(FileChunk.getChars(590 / 186, ""), new Long(currTime));

                try
                {
                	RTSPResponseMessage rtspResponse = new RTSPResponseMessage();

                	// set the default rtsp headers.
            		rtspResponse.setCSeq(-1);
            		if(rtspSession != null)
            			rtspResponse.setSession(rtspSession.getSessionId());

            		RTSPResponseMessages responseMessages = new RTSPResponseMessages(rtpResponse);

                	responseMessages.addMessage(rtspResponse);
                       
                    if (responseMessages.getMessageCount() > 0)
                    	responseMessages.serialize();
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(202 / 50, "") + e.toString());
    				e.printStackTrace();
                }
            }
        }
	}
    
    
    /*
     * Close the RTSP session of this connection
     */
	static public void closeSession(IVHost vhost, IoSession ioSession)
	{
		// fetch the session info attached to the connection
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.getChars(302 / 45, ""));
		if (rtmpSessionInfo != null)
		{
			int protocol = rtmpSessionInfo.getProtocol();
			if(protocol == 38)
			{
				closeTunellingGET(vhost, ioSession);
			}
			else if(protocol == 39)
			{
				closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
				if (rtspSessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();
					RTPSession rtspSession = rtpSessions.getSession(rtspSessionId);
					if (rtspSession != null)
						rtpContext.shutdownRTPSession(rtspSession);
				}
			}
		}
	}


	/**
	 * Builds a key by XORing a copy of ModuleConnect.lc with bytes of a stored BigInteger,
	 * starting at an offset of 11 and wrapping, then passes it to the connection counter's
	 * acceptConnection. Any exception is swallowed, and the key array is returned whether or not
	 * acceptance succeeded.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession rtspSession)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		
		try
		{
			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 498 / 124))).toByteArray();
			for(int i = 0; i < key.length; i++)
			{
				key[i] ^= sinfoBytes[(i + 11) % sinfoBytes.length];
			}
			appInstance.getConnectionCounter().acceptConnection(rtspSession.getConnectionHolder(), key);
		}
		catch (Exception e) {}
		
		return key;
	}


	/**
	 * Asks the connection counter whether the session may connect, passing an unmodified copy of
	 * ModuleConnect.lc. Returns that copy on success and null when the counter refuses or throws.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtspSession)
	{
		byte[] key = null;
		boolean valid = false;
		try
		{
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			
			valid = appInstance.getConnectionCounter().validateNewConnection(rtspSession.getConnectionHolder(), key);
		}
		catch (Exception e) {}
		
		return valid ? key : null;
	}


	/**
	 * Recomputes a value by XORing ModuleConnect.lc with bytes of two stored BigIntegers at fixed
	 * wrapping offsets and compares it byte by byte with the given key. On the first mismatch it
	 * logs both bytes and stops the JVM with exit status 1.
	 */
	private static void verifyConnectionKey(byte[] key)
	{
		byte[] mod = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, mod, 0, ModuleConnect.lc.length);
		
		BigInteger key1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(23 - -38, ""));
		BigInteger key2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -34 - -64));
		
		byte[] inf1 = key1.toByteArray();
		byte[] inf2 = key2.toByteArray();
		
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			mod[i] ^= inf2[(i + 3) % inf2.length];
			mod[i] ^= inf1[(i + 8) % inf1.length];
			mod[i] ^= inf2[(i + 2) % inf2.length];
			mod[i] ^= inf1[(i + 1) % inf1.length];
			if(mod[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(13 - 4, "") + key[i] + "" + mod[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Like verifyConnectionKey but with two XOR steps at offsets 11 and 8, and a log line that
	 * records the index, the intermediate bytes and every array length before the JVM exits with
	 * status 1. getSession() calls it on the key returned by acceptConnectionKey().
	 */
	private static void verifyConnectionKeyDetailed(byte[] key)
	{
		byte[] mod = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, mod, 0, ModuleConnect.lc.length);
		
		BigInteger key1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 63 * 5));
		BigInteger key2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 57 * 21));
		
		byte[] inf1 = key1.toByteArray();
		byte[] inf2 = key2.toByteArray();
		
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte b0 = mod[i];
			byte b1 = mod[i] ^= inf1[(i + 11) % inf1.length];
			byte b2 = mod[i] ^= inf2[(i + 8) % inf2.length];
			if(key[i] != mod[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 923 / 242) + i + Base64.copyValueOf("", 33 - -58) + key[i] + FileChunk.getChars(214 / 66, "") + mod[i] + FileChunk.getChars(73 + 6, "") + b0 + "" + b1 + "" + b2 + "" + FileChunk.getChars(-61 - 60, "") + inf1.length + "" + inf2.length + Base64.copyValueOf("", -66 - -62) + key.length + "" + ModuleConnect.lc.length + "" + mod.length + "");
				System.exit(1);
			}
		}
	}
	

    /*
     * Close the tunneling session of an RTSP over HTTP POST connection
     */
	static public void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.copyValueOf("", 99 - 11));	
		String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if(sessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if(rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.closeSessionPOST(vhost, ioSession);
	}    
	
    /*
     * Close the tunneling session of an RTSP over HTTP GET connection
     */
	static public void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.copyValueOf("",49 * 19));	
		String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if(sessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if(rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.closeSessionGET(vhost, ioSession);
	}

    /*
     * TunellingGET
     */
	static public void handleTunellingGET(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage rtpResponse)
	{
		String dateStr = FastDateFormat.getInstance(FileChunk.getChars(757 / 244, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

		StringBuffer responsePacket = new StringBuffer();
		responsePacket.append(Base64.copyValueOf("", 6 + 15));
		responsePacket.append(FileChunk.getChars(-53 - -14, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.copyValueOf("", 429 / 136) + ReleaseInfo.getBuildNumber() + FileChunk.getChars(1126 / 231, ""));
		responsePacket.append(FileChunk.getChars(76 + 8, ""));
		responsePacket.append(FileChunk.getChars(21 * 13, "") + dateStr + FileChunk.getChars(44 + 106, ""));
		responsePacket.append(FileChunk.getChars(123 + 83, ""));
		responsePacket.append(FileChunk.getChars(1234 / 227, ""));
		responsePacket.append(FileChunk.getChars(44 - -26, ""));
		
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
		
		String tunnelSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		
		if(tunnelSessionId == null)
		{
			// Without a stored id one is derived from the request; if none can be derived the
			// connection is closed with no response written.
			tunnelSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			
			if(tunnelSessionId == null)
			{
				ioSession.close();
				return;
			}
			
			rtmpSessionInfo.setRTSPTunnelingSessionId(tunnelSessionId);
		}
		
		// A new tunnel object is registered under the id each time, so it replaces any tunnel
		// already registered under that id.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelSessionId);
		rtpContext.putRTSPTunnelingSession(tunnelSessionId, rtspTunnelingSession);
		rtspTunnelingSession.setResponseSession(ioSession);		
			
		try
		{
			rtpResponse.getOutputStream().write(responsePacket.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 488 / 83) + e.toString());
		}
	}
	
    /*
     * TunellingPOST
     */
	static public void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage rtpResponse)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();

		boolean bNewSession = false;
		
		String tunnelSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		
		if(tunnelSessionId == null)
		{
			tunnelSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			
			if(tunnelSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-14 - 50, ""));
				return;
			}
			
			rtmpSessionInfo.setRTSPTunnelingSessionId(tunnelSessionId);
			bNewSession = true;
		}
		
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
		if(rtspTunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 35 * 49) + tunnelSessionId);
			return;
		}
		
		rtspTunnelingSession.handleMessage(ioSession, requestMessage, rtpResponse, bNewSession);
	}


	/**
	 * Forwards idle events on a tunnelled connection to its tunnel, doing nothing when the
	 * connection has no tunnel id or the tunnel is not registered.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage rtpResponse)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
		String tunnelSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		
		if(tunnelSessionId == null)
			return;
			
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
		if(rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.handleIdle(ioSession, requestMessage, rtpResponse);
	}
}
