/*
 * Gets an MP4 writer from the vhost's writer list and checks that writePackets takes the audio
 * packet and its timecode out of the lists it is given. It then drives QTWriterContext's video
 * track directly, checking the sample bytes written and the STTS, STSS, STSZ and STSC tables. A
 * last test checks that a table keeps its rows when writing a full block to a read-only temp file
 * throws.
 */
package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackSTTS;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * MediaWriterH264.writePacketsInternal stops at hidden strings: its index file is the output path plus a hidden suffix (so the old
 * file is deleted as a stale index before it can be versioned or appended to), and both files open with a hidden mode.
 * The sample tables that the QTWriter classes keep for the moov atom are driven behind that point.
 */
public class MediaWriterH264Test
{
	static List<ByteBuffer> mp3Packet()
	{
		List<ByteBuffer> packets = new ArrayList<ByteBuffer>();
		// A one-byte FLV audio header, 0x2F (format 2, MP3, in the high nibble), followed by an
		// MP3 frame header.
		packets.add(ByteBuffer.wrap(new byte[] {0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0, 0, 0}));
		return packets;
	}

	static List<Long> timecodes(long... tc)
	{
		List<Long> list = new ArrayList<Long>();
		for (long t : tc)
			list.add(t);
		return list;
	}

	@Test(timeout = 10000)
	public void writerFromTheVHostListTakesTheRecordedPackets() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-writer");
		File dir = Files.createTempDirectory("writer").toFile();
		appInstance.setStreamStorageDir(dir.getAbsolutePath());
		appInstance.getVHost().getMediaWriters().getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", MediaWriterH264.class.getName()));
		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "record");
		stream.setName("rec");
		stream.setExt("mp4");

		IMediaWriter writer = MediaWriterFactory.getInstance(appInstance.getVHost().getMediaWriters(), "mp4", stream);
		assertTrue(writer instanceof MediaWriterH264);
		writer.setVersionFile(true);
		List<ByteBuffer> audio = mp3Packet();
		List<Long> audioTimecodes = timecodes(0);
		writer.writePackets(audio, new ArrayList(), new ArrayList(), audioTimecodes, new ArrayList(), new ArrayList(), new ArrayList(), true, false);
		// The writer empties the packet and timecode lists it is passed.
		assertTrue(audio.isEmpty());
		assertTrue(audioTimecodes.isEmpty());
	}

	@Test
	public void trackTablesDescribeTheWrittenSamples() throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		QTWriterContextTrack video = context.getVideoTrack();
		// With a timescale of 1000, millisToTimecode gives ticks equal to milliseconds.
		video.setTimescale(1000);
		File file = Files.createTempFile("track", ".mp4").toFile();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		long[] times = {0, 20, 40, 70};
		for (int i = 0; i < times.length; i++)
			video.addPacket(out, new byte[] {9, (byte)i, 7, 7}, 1, 2 + i % 2, i % 3 == 0, video.millisToTimecode(times[i]));
		context.flush(out);
		out.close();
		// Packet i = {9, i, 7, 7}: i = 0 writes {0, 7} and i = 1 writes {1, 7, 7}, and so on.
		assertArrayEquals(new byte[] {0, 7, 1, 7, 7, 2, 7, 3, 7, 7}, Files.readAllBytes(file.toPath()));
		file.delete();

		assertEquals(4, video.getSampleCount());
		// Deltas are 20, 20 and 30, and the last sample repeats 30, giving rows (2, 20) and (2,
		// 30).
		assertArrayEquals(ints(2, 20, 2, 30), video.getSTTS().getBlock(0));
		// Key samples are stored 1-based, as 1 and 4.
		assertArrayEquals(ints(1, 4), video.getSTSS().getBlock(0));
		// One size per sample: 2, 3, 2, 3.
		assertArrayEquals(ints(2, 3, 2, 3), video.getSTSZ().getBlock(0));
		// One chunk row: first chunk 1 with all 4 samples.
		assertArrayEquals(ints(1, 4, 0), video.getSTSC().getBlock(0));
		// 20 + 20 + 30 + 30 = 100 ms.
		assertEquals(100, video.getDuration(1000));
	}

	@Test
	public void tableRowsStayWhenTheirBlockCannotBeWritten() throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		QTWriterContextTrackSTTS stts = context.getVideoTrack().getSTTS();
		File file = Files.createTempFile("track", ".tmp").toFile();
		RandomAccessFile readOnly = new RandomAccessFile(file, "r");
		// A file opened with "r" cannot be written, so the block write fails.
		context.setTmpOut(readOnly);
		try
		{
			for (int i = 0; i <= QTWriterContextTrackSTTS.ROWSPERBLOCK; i++)
				stts.addDuration(1 + i % 2);
			fail("the failed block write is not reported");
		}
		catch (RuntimeException e)
		{
		}
		finally
		{
			readOnly.close();
			file.delete();
		}
		assertEquals(1, stts.getBlockCount());
		// The full block is still held, ROWSPERBLOCK rows of two 4-byte ints each.
		assertEquals(QTWriterContextTrackSTTS.ROWSPERBLOCK * 8, stts.getBlock(0).length);
	}

	static byte[] ints(int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}
}
