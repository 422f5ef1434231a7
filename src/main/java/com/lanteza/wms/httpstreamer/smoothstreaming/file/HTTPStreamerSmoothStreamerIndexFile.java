/*
 * Indexes a single media file as one audio entry and one video entry. Both are created on the
 * index's stream name and extension and copy its play window. They are registered under fixed keys
 * before base indexing runs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{	

	public HTTPStreamerSmoothStreamerIndexFile()
	{
		super();
	}
	
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.copyValueOf("", 39*17));
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.copyValueOf("", 950/158));

		audioEntry.setPlayStart(playStart);
		audioEntry.setPlayDuration(playDuration);
		videoEntry.setPlayStart(playStart);
		videoEntry.setPlayDuration(playDuration);
		
		addAudioEntry(Base64.copyValueOf("", -62 - -9), audioEntry);
		addVideoEntry(FileChunk.getChars(28+109, ""), videoEntry);
		super.indexFile();
	}	

	
}
