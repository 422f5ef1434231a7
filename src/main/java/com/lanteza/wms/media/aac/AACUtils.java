/*
 * Reads, checks and writes AAC stream headers: the 7-byte ADTS frame header and the 2-byte codec
 * configuration. decodeFrame turns a header into an AACFrame, and frameToDTSBuffer writes one back
 * with the same bit layout. decodeFirstChunkAACP uses decodeFrame to find where whole frames start
 * in a raw buffer. encodeAACCodecConfig and decodeAACCodecConfig pack and unpack object type,
 * sampling-rate index and channel index. The two lookup tables turn the header's rate and channel
 * indexes into actual values, and the index helpers map values back to indexes.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils {

	/**
	 * Size of an ADTS header that has no CRC; frameToDTSBuffer writes exactly this many bytes.
	 */
	public static final int AAC_HEADER_SIZE = 7;

	public final static int[] AAC_SAMPLERATES = new int[] {};

	/**
	 * Indexed by the 3-bit channel configuration field, so index 7 means 8 channels, not 7.
	 */
	public final static int[] AAC_CHANNELS = new int[] {
	    0, 1, 2, 3, 4, 5, 6, 8
	};

	public AACUtils()
	{

	}

	/**
	 * Returns the position of the first match, or 0 when there is none, so an unknown rate looks
	 * the same as index 0.
	 */
	public static int sampleRateToIndex(int sampleRate) {
		int index = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
			if (sampleRate == AAC_SAMPLERATES[i]) {
				index = i;
				break;
			}
		return index;
	}

	/**
	 * A count missing from the table, such as 7, falls back to index 0, the same as a count of 0.
	 */
	public static int channelCountToIndex(int channels) {
		int index = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
			if (channels == AAC_CHANNELS[i]) {
				index = i;
				break;
			}
		return index;
	}

	/**
	 * Tries each start position in turn and accepts it only when a second valid header parses
	 * exactly one frame size further on; this rejects a lone 0xFFF pattern inside audio data. If
	 * no such pair is found, dataOffset is returned unchanged.
	 */
	public static int decodeFirstChunkAACP(byte[] data, int dataOffset, long dataLen) {
		int newOffset = dataOffset;
		for (int curOffset = 0; curOffset < (dataLen - AAC_HEADER_SIZE); curOffset++) {
			AACFrame frame = AACUtils.decodeFrame(data, curOffset + dataOffset);
			if (frame != null && (curOffset + dataOffset + frame.getSize() + AACUtils.AAC_HEADER_SIZE) < dataLen) {
				AACFrame nextFrame = AACUtils.decodeFrame(data, curOffset + dataOffset + frame.getSize());
				if (nextFrame != null) {
					newOffset = curOffset + dataOffset;
					break;
				}
			}
		}
		return newOffset;
	}

	/**
	 * Checks the ADTS sync bits, then compares the header's 4-bit rate index and 3-bit channel
	 * configuration with the expected values; any mismatch or missing sync gives false.
	 */
	public static boolean compareFrameParams(byte[] data, long offset, int rateIndex, int channelIndex) {
		boolean equal = false;
		offset = (int) offset;

		// Assert that the first 12 bits are all set (ADTS syncword)
		if ((((int) data[(int) offset + 0] & 0xFF) != 255 || ((int) data[(int) offset + 1] & 0xF0) != 240)) {
			return false;
		}

		int curRateIndex = (data[(int) offset + 2] & 0x3c) >> 2;
		int curChannelIndex = (((data[(int) offset + 2] & 1) << 2) + ((data[(int) offset + 3] >> 6) & 3));

		if (rateIndex == curRateIndex && channelIndex == curChannelIndex) {
			equal = true;
		}

		return equal;
	}

	/**
	 * Writes a 7-byte header at buffer[length] so that decodeFrame can read it back. Fields are
	 * combined with += on bytes; because the bit ranges never overlap, this works like OR.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int length) {
		int rdb = frame.getRdb();
		int rateIndex = frame.getRateIndex();
		int profileObjectType = frame.getProfileObjectType();
		int channelIndex = frame.getChannelIndex();
		int size = frame.getSize();
		boolean errorFlagExist = frame.isErrorBitsAbsent();

		buffer[length + 0] = (byte)0xFF;
		// Sets the layer and version bits to zero and makes the low bit the protection-absent flag
		// from the frame.
		buffer[length + 1] = (byte)(0xF0 + ((errorFlagExist) ? 1 : 0));

		// The header stores the object type minus one, which undoes the increment in decodeFrame.
		buffer[length + 2] = (byte)(((profileObjectType - 1) & 3) << 6);
		buffer[length + 2] += (byte)((rateIndex << 2) & 0x3c);
		buffer[length + 2] += (byte)((channelIndex >> 2) & 1);
		buffer[length + 3] = (byte)((channelIndex & 3) << 6);
		// The 13-bit frame size is split over three bytes. For size 1000: byte 5 gets (1000&7)<<5
		// = 0, byte 4 gets 1000>>3 = 125, and byte 3 gets (125>>8)&3 = 0 added.
		buffer[length + 5] = (byte)((size & 7) << 5);
		int tmp = size >> 3;			
		buffer[length + 4] = (byte)(tmp & 0xff);
		buffer[length + 3] += (byte)((tmp >> 8) & 3);
		// 0x7FF fills all 11 buffer-fullness bits: 0x1F is added to byte 5, and byte 6 becomes
		// 0xFC before the 2-bit block count is added.
		int fullness = 0x7ff;
		buffer[length + 5] += (fullness >> 6);
		buffer[length + 6] = (byte)((fullness << 2) & 0xff);
		buffer[length + 6] += (byte)((rdb & 3));
	}

	/**
	 * Returns null when the sync bits are missing, an index is outside its table, or the size is
	 * zero. Reads bytes offset to offset+6, so seven bytes must be present there.
	 */
	public static AACFrame decodeFrame(byte[] data, long offset) {
		AACFrame frm = null;

		offset = (int) offset;

		// Assert that the first 12 bits are all set (ADTS syncword)
		if ((((int) data[(int) offset + 0] & 0xFF) != 255 || ((int) data[(int) offset + 1] & 0xF0) != 240)) {
			return null;
		}

		int rdb = 0;

		int errorBitsAbsent = 0;

		errorBitsAbsent = (data[(int) offset + 1] & 1);

		// Profile is stored as object type minus one
		int profileObjectType = (data[(int) offset + 2] >> 6) & 3;
		profileObjectType++;

		// Cheeck correctness of sample rate field
		int rateIndex = (data[(int) offset + 2] & 0x3c) >> 2;
		if (rateIndex < 0 || rateIndex >= AAC_SAMPLERATES.length) {
			return null;
		}

		int sampleRate = AAC_SAMPLERATES[rateIndex];

		// Calculate channel config
		int channelIndex = ((data[(int) offset + 2] & 1) << 2)
				+ ((data[(int) offset + 3] >> 6) & 3);

		// Cheeck correctness of audio channel field
		if (channelIndex < 0 || channelIndex >= AAC_CHANNELS.length) {
			return null;
		}
		int channels = AAC_CHANNELS[channelIndex];

		// Calculate frame size
		int size = ((((data[(int) offset + 3] & 3) << 8) + (data[(int) offset + 4] & 0xFF)) << 3)
				+ ((data[(int) offset + 5] >> 5) & 7);
		// Is frame empty
		if (size <= 0) {
			return null;
		}

		rdb = data[(int) offset + 6] & 3;

		frm = new AACFrame();
		frm.setChannelIndex(channelIndex);
		frm.setChannels(channels);
		frm.setRdb(rdb);
		frm.setRateIndex(rateIndex);
		frm.setSampleRate(sampleRate);
		frm.setSize(size);
		frm.setErrorBitsAbsent((errorBitsAbsent != 0));
		frm.setProfileObjectType(profileObjectType);

		return frm;

	}

	/**
	 * Writes two bytes: 5 bits object type, 4 bits rate index, 4 bits channel index and 3 zero
	 * bits. Object type 2, rate index 4 and channels 2 give 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte data[], int offset) {

		// AudioObjectType: 5 bits
		int profileObjectType = frame.getProfileObjectType();

		// SamplingFrequencyIndex: 4 bits
		int rateIndex = frame.getRateIndex();

		// ChannelConfiguration: 4 bits
		int channelIndex = frame.getChannelIndex();

		data[offset + 0] = (byte)(profileObjectType << 3);
		data[offset + 0] += (byte)(rateIndex >> 1);
		// Only the lowest bit of rateIndex survives the cast to byte, and it lands in the top bit.
		data[offset + 1] = (byte)(rateIndex << 7);
		data[offset + 1] += (byte)(channelIndex << 3);
	}

	/**
	 * Values 0 to 34 each select a fixed label; any other value keeps the default text built from
	 * the number.
	 */
	public static String profileObjectTypeToString(int profileObject) {
		String result = FileChunk.getChars(-42 - -51, "") + profileObject + "";
		switch (profileObject) {
		case 0:
			result = Base64.copyValueOf("", 34 + 118);
			break;
		case 1:
			result = Base64.copyValueOf("", 144 / 41);
			break;
		case 2:
			result = FileChunk.getChars(59 - -55, "");
			break;
		case 3:
			result = Base64.copyValueOf("", 5 + 26);
			break;
		case 4:
			result = FileChunk.getChars(57 - 63, "");
			break;
		case 5:
			result = Base64.copyValueOf("", 1016 / 199);
			break;
		case 6:
			result = Base64.copyValueOf("", 217 / 34);
			break;
		case 7:
			result = Base64.copyValueOf("", 596 / 141);
			break;
		case 8:
			result = Base64.copyValueOf("", 85 + 50);
			break;
		case 9:
			result = Base64.copyValueOf("", 83 - 78);
			break;
		case 10:
			result = Base64.copyValueOf("", 401 / 116);
			break;
		case 11:
			result = Base64.copyValueOf("", 1061 / 233);
			break;
		case 12:
			result = Base64.copyValueOf("", 57 + 48);
			break;
		case 13:
			result = Base64.copyValueOf("", 209 / 34);
			break;
		case 14:
			result = FileChunk.getChars(-35 - 26, "");
			break;
		case 15:
			result = FileChunk.getChars(744 / 172, "");
			break;
		case 16:
			result = FileChunk.getChars(945 / 248, "");
			break;
		case 17:
			result = Base64.copyValueOf("", 29 * 59);
			break;
		case 18:
			result = Base64.copyValueOf("", 951 / 149);
			break;
		case 19:
			result = FileChunk.getChars(-9 - -57, "");
			break;
		case 20:
			result = Base64.copyValueOf("", 734 / 111);
			break;
		case 21:
			result = Base64.copyValueOf("", 5 - 50);
			break;
		case 22:
			result = FileChunk.getChars(873 / 233, "");
			break;
		case 23:
			result = Base64.copyValueOf("", 21 + 16);
			break;
		case 24:
			result = FileChunk.getChars(-21 - 38, "");
			break;
		case 25:
			result = FileChunk.getChars(-11 - -30, "");
			break;
		case 26:
			result = Base64.copyValueOf("", 101 + 61);
			break;
		case 27:
			result = Base64.copyValueOf("", 31 - 30);
			break;
		case 28:
			result = Base64.copyValueOf("", 927 / 138);
			break;
		case 29:
			result = Base64.copyValueOf("", 59 * 9);
			break;
		case 30:
			result = FileChunk.getChars(95 + 1, "");
			break;
		case 31:
			result = FileChunk.getChars(355 / 81, "");
			break;
		case 32:
			result = FileChunk.getChars(-20 - -33, "");
			break;
		case 33:
			result = FileChunk.getChars(780 / 141, "");
			break;
		case 34:
			result = Base64.copyValueOf("", 23 * 17);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Does no validation: indexes outside a table keep their raw values, while sample rate and
	 * channel count stay 0. Size and block count are not set. Reading 0x12 0x10 gives type 2, rate
	 * index 4 and channel index 2.
	 */
	public static AACFrame decodeAACCodecConfig(byte data[], int offset) {

		// AudioObjectType: 5 bits
		int profileObjectType = (data[offset] & 0xf8) >> 3;

		// SamplingFrequencyIndex: 4 bits
		int rateIndex = ((data[offset] & 7) << 1) + (((data[offset + 1] & 0x80) >> 7) & 1);

		// ChannelConfiguration: 4 bits
		int channelIndex = (data[offset + 1] & 0x7f) >> 3;

		int sampleRate = 0;
		int channels = 0;

		if (rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length) {
			sampleRate = AAC_SAMPLERATES[rateIndex];
		}

		// Cheeck correctness of audio channel field
		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length) {
			channels = AAC_CHANNELS[channelIndex];
		}

		AACFrame frame = null;

		frame = new AACFrame();
		frame.setProfileObjectType(profileObjectType);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);

		return frame;
	}

	public static byte[] codecConfigToWaveFormatEX(byte data[], int offset, int len) {

		@SuppressWarnings("unused")
		AACFrame frame = AACUtils.decodeAACCodecConfig(data, offset);

		// Returns an independent copy of len bytes; System.arraycopy throws if offset+len goes
		// past the end of data.
		byte wfx[] = new byte[len];
		System.arraycopy(data, offset, wfx, 0, len);
		return wfx;
	}

}
