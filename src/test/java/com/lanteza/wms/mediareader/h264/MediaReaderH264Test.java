/*
 * Builds QuickTime sample tables in memory and runs H264Cursor and MediaReaderH264 over them. The
 * tests cover key-frame seeks, an interleaved walk through video and audio in time order, fragment
 * data appended to a track's tables, text samples turned into AMF, and reverse fast play. The
 * cursor reads its sample times and file offsets from these tables.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.*;

import com.lanteza.io.BytesRandomAccessReader;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Opening an MP4 stops at hidden strings: MediaReaderH264.init (RandomAccessReaderFactory gets the hidden reader class),
 * DirectRandomAccessReader.open (hidden file mode), QTUtils.readAtomHeader (new String(buf, hidden charset)); the packet
 * read-ahead finds no track in QTAtommoov.getTrackByMinf (encoded minf types). These tests start behind that, with sample
 * tables filled the way QTUtils.parseAtomstbl fills them (FastIntDirect/FastLongDirect over the atoms' bytes).
 */
public class MediaReaderH264Test
{
	/**
	 * Packs the values as big-endian ints, the byte layout the table buffers read.
	 */
	static byte[] ints(int... v)
	{
		ByteBuffer b = ByteBuffer.allocate(v.length * 4);
		for (int i : v)
			b.putInt(i);
		return b.array();
	}

	/**
	 * Each row is entrySize bytes and holds 4-byte values.
	 */
	static IFastIntBuffer intTable(int entrySize, byte[] data)
	{
		IFastIntBuffer t = new FastIntDirect();
		t.setEntrySize(entrySize);
		t.setDataSize(4);
		t.setData(data);
		return t;
	}

	static IFastLongBuffer longTable(byte[] data)
	{
		IFastLongBuffer t = new FastLongDirect();
		t.setEntrySize(4);
		t.setDataSize(4);
		t.setData(data);
		return t;
	}

