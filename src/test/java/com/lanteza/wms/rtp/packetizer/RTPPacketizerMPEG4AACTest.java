/*
 * Feeds nine AAC frames through the MPEG-4 generic packetizer on a play track, then splits the
 * interleaved output on channel 0. For each RTP packet it checks the marker, sequence, timestamp,
 * AU headers and size. It also checks that the payloads joined together equal the frame bytes
 * sent.
 */
package com.lanteza.wms.rtp.packetizer;

import static com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4LATMTest.audio;
import static com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264Test.channel;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.rtp.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerMPEG4AACTest
{
	// RFC 3640 (mpeg4-generic, AU-size 13 bits, AU-index 3): frames are grouped up to 4 a packet or until the next would pass
	// the packet size, each packet an AU-headers-length in bits and one 16-bit header (size << 3) an AU, marked and timed in
	// samples on the 1024-sample grid; a frame larger than a packet is split, each part with the whole AU's size, the marker
	// on the last. The clock rate is handed to getDescribeInfo, as from a config it reads 0 (AACUtils.AAC_SAMPLERATES is
	// empty). The AAC depacketizer reads its fmtp parameters under hidden names and stops there (RTPDePacketizerMPEG4AAC.handleRTPPacket).
	@Test
	public void aacAUHeadersGroupsAndFragments() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp3-rtp");
		RTPTrack track = RTPTestHost.playTrack(appInstance, "rtp3-aac", "trackID=1", 8, RTPPacketizerMPEG4AAC.class.getName());
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		// The timescale is taken from the describe info for 44100, so timestamps come out in
		// samples.
		track.setTimescale(packetizer.getDescribeInfo(track, null, null, null, 0, 44100).getTimescale());

		int[] sizes = {100, 100, 100, 100, 100, 700, 700, 3000, 100};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		for (int i = 0; i < sizes.length; i++)
		{
			// Frame i is timed at i × 1024 samples converted to ms; frame 4 comes to 92.9, which
			// rounds to 93. The 2 header bytes are left out of what sent collects.
			AMFPacket frame = audio(Math.round(i * 1024 * 1000 / 44100.0), 1, 2 + sizes[i]);
			sent.write(frame.getData(), 2, sizes[i]);
			packetizer.handleAMFPacket(out, null, track, frame, frame.getAbsTimecode());
		}
		packetizer.flushPackets(out, null, track);

		// Traced with a 1360-byte limit: four 100s fill a packet by count. 100 and 700 fit
		// together, but a further 700 does not; 700 and 3000 do not fit together either, and 3000
		// is split into three. Each timestamp is frame index × 1024, e.g. 6 × 1024 = 6144.
		int[][] auSizes = {{100, 100, 100, 100}, {100, 700}, {700}, {3000}, {3000}, {3000}, {100}};
		long[] timestamps = {0, 4096, 6144, 7168, 7168, 7168, 8192};
		boolean[] markers = {true, true, true, false, false, true, true};
		List<byte[]> rtp = channel(out.toByteArray(), 0);
		assertEquals(auSizes.length, rtp.size());
		ByteArrayOutputStream payloads = new ByteArrayOutputStream();
		for (int i = 0; i < rtp.size(); i++)
		{
			byte[] p = rtp.get(i);
			assertEquals(markers[i], (p[1] & 0x80) != 0);
			assertEquals(((rtp.get(0)[2] & 0xff) << 8 | (rtp.get(0)[3] & 0xff)) + i, (p[2] & 0xff) << 8 | (p[3] & 0xff));
			assertEquals(timestamps[i], ((p[4] & 0xffL) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff));
			// The AU-headers-length gives 16 bits per AU. Each header is the AU size shifted past
			// the 3-bit index, so a 100-byte AU reads 800.
			assertEquals(auSizes[i].length * 16, ((p[12] & 0xff) << 8) | (p[13] & 0xff));
			for (int j = 0; j < auSizes[i].length; j++)
				assertEquals(auSizes[i][j] << 3, ((p[14 + 2 * j] & 0xff) << 8) | (p[15 + 2 * j] & 0xff));
			int start = 14 + 2 * auSizes[i].length;
			assertTrue(p.length <= 12 + 1360);
			payloads.write(p, start, p.length - start);
		}
		assertArrayEquals(sent.toByteArray(), payloads.toByteArray());
	}
}
