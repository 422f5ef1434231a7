/*
 * Plays six MP3 frames through the MPEG-TS packetizer on a track from RTPTestHost. It then takes
 * the single interleaved RTP packet apart by hand. The TS packets are sliced out, and each audio
 * packet's PID, flags, continuity counter and PCR are read from their bit fields. The payloads of
 * the first PES are joined so its header, PTS and data can be compared with the first three
 * frames.
 */
package com.lanteza.wms.rtp.packetizer;

import static com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264Test.channel;
import static org.junit.Assert.*;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.rtp.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerMPEGTSTest
{
	// RFC 2250: RTP packets (payload type 98) of 7 TS packets each: PAT and PMT first, then each group
	// of 3 MP3 frames as one PES (stream 0xC0, length, PTS at 90 kHz) on PID 0x101, the start flag on its first packet
	// with a PCR set back by 750 ms (no video), the continuity counter counting on, the last packet padded by its
	// adaptation field. The PAT is a hidden hex string (TransportStreamUtils.fillPAT), so its packet
	// stays stuffing. The stream track is named as RTPStream.switchSetupToMPEGTS names it. The MPEG-TS depacketizer
	// stops at its empty stream-type tables (RTPDePacketizerMPEGTS.parsePMT finds no codec), so no round trip.
	@Test
	public void mpegtsAudioPESInRTP() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp3-rtp");
		RTPTrack track = RTPTestHost.playTrack(appInstance, "rtp3-ts", FileChunk.getChars(53 * 5, ""), 0, RTPPacketizerMPEGTS.class.getName());
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		AMFPacket[] frames = new AMFPacket[6];
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i++)
		{
			byte[] data = new byte[1 + 200];
			// The first byte is the tag header and is not sent; only the 200 bytes after it are,
			// which is why sent takes data from offset 1.
			data[0] = 0x2f;
			for (int j = 1; j < data.length; j++)
				data[j] = (byte)(j + i);
			frames[i] = new AMFPacket(8, 1, data.length);
			frames[i].setDataBuffer(data);
			// Timecodes run 1000, 1026, 1052, 1078, 1104 and 1130 ms; frames 0 to 2 form the first
			// PES and frames 3 to 5 the second.
			frames[i].setAbsTimecode(1000 + 26 * i);
			if (i < 3)
				sent.write(data, 1, 200);
		}
		packetizer.extractStreamInfo(track, frames[0], null);
		// Stream info is taken from the first frame before the timescale is read from the describe
		// info, and the track is bound only after both.
		track.setTimescale(packetizer.getDescribeInfo(track, null, null, null, 0, -1).getTimescale());
		track.setRTPWrapped(true);
		track.bind();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (AMFPacket frame : frames)
			packetizer.handleAMFPacket(out, null, track, frame, frame.getAbsTimecode());

		List<byte[]> rtp = channel(out.toByteArray(), 0);
		assertEquals(1, rtp.size());
		byte[] p = rtp.get(0);
		// A 12-byte RTP header plus seven 188-byte TS packets: 12 + 1316 = 1328 bytes.
		assertEquals(12 + 7 * 188, p.length);
		assertEquals(0x80, p[0] & 0xff);
		assertEquals(98, p[1] & 0xff);
		List<byte[]> ts = new ArrayList<byte[]>();
		for (int pos = 12; pos < p.length; pos += 188)
		{
			byte[] t = new byte[188];
			System.arraycopy(p, pos, t, 0, 188);
			assertTrue(pos == 12 || t[0] == 0x47);
			ts.add(t);
		}
		assertEquals(0x0fff, ((ts.get(1)[1] & 0x1f) << 8) | (ts.get(1)[2] & 0xff));

		ByteArrayOutputStream pes = new ByteArrayOutputStream();
		for (int i = 2; i < ts.size(); i++)
		{
			byte[] t = ts.get(i);
			assertEquals(0x101, ((t[1] & 0x1f) << 8) | (t[2] & 0xff));
			assertEquals(i == 2 || i == 6, (t[1] & 0x40) != 0);
			// Example: packet 2 carries counter 1 and packet 6 carries counter 5.
			assertEquals((i - 1) & 0x0f, t[3] & 0x0f);
			int start = 4;
			if ((t[3] & 0x20) != 0)
			{
				// Skips the adaptation field: its length byte plus that many bytes.
				start += 1 + (t[4] & 0xff);
				assertEquals(i == 2 || i == 6, (t[5] & 0x10) != 0);
				if ((t[5] & 0x10) != 0)
				{
					long pcr = ((t[6] & 0xffL) << 25) | ((t[7] & 0xff) << 17) | ((t[8] & 0xff) << 9) | ((t[9] & 0xff) << 1) | ((t[10] & 0x80) >> 7);
					// The PCR base is in 90 kHz units: (1000 - 750) * 90 = 22500 for packet 2, and
					// (1078 - 750) * 90 = 29520 for packet 6.
					assertEquals((frames[i == 2 ? 0 : 3].getAbsTimecode() - 750) * 90, pcr);
				}
			}
			// Packet 6 starts the second PES, so only packets 2 to 5 are joined.
			if (i < 6)
				pes.write(t, start, 188 - start);
		}
		byte[] b = pes.toByteArray();
		assertEquals(0x000001c0, ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff));
		// The PES length counts the bytes after the length field, so equality shows the PES ends
		// exactly at the end of packet 5.
		assertEquals(b.length - 6, ((b[4] & 0xff) << 8) | (b[5] & 0xff));
		assertEquals(5, b[8]);
		long pts = ((long)(b[9] & 0x0e) << 29) | ((b[10] & 0xff) << 22) | ((b[11] & 0xfe) << 14) | ((b[12] & 0xff) << 7) | ((b[13] & 0xfe) >> 1);
		assertEquals(0x21, b[9] & 0xf1);
		assertEquals(1000 * 90, pts);
		// 14 = 9 bytes of fixed PES header plus the 5-byte PTS; what follows must be the 600 bytes
		// recorded in sent.
		byte[] payload = new byte[b.length - 14];
		System.arraycopy(b, 14, payload, 0, payload.length);
		assertArrayEquals(sent.toByteArray(), payload);
	}
}
