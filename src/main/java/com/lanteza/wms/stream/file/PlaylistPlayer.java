/*
 * Streams a playlist of media files to one client stream in slices, one slice per call to play(),
 * which the caller keeps calling. Each call takes the node at playlistIndex, opens its reader
 * lazily, and on a start, seek or unpause sends the matching notification and an initial buffer
 * fill. Later calls work out how much media to send from wall-clock time, the client's buffer time
 * and the write trackers still queued on the connection. They also step down the video and audio
 * filters when too much data is queued. seek, pause, switchName, reset and shutdown run on other
 * threads: they publish their requests through the shared cursor flags under the stream's monitor,
 * or through an atomic reference, and play() acts on them at its next call. Timecodes sent to the
 * client are node-relative timecodes plus a start offset that places the node on the playlist-wide
 * timeline.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Seek types are stored in the cursor by startPlay and seekToTimecode and chosen between in
	 * play(): NONE sends a play start, SEEK a seek notification and UNPAUSE an unpause
	 * notification.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	@SuppressWarnings("unused")
	private Playlist playlist = null;
	/**
	 * Reader for the node at playlistIndex; when null, play, seek, length, size and
	 * updateLoggingValues create one on demand; it is closed and cleared on node change, rewind
	 * and shutdown.
	 */
	private IMediaReader reader = null;
	/**
	 * Per-node playback state shared by every method: last sent timecodes, start offset, end
	 * timecode, seek location and the start-playing, fill-buffer and break-loop flags.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();

	@SuppressWarnings("unused")
	private IMediaStream stream = null;
	
	/**
	 * Index of the current node; handleNodeEnd advances it, and when past the last node clamps it
	 * to size-1 so later playlist.get calls still find a node.
	 */
	@SuppressWarnings("unused")
	private int playlistIndex = 0;
	/**
	 * Set once the last node has ended or a zero-length node has been handled; while true, play()
	 * skips steady sending and handleNodeEnd does nothing.
	 */
	@SuppressWarnings("unused")
	private boolean endReached = false;
	
	/**
	 * Scratch buffer passed to StreamUtils.directOutput; ensureBufferCapacity only ever grows it
	 * to the current chunk size.
	 */
	private byte[] buffer = null;
	/**
	 * Reused header for directOutput writes: [0] packet type (8 for the empty audio packets, 18
	 * for metadata), [1] payload length, [2] timecode truncated to 32 bits.
	 */
	private int header[] = null;
	/**
	 * Guards bufferTime on its own, so setBufferTime from the client side does not have to wait
	 * for the stream monitor held during play.
	 */
	private Object lock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown; every synchronized stage of play() checks it, together with the
	 * cursor's break-loop flag, and leaves the loop.
	 */
	private boolean running = true;
	/**
	 * When false, each steady-state call sends a fixed sendBufferTime of media, ignoring how far
	 * playback is ahead or behind; startPlay refreshes it from the stream's player.
	 */
	private boolean throttled = true;
	/**
	 * True once a play start, seek or unpause notification went out, meaning a stop is owed when
	 * the node ends or before the next node's play start.
	 */
	private boolean playStopPending = false;
	/**
	 * When set, the video and audio filters stay fully open whatever the queue estimate is.
	 */
	private boolean skipSendSeqCheck = false;
	/**
	 * Queue-estimate thresholds in milliseconds: above low, mid and high the video filter drops to
	 * 3, 1 and 0; above maxBufferLimit audio filtering starts.
	 */
	private int lowBufferLimit = 1000;
	private int midBufferLimit = 2000;
	private int highBufferLimit = 3000;
	private int maxBufferLimit = 3000;
	/**
	 * Number of sends after a start, or after the client raises its buffer, during which no
	 * filtering is applied.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Configured values that play() copies into minBufferTime, sendBufferTime and maxLateTime at
	 * each start, unless the client reports a zero buffer time.
	 */
	private int startBufferTime = 2000;
	private int targetBufferTime = 2000;
	private int fillBufferTime = 1000;
	private int minBufferTime = 0;
	private int sendBufferTime = 0;
	private int maxLateTime = 0;
	/**
	 * Upper bound in milliseconds on how far past the current position one write may reach.
	 */
	private int maxTimecode = 8000;
	
	/**
	 * Record of one play() call's write: bytes sent, first and last timecode written and the
	 * buffer time in force. Records are linked newest-first through previous from trackerHead, and
	 * each one is attached to the client's pending write tracker so that the write listener can
	 * later tell which one is being sent.
	 */
	class PlaylistTracker 
	{
		long sentCount = 0;
		long firstTimecode = -1;
		long lastTimecode = -1;
		long sequence = 0;
		/**
		 * Set only on the record made at a playback start; countPendingTrackers and the throttle
		 * count these to detect starts the client has not yet received.
		 */
		boolean hasAudioFlag = false;
		int sendBufferTime = 0;
		PlaylistTracker previous = null;
		
		public PlaylistTracker()
		{
			// trackerCounter is never reset, so sequences keep rising across rewinds and ordering
			// by sequence stays valid.
			sequence = ++trackerCounter;
		}
	}

	private long trackerCounter = 0L;
	/**
	 * Sequence of the record created at the most recent start; the throttle only measures the
	 * queue once the listener has reached data from that start.
	 */
	private long lastTrackerTimecode = -1;
	private PlaylistTracker trackerHead = null;
	
	/**
	 * Video filter level of the previous steady-state send, kept so a change of level is logged
	 * once; 7 is the level play() and the throttle use when nothing is dropped.
	 */
	private int videoFilterState = 7;
	private long lastSendTime = 0;

	/**
	 * Maximum number of unreceived starts allowed before a further seek or unpause is refused;
	 * zero or less turns the check off.
	 */
	private int maxSameStreamPlays = 4;
	
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;

		header = new int[5];
		lock = new Object();
		
		// Locks the stream's monitor, the lock that every other entry point uses, while setting
		// the initial index and first-stream flag.
		synchronized(this.stream)
		{
			this.playlistIndex = 0;
			this.endReached = false;
			this.cursor.setFirstStream(true);
		}
		
		// The debug logger is fetched only when debug is on, so the dump of settings below is
		// skipped cheaply otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null)
		{
			WMSProperties streamProps = this.stream.getProperties();
			// Both mode strings are read first but applied after the numeric settings; a missing
			// property leaves the cursor's seek targets as they are.
			String fastPlay = streamProps.getPropertyStr(Base64.copyValueOf("", -65 - -34), null);
			String seekVideo = streamProps.getPropertyStr(Base64.copyValueOf("", 96 - 84), null);

			// Each setting keeps its field default unless the stream properties hold an override
			// under its key.
			skipSendSeqCheck = streamProps.getPropertyBoolean(FileChunk.getChars(29 - -54, ""), skipSendSeqCheck);
			lowBufferLimit = streamProps.getPropertyInt(Base64.copyValueOf("", 740 / 120), lowBufferLimit);
			midBufferLimit = streamProps.getPropertyInt(FileChunk.getChars(27 * 63, ""), midBufferLimit);
			highBufferLimit = streamProps.getPropertyInt(Base64.copyValueOf("", 57 * 21), highBufferLimit);
			// maxBufferLimit first takes the resolved highBufferLimit, so it follows a high-limit
			// override unless it has one of its own.
			maxBufferLimit = highBufferLimit;
			maxBufferLimit = streamProps.getPropertyInt(FileChunk.getChars(23 * 51, ""), maxBufferLimit);
			minSendSeqCount = streamProps.getPropertyInt(Base64.copyValueOf("", 785 / 134), minSendSeqCount);
			maxSameStreamPlays = streamProps.getPropertyInt(Base64.copyValueOf("", 49 * 37), maxSameStreamPlays);
			startBufferTime = streamProps.getPropertyInt(Base64.copyValueOf("", 194 / 53), startBufferTime);
			targetBufferTime = streamProps.getPropertyInt(Base64.copyValueOf("", 53 + 28), targetBufferTime);
			fillBufferTime = streamProps.getPropertyInt(FileChunk.getChars(208 / 35, ""), fillBufferTime);
			maxTimecode = streamProps.getPropertyInt(Base64.copyValueOf("", 55 - 25), maxTimecode);
			burstEnabled = streamProps.getPropertyBoolean(Base64.copyValueOf("", 105 + 33), burstEnabled);
			
			// The working values start from the configured ones; play() copies them again at every
			// start.
			minBufferTime = startBufferTime;
			sendBufferTime = targetBufferTime;
			maxLateTime = fillBufferTime; 

			if (logger != null)
			{
				logger.debug(Base64.copyValueOf("", 59 - -40) + skipSendSeqCheck);
				logger.debug(FileChunk.getChars(61 * 63, "") + lowBufferLimit);
				logger.debug(Base64.copyValueOf("", 552 / 108) + midBufferLimit);
				logger.debug(FileChunk.getChars(532 / 153, "") + highBufferLimit);
				logger.debug(FileChunk.getChars(19 * 13, "") + maxBufferLimit);
				logger.debug(Base64.copyValueOf("", 804 / 167) + minSendSeqCount);
				logger.debug(Base64.copyValueOf("", 55 * 11) + maxSameStreamPlays);
				logger.debug(Base64.copyValueOf("", 56 - -17) + startBufferTime);
				logger.debug(FileChunk.getChars(448 / 76, "") + targetBufferTime);
				logger.debug(FileChunk.getChars(44 - 2, "") + fillBufferTime);
				logger.debug(Base64.copyValueOf("", 555 / 113) + maxTimecode);
			}

			// Three recognized values set the general and video seek targets as pairs (1/3, 3/2,
			// 4/1); any other value is logged as an error and leaves the targets unchanged.
			if (fastPlay != null)
			{
				if (fastPlay.trim().equalsIgnoreCase(FileChunk.getChars(51 + 22, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (fastPlay.trim().equalsIgnoreCase(FileChunk.getChars(61 * 41, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (fastPlay.trim().equalsIgnoreCase(Base64.copyValueOf("", 80 + 82)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.copyValueOf("", 45 * 19) + fastPlay);
				}
				if (logger != null)
					logger.debug(FileChunk.getChars(26 + 55, "") + fastPlay);
			}

			// Overrides only the video seek target and is applied after the mode above, so it
			// wins; unlike the mode, the value is compared without trimming.
			if (seekVideo != null)
			{
				if (seekVideo.equalsIgnoreCase(FileChunk.getChars(57 * 27, "")))
					cursor.setSeekVideoTarget(3);
				else if (seekVideo.equalsIgnoreCase(Base64.copyValueOf("", 103 + 49)))
					cursor.setSeekVideoTarget(1);
				else if (seekVideo.equalsIgnoreCase(FileChunk.getChars(1066 / 242, "")))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.getChars(63 * 53, "") + seekVideo);
				if (logger != null)
					logger.debug(FileChunk.getChars(511 / 79, "") + seekVideo);
			}

		}
		
	}
	
	// burst
	private boolean burstActive = false;
	/**
	 * burstEnabled allows the burst check; burstChecked makes play() run that check once, on its
	 * first pass, and cache the answer in burstActive.
	 */
	private boolean burstEnabled = true;
	private boolean burstChecked = true;
	/**
	 * Burst output needs a client on the stream whose version test, given an empty version array,
	 * returns zero or more.
	 */
	protected boolean isBurstCapable(IMediaStream ms)
	{
		IClient client = ms.getClient();
		if (client != null)
		{
			int cv[] = new int[] {};
			return client.testFlashVersion(cv) >= 0;
		}
		return false;
	}
	/**
	 * Writes the stream's burst-start marker only when burst is active; a write failure is
	 * swallowed so that the packet write after it still runs.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream ms)
	{
		if (burstActive)
		{
			byte[] buf = ms.getBurstStartStop(true);
			try {
				outputStream.write(buf);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Closing counterpart of sendBurstStart, sent after each burst of packets under the same
	 * condition.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream ms)
	{
		if (burstActive)
		{
			byte[] buf = ms.getBurstStartStop(false);
			try {
				outputStream.write(buf);
			} catch (Exception e) {
			}
		}
	}

	// switching
	class PlaylistSwitch
	{
		/**
		 * Of these fields, play() reads only streamName and streamExt; the others are only stored.
		 */
		String streamName = null;
		String sourceUri = null;
		String streamExt = null;
		String label = null;
		double playStart = 0.0;
		double playLength = 0.0;
		int playReset = 0;
		
		public PlaylistSwitch(String streamName, String sourceUri, String streamExt, String label, double playStart, double playLength, int playReset)
		{
			this.streamName = streamName;
			this.sourceUri = sourceUri;
			this.streamExt = streamExt;
			this.label = label;
			this.playStart = playStart;
			this.playLength = playLength;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			return FileChunk.getChars(-24 - 21, "") + streamName + FileChunk.getChars(-56 - -61, "");
		}
	}

	/**
	 * Holds at most one switch request; a newer switchName call replaces an unhandled one, and
	 * play() takes it with getAndSet(null) so each request is acted on once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * Returns at once; the switch happens inside the next play() call on the playback thread.
	 */
	public void switchName(String streamName, String sourceUri, String streamExt, String label, double playStart, double playLength, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(streamName, sourceUri, streamExt, label, playStart, playLength, playReset));
	}
	
	// logging
	private final void putNodeLogValue(PlaylistNode node)
	{
		// Stores the node as a global log value so the ModuleCore log call after it can read it;
		// each caller clears it again with clearNodeLogValue.
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -64 - -45), node);
	}

	/**
	 * Falls back to the current playlist node when no node has been stored for logging.
	 */
	private final PlaylistNode getNodeLogValue()
	{
		PlaylistNode node = null;
		Object logValue = WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(201 / 51, ""));
		if (logValue != null)
			node = (PlaylistNode)logValue;
		else
			node = playlist.get(playlistIndex);
		return node;
	}
	
	private final void clearNodeLogValue()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 573 / 122));
	}
			
	
	// buffer creation
	private final void ensureBufferCapacity(int bufferSize)
	{
		// Grows the buffer only; a smaller request keeps the larger buffer already held.
		boolean create = false;
		if (buffer == null)
			create = true;
		else if (buffer.length < bufferSize)
			create = true;
		if (create)
		{
			buffer = new byte[bufferSize];
		}
	}

	public void shutdown()
	{
		// The interrupt flag and cleared running flag make any play() stage in progress leave at
		// its next check; the reader is closed under the same lock so play cannot reopen it
		// midway.
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			running = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}

	public void reset(boolean rewind)
	{
		// A rewind returns to the first node, marks a playlist reset so the next start sends a
		// reset notification, and drops the tracker chain and filter state. Without rewind, only
		// endReached is cleared, so play() may resume steady sending at the current node.
		synchronized(stream)
		{
			if (rewind)
			{
				playlistIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;				
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				
				lastTrackerTimecode = -1;
				trackerHead = null;
				videoFilterState = 7;
			}
			this.endReached = false;
		}
	}

	public void playStart()
	{
		// Makes the next play() call run its start section and buffer fill again.
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}


	// metadata loop	
	public int sendMetadata(OutputStream outputStream, long[] packetCounters, AMFObj amfObj, long timecode)
	{
		// Sends nothing without a reader. Otherwise it first writes a type-18 response message at
		// the given timecode, then each metadata buffer as a raw type-18 packet; packetCounters[4]
		// gathers bytes and packetCounters[5] the packet count.
		int bytesWritten = 0;
		if (reader == null)
			return 0;
		
		List<ByteBuffer> metadataList = reader.getMetadata();
		if (metadataList != null)
		{
			int bufferSize = cursor.getWriteControl().getChunkSize();
			ensureBufferCapacity(bufferSize);

			AMFObj receiveDataObj = null;
			AMFObj respAMFDataObj = null;
			
			ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFunc.createSeekMessage(Base64.copyValueOf("", 19 * 27));
			respFunc.setSrc(stream.getSrc());
			respFunc.setType(18);
			respFunc.setTimecode(timecode);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.copyValueOf("", -8 - -7), new AMFDataItem(Base64.copyValueOf("", 936 / 203)));
			respFunc.addBody(obj);
			bytesWritten += respFunc.write(outputStream, true, bufferSize);
						
			Iterator<ByteBuffer> itrMetadata = metadataList.iterator();
			for(;itrMetadata.hasNext();)
			{
				ByteBuffer metadata = itrMetadata.next();
				byte[] metadataData = metadata.array();
				
				header[0] = 18;
				header[1] = metadataData.length;
				// The 64-bit timecode is masked to its low 32 bits, as the header holds an int.
				header[2] = (int)(timecode & 0xFFFFFFFFL);
				int bytesSent = StreamUtils.directOutput(metadataData, header, true, stream.getSrc(), outputStream, amfObj, buffer, bufferSize);
				bytesWritten += bytesSent;
				packetCounters[4] += bytesSent;
				packetCounters[5]++;
			}

		}

		return bytesWritten;
	}

	// node handler
	private final int sendNodeEnd(OutputStream outputStream, PlaylistNode node)
	{
		// Every call in this class ends a node by advancing to the next one.
		return handleNodeEnd(outputStream, node, true);
	}
	
	/**
	 * Does nothing once endReached is set. With isNewNode it advances the index and writes an
	 * empty audio packet at the absolute end timecode (lastTC plus offset, e.g. 4000 + 10000 =
	 * 14000). Past the last node it sends status 2 and the owed play stop. Otherwise it sends
	 * status 1 and resets the cursor, so the next play() opens the following node. Without
	 * isNewNode it only sends an owed stop and resets the cursor.
	 */
	private final int handleNodeEnd(OutputStream outputStream, PlaylistNode node, boolean isNewNode)
	{
		String streamPath = node.getName();
		WMSLogger logger = null;
		int bytesSent = 0;

		if (!this.endReached)
		{
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			if (isNewNode)
			{
				// Logs the stop of the node being left, once, if its play start was logged.
				if (stream.isSendPlayStopLogEvent())
				{
					putNodeLogValue(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(19 * 25, ""), "", 200, streamPath);
					clearNodeLogValue();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}
				
				int bufferSize = cursor.getWriteControl().getChunkSize();
				ensureBufferCapacity(bufferSize);
				
				playlistIndex++;
				if (playlistIndex >= playlist.size())
				{
					long absTC = cursor.getLastTC() + cursor.getStartTCOffset();
					boolean sendPlayStop = playStopPending;
					playStopPending = false;
					if (logger != null)
						logger.debug(Base64.copyValueOf("", 27 * 61) + cursor.getLastTC() + FileChunk.getChars(-34 - -50, "") + absTC);
					header[0] = 8;
					header[1] = 0;
					header[2] = (int)(absTC & 0xFFFFFFFFL);
					int bytesWritten = StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), buffer, bufferSize);
					bytesSent += bytesWritten;
					if (sendPlayStop)
					{
						bytesSent += stream.sendPlayStatus(outputStream, absTC, 2, 0.0, 0.0);
						if (logger != null)
							logger.debug(FileChunk.getChars(92 + 4, "") + cursor.getLastTC() + FileChunk.getChars(-58 - -44, "") + absTC);
						bytesSent += stream.sendPlayStop(outputStream, absTC, streamPath);
					}
					// Keeps the index on the last node so later calls still get a valid node.
					playlistIndex = playlist.size() - 1;
					endReached = true;

				}
				else
				{
					long absTC = cursor.getLastTC() + cursor.getStartTCOffset();
					// The status-1 transition replaces the owed stop, so the next node's start
					// does not send a stop for this one.
					playStopPending = false;
					if (logger != null)
						logger.debug(Base64.copyValueOf("", 61 * 19) + cursor.getLastTC() + Base64.copyValueOf("", 7 * 21) + absTC);					
					header[0] = 8;
					header[1] = 0;
					header[2] = (int)(absTC & 0xFFFFFFFFL);
					int bytesWritten = StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), buffer, bufferSize);
					bytesSent += bytesWritten;
					bytesSent += stream.sendPlayStatus(outputStream, absTC, 1, 0.0, 0.0);
					// The next play() call sees a null reader and opens the next node's file; the
					// start flag and absolute-timecode flags make it send a fresh play start.
					if (reader != null)
						reader.close();
					reader = null;
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);

				}
					
			}
			else
			{
				long startTC = cursor.getLastTC();
				long absTC = startTC + cursor.getStartTCOffset();
				
				boolean sendPlayStop = playStopPending;
				playStopPending = false;
				if (sendPlayStop)
				{
					if (logger != null)
						logger.debug(Base64.copyValueOf("", -5 - 47) + cursor.getLastTC() + FileChunk.getChars(-33 - 37, "") + absTC);
					bytesSent += stream.sendPlayStop(outputStream, absTC, streamPath);
				}
				
				cursor.reset();
			}
		}
		
		return bytesSent;
	}
	
	// reader
	private final IMediaReader openReader(PlaylistNode node)
	{
		// Only initializes the reader; play() opens it later under the stream lock, so the open
		// can check for interruption.
		return createReader(node, false);
	}
	/**
	 * The reader comes from the factory by lower-cased file extension and is initialized with the
	 * application's storage path; null means no reader for that extension, and callers check for
	 * it.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean openFlag)
	{
		IMediaReader mrReader = null;
		String fileExt = node.getStreamExt().toLowerCase();
		mrReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), fileExt);
		if (mrReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String path = appInstance.getStreamStoragePath();
			mrReader.init(appInstance, stream, node.getStreamExt(), path, node.getName());
			if (openFlag)
				mrReader.open(path, node.getName());
		}
		return mrReader;
	}
	
	/**
	 * Works out, and caches on the node, its start and stop timecodes using a temporary reader
	 * that is opened and closed for each lookup. Start is playStart snapped by a type-1 seek; stop
	 * is playStart plus playLen snapped by a type-4 seek, or the file's duration when playLen is
	 * zero or less. Example: playStart 5000, playLen 10000, seeks landing at 4800 and 15200 give
	 * 10400. A negative span counts as 0.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long adjustedDuration = 0;
		long nodeTC = 0, nodeLen = 0;
		IMediaReader rdr = null;
		
		if (!node.isStartTCValid())
		{
			nodeTC = 0;
			if (node.getPlayStart() > 0)
			{
				nodeTC = Math.round(node.getPlayStart());
				PlaylistSeekResult seekResult = null;
				
				if (rdr == null)
					rdr = createReader(node, true);
				
				if (rdr != null)
					seekResult = rdr.seek(nodeTC, 1);
				
				if (seekResult != null)
					nodeTC = seekResult.getResultTimecode();

				if (rdr != null)
					rdr.close();
				rdr = null;
			}
			node.setStartTC(nodeTC);
		}
		
		if (!node.isStopTCValid())
		{
			nodeLen = 0;
			if (node.getPlayLen() > 0)
			{
				long lenStart = 0L;
				if (node.getPlayStart() > 0)
					lenStart = Math.round(node.getPlayStart());
				nodeLen = lenStart + Math.round(node.getPlayLen());
				PlaylistSeekResult seekResult = null;
				
				if (rdr == null)
					rdr = createReader(node, true);
				
				if (rdr != null)
					seekResult = rdr.seek(nodeLen, 4);
				
				if (seekResult != null)
					nodeLen = seekResult.getResultTimecode();

				if (rdr != null)
					rdr.close();
				rdr = null;
			}
			else
			{
				String mediaPath = stream.getStreams().getAppInstance().getStreamStoragePath();
				
				if (rdr == null)
					rdr = createReader(node, true);
				
				if (rdr != null)
					nodeLen = rdr.getDuration();
				
				if (rdr != null)
					rdr.close();
				rdr = null;
			}
			node.setStopTC(nodeLen);
		}
		
		adjustedDuration = node.getStopTC() - node.getStartTC();
		if (adjustedDuration < 0)
			adjustedDuration = 0;
		
		return adjustedDuration;
	}

	/**
	 * Offset that maps node-relative timecodes onto the playlist timeline: the durations of
	 * earlier nodes, minus this node's start. Example: earlier nodes of 10000 and 5000 and a start
	 * of 3000 give 12000, so node timecode 3000 is sent as 15000. The node's start timecode must
	 * already be set.
	 */
	public long getNodeOffset(Playlist pl, int idx)
	{
		long offset = 0L;
		for(int i = 0; i < idx; i++)
		{
			PlaylistNode node = playlist.get(i);
			offset += getNodeDuration(node);
		}
		offset -= playlist.get(idx).getStartTC();
		return offset;
	}

	
	// tracker
	private final PlaylistTracker ensureTracker(PlaylistTracker info, boolean isPending)
	{
		// Returns an existing record unchanged, so the flag given here counts only when a new
		// record is made.
		if (info == null)
		{
			info = new PlaylistTracker();
			info.hasAudioFlag = isPending;
		}
		return info;
	}
	
	/**
	 * Counts flagged start records newer than the one the client's write listener last reported as
	 * sent, walking back from the record before the head. With no reported record every flagged
	 * record counts. An exception is logged and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream ms)
	{
		int pendingCount = 0;
		
		try
		{
			long lastSeqCount = -1;
			if (ms != null)
			{
				String trackerKey = FileChunk.getChars(39 * 25, "") + ms.getSrc();
				Client client = (Client)ms.getClient();
				if (client != null)
				{
					ClientWriteListener wl = client.getWriteListener();
					if (wl != null)
					{
						ClientResponseTracker lastTracker = wl.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker trackerInfo = (PlaylistTracker)lastTracker.getInfo(trackerKey);
							if (trackerInfo != null)
								lastSeqCount = trackerInfo.sequence;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.previous;
				// Sequences rise toward the head, so the walk stops at the first record older than
				// the last one sent.
				for(; tracker != null && tracker.sequence >= lastSeqCount; tracker = tracker.previous)
				{
					if (tracker.hasAudioFlag)
						pendingCount++;
				}
			}
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.getChars(45 - 44, "") + e.toString());
		}
		return pendingCount;
	}
	
	// play loop
	public int play(IMediaStream ms, OutputStream outputStream, AMFObj audioData, AMFObj videoData, AMFObj amfDataObj, long[] packetCounters)
	{
		int bytesSent = 0;

		if (playlist == null)
			return 0;
		if (playlist.size() <= 0)
			return 0;
		
		PlaylistNode node = null;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// Entry check and enterReader happen under the lock; from here on, every break playLoop
		// falls through to leaveReader, so the cursor is always released.
		synchronized(stream)
		{
			if (cursor.isBreakLoop() || !running)
				return 0;
			cursor.enterReader();
		}
		
		Client client = (Client)ms.getClient();
		
		int videoFilter = -1;
		long lateDur = -1;
		long sendDur = -1;
		long sendSeqCount = -1;
		long pktTC = -1;
		long pktTCAdj = -1;
		PlaylistTracker info = null;
		PlaylistReaderWriteResults writeResults = null;
		ClientWriteListener clientWriteListener = client.getWriteListener();
		// The key carries the stream source, so several streams sharing a client keep separate
		// tracker info on the shared write trackers.
		String trackerKey = Base64.copyValueOf("", 330 / 78) + ms.getSrc();
	
		// The chunk size is taken from the client on every call, as it may change between calls.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		// Labeled block: each break ends this call's work early but still runs leaveReader, the
		// debug log and the tracker bookkeeping below.
		playLoop:
		{
			node = playlist.get(playlistIndex);
			if (node == null)
				break playLoop;

			if (reader == null)
				reader = openReader(node);
			if (reader == null)
				break playLoop;
			
			// Opens the reader under the lock after one more interrupt check; the cursor is reset
			// first so a reopened node starts from clean state.
			if (!reader.isOpen())
			{
				synchronized(stream)
				{
					if (cursor.isBreakLoop() || !running)
						break playLoop;
					
					cursor.reset();
					
					String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					try {
						reader.open(storagePath, node.getName());
						cursor.setStartPlaying(true);
						
						if (!reader.isOpen())
						{
							// The not-found notice is sent at most once per node, since play()
							// keeps retrying the node on later calls.
							if (!node.isSentStreamNotFound())
							{
								bytesSent += stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.copyValueOf("", 33 * 59) + storagePath + "" + node.getName() + Base64.copyValueOf("", 63 - 7) + e.toString());
						e.printStackTrace();
					}
					
					// A file that will not open is ended like a finished node, so the playlist
					// moves on instead of stalling.
					if (!reader.isOpen())
					{
						bytesSent += sendNodeEnd(outputStream, node);
						break playLoop;
					}
				}
			}
			
			PlaylistWriteControl wc = cursor.getWriteControl();
			// The write control is cleared on every call; each stage below sets its own filter and
			// maximum timecode.
			wc.reset();

			writeResults = cursor.getWriteResults();
			
			FastPlaySettings fps = stream.getFastPlaySettings();
			boolean fastPlay = fps != null;
			// Reset values above 1 are passed to the reader's writes as the start-audio-wrap flag.
			boolean startAudioWrapOnReset = node.getPlayReset() > 1;
			boolean protocolRTMP = stream.getClient().getProtocol() == 1;		
			
			// burst
			if (burstChecked)
			{
				// Burst capability is tested only on the first pass; it is not tested again after
				// that.
				if (burstEnabled)
					burstActive =  isBurstCapable(stream);
				burstChecked = false;
			}

			// switch request
			PlaylistSwitch switchNode = pendingSwitch.getAndSet(null);
			if (switchNode != null)	
			{
				System.out.println(Base64.copyValueOf("", 27 * 21) + switchNode.toString());
				IMediaReader switchReader = null;
				
				PlaylistNode nextNode = new PlaylistNode();
				nextNode.setName(switchNode.streamName);
				nextNode.setStreamExt(switchNode.streamExt);
				
				switchReader = createReader(nextNode, true);
				if (switchReader != null)
				{
					boolean doSwitch = true;
					// Nothing sent yet means the reader can simply be swapped. Audio sent but no
					// video means there is no video timecode to align on, so the switch is
					// dropped.
					long currentTC = cursor.getLastTC();
					long currentVideoTC = cursor.getLastVideoTC();
									
					if (currentTC <= 0)
					{
						// nothing sent yet - just replace reader
						System.out.println(FileChunk.getChars(17 * 35, ""));
						node.setName(switchNode.streamName);
						node.setStreamExt(switchNode.streamExt);
						if (reader != null)
							reader.close();
						reader = switchReader;
						switchReader = null;
						doSwitch = false;
					}
					else if (currentTC > 0 && currentVideoTC <= 0)
					{
						// no video sent yet - abort the switch
						doSwitch = false;
					}
					
					if (doSwitch)
					{
						// seek the new reader to the last video timecode
						if (logger != null)
							logger.debug(FileChunk.getChars(9 * 35, "") + currentVideoTC);
						// The new file is sought (type 2) to the last video timecode sent; the
						// landing point becomes the handover point for both streams.
						PlaylistSeekResult seekResult = switchReader.seek(currentVideoTC, 2);
						if (seekResult != null)
						{
							IMediaReaderStreamPosition seekStreamPos = seekResult.getVideoStreamPos();
							
							if (seekStreamPos != null)
							{
								long seekResultTC = seekResult.getResultVideoTimecode();
								
								if (logger != null)
									logger.debug(FileChunk.getChars(-25 - -44, "") + currentVideoTC + "" + seekResultTC);
		
								// write the current stream up to the switch point
								wc.setMaxTC(seekResultTC);
								// The old stream is written up to the handover point first.
								// Example: last video at 12000 and a landing point of 12400 means
								// the old file is sent through 12400 before the new one takes
								// over.
								bytesSent += reader.writePackets(ms, outputStream, audioData, videoData, amfDataObj, cursor, wc, writeResults, packetCounters, fps, startAudioWrapOnReset);
								cursor.incSendSeqCount();
								if (wc.getVideoFilter() != 7)
									cursor.setWaitForKeyFrame(true);
								if (cursor.isDelayedFillBuffer())
									cursor.setDelayedFillBuffer(false);
							
								if (logger != null)
									logger.debug(FileChunk.getChars(-44 - -28, ""));
		
								node.setName(switchNode.streamName);
								node.setStreamExt(switchNode.streamExt);
								
								if (reader != null)
									reader.close();
								reader = switchReader;
								switchReader = null;
								
								// Positions the new reader at the seek result so sending picks up
								// exactly after what the old reader wrote.
								reader.setStreamPosition(seekStreamPos);
								
								stream.sendVODPlaySwitch(outputStream, switchNode.streamName, seekResultTC);
								// Clearing the sample descriptions makes the new file's codec
								// configuration go out again.
								cursor.resetSampleDesc();

							}
						}
					}
				}
				// Closes the new reader on every path where it did not replace the current one.
				if (switchReader != null)
					switchReader.close();
			}
			
			boolean doFillBuffer = false;
			boolean hasZeroLenStart = false;
			IMediaReaderStreamPosition seekVideoStreamPos = null;
			
			// Start section: runs after startPlay, playStart, a seek, an unpause or a node change,
			// all of which set the start-playing flag.
			if (cursor.isStartPlaying())
			{
				synchronized(stream)
				{
					if (cursor.isBreakLoop() || !running)
					{
						break playLoop;
					}
					cursor.setFastPlaySettings(fps);
		
					// After a rewind, sends the reset notification once before the first node
					// starts again.
					if (cursor.isPlaylistReset())
					{
						bytesSent += stream.sendPlayReset(outputStream, node.getName());
						cursor.setPlaylistReset(false);
					}
					
					long startTC = 0;
					long endTC = -1;
					int seekType = cursor.getSeekType();

					switch(seekType)
					{
						case SEEKTYPE_NONE:
							startTC = 0;
							// A fresh start seeks when there is a start point or the node reports
							// zero duration; a failed seek rewinds to 0.
							if (node.getPlayStart() > 0 || node.getDuration() == 0)
							{
								startTC = Math.round(node.getPlayStart());
								PlaylistSeekResult seekResult = null;
								long seekStart = System.currentTimeMillis();
								seekResult = this.reader.seek(startTC, 1);
								long seekFinish = System.currentTimeMillis();
								if (seekResult == null)
								{
									startTC = 0;
									this.reader.rewind();	
								}
								else
								{
									seekVideoStreamPos = null;
									// Targets 3 and 4 use the general result and keep the video
									// position for a generated key frame. Target 1 prefers the
									// video position and keeps it for a key frame only on
									// zero-length nodes.
									switch(cursor.getSeekTarget())
									{
										case 4:
											startTC = seekResult.getResultTimecode();
											seekVideoStreamPos = seekResult.getVideoStreamPos();
											this.reader.setStreamPosition(seekResult.getStreamPos());
											break;
										case 3:
											startTC = seekResult.getResultTimecode();
											seekVideoStreamPos = seekResult.getVideoStreamPos();
											this.reader.setStreamPosition(seekResult.getStreamPos());
											break;
										case 1:
											IMediaReaderStreamPosition seekAudioStreamPos = seekResult.getVideoStreamPos();
											if (seekAudioStreamPos != null && seekAudioStreamPos.isValid())
											{
												startTC = seekResult.getResultVideoTimecode();
												this.reader.setStreamPosition(seekResult.getVideoStreamPos());
											}
											else
											{
												startTC = seekResult.getResultTimecode();
												this.reader.setStreamPosition(seekResult.getStreamPos());
											}
											seekVideoStreamPos = null;
											if (node.getPlayLen() == 0)
												seekVideoStreamPos = seekAudioStreamPos;
											break;
									}
									
								}
								
								if (logger != null)
									logger.debug(Base64.copyValueOf("", 27 * 43) + (seekFinish - seekStart) + Base64.copyValueOf("", 36 - -35) + startTC);
								cursor.setSeekReqLocation(startTC);
								cursor.setSeekResLocation(startTC);
							}
							
							// Clamps the start so the absolute timecode is never negative: with
							// offset -3000 and start 1000, start becomes 3000.
							if ((startTC + cursor.getStartTCOffset()) < 0)
								startTC = -cursor.getStartTCOffset();
							
							cursor.setFillBuffer(true);
							
							// getNodeOffset below subtracts this start timecode, so it must be
							// stored before the offset is worked out.
							node.setStartTC(startTC);
							cursor.setEndTC(-1);
							// The end point is playStart plus playLen snapped by a type-4 seek; it
							// is stored on both the cursor and the node. A playLen of exactly 0
							// marks a zero-length start that sends a single frame and ends the
							// node.
							if (node.getPlayLen() > 0)
							{
								long endOffset = 0;
								if (node.getPlayStart() > 0)
									endOffset = Math.round(node.getPlayStart());
								endTC = endOffset + Math.round(node.getPlayLen());
								PlaylistSeekResult seekResult = null;
								seekResult = this.reader.seek(endTC, 4);
								if (seekResult != null)
									endTC = seekResult.getResultTimecode();
								cursor.setEndTC(endTC);
								node.setStopTC(endTC);
							}					
							else if (node.getPlayLen() == 0)
								hasZeroLenStart = true;

							// absolute timecodes
							cursor.setSendAbsVideoTC(true);
							cursor.setSendAbsBroadcastTC(true);
							cursor.setSendAbsAudioTC(true); 
							
							// tc-offset
							cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
							
							// fastplay
							if (fastPlay)
							{
								fps.setStartTC(startTC); 
								fps.setStartTCOffset(cursor.getStartTCOffset());
							}
							
							// playStop
							if (playStopPending)
							{
								// Before the new node's play start, sends the owed stop for the
								// node the cursor last played, with timecode -1.
								PlaylistNode playStopNode = cursor.getNode();
								if (playStopNode != null)
								{
									bytesSent += stream.sendPlayStop(outputStream, -1L, playStopNode.getName());
									putNodeLogValue(playStopNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, FileChunk.getChars(69 + 33, ""), "", 200, playStopNode.getName());
									clearNodeLogValue();
									ms.notifyActionStop();
								}
								playStopPending = false;
							}

							// The flag passed is true for every start after the first; the start
							// timecode is sent in absolute form.
							bytesSent += stream.sendPlayStart(outputStream, node.getName(), !cursor.isFirstStream(), startTC + cursor.getStartTCOffset(), cursor.getSeekTypes());
							playStopPending = true;
							
							break;
							
						case SEEKTYPE_SEEK:
							// Seek and unpause reuse the location that seekToTimecode worked out
							// and stored in the cursor, clamped the same way as a fresh start.
							startTC = cursor.getSeekResLocation();
							seekVideoStreamPos = cursor.getSeekVideoStreamPos();
							
							if (startTC < 0)
								startTC = 0;
							if ((startTC + cursor.getStartTCOffset()) < 0)
								startTC = -cursor.getStartTCOffset();

							// tc-offset
							pktTCAdj = startTC + cursor.getStartTCOffset();
							
							// fastplay
							if (fastPlay)
							{
								fps.setStartTC(startTC); 
								fps.setStartTCOffset(cursor.getStartTCOffset());
							}

							bytesSent += stream.sendPlaySeek(outputStream, cursor.getSeekReqLocation(), pktTCAdj, node.getName(), cursor.getSeekTypes());
							playStopPending = true;
							break;
							
						case SEEKTYPE_UNPAUSE:
							startTC = cursor.getSeekResLocation();
							seekVideoStreamPos = cursor.getSeekVideoStreamPos();
							
							if (startTC < 0)
								startTC = 0;
							if ((startTC + cursor.getStartTCOffset()) < 0)
								startTC = -cursor.getStartTCOffset();

							// tc-offset
							pktTCAdj = startTC + cursor.getStartTCOffset();
							
							// fastplay
							if (fastPlay)
							{
								fps.setStartTC(startTC); 
								fps.setStartTCOffset(cursor.getStartTCOffset());
							}

							bytesSent += stream.sendUnpauseNotify(outputStream, pktTCAdj, node.getName(), cursor.getSeekTypes());
							playStopPending = true;
							break;
					}
					
					// play notification
					List<Integer> types = cursor.getSeekTypes();
					// Play start is logged and reported only for fresh starts; a pure seek or
					// unpause queue skips it.
					if (types.size() == 0 || types.contains(new Integer(SEEKTYPE_NONE)))
					{
						ms.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
						ms.setSendPlayStopLogEvent(true);
						WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 1025 / 236), new Long(startTC));
						putNodeLogValue(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, FileChunk.getChars(435 / 125, ""), "", 200, node.getName());
						clearNodeLogValue();
					}

					// A disconnected client ends the call before any media or buffer state is set
					// up.
					if (!client.isConnected())
					{
						break playLoop;
					}
					
					// start fill buffer
					minBufferTime = startBufferTime;
					sendBufferTime = targetBufferTime;
					maxLateTime = fillBufferTime;

					// A client that never reported a buffer time gets fixed working values of
					// 1000, 1000 and 500 ms.
					if (getBufferTime() <= 0)
					{
						minBufferTime = 1000;
						sendBufferTime = 1000;
						maxLateTime = 500;
						WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.copyValueOf("", -18 - -9));
					}
					
					// All per-node timing and codec state is re-anchored at the start timecode, so
					// later sends measure from here.
					cursor.setLastAudioWasZero(false);
					cursor.resetPacketCounts();

					cursor.setNode(node);
					cursor.setLastAudioTC(startTC);
					cursor.setLastVideoTC(startTC);
					cursor.setLastBroadcastTC(startTC);
					cursor.setLastVideoFastTC(startTC);
					cursor.setLastTC(startTC);
					cursor.setStartTC(startTC);
					
					cursor.setFirstStream(false);
					cursor.setSeekType(SEEKTYPE_NONE);
					cursor.clearSeekTypes();

					cursor.setDelayedFillBuffer(false);
					cursor.setWaitForKeyFrame(false);
					cursor.setForceVideoTC(-1);

					cursor.setLastSendBufferTime(0);
					cursor.setSendSeqCount(0);				

					cursor.setAudioSampleDesc(-1);
					cursor.setVideoSampleDesc(-1);
					cursor.setLastAudioCodecConfig(null);
					cursor.setLastVideoCodecConfig(null);
					
					endReached = false;				
					
					// The start gets a flagged tracker; lastTrackerTimecode remembers its sequence
					// so the throttle waits until data from this start is being sent.
					info = ensureTracker(info, true);
					lastTrackerTimecode = info.sequence;
					
					// Notifies the reader that playback starts; the packet writes below follow.
					reader.startPlayback();
										
					// An empty audio packet at the absolute start timecode anchors the client's
					// audio clock; it is skipped for fast play or when the stream does not receive
					// audio.
					if (cursor.isSendAbsAudioTC())
					{
						if (!fastPlay && stream.isReceiveAudio())
						{
							int bufferSize = cursor.getWriteControl().getChunkSize();
							ensureBufferCapacity(bufferSize);
							
							header[0] = 8;
							header[1] = 0;
							// The timecode is masked to 32 bits before the offset is added, and a
							// negative result is clamped to 0.
							header[2] = (int)(startTC & 0xFFFFFFFFL);
							header[2] += cursor.getStartTCOffset(); 
							if (header[2] < 0)
								header[2] = 0;
							int bytesWritten = StreamUtils.directOutput((byte[])null, header, true, ms.getSrc(), outputStream, audioData, buffer, bufferSize);
							bytesSent += bytesWritten;
							writeResults.incAudioPackets();
						}
						cursor.setLastAudioTC(startTC);
						cursor.setSendAbsAudioTC(false);
					}
					
					if (!fastPlay)
					{
						long metaDataTC = startTC + cursor.getStartTCOffset();
						if (metaDataTC < 0)
							metaDataTC = 0;
						bytesSent += sendMetadata(outputStream, packetCounters, amfDataObj, metaDataTC);
					}

					int getBufferReceived = 0;
					int getBufferTarget = 0;
					// The buffer time reported by the client is capped at the client's maximum,
					// when one is set, and stored as the reference for later buffer-growth checks.
					synchronized (lock)
					{
						getBufferReceived = getBufferTime();
						getBufferTarget = client.getMaximumSetBufferTime();
						if (getBufferTarget > 0 && getBufferReceived > getBufferTarget)
							getBufferReceived = getBufferTarget;
						cursor.setLastSendBufferTime(getBufferReceived);
					}
					
					if (cursor.isFillBuffer())
					{
						wc.setVideoFilter(7);
						wc.setAudioFilter(false);

						// When paused or zero-length, the fill writes nothing past timecode 0 and
						// skips audio, so only the first frame goes out.
						if (!stream.isPlaying() || hasZeroLenStart)
						{
							wc.setMaxTC(0);
							wc.setSkipAudio(true);
						}
						else
						{
							// Fill target = start + max(client buffer, minimum), capped at end-1
							// and start+maxTimecode. Example: start 5000, buffer 3000, minimum
							// 2000 gives 8000; an end at 7000 cuts it to 6999.
							pktTCAdj = startTC + Math.max(getBufferReceived, minBufferTime);
							if (cursor.getEndTC() >= 0 && pktTCAdj > cursor.getEndTC())
							{
								pktTCAdj = cursor.getEndTC();
								if (pktTCAdj > 0)
									pktTCAdj -= 1;
							}
							if (pktTCAdj > startTC + maxTimecode)
								pktTCAdj = startTC + maxTimecode;
							
							wc.setMaxTC(pktTCAdj);
						}
							
						// A seek while playing writes nothing now and delays the fill to the next
						// steady send; the client is asked to go idle at once.
						if (seekType == SEEKTYPE_SEEK && stream.isPlaying())
						{
							wc.setMaxTC(0);
							wc.setSkipAudio(true);
							cursor.setDelayedFillBuffer(true);
							((Client)stream.getClient()).setImmediateIdle(true);
						}
					}
					
					doFillBuffer = cursor.isFillBuffer();
					
				} // sync
			} // start play
			
			boolean burstOut = false;
			
			if (doFillBuffer)
			{
				// Real start time and timecode anchor the wall-clock schedule that steady-state
				// sends are measured against.
				cursor.setRealStartTC(cursor.getStartTC());
				cursor.setRealStartTime(System.currentTimeMillis());
				videoFilter = wc.getVideoFilter();
				lateDur = 0;
				sendSeqCount = cursor.getSendSeqCount();

				long maxTC = wc.getMaxTC();
				boolean hasKeyFrame = false;
				
				IMediaReaderStreamPosition streamPos = reader.getStreamPosition();
				
				// With a kept video position, a key frame is generated from it first and the
				// reader's position and maximum timecode are then restored, so the normal write
				// still starts at the seek point.
				if (seekVideoStreamPos != null && seekVideoStreamPos.isValid())
				{
					if (!burstOut)
					{
						sendBurstStart(outputStream, ms);
						burstOut = true;
					}
					hasKeyFrame = true;
					reader.setStreamPosition(seekVideoStreamPos);
					wc.setMaxTC(0);
					cursor.setForceVideoTC(cursor.getStartTC());
					cursor.setSeekStartStreamPos(streamPos);
					
					bytesSent += reader.writeGeneratedKeyFrame(ms, outputStream, audioData, videoData, amfDataObj, cursor, wc, writeResults, packetCounters, fps, startAudioWrapOnReset);
					
					wc.setSkipAudio(false);
					cursor.setSeekStartStreamPos((IMediaReaderStreamPosition)null);
					reader.setStreamPosition(streamPos);
					wc.setMaxTC(maxTC);

					// Later writes wait for a real key frame unless the seek target is 4.
					cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
				}
				
				// Normal packets are written when no key frame was generated, or when the fill may
				// go past timecode 0; a zero-length node with a key frame gets only a zero-length
				// video packet.
				if (!hasKeyFrame || maxTC > 0)
				{
					if (!burstOut)
					{
						sendBurstStart(outputStream, ms);
						burstOut = true;
					}

					bytesSent += reader.writePackets(ms, outputStream, audioData, videoData, amfDataObj, cursor, wc, writeResults, packetCounters, fps, startAudioWrapOnReset);
					wc.setSkipAudio(false);
				}
				else if (hasZeroLenStart)
				{
					if (!burstOut)
					{
						sendBurstStart(outputStream, ms);
						burstOut = true;
					}

					bytesSent += reader.sendZeroLengthPacket(9, 0, false, ms, outputStream, videoData, cursor, wc, writeResults, packetCounters, false);
				}

				
				// A delayed fill does not count as a send, so filtering is still held off for the
				// real first sends.
				if (!cursor.isDelayedFillBuffer())
					cursor.incSendSeqCount();

			}
			
			if (cursor.isStartPlaying())
			{
				synchronized(stream)
				{
					if (cursor.isBreakLoop() || !running)
					{
						break playLoop;
					}

					// When the fill wrote only the initial audio packet while paused or
					// zero-length, empty audio and video packets at timecode 0 are added so the
					// client can show the frame.
					if (doFillBuffer && writeResults.getAudioPackets() == 1 && (!stream.isPlaying()|| hasZeroLenStart))
					{
						int bufferSize = cursor.getWriteControl().getChunkSize();
						ensureBufferCapacity(bufferSize);
						
						if (!fastPlay && stream.isReceiveAudio())
						{
							// send an empty audio packet
							header[0] = 8;
							header[1] = 0; 
							header[2] = 0;
							bytesSent += StreamUtils.directOutput((byte[]) null, header, false, ms.getSrc(), outputStream, audioData, buffer, bufferSize);
						}
						if (writeResults.getVideoPackets() > 0)
						{
							if (stream.isReceiveVideo())
								bytesSent += reader.sendZeroLengthPacket(9, 0, false, ms, outputStream, videoData, cursor, wc, writeResults, packetCounters, false);
						}
						
						// The control bytes go out only while paused.
						if (!stream.isPlaying())
							bytesSent += ms.sendControlBytes(1, outputStream);
					}
					
					cursor.setFillBuffer(false);
					cursor.setStartPlaying(false);
		
					// A zero-length node ends right after its single frame: stop logged and status
					// 2 plus the owed stop sent, without advancing to another node.
					if (hasZeroLenStart)
					{
						boolean sendPlayStop = playStopPending;
						playStopPending = false;
						long absTC = cursor.getLastTC() + cursor.getStartTCOffset();
						if (ms.isSendPlayStopLogEvent())
						{
							putNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, Base64.copyValueOf("", 52 - 7), "",  200, node.getName());
							clearNodeLogValue();
							ms.setSendPlayStopLogEvent(false);
							ms.notifyActionStop();
						}
						if (sendPlayStop)
						{
							bytesSent += stream.sendPlayStatus(outputStream, absTC, 2, 0.0, 0.0);
							bytesSent += stream.sendPlayStop(outputStream, absTC, node.getName());
						}
						cursor.reset();
						endReached = true;
					}
					else if (writeResults.isHitEnd())
					{
						// A node whose whole span fit in the fill ends here, moving the playlist
						// on.
						bytesSent += sendNodeEnd(outputStream, node);
					}
				}
			}

			if (doFillBuffer)
			{
				// Closes the burst opened by the fill; steady sends open and close their own.
				if (burstOut)
				{
					sendBurstEnd(outputStream, ms);
					burstOut = false;
				}
			}
			else if (!endReached)
			{
				// _dn is the amount of media already sent since the start, in timecode
				// milliseconds.
				long _dn = 0;
				boolean forceKeyFrame = false;
				
				long lateDuration = 0;
				long sendDuration = 0;
				long currentTime = 0;
				int getBufferReceived = 0;
				int getBufferTarget = 0;
				boolean endSend = false;
				
				synchronized(stream)
				{
					if (cursor.isBreakLoop() || !running)
					{
						break playLoop;
					}

					// Steady sending stops while paused; unpause restarts through seekToTimecode.
					if (!stream.isPlaying())
					{
						break playLoop;
					}

					int lastSendBufferTime = 0;
					synchronized (lock)
					{
						getBufferReceived = getBufferTime();
						getBufferTarget = client.getMaximumSetBufferTime();
						if (getBufferTarget > 0 && getBufferReceived > getBufferTarget)
							getBufferReceived = getBufferTarget;
						lastSendBufferTime = cursor.getLastSendBufferTime();
						cursor.setLastSendBufferTime(getBufferReceived);
					}

					currentTime = System.currentTimeMillis();
					// The send window is the client's buffer time, but never below the minimum
					// buffer time.
					int sendBuffer = Math.max(minBufferTime, getBufferReceived);
					
					// Growth in the client's buffer or a delayed fill restarts the send count,
					// which keeps filtering off for the next sends.
					if (cursor.isDelayedFillBuffer() || getBufferReceived > lastSendBufferTime)
					{
						cursor.setSendSeqCount(0);
						if (getBufferReceived > lastSendBufferTime)
							forceKeyFrame = true;
					}

					// sendDuration = elapsed time - media sent + window. Example: 10000 ms
					// elapsed, 9000 ms sent and a 2000 window give 3000; lateDuration is then
					// 1000, the amount sending lags real time.
					sendDuration = currentTime - cursor.getRealStartTime();
					_dn = (cursor.getLastTCAdj() - cursor.getStartTC() ); 
					sendDuration -= _dn;
					sendDuration += sendBuffer;
					
					long queuedDuration = 0;
					int maxTrackerBufferTime = 0;
					int lastSendVideoFilter = 7;
					boolean lastSendAudioFilter = false;
					boolean lastTrackerForceByPassFilter = false;

					lateDuration = sendDuration - sendBuffer;
					
					// Queue estimate from the tracker the write listener last reported, looked up
					// by this stream's key.
					ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
					if (lastTracker != null)
					{
						PlaylistTracker checkTracker = null;
						
						PlaylistTracker trackerInfo = (PlaylistTracker)lastTracker.getInfo(trackerKey);
						if (trackerInfo != null)
						{
							maxTrackerBufferTime = trackerHead.sendBufferTime;
							PlaylistTracker tracker = trackerHead.previous;
							int pendingTrackerCount = 0;
							// True when the listener has not yet reached the latest start's
							// record; the walk then uses that record instead, if it is still in
							// the chain.
							boolean lastTrackerNotSent = trackerInfo.sequence < lastTrackerTimecode;
							while(tracker != null)
							{
								if (tracker.sendBufferTime > maxTrackerBufferTime)
									maxTrackerBufferTime = tracker.sendBufferTime;
								
								// Records older than the last one sent are unlinked here, so the
								// chain holds only unsent writes.
								if (tracker.sequence < trackerInfo.sequence)
								{
									tracker.previous = null;
									break;
								}
								
								if (lastTrackerNotSent && tracker.sequence == lastTrackerTimecode)
									checkTracker = tracker;
								
								if (tracker.hasAudioFlag)
									pendingTrackerCount++;
								tracker = tracker.previous;
							}
							
							if (checkTracker != null)
								trackerInfo = checkTracker;
							
							// Skipped until data from the latest start is being sent, so old
							// writes do not trigger filtering.
							if (trackerInfo.sequence >= lastTrackerTimecode)
							{
								long currentPT = lastTracker.getSent();
								long totalSize = lastTracker.getSize();
								// Progress is read into the record's timecode span in proportion
								// to bytes sent. Example: span 20000-21000 with 5000 of 10000
								// bytes sent gives 20500; a head ending at 24000 leaves 3500
								// pending, less 2000 and 1000 of buffer time gives 500 queued.
								long currentProgress = (currentPT * (trackerInfo.lastTimecode-trackerInfo.firstTimecode))/totalSize;
								currentProgress = trackerInfo.firstTimecode + currentProgress;
								long latePending = trackerHead.lastTimecode - currentProgress;
	
								queuedDuration = latePending - maxTrackerBufferTime - sendBufferTime;
								
								// Two or more unsent starts, or a queue above the larger of the
								// max and high limits, skip this send entirely.
								if (pendingTrackerCount >= 2 || queuedDuration > Math.max(maxBufferLimit, highBufferLimit))
								{
									lastTrackerForceByPassFilter = true;
								}
	
								// Filter levels apply only after more than one send since the last
								// restart.
								if (cursor.getSendSeqCount() > 1)
								{
									if (queuedDuration > maxBufferLimit)
										lastSendAudioFilter = true;
									if (queuedDuration > highBufferLimit)
										lastSendVideoFilter = 0;
									else if (queuedDuration > midBufferLimit)
										lastSendVideoFilter = 1;
									else if (queuedDuration > lowBufferLimit)
										lastSendVideoFilter = 3;
								}							
							}
						}
					}
					
					// Logs each change of video filter level once, with the queue estimate behind
					// it.
					if (videoFilterState != lastSendVideoFilter)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.copyValueOf("", 33 * 33) + trackerKey + FileChunk.getChars(679 / 136, "") + videoFilterState + "" + lastSendVideoFilter + Base64.copyValueOf("", 52 - 26) + queuedDuration + FileChunk.getChars(15 * 49, "") + maxTrackerBufferTime);
					}
					
					// apply throttle decision
					if (fastPlay || skipSendSeqCheck || cursor.getSendSeqCount() < minSendSeqCount)
					{
						// Fast play, the skip setting or too few sends since the start keep the
						// filters open.
						lastSendVideoFilter = 7;
						lastSendAudioFilter = false;
					}

					// A receive FPS of -2 lowers an open video filter to 3; -3 lowers 7 or 3 to 1
					// and waits for a key frame.
					int viewerVideoFPS = stream.getReceiveVideoFPS();
					if ( viewerVideoFPS < -1)
					{
						if ( viewerVideoFPS == -2 && lastSendVideoFilter == 7)
							lastSendVideoFilter = 3;
						else if ( viewerVideoFPS == -3 && (lastSendVideoFilter == 7 || lastSendVideoFilter == 3))
						{
							lastSendVideoFilter = 1;
							cursor.setWaitForKeyFrame(true);
						}
					}
					
					// The chosen levels are copied into the locals that are only used by the debug
					// log at the end.
					wc.setVideoFilter(lastSendVideoFilter);
					wc.setAudioFilter(lastSendAudioFilter);
					videoFilterState = lastSendVideoFilter;
					
					videoFilter = wc.getVideoFilter();
					lateDur = lateDuration;
					sendSeqCount = cursor.getSendSeqCount();
					sendDur = sendDuration;

					if (cursor.isBreakLoop() || !running)
						break playLoop;

					// Throttled mode skips the send when sendDuration is below -maxLateTime, that
					// is, when sending is too far ahead of real time.
					if (throttled)
					{
						if (sendDuration < (-maxLateTime))
						{
							break playLoop;
						}
													
						// A due send always covers at least sendBufferTime.
						if (sendDuration < sendBufferTime)
							sendDuration = sendBufferTime;
						
						if (lastTrackerForceByPassFilter)
						{
							// Moves the start time forward so the skipped interval does not count
							// as lateness: with unchanged media sent and window, the next
							// sendDuration becomes just the time since now.
							cursor.setRealStartTime(currentTime - _dn + sendBuffer);
							break playLoop;
						}
						
						// One send never spans more than maxTimecode.
						if (sendDuration > maxTimecode)
							sendDuration = maxTimecode;
					}
					else
					{
						// Unthrottled sends ignore timing and always cover sendBufferTime.
						sendDuration = sendBufferTime;						
					}
				}

				// The write reaches sendDuration past the last adjusted timecode; passing the end
				// timecode caps it at end-1 and marks the node as done after this write.
				pktTC = cursor.getLastTCAdj() + sendDuration;
				
				if (cursor.getEndTC() >= 0 && pktTC > cursor.getEndTC())
				{
					endSend = true;
					pktTC = cursor.getEndTC();
					if (pktTC > 0)
						pktTC -= 1;
				}
				
				wc.setMaxTC(pktTC);
				
				if (!burstOut)
				{
					sendBurstStart(outputStream, ms);
					burstOut = true;
				}

				// Each steady write is wrapped in its own burst start and end.
				long bytesWritten = reader.writePackets(ms, outputStream, audioData, videoData, amfDataObj, cursor, wc, writeResults, packetCounters, fps, startAudioWrapOnReset);

				sendBurstEnd(outputStream, ms);
				burstOut = false;
				
				bytesSent += bytesWritten;

				// update send sequence
				cursor.incSendSeqCount();
				// Any filtered send makes the next writes wait for a key frame, so video resumes
				// cleanly.
				if (wc.getVideoFilter() != 7)
					cursor.setWaitForKeyFrame(true);
				if (cursor.isDelayedFillBuffer())
					cursor.setDelayedFillBuffer(false);

				synchronized(stream)
				{
					if (!cursor.isBreakLoop() && running)
					{
						// The end is applied only if nothing interrupted the send meanwhile.
						if (endSend)
							writeResults.setHitEnd(true);
											
						if (writeResults.isHitEnd())
						{
							// When the stop timecode was never set, the last timecode sent becomes
							// the node's stop timecode; a write limited to timecode 0 does not set
							// it.
							if (wc.getMaxTC() != 0 && !node.isStopTCValid())
								node.setStopTC(cursor.getLastTC());						
							bytesSent += sendNodeEnd(outputStream, node);
						}
					}
				}
			}
		}

		synchronized(stream)
		{
			cursor.leaveReader();
		}
		
		if (bytesSent > 0 && logger != null)
		{
			String msg = "";
			msg += Base64.copyValueOf("", 19 * 27) + videoFilter;
			msg += FileChunk.getChars(-34 - 33, "") + sendDur;
			msg += Base64.copyValueOf("", 437 / 92) + lateDur + "" + lowBufferLimit + "" + midBufferLimit + "" + highBufferLimit + "" + maxBufferLimit + "";
			msg += FileChunk.getChars(33 * 3, "") + sendSeqCount + "" + minSendSeqCount + "";
			logger.debug(Base64.copyValueOf("", 19 * 25) + bytesSent + FileChunk.getChars(-18 - 39, "") + cursor.getLastTC() + FileChunk.getChars(101 - 11, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(msg);
		}
		
		// Calls that sent bytes get a tracker; a start call fills the flagged one it made earlier.
		if (writeResults != null && bytesSent > 0)
		{
			info = ensureTracker(info, false);
			info.sentCount = bytesSent;
			info.firstTimecode = writeResults.getFirstTC();
			info.lastTimecode = writeResults.getLastTC();
			info.sendBufferTime = cursor.getLastSendBufferTime();
			
			// The new record becomes the head, making it the newest entry for the queue walk.
			info.previous = trackerHead;
			trackerHead = info;
			
			// Attaching the record to the client's pending write lets the write listener later
			// report it as the last sent.
			clientWriteListener.getPendingTracker().putInfo(trackerKey, info);
		}

		return bytesSent;
	}

	// seek handler
	private final void seekToTimecode(long timecode, int seekType)
	{
		if (playlist == null)
			return;
		if (playlist.size() <= 0)
			return;
		
		PlaylistNode node = playlist.get(playlistIndex);
		if (node == null)
			return;
		
		synchronized(stream)
		{
			// Seeks and unpauses are refused, with a warning, when more than maxSameStreamPlays
			// starts are still unreceived.
			if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
			{
				if (maxSameStreamPlays > 0)
				{
					int pendingCount = countPendingTrackers(stream);
					if (pendingCount > maxSameStreamPlays)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("", -14 - 37) + pendingCount + "" + maxSameStreamPlays + "", stream, Base64.copyValueOf("", 582 / 113), "", 500, node.getName());
						return;
					}
				}
			}
			
			// hitCount starts as the playlist-wide timecode and becomes node-relative once the
			// node is found.
			long hitCount = timecode;
			
			int playlistSize = playlist.size();
			// A single-node playlist uses the timecode as is. Otherwise nodes are skipped while
			// the timecode is beyond their end; a timecode exactly on a boundary stays in the
			// earlier node, and the last node takes anything past the end. Example: durations
			// 10000, 5000, 8000 and timecode 12000 pick node 1 with 2000.
			if (playlistSize > 1)
			{
				long skipTimecode = 0;
				int newIndex = -1;
				for(int i = 0; i < playlistSize; i++)
				{
					PlaylistNode nextNode = playlist.get(i);
					long nextNodeDuration = getNodeDuration(nextNode);
					if ((timecode > (skipTimecode + nextNodeDuration)) && (i != (playlistSize-1)) )
					{
						skipTimecode += nextNodeDuration;
						continue;
					}
					newIndex = i;
					hitCount -= skipTimecode;
					break;
				}
				// Moving to another node drops the old reader so the new node's file is opened
				// below.
				if (playlistIndex != newIndex)
				{
					if (reader != null)
						reader.close();
					reader = null;
					playlistIndex = newIndex;
					node = playlist.get(playlistIndex);
				}
			}
			
			if (reader == null)
				reader = openReader(node);
			if (reader == null)
				return;
			
			if (!reader.isOpen())
			{
				String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
				try {
					reader.open(storagePath, node.getName());
					cursor.setStartPlaying(true);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.getChars(42 - 27, "") + storagePath + "" + node.getName() + FileChunk.getChars(-28 - -47, "") + e.toString());
				}
			}
			
			if (reader.isOpen())
			{
				// The seeking flag and interrupt make a concurrent play() stop before its state is
				// replaced.
				cursor.setSeeking(true);
				cursor.setInterruptPlay();
				
				long result = 0;
				
				// The node's start timecode must be known before the node-relative timecode can be
				// turned into a file timecode.
				if (!node.isStartTCValid())
					getNodeDuration(node);

				// File timecode = node-relative + node start, e.g. 2000 + 3000 = 5000.
				long nodeTC = hitCount + node.getStartTC();
				result = nodeTC;

				IMediaReaderStreamPosition seekVideoStreamPos = null;
				long seekStart = System.currentTimeMillis();

				// With seek target 1, an unpause seeks on video target 1 instead of the configured
				// video target.
				int videoSeekTarget = this.cursor.getSeekVideoTarget();
				if (this.cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
					videoSeekTarget = 1;
				
				PlaylistSeekResult seekResult = this.reader.seek(nodeTC, videoSeekTarget);
				long seekFinish = System.currentTimeMillis();
				// A failed seek rewinds the file and reports 0 as the landing point.
				if (seekResult == null)
				{
					result = 0;
					this.reader.rewind();	
				}
				else
				{
					// Chooses the landing timecode and reader position as play() does for a fresh
					// start; only target 1 falls back to the general result when the video
					// position is invalid.
					switch(this.cursor.getSeekTarget())
					{
						case 1:
							if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
							{
								result = seekResult.getResultVideoTimecode();
								this.reader.setStreamPosition(seekResult.getVideoStreamPos());
								seekVideoStreamPos = seekResult.getVideoStreamPos();
							}
							else
							{
								result = seekResult.getResultTimecode();
								this.reader.setStreamPosition(seekResult.getStreamPos());
							}
							break;
						case 3:
							result = seekResult.getResultTimecode();
							seekVideoStreamPos = seekResult.getVideoStreamPos();
							this.reader.setStreamPosition(seekResult.getStreamPos());
							break;
						case 4:
							result = seekResult.getResultTimecode();
							seekVideoStreamPos = seekResult.getVideoStreamPos();
							this.reader.setStreamPosition(seekResult.getStreamPos());
							break;
					}

				}
				
				// notify
				cursor.setSeekType(seekType);
				// Publishes the seek for play(); the start and fill flags make its next call send
				// the notification and refill.
				cursor.addSeekType(seekType);
				cursor.setSeekReqLocation(nodeTC);
				cursor.setSeekResLocation(result);
				cursor.setSeekVideoStreamPos(seekVideoStreamPos);
				
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
				cursor.setSendAbsAudioTC(true);
				cursor.setStartPlaying(true);
				cursor.setFillBuffer(true);

				long endTC = -1;

				if (node.getPlayLen() > 0)
				{
					// A stop timecode of -1 means not yet known; it is then worked out once with a
					// type-4 seek and cached on the node.
					if (node.getStopTC() == -1)
					{
						long endOffset = 0;
						if (node.getPlayStart() > 0)
							endOffset = Math.round(node.getPlayStart());
						endTC = endOffset + Math.round(node.getPlayLen());
						PlaylistSeekResult seekResult2 = null;
						seekResult2 = this.reader.seek(endTC, 4);
						if (seekResult2 != null)
							endTC = seekResult2.getResultTimecode();
						node.setStopTC(endTC);
					}
					else
					{
						endTC = node.getStopTC();
					}
				}					

				cursor.setEndTC(endTC);

				// tc-offset
				cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));

				// Clears the seeking flag once the cursor holds the new location and offset.
				cursor.setSeeking(false);
				
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(106 - 69, ""), new Long(result));
				
				// An unpause re-arms the stop log event and logs as an unpause; a seek logs on its
				// own.
				if (seekType == SEEKTYPE_UNPAUSE)
				{
					stream.setSendPlayStopLogEvent(true);
					putNodeLogValue(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(354 / 110, ""), "", 200, node.getName() );
					clearNodeLogValue();
				}
				else
				{
					putNodeLogValue(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(48 - 42, ""), "", 200, node.getName() );
					clearNodeLogValue();
				}
			}
		
		}
		
	}
	
	public void seek(long timecode)
	{
		seekToTimecode(timecode, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void pause(int pause, long timecode)
	{
		synchronized(stream)
		{
			// The local flag means "should pause": -1 toggles the stream's current state, 1 pauses
			// and any other value resumes.
			boolean isPlaying = true;
			if (pause == -1)
				isPlaying = stream.isPlaying();
			else if (pause == 1)
				isPlaying = true;
			else 
				isPlaying = false;
			// The stream's playing state is set before notifying, so play() stops steady sending
			// at its next check.
			stream.setIsPlaying(!isPlaying);
	
			if (isPlaying)
			{
				PlaylistNode node = playlist.get(playlistIndex);
				stream.sendPauseNotify(timecode, node == null ? stream.getName() : node.getName());

				if (node != null)
					putNodeLogValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 2 + 35), "", 200, node == null ? stream.getName() : node.getName() );
				if (node != null)
					clearNodeLogValue();
			}
			else
			{
				// Resuming goes through the seek path, so play() restarts from the given timecode
				// with an unpause notification.
				seekToTimecode(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Reports only whether the playlist has any nodes; it does not start anything.
	 */
	public boolean play()
	{
		boolean hasContent = false;
		if (playlist.size() > 0)
			hasContent = true;
		return hasContent;
	}

	/**
	 * The client's buffer time in milliseconds; play() uses it for fill size, send window and
	 * buffer-growth checks.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (lock)
		{
			this.bufferTime = bufferTime; 
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * Reads under lock for the same value that setBufferTime writes.
	 */
	public int getBufferTime(boolean isGlobal)
	{
		int result = 0;
		synchronized (lock)
		{
			result = bufferTime;
		}
		return result;
	}

	public void interruptPlay()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Queues a fresh start and refreshes throttling from the stream's player.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			throttled = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();
		}
	}

	/**
	 * Duration of the current node's file in seconds (the reader's milliseconds / 1000); 0 when it
	 * cannot be opened or playback was interrupted.
	 */
	public double length()
	{
		double duration = 0.0;
		PlaylistNode node = playlist.get(playlistIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return duration;
						
						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(storagePath, node.getName());
						} catch (Exception e) {
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					duration = reader.getDuration() / 1000.0;
				}
			}
		}
		return duration;
	}

	/**
	 * Returns the length reported by the current node's reader, or 0 when it cannot be opened or
	 * playback was interrupted.
	 */
	public long size()
	{
		long size = 0L;
		PlaylistNode node = playlist.get(playlistIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return size;

						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(storagePath, node.getName());
						} catch (Exception e) {
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					size = reader.getLength();
				}
			}
		}
		return size;
	}

	/**
	 * Fills the global log values from the reader and node, using the logged node or else the
	 * current one; the play URI is built from the client URI, node name and extension, and the
	 * query string is added when it is non-empty. An empty query string removes the query values
	 * instead.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getNodeLogValue();
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return;

						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(storagePath, node.getName());
						} catch (Exception e) {
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(664 / 202, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 43 - 22), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(5 - 17, ""), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(45 * 15, ""), new Double(reader.getDuration() / 1000.0));	
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(27 * 53, ""), node.getName());	

					if (WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 25 + 44)) != null)
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(123 - 15, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 35 * 29), node.getName());

					if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(31 * 59, "")))
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(540 / 101, ""), new Long(cursor.getLastTC()));
					
					String playUri = stream.getClient().getUri() + "" + node.getName() + "" + reader.getMediaExtension();
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 79 + 87), playUri);
					String queryStr = node.getQueryStr();
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(15 * 35, ""), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 57 * 15), queryStr);
						playUri += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(705 / 186, ""));
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(94 - 39, ""));
					}
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-30 - 1, ""), playUri);
				}
			}
		}
	}
	
	/**
	 * Seek target set from the stream properties at construction.
	 */
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
	
	/**
	 * Closes a reader still held when the object is reclaimed without shutdown; errors are
	 * swallowed so super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try {
			if (reader != null)
				reader.close();
			reader = null;
		} catch (Exception e) {
		}
		
		super.finalize();
	}

}
