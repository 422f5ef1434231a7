/*
 * Builds a MediaList for a named stream by choosing a reader that matches the media extension and
 * reading from the application's stream storage directory. It returns null when no reader matches.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appContainer, String streamName, String mediaExtension, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		IVHost vhost = appContainer.getVHost();
		MediaStreamMap streamMap = appContainer.getStreams();
		// The factory picks a reader from the host's registered media readers by extension; a null
		// result skips all reading.
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appContainer, vhost.getMediaReaders(),mediaExtension);
		if (mediaListReader != null)
		{
			// A disconnected stream object carries the name and extension into the reader; it gets
			// fresh, empty properties and the application's stream map.
			IMediaStream mediaStream = new MediaStreamDisconnected();
			mediaStream.init(streamMap, 0, new WMSProperties());
			mediaStream.setName(streamName, null, mediaExtension, null, 0.0, -1.0,1);
			
			String streamDirPath = appContainer.getStreamStoragePath();
			// Order matters: init before open, and the list is taken from the reader before close
			// is called.
			mediaListReader.init(appContainer, mediaStream, mediaExtension, streamDirPath, streamName, httpSession);
			mediaListReader.open(streamDirPath, streamName);
			mediaList = mediaListReader.getMediaList();
			mediaListReader.close();
		}
		
		return mediaList;
	}
}
