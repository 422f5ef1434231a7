/*
 * Static decoders that read fields at fixed offsets from an atom's payload and wrap them in small
 * value objects. The uuid parsers start reading at offset 20; the DVR header parser shows that
 * region as 16 bytes, a version byte and three more bytes. The fragment parsers skip a 4-byte
 * leading field before their first value.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class AtomDetailParser
{

	/**
	 * Reads an 8-byte start time and then an 8-byte duration; the constructor takes duration
	 * first.
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		int offset = 0;
		byte[] atomData = atom.getData();

		offset += 20;
		long startTime = BufferUtils.byteArrayToLong(atomData, offset, 8);
		offset += 8;
		long duration = BufferUtils.byteArrayToLong(atomData, offset, 8);
		offset += 8;

		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		int offset = 0;
		byte[] atomData = atom.getData();

		offset += 20;
		// The entry count is one byte, so at most 255 entries of 16 bytes each; a count of 2 reads
		// bytes 21 to 52.
		int len = BufferUtils.byteArrayToInt(atomData, offset, 1);
		offset += 1;
		long[] startTimes = new long[len];
		long[] durations = new long[len];
		for (int i = 0; i < len; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(atomData, offset, 8);
			offset += 8;
			durations[i] = BufferUtils.byteArrayToLong(atomData, offset, 8);
			offset += 8;
		}

		return new UUIDReadAheadData(startTimes, durations);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] tmpAtomData = atom.getData();
		// Keeps everything after the first 4 bytes verbatim as the per-sample table.
		int len = tmpAtomData.length - 4;
		byte[] sampleDependencyTableData = new byte[len];
		System.arraycopy(tmpAtomData, 4, sampleDependencyTableData, 0, len);

		return new SdtpData(sampleDependencyTableData);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		List<TrunDataRecord> trunRecords = new ArrayList<TrunDataRecord>();
		byte[] trunBytes = atom.getData();
		int offset = 0;

		offset += 4;
		// The count is followed by fixed 12-byte records of duration, size and ctts; a count of 3
		// ends at offset 44.
		int numRecords = BufferUtils.byteArrayToInt(trunBytes, offset, 4);
		offset += 4;
		for (int i = 0; i < numRecords; i++)
		{
			int duration = BufferUtils.byteArrayToInt(trunBytes, offset, 4);
			offset += 4;
			int size = BufferUtils.byteArrayToInt(trunBytes, offset, 4);
			offset += 4;
			int ctts = BufferUtils.byteArrayToInt(trunBytes, offset, 4);
			offset += 4;

			trunRecords.add(new TrunDataRecord(duration, size, ctts));
		}

		return new TrunData(trunRecords);
	}

	public static MfhdData parseMfrdAtom(IAtom atom)
	{
		// The sequence number sits right after the 4-byte leading field.
		int sequence = BufferUtils.byteArrayToInt(atom.getData(), 4, 4);
		return new MfhdData(sequence);
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		// The track id sits right after the 4-byte leading field.
		int trackId = BufferUtils.byteArrayToInt(atom.getData(), 4, 4);
		return new TfhdData(trackId);
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom remoteInputAtom)
	{
		UUIDCodecInfoData cinfo = null;
		IMediaCodecInfo codecInfo = null;
		if (remoteInputAtom != null)
		{
			int offset = 0;
			byte[] atomData = remoteInputAtom.getData();
			// A null atom and a null payload both give null.
			if (atomData == null)
				return null;
			offset += 20;
			// Layout after the 20 skipped bytes: 2-byte media type, 4-byte codec, 2-byte length,
			// then that many bytes of codec details. Types 8 and 9 select the audio and video
			// deserialisers; any other type leaves codecInfo null but still returns the type and
			// codec.
			int mediaType = BufferUtils.byteArrayToInt(atomData, offset, 2);
			offset += 2;
			int codec = BufferUtils.byteArrayToInt(atomData, offset, 4);
			offset += 4;
			int len = BufferUtils.byteArrayToInt(atomData, offset, 2);
			offset += 2;
			if (len > 0)
			{
				if (mediaType == 8)
				{
					codecInfo = new MediaCodecInfoAudio();
					codecInfo.deserialize(atomData, offset, len);
				}
				else if (mediaType == 9)
				{
					codecInfo = new MediaCodecInfoVideo();
					codecInfo.deserialize(atomData, offset, len);
				}
				offset += len;
			}

			cinfo = new UUIDCodecInfoData(mediaType, codec, codecInfo);
		}

		return cinfo;
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom remoteInputAtom)
	{
		UUIDMetadataData metadata = null;
		if (remoteInputAtom != null)
		{
			int offset = 0;
			byte[] atomData = remoteInputAtom.getData();
			if (atomData == null)
				return null;
			offset += 20;
			int len = BufferUtils.byteArrayToInt(atomData, offset, 4);
			offset += 4;
			// A zero length gives an empty, non-null array.
			byte[] metaBytes = new byte[len];
			if (len > 0)
				System.arraycopy(atomData, offset, metaBytes, 0, len);
			metadata = new UUIDMetadataData(metaBytes);
		}

		return metadata;
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom remoteInputAtom)
	{
        UUIDDvrHeaderData dvrData = null;
        if (remoteInputAtom != null)
        {
            int offset = 0;
            byte[] atomData = remoteInputAtom.getData();
            if (atomData == null)
                return null;

            // After these 20 bytes come four 8-byte values and two 4-byte values, ending at offset
            // 60.
            offset += 16;
			// Read as a signed byte, so values above 127 become negative and skip the encryption
			// block.
			int version = atomData[offset];
			offset += 1;
			offset += 3;

            long dvrStart = BufferUtils.byteArrayToLong(atomData, offset, 8);
            offset += 8;
            long realStart = BufferUtils.byteArrayToLong(atomData, offset, 8);
            offset += 8;
            long packetStart = BufferUtils.byteArrayToLong(atomData, offset, 8);
            offset += 8;
    		long packetStart90 = BufferUtils.byteArrayToLong(atomData, offset, 8);
    		offset += 8;
            int duration = BufferUtils.byteArrayToInt(atomData, offset, 4);
            offset += 4;
            int bitrate = BufferUtils.byteArrayToInt(atomData, offset, 4);
            offset += 4;

            DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
            // Only version 2 and above carry a length-prefixed encryption block; otherwise
            // encrypts is returned as constructed.
            if (version > 1)
            {
                int encLen = BufferUtils.byteArrayToInt(atomData, offset, 4);
                offset += 4;
                if (encLen > 0)
        		{
                    byte[] encData = new byte[encLen];
                    System.arraycopy(atomData, offset, encData, 0, encLen);
                    offset += encLen;
                    encrypts.deserialize(encData);
        		}
            }

            dvrData = new UUIDDvrHeaderData(dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
            
        }
        return dvrData;
    }
	
}
