/*
 * Feeds a byte array of MP3 frames to MediaReaderMP3 through its file stream and a scheduled
 * reader wrapper. It checks the duration, then the audio packets writePackets produces up to a
 * maximum timecode, first from the start and then from a set position.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.*;

import com.lanteza.io.BytesRandomAccessReader;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * MediaReaderMP3.init stops where RandomAccessReaderFactory gets the hidden reader class name; decodeID3V2Tags (ID3 tags and the
 * onMetaData list) and seek stop at the same call. The test reads the frames behind that point.
 */
public class MediaReaderMP3Test
{
	/** count MPEG-1 layer III frames, 128 kbps, 44.1 kHz, stereo: 417 bytes each */
	static byte[] frames(int count)
	{
		// 144 * 128000 / 44100 is about 417.96, so a frame without padding is 417 bytes. 0x90 sets
		// bitrate index 9 and sample-rate index 0 with no padding bit.
		byte[] data = new byte[417 * count];
		for (int i = 0; i < count; i++)
		{
			data[i * 417] = (byte)0xFF;
			data[i * 417 + 1] = (byte)0xFB;
			data[i * 417 + 2] = (byte)0x90;
			data[i * 417 + 3] = (byte)0x00;
		}
		return data;
	}

	@Test(timeout = 10000)
	public void readsFramesAsAudioPackets() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-mp3");
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("mp3", item);
		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "default");

		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "mp3");
		reader.init(appInstance, stream, "mp3", "", "song");
		// init leaves fileStream null, so the test sets the stream and reader itself.
		assertNull(reader.fileStream);

		reader.fileStream = new BytesRandomAccessReader(frames(40));
		reader.fileReader = new ScheduledRandomAccessReaderWrapper(stream, reader.fileStream, 1000, 500);
		reader.open("", "song");
		// 40 frames of 1152 samples at 44100 Hz is about 1044.9 ms, which rounds to 1045.
		assertEquals(1045, reader.getDuration());

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		// Each frame lasts about 26.12 ms. Frame 19 starts at about 496 ms and frame 20 at 522 ms;
		// frame 20 is the first past 500 and is still written, so 21 packets result.
		cursor.getWriteControl().setMaxTC(500);
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		long[] counters = new long[2];
		reader.writePackets(packets, cursor, cursor.getWriteControl(), results, counters, null);
		assertEquals(21, packets.size());
		// Each packet is one byte followed by the 417-byte frame. counters[0] totals the bytes and
		// counters[1] the packets.
		assertEquals(21 * (1 + 417), counters[0]);
		assertEquals(21, counters[1]);
		// Type 8 is the FLV audio type.
		assertEquals(8, packets.get(0).getType());
		assertEquals(1 + 417, packets.get(0).getSize());
		assertEquals(522, packets.get(20).getAbsTimecode());
		assertFalse(results.isHitEnd());

		// Byte 4170 and sample 11520 are the start of frame 10, at about 261 ms.
		reader.setStreamPosition(new MP3StreamPosition(417 * 10, 1152 * 10));
		cursor.getWriteControl().setMaxTC(5000);
		results = cursor.getWriteResults();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), results, new long[2], null);
		// The remaining 30 frames are written and the end of the data is reached.
		assertEquals(21 + 30, packets.size());
		assertEquals(261, packets.get(21).getAbsTimecode());
		assertTrue(results.isHitEnd());
	}
}
