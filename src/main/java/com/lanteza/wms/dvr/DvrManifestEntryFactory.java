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

	public static DvrManifestEntry deserialize(ByteBuffer bais)
	{
		try
		{
			// serialization version
			byte version = bais.get();

			int type = bais.getInt();
			switch (type)
			{
				case 8:
				case 9:
				case 18:
					// chunk entry
					int index = bais.getInt();
					long startTimecode = bais.getLong();
					long stopTimeCode = bais.getLong();

					// chunk info
					int chunkpath_len = bais.getInt();
					String chunkpath = null;
					if (chunkpath_len > 0)
					{
						byte[] bytes = new byte[chunkpath_len];
						bais.get(bytes, 0, bytes.length);
						chunkpath = new String(bytes);
					}
					int chunkfile_len = bais.getInt();
					String chunkfile = null;
					if (chunkfile_len > 0)
					{
						byte[] bytes = new byte[chunkfile_len];
						bais.get(bytes, 0, bytes.length);
						chunkfile = new String(bytes);
					}
					int chunksize = bais.getInt();

					// artifact
					DvrChunkArtifact artifact = null;
					if (chunkpath != null && chunkfile != null)
						artifact = new DvrChunkArtifact(chunkpath, chunkfile, chunksize);

					// encryptions
					int encs_size = bais.getInt();
					DvrEncryptionInfoHolder encryptions = null;
					if (encs_size > 0)
					{
						byte[] bytes = new byte[encs_size];
						bais.get(bytes, 0, bytes.length);
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(bytes);
					}
					return new DvrManifestChunkEntry(type, index, startTimecode, stopTimeCode, artifact, encryptions);

				case 0:
					// onMetadata entry
					index = bais.getInt();
					startTimecode = bais.getLong();
					// chunk info
					chunkpath_len = bais.getInt();
					chunkpath = null;
					if (chunkpath_len > 0)
					{
						byte[] bytes = new byte[chunkpath_len];
						bais.get(bytes, 0, bytes.length);
						chunkpath = new String(bytes);
					}
					chunkfile_len = bais.getInt();
					chunkfile = null;
					if (chunkfile_len > 0)
					{
						byte[] bytes = new byte[chunkfile_len];
						bais.get(bytes, 0, bytes.length);
						chunkfile = new String(bytes);
					}
					chunksize = bais.getInt();
					// artifact
					artifact = null;
					if (chunkpath != null && chunkfile != null)
						artifact = new DvrChunkArtifact(chunkpath, chunkfile, chunksize);

					int metadatasize = bais.getInt();
					if (metadatasize > 0)
					{
						byte[] metadata = new byte[metadatasize];
						bais.get(metadata, 0, metadata.length);
						return new DvrManifestOnMetadataEntry(index, startTimecode, artifact, metadata);
					}
					// without metadata the remaining bytes are read as a codec entry

				case 999:
					// codec entry
					index = bais.getInt();
					startTimecode = bais.getLong();
					// video codec
					MediaCodecInfoVideo videoCodec = null;
					int vcsize = bais.getInt();
					if (vcsize > 0)
					{
						byte[] bytes = new byte[vcsize];
						bais.get(bytes, 0, bytes.length);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(bytes, 0, bytes.length);
					}
					// audio codec
					MediaCodecInfoAudio audioCodec = null;
					int acsize = bais.getInt();
					if (acsize > 0)
					{
						byte[] bytes = new byte[acsize];
						bais.get(bytes, 0, bytes.length);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(bytes, 0, bytes.length);
					}
					return new DvrManifestCodecEntry(index, startTimecode, audioCodec, videoCodec);

				case 998:
					// time map entry
					index = bais.getInt();
					startTimecode = bais.getLong();
					// source
					TimeMapRecord timeMapRecord = null;
					int tmsize = bais.getInt();
					if (tmsize > 0)
					{
						byte[] bytes = new byte[tmsize];
						bais.get(bytes, 0, bytes.length);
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
		return null;
	}
}
