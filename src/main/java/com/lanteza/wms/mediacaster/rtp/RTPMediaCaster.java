/*
 * Pulls a live stream into an application instance from an RTP source, using session description
 * data from a pluggable provider class. init reads properties, creates the provider and calls
 * connect, which hands a Reconnector to the virtual host's thread pool. The Reconnector retries
 * getStreamInfo and openRTPSession until a session exists or the caster is disabled.
 * openRTPSession decodes the description into an RTPStream, checks and acquires inbound ports,
 * registers a session and starts every track recording. The watchdog follows the sequence number
 * of the newest play packet and calls forceReset after streamTimeout ms without progress, which
 * closes the session and schedules another Reconnector. The inherited lock guards session,
 * provider and enabled, while stateLock guards only the reconnecting and watchdogRunning flags.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * True from the moment a Reconnector is scheduled until it exits, so scheduleReconnect queues
	 * at most one at a time and doWatchdog skips its check meanwhile.
	 */
	private boolean reconnecting = false;
	/**
	 * Set while the watchdog check runs; a Reconnector that wakes in this window waits another
	 * delay instead of connecting.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();
	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; a cleared flag stops the Reconnector loop and
	 * makes onDisconnect ignore callbacks.
	 */
	private boolean enabled = false;
	private RTPSession session = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	private String dataProviderClassName = Base64.copyValueOf("", -35 - 58);

	/**
	 * Cleared after a failed port check so repeated reconnect attempts don't log the same
	 * warnings; set again after a successful connect.
	 */
	private boolean logPortWarnings = true;
	/**
	 * Incremented under lock by each Reconnector run and used only as a number in its log lines.
	 */
	private int reconnectCount = 0;

	public RTPMediaCaster()
	{
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(81 - 51, "")+hashCode()+"");
	}
	
	@Override
	public void init(MediaCasterStreamItem _mediaCasterStreamItem, MediaCasterItem _mediaCasterDef, IApplicationInstance appInstance, String streamName, String mediaPath)
	{
		super.init(_mediaCasterStreamItem, _mediaCasterDef, appInstance, streamName, mediaPath);

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(697 / 194, "")+hashCode()+"");

		// Zero or negative turns off the watchdog's timeout check (reason code 1).
		streamTimeout = getProperties().getPropertyInt(FileChunk.getChars(38 + 14, ""), streamTimeout);
		// Must be read before loadDataProvider, which loads the class by this name.
		dataProviderClassName=getProperties().getPropertyStr(Base64.copyValueOf("", 231 / 48), dataProviderClassName);

		loadDataProvider();
		
		// Set before connect because the Reconnector thread reads it.
		this.streamName = streamName;
		connect();
	}

	/**
	 * Loads the class by name, builds it with its no-argument constructor and calls init(this)
	 * under lock. Any failure (class not found, wrong type, constructor error) is only logged and
	 * dataProvider stays null, so getStreamInfo returns null and onSessionStart does nothing.
	 */
	private final void loadDataProvider()
	{
		try
		{
			@SuppressWarnings("rawtypes")
			Class dataProviderClass = null;
			dataProviderClass = Class.forName(dataProviderClassName);
			if (dataProviderClass != null)
			{
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)dataProviderClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.getChars(104 + 41, "")+dataProviderClassName+FileChunk.getChars(78 + 107, "")+e.toString());
		}
	}

	/**
	 * Passes the attempt count and the inner session handler through, so the provider can vary
	 * retries and report a dropped source through onDisconnect.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int attempts)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, attempts, sessionHandler, this);
		return null;
	}
	
	public void onSessionStart(RTPSession session)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(session);		
	}
	
	/**
	 * Replaces any current session under lock; closeRTPSession takes the same lock again, which
	 * Java monitors allow. The field session is set only when the stream exists and its tracks
	 * play; otherwise the reserved session id is removed at the end.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized(lock)
		{
			if (session != null)
				closeRTPSession();
			
			String sdp = sessionDescriptionData.getSessionDescriptionData();

			IApplicationInstance ai = getAppInstance();
			RTPContext context = ai.getVHost().getRTPContext();
			
			RTPSessions sessions = context.getSessions();
			String sessionId = sessions.getNextSessionId();
			
			// Names are joined with nothing between them, e.g. "live", "inst" and "cam1" give
			// "liveinstcam1".
			String rtpStreamName = ai.getApplication().getName()+""+ai.getName()+""+streamName;
			RTPStream rtspStream = RTPUtils.decodeStreamInfo(context, rtpStreamName, sdp);
			
			createSession:
			{
				// The caster checks and acquires ports itself only when the provider has not
				// already negotiated them.
				if (!sessionDescriptionData.isPortsNegotiated())
				{
					// verify and acquire ports - inbound only
					boolean useSinglePort = true;
					
					List<String> trackNames = rtspStream.getTrackNames();
					for(String name : trackNames)
					{
						RTPTrack track = rtspStream.getTrack(name);
						if (track == null)
							continue;
						
						int rtpPort = track.getRTPInPortNum();
						int rtcpPort = track.getRTCPInPortNum();
						
						boolean validRtpPort = true;
						boolean validRtcpPort = true;
						
						// Ports of zero or below count as valid and are not checked; the RTCP port
						// is checked only for tracks that use RTCP.
						if (rtpPort > 0)
							validRtpPort = ai.isRTPIncomingDatagramPortValid(rtpPort);
						if (track.isRTCP() && rtcpPort > 0)
							validRtcpPort = ai.isRTPIncomingDatagramPortValid(rtcpPort);
						
						if (!validRtpPort)
						{
							if (logPortWarnings)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(896 / 161, "")+rtpStreamName+Base64.copyValueOf("", 519 / 90)+rtpPort);
							useSinglePort = false;
						}
						if (!validRtcpPort)
						{
							if (logPortWarnings)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.copyValueOf("", 81 + 57)+rtpStreamName+FileChunk.getChars(590 / 132, "")+rtcpPort);
							useSinglePort = false;
						}
					}
					
					// invalid ports: no session is created
					if (!useSinglePort)
					{
						// Leaves the labelled block with this.session still null, so no port is
						// acquired and the session id is removed below.
						logPortWarnings = false;
						break createSession;
					}

					// Second pass, reached only when every track's ports passed, so ports are
					// never acquired for a partly valid set.
					for(String name : trackNames)
					{
						RTPTrack track = rtspStream.getTrack(name);
						if (track == null)
							continue;
						
						int rtpPort = track.getRTPInPortNum();
						
						if (rtpPort > 0)
							context.acquireUDPPortPair(rtpPort);
					}
				}
				
				// This local shadows the field; the field is assigned only after the stream
				// starts.
				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);
				
				rtspStream.setMode(2);
				
				session.addRTSPStream(rtspStream);
				
				session.setAppInstance(ai);			
				rtspStream.setAppName(ai.getApplication().getName());
				rtspStream.setAppInstanceName(ai.getName());
				
				// Splits the stream name into a base name and an extension using the stream item's
				// configured extension.
				String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String streamNameBase = streamInfo[0];
				String streamExtension = streamInfo[1];
				
				rtspStream.setStreamName(streamNameBase);
				rtspStream.setStreamNameLogging(streamNameBase);
				rtspStream.setStreamExt(streamExtension);
				rtspStream.setStreamType(mediaCasterDef.getStreamType());
				rtspStream.setCheckSSRC(false);
				rtspStream.setCheckIpAddr(true);
				
				sessions.notifySessionCreate(ai, session);
							
				RTPRequestStatus status = new RTPRequestStatus();

				// If announce does not produce a stream, createStream is tried; if there is still
				// none, the session is not kept.
				rtspStream.announce(status);
				
				if (!rtspStream.streamExists())
					rtspStream.createStream(status);

				if (rtspStream.streamExists())
				{
					// Publishing the stream lets the watchdog read its play packets.
					setStream(rtspStream.getStream());
					
					List<String> trackNames = rtspStream.getTrackNames();
					for(String name : trackNames)
					{
						RTPTrack track = rtspStream.getTrack(name);
						if (track == null)
							continue;
						
						track.setup(status, null);
						track.play(status, false);
					}
					
					rtspStream.record(status);
					rtspStream.getMetadataPacket();
					
					this.session = session;
					
					onSessionStart(session);
				}
			}
			
			// Runs whenever no session was kept, whether the port check aborted or the stream
			// could not be created.
			if (this.session == null)
				sessions.removeSession(sessionId);
		}
	}
	
	/**
	 * Works with or without an open session: tells the provider first, then shuts the session down
	 * in the RTP context, removes the live stream packetizer and clears the stream.
	 * streamMissingTime and streamLastSeq go back to -1 so the watchdog times the next session
	 * from scratch.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 33 + 27)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(session);
			
			RTPSession sessionTmp = session;
			if (sessionTmp != null)
			{
				IApplicationInstance ai = getAppInstance();
				RTPContext context = ai.getVHost().getRTPContext();
				context.shutdownRTPSession(sessionTmp);
				
				IMediaStream inStream = getStream();
				if (inStream != null)
					ai.getStreams().removeLiveStreamPacketizer(inStream.getName());
				
				setStream(null);
			}
			session = null;
			
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Only enables and schedules; the session opens later on the Reconnector thread, so true is
	 * returned before any connection exists.
	 */
	public boolean connect()
	{
		boolean result = false;

		synchronized(lock)
		{
			enabled = true;
			scheduleReconnect();
			result = true;
		}
		
		return result;
	}

	/**
	 * The flag is checked and set under stateLock, but the task is submitted outside it, so a
	 * second caller never queues a duplicate.
	 */
	private final void scheduleReconnect()
	{
		boolean schedule = false;

		synchronized(stateLock)
		{
			if (reconnecting == false)
			{
				reconnecting = true;
				schedule = true;
			}
		}
		
		if (schedule)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 53 * 31));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 23 * 61));
	}

	/**
	 * enabled is cleared first so a running Reconnector breaks out at its next check instead of
	 * reopening the session.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(1005 / 191, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			enabled = false;
			closeRTPSession();
		}
	}

	/**
	 * If a Reconnector is already in flight, scheduleReconnect adds nothing and that run reopens
	 * the session.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(37 * 13, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.copyValueOf("", 62 - 35));
			
			closeRTPSession();
			scheduleReconnect();
		}
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset; any other stream type
	 * just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.getChars(15 + 94, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(13 * 53, ""));
			}
		}
	}

	/**
	 * The reset argument is not used; this behaves like disconnect.
	 */
	public void shutdown(boolean reset)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", -3 + 15)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(63 * 7, "")+streamName);
		disconnect();
	}

	/**
	 * Returns false without checking while a reconnect is pending. Exceptions from the check are
	 * logged, so watchdogRunning is always cleared afterwards.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean result = false;
		synchronized(stateLock)
		{
			if (reconnecting)
				return false;
			watchdogRunning = true;
		}
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.getChars(17 - 60, "")+e.toString());
		}
		synchronized(stateLock)
		{
			watchdogRunning = false;			
		}
		return (result);
	}
	
	/**
	 * Reason codes: 1 timeout off, 6 no session, 4 no stream, 100 packets advancing, 101 no new
	 * packet; 0 when the provider reports idle. Reason and time are recorded only when
	 * validateMediaCaster passes, and the result is always false.
	 */
	public boolean doWatchdogInternal()
	{
        boolean doIdle = false;

		synchronized(lock)
        {
            if (dataProvider != null)
            	doIdle = dataProvider.doIdle(this);
        }
    	
    	if (validateMediaCaster())
		{
    		boolean doReset = false;
    		int timeOutReason = 0;
    		long lastUpdateDelay = 0;
    		long currentTime = System.currentTimeMillis();
    		
    		if (doIdle)
    		{
    			// do nothing
    		}
    		else if (streamTimeout <= 0)
    		{
    			timeOutReason = 1;
    		}
    		else
    		{
    			synchronized(lock)
    			{
    				if (session == null)
    				{
    					timeOutReason = 6;
    				}
    				else
    				{
    					IMediaStream stream = getStream();

    					if (stream == null)
    					{
    						timeOutReason = 4;
    					}
    					else
    					{
    						boolean miss = false;
    						timeOutReason = 100;
    						
    						// An empty packet list or an unchanged newest sequence number both
    						// count as a miss.
    						List<AMFPacket> packets = stream.getPlayPackets();
    						if (packets.size() == 0)
    						{
    							miss = true;
    						}
    						else
    						{
    							AMFPacket packet = packets.get(packets.size()-1);
    							long curSeq = packet.getSeq();
    							
    							if (curSeq != streamLastSeq)
    								streamLastSeq = curSeq;
    							else
    								miss = true;
    						}
    						
    						// With streamTimeout 12000, a first miss at t=1000 stores 1000; a miss
    						// at t=13500 gives delay 12500 > 12000 and triggers a reset. Any new
    						// sequence number sets streamMissingTime back to -1.
    						if (miss)
    						{
    							timeOutReason = 101;
    	    					if (streamMissingTime == -1)
    	    						streamMissingTime = currentTime;
    	    					else
    	    					{
    	    						lastUpdateDelay = currentTime - streamMissingTime;
    	    						if (lastUpdateDelay > streamTimeout)
    	    							doReset = true;
    	    					}
    						}
    						else
    							streamMissingTime = -1;

    						if (doReset)
    						{
    							if (resetMediaCaster())
    							{
    								WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 29 - 31)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(11 * 31, "")+streamTimeout+Base64.copyValueOf("", -54 - 51)+lastUpdateDelay+FileChunk.getChars(15 + 25, "")+timeOutReason);
    								setStreamRunning(false);
    								setStreamTimeoutLastReset(currentTime);
    								forceReset();
    							}
    						}
    						else if (!miss)
    							setStreamRunning(true);
    					}
    				}
    			}
    		}
			
			setStreamTimeoutReason(timeOutReason);
			setStreamTimeoutLastTime(currentTime);
		}
    	
        return false;
	}

	/**
	 * Each pass sleeps at least 100 ms, waits again while the watchdog runs, then under lock stops
	 * if the caster is disabled or its stream item is invalid, else asks for description data and
	 * tries to open a session. Every exit (disabled, success or exception) clears reconnecting so
	 * another run can be scheduled.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
		
		public Reconnector(RTPMediaCaster _mediaCaster)
		{
			mediaCaster = _mediaCaster;
		}
		
		public void run()
		{
			int attempts = 0;
			int thisReconnectCount = 0;
			
			synchronized(lock)
			{
				reconnectCount++;
				thisReconnectCount = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(118 + 90, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(29 * 49, "")+thisReconnectCount);
			
			try
			{
			    resetStreamTimecodes();
				setStreamRunning(false);
				
    			while(true)
    			{
    				long currentTime = System.currentTimeMillis();
    				
    				int delayms = getReconnectDelay(currentTime);
    				// The 100 ms floor keeps the loop from spinning, so the sleep below always
    				// happens.
    				delayms = Math.max(delayms, 100);
    				WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(714 / 192, "")+delayms);
    				
    				if (delayms > 0)
    					Thread.sleep(delayms);
    				
    				synchronized(stateLock)
    				{
    					if (watchdogRunning)
    						continue;
    				}
    					
			    	boolean mediaCasterStreamItemValid = getMediaCasterStreamItem().isValid();
				
                	currentTime = System.currentTimeMillis();
					setConnectLastAttempt(currentTime);
    				// Restarts the inherited stream timeout bookkeeping before each attempt.
    				resetStreamTimeout();
    				
					synchronized(lock)
					{
						if (mediaCaster == null || !enabled || !mediaCasterStreamItemValid)
						{
		    				synchronized(stateLock)
		    				{
		    					reconnecting = false;
		    				}
							break;
						}
						
	    				((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
						RTPSessionDescriptionData streamInfo = getStreamInfo(streamName, attempts);
						if (streamInfo.isValid())
							openRTPSession(streamInfo);
						// Counts tries within this run only; each new Reconnector starts again at
						// zero.
						attempts++;

						if (session != null)
						{
    						setConnectLastSuccess(currentTime);
		    				synchronized(stateLock)
		    				{
		    					reconnecting = false;
		    				}
		    				((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
		    				logPortWarnings = true;
    						break;
						}
						else
						{
    						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
						}
					}
    			}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.copyValueOf("", 39 + 69)+e.toString());
				e.printStackTrace();
				synchronized(stateLock)
				{
					reconnecting = false;
				}
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 1167 / 173)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.copyValueOf("", 77 + 16)+thisReconnectCount);
		}
	}
	
	/**
	 * Lets the provider report that the source dropped; a reset happens only while enabled, so
	 * after disconnect such a callback starts no reconnect.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (enabled)
					forceReset(); // this should trigger this session to close, and a reconnect to occur
			}
		}
		
	}
}
