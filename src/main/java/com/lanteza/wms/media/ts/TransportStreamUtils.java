/*
 * Builds 188-byte MPEG transport stream packets in a caller-supplied array and maps numeric codec
 * ids to PMT stream_type values. Each fill method writes its header and table bytes starting at
 * offset, then pads the rest of the packet through fillBlock. The low four bits of the pid
 * argument go into the continuity-counter nibble of the fourth header byte, so callers pass a
 * running counter there. The PMT builders write the stream entries first, then patch
 * section_length and append a CRC32, so those steps must stay in that order.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
	/**
	 * Every packet is this long, and each fill method pads up to it, so out needs room for offset
	 * + 188 bytes.
	 */
	public static final int TS_PACKETLEN = 188;
	
	/**
	 * Both unknown values are 0, and the PMT builders treat a stream type of 0 as "no such stream"
	 * and leave its entry out.
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN  = 0x00;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN  = 0x00;
	public static final int STREAM_TYPE_VIDEO_MPEG1    = 0x01; 		// ISO/IEC 11172-2 Video
	public static final int STREAM_TYPE_VIDEO_MPEG2    = 0x02;      // ITU-T rec H.262 | ISO/IEC 13818-2 Video
	public static final int STREAM_TYPE_AUDIO_MPEG1    = 0x03;    	// ISO/IEC 11172-3 Audio
	public static final int STREAM_TYPE_AUDIO_MPEG2    = 0x04; 		// ISO/IEC 13818-3 Audio
	public static final int STREAM_TYPE_PRIVATE_SECTION = 0x05; 	// ITU-T rec H.222 ISO/IEC 13818-1 private sections
	public static final int STREAM_TYPE_PRIVATE_DATA   = 0x06;   	// ITU-T rec H.222 ISO/IEC 13818-1 PES Packets containing private data
	public static final int STREAM_TYPE_AUDIO_AAC      = 0x0F;      // AAC Audio ADTS
	public static final int STREAM_TYPE_VIDEO_MPEG4    = 0x10;    	// Video MPEG4
	public static final int STREAM_TYPE_VIDEO_H264     = 0x1B;    	// AVC video stream Rec. ITU-T H.264 | ISO/IEC 14496-10 Video
	
	public static final int STREAM_TYPE_AUDIO_AC3      = 0x81;      // Dolby Digital per ATSC A/52B, Audio
	public static final int STREAM_TYPE_AUDIO_DTS      = 0x8A;        	// DTS per ATSC
	
	/**
	 * Only codec id 7 maps, to H.264 (0x1B); any other id returns 0, so fillPMT writes no video
	 * entry and takes the PCR PID from audio.
	 */
	public static int videoCodecToStreamType(int codecId)
	{
		int streamType = STREAM_TYPE_VIDEO_UNKNOWN;
		
		switch(codecId)
		{
			case 7: // AVC
				streamType = STREAM_TYPE_VIDEO_H264;
				break;
		}
		
		return streamType;
	}

	/**
	 * Id 10 maps to AAC (0x0F) and id 2 to 0x04; any other id returns 0, and the PMT then carries
	 * no audio entry.
	 */
	public static int audioCodecToStreamType(int codecId)
	{
		int streamType = STREAM_TYPE_AUDIO_UNKNOWN;
		
		switch(codecId)
		{
			case 10: // AAC
				streamType = STREAM_TYPE_AUDIO_AAC;
				break;
			case 2: // MP3
				streamType = STREAM_TYPE_AUDIO_MPEG2;
				break;
		}
		
		return streamType;
	}

	
	/**
	 * Copies len bytes from the shared FILL array; FILL must be at least len long, or arraycopy
	 * throws IndexOutOfBoundsException.
	 */
	public static void fillBlock(byte[] data, int offset, int len)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, data, offset, len);
	}
	
	public static void fillPCR(byte[] out, int offset, long pid, boolean discardable, long pcr)
	{
		byte[] adaptoData = {};
		int p = 0;
		System.arraycopy(adaptoData, 0, out, offset+p, adaptoData.length);
		out[offset+p+3] &= 0xF0;
		out[offset+p+3] |= ((byte)(pid&0x0F));
		if (discardable) out[offset+p+5] |= 0x80;
		
		// Multiplying by 90 gives 90 kHz ticks per millisecond, and the shift by 7 puts the 33-bit
		// base at the top of the 40 bits that pcrBytes[3..7] supply; for pcr 1000: 90000 << 7 =
		// 0xAFC800.
		byte[] pcrBytes = BufferUtils.longToByteArray(pcr*90<<7);
		
		p = 6;
		// The top bit is the lowest base bit, and 0x7E sets the six reserved bits while leaving
		// the first extension bit zero; in the 1000 ms example this byte is 0x7E.
		out[offset+p+4] =((byte)((pcrBytes[7]&0x80)+0x7E));
		out[offset+p+3] =((byte)(pcrBytes[6]&0xFF));
		out[offset+p+2] =((byte)(pcrBytes[5]&0xFF));
		out[offset+p+1] =((byte)(pcrBytes[4]&0xFF));
		out[offset+p+0] =((byte)(pcrBytes[3]&0xFF));
		int filled = adaptoData.length;
		fillBlock(out, offset+filled, TS_PACKETLEN-filled);
	}

	/**
	 * Picks one of two hex-encoded packets by whether streamId is 0, copies it over offset
	 * (overwriting the sync byte written first), stamps the continuity nibble and pads.
	 */
	public static void fillPATWrong(byte[] out, int offset, long pid, int streamId, int streamType)
	{
		int p = 0;
		out[offset+p++] = 0x47;
	
		String sstr = null;
		if (streamId == 0)
		sstr = FileChunk.getChars(35*5,"");
		else
			sstr = FileChunk.getChars(51*37,"");
		// The decoded length decides where padding starts.
		byte[] dbp = BufferUtils.decodeHexString(sstr);
		System.arraycopy(dbp, 0, out, offset, dbp.length);
		out[offset+p+3] &= 0xF0;
		out[offset+p+3] |= ((byte)(pid&0x0F));
		int filled = dbp.length;
		fillBlock(out, offset+filled, TS_PACKETLEN-filled);
	}
	
	/**
	 * Copies one fixed hex-encoded packet, stamps the continuity nibble from pid and pads the
	 * remainder.
	 */
	public static void fillPAT(byte[] out, int offset, long pid)
	{
		int p = 0;
	
		String sstr = FileChunk.getChars(35-44,"");
		byte[] dbp = BufferUtils.decodeHexString(sstr);
		System.arraycopy(dbp, 0, out, offset, dbp.length);
		out[offset+p+3] &= 0xF0;
		out[offset+p+3] |= ((byte)(pid&0x0F));
		int filled = dbp.length;
		fillBlock(out, offset+filled, TS_PACKETLEN-filled);
	}

	/**
	 * Passes metadataPid -1, which fails the metadataPid > 0 test, so no metadata descriptor or
	 * entry is written.
	 */
	public static void fillPMT(byte[] out, int offset, long pid, int videoPid, int audioPid, int videoStreamType, int audioStreamType)
	{
		fillPMT(out,offset, pid, videoPid,audioPid,-1,videoStreamType,audioStreamType);
	}

	public static void fillPMT(byte[] out, int offset, long pid, int videoPid, int audioPid, int metadataPid, int videoStreamType, int audioStreamType)
	{
		int pmtPid = 0xFFF;
		int p = 0;
		out[offset+p++] = 0x47;
		// 1<<6 sets payload_unit_start_indicator and the top five PID bits follow: 0xFFF >> 8 =
		// 0x0F, so this byte is 0x4F.
		out[offset+p++] = (byte)((1<<6)+(0x1F&(pmtPid>>8))); 
		out[offset+p++] = (byte)(pmtPid&0xFF);
		// 0x10 marks payload only, with no adaptation field.
		out[offset+p++] = (byte)(0x10+(pid&0x0F));
		// A pointer field of 0 starts the section at the next byte, whose table_id is 0x02.
		out[offset+p++] = 0x00;
		out[offset+p++] = 0x02;
		// Only the low byte of section_length is patched later, so the section must stay under 256
		// bytes.
		out[offset+p++] = (byte)0xB0;
		out[offset+p++] = 0x00;
		// The length byte sits at index sectionLengthOffset - 1 (7), and the length counts bytes
		// from here on.
		int sectionLengthOffset = p;
		out[offset+p++] = 0x00;
		out[offset+p++] = 0x01;
		out[offset+p++] = (byte)0xC1;
		out[offset+p++] = 0x00;
		out[offset+p++] = 0x00;
		// The PCR PID is the video PID unless there is no video stream type.
		int pcrPid = videoPid;
		if (videoStreamType == 0)
			pcrPid = audioPid;
		// 7<<5 sets the three reserved bits, and pcrPid >> 8 supplies the top PID bits, which fit
		// only for PIDs below 0x2000.
		out[offset+p++] = (byte)((7<<5)+(pcrPid>>8));
		out[offset+p++] = (byte)(pcrPid&0xFF);
		out[offset+p++] = (byte)0xF0;
		
		// With metadata, program_info_length is 17: a 2-byte descriptor header declaring 15 bytes,
		// followed by those 15 bytes.
		if(metadataPid>0)
		{
			// length
			out[offset+p++] = 0x11;
			out[offset+p++] = 0x25;
			out[offset+p++] = 0x0F;
			out[offset+p++] = (byte)0xFF;
			out[offset+p++] = (byte)0xFF;
			out[offset+p++] = (byte)0x49;
			out[offset+p++] = (byte)0x44;
			out[offset+p++] = (byte)0x33;
			out[offset+p++] = (byte)0x20;
			out[offset+p++] = (byte)0xFF;
			out[offset+p++] =(byte)0x49;
			out[offset+p++] = (byte)0x44;
			out[offset+p++] = (byte)0x33;
			out[offset+p++] = (byte)0x20;
			
			out[offset+p++] = (byte)0x00;
			out[offset+p++] = (byte)0x1F;
			out[offset+p++] = (byte)0x00;
			out[offset+p++] = (byte)0x01;
			// The metadata entry has stream type 0x15 and ES_info_length 15, holding a 2-byte
			// descriptor header that declares 13 bytes.
			out[offset+p++] = (byte)0x15;
			out[offset+p++] = (byte)(0xE0+(metadataPid>>8));
			out[offset+p++] = (byte)(metadataPid&0xFF);
			out[offset+p++] = (byte)0xF0;

			out[offset+p++] = (byte)0x0F;
			out[offset+p++] = (byte)0x26;
			out[offset+p++] = (byte)0x0D;
			out[offset+p++] = (byte)0xFF;
			out[offset+p++] = (byte)0xFF;
			out[offset+p++] = (byte)0x49;
			out[offset+p++] = (byte)0x44;
			out[offset+p++] = (byte)0x33;
			out[offset+p++] = (byte)0x20;
			out[offset+p++] = (byte)0xFF;
			out[offset+p++] = (byte)0x49;
			out[offset+p++] = (byte)0x44;
			out[offset+p++] = (byte)0x33;
			out[offset+p++] = (byte)0x20;
			
			out[offset+p++] = (byte)0x00;
			out[offset+p++] = (byte)0x0F;		
		}
		else
			out[offset+p++] = 0x00;
		
		// Each entry is 5 bytes: stream type, reserved bits with the 13-bit PID, and
		// ES_info_length 0.
		if (videoStreamType!=0)
		{
			out[offset+p++] = (byte) videoStreamType;
			out[offset+p++] = (byte)((7<<5)+(videoPid>>8));
			out[offset+p++] = (byte)(videoPid&0xFF); 
			out[offset+p++] = (byte)0xF0;
			out[offset+p++] = 0x00;
		}
		if (audioStreamType!=0)
		{
			out[offset+p++] = (byte) audioStreamType;
			out[offset+p++] = (byte)((7<<5)+(audioPid>>8));
			out[offset+p++] = (byte)(audioPid&0xFF); 
			out[offset+p++] = (byte)0xF0;
			out[offset+p++] = 0x00;
		}

		// This counts from after the length byte through the 4 CRC bytes. With video and audio and
		// no metadata, p = 27, so the length is 27 - 8 + 4 = 23.
		int sectionLength = p - sectionLengthOffset + 4;

		
		// += adds to the 0x00 written earlier, so a sum over 255 would wrap within the byte.
		out[offset+sectionLengthOffset-1] += sectionLength;

		// The CRC starts at table_id (offset + 5) and covers sectionLength - 1 bytes, up to the
		// CRC itself: indexes 5..26 in the 23-byte example.
		int cksum = BufferUtils.doCRC32(0xFFFFFFFF, out, offset+5,sectionLength-1);
		// CRC
		for(int i=0; i<4; i++)
		{
			// The checksum is stored least significant byte first.
			out[offset+p++] = (byte)(cksum&0xFF);
			cksum = cksum>>8;
		}
		
		// In the 23-byte example, p is 31 after the CRC, leaving 157 padding bytes.
		fillBlock(out, offset+p, TS_PACKETLEN-p);
	}
	
	
	/**
	 * Same layout as fillPMT without metadata, with program_info_length always 0.
	 */
	public static void fillPMT2(byte[] out, int offset, long pid, int videoPid, int audioPid, int videoStreamType, int audioStreamType)
	{
		int pmtPid = 0xFFF;
		int p = 0;
		out[offset+p++] = 0x47;
		out[offset+p++] = (byte)((1<<6)+(0x1F&(pmtPid>>8))); 
		out[offset+p++] = (byte)(pmtPid&0xFF);
		out[offset+p++] = (byte)(0x10+(pid&0x0F));
		out[offset+p++] = 0x00;
		out[offset+p++] = 0x02;
		out[offset+p++] = (byte)0xB0;
		out[offset+p++] = 0x00;
		int sectionLengthOffset = p;
		out[offset+p++] = 0x00;
		out[offset+p++] = 0x01;
		out[offset+p++] = (byte)0xC1;
		out[offset+p++] = 0x00;
		out[offset+p++] = 0x00;
		int pcrPid = videoPid;
		if (videoStreamType == 0)
			pcrPid = audioPid;
		out[offset+p++] = (byte)((7<<5)+(pcrPid>>8));
		out[offset+p++] = (byte)(pcrPid&0xFF);
		out[offset+p++] = (byte)0xF0;
		out[offset+p++] = 0x00;
		if (videoStreamType!=0)
		{
			out[offset+p++] = (byte) videoStreamType;
			out[offset+p++] = (byte)((7<<5)+(videoPid>>8));
			out[offset+p++] = (byte)(videoPid&0xFF); 
			out[offset+p++] = (byte)0xF0;
			out[offset+p++] = 0x00;
		}
		if (audioStreamType!=0)
		{
			out[offset+p++] = (byte) audioStreamType;
			out[offset+p++] = (byte)((7<<5)+(audioPid>>8));
			out[offset+p++] = (byte)(audioPid&0xFF); 
			out[offset+p++] = (byte)0xF0;
			out[offset+p++] = 0x00;
		}

		int sectionLength = p - sectionLengthOffset + 4;

		
		out[offset+sectionLengthOffset-1] += sectionLength;

		int cksum = BufferUtils.doCRC32(0xFFFFFFFF, out, offset+5,sectionLength-1);
		// CRC
		for(int i=0; i<4; i++)
		{
			out[offset+p++] = (byte)(cksum&0xFF);
			cksum = cksum>>8;
		}
		
		fillBlock(out, offset+p, TS_PACKETLEN-p);
	}
	
}
