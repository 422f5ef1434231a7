/*
 * Pulls audio from a remote source over a network session and republishes it as a live stream in
 * the application instance. init configures and publishes a clientless stream, then
 * resolveSourceUrl parses the source URL and schedules a Reconnector on the vhost thread pool; the
 * Reconnector opens a session through openSession, retrying until it connects or the caster is
 * torn down. Bytes arriving in onData feed a lazily created decoder, whose FrameReceiver turns MP3
 * and AAC frames into audio packets with sample-derived timecodes and turns metadata into AMF data
 * packets. lock guards session, URL, decoder and packet state, and stateLock guards only
 * reconnectPending and watchdogActive, so the watchdog and reconnect task do not overlap;
 * stateLock is never held while taking lock. Players that join later get the stored header and
 * metadata packets through MetaDataProvider.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Created on the first onData call of each session and set back to null by openSession, so
	 * every new connection starts with a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Kept across sessions so timecodes continue after a reconnect, unless resetStream drops it; a
	 * new instance restarts timecodes at zero.
	 */
	private FrameReceiver frameReceiver = null;
	
	/**
	 * Source URL parsed from the resolved stream alias; teardown sets it to null, which makes a
	 * running Reconnector stop.
	 */
	private ShoutCastURL primaryUrl = null;
	/**
	 * When set by doRedirect, openSession connects here instead of primaryUrl.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Must be true for sessionClosed, resetConnection and the Reconnector to keep reconnecting;
	 * teardown clears it.
	 */
	private boolean resolved = false;
	/**
	 * Set while a Reconnector task is queued or running, so scheduleReconnect never submits a
	 * second one.
	 */
	private boolean reconnectPending = false;
	/**
	 * True while doWatchdog runs; the Reconnector waits another delay instead of connecting during
	 * that time.
	 */
	private boolean watchdogActive = false;
	private Object stateLock = new Object();

	/**
	 * Latest header-data packet from onHeaderData, given first to players that start on the
	 * stream; openSession clears it for each new connection.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Metadata packets in the order they arrived, each stamped with its absolute timecode;
	 * MetaDataProvider reads and prunes this list under lock.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	/**
	 * Exposed through getCharacterEncoding and replaceable by a property in init.
	 */
	private String characterEncoding = FileChunk.getChars(116 - 77, "");
	private int packetBufferCount = 4;	// buffer up max 4 frames of audio before sending an audio packet to stream
	private int bufferWindow = 1;
	/**
	 * Guarded by its own monitor rather than lock; the notify methods copy it before calling
	 * listeners.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true; // send packet with metadata to stream

	
	/**
	 * The single session handler is reused for every connection; openSession only changes its
	 * path.
	 */
	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);

		logger.debug(FileChunk.getChars(32 - -38, ""));
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStream, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String name, String idstring)
	{
		super.init(mediaCasterStream, mediaCaster, appInstance, name, idstring);
		
		// Each property falls back to the current field value, so the field initialisers act as
		// the defaults.
		streamTimeout = getProperties().getPropertyInt(FileChunk.getChars(24 + 84, ""), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(Base64.copyValueOf("", 43 - -45), characterEncoding);
		packetBufferCount = getProperties().getPropertyInt(FileChunk.getChars(25 * 49, ""), packetBufferCount);
		bufferWindow = getProperties().getPropertyInt(FileChunk.getChars(54 - 58, ""), bufferWindow);

		MediaStreamMap streams = appInstance.getStreams();
		// Takes a new clientless stream at the next free index; teardown later removes it at the
		// index from getSrc.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCaster.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.getChars(82 + 24, ""), "", 200, null);
		
		boolean open = true;
		boolean play = false;
		boolean record = false;
		// The append flag is kept as the stream already has it, while open is forced on and play
		// and record off, so the stream acts as a publisher.
		boolean append = stream.isAppend();

		String streamName = name;
		String streamExt = idstring;
		// The converted streamName is only used to resolve the source URL; the stream itself is
		// named with the raw name.
		streamName = mediaCaster.idStringToName(streamName);

		stream.setOpen(open);
		stream.setPlay(play);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(name);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Lets players that start on this stream receive the stored header and metadata packets
		// before live data.
		stream.setMetaDataProvider(new MetaDataProvider());
		streams.notifyPlayPublish(stream);
		stream.startPublishing();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 33 * 49), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-63 + 112, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(39 - 20, ""), appInstance.getName());
		
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(61 * 49, ""), "", 200, name);
		
		stream.notifyActionPublish(name, record, append);
		setStream(stream);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		
		logger.info(FileChunk.getChars(17 * 23, "") + packetBufferCount);
		
		// Runs last, after the stream is published, because a successful resolve schedules the
		// first connection attempt.
		resolveSourceUrl(streamName);
	}

	/**
	 * Returns the new session, or null if there is no primaryUrl or the connection fails; the
	 * caller must add the session itself. Called only from the Reconnector while it holds lock.
	 */
	private final IoSession openSession()
	{
		WMSLogger logger;
		
		synchronized(lock)
		{
			if (primaryUrl == null)
				return null;
			
			// if not redirected to a new URL, use the original URL
			ShoutCastURL currentUrl = (redirectUrl == null) ? primaryUrl : redirectUrl;
			
			logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			
			logger.info(Base64.copyValueOf("", 37 - 27) + currentUrl.toString());

			// Metadata from the previous connection must not reach players of the new one, so both
			// stores are emptied before connecting.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();

			VHost vhost = (VHost)getStream().getStreams().getVHost();
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
			
			sessionHandler.setPath(currentUrl.getPathWithQuery());

			// Forces onData to build a new decoder for the new byte stream instead of continuing
			// the old one's parsing state.
			decoder = null;

			int timeout = this.getMediaCasterDef().getConnectionTimeout();
	
			return mediaCasterConnection.connect(sessionHandler, currentUrl.getIp(), currentUrl.getPort(), timeout);
		}
	}
	
	/**
	 * Returns null when the string cannot be parsed or has no host. A URL without a port gets port
	 * 80, and a missing path becomes an empty string.
	 */
	private final ShoutCastURL parseUrl(String URLString)
	{
		String host = null;
		String path = null;
		String query = null;
		int port = -1;
		WMSLogger logger;
		
		// parse the URL
		
		try
		{
			URI uri = new URI(URLString);
			
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch(Exception ex)
		{
			// A parse failure leaves host null, which makes the method return null below.
			host = null;
			
			logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			
			logger.error(FileChunk.getChars(22 - -15, "") + ex.toString());
		}
		
		// initialize with defaults if necessary
		
		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		
		logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		
		logger.debug(FileChunk.getChars(115 + 22, "") + URLString + Base64.copyValueOf("", -17 + 55) + host + FileChunk.getChars(66 + 85, "") + port + Base64.copyValueOf("", 49 - -52) + path);
		
		if (host != null)
		{
			ShoutCastURL url = new ShoutCastURL(host, port, path); 
			
			if (query != null)
				url.setQuery(query);
			
			return url;
		}
		
		return null;
	}
	
	/**
	 * Only the first caller while no reconnect is pending submits a task; later calls do nothing
	 * until the Reconnector clears the flag. The task is executed after stateLock is released.
	 */
	private final void scheduleReconnect()
	{
		boolean run = false;
		
		synchronized(stateLock)
		{
			if (reconnectPending == false)
			{
				reconnectPending = true;
				
				run = true;
			}
		}
		
		if (run)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * Resolves the stream alias through the application instance, then parses it. On success it
	 * stores primaryUrl, marks the caster resolved and schedules a connect. A null alias sets
	 * resolved true without a URL, so the Reconnector exits at once because primaryUrl is null.
	 */
	private final boolean resolveSourceUrl(String sourceIpAddress)
	{
		WMSLogger logger;
		
		synchronized(lock)
		{
			String input = sourceIpAddress;
			
			sourceIpAddress = ((ApplicationInstance) appInstance).internalResolveStreamAlias(sourceIpAddress, this);
			
			if (sourceIpAddress != null)
			{
				primaryUrl = parseUrl(sourceIpAddress);
				
				if (primaryUrl != null)
				{
					logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
					
					logger.debug(Base64.copyValueOf("", 786 / 120) + sourceIpAddress + "" + primaryUrl.toString());
					
					resolved = true;
					
					scheduleReconnect();

					return true;
				}
				else
				{
					logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
					
					logger.debug(Base64.copyValueOf("", 7 * 27));
					
					resolved = false;
					
					return false;
				}
			}
			else
			{
				logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
				
				logger.warn(Base64.copyValueOf("", 5 * 29) + input);
				
				resolved = true;
			}
		}
		
		return false;
	}
	
	/**
	 * Clearing the URLs and resolved first means that sessionClosed for the session closed here,
	 * and any Reconnector still running, see resolved false or primaryUrl null and do not connect
	 * again.
	 */
	private final void teardown()
	{
		WMSLogger logger;
		
		synchronized(lock)
		{
			logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			
			logger.debug(Base64.copyValueOf("", 66 - 64) + primaryUrl);

			primaryUrl = null;
			redirectUrl = null;
			resolved = false;

			IoSession session = getLastSession();

			if (session != null)
			{
				removeSession(session);
				
				logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
				
				logger.debug(Base64.copyValueOf("", 7 * 15));
				
				session.close();
			}

			
			// The stream is unpublished and removed from the stream map even if one of the close
			// calls throws; the exception is only logged.
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streamsContainer = this.getAppInstance().getStreams();
				int srcIdx = getStream().getSrc();

				try
				{
					IApplicationInstance appInstance = getAppInstance();
					
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(557 / 177, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 555 / 83), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(29 - 7, ""), appInstance.getName());
					}
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(-66 - 27, ""), "", 200, stream.getName());
					
					stream.close();
					stream.publish();
					stream.stopPublishing();
					
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception ex)
				{
					logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
					
					logger.error(FileChunk.getChars(43 - 27, "") + ex.toString());
				}

				streamsContainer.removeStream(srcIdx);
				
				setStream(null);
			}
		}
	}
	
	/**
	 * Feeds each received buffer into the decoder under lock, so frame callbacks run in order with
	 * the other stream changes. It also counts the bytes as one incoming message on the stream and
	 * on the application instance.
	 */
	public void onData(ByteBuffer data)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte buffer[] = null;
			int len = data.limit(); 
			
			try
			{
				// array() can throw for buffers that have no accessible backing array; the
				// fallback below copies limit() bytes out instead.
				buffer = data.array();
			}
			catch(Exception ex)
			{
			}
			
			if (buffer == null)
			{
				buffer = new byte[data.limit()];
				data.get(buffer);
			}

			decoder.addData(buffer, 0, len);
			
			IMediaStream stream = getStream();
			
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1);

			IApplicationInstance appInstance = getAppInstance();
			
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(len, 1);
		}
	}
	
	
	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Resets timecodes only when the stream supports IMediaStreamTimecodeControl; otherwise it
	 * logs a warning and leaves them unchanged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();

		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
				
				logger.debug(Base64.copyValueOf("", 64 - 23));
				
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
				
				logger.warn(FileChunk.getChars(70 + 99, ""));
			}
		}
	}
	
	/**
	 * Called by the Reconnector before each connect. Dropping frameReceiver makes the next session
	 * start with firstFrame true and timecode zero, and resetting the missing-stream state gives
	 * the watchdog a fresh timeout window.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();

		frameReceiver = null;
		
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * Schedules a reconnect only when the closed session was the current one and the caster is
	 * still resolved, so sessions closed by teardown or replaced earlier do not trigger one.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);

		logger.info(Base64.copyValueOf("", 437 / 126));
		
		synchronized(lock)
		{
			boolean remove = isCurrentSession(session);
			
			removeSession(session);
			
			logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
			
			logger.info(FileChunk.getChars(475 / 75, "") + remove + Base64.copyValueOf("", 106 - 32) + resolved);

			if (remove && resolved)
				scheduleReconnect();
		}
	}
	
	public void shutdown(boolean isTranscoder)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		
		logger.debug(FileChunk.getChars(59 * 13, "") + primaryUrl);
		
		teardown();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Closes the current session and, if still resolved, schedules a new connection; the watchdog
	 * reaches this through forceReset.
	 */
	@Override
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();

			WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
			
			logger.info(Base64.copyValueOf("", 49 * 29) + session);

			if (session != null)
			{
				removeSession(session);

				session.close();
			}
				
			if (resolved)
				scheduleReconnect();
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	/**
	 * Stores a redirect target for the next openSession. If the string does not parse, redirectUrl
	 * becomes null and the primary URL is used again.
	 */
	public void doRedirect(String streamName)
	{
		synchronized (lock)
		{
			this.redirectUrl = parseUrl(streamName);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		
		logger.info(FileChunk.getChars(9 * 9, "") + this.redirectUrl);
	}
	
	/**
	 * Skips the check while a reconnect is pending, since no data is expected then. watchdogActive
	 * is set around the check so the Reconnector waits instead of connecting in the middle of it.
	 * Always returns false.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (reconnectPending)
				return false;
			
			watchdogActive = true;
		}
		
		boolean reset = false;
		
		try
		{
			reset = doWatchdogInternal();
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCaster.class);
			
			logger.error(FileChunk.getChars(-18 - 63, "") + ex.toString());			
		}
		
		synchronized(stateLock)
		{
			watchdogActive = false;
		}
		
		return reset;
	}
	
	/**
	 * Sets a timeout reason by the branch taken: 1 when no timeout is configured, 2 with no
	 * session, 4 with no stream, 100 when data is flowing and 101 when it is not. Always returns
	 * false.
	 */
	public boolean doWatchdogInternal()
	{
		if (this.validateMediaCaster())
		{
			int timeoutReason = -1;
			boolean reset = false;

			long ts = System.currentTimeMillis();
			
			if (streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					// check to see if session client has connected
					
					IoSession session = getLastSession();

					if (session == null)
					{
						timeoutReason = 2;
					}
					else
					{
						// check for MediaStream
						
						IMediaStream stream = getStream();    
	
						if (stream == null)
						{
							timeoutReason = 4;
						}
						else
						{
							timeoutReason = 100;
							
							boolean missing = true;
							List packets = stream.getPlayPackets();

							// New data is detected by a change in the sequence number of the
							// newest play packet; an empty packet list counts as missing data.
							if (packets.size() != 0)
							{			
								// if the last packet sequence has not changed, no new data has arrived
								
								long seq = ((AMFPacket)packets.get(packets.size() - 1)).getSeq();
								
								if (seq != streamLastSeq)
								{
									missing = false;
									streamLastSeq = seq;
								}
							}
							
							if (missing)
							{
								timeoutReason = 101;
								
								// With streamTimeout 12000, a first miss at ts 1000 records 1000;
								// a miss at 13500 gives 12500 > 12000 and requests a reset, while
								// any new packet in between clears the timer.
								if (streamMissingTime == -1)
									streamMissingTime = ts;
								else if (ts - streamMissingTime > streamTimeout)
									reset = true;
							}
							else
							{
								streamMissingTime = -1;
							}
							
							if (reset)
							{
								// issue reset
								
								if (resetMediaCaster())
								{
									this.setStreamRunning(false);
									this.setStreamTimeoutLastReset(ts);
									
									WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
									
									logger.info(FileChunk.getChars(274 / 83, "") + primaryUrl + Base64.copyValueOf("", 47 * 47));
	
									forceReset();
								}
							}
							else
							{
								if (!missing)
									this.setStreamRunning(true);
							}
						}
					}
				}
			}
	
			this.setStreamTimeoutReason(timeoutReason);
			this.setStreamTimeoutLastTime(ts);
		}
		
		return false;
	}
	
	/**
	 * Runs on the vhost thread pool. It loops with at least 100 ms between attempts until a
	 * session opens or the caster is no longer valid, resolved or given a URL. Every exit path
	 * clears reconnectPending so later reconnects can be scheduled.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver caster)
		{
			receiver = caster;
		}
		
		public void run()
		{
			try
			{
				resetStream();

				resetStreamTimecodes();

				setStreamRunning(false);

				while (true)
				{
					long ts = System.currentTimeMillis();

					// minimum delay of 100 millis
					 
					int delay = Math.max(getReconnectDelay(ts), 100);
					
					WMSLogger logger = WMSLoggerFactory.getLogger(null);
					
					logger.debug(FileChunk.getChars(31 * 29, "") + delay);

					if (delay > 0)
						Thread.sleep(delay);

					synchronized(stateLock)
					{
						// Retries after the next delay instead of connecting while the watchdog is
						// running.
						if (watchdogActive)
							continue;
					}

					// check to see if still valid
		
					boolean valid = getMediaCasterStreamItem().isValid();
	
					ts = System.currentTimeMillis();
	
					setConnectLastAttempt(ts);
					resetStreamTimeout();
	
					synchronized(lock)
					{
						// Stops retrying for good once teardown has run or the caster item is
						// invalid; this is the only exit besides a successful connect or an
						// exception.
						if (primaryUrl == null || resolved == false || valid == false)
						{
							synchronized(stateLock)
							{
								reconnectPending = false;
							}
							
							return;
						}
						
						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);
	
						IoSession session = openSession();
						
						if (session != null)
						{
							setConnectLastSuccess(ts);
							
							addSession(session);
							
							synchronized(stateLock)
							{
								reconnectPending = false;
							}

							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);
							
							return;
						}
			
						((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);
					}
				}
			}
			catch(Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
				
				logger.error(FileChunk.getChars(57 - -51, "") + ex.toString());
				
				synchronized(stateLock)
				{
					reconnectPending = false;
				}
			}
		}
	}
	
	/**
	 * Gives a starting player the header packet, then the most recent metadata packet whose
	 * timecode is at or before the start time ts.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{

		@Override
		public void onStreamStart(List packets, long ts)
		{
			AMFPacket header = (AMFPacket) headerMetaDataPacket.get();
			
			if (header != null)
				packets.add(header);
			
			synchronized (ShoutCastReceiver.this.lock)
			{
				AMFPacket oldPacket = null;
				long oldPacketTS = -1;

				// Relies on the list being in timecode order; the first packet later than ts ends
				// the search.
				for(AMFPacket metaDataPacket : metaDataPackets)
				{
					if (ts < metaDataPacket.getAbsTimecode())
						break;
					
					oldPacket = metaDataPacket;
					oldPacketTS = metaDataPacket.getAbsTimecode();
				}
				
				if (oldPacket != null)
				{
					packets.add(oldPacket);

					// Prunes from the front only entries more than 600000 ms older than ts,
					// stopping at the packet just sent or the first newer entry. With ts 900000
					// and packets at 100000, 250000, 700000 and 950000, the packet at 700000 is
					// sent and the first two are removed.
					Iterator<AMFPacket> iter = metaDataPackets.iterator();
					
					while (iter.hasNext())
					{
						AMFPacket metaDataPacket = iter.next();
						
						long diff = ts  - metaDataPacket.getAbsTimecode();
						
						if (metaDataPacket.getAbsTimecode() == oldPacketTS)
							break;
						else if (diff > 600000)
							iter.remove();
						else
							break;
					}
				}
			}
		}
	}
	
	@Override
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
	
	
	@Override
	public void addMetaDataListener(IShoutCastMetaDataNotify metaDataListener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(metaDataListener);
		}
	}
	
	@Override
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify metaDataListener)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(metaDataListener);
		}
	}
	
	/**
	 * Each notify method copies the listener set under its monitor and then calls the listeners
	 * outside it, so a listener can add or remove listeners during the callback.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> values)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onHeaderData(this, values);
	}
	
	public void notifyMetaDataMetaData(Map<String, String> values)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMetaData(this, values);
	}
	
	public void notifyAACEncodeInfo(int sampleRate, int channels, int outputSize)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onAACEncodeInfo(this, sampleRate, channels, outputSize);
	}
	
	public void notifyMP3EncodeInfo(int sampleRate, int channels, int outputSize)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMP3EncodeInfo(this, sampleRate, channels, outputSize);
	}

	@Override
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	@Override
	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * Appends under lock, the same lock MetaDataProvider holds while reading and pruning the list.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}

	@Override
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}
	
	/**
	 * Turns decoded frames into stream packets. firstFrame, sampleAccumulator and timecode are
	 * shared by the MP3 and AAC paths, and timecode holds the absolute milliseconds of the last
	 * frame sent.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long audioTimecodeBase = 0;
		long sampleAccumulator = 0;
		long timecode = 0;
		int frameCounter = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3TimecodeBase = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacTimecodeBase = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		/**
		 * Integer division truncates, and a sample rate of 0 throws ArithmeticException.
		 */
		private final long samplesToMillis(long samples, int sampleRate)
		{
			return (samples * 1000) / sampleRate;
		}

		/**
		 * Serialises a list of the command string and a mixed array of the values into a packet of
		 * type 18, the same type passed to setDataType. Four specific keys are stored as numbers,
		 * with values that do not parse becoming 0; all other values stay strings.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private final AMFPacket buildMetaDataPacket(Map props, String cmd, int id)
		{
			AMFDataList packetList = new AMFDataList();
			AMFDataMixedArray map = new AMFDataMixedArray();

			WMSLogger logger = null;
			
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(FileChunk.getChars(57 * 57, ""));
			
			Set<String> keys = props.keySet();
			
			for(String key : keys)
			{
				String value = (String) props.get(key);
				
				if (logger != null)
					logger.debug(FileChunk.getChars(6 - -23, "") + key + FileChunk.getChars(3 - 22, "") + value);
				
				if (key.equals(FileChunk.getChars(581 / 119, "")))
				{
					int intValue = 0;
					
					try {intValue = Integer.parseInt(value);} catch(Exception ex) {}
					
					map.put(key, new AMFDataItem((double) intValue));
				}
				else if (key.equals(FileChunk.getChars(37 * 11, "")))
				{
					int intValue = 0;
					
					try {intValue = Integer.parseInt(value);} catch(Exception ex) {}
					
					map.put(key, new AMFDataItem((double) intValue));
				}
				else if (key.equals(FileChunk.getChars(77 + 58, "")))
				{
					int intValue = 0;
					
					try {intValue = Integer.parseInt(value);} catch(Exception ex) {}
					
					map.put(key, new AMFDataItem((double) intValue));
				}
				else if (key.equals(Base64.copyValueOf("", 87 - 21)))
				{
					int intValue = 0;
					
					try {intValue = Integer.parseInt(value);} catch(Exception ex) {}
					
					map.put(key, new AMFDataItem((double) intValue));
				}
				else
				{
					map.put(key, new AMFDataItem(value));
				}
			}				

			packetList.add(new AMFDataItem(cmd));
			packetList.add(map);
			
			byte packetData[] = packetList.serialize();
			int packetSize = packetData.length;
			
			AMFPacket packet = new AMFPacket(18, id, packetSize);
			
			packet.addData(packetData, 0, packetSize);
			
			return packet;
		}

		/**
		 * Listener failures are logged and do not stop the packet work below.
		 */
		public void onMetaData(Map<String, String> values)
		{
			try
			{
				notifyMetaDataMetaData(values);
			}
			catch(Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
				
				logger.error(Base64.copyValueOf("", 607 / 103) + ex.toString());
			}
			
			synchronized (ShoutCastReceiver.this.lock)
			{
				IMediaStream stream = getStream();

				if (sendOnMetaDataEvents && stream != null)
				{
					// This copy is stamped with the current absolute timecode and stored for later
					// players; a second packet with another command is written into the live
					// stream.
					AMFPacket metaDataPacket = buildMetaDataPacket(values, FileChunk.getChars(47 * 9, ""), stream.getSrc()); 
					
					metaDataPacket.setAbsTimecode(timecode);

					ShoutCastReceiver.this.metaDataPackets.add(metaDataPacket);
							
					metaDataPacket = buildMetaDataPacket(values, Base64.copyValueOf("", -7 + 72), stream.getSrc());

					new AMFDataList(metaDataPacket.getData());						
					
					stream.setDataType(18); 
					stream.setDataTC(timecode, true);
					stream.setDataSize(metaDataPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(metaDataPacket.getData(), 0, metaDataPacket.getSize());
				}
			}
		}
		
		/**
		 * Replaces the stored header packet that MetaDataProvider gives to players as they start;
		 * nothing is written to the live stream here.
		 */
		public void onHeaderData(Map<String, String> values)
		{
			try
			{
				notifyMetaDataHeaderData(values);
			}
			catch(Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
				
				logger.error(FileChunk.getChars(7 * 5, "") + ex.toString());
			}
			
			synchronized (ShoutCastReceiver.this.lock)
			{
				IMediaStream stream = getStream();

				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket metaDataPacket = buildMetaDataPacket(values, Base64.copyValueOf("", 63 * 11), stream.getSrc()); 
					
					headerMetaDataPacket.set(metaDataPacket);
				}
			}
		}

		/**
		 * Sends a 4-byte packet: the fixed two-byte prefix, with second byte 0 where frame packets
		 * use 1, followed by the codec config that AACUtils writes at offset 2.
		 */
		@Override
		public void onCodecConfigAAC(AACFrame frame, byte[] buffer, long offset)
		{
			synchronized (ShoutCastReceiver.this.lock)
			{
				IMediaStream stream = ShoutCastReceiver.this.getStream();
				
				if (stream == null)
					return;

				stream.setAudioTC(0, true);

				int sampleRateIdx = frame.getRateIndex();
				int channelCfgIdx = frame.getChannelIndex();

				byte config[] = new byte[4];
				
				config[0] = (byte) 0xaf;
				config[1] = (byte) 0x00;
				
				AACUtils.encodeAACCodecConfig(frame, config, 2);

				stream.setAudioSize(config.length);					// re-construct new packet
				stream.startAudioPacket();
				stream.addAudioData(config, 0, config.length);
			}
		}

		/**
		 * Emits one audio packet per frame, sending the frame data without its first 7 bytes
		 * behind the two-byte prefix.
		 */
		@Override
		public void onFrameAAC(AACFrame frame, byte[] buffer, long offset)
		{
			synchronized (ShoutCastReceiver.this.lock)
			{
				IMediaStream stream = ShoutCastReceiver.this.getStream();
				
				if (stream == null)
					return;
				
				int frequency = frame.getSampleRate();
				int sampleCount = frame.getSampleCount();
				int channels = frame.getChannels();
				
				if (aacFrequency == -1)		
				{
					aacFrequency = frequency;
					aacChannels = channels;
					aacSamplesPerFrame = sampleCount;
					
					ShoutCastReceiver.this.notifyAACEncodeInfo(frequency, channels, sampleCount);
				}
				
				// On a format change, the timecode base moves to the current absolute time and the
				// accumulator restarts, so later timecodes count from that point at the new rate.
				if (aacFrequency != frequency || aacSamplesPerFrame != sampleCount || aacChannels != channels)
				{
					aacFrequency = frequency;
					aacSamplesPerFrame = sampleCount;
					aacChannels = channels;
					
					ShoutCastReceiver.this.notifyAACEncodeInfo(frequency, channels, sampleCount);

					aacTimecodeBase = this.timecode;
					sampleAccumulator = 0;
				}

				long timecode = 0L;
				
				if (firstFrame)
				{
					timecode = 0;
					
					sampleAccumulator = 0;

					this.timecode = 0;
				}
				else
				{
					// Deltas come from the total sample count, so truncation does not accumulate:
					// at 44100 Hz with 1152-sample frames, totals of 1152, 2304 and 3456 give 26,
					// 52 and 78 ms, so each delta is 26 ms, and a delta of 27 appears whenever the
					// truncated total gains an extra millisecond.
					sampleAccumulator += sampleCount;
					timecode = aacTimecodeBase + samplesToMillis(sampleAccumulator, frequency) - this.timecode;
					
					this.timecode += timecode;	
				}
				
				stream.setAudioTC(timecode, firstFrame);
				
				byte config[] = new byte[2];
				
				config[0] = (byte) 0xAF;		// AAC
				config[1] = (byte) 1;			// 1 = data

				int dataOffset = config.length;
				int dataLen = frame.getSize();
	
				dataLen -= 7;
				
				stream.setAudioSize(dataOffset + dataLen);					// re-construct new packet
				stream.startAudioPacket();
				
				stream.addAudioData(config, 0, config.length);
				
				stream.addAudioData(buffer, (int) (offset + 7), frame.getSize() - 7);
			
				firstFrame = false;
			}
		}
		
		/**
		 * Format tracking and listener notification run before the stream check, so they happen
		 * even when no stream exists.
		 */
		@Override
		public void onFrameMP3(int frequency, int sampleCount, int channels, byte[] buffer, byte[] header, byte[] trailer)
		{
			synchronized (ShoutCastReceiver.this.lock)
			{
				if (mp3Frequency == -1)		
				{
					mp3Frequency = frequency;
					mp3Channels = channels;
					mp3SamplesPerFrame = sampleCount;
					
					ShoutCastReceiver.this.notifyMP3EncodeInfo(frequency, channels, sampleCount);
				}
				
				if (mp3Frequency != frequency || mp3SamplesPerFrame != sampleCount || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = sampleCount;
					mp3Channels = channels;
					
					ShoutCastReceiver.this.notifyMP3EncodeInfo(frequency, channels, sampleCount);

					mp3TimecodeBase = this.timecode;
					sampleAccumulator = 0;
				}

				IMediaStream stream = ShoutCastReceiver.this.getStream();
				
				if (stream == null)
					return;
				
				long timecode = 0L;
				
				if (firstFrame)
				{
					timecode = 0;
					
					sampleAccumulator = 0;

					this.timecode = 0;
				}
				else
				{
					sampleAccumulator += sampleCount;
					timecode = mp3TimecodeBase + samplesToMillis(sampleAccumulator, frequency) - this.timecode;
					
					this.timecode += timecode;	
				}
				
				// With a count above 1, frames are batched into one packet; otherwise every frame
				// is sent at once as header, data and trailer with its own timecode delta.
				if (ShoutCastReceiver.this.packetBufferCount > 1)
				{
					if (packetBuffer == null)
						packetBuffer = new PacketBuffer(packetBufferCount);

					// check for changes in sample rate, channels, etc ... 
					
					if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
					{
						packetBuffer.flush(stream, header);
					}
					
					packetBuffer.setTimecode(this.timecode);
					
					packetBuffer.setSize(buffer.length + trailer.length);
					
					packetBuffer.add(buffer, 0, buffer.length);
					packetBuffer.add(trailer, 0, trailer.length);
					packetBuffer.inc();

					// With the default count of 4, every fourth frame flushes a packet that
					// carries four frames behind a single header.
					if (packetBuffer.count >= packetBufferCount)
						packetBuffer.flush(stream, header);
					
					packetInfo.setMP3channels(mp3Channels);
					packetInfo.setMP3frequency(mp3Frequency);
					packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
				}
				else 
				{
					stream.setAudioTC(timecode, firstFrame);
					stream.setAudioSize(buffer.length + header.length + trailer.length);
	
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(buffer, 0, buffer.length);
					stream.addAudioData(trailer, 0, trailer.length);
				}
			
				firstFrame = false;
			}
		}

		@Override
		public void onTrim()
		{
			IMediaStream stream = ShoutCastReceiver.this.getStream();
			
			if (stream == null)
				return;
			
			synchronized (ShoutCastReceiver.this.lock)
			{			
				stream.trim();
			}
		}
	}

	/**
	 * Collects several MP3 frames into one audio packet. The timecode of the first frame in a
	 * batch is remembered, and flush sends the difference from the previous batch's first frame.
	 */
	class PacketBuffer
	{
		byte data[] = null;
		int size = 0;
		int count = 0;
		long timecode = 0;
		int maxFrames = 0;
		long pendingTimecode = -1;
		long lastTimecode = -1;
		
		public PacketBuffer(int maxFrames)
		{
			this.maxFrames = maxFrames;
		}

		public void flush(IMediaStream stream, byte header[])
		{
			if (data != null && size > 0)
			{
				// The first flush sends timecode 0 as absolute. With 26 ms frames in batches of 4,
				// the next batch starts at 104, so its delta is 104.
				if (lastTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(pendingTimecode - lastTimecode, false);
				
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				
				stream.setAudioSize(header.length + size);
		
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(data, 0, size);

			}
		
			// Counters reset even when nothing was pending, so flushing an empty buffer is
			// harmless.
			size = 0;
			count = 0;
		}
		
		public void setTimecode(long timecode)
		{
			// Only the first frame of a batch sets the timecode, since flush resets it to -1.
			if (pendingTimecode < 0)
				pendingTimecode = timecode;
		}

		/**
		 * Allocates once, on the first frame, at (max(size, 512) * maxFrames) << 1 bytes; 417-byte
		 * frames with maxFrames 4 give 512 * 4 * 2 = 4096. Later calls never resize.
		 */
		public void setSize(int size)
		{
			if (data == null)
			{
				if (size < 512)
					size = 512;

				data = new byte[size * maxFrames << 1];
			}
		}

		public void inc()
		{
			count++;
		}

		/**
		 * Appends at the current size; allocation here only happens if setSize was not called
		 * first.
		 */
		public void add(byte[] buffer, int offset, int len)
		{
			if (data == null)
			{
				int allocLen = len;
				
				if (allocLen < 512)
					allocLen = 512;

				data = new byte[allocLen * maxFrames << 1];
			}

			System.arraycopy(buffer, offset, data, size, len);
			
			size += len;
		}
	}
	
	/**
	 * Holds the format of the last buffered frame so onFrameMP3 can tell when the format changes
	 * between frames.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		/**
		 * True once any MP3 or AAC frequency has been recorded; before that, no format comparison
		 * is made.
		 */
		public boolean isSet()
		{
			return (mp3Frequency != -1 || aacFrequency != -1);
		}
		
		public boolean isEqualAAC(int aacFrequency, int aacSamplesPerFrame, int aacChannels)
		{
			return (this.aacFrequency == aacFrequency && this.aacSamplesPerFrame == aacSamplesPerFrame && this.aacChannels == aacChannels);
		}

		public boolean isEqualMP3(int mp3Frequency, int mp3SamplesPerFrame, int mp3Channels)
		{
			return (this.mp3Frequency == mp3Frequency && this.mp3SamplesPerFrame == mp3SamplesPerFrame && this.mp3Channels == mp3Channels);
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}
		
		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}
		
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
		
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		
		public int getMP3channels()
		{
			return mp3Channels;
		}
		
		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}
		
		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}
		
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
		
		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}
		
		public int getAACchannels()
		{
			return aacChannels;
		}
		
		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}
	
}
