/*
 * Writes an FLV stream into memory with FLVUtils (header and onMetaData, one video tag through
 * writeChunk, one audio tag through writePackets) and reads it back through both the InputStream
 * and DataInput overloads. It checks tag types, timecodes and the key-frame, codec-config and
 * codec-id helpers. The same bytes are then saved to a temp file and walked backwards with
 * RandomAccessFile through the trailing previous-tag-size field. A second test returns at most two
 * bytes per read and still expects whole tags.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * FLV files. getLastTC and writeDuration open the file with a hidden mode (a RandomAccessFile mode of ""), and the onMetaData
 * keys are read back with a hidden charset (AMFDataMixedArray.deserialize), so both stop there; the header reading behind
 * the open is driven on a file the test opens.
 */
public class FLVUtilsTest
{
	/**
	 * Wraps the bytes in a DataInputStream so the DataInput overloads of readHeader and readChunk
	 * can be driven from memory.
	 */
	private static DataInput data(byte[] b)
	{
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	public void headerMetadataAndTagsRoundTrip() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("title", "t1");
		FLVUtils.writeHeader(out, 12.5, 10, 7, "25", meta);
		// First body byte 0x17 holds frame type 1 (key frame) in its high nibble and codec id 7 in
		// its low nibble; the next byte, 1, marks an AVC packet that is not a sequence header,
		// which is why isVideoKeyFrame is true and isVideoCodecConfig false below.
		FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {0x17, 1, 0, 0, 0, 1, 2}), 7, 40, (byte)9);
		AMFPacket aac = new AMFPacket(8, 1, 4);
		// 0xaf has sound format 10 in its high nibble, and the second byte 0 marks an AAC sequence
		// header, so isAudioCodecConfig holds for this tag.
		aac.addData(new byte[] {(byte)0xaf, 0, 0x12, 0x10}, 0, 4);
		// The header read below gives 0x1234567, so the 10 passed to writePackets is taken off
		// this timecode; 0x1234567 needs 25 bits, more than the 24-bit field, so the extended byte
		// must be written.
		aac.setAbsTimecode(0x1234567 + 10);
		FLVUtils.writePackets(out, Arrays.asList(aac), 10);
		byte[] flv = out.toByteArray();
		assertEquals("FLV", new String(flv, 0, 3, "ISO-8859-1"));

		ByteArrayInputStream in = new ByteArrayInputStream(flv);
		assertTrue(FLVUtils.readHeader(in));
		AMFPacket metaTag = FLVUtils.readChunk(in);
		assertEquals(18, metaTag.getType());
		assertTrue(new String(metaTag.getData(), "ISO-8859-1").contains("title"));
		AMFPacket video = FLVUtils.readChunk(in);
		assertEquals(9, video.getType());
		assertEquals(40, video.getTimecode());
		assertTrue(FLVUtils.isVideoKeyFrame(video));
		assertFalse(FLVUtils.isVideoCodecConfig(video));
		assertEquals(7, FLVUtils.getVideoCodec(video));
		AMFPacket audio = FLVUtils.readChunk(in);
		assertEquals(8, audio.getType());
		assertTrue(FLVUtils.isAudioCodecConfig(audio));
		assertEquals(10, FLVUtils.getAudioCodec(audio));
		// Past the last tag the stream is at its end, and readChunk returns null rather than
		// throwing.
		assertNull(FLVUtils.readChunk(in));

		DataInput din = data(flv);
		assertTrue(FLVUtils.readHeader(din));
		assertEquals(18, FLVUtils.readChunk(din).getType());
		assertFalse(FLVUtils.readHeader(data(new byte[] {'F', 'L', 'V'})));
		// Twenty bytes end before any whole tag can be read, so readChunk returns null instead of
		// a partial packet.
		assertNull(FLVUtils.readChunk(data(Arrays.copyOf(flv, 20))));

		// what getLastTC does behind its open: the last tag's header, with the extended timecode byte
		File file = Files.createTempFile("stream2", ".flv").toFile();
		try
		{
			Files.write(file.toPath(), flv);
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			int[] header = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
			// The file ends with a 4-byte previous-tag-size, 11 + 4 = 15 for the audio tag;
			// seeking back 15 from the start of that field lands on the audio tag header.
			raf.seek(raf.length() - 4);
			raf.seek(raf.length() - 4 - raf.readInt());
			FLVUtils.readChunkHeader(raf, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], header);
			assertEquals(8, header[FLVUtils.FLV_CHUNKHEADER_ITYPE]);
			assertEquals(4, header[FLVUtils.FLV_CHUNKHEADER_ISIZE]);
			assertEquals(0x1234567, header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]);
			raf.seek(raf.length());
			// Starting at end of file, readPrevChunkHeader steps back over the trailing size field
			// itself and also reports the body's first byte.
			FLVUtils.readPrevChunkHeader(raf, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], header);
			assertEquals(0x1234567, header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]);
			assertEquals(0xaf, header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]);
			raf.seek(raf.length());
			// At end of file there is no tag to read, and 127 is left in the type slot.
			FLVUtils.readChunkHeader(raf, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], header);
			assertEquals(127, header[FLVUtils.FLV_CHUNKHEADER_ITYPE]);
			raf.close();
		}
		finally
		{
			file.delete();
		}
	}

	@Test
	public void tagsAreReadWholeFromAStreamThatReturnsFewBytesAtATime() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FLVUtils.writeHeader(out, 1, 10, 7, "25", new HashMap<String, Object>());
		FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {0x17, 1, 0, 0, 0, 1, 2}), 7, 40, (byte)9);
		// Every read returns at most two bytes, so any parse that relies on a single read would
		// see torn headers and bodies.
		InputStream in = new FilterInputStream(new ByteArrayInputStream(out.toByteArray()))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 2));
			}
		};
		assertTrue(FLVUtils.readHeader(in));
		assertEquals(18, FLVUtils.readChunk(in).getType());
		AMFPacket video = FLVUtils.readChunk(in);
		assertEquals(9, video.getType());
		assertEquals(40, video.getTimecode());
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0, 1, 2}, video.getData());
		assertNull(FLVUtils.readChunk(in));
	}
}
