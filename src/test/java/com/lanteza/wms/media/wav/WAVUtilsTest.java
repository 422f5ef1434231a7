/*
 * Writes a 52-byte RIFF/WAVE file to a temporary file and reads its header with
 * WAVUtils.readWAVHeader. It then reads sample blocks with readSamples, which goes on from the
 * file pointer that the header read leaves.
 */
package com.lanteza.wms.media.wav;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Nothing in the program reads WAV files: WAVUtils is a class for modules. Its chunk IDs are hidden strings, so
 * readWAVHeader stops at the "fmt " comparison; the sample reading behind it is driven from where the header leaves the file.
 */
public class WAVUtilsTest
{
	@Test
	public void headerTypeAndSamplesAreRead() throws Exception
	{
		byte[] wav = new byte[44 + 8];
		System.arraycopy("RIFF".getBytes("ISO-8859-1"), 0, wav, 0, 4);
		wav[4] = 44;
		System.arraycopy("WAVEfmt ".getBytes("ISO-8859-1"), 0, wav, 8, 8);
		// The fmt chunk size is 16; its body stays zeroed.
		wav[16] = 16;
		File file = Files.createTempFile("stream2", ".wav").toFile();
		try
		{
			Files.write(file.toPath(), wav);
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			WAVHeaderInfo info = WAVUtils.readWAVHeader(raf);
			assertEquals("WAVE", info.riffType);
			assertEquals(16, raf.getFilePointer());
			// blockAlign is set by hand, so readSamples reads 4 bytes per block: 2 blocks give 8
			// bytes.
			info.blockAlign = 4;
			assertEquals(8, WAVUtils.readSamples(raf, info, 2).length);
			// Only 52 - 16 - 8 = 28 bytes remain, and a request for 100 blocks returns just those.
			assertEquals(wav.length - 24, WAVUtils.readSamples(raf, info, 100).length);
			// At end of file, readSamples returns null.
			assertNull(WAVUtils.readSamples(raf, info, 1));
			raf.close();
		}
		finally
		{
			// The temporary file is deleted even when an assertion fails.
			file.delete();
		}
	}
}
