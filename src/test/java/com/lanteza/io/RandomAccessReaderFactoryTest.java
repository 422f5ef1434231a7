/*
 * Checks how the factory maps an application instance, a stream and a name to a content file, and
 * that the text writer and reader round-trip a file. A 5-byte clip.flv is put in the stream
 * storage path, so the name clip with extension flv must resolve there and take its existence and
 * length from that file. An unknown reader class must give null, and a missing file must give
 * length 0. The finally block deletes the file and removes the stream from the instance.
 */
package com.lanteza.io;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMapTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Readers and writers of an application instance's content. The random-access reader and writer open their files with
 * hidden modes (a RandomAccessFile mode of "" in DirectRandomAccessReader.open and DirectRandomAccessWriter.open), so file
 * reading stops there; the text reader and writer work.
 */
public class RandomAccessReaderFactoryTest
{
	@Test
	public void readersMapStreamNamesToContentFilesAndTextFilesRoundTrip() throws Exception
	{
		IApplicationInstance appInstance = MediaStreamMapTest.appInstance();
		// getNextStreamIndex supplies the src under which the stream is registered and later
		// removed.
		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "s2plain");
		File content = new File(appInstance.getStreamStoragePath(), "clip.flv");
		Files.write(content.toPath(), new byte[] {1, 2, 3, 4, 5});
		try
		{
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, DirectRandomAccessReader.class.getName(), "", "clip", "flv", stream);
			assertEquals(content.getAbsolutePath(), reader.getPath());
			assertTrue(reader.exists());
			assertEquals(5, reader.length());
			assertFalse(reader.isOpen());
			assertEquals(0, reader.read(new byte[5], 0, 5));
			assertNull(RandomAccessReaderFactory.createInstance(appInstance, "no.such.Reader", "", "clip", "flv", stream));
			IRandomAccessReader missing = RandomAccessReaderFactory.createInstance(appInstance, DirectRandomAccessReader.class.getName(), "", "none", "mp4", stream);
			assertFalse(missing.exists());
			assertEquals(0, missing.length());

			DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
			writer.init(appInstance, stream, "", "clip", "flv");
			assertEquals(content.getAbsolutePath(), writer.getPath());
		}
		finally
		{
			content.delete();
			appInstance.getStreams().removeStream(stream.getSrc());
		}

		File dir = Files.createTempDirectory("stream2").toFile();
		DirectTextFileWriter textWriter = new DirectTextFileWriter();
		textWriter.init(appInstance, null, dir.getPath(), "index.txt");
		textWriter.open();
		textWriter.write("line1\n");
		textWriter.close();
		// Append mode makes the second open keep line1.
		textWriter.setAppend(true);
		textWriter.open();
		// Offset 2 and count 6 write line2\n and skip xx, so the file holds 6 + 6 = 12 characters.
		textWriter.write("xxline2\n".toCharArray(), 2, 6);
		textWriter.close();
		DirectTextFileReader textReader = new DirectTextFileReader();
		textReader.init(appInstance, null, dir.getPath(), "index.txt");
		// Every character is ASCII, so 12 characters are 12 bytes.
		assertEquals(12, textReader.length());
		textReader.open();
		assertTrue(textReader.ready());
		char[] chars = new char[32];
		assertEquals(12, textReader.read(chars, 0, 32));
		assertEquals("line1\nline2\n", new String(chars, 0, 12));
		textReader.close();
		assertFalse(textReader.ready());
		new File(dir, "index.txt").delete();
		dir.delete();
	}
}
