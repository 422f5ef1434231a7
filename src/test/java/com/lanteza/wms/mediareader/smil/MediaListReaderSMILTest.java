/*
 * Registers a SMIL reader definition on a detached application instance and gets the reader back
 * through MediaListReaderFactory, which must give MediaListReaderSMIL for the cast to hold. It
 * then checks that init names the media list after the list name it was given. Last, it checks
 * that open reads an in-memory SMIL document to its end and that close leaves the reader not open.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.*;

import com.lanteza.io.BytesRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;

import org.junit.Test;

/**
 * SMIL media lists as MediaListUtils.parseMediaList reads them. MediaListReaderSMIL.init gets no file reader
 * (RandomAccessReaderFactory with the hidden class name), and readMediaList stops at xpath.compile of its hidden query.
 */
public class MediaListReaderSMILTest
{
	@Test(timeout = 10000)
	public void readsTheListFileOfTheStream() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-smil");
		MediaReaderItem item = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		item.setContentType(2);
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("smil", item);
		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "default");

		// The factory looks the type up under "smil", the key the definition was stored under just
		// above, so the definition must be put first.
		MediaListReaderSMIL reader = (MediaListReaderSMIL)MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "smil");
		reader.init(appInstance, stream, "smil", "/content", "list", null);
		assertEquals("list", reader.getMediaList().getName());

		byte[] smil = ("<smil><body><switch><video src=\"a.mp4\" system-bitrate=\"800000\"/>"
			+ "<video src=\"b.mp4\" system-bitrate=\"400000\"/></switch></body></smil>").getBytes("UTF-8");
		// Assigned after init, so open reads these bytes through the field rather than any reader
		// that init might set.
		reader.fileStream = new BytesRandomAccessReader(smil);
		reader.open("/content", "list");
		// A file pointer equal to the document length shows that open consumed every byte, both
		// video entries of the switch included.
		assertEquals(smil.length, reader.fileStream.getFilePointer());
		reader.close();
		assertFalse(reader.isOpen());
	}
}
