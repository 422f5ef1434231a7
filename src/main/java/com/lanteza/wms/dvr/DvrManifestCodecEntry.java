/*
 * Records the audio and video codec configuration at one timecode, with the type fixed at 999 and
 * start equal to stop. serialize writes a version byte, the type, the index and the start, then
 * length-prefixed video and audio codec blobs, matching the 999 branch of
 * DvrManifestEntryFactory.deserialize. No stop is written because the reader rebuilds it from the
 * start. The text form Base64-encodes each codec's serialized bytes and gives an empty value for a
 * missing codec.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	/**
	 * The parameters take audio before video, while the binary record stores video first.
	 */
	public DvrManifestCodecEntry(int index, long timecode, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		super(999, index, timecode, timecode);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(start);

			// A zero length marks a missing codec, and the reader then leaves that codec null.
			if (videoCodec == null)
				dos.writeInt(0);
			else
			{
				// getSerializeSize sizes the buffer that serialize(buf, 0) fills, and the same
				// length prefixes those bytes in the stream.
				int len = videoCodec.getSerializeSize();
				byte[] buf = new byte[len];
				videoCodec.serialize(buf, 0);
				dos.writeInt(len);
				dos.write(buf);
			}

			if (audioCodec == null)
				dos.writeInt(0);
			else
			{
				int len = audioCodec.getSerializeSize();
				byte[] buf = new byte[len];
				audioCodec.serialize(buf, 0);
				dos.writeInt(len);
				dos.write(buf);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 402 / 115) + e.toString());
			e.printStackTrace();
		}

	}
	
	@Override
	public String getManifestRepresentation()
	{
		String keyVals = Base64.copyValueOf("", 12 - -46);
		// A null codec passes null to encodeBytes, which turns it into an empty string instead of
		// failing.
		keyVals = String.format(keyVals, Base64.copyValueOf("", 61 - 49), encodeBytes((audioCodec == null) ? null : audioCodec.serialize()), Base64.copyValueOf("", 305 / 87), encodeBytes((videoCodec == null) ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + keyVals + (Base64.copyValueOf("", 765 / 195));
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(9 * 17, ""), new Object[] {Base64.copyValueOf("", 3 * 41), type, index, DebugUtils.formatMilliseconds(start), DebugUtils.formatMilliseconds(stop), videoCodec, audioCodec });
	}
}
