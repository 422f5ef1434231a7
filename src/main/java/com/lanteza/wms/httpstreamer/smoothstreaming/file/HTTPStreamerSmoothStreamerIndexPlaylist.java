/*
 * Builds a Smooth Streaming index from a parsed media list instead of a single file. Only the
 * first segment's renditions are read. Type-8 renditions become audio entries and type-9
 * renditions become video entries, and renditions whose audio-only check returns true are skipped
 * in both passes. Each name goes through play-alias resolution and extension decoding. If no audio
 * entry is made, the first video rendition is also registered as audio. Parse problems produce
 * warnings, and base indexing runs in every outcome.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{		
	private long bufferSize = 66560L;
	
	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
		super();
	}
	
	@Override
	public List<String> getStreamNames()
	{
		// Names are deduplicated in first-seen order, video before audio: video a, b plus audio a
		// gives [a, b].
		List<String> result = new ArrayList<String>();
		String streamName = null;
		for(HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
		{
			streamName = entry.getStreamName();
			if(!result.contains(streamName))
				result.add(streamName);
		}
		for(HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
		{
			streamName = entry.getStreamName();
			if(!result.contains(streamName))
				result.add(streamName);
		}
		return result;
	}
	
	@Override
	public void indexFile()
	{
		// Joins application, instance, extension and stream name with no separator, e.g.
		// "live","inst","ext","show" gives "liveinstextshow". It is used only in log messages.
		String urlId = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// No media list means no entries are added, but super.indexFile still runs below.
			if(mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(819/185, "")+urlId+Base64.copyValueOf("", 1 - -41));
			}
			else
			{
				// Only the first segment is read; renditions of later segments are ignored here.
				MediaListSegment firstMediaListSegment = mediaList.getFirstSegment();
				if(firstMediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(985/245, "")+urlId+FileChunk.getChars(14 - -49, ""));
				}
				else
				{
					List<MediaListRendition> renditions = firstMediaListSegment.getRenditions();
					if(renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(827/164, "")+urlId+FileChunk.getChars(574/165, ""));
					}
					else
					{
						// add audio entries
						int audioEntryCount = 0;
						String bitrate = null;
						String playlistBitrateStr = null;
						for(MediaListRendition rendition : renditions)
						{
							if(rendition.getType() != 8 || rendition.isWowzaAudioOnly())
								continue;
							
							String streamName = "";
							String streamExt = Base64.copyValueOf("", 5 - -22);
							bitrate = "";
							playlistBitrateStr = rendition.getBitrateTotal()+"";
							String audioStreamName = rendition.getName();
							
							// An alias that resolves to null skips the rendition without counting
							// it.
							streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(audioStreamName, httpStreamerSession);
							if(streamName == null)
							{
								continue;
							}
							
							// values[0] and values[1] replace the resolved name and the default
							// extension.
							String[] values = ModuleUtils.decodeStreamExtension(streamName, streamExt);
							
							streamName = values[0];
							streamExt = values[1];
							
							// When the name contains this marker it is kept whole. Otherwise the
							// split at b1 moves the tail into bitrate and keeps the head as the
							// name.
							boolean multiplePlayers = (streamName.indexOf(Base64.copyValueOf("", 10 - -32)) >= 0);
							
							int b1 = streamName.indexOf("");
							if(!multiplePlayers && b1 >= 0)
							{
								bitrate = streamName.substring(b1+1);
								streamName = streamName.substring(0, b1);
							}
							
							// The entry's bitrate label is fixed. The playlist bitrate is the
							// rendition's total as decimal text, e.g. 800000 gives "800000", which
							// is never empty.
							HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.copyValueOf("", 95+22));
							entry.setPlaylistBitrate(playlistBitrateStr);
							entry.setEntryBitrateTotal(rendition.getBitrateTotal());							
							entry.setEntryBitrateAudio(rendition.getBitrateAudio());
							entry.setEntryBitrateVideo(rendition.getBitrateVideo());
							entry.setPlayStart(rendition.getPlayStart());
							entry.setPlayDuration(rendition.getPlayDuration());
							entry.setEntryType(rendition.getType());
							
							// Every audio entry is added under the same fixed key.
							addAudioEntry(FileChunk.getChars(63*21, ""), entry);
							// The video pass reads this count to decide whether it must supply an
							// audio fallback.
							audioEntryCount++;
						}
						// add video entries
						int videoEntryCount = 0;
						bitrate = null;
						for(MediaListRendition rendition : renditions)
						{
							// The video pass mirrors the audio pass for type-9 renditions, with
							// its own extension default and marker.
							if(rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;
							
							String streamName = "";
							String streamExt = Base64.copyValueOf("", 14+76);
							String videoStreamName = rendition.getName();
							
							streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(videoStreamName, httpStreamerSession);
							if(streamName == null)
							{
								continue;
							}
							
							String[] values = ModuleUtils.decodeStreamExtension(streamName, streamExt);
							
							streamName = values[0];
							streamExt = values[1];
							
							boolean multiplePlayers = streamName.indexOf(Base64.copyValueOf("", 1208/302-3)) >= 0;
							
							int b1 = streamName.indexOf("");
							bitrate = "";
							playlistBitrateStr = rendition.getBitrateTotal()+"";
							if(!multiplePlayers && b1 >= 0)
							{
								bitrate = streamName.substring(b1+1);
								streamName = streamName.substring(0, b1);
							}							
							
							HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.getChars(802/214, "")+videoEntryCount);
							entry.setPlaylistBitrate(playlistBitrateStr);
							entry.setEntryBitrateTotal(rendition.getBitrateTotal());							
							entry.setEntryBitrateAudio(rendition.getBitrateAudio());
							entry.setEntryBitrateVideo(rendition.getBitrateVideo());
							entry.setPlayStart(rendition.getPlayStart());
							entry.setPlayDuration(rendition.getPlayDuration());
							entry.setEntryType(rendition.getType());
							
							// The key is a fixed prefix plus videoEntryCount. Skipped renditions
							// do not advance the count, so the third video entry actually added
							// gets suffix 2 with no gaps.
							addVideoEntry(Base64.copyValueOf("", 1147/227)+videoEntryCount, entry);
							
							// no audio rendition: the first video rendition also serves as audio
							if(videoEntryCount == 0 && audioEntryCount == 0)
							{
								// This fallback reuses the video rendition's name, extension,
								// bitrates and type 9. It sets no playlist bitrate, so that stays
								// null. Raising audioEntryCount to 1 ensures it is added only
								// once.
								HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.copyValueOf("", 19-4));
								audioEntry.setEntryBitrateTotal(rendition.getBitrateTotal());							
								audioEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
								audioEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
								audioEntry.setPlayStart(rendition.getPlayStart());
								audioEntry.setPlayDuration(rendition.getPlayDuration());
								audioEntry.setEntryType(rendition.getType());
								
								addAudioEntry(Base64.copyValueOf("", 33 - -10), audioEntry);
								audioEntryCount++;
							}							

							videoEntryCount++;
						}								
					}
				}
			}
		}
		catch(Exception e)
		{
			// Entries added before the exception stay registered, and the error log includes
			// urlId.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.copyValueOf("", 32+98)+urlId+Base64.copyValueOf("", -49 - -57)+e.toString());
		}
		super.indexFile();
	}
	
}
