/*
 * Tests file playback on detached application instances, where a stream of type "default" gets a
 * MediaStreamFilePlay player whose playlist field the tests read directly. An MP3 reader
 * definition is put into the VHost's reader map when a test needs a reader for a name. Play, pause
 * and getStreamLength go through ModuleCore with the same parameter layout a client sends. setName
 * and stopName are called directly to drive the playlist and seek.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * RTMP file play: ModuleCore.play names the client's stream, whose MediaStreamFilePlay (from the stream type) hands the play to
 * its PlaylistPlayer. The play stops at ModuleUtils.decodeStreamExtension (hidden separator: no file extension is split off, so
 * MediaReaderFactory finds no reader) and, with the extension given, at MediaReaderMP3.init (hidden random access reader class).
 */
public class MediaStreamFilePlayTest
{
	@Test(timeout = 10000)
	public void playsAFileThroughTheStreamMap() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-file");
		// The reader definition is keyed "mp3" and claims the mp3 extension, so the "mp3:" prefix
		// in the play name can select it.
		MediaReaderItem item = new MediaReaderItem("mp3", "com.lanteza.wms.mediareader.mp3.MediaReaderMP3");
		item.setFileExtension("mp3");
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("mp3", item);
		appInstance.setStreamType("default");
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		// Index 1 matches function.setSrc(1), which is how ModuleCore.play finds this stream.
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		assertTrue(stream.getPlayer() instanceof MediaStreamFilePlay);

		RequestFunction function = new RequestFunction();
		function.setSrc(1);
		// Parameters follow the layout ModuleCore reads: command name, a number, an empty item,
		// then the stream name.
		AMFDataList params = new AMFDataList();
		params.add("play");
		params.add(0.0);
		params.add(new AMFDataItem());
		params.add("mp3:clip");
		ModuleCore.play(client, function, params);
		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).playlist;
		assertEquals(1, playlist.size());
		// The play is expected to have made an audio response object for the stream.
		assertTrue(client.getRespAMFAudioObj(stream) != null);
		for (boolean pause : new boolean[] {true, false})
		{
			params = new AMFDataList();
			params.add("pause");
			params.add(0.0);
			params.add(new AMFDataItem());
			params.add(pause);
			params.add(1000.0);
			ModuleCore.pause(client, function, params);
			// Pausing stops isPlaying and unpausing restores it.
			assertEquals(!pause, stream.isPlaying());
		}

		// Puts the clip on the playlist directly with setName.
		stream.setName("clip", null, "mp3", "", 0, -1, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = stream.getPlayer().play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
		// The first play call writes 12 bytes and returns that count, with 8 at index 7 of the
		// output.
		assertEquals(12, n);
		assertEquals(12, out.size());
		assertEquals(8, out.toByteArray()[7]);
		// A second play call writes nothing and returns 0.
		assertEquals(0, stream.getPlayer().play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]));
	}

	@Test
	public void playResetsStartOrExtendTheList() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-file");
		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "default");
		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).playlist;
		// With reset values 1, 0 and 2 the list ends with three entries.
		stream.setName("a", null, "mp3", "", 0, -1, 1);
		stream.setName("b", null, "mp3", "", 0, -1, 0);
		stream.setName("a", null, "mp3", "", 0, -1, 2);
		assertEquals(3, playlist.size());
		// Stopping "a" leaves two entries, with "b" second.
		stream.stopName("a", "", "mp3", null, 0, 0, 0);
		assertEquals(2, playlist.size());
		assertEquals("b", playlist.get(1).getName());
		// Reset value 3 leaves only "c" in the list.
		stream.setName("c", null, "mp3", "", 0, -1, 3);
		assertEquals(1, playlist.size());
		assertEquals("c", playlist.get(0).getName());
	}

	@Test
	public void seekOverAListWhoseNodesHaveNoReaderGoesOn() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-file");
		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "default");
		// "xyz" has no reader definition, so neither node can open a reader.
		stream.setName("a", null, "xyz", "", 0, -1, 1);
		stream.setName("b", null, "xyz", "", 0, 5000, 0);
		// The seek goes on without throwing. Afterwards the first node's stop is 0 and the second
		// keeps its 5000.
		stream.getPlayer().seek(1000);
		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).playlist;
		assertEquals(0, playlist.get(0).getStopTC());
		assertEquals(5000, playlist.get(1).getStopTC());
	}

	@Test
	public void streamLengthLooksUpEachNameOfAList() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-file");
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		final List<String> asked = new ArrayList<String>();
		((ApplicationInstance)appInstance).setStreamNameAliasProvider(new IMediaStreamNameAliasProvider()
		{
			public String resolvePlayAlias(IApplicationInstance appInstance, String name)
			{
				asked.add(name);
				return name;
			}

			public String resolveStreamAlias(IApplicationInstance appInstance, String name)
			{
				return name;
			}
		});
		getStreamLength(client, "a", "b");
		// Each name in the list is resolved once, in list order.
		assertEquals(Arrays.asList("a", "b"), asked);
	}

	@Test
	public void streamLengthOfAListHandsEachReaderItsStream() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-file");
		MediaReaderItem item = new MediaReaderItem("", "com.lanteza.wms.mediareader.mp3.MediaReaderMP3");
		item.setFileExtension("mp3");
		// With this definition a reader exists for the name, so its init can report the stream it
		// was handed.
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("", item);
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		final List<String> initStreams = new ArrayList<String>();
		((ApplicationInstance)appInstance).addMediaReaderListener(new IMediaReaderActionNotify()
		{
			public void onMediaReaderCreate(IMediaReader mediaReader) {}
			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
			{
				// Null is recorded when the reader gets no stream, so the assertion tells a
				// missing stream apart from a wrong one.
				initStreams.add(stream == null ? null : stream.getName());
			}
			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) {}
			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) {}
			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) {}
		});
		getStreamLength(client, "clip");
		// One init, handed a stream named "clip".
		assertEquals(Arrays.asList("clip"), initStreams);
	}

	// calls the getStreamLength command with a list of names, as a client does
	private static void getStreamLength(Client client, String... streamNames) throws Exception
	{
		AMFDataMixedArray names = new AMFDataMixedArray();
		for (int i = 0; i < streamNames.length; i++)
			names.put(String.valueOf(i), streamNames[i]);
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(names);
		// The parameters follow the layout of the other commands: command name, a number, an empty
		// item, then the argument.
		ModuleCore.getStreamLength(client, new RequestFunction(), params);
	}
}
