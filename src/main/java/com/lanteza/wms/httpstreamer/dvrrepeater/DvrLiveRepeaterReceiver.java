/*
 * Receives a live stream's packets through the receiver callbacks and rebuilds each video message
 * from its pieces into one buffer until totalSize bytes have arrived. A complete message is
 * decoded as a DvrRepeaterHolder and applied to the stream's DVR packetizer: a reset, an initial
 * manifest, added or purged manifest entries, or a text message that can rebuild the packetizer.
 * init must run first, because it sets the stream, the resolved stream name and the packetizer
 * name that every other method uses. Audio and data pieces are only counted and are not kept.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	private byte videoBuffer[] = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private boolean firstVideoData = true;
	private boolean encryptionWarningPending = true;

	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = stream.getName();

		// The stream name is parsed as a media caster id. If its name part contains the marker
		// string checked below, it is URL-decoded and replaces the stream name only when decoding
		// gives a non-null result; otherwise the raw name from the stream is kept.
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(streamName);
		String cName = mci.getName();
		if (cName.indexOf(Base64.copyValueOf("", -52 - -55)) >= 0)
		{
			String encodedName = cName;
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(encodedName);

			if (decodedName != null)
			{
				streamName = decodedName;
			}
		}
		else
		{
			streamName = cName;
		}

		packetizerName = stream.getLiveStreamPacketizer();

	}

	public void close()
	{
		super.close();

		// Removes the packetizer under the resolved name, which is the same key used by
		// resetPacketizer and addVideoData.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	/**
	 * Swaps whatever packetizer is registered under this name for a new one marked as a repeater
	 * edge. Holding the map's packetizer lock makes the remove and the re-create one step for any
	 * thread that uses the same lock.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streamMap = stream.getStreams();
		synchronized (streamMap.getLiveStreamPacketizerLock())
		{
			streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Each missing count is the expected total minus what has been counted so far for the current
	 * message; for example, 1000 expected with 400 counted gives 600.
	 */
	public int getAudioMissing(int audioIn)
	{
		return audioIn - audioLevel;
	}

	public int getDataMissing(int audioIn)
	{
		return audioIn - dataLevel;
	}

	public int getVideoMissing(int videoIn)
	{
		return videoIn - videoLevel;
	}

	public void addAudioData(byte[] audioArray, int audioOffset, int audioSize, int totalSize, long time)
	{
		// Audio bytes are only tallied, and the tally returns to zero once the message's totalSize
		// is reached.
		audioLevel += audioSize;
		if (audioLevel >= totalSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] dataArray, int dataOffset, int dataSize, int totalSize, long time)
	{
		dataLevel += dataSize;
		if (dataLevel >= totalSize)
			dataLevel = 0;
	}

	/**
	 * The buffer is allocated once per message, sized to that message's total, and is set back to
	 * null when the message completes.
	 */
	private final void ensureVideoBuffer(int size)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[size];
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] videoArray, int videoOffset, int videoSize, int totalSize, long time)
	{
		// The first video piece replaces the packetizer, so messages are applied to a fresh
		// repeater-edge packetizer.
		if (firstVideoData)
		{
			resetPacketizer();
			firstVideoData = false;
		}

		ensureVideoBuffer(totalSize);

		try
		{
			// Each piece is copied at the current fill level; a piece that would run past the
			// buffer throws and is logged.
			System.arraycopy(videoArray, videoOffset, videoBuffer, videoLevel, videoSize);
		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 112 - 109), Base64.copyValueOf("", 160 / 48), getContextStr(), x.toString()));
		}

		videoLevel += videoSize;

		try
		{
			// Only a complete message is decoded; for example, pieces of 600 and 400 with
			// totalSize 1000 are decoded after the second piece.
			if (videoLevel >= totalSize && videoBuffer != null)
			{
				MediaStreamMap streamMap = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);

				if (liveStreamPacketizer != null)
				{
					// Only DVR stream managers act on messages; for any other packetizer type the
					// message is dropped.
					if (liveStreamPacketizer instanceof DvrStreamManagerBase)
					{
						IDvrStreamManager dvrManager = (DvrStreamManagerBase) liveStreamPacketizer;
						dvrManager.touch(System.currentTimeMillis());

						String decryption = dvrManager.getEncryptionRepeaterSharedSecret();
						// The message is decoded when it does not look encrypted, or when a shared
						// secret is set to decrypt it. An encrypted message with no secret goes to
						// the warning branch below.
						if (!DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) || !StringUtils.isEmpty(decryption))
						{
							DvrRepeaterHolder repeaterMessage = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, decryption);
							// A null result means decoding failed; when a secret is set, this is
							// logged once.
							if (repeaterMessage != null)
							{
								final String vName = repeaterMessage.getVersionedStreamName();
								switch (repeaterMessage.getRepeaterType())
								{
								case DvrRepeaterHolder.REPEATER_RESET: {
									dvrManager.resetStream();
									break;
								}

								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST: {
									dvrManager.initialManifest(vName, repeaterMessage.getManifest());
									break;
								}

								case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES: {
									dvrManager.addManifestEntries(vName, repeaterMessage.getManifestEntries());
									break;
								}

								case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES: {
									dvrManager.purgeManifestEntries(vName, repeaterMessage.getEntryRanges());
									break;
								}

								case DvrRepeaterHolder.REPEATER_MSG: {
									String message = repeaterMessage.getRepeaterMessage();
									// A matching text message rebuilds the packetizer under the
									// lock, the same way resetPacketizer does.
									if (message.equals(Base64.copyValueOf("", 143 / 43)))
									{
										synchronized (streamMap.getLiveStreamPacketizerLock())
										{
											streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
											liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
											liveStreamPacketizer.setRepeaterEdge(true);
											dvrManager = (IDvrStreamManager)liveStreamPacketizer;
										}
									}
									break;
								}
								}
							}
							else
							{
								// encryptionWarningPending makes each warning fire at most once
								// for the life of this receiver.
								if (encryptionWarningPending && !StringUtils.isEmpty(decryption))
								{
									WMSLoggerFactory.getLogger(logClass).error(
											String.format(Base64.copyValueOf("", 21 * 61), FileChunk.getChars(27 * 57, ""), getContextStr(), FileChunk.getChars(33 - 11, "")));
									encryptionWarningPending = false;
								}
							}
						}
						else
						{
							if (encryptionWarningPending)
							{
								WMSLoggerFactory.getLogger(logClass).error(
										String.format(FileChunk.getChars(20 - 14, ""), Base64.copyValueOf("", -53 - -47), getContextStr(), Base64.copyValueOf("", 37 * 45)));
								encryptionWarningPending = false;
							}
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 261 / 57) + e.toString());
			e.printStackTrace();
		}

		// Clearing the level and the buffer lets the next piece start a new message with a buffer
		// sized to its own total. This runs even if decoding threw.
		if (videoLevel >= totalSize)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}

	/**
	 * Builds a log label from the application, instance and stream names; without an application
	 * instance, a fixed prefix goes before the stream name.
	 */
	public String getContextStr()
	{
		String name;
		if (appInstance != null)
		{
			name = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		}
		else
		{
			name = FileChunk.getChars(9 - -11, "") + streamName;
		}

		return name;
	}
}
