/*
 * One instance is a stateful muxer. The per-PID continuity counters, the SPS/PPS lists, the NAL
 * length size and the AAC config all persist across calls and chunks. getTSHeader should run
 * before audioPacketsToTS, since it decides whether audio packets carry the PCR. The AVC sequence
 * header must reach videoCodecConfigIngest before key frames, or they get no SPS/PPS. Every TS
 * output is a whole number of 188-byte packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * MPEG-2 transport stream muxer for the chunks of HLS-style streaming: PAT and PMT, H.264 video (AVCC packets
 * turned into Annex B with access unit delimiters and SPS/PPS before key frames) and AAC (ADTS) or MP3 audio
 * in PES packets with PTS/DTS, ID3 timed metadata, and 188-byte TS packets with per-PID continuity counters
 * and a PCR on key frames. Packed audio (AAC or MP3 without TS) gets the ID3 timestamp tag instead.
 */
public class CupertinoTSPacketizer
{
	/**
	 * Every packet is a 4-byte header followed by 184 bytes of adaptation field and payload.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int PID_PAT = 0x0000;
	/**
	 * Announced in the PAT that writePAT builds; the PMT packet itself comes from fillPMT.
	 */
	public static final int PID_PMT = 0x0FFF;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;

	/**
	 * PES stream ids: video, audio, and private stream 1 for ID3 metadata.
	 */
	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	// ID3 PRIV owner that HLS packed audio uses for the 33-bit MPEG-2 timestamp of its first sample
	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	/**
	 * The start code goes before every NAL unit. NAL_AUD is an access unit delimiter NAL unit
	 * (type 9) that opens every video frame.
	 */
	private static final byte[] START_CODE = {0x00, 0x00, 0x00, 0x01};
	private static final byte[] NAL_AUD = {0x09, (byte)0xF0};

	/**
	 * 4-bit continuity counters, one per PID, kept across calls so each PID counts 0 to 15 and
	 * wraps.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccData = 0;

	/**
	 * Set by getTSHeader. When false, the first TS packet of each audio PES carries the PCR, which
	 * otherwise rides on video key frames.
	 */
	private boolean hasVideo = true;

	/**
	 * Replaced as a whole by each AVC sequence header and written before every key frame.
	 */
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Byte count of each AVCC NAL length prefix, 1 to 4, read from the sequence header.
	 */
	private int nalLengthSize = 4;
	private boolean forceH264BaselineProfile = false;

	/**
	 * AAC profile, sampling index and channel config for ADTS headers. They stay -1 until a
	 * sequence header or codec info supplies them, and AAC frames before that are dropped.
	 */
	private int aacObjectType = -1;
	private int aacSampleRateIndex = -1;
	private int aacChannels = -1;
	/**
	 * Positive values replace the object type in ADTS headers.
	 */
	private int forceAACProfile = -1;

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/**
	 * PAT and PMT for the given FLV video and audio codec ids, with the ID3 metadata stream.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		// A video stream type of 0 means no video, which moves the PCR onto audio packets. The PAT
		// counter advances inside writePAT and the PMT counter here, once per call.
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		hasVideo = videoStreamType != 0;

		byte[] header = new byte[2 * TS_PACKETLEN];
		writePAT(header, 0);
		TransportStreamUtils.fillPMT(header, TS_PACKETLEN, ccPMT, PID_VIDEO, PID_AUDIO, PID_DATA, videoStreamType, audioStreamType);
		ccPMT = (ccPMT + 1) & 0x0F;
		return header;
	}

	/**
	 * Builds a fixed PAT with program 1 pointing at PID_PMT. Section length 13 is 5 bytes of table
	 * fields, 4 bytes of program entry and 4 of CRC, and the rest of the packet is padded with
	 * 0xFF.
	 */
	private void writePAT(byte[] out, int offset)
	{
		int p = offset;
		out[p++] = 0x47;
		out[p++] = 0x40;
		out[p++] = 0x00;
		// Payload unit start (0x40 in byte 1) and payload only (0x10), with the PAT continuity
		// counter.
		out[p++] = (byte)(0x10 | ccPAT);
		ccPAT = (ccPAT + 1) & 0x0F;
		out[p++] = 0x00;						// pointer field
		int sectionStart = p;
		out[p++] = 0x00;						// table id
		out[p++] = (byte)0xB0;					// section syntax, section length 13
		out[p++] = 0x0D;
		out[p++] = 0x00;						// transport stream id
		out[p++] = 0x01;
		out[p++] = (byte)0xC1;					// version 0, current
		out[p++] = 0x00;						// section number
		out[p++] = 0x00;						// last section number
		out[p++] = 0x00;						// program number 1
		out[p++] = 0x01;
		out[p++] = (byte)(0xE0 | (PID_PMT >> 8));
		out[p++] = (byte)(PID_PMT & 0xFF);
		// The CRC covers the section from the table id to the end of the program entry.
		int crc = BufferUtils.doCRC32(0xFFFFFFFF, out, sectionStart, p - sectionStart);
		for (int i = 0; i < 4; i++)
		{
			out[p++] = (byte)(crc & 0xFF);
			crc = crc >> 8;
		}
		while (p < offset + TS_PACKETLEN)
			out[p++] = (byte)0xFF;
	}

