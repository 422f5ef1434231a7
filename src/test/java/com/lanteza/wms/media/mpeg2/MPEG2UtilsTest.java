/*
 * Builds an RTP packet from MPEG-2 start-code units and checks how MPEG2Utils.formatPacket groups
 * them into frames, with each frame's offset, length and key or predicted type.
 */
package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.*;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * MPEG-2 video access units split into frames, as RTPDePacketizerMPEGTS hands them on.
 */
public class MPEG2UtilsTest
{
	/**
	 * Bytes 0 to 2 form the 0, 0, 1 start-code prefix and byte 3 is the code. Byte 5 holds the
	 * picture coding type in bits 3 to 5, so 0x08 gives type 1 (intra) and 0x10 gives type 2
	 * (predicted).
	 */
	private static byte[] unit(int code, int typeByte, int len)
	{
		byte[] b = new byte[len];
		Arrays.fill(b, 4, len, (byte)0x55);
		b[2] = 1;
		b[3] = (byte)code;
		b[5] = (byte)typeByte;
		return b;
	}

	@Test
	public void sequenceHeaderStartsTheFrameItPrecedes()
	{
		RTPPacket packet = new RTPPacket();
		// A 12-byte 0xB3 sequence header is merged into the 16-byte picture after it, so each such
		// frame is 28 bytes long.
		packet.addFragment(new RTPPacketFragment(unit(0xB3, 0x55, 12)));
		packet.addFragment(new RTPPacketFragment(unit(0, 0x08, 16)));
		packet.addFragment(new RTPPacketFragment(unit(0xB3, 0x55, 12)));
		packet.addFragment(new RTPPacketFragment(unit(0, 0x10, 16)));
		packet.addFragment(new RTPPacketFragment(unit(0, 0x10, 16)));
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 0);
		assertEquals(3, frames.size());
		// Offsets add up as 0, 28, 56. The last picture has no sequence header before it, so it
		// stays 16 bytes.
		int[][] expected = {{0, 28, FLVUtils.FLV_KFRAME}, {28, 28, FLVUtils.FLV_PFRAME}, {56, 16, FLVUtils.FLV_PFRAME}};
		for (int i = 0; i < 3; i++)
		{
			RTPPacketFragment fragment = frames.get(i).getFragments().get(0);
			assertEquals(expected[i][0], fragment.getOffset());
			assertEquals(expected[i][1], fragment.getLen());
			assertEquals(expected[i][2], frames.get(i).getFrameType());
		}
	}
}
