/*
 * Converts H.264 data between the forms the streaming paths need. avcC records are split into SPS
 * and PPS arrays or built from them. Frames of 4-byte length-prefixed NAL units are scanned for
 * parameter sets and frame type, or rewritten as start-code delimited fragments, and mixed
 * start-code and length framing is normalised to 4-byte lengths. decodeAVCC chains breakApartAVCC
 * with the private SPS parser, which strips emulation-prevention bytes and reads Exp-Golomb
 * fields. All methods are static and keep no state.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.ByteArrayOutputStream;

/**
 * H.264 helpers: the avcC configuration record, the sequence parameter set, and NAL unit framing
 * (length-prefixed as in FLV and MP4, or start-code delimited as in Annex B).
 */
public class H264Utils
{
	/**
	 * NAL unit types, taken from the low five bits of a NAL header byte.
	 */
	private static final int NALTYPE_SLICE = 1;
	private static final int NALTYPE_IDR = 5;
	private static final int NALTYPE_SPS = 7;
	private static final int NALTYPE_PPS = 8;

	// sample aspect ratios of aspect_ratio_idc 1 to 16 (H.264 table E-1)
	private static final int[][] SAR_TABLE = {{1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return decodeAVCC(data, 0);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		// Only the first SPS is decoded. A malformed record gives null here, and so does any SPS
		// that fails to parse.
		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
		if (parts == null)
			return null;
		return decodeSPS(parts.sps);
	}

	/**
	 * Splits an avcC record (version, profile, compatibility, level, NAL length size, SPSs, PPSs) into its parameter sets.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		int end = offset + len;
		// Seven bytes is the least that holds the header, the SPS count and the start of a length.
		// configurationVersion must be 1.
		if (len < 7 || data[offset] != 1)
			return null;

		H264CodecConfigParts parts = new H264CodecConfigParts();
		// Skips the version, profile, compatibility, level and length-size bytes. Byte 5 carries
		// the SPS count in its low five bits, so 0xE1 gives 1.
		int pos = offset + 5;
		int count = data[pos++] & 0x1f;
		for (int i = 0; i < count; i++)
		{
			byte[] nal = readConfigNAL(data, pos, end);
			if (nal == null)
				return null;
			// Steps past the 2-byte length and the body. Any extra SPS is read only for its
			// length, and the first one found is kept.
			pos += 2 + nal.length;
			if (parts.sps == null)
				parts.sps = nal;
		}
		// A record with no SPS is rejected even if it is otherwise well formed.
		if (parts.sps == null)
			return null;

		// The PPS count byte may be missing at the end of the buffer. In that case no PPSs are
		// read and the parts are still returned.
		count = pos < end ? data[pos++] & 0xff : 0;
		for (int i = 0; i < count; i++)
		{
			byte[] nal = readConfigNAL(data, pos, end);
			// One truncated PPS invalidates the whole record, not just that entry.
			if (nal == null)
				return null;
			pos += 2 + nal.length;
			parts.ppss.add(nal);
		}
		return parts;
	}

	private static byte[] readConfigNAL(byte[] data, int pos, int end)
	{
		if (pos + 2 > end)
			return null;
		// The length has the layout writeConfigNAL writes. It returns null if the length field or
		// the body would run past end, and a zero length gives an empty array.
		int nalLen = BufferUtils.byteArrayToInt(data, pos, 2);
		if (pos + 2 + nalLen > end)
			return null;
		byte[] nal = new byte[nalLen];
		System.arraycopy(data, pos + 2, nal, 0, nalLen);
		return nal;
	}

	/**
	 * Builds an avcC record (4-byte NAL lengths) from an SPS and its PPSs.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		byte[] sps = codecConfigInfo.sps;
		// A missing SPS, or one shorter than the header plus three profile bytes, gives null.
		if (sps == null || sps.length < 4)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		// Copies profile_idc, the constraint flags and level_idc straight from SPS bytes 1 to 3.
		out.write(sps, 1, 3);
		// 0xff is six reserved one bits plus lengthSizeMinusOne 3, which means 4-byte NAL lengths.
		// 0xe1 is three reserved one bits plus an SPS count of 1.
		out.write(0xff);
		out.write(0xe1);
		writeConfigNAL(out, sps);
		// The PPS count is written as one byte, followed by each PPS in list order.
		out.write(codecConfigInfo.ppss.size());
		for (byte[] pps : codecConfigInfo.ppss)
			writeConfigNAL(out, pps);
		return out.toByteArray();
	}

	private static void writeConfigNAL(ByteArrayOutputStream out, byte[] nal)
	{
		// Writes a 16-bit big-endian length and then the NAL bytes, the layout readConfigNAL reads
		// back.
		out.write((nal.length >> 8) & 0xff);
		out.write(nal.length & 0xff);
		out.write(nal, 0, nal.length);
	}

	/**
	 * Picks the SPS and the PPSs out of a frame of length-prefixed (4-byte) NAL units; null unless both are there.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		int end = offset + len;
		int pos = offset;
		// A length is read only while more than its 4 bytes remain. A zero, negative or
		// overrunning length stops the scan, and whatever was found so far is kept.
		while (pos + 4 < end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			// The type comes from the first byte of the NAL unit itself, just after its length
			// field.
			int nalType = data[pos] & 0x1f;
			if (nalType == NALTYPE_SPS || nalType == NALTYPE_PPS)
			{
				byte[] nal = new byte[nalLen];
				System.arraycopy(data, pos, nal, 0, nalLen);
				// A later SPS replaces an earlier one, while every PPS is appended.
				if (nalType == NALTYPE_SPS)
					info.sps = nal;
				else
					info.ppss.add(nal);
			}
			pos += nalLen;
		}
		// For example, a frame holding an SPS but no PPS gives null.
		return (info.sps != null && info.ppss.size() > 0) ? info : null;
	}

	/**
	 * The FLV frame type of a frame of length-prefixed NAL units: 1 key frame (IDR slice), 2 inter frame,
	 * 3 disposable inter frame (slice not used for reference); -1 if it holds no slice.
	 */
	public static int extractFrameType(byte[] data, int offset, int len)
	{
		int end = offset + len;
		int pos = offset;
		while (pos + 4 < end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = data[pos] & 0x1f;
			// The first slice decides the result. An IDR slice gives 1 at once, even if parameter
			// sets or other NAL units come before it.
			if (nalType == NALTYPE_IDR)
				return 1;
			if (nalType == NALTYPE_SLICE)
				return ((data[pos] >> 5) & 0x03) == 0 ? 3 : 2;
			pos += nalLen;
		}
		return -1;
	}

	/**
	 * Rewrites a video packet whose NAL units are framed by a mix of start codes (00 00 01, 00 00 00 01) and
	 * nalLengthSize-byte lengths into 4-byte length-prefixed NAL units. The first offset bytes (the packet header)
	 * are kept as they are.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int nalLengthSize)
	{
		int end = offset + len;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		// The bytes before offset are copied unchanged. The buffer gets a little spare room
		// because 3-byte start codes grow into 4-byte lengths.
		out.write(data, 0, offset);

		int pos = offset;
		while (pos < end)
		{
			// A start code is tried first at each position. A 4-byte code 00 00 00 01 is detected
			// at its first zero, so the NAL unit before it does not keep a stray zero.
			int startCodeLen = startCodeLength(data, pos, end);
			int nalStart;
			int nalEnd;
			if (startCodeLen > 0)
			{
				nalStart = pos + startCodeLen;
				nalEnd = nalStart;
				// A start-code NAL unit runs to the next start code or to end.
				while (nalEnd < end && startCodeLength(data, nalEnd, end) == 0)
					nalEnd++;
			}
			else
			{
				// If fewer than nalLengthSize bytes remain and they are not a start code, they are
				// dropped.
				if (pos + nalLengthSize > end)
					break;
				nalStart = pos + nalLengthSize;
				// A length that runs past end is clipped to the bytes that remain. A zero length
				// still moves pos past the length field, so the loop always advances.
				nalEnd = Math.min(end, nalStart + BufferUtils.byteArrayToInt(data, pos, nalLengthSize));
			}
			int nalLen = nalEnd - nalStart;
			// For example, 00 00 00 01 65 AA BB 00 00 01 41 CC after the header becomes 00 00 00
			// 03 65 AA BB 00 00 00 02 41 CC.
			out.write((nalLen >> 24) & 0xff);
			out.write((nalLen >> 16) & 0xff);
			out.write((nalLen >> 8) & 0xff);
			out.write(nalLen & 0xff);
			out.write(data, nalStart, nalLen);
			pos = nalEnd;
		}
		return out.toByteArray();
	}

	private static int startCodeLength(byte[] data, int pos, int end)
	{
		// Returns 3 for 00 00 01, 4 for 00 00 00 01 and 0 otherwise, and never reads at or beyond
		// end.
		if (pos + 3 <= end && data[pos] == 0 && data[pos + 1] == 0)
		{
			if (data[pos + 2] == 1)
				return 3;
			if (pos + 4 <= end && data[pos + 2] == 0 && data[pos + 3] == 1)
				return 4;
		}
		return 0;
	}

	/**
	 * Turns a frame of length-prefixed NAL units into start-code delimited ones (Annex B); a key frame (frameType 1)
	 * gets the SPS and PPSs in front.
	 */
	public static RTPPacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts configParts)
	{
		byte[] startCode = {0, 0, 0, 1};
		RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
		// The parameter sets are put in front only for key frames and only when an SPS is known,
		// so the delimited key frame carries its own SPS and PPSs.
		if (frameType == FLVUtils.FLV_KFRAME && configParts != null && configParts.sps != null)
		{
			fragmentList.addPacketFragment(new RTPPacketFragment(startCode));
			fragmentList.addPacketFragment(new RTPPacketFragment(configParts.sps));
			for (byte[] pps : configParts.ppss)
			{
				fragmentList.addPacketFragment(new RTPPacketFragment(startCode));
				fragmentList.addPacketFragment(new RTPPacketFragment(pps));
			}
		}

		int end = offset + len;
		int pos = offset;
		// Framing follows the same rules as extractCodecConfigFromFrame. A bad length ends the
		// list, keeping the NAL units already added.
		while (pos + 4 < end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			fragmentList.addPacketFragment(new RTPPacketFragment(startCode));
			fragmentList.addPacketFragment(new RTPPacketFragment(data, pos, nalLen));
			pos += nalLen;
		}
		return fragmentList;
	}

