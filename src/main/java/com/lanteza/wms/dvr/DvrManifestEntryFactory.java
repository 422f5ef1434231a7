/*
 * Rebuilds manifest entries from the binary records written by the entries' serialize methods. It
 * reads a version byte and a type, then picks a branch: types 8, 9 and 18 give a chunk entry, 0 an
 * onMetadata entry, 999 a codec entry and 998 a time map entry. Each branch reads fields in the
 * order its writer emits them. Strings and blobs are length-prefixed, and a length of 0 or less
 * means the field is absent. An unknown type or a failed read yields null, so callers must check
 * the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Each read advances the buffer's position, so the buffer must be positioned at the start of
	 * one record.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			// serialization version
			byte version = byteBuffer.get();

			// Only the type decides which fields follow; the version byte is read just to step
			// past it.
			int type = byteBuffer.getInt();
			switch (type)
			{
				case 8:
				case 9:
				case 18:
					// chunk entry
					int index = byteBuffer.getInt();
					long startTimecode = byteBuffer.getLong();
					// Only chunk entries carry a stop timecode; the other branches read just a
					// start.
					long stopTimeCode = byteBuffer.getLong();

					// chunk info
					int chunkpath_len = byteBuffer.getInt();
					String chunkpath = null;
					// A length of 0, which is written for a missing artifact, leaves the string
					// null; new String decodes the bytes with the platform default charset.
					if (chunkpath_len > 0)
					{
						byte[] bytes = new byte[chunkpath_len];
						byteBuffer.get(bytes, 0, bytes.length);
						chunkpath = new String(bytes);
					}
					int chunkfile_len = byteBuffer.getInt();
					String chunkfile = null;
					if (chunkfile_len > 0)
					{
						byte[] bytes = new byte[chunkfile_len];
						byteBuffer.get(bytes, 0, bytes.length);
						chunkfile = new String(bytes);
					}
					int chunksize = byteBuffer.getInt();

					// artifact
					DvrChunkArtifact artifact = null;
					// An artifact is built only when both path and file were present, but the size
					// is read either way so the following fields stay aligned.
					if (chunkpath != null && chunkfile != null)
						artifact = new DvrChunkArtifact(chunkpath, chunkfile, chunksize);

					// encryptions
					int encs_size = byteBuffer.getInt();
					DvrEncryptionInfoHolder encryptions = null;
					// A zero encryption length leaves encryptions null.
					if (encs_size > 0)
					{
						byte[] bytes = new byte[encs_size];
						byteBuffer.get(bytes, 0, bytes.length);
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(bytes);
					}
					return new DvrManifestChunkEntry(type, index, startTimecode, stopTimeCode, artifact, encryptions);

				case 0:
					// onMetadata entry
					index = byteBuffer.getInt();
					startTimecode = byteBuffer.getLong();
					// chunk info
					chunkpath_len = byteBuffer.getInt();
					chunkpath = null;
					if (chunkpath_len > 0)
					{
						byte[] bytes = new byte[chunkpath_len];
						byteBuffer.get(bytes, 0, bytes.length);
						chunkpath = new String(bytes);
					}
					chunkfile_len = byteBuffer.getInt();
					chunkfile = null;
					if (chunkfile_len > 0)
					{
						byte[] bytes = new byte[chunkfile_len];
						byteBuffer.get(bytes, 0, bytes.length);
						chunkfile = new String(bytes);
					}
					chunksize = byteBuffer.getInt();
					// artifact
					artifact = null;
					if (chunkpath != null && chunkfile != null)
						artifact = new DvrChunkArtifact(chunkpath, chunkfile, chunksize);

					int metadatasize = byteBuffer.getInt();
					// Metadata falls back to an empty array, not null, when its size is 0.
					byte[] metadata = new byte[0];
					if (metadatasize > 0)
					{
						metadata = new byte[metadatasize];
						byteBuffer.get(metadata, 0, metadata.length);
					}
					return new DvrManifestOnMetadataEntry(index, startTimecode, artifact, metadata);

				case 999:
					// codec entry
					index = byteBuffer.getInt();
					startTimecode = byteBuffer.getLong();
					// video codec
					MediaCodecInfoVideo videoCodec = null;
					int vcsize = byteBuffer.getInt();
					// Codec blobs come video first and then audio, mirroring
					// DvrManifestCodecEntry.serialize.
					if (vcsize > 0)
					{
						byte[] bytes = new byte[vcsize];
						byteBuffer.get(bytes, 0, bytes.length);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(bytes, 0, bytes.length);
					}
					// audio codec
					MediaCodecInfoAudio audioCodec = null;
					int acsize = byteBuffer.getInt();
					if (acsize > 0)
					{
						byte[] bytes = new byte[acsize];
						byteBuffer.get(bytes, 0, bytes.length);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(bytes, 0, bytes.length);
					}
					// The constructor takes audio before video.
					return new DvrManifestCodecEntry(index, startTimecode, audioCodec, videoCodec);

				case 998:
					// time map entry
					index = byteBuffer.getInt();
					startTimecode = byteBuffer.getLong();
					// source
					TimeMapRecord timeMapRecord = null;
					// A size of 0 or less passes a null time map record to the entry.
					int tmsize = byteBuffer.getInt();
					if (tmsize > 0)
					{
						byte[] bytes = new byte[tmsize];
						byteBuffer.get(bytes, 0, bytes.length);
						timeMapRecord = new TimeMapRecord();
						timeMapRecord.deserialize(bytes, 0, bytes.length);
					}
					return new DvrManifestTimeMapEntry(index, startTimecode, timeMapRecord);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 780 / 142) + e.toString());
			e.printStackTrace();
		}
		// Reached for any type not handled above and after any caught exception.
		return null;
	}
}
