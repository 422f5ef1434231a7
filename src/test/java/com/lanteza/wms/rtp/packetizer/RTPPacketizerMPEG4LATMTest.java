package com.lanteza.wms.rtp.packetizer;

import static com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264Test.channel;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.rtp.RTPTestHost;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerMPEG4LATMTest
{
	static AMFPacket audio(long timecode, int second, int size)
	{
		byte[] data = new byte[size];
		data[0] = (byte)0xaf;
		data[1] = (byte)second;
		for (int i = 2; i < size; i++)
			data[i] = (byte)(i * 7 + size);
		AMFPacket packet = new AMFPacket(8, 1, size);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// RFC 3016: each AAC frame goes out as one marked packet, its PayloadLengthInfo a run of 0xff bytes and the remainder
	// (0 after a multiple of 255), its timestamp in samples continuous while the frame times agree within 1 ms and reset
	// on a jump; the LATM depacketizer (default StreamMuxConfig: the track's config name is hidden) sends the default's
	// codec config (AAC LC, index 5, stereo) first and then rebuilds the frames
	@Test
	public void latmRoundTrip() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp3-rtp");
		RTPTrack track = RTPTestHost.playTrack(appInstance, "rtp3-latm", "trackID=1", 8, RTPPacketizerMPEG4LATM.class.getName());
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		AMFPacket config = audio(0, 0, 4);
		config.getData()[2] = 0x12;
		config.getData()[3] = 0x10;
		// RTPStream.describe passes -1 and the rate read from the config is 0 (AACUtils.AAC_SAMPLERATES is empty): the
		// packetizer then sends nothing. Behind that point the clock rate is handed in.
		track.setTimescale(packetizer.getDescribeInfo(track, null, null, config, 0, 44100).getTimescale());

		AMFPacket[] frames = {audio(0, 1, 2 + 100), audio(23, 1, 2 + 255), audio(46, 1, 2 + 300), audio(70, 1, 2 + 600), audio(93, 1, 2 + 1530), audio(1000, 1, 2 + 50)};
		long[] timestamps = {0, 1024, 2048, 3072, 4096, 44100};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, config, 0);
		for (AMFPacket frame : frames)
			packetizer.handleAMFPacket(out, null, track, frame, frame.getAbsTimecode());
		List<byte[]> rtp = channel(out.toByteArray(), 0);
		assertEquals(frames.length, rtp.size());
		int[][] lengthInfo = {{100}, {0xff, 0}, {0xff, 45}, {0xff, 0xff, 90}, {0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0}, {50}};
		for (int i = 0; i < rtp.size(); i++)
		{
			byte[] p = rtp.get(i);
			assertEquals(0x80 | 96, p[1] & 0xff);
			assertEquals(timestamps[i], ((p[4] & 0xffL) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff));
			for (int j = 0; j < lengthInfo[i].length; j++)
				assertEquals(lengthInfo[i][j], p[12 + j] & 0xff);
			assertEquals(frames[i].getSize() - 2, p.length - 12 - lengthInfo[i].length);
		}

		RTPStream rtpStream = RTPTestHost.publish(appInstance, "rtp3-latm-pub");
		RTPTrack pubTrack = new RTPTrack("trackID=1");
		pubTrack.setStream(rtpStream);
		pubTrack.setTrackType(8);
		pubTrack.setTimescale(44100);
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(appInstance.getVHost().getRTPContext(), new RTPDePacketizerItem("mp4a-latm", RTPDePacketizerMPEG4LATM.class.getName()), appInstance);
		dePacketizer.startup(pubTrack);
		for (byte[] p : rtp)
			dePacketizer.handleRTPPacket(null, pubTrack, p, 0, p.length);
		List<AMFPacket> got = ((RTPTestHost.CaptureStream)rtpStream.getStream()).packets;
		assertEquals(frames.length + 1, got.size());
		assertArrayEquals(new byte[] {(byte)0xaf, 0, 0x12, (byte)0x90}, got.get(0).getData());
		for (int i = 0; i < frames.length; i++)
		{
			assertArrayEquals(frames[i].getData(), got.get(i + 1).getData());
			assertEquals(timestamps[i] * 1000 / 44100, got.get(i + 1).getAbsTimecode());
		}
	}
}
