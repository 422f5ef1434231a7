/*
 * Pulls a live stream from a remote server into a local clientless stream and keeps it flowing.
 * connect decodes one or more URLs and starts a Reconnector on the vhost thread pool; each
 * successful session runs a callback chain (HandshakeResult, ConnectResult, StreamCreateResult)
 * that ends in a play call, and StreamOnStatus turns remote status codes into local publish and
 * unpublish notifications. IdleHandler pings an idle connection, and PingResult calls
 * resetConnection when a ping fails and the session shows no progress. doWatchdog watches packet
 * sequence numbers and, after streamTimeout of no progress, resets to the next URL. The URL array,
 * index and connection are guarded by lock, and the reconnector and watchdog flags by
 * lockReconnector, so the two never work on the same receiver at once.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Media caster of type 1 that also hands out its NetConnection; the inner classes are non-static,
 * so besides their receiver reference they read and write the outer fields directly.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	/**
	 * Logger key used by nearly every log call in this class.
	 */
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * Runs once the low-level handshake completes; builds the connect argument object from the
	 * currently selected URL and sends it, with the reply going to ConnectResult.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection conn, RequestFunction request, AMFDataList parameters)
		{
			
			// Argument object for the connect command; its keys are fixed strings, and only the
			// app path entry and the target URI entry vary with the URL.
			AMFDataObj tcUrl = new AMFDataObj();

			// Installing the idle handler here means pings only start on a connection that got
			// through the handshake.
			netConnection.setIdleHandler(idleHandler);
			
			String app = null, inst = null;
			String appInst = "";
			String targetURI = "";

			String repeaterQueryStr = "";

			// Read under lock because the Reconnector and the watchdog can change
			// liveMediaStreamURLIndex concurrently.
			synchronized(lock)
			{
				app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced by a fixed default before the path is built.
				if (inst.length() == 0)
					inst = FileChunk.getChars(1352 / 216, "");
				
				// With removeDefaultAppInstance set and the instance equal to one fixed name, the
				// path is the application alone; otherwise application and instance are joined.
				if (removeDefaultAppInstance && Base64.copyValueOf("", 305 / 63).equals(inst))
					appInst = app;
				else
					appInst = app + "" + inst;
				
				// The application's repeater query string, when set, is trimmed; each of the two
				// prefix checks drops one leading character, and a non-empty remainder is appended
				// to both the app path and the target URI.
				String queryStr = appInstance.getRepeaterQueryString();
				if (queryStr != null)
				{
					queryStr = queryStr.trim();
	
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
	
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
	
					if (queryStr.length() > 0)
						repeaterQueryStr = "" + queryStr;
				}
				
				// Target URI built from a fixed prefix, the domain, the port, the app path and the
				// query string.
				targetURI = Base64.copyValueOf("", 51 * 3) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + appInst + repeaterQueryStr; 
			}
	
			// The remaining entries are constants sent with every connect; only this entry and the
			// target URI depend on the URL.
			tcUrl.put(Base64.copyValueOf("", -38 - -46), new AMFDataItem(appInst + repeaterQueryStr));
			tcUrl.put(FileChunk.getChars(65 - 8, ""), new AMFDataItem(Base64.copyValueOf("", -20 - 1)));
			tcUrl.put(Base64.copyValueOf("", 397 / 91), new AMFDataItem(FileChunk.getChars(851 / 239, "")));
			tcUrl.put(Base64.copyValueOf("", 1 + 3), new AMFDataItem(targetURI));
			tcUrl.put(Base64.copyValueOf("", 27 + 60), new AMFDataItem(false));
			tcUrl.put(FileChunk.getChars(1090 / 249, ""), new AMFDataItem(3191.0));
			tcUrl.put(FileChunk.getChars(44 + 121, ""), new AMFDataItem(252.0));
			tcUrl.put(FileChunk.getChars(289 / 89, ""), new AMFDataItem());
			tcUrl.put(FileChunk.getChars(-51 + 59, ""), new AMFDataItem(4096.0));
			tcUrl.put(Base64.copyValueOf("", 955 / 166), new AMFDataItem(1));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(-65 - 6, "") + contextStr + Base64.copyValueOf("", 84 + 51) + appInst + repeaterQueryStr);
			
			// Sends the connect command; the remote reply is handled by a ConnectResult bound to
			// this receiver.
			conn.callConnect(new ConnectResult(this.receiver), tcUrl);
			
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(9 + 16, ""));

		}
	}

	/**
	 * Reconnect loop run on the vhost thread pool and launched only by startReconnector. It tries
	 * URLs round robin until a session opens, and stops when the URL array is gone, tryConnect is
	 * cleared or the stream item is invalid; each exit path clears isReconnectorRunning so a later
	 * startReconnector can launch it again.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;

		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				// Closes and reopens the local stream and clears offset, sequence and running
				// state, so the watchdog starts fresh for the new connection.
				resetStream();
	
				IApplicationInstance appInstance = getAppInstance();
	
				IMediaStream stream = getStream();
	
				// A new NetConnection for this reconnect series; storing it in the shared field
				// makes connectSession and getNetConnection use it.
				NetConnection nc = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
	
				netConnection = nc;
	
				nc.setHandshakeResult(handshakeResult);
				nc.setTargetStream(stream);
	
				synchronized(lock)
				{
					// Starts at tryConnectStart, which resetConnection, rotateTryConnectStart or
					// the watchdog set; the modulo keeps it in range, so a start of 3 with 3 URLs
					// gives index 0.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
					String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					
					// contextStr prefixes debug log lines with the URL now being tried.
					contextStr = app + "" + inst + "" + streamName;					
				}
	
				while(true)
				{
					long currentTimeMillis = System.currentTimeMillis();
					// The base class computes the delay from the current time; the 100 ms floor
					// keeps the loop from spinning when that delay is zero.
					int delay = getReconnectDelay(currentTimeMillis);
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1038 / 201, "") + delay);
					
					if (delay > 0)
						Thread.sleep(delay);
	
					// the watchdog is busy with this receiver, try again later
					synchronized(lockReconnector)
					{
						if (isReconnectorWatchdog)
							continue;
					}
					
					// Checked on every pass; an invalid stream item ends the loop in the else
					// branch below.
					boolean isValid = getMediaCasterStreamItem().isValid();
					
					long connectStart = System.currentTimeMillis();
					// The attempt time is recorded before connecting, and on success the same
					// start time is stored as the last success.
					setConnectLastAttempt(connectStart);

					// Resets the stream timeout before each attempt.
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// All three conditions must hold to try: URLs present (disconnect nulls
						// them), tryConnect set, and a valid stream item.
						if (liveMediaStreamURL != null && tryConnect && isValid)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
							
							// Called with lock held; returns null when the connect throws or
							// yields no session.
							IoSession session = connectSession();
							if (session != null)
							{
								setConnectLastSuccess(connectStart);
								// Registering the session lets getLastSession and isCurrentSession
								// find it, so a later sessionClosed for it restarts reconnecting.
								addSession(session);
								synchronized(lockReconnector)
								{
									isReconnectorRunning = false;
								}
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
								return;
							}
	
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);

							
							// On failure the index advances with wrap-around; with 2 URLs, index 1
							// becomes 0, and the next pass sleeps again before retrying.
							liveMediaStreamURLIndex++;
							liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
							String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
							contextStr = app + "" + inst + "" + streamName;
							
						}
						else
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupt during sleep, ends the loop without retry;
				// only clearing the flag lets a later sessionClosed or resetConnection start a new
				// Reconnector.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(13 * 51, "") + e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}

		}

	}

	/**
	 * Idle callback installed after the handshake. It starts a ping at most once per 10 seconds
	 * and only while no validation is pending, and it forwards session open and close to the
	 * receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onIdle(INetConnection conn, IoSession session)
		{
			long currentTimeMillis = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();
			long pingTimeout = 10000;
			
			// The first idle tick only seeds the timestamp, so the first ping goes out more than
			// 10 seconds later.
			if (lastValidateTime == 0)
			{
				conn.setLastValidateTime(currentTimeMillis);
			}
			else if (!conn.isValidatingConnection() && pingTimeout > 0 && currentTimeMillis - lastValidateTime > pingTimeout)
			{
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(56 + 15, "") + contextStr + FileChunk.getChars(-22 - -12, ""));

				// Marking the connection as validating blocks further pings until PingResult
				// clears the flag on success.
				conn.setValidatingConnection(true);
				currentTimeMillis = System.currentTimeMillis();
				// The ping's timestamp equals the stored validate time; PingResult later compares
				// the two to see whether anything updated it meanwhile.
				conn.setLastValidateTime(currentTimeMillis);
				conn.ping(new PingResult(conn, currentTimeMillis));
			}
		}

		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			receiver.sessionOpened(session);
		}

		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			receiver.sessionClosed(session);
		}
		
	}

	/**
	 * Ping callback that snapshots the session's written-byte and write-request counters when the
	 * ping is sent and compares them with the live values when the reply arrives.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		public PingResult(INetConnection conn, long timeStamp)
		{
			validateTime = timeStamp;
	
			// Assumes the connection is a NetConnection; with no session both snapshots keep their
			// defaults, 0 and -1.
			IoSession s = ((NetConnection) conn).getSession();
	
			if (s != null)
			{
				writtenBytes = s.getWrittenBytes();
				firstWriteRequestId = s.getWrittenWriteRequests();
			}
		}

		public void onResult(INetConnection conn, long timeStamp, int responseTime, boolean ok)
		{
			IoSession session = ((NetConnection) conn).getSession();
			long writtenBytes = 0;
			long firstWriteRequestId = -1;
			
			// Write-request count stored at the previous reply; -1 means no earlier reply was
			// recorded.
			long oldPingFirstWriteId = ((NetConnection) conn).getLastPingWriteId();
			
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getWrittenWriteRequests();
			}
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(967 / 168, "") + contextStr + Base64.copyValueOf("", 119 - 50) + ok);

			// a failed ping still counts as alive while data keeps moving on the session
			if (!ok && (oldPingFirstWriteId == -1 || oldPingFirstWriteId != firstWriteRequestId))
			{
				// A failed ping is rescued only if the write-request count moved since the last
				// reply or none was recorded; then bytes written growing from, say, 5000 at send
				// to 7200 now counts as alive, while a zero on either side does not.
				if (this.writtenBytes > 0 && writtenBytes > 0 && this.writtenBytes != writtenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(39 * 21, "") + conn.getClientId() + FileChunk.getChars(10 + 101, "") + this.writtenBytes + "" + writtenBytes);
					ok = true;
				}
				
				// If the connection's validate time no longer equals this ping's timestamp, it was
				// updated after the ping went out, and the reply is treated as ok.
				if (this.validateTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(61 * 59, "") + conn.getClientId() + Base64.copyValueOf("", 67 + 34) + this.validateTime + "" + conn.getLastValidateTime());
					ok = true;
				}
				
			}
			
			((NetConnection) conn).setLastPingWriteId(firstWriteRequestId);

			// A failure resets the connection with start index 0, so reconnecting begins at the
			// first URL; success clears the validating flag and restarts the 10 second timer.
			if (!ok)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 91 + 87));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(91 + 53, ""));
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}

	}

	/**
	 * Handles the connect reply. On the success status it stores capabilities and client id,
	 * optionally answers an encrypted message and sets a stream type, then calls createStream; on
	 * any other reply it moves the start index on and closes the session, which makes
	 * sessionClosed restart the Reconnector at the next URL.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection conn, RequestFunction request, AMFDataList parameters)
		{
			// Parameter 3 holds the info object; a missing object is handled as a failed connect
			// in the outer else.
			AMFDataObj errObj = getParamObj(parameters, 3);

			if (errObj != null)
			{
				int capabilities = 0;
				
				// Capabilities arrive as a double and are truncated to int; without the key the
				// connection gets 0.
				if (errObj.containsKey(Base64.copyValueOf("", 26 - 9)))
				{
					capabilities = ((Double) errObj.get(Base64.copyValueOf("", 20 - 31)).getValue()).intValue(); 
				}
					
				LiveMediaStreamReceiver.this.netConnection.setLiveRepeaterCapabilities(capabilities);
						
				errObj.getString(Base64.copyValueOf("", 123 - 87));

				// The status string decides between the success path and the rotate-and-close
				// path.
				String status = errObj.getString(FileChunk.getChars(252 / 38, ""));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(828 / 142, "") + contextStr + Base64.copyValueOf("", -9 - 11) + status);

				if (status.equals(Base64.copyValueOf("", 204 / 58)))
				{
					// An optional message is decrypted with TEA using a key from the application
					// properties and sent back through a call; a missing key or a failed decrypt
					// only logs a warning, and the connection proceeds either way.
					String msg = errObj.getString(FileChunk.getChars(14 - 11, ""));
					
					if (msg != null)
					{
						WMSProperties props = LiveMediaStreamReceiver.this.appInstance.getProperties();
						String key = props.getPropertyStr(Base64.copyValueOf("", 92 + 114));
						if (key == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", -25 - -11));
						} 
						else
						{	
							String msgDec = null;
							
							try
							{
								msgDec = TEA.decrypt(msg, key);
							} 
							catch (Exception e)
							{
							}
							
							
							if (msgDec == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", -57 - 48));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(58 + 99, ""));
								conn.call(FileChunk.getChars(15 + 43, ""), null, new AMFDataItem(msgDec));
							}
						}
					}
					
					// The client id from the info object is assigned to the connection and used in
					// later log lines.
					int clientId = errObj.getInt(FileChunk.getChars(20 - -61, ""));
					conn.setClientId(clientId);

					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(-16 - -62, "") + contextStr + Base64.copyValueOf("", 13 * 13) + clientId);

					// setStreamType comes from init properties; when set it is sent before the
					// stream is created.
					if (receiver.setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(570 / 85, "") + receiver.setStreamType);
						conn.call(FileChunk.getChars(47 * 15, ""), null, new AMFDataItem(receiver.setStreamType));
					}					

					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 234 / 75) + contextStr + FileChunk.getChars(26 - 2, "") + clientId);
					// Requests a remote stream; its id arrives in StreamCreateResult.
					conn.call(Base64.copyValueOf("", 57 * 39), new StreamCreateResult(this.receiver));

				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 369 / 74) + status);

					// Moving the start index before closing means the Reconnector restarted by
					// sessionClosed begins with the URL after the one that was refused.
					rotateTryConnectStart();

					IoSession s = getLastSession();
					
					if (s != null)
					{
						s.close();
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(110 + 60, ""));

				rotateTryConnectStart();
				
				IoSession s = getLastSession();
				
				if (s != null)
				{
					s.close();
				}
			}
		}
	}

	/**
	 * Handles the createStream reply: takes the stream id from parameter 3, gets or creates the
	 * matching stream on the connection, registers the status callbacks, makes the optional
	 * subscribe and packetizer calls, and finally calls play with the URL's stream name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection conn, RequestFunction request, AMFDataList parameters)
		{
			int streamId = parameters.getInt(3);
			IMediaStream stream = conn.getStreams().getStream(conn, streamId, true);

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(90 + 91, "") + LiveMediaStreamReceiver.this.contextStr + FileChunk.getChars(126 + 96, "") + stream);

			if (stream != null)
			{
				stream.setNetConnection(conn);
				stream.registerOnStatus(new StreamOnStatus(this.receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(this.receiver));

				String streamName;
				// Read under lock because the Reconnector and watchdog may move the URL index.
				synchronized(LiveMediaStreamReceiver.this.lock)
				{
					streamName = LiveMediaStreamReceiver.this.liveMediaStreamURL[LiveMediaStreamReceiver.this.liveMediaStreamURLIndex].getStreamName();
				}

				// callFCSubscribe comes from init properties; the call carries only the stream
				// name.
				if (LiveMediaStreamReceiver.this.callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(36 - -1, ""));
					conn.call(Base64.copyValueOf("", 35 * 35), null, streamName);
				}

				String lspName = LiveMediaStreamReceiver.this.mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeaterName = LiveMediaStreamReceiver.this.mediaCasterStreamItem.getLiveStreamRepeater();
				// Only sent when the stream item names a packetizer; the repeater name may be
				// null.
				if (lspName != null)
				{
					conn.call(Base64.copyValueOf("", 41 * 39), stream, null, lspName, repeaterName);
				}

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 39 * 35) + LiveMediaStreamReceiver.this.contextStr + FileChunk.getChars(934 / 249, "") + streamName);

				// Play goes out last, after the status callbacks are registered, so the first
				// status reply has a handler.
				conn.call(Base64.copyValueOf("", 188 / 53), stream, null, streamName);
			}
		}
	}

	/**
	 * Play status callback that only logs the status code when debug logging is on.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction request, AMFDataList parameters)
		{
			String code = parameters.getObject(1).getString(Base64.copyValueOf("", 24 + 71));

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(681 / 181, "") + LiveMediaStreamReceiver.this.contextStr + Base64.copyValueOf("", 257 / 60) + code);
		}
	}

	/**
	 * Stream status callback. One code triggers local publish notification with an optional
	 * timecode offset, another triggers unpublish; notifyUnpublish records whether a publish
	 * notification is outstanding.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction request, AMFDataList parameters)
		{
			// Parameter 3 is the status object; shorter parameter lists are ignored.
			if (3 < parameters.size())
			{
				AMFDataObj statusObj = parameters.getObject(3);
				String code = statusObj.getString(FileChunk.getChars(49 * 47, ""));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 15 * 9) + LiveMediaStreamReceiver.this.contextStr + FileChunk.getChars(916 / 146, "") + code);

				if (code.equals(FileChunk.getChars(1349 / 223, "")))
				{
					// A second start code without a stop in between first unpublishes and resets
					// timecodes, so listeners always see an unpublish before the next publish.
					if (LiveMediaStreamReceiver.this.notifyUnpublish)
					{
						LiveMediaStreamReceiver.this.resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						LiveMediaStreamReceiver.this.notifyUnpublish = false;
					}

					// The offset is optional; when its text is missing or fails to parse the error
					// is logged and the offset stays 0.
					long timecodeOffset = 0;
					if (statusObj.containsKey(FileChunk.getChars(19 * 45, "")))
					{
						try
						{
							String offsetStr = statusObj.getString(Base64.copyValueOf("", 1201 / 194));
							if (offsetStr != null)
							{
								// strip the trailing unit character before parsing
								if (offsetStr.endsWith(""))
									offsetStr = offsetStr.substring(0, offsetStr.length() - 1);
								timecodeOffset = Long.parseLong(offsetStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(8 + 102, "") + timecodeOffset);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(-46 - 7, "") + e.toString());
						}
					}

					// Stored even when 0, replacing the previous offset; read back through
					// getStreamTimecodeOffset.
					LiveMediaStreamReceiver.this.streamTimecodeOffset = timecodeOffset;
					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					LiveMediaStreamReceiver.this.notifyUnpublish = true;
				}

				// The stop code resets timecodes and unpublishes regardless of notifyUnpublish.
				if (code.equals(Base64.copyValueOf("", 35 * 21)))
				{
					LiveMediaStreamReceiver.this.resetStreamTimecodes();
					receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
					LiveMediaStreamReceiver.this.notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(1051 / 155, "") + code);
			}
		}
	}
	
	/**
	 * Set by a successful connect and cleared by disconnect or a failed decode; sessionClosed and
	 * resetConnection only reconnect while it is true.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index the next Reconnector run begins at.
	 */
	protected int tryConnectStart = 0;
	/**
	 * True while a Reconnector is scheduled or running; guarded by lockReconnector so at most one
	 * runs per receiver.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs; the Reconnector skips its attempt and sleeps again while it is
	 * set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	
	/**
	 * Decoded URLs, replaced by connect and resolveURL and nulled by disconnect; guarded by lock.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	protected int liveMediaStreamURLIndex = 0;

	/**
	 * Current connection, replaced on each Reconnector run.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Handshake callback installed on each new connection by the Reconnector; connectSession
	 * passes its own fresh instance to connect.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);

	protected IdleHandler idleHandler = new IdleHandler(this);

	/**
	 * Offset parsed from the most recent start status.
	 */
	protected long streamTimecodeOffset = 0;
	
	/**
	 * True while a publish notification sent by StreamOnStatus has not yet been matched by an
	 * unpublish.
	 */
	protected boolean notifyUnpublish = false;
	/**
	 * These three settings are read from the properties in init.
	 */
	protected String setStreamType = null;	
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Log prefix, replaced with the URL context once connecting starts.
	 */
	protected String contextStr = Base64.copyValueOf("", -11 - 61);
	
	public LiveMediaStreamReceiver()
	{
		this.mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(27 + 53, ""));

	}
	
	/**
	 * Reads settings from properties, creates a clientless stream at the next free index and sets
	 * it up as open, not playing, not recording and repeating, then announces the publish, maps
	 * the caster id to a URL string and starts connecting.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
		
		WMSProperties props = getProperties();

		if (props != null)
		{
			this.streamTimeout = props.getPropertyInt(Base64.copyValueOf("", 11 * 29), this.streamTimeout);
			this.setStreamType = props.getPropertyStr(FileChunk.getChars(42 - -14, ""), this.setStreamType);
			this.callFCSubscribe = props.getPropertyBoolean(Base64.copyValueOf("", 21 + 7), this.callFCSubscribe);
			// The second key defaults to the first key's result, so either key enables the flag
			// and the second wins when both are set.
			this.callFCSubscribe = props.getPropertyBoolean(FileChunk.getChars(92 + 46, ""), this.callFCSubscribe);
			this.removeDefaultAppInstance = props.getPropertyBoolean(Base64.copyValueOf("", -42 - -44), this.removeDefaultAppInstance);
		}
		
		MediaStreamMap streams = appInstance.getStreams();

		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.copyValueOf("", 7 - 38), "", 200, null);

		boolean isRecord=false;
		// Record is fixed to false while append is taken from the new stream, and both feed
		// notifyActionPublish below.
		boolean isAppend=stream.isAppend();
		
		stream.setOpen(true);

		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());		
		this.setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(-16 - 19, "") + streamName + Base64.copyValueOf("", 52 - -56) + stream.getName());

		String s = streamName.toLowerCase();
		// Only a warning: a lowercased name starting with any of four fixed prefixes is logged but
		// still published.
		if (s.startsWith(FileChunk.getChars(27 * 59, "")) || s.startsWith(Base64.copyValueOf("", 470 / 121)) || s.startsWith(FileChunk.getChars(45 * 51, "")) || s.startsWith(FileChunk.getChars(7 + 61, "")))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(3 + 101, "") + streamName + FileChunk.getChars(31 + 54, ""));		
		}
		
		stream.notifyActionPublish(streamName,isRecord,isAppend);	
		
		// The caster id is mapped to a name and its parsed name part is the URL string handed to
		// connect.
		String connectStr = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName)).getName();
		
		connect(connectStr);
	}

	/**
	 * Sets the next start to the URL after the current one with wrap-around; with 3 URLs, index 2
	 * gives 0.
	 */
	private final void rotateTryConnectStart()
	{
		synchronized (lock)
		{
			tryConnectStart = liveMediaStreamURLIndex + 1;
			tryConnectStart = tryConnectStart % liveMediaStreamURL.length;			
		}
	}
	
	/**
	 * Resolves stream aliases through the application, then decodes the result into the URL array.
	 * A null decode clears tryConnect and returns false; otherwise the start index goes to 0 and a
	 * Reconnector is started, which does nothing if one is already running.
	 */
	public boolean connect(String urlStr)
	{
		boolean success = false;
		
		String resolvedURLStr = ((ApplicationInstance) appInstance).internalResolveStreamAlias(urlStr, this);
		
		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resolvedURLStr);
			
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 465 / 68) + resolvedURLStr + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

				tryConnect = true;
				tryConnectStart = 0;
				success = true;
				
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", -24 - 40));
				tryConnect = false;
			}
		}
		
		return success;
	}

	/**
	 * Re-decodes the URL array from mediaCasterId without touching tryConnect or starting a
	 * connection; a null result makes the Reconnector stop on its next pass.
	 */
	public void resolveURL()
	{
		String name = mediaCasterDef.idStringToName(mediaCasterId);
		String urlStr = MediaCasterItem.parseIdString(name).getName();
		String resolvedURLStr = ((ApplicationInstance) appInstance).internalResolveStreamAlias(urlStr, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resolvedURLStr);			
		}
	}
	
	/**
	 * The test-and-set of isReconnectorRunning under lockReconnector lets concurrent callers start
	 * at most one Reconnector; the task is submitted after the lock is released.
	 */
	private final void startReconnector()
	{
		boolean doStart = false;
		synchronized (lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				doStart = true;
			}
		}
		
		if (doStart)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Connects the current NetConnection to the selected URL's domain and port with the caster's
	 * configured timeout; exceptions are logged and give a null session, which the Reconnector
	 * treats as a failed attempt.
	 */
	private final IoSession connectSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", 269 / 40) + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		if (liveMediaStreamURL == null)
		{
			return null;
		}
		
		int connectionTimeout = this.getMediaCasterDef().getConnectionTimeout();

		String ip = null;
		int port = -1;
		IoSession session = null;

		try
		{
			synchronized (lock)
			{
				
				ip = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
	
				netConnection.connect(ip, port, connectionTimeout, new HandshakeResult(this));
				
				session = netConnection.getSession();
	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(45 * 57, "") + ip + "" + port + Base64.copyValueOf("", 66 + 12) + e.toString());
		}

		return session;
	}

	/**
	 * Closes the current session after removing it from the session list, resets timecodes, sends
	 * an unpublish notification, and restarts the Reconnector from tryConnectStart when tryConnect
	 * is set.
	 */
	public void resetConnection(int tryConnectStart)
	{
		synchronized(lock)
		{
			this.tryConnectStart = tryConnectStart;

			IoSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(187 / 52, "") + lastSession);
			
			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
			
			resetStreamTimecodes();

			getAppInstance().getStreams().notifyPlayUnpublish(getStream());

			if (tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * Forced reset restarts from the first URL.
	 */
	@Override
	public void forceReset()
	{
		resetConnection(0);
	}
	
	/**
	 * Only streams that implement timecode control are reset; any other stream type logs a warning
	 * and is left unchanged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = this.getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", 3 * 3));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 111 - 20));
			}
		}
	}

	/**
	 * Clears offset, publish flag, missing time and last sequence so the watchdog and status
	 * callbacks start over, then closes and reopens the stream under its monitor.
	 */
	public void resetStream()
	{
		IMediaStream stream = this.getStream();

		this.streamTimecodeOffset = 0;
		notifyUnpublish = false;

		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);

		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(49 + 8, "") + stream.getName());				
			}
		}
	}
	
	/**
	 * Clears the URL array and tryConnect before closing the session, so neither sessionClosed nor
	 * the Reconnector's next pass reconnects. The stream is closed, stopped and announced as
	 * unpublished, then removed from the stream map by its source id; errors in the close steps
	 * are logged and removal still happens.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 5 * 29) + session);

			liveMediaStreamURL = null;
			tryConnect = false;
		
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
	
			IMediaStream stream = this.getStream();
			
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int srcId = this.getStream().getSrc();
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(25 * 31, "") + e.toString());
				}
				streams.removeStream(srcId);
				this.setStream(null);
				
			}

		}
	}

	/**
	 * Players are not tracked by this caster.
	 */
	public void registerPlayer(IMediaStreamPlay playStream)
	{
		// no support
	}

	public void unregisterPlayer(IMediaStreamPlay playStream)
	{
		// no support
	}	
	
	public void sessionOpened(IoSession session)
	{	
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 25 + 10));
	}

	/**
	 * Only the session that is current, and only while tryConnect is set, restarts the
	 * Reconnector; closing an older session just removes it.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 175 / 32));

		boolean isCurrentSession = false;

		synchronized(lock)
		{
			isCurrentSession = isCurrentSession(session);
			removeSession(session);
	
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(-35 - 30, "") + isCurrentSession + Base64.copyValueOf("", 47 - 38) + tryConnect);

			if (isCurrentSession && tryConnect)
			{
				startReconnector();
			}
		}

	}

	/**
	 * Shutdown is a plain disconnect.
	 */
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(51 * 11, "") + liveMediaStreamURL);
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	/**
	 * Read under lock because the Reconnector replaces the connection.
	 */
	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(23 * 23, ""));
		NetConnection nc = null;
		
		synchronized(lock)
		{
			nc = this.netConnection;
		}
		
		return nc;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		boolean b=false;
		synchronized(lockReconnector)
		{
			b=isReconnectorRunning;
		}
		return b;
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveStreamMediaURLIndex)
	{
		this.liveMediaStreamURLIndex = liveStreamMediaURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	/**
	 * -2 marks that no connection exists yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		long t = -2;
		NetConnection nc = this.netConnection;
		
		if (nc != null)
			t = nc.getLastValidateTime();
		
		return t;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		long t = -2;
		NetConnection nc = this.netConnection;
		
		if (nc != null)
			t = nc.getLastIdlePingTime();
	
		return t;
	}
	
	/**
	 * Returns false at once while a Reconnector runs; otherwise sets the watchdog flag so the
	 * Reconnector defers its attempts, and clears the flag even when the check throws. The result
	 * is always false, since doWatchdogInternal only ever returns false.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean isReset = false;
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			
			isReconnectorWatchdog = true;
		}
		
		try
		{
			isReset = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 58 + 37) + e.toString());
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}

		return isReset;
	}
	
	/**
	 * Adds the connection's IO counters to the application's, then, when validateMediaCaster
	 * passes, records a timeout reason code: 1 timeout disabled, 3 no URLs, 2 no session, 4 no
	 * stream, 100 stream progressing, 101 stream stalled.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				if (getStream() != null)
				{
					if (netConnection != null)
					{
						IApplicationInstance appInstance = getAppInstance();
						if (appInstance != null)
						{
							IOPerformanceCounter netConnectionIOPerformanceCounter = appInstance.getIOPerformanceCounter();
							netConnection.addIOPerformance(netConnectionIOPerformanceCounter);
						}
					}
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(63 + 15, "") + e.toString());
		}
		
		if (validateMediaCaster())
		{
			int errorCode = 0;
			boolean reset = false;
			long ts = System.currentTimeMillis();

			if (this.streamTimeout <= 0)
			{
				errorCode = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
					{
						errorCode = 3;
					}
					else if (this.getLastSession() == null)
					{
						errorCode = 2;				
					}				
					else
					{
						IMediaStream stream = getStream();
	
						if (stream == null)
						{
							errorCode = 4;
						}
						else
						{
							errorCode = 100;
							boolean streamMissing = false;
							
							// Repeated streams measure progress by the packetizer's repeater
							// sequence, looked up by caster id; an id containing a fixed marker is
							// first decoded to its stream name. A missing packetizer counts as
							// stalled.
							if (stream.getLiveStreamRepeater() != null)
							{
									String lspName = stream.getLiveStreamPacketizer();
									if (lspName != null)
									{
										String streamName = stream.getName();
										if (streamName != null)
										{
											String mediaCasterId = MediaCasterItem.parseIdString(streamName).getName();
											if (mediaCasterId.indexOf(Base64.copyValueOf("", 31 * 45))>=0)
											{
												String mediaCasterRtmpURL = LiveMediaStreamURL.decodeURLToStreamName(mediaCasterId);
												if(mediaCasterRtmpURL!=null)
												{
													mediaCasterId = mediaCasterRtmpURL;
												}
											}

											ILiveStreamPacketizer lsp = stream.getStreams().getLiveStreamPacketizer(mediaCasterId, lspName, false);	
											if (lsp == null)
											{
												streamMissing = true;
											}
											else
											{
												long lastSeq = lsp.getRepeaterLastSeqence();
												// A sequence unchanged since the previous watchdog
												// pass counts as stalled.
												if (lastSeq != streamLastSeq)
													streamLastSeq = lastSeq;
												else
													streamMissing = true;
											}
										}
									}
									
								}
							else
							{	
								List<AMFPacket> playPackets = stream.getPlayPackets();
								// Other streams use the sequence of the newest play packet; an
								// empty packet list counts as stalled.
								if (playPackets.size() == 0)
								{
									streamMissing = true;
								}
								else
								{
									long seq = playPackets.get(playPackets.size() - 1).getSeq();
									if (seq != streamLastSeq)
										streamLastSeq = seq;
									else
										streamMissing = true;
								}
							}
							
							if (streamMissing)
							{
								errorCode = 101;
								// The first stalled pass only records the time; with streamTimeout
								// 12000 and a stall first seen at 1000, a pass at 14000 (13000
								// later) triggers the reset.
								if (streamMissingTime == -1)
								{
									streamMissingTime = ts;
								}
								else if ((ts - streamMissingTime) > this.streamTimeout)				
									reset = true;
							}
							else
							{
								streamMissingTime = -1;
							}
							
							if (reset)
							{
								setStreamRunning(false);
								if (liveMediaStreamURL.length > 0)
								{
									// The base class decides whether the reset may go ahead; if
									// so, the connection restarts at the next URL, so with 3 URLs
									// index 1 moves to 2.
									if (resetMediaCaster())
									{
										setStreamTimeoutLastReset(ts);
										
										// force next url
										int nextURLIndex = liveMediaStreamURLIndex;
										nextURLIndex++;
										nextURLIndex = nextURLIndex % liveMediaStreamURL.length;
										
										
										WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-48 - 57, ""));
										resetConnection(nextURLIndex);
									}
								}
							}
							else if (!streamMissing)
							{
								// A progressing stream is marked as running; a stalled one keeps
								// its current state until a reset.
								setStreamRunning(true);
							}
						}
					}
				}
			}
			
			setStreamTimeoutReason(errorCode);
			setStreamTimeoutLastTime(ts);
		}
		return false;
	}
};