	/**
	 * Smooth Streaming CodecPrivateData of H.264: the SPS and PPSs, each after a start code.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts configParts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] startCode = {0, 0, 0, 1};
		// configParts.sps must not be null. For example, a 10-byte SPS and one 4-byte PPS give 4 +
		// 10 + 4 + 4 = 22 bytes.
		out.write(startCode, 0, 4);
		out.write(configParts.sps, 0, configParts.sps.length);
		for (byte[] pps : configParts.ppss)
		{
			out.write(startCode, 0, 4);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Decodes a sequence parameter set NAL unit: profile, level, frame size (less cropping), display size
	 * (sample aspect ratio) and frame rate (VUI timing).
	 */
	private static H264CodecConfigInfo decodeSPS(byte[] sps)
	{
		try
		{
			// Parsing starts after the 1-byte NAL header. It works on bytes with the
			// emulation-prevention 03s removed, so bit positions match the syntax.
			byte[] rbsp = removeEmulationPrevention(sps, 1, sps.length - 1);
			BitReader br = new BitReader(rbsp);
			H264CodecConfigInfo info = new H264CodecConfigInfo();

			info.profileIDC = br.getInt(8);
			// Skips the constraint flags and reserved bits between profile_idc and level_idc.
			br.skip(8);
			info.levelIDC = br.getInt(8);
			readUE(br); // seq_parameter_set_id

			// For profiles whose SPS omits chroma_format_idc, the code assumes 4:2:0 (value 1).
			int chromaFormatIdc = 1;
			int separateColourPlane = 0;
			int profile = info.profileIDC;
			// Only these profile_idc values carry chroma format, bit depths and scaling matrices.
			// Every other profile goes straight to log2_max_frame_num.
			if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83 || profile == 86
				|| profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135)
			{
				chromaFormatIdc = readUE(br);
				if (chromaFormatIdc == 3)
					separateColourPlane = br.getInt(1);
				readUE(br); // bit_depth_luma_minus8
				readUE(br); // bit_depth_chroma_minus8
				br.skip(1); // qpprime_y_zero_transform_bypass_flag
				if (br.getInt(1) == 1) // seq_scaling_matrix_present_flag
				{
					// There are 12 lists only for 4:4:4. The first six are 4x4 lists of 16 values
					// and the rest are 8x8 lists of 64.
					int lists = chromaFormatIdc != 3 ? 8 : 12;
					for (int i = 0; i < lists; i++)
					{
						if (br.getInt(1) == 1)
							skipScalingList(br, i < 6 ? 16 : 64);
					}
				}
			}

			readUE(br); // log2_max_frame_num_minus4
			int picOrderCntType = readUE(br);
			// Type 2 has no extra fields, so it reads nothing here.
			if (picOrderCntType == 0)
				readUE(br); // log2_max_pic_order_cnt_lsb_minus4
			else if (picOrderCntType == 1)
			{
				br.skip(1); // delta_pic_order_always_zero_flag
				readSE(br); // offset_for_non_ref_pic
				readSE(br); // offset_for_top_to_bottom_field
				int cycle = readUE(br);
				for (int i = 0; i < cycle; i++)
					readSE(br); // offset_for_ref_frame
			}
			readUE(br); // max_num_ref_frames
			br.skip(1); // gaps_in_frame_num_value_allowed_flag

			int widthInMbs = readUE(br) + 1;
			int heightInMapUnits = readUE(br) + 1;
			int frameMbsOnly = br.getInt(1);
			if (frameMbsOnly == 0)
				br.skip(1); // mb_adaptive_frame_field_flag
			br.skip(1); // direct_8x8_inference_flag

			int cropLeft = 0;
			int cropRight = 0;
			int cropTop = 0;
			int cropBottom = 0;
			if (br.getInt(1) == 1)
			{
				cropLeft = readUE(br);
				cropRight = readUE(br);
				cropTop = readUE(br);
				cropBottom = readUE(br);
			}

			// crop units (7.4.2.1.1): chroma sub-sampling across, and field pairs down
			int chromaArrayType = separateColourPlane == 1 ? 0 : chromaFormatIdc;
			int cropUnitX = 1;
			// The vertical crop unit is 1 for frames and 2 for field coding.
			int cropUnitY = 2 - frameMbsOnly;
			if (chromaArrayType != 0)
			{
				cropUnitX = chromaArrayType == 3 ? 1 : 2;
				cropUnitY *= chromaArrayType == 1 ? 2 : 1;
			}
			// For example, 1920x1080 progressive 4:2:0 has 120 MBs across, which gives 1920. It
			// has 68 map units down, which gives 1088, less cropUnitY 2 times crop_bottom 4, which
			// gives 1080.
			info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
			// (2 - frameMbsOnly) doubles the height when frame_mbs_only is 0, because map units
			// then count field macroblock rows.
			info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
			info.displayWidth = info.width;
			info.displayHeight = info.height;

			if (br.getInt(1) == 1) // vui_parameters_present_flag
			{
				int sarWidth = 0;
				int sarHeight = 0;
				if (br.getInt(1) == 1) // aspect_ratio_info_present_flag
				{
					int aspectRatioIdc = br.getInt(8);
					// 255 (Extended_SAR) gives an explicit 16-bit width and height. An index of 0,
					// or one above the table, leaves the display size unchanged.
					if (aspectRatioIdc == 255)
					{
						sarWidth = br.getInt(16);
						sarHeight = br.getInt(16);
					}
					else if (aspectRatioIdc >= 1 && aspectRatioIdc <= SAR_TABLE.length)
					{
						sarWidth = SAR_TABLE[aspectRatioIdc - 1][0];
						sarHeight = SAR_TABLE[aspectRatioIdc - 1][1];
					}
				}
				if (sarWidth > 0 && sarHeight > 0)
					info.displayWidth = (info.width * sarWidth) / sarHeight;

				if (br.getInt(1) == 1) // overscan_info_present_flag
					br.skip(1);
				if (br.getInt(1) == 1) // video_signal_type_present_flag
				{
					br.skip(4);
					if (br.getInt(1) == 1) // colour_description_present_flag
						br.skip(24);
				}
				if (br.getInt(1) == 1) // chroma_loc_info_present_flag
				{
					readUE(br);
					readUE(br);
				}
				if (br.getInt(1) == 1) // timing_info_present_flag
				{
					// Both values are read as unsigned 32-bit numbers. The rate is time_scale / (2
					// x num_units_in_tick), so 60000 / (2 x 1001) gives about 29.97. A zero tick
					// count leaves frameRate at 0.
					long numUnitsInTick = br.getInt(32) & 0xffffffffL;
					long timeScale = br.getInt(32) & 0xffffffffL;
					if (numUnitsInTick > 0)
						info.frameRate = (double)timeScale / (double)(2 * numUnitsInTick);
				}
			}
			// VUI fields after the timing info are not read, since none of them feed what this
			// class reports.
			return info;
		}
		catch (Exception e)
		{
			// Any exception while reading is logged at debug level and ends in null.
			WMSLoggerFactory.getLogger(H264Utils.class).debug("H264Utils.decodeSPS: " + e.toString());
		}
		return null;
	}

	private static void skipScalingList(BitReader br, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			// Once a delta brings nextScale to 0, no more deltas are read for this list, which
			// keeps the bit position in step with the syntax.
			if (nextScale != 0)
				nextScale = (lastScale + readSE(br) + 256) % 256;
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	private static int readUE(BitReader br)
	{
		int leadingZeros = 0;
		while (br.getInt(1) == 0)
			leadingZeros++;
		// Decodes Exp-Golomb ue(v): n leading zeros, a 1, then n bits. For example, 00111 has 2
		// zeros and suffix 11 = 3, giving 3 + 3 = 6.
		return (1 << leadingZeros) - 1 + br.getInt(leadingZeros);
	}

	private static int readSE(BitReader br)
	{
		int value = readUE(br);
		// Maps the codes 1, 2, 3 and 4 to 1, -1, 2 and -2, and 0 stays 0.
		return (value & 1) == 1 ? (value + 1) / 2 : -(value / 2);
	}

	private static byte[] removeEmulationPrevention(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = data[i] & 0xff;
			// A 03 after two or more zeros is dropped, so 00 00 03 01 becomes 00 00 01. The zero
			// count then restarts from the next byte.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66:
				return "Baseline";
			case 77:
				return "Main";
			case 88:
				return "Extended";
			case 100:
				return "High";
			case 110:
				return "High 10";
			case 122:
				return "High 4:2:2";
			case 244:
				return "High 4:4:4";
		}
		// Profiles not listed are shown as their number.
		return Integer.toString(profileIDC);
	}

	public static String levelIDCToString(int levelIDC)
	{
		// For example, level 31 gives "3.1" and 40 gives "4.0".
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}
}
