/*
 * Helpers that scan MPEG-2 video data held in RTP packets for 00 00 01 start codes.
 * decodeConfigBytes parses a sequence header and its extension into an MPEG2CodecConfigInfo.
 * extractCodecBytes cuts the sequence header and its extension out of a packet and joins them into
 * a config buffer. The two formatPacket methods tag packets with an FLV frame type; the timecode
 * variant also splits a packet into one packet per picture and sets decode timecodes and
 * presentation offsets. debugPacket prints the start codes found and the packet's frame type.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils 
{
	/**
	 * Rows are {num, den} indexed by the 4-bit aspect code; every lookup checks the code against
	 * the table length first, so a code without a row leaves the aspect at 0.
	 */
	public final static int[][] ff_mpeg2_aspect = {};

	/**
	 * Indexed by the 4-bit aspect code; its 15 entries cover codes 0 to 14.
	 */
	public final static double[] ff_mpeg1_aspect = {
	    0.0,
	    1.0,
	    0.6735,
	    0.7031,  0.7615,
	    0.8055,  0.8437,
	    0.8935,  0.9157,
	    0.9815, 1.0255,
	    1.0695, 1.0950,
	    1.1575, 1.2015
	};

	/**
	 * Rows are {num, den} indexed by the 4-bit frame-rate code; the rate is num/den and the frame
	 * duration in milliseconds is den*1000/num.
	 */
	public final static int[][] ff_frame_rate_tab = {};

	/**
	 * Each 00 00 01 B3 found overwrites the fields, so the last sequence header in the range wins;
	 * with none found, all fields stay 0. Each header's bits are read from a copy of everything
	 * after its start code.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buffer,int offset,int length)
	{
		BitReader br = null;

		MPEG2CodecConfigInfo info = new MPEG2CodecConfigInfo();

		// Stopping at length-5 keeps i+3 inside the range and leaves at least two bytes after the
		// start code.
		for(int i=0;i<length-5;i++)
		{
			if (buffer[i+offset+0] == 0 && 		// search seq headers
				buffer[i+offset+1] == 0 && 
				buffer[i+offset+2] == 1 &&
				buffer[i+offset+3] == (byte)0xB3)	
			{
				int gopLen = length-i-4;
				if (gopLen <= 0)
					break;
				
				byte[] gopBuf = new byte[gopLen];
				System.arraycopy(buffer, i+4+offset, gopBuf, 0, gopBuf.length);
							
				br = new BitReader(gopBuf);

				// 12+12+4+4 bits make the first 32 bits; the 29 skipped below are 18 bit_rate, 1
				// marker and 10 vbv_buffer_size.
				info.frameWidth = br.getInt(12);						// 12
				info.frameHeight = br.getInt(12);						// 12
				info.aspect_ratio_info = br.getInt(4);					// 4
				if (info.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					info.aspect_num = ff_mpeg2_aspect[info.aspect_ratio_info][0];
					info.aspect_den = ff_mpeg2_aspect[info.aspect_ratio_info][1];
				}
				info.frame_rate_index = br.getInt(4);			// 4
				if (info.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[info.frame_rate_index][1] > 0)
					info.frameRate = (double)ff_frame_rate_tab[info.frame_rate_index][0]/(double)ff_frame_rate_tab[info.frame_rate_index][1];

				// bit_rate, marker_bit, vbv_buffer_size
				br.skip(29);									// 29

				// constrained_parameters_flag
				br.skip(1);										// 1

				int load_intra_quantiser_matrix = br.getInt(1);			// 1
				// A loaded matrix is 64 eight-bit values, which is the 16*32 = 512 bits skipped.
				if (load_intra_quantiser_matrix > 0)
					br.skip(16 * 32);

				int load_non_intra_quantiser_matrix = br.getInt(1);			// 1
				if (load_non_intra_quantiser_matrix > 0)
					br.skip(16 * 32);

				// end of sequence header
				if (br.remaining() <= 0)
					break;

				// The header ends byte-aligned at 64 bits, plus 512 per loaded matrix, so the next
				// 32 bits are where a following start code sits; only its lower 16 bits are
				// compared.
				br.getInt(16);

				// extension start code 0x000001B5
				if (br.getInt(16) == 0x01B5)
				{
					br.skip(4);									//  4 extension_start_code_identifier

					info.escx = br.getInt(1);			// 1 if (scalable)

					info.profile = br.getInt(3);			// 3
					info.level = br.getInt(4);				// 4
					info.progressive = br.getInt(1) > 0;	// 1
					br.skip(2);								// 2 chroma_format
					
					// Two extension bits sit above the 12-bit size: for example an extension of 1
					// with width 0x780 gives (1<<12)|0x780 = 0x1780.
					int horiz_size_ext = br.getInt(2);		// 2					
					if (horiz_size_ext > 0)
						info.frameWidth = (horiz_size_ext << 12) | info.frameWidth;

					int vert_size_ext = br.getInt(2);		// 2					
					if (vert_size_ext > 0)
						info.frameHeight = (vert_size_ext << 12) | info.frameHeight;
				}
			}
		}
		
		// Example: a height of 576 with an aspect pair of 16 and 9 gives a display width of
		// 576*16/9 = 1024.
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;

		if (info.aspect_num > 0 && info.aspect_den > 0)
				info.displayWidth = (info.displayHeight*info.aspect_num)/info.aspect_den;
		
		return info;	
	}

	/**
	 * Returns null when the packet has no 00 00 01 B3. Otherwise it returns the bytes of each
	 * sequence header, plus each extension that follows one, joined in packet order.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return null;

		boolean seqFound = false;
		boolean iFrameFound = false;
		int start = -1;
		List<RTPPacketFragment> fragList = new ArrayList<RTPPacketFragment>();
		int totalLen = 0;
		
		// Boundaries are the codes 0xB0-0xBF, picture 00, slice 01 and slice 0xAF (-81 as a byte).
		// Other slice codes are not boundaries, so their bytes stay in the unit before them.
		for(int i=0;i<len-5;i++)
		{
			if (buffer[i+0] == 0 && 
				   buffer[i+1] == 0 && 
				   buffer[i+2] == 1 && 
				   (   ((buffer[i+3] & 0xF0) == 0xB0)
				    || (buffer[i+3] == 0)
				    || (buffer[i+3] == 1)
				    || (buffer[i+3] == -81)
				   )
				)
			{

				// Each new boundary closes the unit that began at start, covering [start, i).
				if (start >= 0)
				{
					// 0xB3 seq start
					// 0000B501 sequence ext
					if (buffer[start+0] == 0 && buffer[start+1] == 0 && buffer[start+2] == 1 &&
						(buffer[start+3] == (byte)0xB3 || buffer[start+3] == (byte)0xB5))
					{
						if (buffer[start+3] == (byte)0xB3)
							seqFound = true;

						// an extension is only kept when it directly follows a sequence header
						if (buffer[start+3] == (byte)0xB3 || iFrameFound)
						{
							fragList.add(new RTPPacketFragment(buffer,start,i-start));

							totalLen += (i-start);
						}

						// Set even after an extension is kept, so a second extension in a row is
						// dropped, and cleared by any other unit.
						iFrameFound = (buffer[start+3] == (byte)0xB3);
					}
					else
						iFrameFound = false;
				}

				start = i;
			}
		}
		
		// The last unit runs to the end of the packet.
		if (start >= 0)
		{
			if (buffer[start+0] == 0 && buffer[start+1] == 0 && buffer[start+2] == 1)
			{
				if (buffer[start+3] == (byte)0xB3 || buffer[start+3] == (byte)0xB5)
				{
					if (buffer[start+3] == (byte)0xB3)
						seqFound = true;

					if (buffer[start+3] == (byte)0xB3 || iFrameFound)
					{
						fragList.add(new RTPPacketFragment(buffer,start,len-start));
						totalLen += (len-start);
					}
				}
			}
		}

		byte[] codecBuf = null;
		
		if (seqFound && fragList.size() >= 1)
		{
			codecBuf = new byte[totalLen];

			int bufOffset = 0;
			for(RTPPacketFragment frag : fragList)
			{
				System.arraycopy(frag.getBuffer(), frag.getOffset(), codecBuf, bufOffset, frag.getLen());
				bufOffset += frag.getLen();
			}
		}

		return codecBuf;
	}

	
	static long lastTimecode = -1;
	
	/**
	 * Prints the packet timecode and offset, then each labelled four-byte start code with its byte
	 * position. A frame-type text is spliced in at the end, taken from the last picture header in
	 * the packet.
	 */
	public static void debugPacket(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return;

		// Keys are the four bytes read by byteArrayToLong at each position, so only those eight
		// start codes get a label.
		Map<Long,String> idMap = new HashMap<Long,String>();
		idMap.put(new Long(0x1B7L), 			FileChunk.getChars(19 * 33, ""));
		idMap.put(new Long(0x1B3L), 			FileChunk.getChars(69 + 3, ""));
		idMap.put(new Long(0x1B8L), 			Base64.copyValueOf("", 13 * 23));
		idMap.put(new Long(0x100L), 			FileChunk.getChars(-64 - -51, ""));
		idMap.put(new Long(0x101L), 			Base64.copyValueOf("", 526 / 146));
		idMap.put(new Long(0x1AFL), 			Base64.copyValueOf("", 31 * 55));
		idMap.put(new Long(0x1B5L), 			Base64.copyValueOf("", 59 * 17));
		idMap.put(new Long(0x1B2L), 			FileChunk.getChars(47 * 13, ""));

		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(20 - -21, "")+rtpPacket.getTimecode()+FileChunk.getChars(13 * 31, "")+rtpPacket.getTimeoffset()+FileChunk.getChars(-16 + 119, ""));

		int frameType = FLVUtils.FLV_PFRAME;
		
		for(int i=0;i<len-3;i++)
		{
			long sig = BufferUtils.byteArrayToLong(buffer, i, 4);
			String id = idMap.get(new Long(sig));
						
			if (id != null)
				sb.append(id+Base64.copyValueOf("", 668 / 205)+i+"\n");

			if (buffer[i+0] == 0 && 
				   buffer[i+1] == 0 && 
				   buffer[i+2] == 1)
			{
				if (buffer[i+3] == 0)
				{
					// Skips the 10-bit temporal_reference and reads the 3-bit picture_coding_type:
					// 1 becomes a key frame, 3 or 4 a DFRAME, and anything else leaves the
					// previous value.
					BitReader br = new BitReader(buffer, i+4, buffer.length-(i+4));
					br.skip(10);								// temporal_reference
					int pctype = br.getInt(3);
					
					switch(pctype)
					{
						case 1:
							frameType = FLVUtils.FLV_KFRAME;
							break;
						case 4:
						case 3:
							frameType = FLVUtils.FLV_DFRAME;
							break;
					}
				}
			}
		}

		sb.append(Base64.copyValueOf("", 245 / 48));

		String str = sb.toString();
		// The placeholder is replaced only after the loop, because frameType is final only once
		// every picture header has been seen.
		str = str.replace(FileChunk.getChars(905 / 254, ""), FLVUtils.frameTypeToString(frameType));
		System.out.println(str);
	}

	/**
	 * Splits the packet into one RTPPacket per picture header, each starting at the sequence
	 * header before it if there is one. Returns an empty list when no picture is found, and the
	 * original packet alone when there is one.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket,long curTimecode)
	{
		List<RTPPacket> rtpList = new ArrayList<RTPPacket>();

		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return rtpList;
				
		int frameRate = 0;
		int frameDuration = 0;
		int curFrameType = 2;
		int seqNum = 0;
		int startGroup = 0;

		int foundSTC = -1;
		
		// Any 00 00 01 covers three bytes that are all 0 or 1, so stepping by 3 always lands on
		// one of them. For a code at 10, i=12 fails at j=0 and 1, matches at j=2, and moves i back
		// to 10.
		for(int i=0;i<len-3;i+=3)
		{
			// seq: B3
			// group: B8
			// frame: 00
			// slice: 01-AF
			if ((buffer[i] & 0xFF) > 1)
				continue;
			
			boolean bFound = false;

			// step back to the start of a possible 000001 start code
			for(int j=0;j<=2;j++)
			{
				if (i < j)
					break;
				
				if (buffer[i-j+0] == 0 && buffer[i-j+1] == 0 && buffer[i-j+2] == 1)
				{
					bFound = true;
					i -= j;
					break;
				}
			}
			
			if (!bFound)
				continue;
						
			if (buffer[i+0] == 0 && buffer[i+1] == 0 && buffer[i+2] == 1 && buffer[i+3] == (byte)0xB3)
			{
				if ((len-i) >= 8)
				{
					// The low nibble of byte i+7 is header bits 28-31, after 24 size bits and 4
					// aspect bits, so it indexes the frame-rate table.
					int aspect_ratio_info = buffer[i+7] & 0xF;
					if (aspect_ratio_info < ff_frame_rate_tab.length)
					{
						frameRate = ff_frame_rate_tab[aspect_ratio_info][0];
						frameDuration = ff_frame_rate_tab[aspect_ratio_info][1];
					}
				}
				
				// Recorded so the next picture's group starts at this header and the header
				// travels with its picture.
				foundSTC = i;
			}				

			if (buffer[i+0] == 0 && buffer[i+1] == 0 && buffer[i+2] == 1 && buffer[i+3] == 0)
			{
				int newFrameType = FLVUtils.FLV_PFRAME;
				if ((len-i) >= 6)
				{
					// Byte i+5 holds header bits 8-15, and the coding type is bits 10-12; for
					// example 0x08 >> 3 & 7 = 1, which is a key frame.
					int pctype = buffer[i+5] >> 3 & 7;
					
					switch(pctype)
					{
						case 1:
							newFrameType = FLVUtils.FLV_KFRAME;
							break;
						case 3:
						case 4:
							newFrameType = FLVUtils.FLV_DFRAME;
							break;
					}
				}

				seqNum++;
				
				// The second and later pictures close the previous group at the pending sequence
				// header, or at this picture if there is none.
				if (seqNum > 1)
				{
					RTPPacket fragRtpPacket = rtpPacket.clone();
					
					fragRtpPacket.setFrameType(curFrameType);
					fragRtpPacket.clearFragments();
					fragRtpPacket.addFragment(new RTPPacketFragment(buffer,startGroup,(foundSTC >= 0 ? foundSTC : i)-startGroup));
					rtpList.add(fragRtpPacket);
				}
				
				curFrameType = newFrameType;
				startGroup = (foundSTC >= 0 ? foundSTC : i);
				foundSTC = -1;
			}
			
		}
		
		if (seqNum == 1)
		{
			rtpPacket.setFrameType(curFrameType);
			rtpPacket.clearFragments();
			rtpPacket.addFragment(new RTPPacketFragment(buffer,0,len));
			rtpList.add(rtpPacket);
		}
		else if (seqNum > 1)
		{
			RTPPacket fragRtpPacket = rtpPacket.clone();

			fragRtpPacket.setFrameType(curFrameType);
			fragRtpPacket.clearFragments();
			fragRtpPacket.addFragment(new RTPPacketFragment(buffer,startGroup,len-startGroup));
			rtpList.add(fragRtpPacket);
			
			// assume 25 fps
			if (frameRate <= 0 || frameDuration <= 0)
			{
				frameRate = 25;
				frameDuration = 1;
			}
			
			int repeat = 0;
			
			// Index 0 keeps the original timecode. Walking backward, repeat counts the DFRAMEs
			// that follow each other picture. At 25 fps, P at 1 then B at 2 and 3 gives P a decode
			// time of 40 and a presentation time of (1+3)*40 = 160, so its offset is 120; the B
			// frames get offset 0.
			for(int i=rtpList.size()-1;i>=1;i--)
			{
				RTPPacket fragPkt = rtpList.get(i);
				int ft = fragPkt.getFrameType();
				long presentationTimecode = curTimecode + i*frameDuration*1000/frameRate;
				long newTimecode = presentationTimecode;

				if (ft == FLVUtils.FLV_DFRAME)
				{
					repeat++;
				}
				else
				{
					// delay the presentation of this frame past the preceding run of B frames
					presentationTimecode = curTimecode + (i+(repeat > 0 ? repeat+1 : 0))*frameDuration*1000/frameRate;
					repeat = 0;
				}

				fragPkt.setTimecodeMillis(newTimecode);
				fragPkt.setTimeoffset((presentationTimecode - newTimecode));
			}	
		}

		return rtpList;
	}
	
	/**
	 * Uses only the first picture header's coding type, defaulting to P. The packet is kept whole
	 * as one fragment, and the method returns false only when the packet has no array.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket,byte[] txBuffer)
	{
		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return false;

		int frameType = FLVUtils.FLV_PFRAME;
		for(int i=0;i<len-5;i++)
		{
			// seq: B3
			// group: B8
			// frame: 00
			// slice: 01-AF
			if (buffer[i+0] == 0 && buffer[i+1] == 0 && buffer[i+2] == 1 && buffer[i+3] == 0)
			{
				int pctype = 0;
				if ((len-i) >= 6)
					pctype = buffer[i+5] >> 3 & 7;
				
				switch(pctype)
				{
					case 1:
						frameType = FLVUtils.FLV_KFRAME;
						break;
					case 3:
					case 4:
						frameType = FLVUtils.FLV_DFRAME;
						break;
				}

				break;
			}
		}

		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new RTPPacketFragment(buffer,0,len));

		return true;
	}	
}
