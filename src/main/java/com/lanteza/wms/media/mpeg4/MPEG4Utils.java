/*
 * Scans MPEG-4 Visual bytes for 00 00 01 start codes through startCodeAt. decodeConfigBytes takes
 * the profile and level from the visual object sequence header and parses the first usable video
 * object layer header bit by bit. extractCodecBytes cuts an RTP packet's headers before its first
 * VOP out as codec configuration. formatPacket tags a packet with the frame type of its first VOP.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.List;

/**
 * MPEG-4 Visual (part 2) helpers: the configuration headers in front of the first VOP, and the VOP coding type.
 */
public class MPEG4Utils
{
	private static final int STARTCODE_VOS = 0xB0;
	private static final int STARTCODE_VOP = 0xB6;

	// pixel aspect ratios of aspect_ratio_info 1 to 5 (ISO/IEC 14496-2 table 6-12)
	private static final int[][] PAR_TABLE = {{1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Returns the code byte after a 00 00 01 prefix at pos, or -1 when there is no prefix or fewer
	 * than four bytes remain before end.
	 */
	private static int startCodeAt(byte[] buffer, int pos, int end)
	{
		if (pos + 4 <= end && buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1)
			return buffer[pos + 3] & 0xff;
		return -1;
	}

	/**
	 * Reads the profile and level (visual object sequence) and the size, aspect ratio and frame rate (video object layer).
	 * Returns null when the bytes hold no video object layer header.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int length)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		boolean volFound = false;
		int end = offset + length;
		// Stops four bytes short of end, so every start code checked is whole; a VOS also needs a
		// fifth byte for profile_and_level, checked below.
		for (int i = offset; i < end - 4; i++)
		{
			int code = startCodeAt(buffer, i, end);
			if (code == STARTCODE_VOS && i + 4 < end)
			{
				int profileAndLevel = buffer[i + 4] & 0xff;
				// The high nibble is the profile and the low nibble the level, so 0x21 gives
				// profile 2, level 1.
				info.profile = profileAndLevel >> 4;
				info.level = profileAndLevel & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2F && !volFound)
			{
				// Codes 0x20 to 0x2F start video object layer headers. After one decodes to a
				// usable size, later ones are skipped.
				try
				{
					// The reader covers the bytes from after the start code to end. A header cut
					// short is caught below and the scan goes on; fields set before the cut stay
					// in info.
					volFound = decodeVOL(info, new BitReader(buffer, i + 4, end - (i + 4)));
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					// a header cut short
				}
			}
		}
		// Returns null unless a layer header gave a rectangular shape and a nonzero size; a
		// profile and level alone are not enough.
		return volFound ? info : null;
	}

	/**
	 * Reads the fields in bitstream order. Every skip width must match the field widths, or all
	 * later fields are misread.
	 */
	private static boolean decodeVOL(MPEG4CodecConfigInfo info, BitReader br)
	{
		br.skip(1); // random_accessible_vol
		br.skip(8); // video_object_type_indication
		// verid stays 1 unless a layer identifier is present; below, it decides whether a
		// grayscale shape brings 4 more bits.
		int verid = 1;
		if (br.getInt(1) == 1) // is_object_layer_identifier
		{
			verid = br.getInt(4);
			br.skip(3);
		}
		int parWidth = 1;
		int parHeight = 1;
		int aspectRatioInfo = br.getInt(4);
		// 15 means an extended PAR, with width and height following as 8-bit values. Values 1 to 5
		// index PAR_TABLE, and anything else keeps 1:1.
		if (aspectRatioInfo == 15)
		{
			parWidth = br.getInt(8);
			parHeight = br.getInt(8);
		}
		else if (aspectRatioInfo >= 1 && aspectRatioInfo <= PAR_TABLE.length)
		{
			parWidth = PAR_TABLE[aspectRatioInfo - 1][0];
			parHeight = PAR_TABLE[aspectRatioInfo - 1][1];
		}
		if (br.getInt(1) == 1) // vol_control_parameters
		{
			br.skip(3); // chroma_format, low_delay
			// The VBV fields and their markers add up to 79 bits, skipped in one step.
			if (br.getInt(1) == 1) // vbv_parameters
				br.skip(79);
		}
		// 0 is rectangular. Other shapes still have their timing read, but the method returns
		// false before the size fields.
		int shape = br.getInt(2);
		if (shape == 3 && verid != 1)
			br.skip(4);
		br.skip(1); // marker
		int timeIncrementResolution = br.getInt(16);
		br.skip(1); // marker
		if (br.getInt(1) == 1) // fixed_vop_rate
		{
			int bits = 1;
			// bits becomes the smallest n of at least 1 with 2^n >= resolution; a resolution of
			// 30000 gives 15 bits.
			while ((1 << bits) < timeIncrementResolution)
				bits++;
			int fixedTimeIncrement = br.getInt(bits);
			// For example, resolution 30000 with increment 1001 gives 29.97 frames per second. An
			// increment of zero leaves frameRate at 0.
			if (fixedTimeIncrement > 0)
				info.frameRate = (double)timeIncrementResolution / (double)fixedTimeIncrement;
		}
		if (shape != 0)
			return false;
		br.skip(1); // marker
		info.frameWidth = br.getInt(13);
		br.skip(1); // marker
		info.frameHeight = br.getInt(13);
		// Integer division truncates: width 704 with aspect info 2 (12:11) gives 704 * 12 / 11 =
		// 768. A PAR height of zero keeps the frame width.
		info.displayWidth = parHeight > 0 ? (info.frameWidth * parWidth) / parHeight : info.frameWidth;
		info.displayHeight = info.frameHeight;
		return info.frameWidth > 0 && info.frameHeight > 0;
	}

	/**
	 * The configuration headers of a packet: the bytes from its first start code up to its first VOP,
	 * when they hold a video object layer header; else null.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return null;

		// len becomes the end of the range to copy: either the packet length or the offset of the
		// first VOP start code.
		int len = buffer.length;
		int start = -1;
		boolean volFound = false;
		// start is the first start code of any kind before the VOP, so a leading VOS or VO header
		// is copied too.
		for (int i = 0; i < len - 3; i++)
		{
			int code = startCodeAt(buffer, i, len);
			if (code < 0)
				continue;
			if (code == STARTCODE_VOP)
			{
				// Nothing from the VOP on is copied. A VOP before any layer header leaves volFound
				// false.
				len = i;
				break;
			}
			if (start < 0)
				start = i;
			if (code >= 0x20 && code <= 0x2F)
				volFound = true;
		}
		// Whenever volFound is true, start is set, because the layer header's own code sets it if
		// nothing earlier did.
		if (!volFound)
			return null;

		// For example, a VOS at 0, a layer header at 18 and a VOP at 40 give bytes 0 to 39, a
		// length of 40.
		byte[] codecBytes = new byte[len - start];
		System.arraycopy(buffer, start, codecBytes, 0, codecBytes.length);
		return codecBytes;
	}

	/**
	 * Sets the packet's frame type from the coding type of its VOP (I: key frame, P and S: inter frame, B: disposable
	 * inter frame). Returns false when the packet holds no VOP. The caller hands no extra packet list: a packet is not split.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, List<RTPPacket> extraPackets)
	{
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return false;

		// Only the first VOP counts; the bound leaves room for the byte after its start code.
		for (int i = 0; i < buffer.length - 4; i++)
		{
			if (startCodeAt(buffer, i, buffer.length) == STARTCODE_VOP)
			{
				// The top two bits of that byte are vop_coding_type: 0 is I, 1 is P, 2 is B and 3
				// is S.
				int codingType = (buffer[i + 4] >> 6) & 0x03;
				rtpPacket.setFrameType(codingType == 0 ? FLVUtils.FLV_KFRAME : (codingType == 2 ? FLVUtils.FLV_DFRAME : FLVUtils.FLV_PFRAME));
				return true;
			}
		}
		return false;
	}
}
