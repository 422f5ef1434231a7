/*
 * Builds the extra uuid boxes a DVR chunk carries on top of a Smooth Streaming fragment, and
 * computes the fragment size including them. getFragmentSize adds fixed sizes for the DVR header
 * box and codec-info box plus the variable encryption and codec info lengths, so a caller can size
 * the buffer before writeAtomUUIDDvrChunkHeader and writeAtomUUIDCodecInfo write into it at a
 * given offset. Each writer returns the position after its box, which the next write takes as its
 * offset. Both bracket their content with startAtom and stopAtom from the parent class.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class DvrChunkCreator extends SmoothStreamingFragmentWriter {

	public static final String CODEC_INFO_GUID = "";
	public static final byte[] CODEC_INFO_GUID_BYTES;
	public static final String DVR_HEADER_INFO_GUID = "";
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES;
	static {
		CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.copyValueOf("", 957 / 162));
		DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(431 / 103, ""));
	}

	/**
	 * Adds 68 bytes for the DVR header box and 36 for the codec-info box on top of the base
	 * fragment size. After the uuid, the header box holds 44 fixed bytes (version 1, flags 3, four
	 * 8-byte values, two 4-byte counts) and the codec box 12 (version 1, flags 3, type 2, codec 4,
	 * size 2).
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia fragmentWriter, DvrPacketHolder packet, boolean writeTrun) {
		int ret = SmoothStreamingFragmentWriter.getFragmentSize(fragmentWriter, writeTrun);

		// uuid box with the dvr chunk header
		ret += 68;

		// length field of the encryption info
		ret += 4;

		DvrEncryptionInfoHolder encryptionHolder = packet.getEncryptions();
		if (encryptionHolder != null)
			ret += encryptionHolder.getSerializeSize();
		
		// uuid box with the codec info
		ret += 36;
		IMediaCodecInfo codecInfo = packet.getCodecInfo();
		if(codecInfo!=null)
		{
			ret += codecInfo.getSerializeSize();
		}

		return ret;
	}

	public static int writeAtomUUIDDvrChunkHeader(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, DvrPacketHolder packet, long dvrChunkNum, int msgCount, int bytesRead) {

		int pos = offset;

		// startAtom returns the position after the box header; startPos is kept so stopAtom can
		// finish the box once its content length is known.
		pos = startAtom(buf, pos, ctx);
		int startPos = pos;

		// uuid bytes
		byte[] chunkHeadFields = BufferUtils.decodeHexString(Base64.copyValueOf("", 101 - 58));
		System.arraycopy(chunkHeadFields, 0, buf, pos, chunkHeadFields.length);
		pos += chunkHeadFields.length;

		// version
		buf[pos++] = 0x02;

		// flags
		BufferUtils.intToByteArray(0, buf, pos, 3);
		pos += 3;

		// The 8-byte values follow in a fixed order: chunk number, real timecode, packet timecode,
		// 90-based packet timecode; a reader must take them in the same order.
		BufferUtils.longToByteArray(dvrChunkNum, buf, pos, 8);
		pos += 8;
		// write epoch for the start of this dvr chunk from the real stream
		BufferUtils.longToByteArray(packet.getRealTimecode(), buf, pos, 8);
		pos += 8;
		// write epoch for the start of this packet
		BufferUtils.longToByteArray(packet.getPacketTimecode(), buf, pos, 8);
		pos += 8;
		
		BufferUtils.longToByteArray(packet.getPacketTimecode90(), buf, pos, 8);
		pos += 8;

		// Message count and bytes read are stored as 4-byte values each.
		BufferUtils.intToByteArray(msgCount, buf, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(bytesRead, buf, pos, 4);
		pos += 4;

		// write encryption info next
		DvrEncryptionInfoHolder encryptionHolder = packet.getEncryptions();
		byte[] dvrEncryptionBytes = null;
		int dvrEncryptionLen = 0;
		// A null or empty holder writes a length of 0 and no bytes, so a reader sees no encryption
		// info.
		if (encryptionHolder != null && !encryptionHolder.isEmpty()) {
			dvrEncryptionBytes = encryptionHolder.serialize();
			dvrEncryptionLen = dvrEncryptionBytes.length;
		}

		// length of the encryption info
		BufferUtils.intToByteArray(dvrEncryptionLen, buf, pos, 4);
		pos += 4;
		
		// copy the encryption info, if any
		if(dvrEncryptionLen>0)
		{
			System.arraycopy(dvrEncryptionBytes, 0, buf, pos, dvrEncryptionLen);
			pos += dvrEncryptionLen;
		}

		stopAtom(buf, pos, ctx, Base64.copyValueOf("", 59 * 63), startPos);
		return pos;
	}
	
	public static int writeAtomUUIDCodecInfo(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, IMediaCodecInfo mediaCodecInfo, int type, int codec) 
	{
		int pos = offset;

		pos = startAtom(buf, pos, ctx);
		int startPos = pos;

		// uuid bytes
		byte[] chunkHeadFields = BufferUtils.decodeHexString(Base64.copyValueOf("", 170));
		System.arraycopy(chunkHeadFields, 0, buf, pos, chunkHeadFields.length);
		pos += chunkHeadFields.length;

		// version
		buf[pos++] = 0x01;

		// flags
		BufferUtils.intToByteArray(0, buf, pos, 3);
		pos += 3;

		// Type takes 2 bytes and codec 4 bytes; the parser later compares type with 8 and 9 and
		// codec with 2 and 10.
		BufferUtils.intToByteArray(type, buf, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(codec, buf, pos, 4);
		pos += 4;

		int serializeSize = 0;
		if(mediaCodecInfo!=null)
		{
			serializeSize = mediaCodecInfo.getSerializeSize();
		}
		// The codec info size is written in a 2-byte field, followed by the codec info itself only
		// when that size is above 0.
		BufferUtils.intToByteArray(serializeSize, buf, pos, 2);
		pos += 2;
		
		if(serializeSize>0)
		{
			// serialize writes at pos and returns the position after the codec info, which becomes
			// the box end.
			pos = mediaCodecInfo.serialize(buf,pos);
		}

		stopAtom(buf, pos, ctx, FileChunk.getChars(7, ""), startPos);
		return pos;
	}
}