	/**
	 * Reads SPS, PPS and the NAL length size from an AVC sequence header packet.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size < 11 || data[1] != 0)
			return;

		List<byte[]> newSps = new ArrayList<byte[]>();
		List<byte[]> newPps = new ArrayList<byte[]>();
		int p = 5;
		nalLengthSize = (data[p + 4] & 0x03) + 1;
		int spsCount = data[p + 5] & 0x1F;
		p += 6;
		for (int i = 0; i < spsCount && p + 2 <= size; i++)
		{
			int len = BufferUtils.byteArrayToInt(data, p, 2);
			p += 2;
			byte[] sps = new byte[len];
			System.arraycopy(data, p, sps, 0, len);
			// sps[0] is the NAL header, so sps[1] is profile_idc and sps[2] holds the constraint
			// flags.
			if (forceH264BaselineProfile && len > 2)
			{
				sps[1] = 66;					// profile_idc baseline
				sps[2] |= 0x40;					// constraint_set1_flag
			}
			newSps.add(sps);
			p += len;
		}
		// The PPS count is read only if bytes remain. Both loops stop early when a length field
		// would start past size.
		int ppsCount = p < size ? data[p++] & 0xFF : 0;
		for (int i = 0; i < ppsCount && p + 2 <= size; i++)
		{
			int len = BufferUtils.byteArrayToInt(data, p, 2);
			p += 2;
			byte[] pps = new byte[len];
			System.arraycopy(data, p, pps, 0, len);
			newPps.add(pps);
			p += len;
		}
		// Both lists are swapped only after parsing, so they always change together.
		spsList = newSps;
		ppsList = newPps;
	}

	/**
	 * One H.264 frame as TS packets: access unit delimiter, SPS/PPS before key frames, then the frame's NAL
	 * units, in one PES with PTS (decode time plus composition offset) and DTS.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		AMFPacket packet = packetHolder.getPacket();
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size < 5 || data[1] != 1)
			return null;

		boolean isKey = packetHolder.isKey();
		// Composition time is a signed 24-bit value in bytes 2 to 4. Example: 0xFFFFFF
		// sign-extends to -1, giving pts = dts - 90.
		int cts = BufferUtils.byteArrayToInt(data, 2, 3);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		es.write(START_CODE, 0, 4);
		es.write(NAL_AUD, 0, NAL_AUD.length);
		if (isKey)
		{
			for (byte[] sps : spsList)
			{
				es.write(START_CODE, 0, 4);
				es.write(sps, 0, sps.length);
			}
			for (byte[] pps : ppsList)
			{
				es.write(START_CODE, 0, 4);
				es.write(pps, 0, pps.length);
			}
		}

		// NAL units start after the 5-byte FLV header. A zero length, or one running past size,
		// ends the loop. Delimiters already in the frame (type 9) are dropped because one was
		// written first.
		int p = 5;
		while (p + nalLengthSize <= size)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, p, nalLengthSize);
			p += nalLengthSize;
			if (nalLen <= 0 || p + nalLen > size)
				break;
			int nalType = data[p] & 0x1F;
			if (nalType != 9)
			{
				es.write(START_CODE, 0, 4);
				es.write(data, p, nalLen);
			}
			p += nalLen;
		}

		// Times are in 90 kHz units: a cts of 40 with dts 900000 gives pts 903600.
		long dts = packetHolder.getTimecode90();
		long pts = dts + cts * 90L;
		byte[] pes = buildPES(STREAMID_VIDEO, es.toByteArray(), pts, dts, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + pes.length / 184 * 4 + TS_PACKETLEN);
		// Key frames get the PCR, equal to dts, and the random access flag in their first TS
		// packet.
		ccVideo = writeTSPackets(out, PID_VIDEO, ccVideo, pes, isKey, dts, isKey);
		return out.toByteArray();
	}

	/**
	 * A group of AAC or MP3 packets as one PES in TS packets.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		byte[] es = audioPacketsToES(holders);
		if (es == null || es.length == 0)
			return null;

		long pts = holders.get(0).getTimecode90();
		byte[] pes = buildPES(STREAMID_AUDIO, es, pts, -1, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + pes.length / 184 * 4 + TS_PACKETLEN);
		ccAudio = writeTSPackets(out, PID_AUDIO, ccAudio, pes, !hasVideo, pts, false);
		return out.toByteArray();
	}

	/**
	 * A group of AAC packets as ADTS frames (packed audio).
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		return audioPacketsToES(holders);
	}

	/**
	 * A group of MP3 packets as raw MP3 frames (packed audio).
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		return audioPacketsToES(holders);
	}

	private byte[] audioPacketsToES(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getData() == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			// The FLV audio codec is the top nibble of byte 0. Codec 10 is AAC and gets an ADTS
			// header per raw frame, while other codecs have their 1-byte header stripped and the
			// rest copied. AAC sequence headers (byte 1 = 0) only update the config.
			int codec = (data[0] >> 4) & 0x0F;
			if (codec == 10)
			{
				if (data[1] == 0)
				{
					aacConfigIngest(data, 2, size - 2);
					continue;
				}
				// If no sequence header has been seen, the config falls back to the holder's codec
				// info. If it is still unknown, the frame is skipped.
				if (aacObjectType < 0)
					aacConfigFromCodecInfo(holder.getCodecInfo());
				if (aacObjectType < 0)
					continue;
				int rawLen = size - 2;
				es.write(buildADTSHeader(rawLen), 0, 7);
				es.write(data, 2, rawLen);
			}
			else
				es.write(data, 1, size - 1);
		}
		return es.toByteArray();
	}

	/**
	 * Parses an AudioSpecificConfig: 5 bits object type, 4 bits sampling index, 4 bits channel
	 * config. Example: bytes 0x12 0x10 give type 2, index 4 and 2 channels.
	 */
	private void aacConfigIngest(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;
		aacObjectType = (data[offset] >> 3) & 0x1F;
		aacSampleRateIndex = ((data[offset] & 0x07) << 1) | ((data[offset + 1] >> 7) & 0x01);
		aacChannels = (data[offset + 1] >> 3) & 0x0F;
	}

