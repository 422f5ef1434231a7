/*
 * Application module that creates and tears down RTP publishing sessions on client requests, keyed
 * by URL. setupRTPChannel stops any session already bound to the URL. It then calls createSession,
 * which builds an RTPSession and RTPStream from the client's AMF object, sets up and plays each
 * described track on UDP ports, starts recording, and writes the session id, ports and status back
 * into that object before it is returned to the client. Three maps tie URL, session id and client
 * id together. They are changed only under lock, and stopSession clears them on teardown, client
 * disconnect or application stop. Two further request methods start and stop an RTPSAPListener
 * thread.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleRTPManager extends ModuleBase implements
		IModuleOnApp {
	/**
	 * Set in onAppStart; stopSession reaches the vhost's session list through it, so sessions can
	 * only be stopped after the application has started.
	 */
	private IApplicationInstance appInstance = null;

	private RTPSAPListener sapListener = null;

	/**
	 * URL to session id; a URL is present only after createSession finished without an exception.
	 */
	private Map<String, String> sessionIdByUrl = new HashMap<String, String>();
	/**
	 * Client id to URL; together with clientIdByUrl it lets onDisconnect find the session a client
	 * opened.
	 */
	private Map<Integer, String> urlByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdByUrl = new HashMap<String, Integer>();

	/**
	 * Guards the three maps. The public methods hold it while calling stopSession and
	 * createSession, which lock again; Java monitors are reentrant, so this does not deadlock.
	 */
	Object lock = new Object();

	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(FileChunk.getChars(67 + 95, ""));
		this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(Base64.copyValueOf("", 807 / 177));
		
		if (sapListener != null) {
			sapListener.quit();
		}
		sapListener = null;
		
		synchronized (lock) {
			Set<String> keys = sessionIdByUrl.keySet();
			// The keys are copied to an array because stopSession removes entries from
			// sessionIdByUrl; iterating the live key set would throw
			// ConcurrentModificationException.
			for (String key : keys.toArray(new String[0])) {
				stopSession(key);
			}
			sessionIdByUrl.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params) {
		// Only one listener thread is kept; a repeated start request just logs. The thread is a
		// daemon so it never keeps the JVM alive.
		if(sapListener == null) {
	        sapListener = new RTPSAPListener();
	        sapListener.setDaemon(true);
	        sapListener.start();
		}
		else {
			getLogger().info(Base64.copyValueOf("", 120 - 70));
		}
	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params) {
		if (sapListener != null) {
			sapListener.quit();
		}
		sapListener = null;
	}

	
	public void onDisconnect(IClient client) {
		synchronized (lock) {
			Integer id = new Integer(client.getClientId());
			if (urlByClientId.containsKey(id)) {
				stopSession(urlByClientId.get(id));
			}
		}
	}

	/**
	 * Clears all three map entries for the URL before touching the session list, so the mappings
	 * are gone even if the session lookup fails. Destroy listeners are notified before the session
	 * is removed, and the session is shut down last. Any exception is logged and swallowed.
	 */
	private final void
	stopSession(String url)
	{
		WMSLogger logger = getLogger();
		synchronized (lock) {
			try {
				String sessionId = sessionIdByUrl.remove(url);
				Integer id = this.clientIdByUrl.remove(url);
				if (id != null) {
					urlByClientId.remove(id);
				}

				if (sessionId == null) {
					logger.warn(Base64.copyValueOf("", -15 - -35) + url);
				} else {
					RTPSessions sessionList = appInstance.getVHost().getRTPContext().getSessions();

					RTPRequestStatus status = new RTPRequestStatus();

					RTPSession session = sessionList.getSession(sessionId);

					if (session != null) {
						sessionList.notifySessionDestroy(session.getAppInstance(), session);
					}
					sessionList.removeSession(sessionId);
					
					if (session == null) {
						logger.warn(Base64.copyValueOf("", 15 * 11) + url + Base64.copyValueOf("", 53 * 61) + sessionId);
					} else {
						logger.info(FileChunk.getChars(45 * 9, "") + url + Base64.copyValueOf("", -46 - 14) + sessionId);
						session.shutdown(status);
					}
				}
			} catch (Exception e) {
				logger.error(Base64.copyValueOf("", 810 / 249) + e.toString());
				e.printStackTrace();
			}
		}
	}

	private final void
	createSession(IClient client, String url, AMFDataObj response)
	{
		WMSLogger logger = getLogger();
		synchronized (lock) {
			try {
				// The RTP context is taken from the client's vhost, while stopSession uses the
				// application instance's vhost.
				RTPContext ctx = client.getVHost().getRTPContext();
				RTPSessions sessionList = ctx.getSessions();

				String sessionId = sessionList.getNextSessionId();
				RTPSession session = new RTPSession(sessionId);
				// The session is registered and its id placed in the response before the stream is
				// decoded.
				sessionList.addSession(session);
				response.put(FileChunk.getChars(190 / 48, ""), sessionId);

				RTPUrl urlDecode = new RTPUrl(response.getString(Base64.copyValueOf("", 35 * 51)));
				RTPStream stream = RTPUtils.decodeStreamInfo(ctx, urlDecode.getUrlId(), response.getString(Base64.copyValueOf("", 3 + 60)));

				stream.setMode(RTPStream.MODE_PUBLISH);
				session.addRTSPStream(stream);

				if (stream.getHost() == null) {
					stream.setHost(urlDecode.getHost());
				}

				stream.setAppName(urlDecode.getAppName());
				stream.setAppInstanceName(urlDecode.getAppInstanceName());
				String queryStr = urlDecode.getQueryStr();

				String[] nameExt = ModuleUtils.decodeStreamExtension(urlDecode.getStreamName(), Base64.copyValueOf("", 505 / 145));
				String streamName = nameExt[0];
				String streamExt = nameExt[1];

				stream.setStreamName(streamName);
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamExt);
				stream.setStreamQueryStr(queryStr);

				sessionList.notifySessionCreate(client.getAppInstance(), session);

				RTPRequestStatus status = new RTPRequestStatus();
				stream.announce(status);

				if (response.containsKey(Base64.copyValueOf("", 27 * 11))) {
					stream.setResyncAudioVideoOnSR(Boolean.parseBoolean(response.getString(FileChunk.getChars(56 - -55, ""))));
				}

				if (response.containsKey(FileChunk.getChars(120 + 80, ""))) {
					AMFDataMixedArray tracks = (AMFDataMixedArray) response.get(Base64.copyValueOf("", 259 / 44));
					List<String> trackKeys = tracks.getKeys();
					for (String trackKey : trackKeys) {
						AMFDataObj trackInfo = tracks.getObject(trackKey);
						RTPTrack rtpTrack = stream.getTrack(trackKey);
						// Track entries in the request that the stream does not know are skipped.
						if (rtpTrack == null)
							continue;

						// The stream is created at most once, on the first track that matches.
						if (!stream.streamExists()) {
							stream.createStream(status);
						}

						if (trackInfo.containsKey(FileChunk.getChars(21 + 69, ""))) {
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackInfo.getString(Base64.copyValueOf("", 1244 / 252))));
						}

						if (trackInfo.containsKey(Base64.copyValueOf("", 27 * 17))) {
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackInfo.getString(Base64.copyValueOf("", -19 - 35))));
						}

						String transportLine = null;

						// An explicit transport line takes precedence; ports are chosen only when
						// it is absent.
						if (trackInfo.containsKey(FileChunk.getChars(31 * 49, ""))) {
							transportLine = trackInfo.getString(Base64.copyValueOf("", 317 / 67));
						} else {

							int port = -1;

							if (trackInfo.containsKey(Base64.copyValueOf("", 184 / 32))) {
								port = trackInfo.getInt(Base64.copyValueOf("", 96 + 97));
							}

							// A requested port of zero or more is tried first; a negative or
							// missing one goes straight to the fallback.
							if (port >= 0) {
								port = ctx.acquireUDPPortPair(port);
							}

							// fall back to any free port pair
							if (port < 0) {
								port = ctx.acquireUDPPortPair();
							}

							rtpTrack.setRTPInPortNum(port);
							// RTCP always uses the port after RTP, for example RTP 5000 gives RTCP
							// 5001.
							rtpTrack.setRTCPInPortNum(port + 1);
						}

						rtpTrack.setup(status, transportLine);
						rtpTrack.play(status, false);

						// The ports actually used are written back into the track entry, so the
						// client sees them in the returned response.
						trackInfo.put(FileChunk.getChars(102 - 79, ""), rtpTrack.getRTPInPortNum());
						trackInfo.put(FileChunk.getChars(-48 - 49, ""), rtpTrack.getRTCPInPortNum());
					}
				}

				stream.record(status);

				response.put(Base64.copyValueOf("", 480 / 93), status.getResponseCode());
				response.put(Base64.copyValueOf("", 113 - 23), status.getResponseMessage());

				logger.info(Base64.copyValueOf("", 1167 / 219) + url + FileChunk.getChars(27 * 61, "") + sessionId);

				// These mappings are written only after every step above succeeded; an exception
				// skips them.
				Integer id = new Integer(client.getClientId());
				sessionIdByUrl.put(url, sessionId);
				urlByClientId.put(id, url);
				this.clientIdByUrl.put(url, id);

			} catch (Exception e) {

				logger.error(FileChunk.getChars(33 * 63, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params) {
		// Argument 3 is the stream URL and argument 4 the AMF object that createSession both reads
		// and fills in.
		String url = params.getString(3);
		AMFDataObj response = params.getObject(4);

		WMSLogger logger = getLogger();
		
		synchronized (lock) {
			if (sessionIdByUrl.containsKey(url)) {
				stopSession(url);
			}
			
			createSession(client, url, response);
		}

		// Sent outside the lock; the response carries whatever createSession added, even if it
		// stopped part way.
		sendResult(client, params, response);
	}

	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params) {
		String url = params.getString(3);
		WMSLogger logger = getLogger();
		
		synchronized (lock) {
			if (sessionIdByUrl.containsKey(url)) {
				stopSession(url);
			}
		}
	}

}
