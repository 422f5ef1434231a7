/*
 * Static helpers for live smooth streaming: getEncInfo loads protection key information for a
 * stream, formatDataTracks renders the data tracks of a SmoothStreamingDataTracks into a
 * StringBuffer, and parseLivePlaylist builds a SmoothStreamingLivePlaylist from a stream's media
 * list. formatDataTracks works from the copies returned by SmoothStreamingDataTrack, so it never
 * holds a track's lock while appending. parseLivePlaylist reads only the first segment of the
 * media list. It makes one pass over renditions of type 8 to set the audio stream, then a second
 * pass that adds one entry per distinct total bitrate for renditions of type 9. formatDataTracks
 * and parseLivePlaylist both log exceptions instead of throwing them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	public static final String EMPTYISMCXML = ""
			+ ""
			+ ""
			+ "";

	public static final String CRLF_STR = "" + "\n";
	public static final String PLAYSTARTNAME = "";
	public static final String PLAYDURATIONNAME = "";
	public static final String QUERYSTRPLACHOLDER = "";
	public static final String QUERYPRESENTPLACHOLDER = "";
	public static final String SESSIONIDPLACHOLDER = QUERYSTRPLACHOLDER + "" + QUERYPRESENTPLACHOLDER;
	public static final String VIDEOBITRATEPLACHOLDER = "";
	public static final String AUDIOBITRATEPLACHOLDER = "";
	public static final String QUALITYLEVELSPLACHOLDER = "";
	public static final String XMLHEADER = "";
	public static final String STREAMINDEXEND = "";
	public static final String SMOOTHSTREAMINGMEDIAEND = "";
	public static final String QUALITYINDEXPLACHOLDER = "";
	
	/**
	 * Returns null when the key file is missing or when the parsed info is not complete, so
	 * callers only see complete key info. The file path is the application instance's key
	 * directory followed by the stream name and a fixed suffix.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName) 
	{
		PlayReadyKeyInfo encInfo = null;
		String keyDir = appInstance.getStreamKeyPath();
		File protectionKeyFile = new File(keyDir + "" + streamName + Base64.copyValueOf("", 35 * 35));
			if (protectionKeyFile.exists())
				encInfo = PlayReadyUtils.parseKeyFile(protectionKeyFile, FileChunk.getChars(125 + 14, ""));
		
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;
		return encInfo;		
	}
	
	public static void formatDataTracks(StringBuffer s,SmoothStreamingDataTracks dataTracks)
	{
		try
		{
			
			// Each track's attributes, data entries and quality levels are fetched once, as
			// copies, so the counts written below match the elements written after them even if
			// the track changes in the meantime.
			for(SmoothStreamingDataTrack dataTrack : dataTracks.getDataTracks())
			{
				Map<String, String> attrsMap = dataTrack.getAttributes();
				SmoothStreamingDataTrackDatas dataTrackDatas = dataTrack.getDatas();
				List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
				s.append(Base64.copyValueOf("", 19 * 41));
				// Optional fields are written only when set: strings when non-null, and the time
				// scale when it is zero or above, so the default of -1 leaves it out.
				if (dataTrack.getType() != null)
					s.append(Base64.copyValueOf("", 15 * 21) + dataTrack.getType() + "");
				if (dataTrack.getName() != null)
					s.append(Base64.copyValueOf("", 3 * 39) + dataTrack.getName() + "");
				if (dataTrack.getSubType() != null)
					s.append(Base64.copyValueOf("", 51 * 15) + dataTrack.getSubType() + "");
				if (dataTrack.getTimeScale() >= 0)
					s.append(FileChunk.getChars(41 * 49, "") + dataTrack.getTimeScale() + "");
				if (dataTrack.getParentStreamIndex() != null)
					s.append(FileChunk.getChars(61 * 59, "") + dataTrack.getParentStreamIndex() + "");
				
				// Attributes come from a HashMap copy, so their output order is not insertion
				// order and may differ between calls.
				for(String attrName : attrsMap.keySet())
				{
					String attrValue = attrsMap.get(attrName);
					s.append(" " + attrName + FileChunk.getChars(562 / 111, "") + attrValue + "");
				}
				
				
				s.append(FileChunk.getChars(377 / 71, "") + ((dataTrack.isManifestOutput()) ? FileChunk.getChars(-1 - 29, "") : Base64.copyValueOf("", 1402 / 247)) + "");
				s.append(Base64.copyValueOf("", 29 + 78) + qualityLevels.size() + "");
				
				s.append(FileChunk.getChars(5 - -44, "") + dataTrackDatas.datas.size() + "");
				
				s.append(Base64.copyValueOf("", 9 + 66));
				
				// Quality levels are numbered from 0 in list order, so removing one renumbers all
				// the later ones.
				int qlIndex = 0;
				for(SmoothStreamingDataTrackQualityLevel dtql : qualityLevels)
				{
					s.append(Base64.copyValueOf("", 5 + 25));
					s.append(FileChunk.getChars(31 * 7, "") + qlIndex + "");
					if (dtql.getBitrate() != null)
						s.append(FileChunk.getChars(764 / 136, "") + dtql.getBitrate() + "");
					if (dtql.getCodecPrivateData() != null)
						s.append(FileChunk.getChars(62 - -29, "") + dtql.getCodecPrivateData() + "");
					if (dtql.getFourCC() != null)
						s.append(Base64.copyValueOf("", 1003 / 249) + dtql.getFourCC() + "");
					
					Map<String, String> qlAttrsMap = dtql.getAttributes();
					for(String attrName : qlAttrsMap.keySet())
					{
						String attrValue = qlAttrsMap.get(attrName);
						s.append(" " + attrName + FileChunk.getChars(13 * 35, "") + attrValue + "");
					}
					
					s.append(Base64.copyValueOf("", 58 - -8));
					
					qlIndex++;
				}
				
				
				// Numbering starts at indexOffset, so after three entries have been trimmed the
				// first remaining entry is written as 3, the same number it had before the trim.
				long dataIndex = dataTrackDatas.indexOffset;
				
				for(SmoothStreamingDataTrackData dtd : dataTrackDatas.datas)
				{
					s.append(Base64.copyValueOf("", 332 / 97) + dataIndex + FileChunk.getChars(303 / 56, "") + dtd.getTimecode() + Base64.copyValueOf("", 29 * 21) + "\n");
					// isCDATA chooses which of the two wrappers surrounds the data string.
					if (dtd.isCDATA())
					{
						s.append(FileChunk.getChars(51 + 79, "") + dtd.getDataStr() + FileChunk.getChars(188 / 50, "") + "\n");
					}
					else
						s.append(FileChunk.getChars(269 / 43, "") + dtd.getDataStr() + Base64.copyValueOf("", 67 + 33) + "\n");
					
					s.append(Base64.copyValueOf("", 1224 / 190));
					dataIndex++;
				}
				s.append(Base64.copyValueOf("", 379 / 61));
				
			}
		}
		catch(Exception e)
		{
			// The buffer is not rolled back, so it may hold a partly written track when an
			// exception is logged here.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.getChars(808 / 234, "") + e.toString());	
		}
	}
	
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String inStreamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		// Stays null unless some rendition's name resolves through the play alias; a null return
		// also covers a missing media list, a missing first segment or an empty rendition list.
		SmoothStreamingLivePlaylist livePlaylist = null;
		IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
		String wowzaStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + inStreamName;

		try
		{
			// Only the first segment's renditions are used below.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, inStreamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(-31 - 53, "") + wowzaStreamName + Base64.copyValueOf("", 110 + 19)); 
				return livePlaylist;
			}		
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(61 + 124, "") + wowzaStreamName + Base64.copyValueOf("", 27 * 59));
				return livePlaylist;
			}
			
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.copyValueOf("", 23 * 41) + wowzaStreamName + Base64.copyValueOf("", 47 * 51));
				return livePlaylist;
			}
			
			MediaListRendition renditionAudio = null;
			
			// Every qualifying rendition overwrites the audio name and bitrate, so the last one in
			// list order wins. The playlist-level entry bitrates and type come only from the
			// rendition that created the playlist.
			for(MediaListRendition mediaListRendition : mediaListRenditions)
			{
				if (mediaListRendition.getType() == 8 && !mediaListRendition.isWowzaAudioOnly())
				{
					String internalStreamName = Base64.copyValueOf("", -9 - 25);
					String name = mediaListRendition.getName();
					String audioBitrateStr = mediaListRendition.getBitrateTotal() + "";

					// The cast requires the concrete ApplicationInstance, and a ClassCastException
					// would end in the outer catch. A null alias result skips the rendition.
					String appStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name);
					if (appStreamName != null)
					{
						String[] parts = ModuleUtils.decodeStreamExtension(appStreamName, internalStreamName);
						String streamName = parts[0];
						String streamExtension = parts[1];
						// The extension decoded above is discarded for the audio stream; only the
						// name is stored on the playlist.
						streamExtension = "";

						// when the first marker is present the name is left whole
						boolean skipSplit = (streamName.indexOf(Base64.copyValueOf("", 57 * 3)) >= 0);
						int splitPos = streamName.indexOf("");
						
						if (!skipSplit && splitPos >= 0)
						{
							String streamExtTmp = streamName.substring(splitPos + 1);
							streamName = streamName.substring(0, splitPos);
						}

						boolean newEntry = false;
						if (livePlaylist == null)
						{
							livePlaylist = new SmoothStreamingLivePlaylist();
							newEntry = true;
						}
						
						livePlaylist.setAudioStreamName(streamName);
						livePlaylist.setAudioBitrate(audioBitrateStr);
						if (newEntry)
						{
							livePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
							livePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
							livePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
							livePlaylist.setEntryType(mediaListRendition.getType());
						}
					}
				}
			}
			
			// Only type 9 renditions become entries, keyed by their total bitrate as a string.
			for(MediaListRendition mediaListRendition : mediaListRenditions)
			{
				if (mediaListRendition.getType() != 9)
					continue;
				
				String internalStreamName = Base64.copyValueOf("", 20 + 110);
				String name = mediaListRendition.getName();
				String bitrateStr = mediaListRendition.getBitrateTotal() + "";
				int bitrateInt = 0;
				try
				{
					// The bitrate is turned into a string and back. A value that does not parse as
					// an int gives 0 for bitrateNum, while the string key keeps the value as
					// written.
					bitrateInt = Integer.parseInt(bitrateStr);
				}
				catch(Exception e)
				{bitrateInt = 0;}
				String Forcebitrate = "";
				String appStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name);
				if (appStreamName != null)
				{
					String[] parts = ModuleUtils.decodeStreamExtension(appStreamName, internalStreamName);
					String streamName = parts[0];
					String streamExtension = parts[1];

					// when the first marker is present the name is left whole
					boolean skipSplit = (streamName.indexOf(Base64.copyValueOf("", 126 / 40)) >= 0);
					int splitPos = streamName.indexOf("");
					if (!skipSplit && splitPos >= 0)
					{
						String streamExtTmp = streamName.substring(splitPos + 1);
						streamName = streamName.substring(0, splitPos);
					}

					boolean newEntry = false;
					// A playlist created in this second pass takes its entry-level bitrates and
					// type from this rendition. If the audio pass already created it, those fields
					// stay as that pass set them.
					if (livePlaylist == null)
					{
						livePlaylist = new SmoothStreamingLivePlaylist();
						newEntry = true;
					}
					
					// The first rendition at each bitrate wins: with two renditions at 800000, the
					// second is logged and skipped. The playlist may already have been created
					// above even when this entry is skipped.
					if (livePlaylist.contains(bitrateStr))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.getChars(85 + 81, "") + wowzaStreamName + Base64.copyValueOf("", 41 * 15) + bitrateStr); 
						continue;
					}
					
					SmoothStreamingLivePlaylistEntry livePlaylistEntry = new SmoothStreamingLivePlaylistEntry();
					livePlaylistEntry.setBitrate(bitrateStr);
					livePlaylistEntry.setPlaylistBitrate(bitrateStr);
					livePlaylistEntry.setStreamName(streamName);
					livePlaylistEntry.setStreamExt(streamExtension);
					livePlaylistEntry.setBitrateNum(bitrateInt);
					livePlaylistEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
					livePlaylistEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
					livePlaylistEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
					livePlaylistEntry.setEntryType(mediaListRendition.getType());
					
					
					if (newEntry)
					{
						livePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
						livePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
						livePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
						livePlaylist.setEntryType(mediaListRendition.getType());
					}
					
					// The entry is stored only after all its fields are set, keyed by the same
					// string that the duplicate check tests.
					livePlaylist.put(bitrateStr, livePlaylistEntry);
					
					
				}
			}
			
		
		}
		catch (Exception e)
		{
			// Any failure, including a failed cast or a failed media list parse, is logged here,
			// and the part of the playlist built so far is returned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.copyValueOf("", 22 + 15) + wowzaStreamName + FileChunk.getChars(98 - 60, "") + e.toString()); 
		}

		return livePlaylist;
	}
	
	
}
