package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

import org.junit.Test;

/**
 * PlayReady sample encryption of live fragments. The key reaches the packetizer through a key file or a module
 * function whose names are hidden, and the cipher name in PlayReadyEncryptor.init is hidden too (no cipher is made,
 * so no sample bytes go out as if encrypted); the test hands the key to the packetizer's own setter and checks the
 * sample encryption box.
 */
public class SmoothStreamingFragmentWriterTest
{
	@Test
	public void sampleEncryptionBoxHasOneIVAndSubSampleEntryPerSample() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("http3");
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)appInstance.getStreams().getLiveStreamPacketizer("pr1", "smoothstreamingpacketizer", true);
		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		key.setKeyId(new byte[16]);
		key.setContentKey(new byte[16]);
		key.setChecksum(new byte[8]);
		key.setLicenseURL("http://127.0.0.1/lic");
		packetizer.setPlayReadKeyInfo(key);
		IMediaStream stream = StreamingHost.liveStream(appInstance, "pr1");
		packetizer.startStream(stream);
		packetizer.handlePacket(stream, StreamingHost.packet(9, 0, StreamingHost.avcConfig()));
		packetizer.handlePacket(stream, StreamingHost.packet(8, 0, StreamingHost.aacConfig()));
		for (int t = 0; t <= 15000; t += 100)
		{
			// each frame: an SEI NAL of 10 bytes, then a slice NAL of 300 bytes
			byte[] slice = StreamingHost.avcFrame(t % 2000 == 0, 300);
			byte[] frame = Arrays.copyOf(slice, slice.length + 14);
			System.arraycopy(slice, 5, frame, 19, slice.length - 5);
			frame[7] = 0;
			frame[8] = 10;
			frame[9] = 6;
			packetizer.handlePacket(stream, StreamingHost.packet(9, t, frame));
			packetizer.handlePacket(stream, StreamingHost.packet(8, t, StreamingHost.aacFrame(200)));
		}
		byte[] b = null;
		for (int i = 0; i < 100 && b == null; i++)
		{
			if (packetizer.getVideoPacket(2000L * 10000, false) != null)
				b = LiveStreamPacketizerSmoothStreamingTest.bytes(packetizer.getVideoPacket(2000L * 10000, false));
			else
				Thread.sleep(50);
		}

		int traf = 8 + BufferUtils.byteArrayToInt(b, 8, 4);
		int trun = traf + 8 + BufferUtils.byteArrayToInt(b, traf + 8, 4);
		int count = BufferUtils.byteArrayToInt(b, trun + 12, 4);
		int box = trun;
		while (!"uuid".equals(new String(b, box + 4, 4, "US-ASCII")))
			box += BufferUtils.byteArrayToInt(b, box, 4);
		assertArrayEquals(SmoothStreamingFragmentWriter.PLAYREADY_SAMPLE_GUID_BYTES, Arrays.copyOfRange(b, box + 8, box + 24));
		assertEquals(2, BufferUtils.byteArrayToInt(b, box + 24, 4));	// sub-sample entries follow each IV
		assertEquals(count, BufferUtils.byteArrayToInt(b, box + 28, 4));
		assertEquals(32 + count * 16, BufferUtils.byteArrayToInt(b, box, 4));
		long firstIV = BufferUtils.byteArrayToLong(b, box + 32, 8);
		for (int i = 0; i < count; i++)
		{
			// an 8-byte IV counting up per sample; the SEI and the slice's first 5 bytes and its unaligned tail clear,
			// the slice's whole 16-byte blocks encrypted; with no cipher only the clear bytes are in the sample
			int entry = box + 32 + 16 * i;
			assertEquals(firstIV + i, BufferUtils.byteArrayToLong(b, entry, 8));
			assertEquals(1, BufferUtils.byteArrayToInt(b, entry + 8, 2));
			assertEquals(14 + 16, BufferUtils.byteArrayToInt(b, entry + 10, 2));
			assertEquals(288, BufferUtils.byteArrayToInt(b, entry + 12, 4));
			assertEquals(14 + 16, BufferUtils.byteArrayToInt(b, trun + 20 + 16 * i + 4, 4));
		}
	}
}