	/** A track of count samples (none: the empty tables of a fragmented file) of duration ticks and size bytes, two a chunk from chunkStart, key samples (1-based) as given. */
	static QTAtomtrak track(long timescale, int count, int duration, int size, int chunkStart, int[] sync)
	{
		QTAtomstbl stbl = new QTAtomstbl("", 0, 100000, 8);
		if (count > 0)
		{
			// A single time-to-sample row: count samples, each lasting duration ticks.
			stbl.setTimeToSample(intTable(8, ints(count, duration)));
			int[] sizes = new int[count];
			java.util.Arrays.fill(sizes, size);
			stbl.setSampleSizes(intTable(4, ints(sizes)));
			// A single sample-to-chunk row starting at chunk 1 with two samples per chunk.
			stbl.setSampleToChunk(intTable(12, ints(1, 2, 1)));
			// Each chunk starts 2*size bytes after the one before, so samples lie back to back.
			// For audio: 5000, 5020, 5040 and so on.
			int[] chunks = new int[(count + 1) / 2];
			for (int i = 0; i < chunks.length; i++)
				chunks[i] = chunkStart + i * 2 * size;
			stbl.setChunkOffsets(longTable(ints(chunks)));
		}
		if (sync != null)
			stbl.setSyncSamples(longTable(ints(sync)));
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	static QTAtomtrak video()
	{
		// 3600 ticks at 90000 per second is 40 ms a sample. Keys 1 and 6 are samples 0 and 5, at 0
		// ms and 200 ms.
		return track(90000, 10, 3600, 100, 1000, new int[] {1, 6});
	}

	static QTAtomtrak audio()
	{
		// 1024 ticks at 44100 per second is about 23.2 ms a sample, so the 12 samples span about
		// 279 ms.
		return track(44100, 12, 1024, 10, 5000, null);
	}

	@Test
	public void seeksToTheKeyFrameBeforeTheTime()
	{
		MediaReaderH264 reader = new MediaReaderH264();
		reader.container = new QTMediaContainer("", 0, 0, 8);
		reader.cursor = new H264Cursor(video(), audio(), null, 2);

		// At 300 ms the key is sample 5 at 200 ms. Audio sample 9 starts at about 209 ms, the
		// first audio sample not earlier than 200 ms (sample 8 is at about 186 ms).
		PlaylistSeekResult result = reader.seek(300, 1);
		H264StreamPosition key = (H264StreamPosition)result.getVideoStreamPos();
		assertEquals(5, key.getVideoSample());
		assertEquals(200, result.getResultVideoTimecode());
		assertEquals(9, key.getAudioSample());
		// Video sample 7 is at 280 ms.
		assertEquals(7, ((H264StreamPosition)result.getStreamPos()).getVideoSample());

		assertEquals(5, ((H264StreamPosition)reader.seek(300, 2).getVideoStreamPos()).getVideoSample());
		assertEquals(0, ((H264StreamPosition)reader.seek(80, 3).getVideoStreamPos()).getVideoSample());
		// In mode 2 at 120 ms the later key at 200 ms is chosen over the one at 0 ms. In mode 3 at
		// 80 ms the key at 0 ms is chosen.
		assertEquals(5, ((H264StreamPosition)reader.seek(120, 2).getVideoStreamPos()).getVideoSample());
	}

	@Test
	public void cursorWalksTheTracksInTimeOrder()
	{
		H264Cursor cursor = new H264Cursor(video(), audio(), null);
		StringBuilder order = new StringBuilder();
		long last = -1;
		int count = 0;
		while (!cursor.isAtEnd())
		{
			assertTrue(cursor.getTimeMillis() >= last);
			last = cursor.getTimeMillis();
			// Type 9 is the FLV video tag type; any other type is counted as audio.
			order.append(cursor.getCurrentType() == 9 ? (cursor.isKeyFrame() ? 'K' : 'v') : 'a');
			// The walk opens with video 0 at 0 ms, audio 0 at 0 ms, then audio 1 at about 23 ms.
			// The third sample is audio 1, at 5000 + 10.
			if (count == 2)
				assertEquals(5010, cursor.getFileLoc());
			cursor.moveNextSample();
			count++;
		}
		// 10 video samples plus 12 audio samples.
		assertEquals(22, count);
		assertTrue(order.toString(), order.toString().startsWith("Kaav"));
		// Only samples 0 and 5 are key frames.
		assertEquals(2, order.length() - order.toString().replace("K", "").length());
	}

	@Test
	public void fragmentsAreAppendedToTheTrackTables()
	{
		// No samples, the empty tables a fragmented file's moov gives.
		QTAtomtrak trak = track(1000, 0, 0, 0, 0, null);
		QTAtommoov moov = new QTAtommoov("", 0, 0, 8);
		moov.putTrack(1, trak);
		QTMediaContainer container = new QTMediaContainer("", 0, 0, 8);
		container.setMoovAtom(moov);
		for (int fragment = 0; fragment < 2; fragment++)
		{
			// Each fragment adds three 40 ms samples of 100, 101 and 102 bytes, with its first
			// sample as the sync sample, in one chunk at 1000 or 2000.
			QTFragmentTrakData data = container.getFragmentTrakData(1);
			long start = data.getCurrentSample();
			// start is read before the increment, so the sync samples are numbered 0 and 3.
			data.incCurrentSample(3);
			for (int i = 0; i < 3; i++)
			{
				data.addTimeToSample(40);
				data.addSampleSize(100 + i);
				if (i == 0)
					data.addSyncSample(start + i);
				data.addCTTS(0);
			}
			data.addChunk(3, 0);
			data.addChunkFileOffset(1000 + fragment * 1000);
		}
		// flush moves the collected fragment rows into the track's tables.
		container.flush();

		H264Cursor cursor = new H264Cursor(trak, null, null);
		assertEquals(6, cursor.getVideoSampleCount());
		// Each offset is the chunk offset plus the sizes of the samples before it in the chunk,
		// for example 1100 + 101 = 1201.
		long[] locs = {1000, 1100, 1201, 2000, 2100, 2201};
		for (int i = 0; i < 6; i++)
		{
			assertEquals(i * 40, cursor.getTimeMillis());
			assertEquals(locs[i], cursor.getFileLoc());
			assertEquals(i % 3 == 0, cursor.isKeyFrame());
			cursor.moveNextSample();
		}
		assertTrue(cursor.isAtEnd());
	}

	@Test
	public void textSampleTakesOnlyTheTextItsLengthGives()
	{
		QTAtomtrak trak = track(1000, 0, 0, 0, 0, null);
		// Reports a text track, so dataDataToAMF reads the sample as text.
		trak.getMdiaAtom().getMinfAtom().setStblAtom(new QTAtomstbl("", 0, 0, 8)
		{
			public int getDataTrackType()
			{
				return DATATRACKTYPE_TEXT;
			}
		});
		MediaReaderH264 reader = new MediaReaderH264();
		reader.setTrackDataCharSet("UTF-8");
		// A 2-byte length of 2, then "hi", then an 8-byte "styl" box that must not enter the
		// string.
		byte[] sample = {0, 2, 'h', 'i', 0, 0, 0, 8, 's', 't', 'y', 'l'};
		AMFDataList amf = new AMFDataList(reader.dataDataToAMF(trak, sample, 0, sample.length));
		assertEquals("hi", amf.getObject(1).getString(""));
	}

	@Test(timeout = 10000)
	public void reverseFastPlaySendsKeyFramesBackwards() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-h264");
		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "default");
		MediaReaderH264 reader = new MediaReaderH264();
		reader.container = new QTMediaContainer("", 0, 0, 8);
		reader.container.setMoovAtom(new QTAtommoov("", 0, 0, 8));
		reader.cursor = new H264Cursor(video(), audio(), null);
		// 6000 zero bytes cover every sample offset: video 1000 to 1999 and audio 5000 to 5119.
		reader.videoFileStream = new BytesRandomAccessReader(new byte[6000]);
		// Audio ends by about 256 ms and video 7 is at 280 ms, so the cursor stops on video sample
		// 8 at 320 ms.
		while (reader.cursor.getTimeMillis() < 300)
			reader.cursor.moveNextSample();

		PlaylistCursor plCursor = new PlaylistCursor();
		FastPlaySettings reverse = new FastPlaySettings()
		{
			{
				direction = -1;
				multiplier = 4;
				fps = 10;
				startTC = 300;
			}
		};
		PlaylistReaderWriteResults results = plCursor.getWriteResults();
		long[] metrics = new long[8];
		reader.writePackets(stream, new ByteArrayOutputStream(), new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), plCursor, plCursor.getWriteControl(), results, metrics, reverse, false);
		// The first reverse write gives 320, where the cursor stands. The next gives 200, the key
		// frame before it.
		assertEquals(320, results.getLastTC());
		results = plCursor.getWriteResults();
		reader.writePackets(stream, new ByteArrayOutputStream(), new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), plCursor, plCursor.getWriteControl(), results, metrics, reverse, false);
		assertEquals(200, results.getLastTC());
		assertEquals(2, metrics[3]);
		assertEquals(0, metrics[1]);
	}
}