	/**
	 * Sets all three values only when the sample rate is in the ADTS frequency table, whose
	 * position is the sampling index; 44100, for example, gives index 4. Otherwise nothing
	 * changes.
	 */
	private void aacConfigFromCodecInfo(IMediaCodecInfo codecInfo)
	{
		if (!(codecInfo instanceof MediaCodecInfoAudio))
			return;
		MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)codecInfo;
		int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
		for (int i = 0; i < rates.length; i++)
		{
			if (rates[i] == audioInfo.getAudioSampleFrequency())
			{
				aacSampleRateIndex = i;
				aacObjectType = audioInfo.getAudioObjectType();
				aacChannels = audioInfo.getAudioChannels();
				break;
			}
		}
	}

	/**
	 * Writes a 7-byte ADTS header without CRC; frameLen counts the header. Example: rawLen 371
	 * gives frameLen 378, so h[4] = 47 and h[5] = 0x5F. The 0x1F and 0xFC bits set buffer fullness
	 * to 0x7FF with one raw block.
	 */
	private byte[] buildADTSHeader(int rawLen)
	{
		int profile = forceAACProfile > 0 ? forceAACProfile : aacObjectType;
		// ADTS carries profiles 1-4 only; HE-AAC (SBR/PS) streams are signalled as LC
		if (profile < 1 || profile > 4)
			profile = 2;
		int frameLen = rawLen + 7;
		byte[] h = new byte[7];
		h[0] = (byte)0xFF;
		h[1] = (byte)0xF1;
		h[2] = (byte)(((profile - 1) << 6) | ((aacSampleRateIndex & 0x0F) << 2) | ((aacChannels >> 2) & 0x01));
		h[3] = (byte)(((aacChannels & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		h[4] = (byte)((frameLen >> 3) & 0xFF);
		h[5] = (byte)(((frameLen & 0x07) << 5) | 0x1F);
		h[6] = (byte)0xFC;
		return h;
	}

	/**
	 * Timed ID3 metadata as a PES on the metadata PID.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		// The metadata PES carries a PTS only and never a PCR. Returns null when the tag
		// serializes to nothing.
		byte[] tag = id3Frames.serialize();
		if (tag == null || tag.length == 0)
			return null;
		byte[] pes = buildPES(STREAMID_PRIVATE1, tag, timecode90, -1, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + TS_PACKETLEN);
		ccData = writeTSPackets(out, PID_DATA, ccData, pes, false, 0, false);
		return out.toByteArray();
	}

	/**
	 * Timed ID3 metadata in packed AAC audio: the ID3 tag itself.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Frames.serialize();
	}

	/**
	 * Timed ID3 metadata in packed MP3 audio: the ID3 tag itself.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Frames.serialize();
	}

	/**
	 * The ID3 tag that starts a packed audio chunk: a PRIV frame with the 33-bit timestamp of its first sample.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		// Tag size: the 44-byte owner, a 0 separator and 8 timestamp bytes make a 53-byte frame
		// body, a 63-byte tag body and 73 bytes in all. The timestamp keeps only 33 bits.
		byte[] owner = ID3_TIMESTAMP_OWNER.getBytes(StandardCharsets.ISO_8859_1);
		int frameBodyLen = owner.length + 1 + 8;
		int tagBodyLen = 10 + frameBodyLen;
		byte[] tag = new byte[10 + tagBodyLen];
		int p = 0;
		tag[p++] = 'I';
		tag[p++] = 'D';
		tag[p++] = '3';
		tag[p++] = 0x04;						// version 2.4
		tag[p++] = 0x00;
		tag[p++] = 0x00;						// flags
		p = writeSyncSafe(tag, p, tagBodyLen);
		tag[p++] = 'P';
		tag[p++] = 'R';
		tag[p++] = 'I';
		tag[p++] = 'V';
		p = writeSyncSafe(tag, p, frameBodyLen);
		tag[p++] = 0x00;						// frame flags
		tag[p++] = 0x00;
		System.arraycopy(owner, 0, tag, p, owner.length);
		p += owner.length;
		tag[p++] = 0x00;
		BufferUtils.longToByteArray(timecode90 & 0x1FFFFFFFFL, tag, p, 8);
		return tag;
	}

	/**
	 * Sync-safe integer with 7 bits per byte and the high bit clear. Examples: 63 is 00 00 00 3F
	 * and 200 is 00 00 01 48.
	 */
	private static int writeSyncSafe(byte[] buf, int p, int value)
	{
		buf[p++] = (byte)((value >> 21) & 0x7F);
		buf[p++] = (byte)((value >> 14) & 0x7F);
		buf[p++] = (byte)((value >> 7) & 0x7F);
		buf[p++] = (byte)(value & 0x7F);
		return p;
	}

	/**
	 * A PES packet; video PES packets may leave their length open (0).
	 */
	private static byte[] buildPES(int streamId, byte[] payload, long pts, long dts, boolean isVideo)
	{
		boolean hasDts = dts >= 0 && dts != pts;
		int headerDataLen = hasDts ? 10 : 5;
		int pesLen = 3 + headerDataLen + payload.length;
		if (isVideo || pesLen > 0xFFFF)
			pesLen = 0;

		byte[] pes = new byte[9 + headerDataLen + payload.length];
		int p = 0;
		pes[p++] = 0x00;
		pes[p++] = 0x00;
		pes[p++] = 0x01;
		pes[p++] = (byte)streamId;
		pes[p++] = (byte)(pesLen >> 8);
		pes[p++] = (byte)pesLen;
		pes[p++] = (byte)0x84;					// data alignment
		pes[p++] = (byte)(hasDts ? 0xC0 : 0x80);
		pes[p++] = (byte)headerDataLen;
		p = writeTimestamp(pes, p, hasDts ? 0x03 : 0x02, pts);
		if (hasDts)
			p = writeTimestamp(pes, p, 0x01, dts);
		System.arraycopy(payload, 0, pes, p, payload.length);
		return pes;
	}

	/**
	 * Packs a 33-bit time into 5 bytes with marker bits. Prefix 2 means PTS only, 3 means a PTS
	 * followed by a DTS, and 1 marks that DTS. Example: a lone PTS of 90000 is 21 00 05 BF 21.
	 */
	private static int writeTimestamp(byte[] buf, int p, int prefix, long ts)
	{
		ts &= 0x1FFFFFFFFL;
		buf[p++] = (byte)((prefix << 4) | (((ts >> 30) & 0x07) << 1) | 0x01);
		buf[p++] = (byte)((ts >> 22) & 0xFF);
		buf[p++] = (byte)((((ts >> 15) & 0x7F) << 1) | 0x01);
		buf[p++] = (byte)((ts >> 7) & 0xFF);
		buf[p++] = (byte)(((ts & 0x7F) << 1) | 0x01);
		return p;
	}

	/**
	 * Splits a PES into TS packets on pid, the first one with the PCR and random access flag when asked,
	 * the last one padded by adaptation field stuffing. Returns the next continuity counter.
	 */
	private static int writeTSPackets(ByteArrayOutputStream out, int pid, int cc, byte[] pes, boolean writePCR, long pcr90, boolean randomAccess)
	{
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			byte[] pkt = new byte[TS_PACKETLEN];
			boolean pcr = first && writePCR;
			boolean rai = first && randomAccess;
			int afTotal = pcr ? 8 : (rai ? 2 : 0);
			int payload = Math.min(184 - afTotal, pes.length - pos);
			if (afTotal + payload < 184)
				afTotal = 184 - payload;

			int p = 0;
			pkt[p++] = 0x47;
			pkt[p++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			pkt[p++] = (byte)(pid & 0xFF);
			// 0x30 means adaptation field plus payload and 0x10 payload only; the counter advances
			// once per packet.
			pkt[p++] = (byte)((afTotal > 0 ? 0x30 : 0x10) | (cc & 0x0F));
			cc = (cc + 1) & 0x0F;
			if (afTotal > 0)
			{
				// afTotal 1 is a single zero length byte with no flags, used when 183 payload
				// bytes remain.
				pkt[p++] = (byte)(afTotal - 1);
				if (afTotal > 1)
				{
					pkt[p++] = (byte)((rai ? 0x40 : 0x00) | (pcr ? 0x10 : 0x00));
					if (pcr)
					{
						// The 33-bit PCR base is followed by 6 reserved bits and a zero 9-bit
						// extension.
						long base = pcr90 & 0x1FFFFFFFFL;
						pkt[p++] = (byte)(base >> 25);
						pkt[p++] = (byte)(base >> 17);
						pkt[p++] = (byte)(base >> 9);
						pkt[p++] = (byte)(base >> 1);
						pkt[p++] = (byte)(((base & 0x01) << 7) | 0x7E);
						pkt[p++] = 0x00;
					}
					while (p < 4 + afTotal)
						pkt[p++] = (byte)0xFF;
				}
			}
			System.arraycopy(pes, pos, pkt, p, payload);
			pos += payload;
			out.write(pkt, 0, TS_PACKETLEN);
			first = false;
		}
		return cc;
	}
}
