/*
 * Encodes three pictures twice from the same H263Frame header and body bytes, once as a Sorenson
 * Spark frame and once as an H.263 picture. The Spark frames go through the packetizer, and the
 * four RTP packets are checked against the pictures. Those packets are then fed to a depacketizer
 * made by RTPDePacketizerFactory, and the single frame captured on the publish stream is checked.
 */
package com.lanteza.wms.rtp.packetizer;

import static com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264Test.channel;
import static org.junit.Assert.*;

import com.lanteza.util.BitWriter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.RTPTestHost;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerRFC2190H263Test
{
	// RFC 2429 play out: a Sorenson frame becomes an H.263 picture without the two zero bytes of its start code, in packets
	// of a 2-byte payload header (P set on the first) timed at 90 kHz, the marker on the last. The depacketizer puts the
	// zero bytes back, joins a picture's packets and hands it on when the next picture starts, dropping the first it sees.
	@Test
	public void h263RoundTrip() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp3-rtp");
		RTPTrack track = RTPTestHost.playTrack(appInstance, "rtp3-h263", "trackID=1", 9, RTPPacketizerRFC2190H263.class.getName());
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		track.setTimescale(packetizer.getDescribeInfo(track, null, null, null, 0, -1).getTimescale());

		H263Frame header = new H263Frame();
		header.width = 176;
		header.height = 144;
		header.qscale = 5;
		// The 2000-byte body needs two packets and the others one each, which gives the four
		// packets checked below.
		int[] bodySizes = {10, 2000, 10};
		List<byte[]> pictures = new ArrayList<byte[]>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int f = 0; f < bodySizes.length; f++)
		{
			// The Spark buffer holds one tag byte, the Spark header and the body; the picture
			// buffer holds the H.263 header and the same body, so only the headers differ.
			byte[] spark = new byte[1 + 6 + bodySizes[f]];
			byte[] picture = new byte[5 + bodySizes[f]];
			BitWriter sparkWriter = new BitWriter(spark);
			BitWriter pictureWriter = new BitWriter(picture);
			sparkWriter.putInt(8, 0x12);
			H263Utils.encodeSorensonSparkHeader(sparkWriter, header);
			H263Utils.encodeH263Header(pictureWriter, header);
			for (int i = 0; i < bodySizes[f]; i++)
			{
				sparkWriter.putInt(8, (i * 31 + f) & 0xff);
				pictureWriter.putInt(8, (i * 31 + f) & 0xff);
			}
			pictures.add(picture);
			AMFPacket packet = new AMFPacket(9, 1, spark.length);
			packet.setDataBuffer(spark);
			// Timecodes are 1000, 1040 and 1080 ms.
			packetizer.handleAMFPacket(out, null, track, packet, 1000 + 40 * f);
		}

		List<byte[]> rtp = channel(out.toByteArray(), 0);
		assertEquals(4, rtp.size());
		// Picture index of each RTP packet; picture 1 spans packets 1 and 2.
		int[] pictureOf = {0, 1, 1, 2};
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		for (int i = 0; i < rtp.size(); i++)
		{
			byte[] p = rtp.get(i);
			boolean first = i == 0 || pictureOf[i - 1] != pictureOf[i];
			// The marker is set only on the last packet of each picture: packets 0, 2 and 3.
			assertEquals(i == 2 || pictureOf[i] != 1, (p[1] & 0x80) != 0);
			// 90 kHz timestamp: 1000 ms gives 90000, and each 40 ms step adds 3600.
			assertEquals(90000 + 3600 * pictureOf[i], ((p[4] & 0xffL) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff));
			// Payload header byte 0 is 4 on a picture's first packet and 0 on a continuation; byte
			// 1 is always 0.
			assertEquals(first ? 4 : 0, p[12]);
			assertEquals(0, p[13]);
			// Picture 1's payloads after the 12-byte RTP header and the 2-byte payload header,
			// joined in order.
			if (pictureOf[i] == 1)
				second.write(p, 14, p.length - 14);
		}
		assertArrayEquals(pictures.get(1), second.toByteArray());

		RTPStream rtpStream = RTPTestHost.publish(appInstance, "rtp3-h263-pub");
		RTPTrack pubTrack = new RTPTrack("trackID=1");
		pubTrack.setStream(rtpStream);
		pubTrack.setTrackType(9);
		pubTrack.setTimescale(90000);
		// The depacketizer is looked up for the h263-1998 encoding name and is started on the
		// track before any packet is given to it.
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(appInstance.getVHost().getRTPContext(), new RTPDePacketizerItem("h263-1998", RTPDePacketizerRFC2190H263.class.getName()), appInstance);
		dePacketizer.startup(pubTrack);
		for (byte[] p : rtp)
			dePacketizer.handleRTPPacket(null, pubTrack, p, 0, p.length);
		List<AMFPacket> got = ((RTPTestHost.CaptureStream)rtpStream.getStream()).packets;
		// Only one frame comes out: the first picture is dropped, and the third waits for a next
		// picture that never comes.
		assertEquals(1, got.size());
		assertEquals(9, got.get(0).getType());
		// 40 ms matches picture 1's 3600 ticks past the first packet's timestamp, at 90 ticks per
		// ms.
		assertEquals(40, got.get(0).getAbsTimecode());
		byte[] data = got.get(0).getData();
		assertEquals(0x29, data[0]);
		assertEquals(0, data[1] | data[2]);
		// Skips the leading 0x29 byte and the two restored zero bytes, leaving the picture as
		// encoded above.
		byte[] rebuilt = new byte[data.length - 3];
		System.arraycopy(data, 3, rebuilt, 0, rebuilt.length);
		assertArrayEquals(pictures.get(1), rebuilt);
	}
}
