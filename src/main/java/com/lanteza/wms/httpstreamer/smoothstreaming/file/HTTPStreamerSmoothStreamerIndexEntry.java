/*
 * Describes one audio or video track of a Smooth Streaming index and reads its fragments. It holds
 * the stream name, extension, bitrate label, per-track bitrates, play window, media info and
 * fragment lists. open() builds a disconnected media stream, gets a reader from MediaReaderFactory
 * and, if it implements IMediaReaderSmoothStreamer, configures it, opens it and passes it this
 * entry. getAudioFragment and getVideoFragment delegate to that reader, and close() drops it, so
 * isOpen() reflects whether a Smooth reader is attached. Set the video and audio flags before
 * open(), because open copies them into the reader.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	
	protected  boolean isVideo = false;
	protected  boolean isAudio = false;
	protected  String streamName = null;
	protected  String streamExt = null;
	protected  String bitrate = null;
	protected  String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9, the type value the playlist index gives video renditions; playlist entries
	 * overwrite it with the rendition's own type.
	 */
	protected int entryType = 9;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	/**
	 * The raw reader from the factory. mediaReader is the same object viewed through the Smooth
	 * interface, or null if the cast did not apply.
	 */
	protected IMediaReader baseReader = null;
	
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;	
	
	protected int index = 0;
	
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	/**
	 * Starts at -1, unlike playStart's 0; both index types overwrite the pair from their own play
	 * window.
	 */
	protected long playDuration = -1;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entryCheck)
	{
		// Only this entry's name and extension are checked for null. A null field in entryCheck
		// just makes equals return false, e.g. ("a","mp4") against ("a","mp4") is true, against
		// ("a",null) is false.
		if(streamName == null)
			return false;
		if(streamExt == null)
			return false;
		return streamName.equals(entryCheck.streamName) && streamExt.equals(entryCheck.streamExt);
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}
	
	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	public void close()
	{
		try
		{
			// The inner catch swallows a failing reader close, so the two references below are
			// still cleared and isOpen() turns false.
			if(baseReader != null)
			{
				try
				{
					baseReader.close();
				}
				catch (Exception baseE)
				{
				}
			}
			baseReader = null;
			mediaReader = null;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.getChars(27*29, "")+e.toString());
			e.printStackTrace();			
		}
	}
	
	public boolean isOpen()
	{
		return mediaReader != null;
	}

	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		try
		{
			String streamName = this.getStreamName();
			String streamExt = this.getStreamExt();
			MediaStreamMap streams = appInstance.getStreams();
			// The stream is never connected to a source. It only carries the name, extension and
			// app instance that the factory and reader init need.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0, -1, 1);
 			 			
 			// The reader name is the entry's extension plus a fixed suffix. The same value selects
 			// the reader here and is passed to init.
 			String rname = this.streamExt+Base64.copyValueOf("", -51-42);
 			
 			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), rname);
 			// A null result or a reader without the Smooth interface leaves mediaReader as it was,
 			// and nothing is configured or opened.
 			if(baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
 			{
 				String streamStoragePath = appInstance.getStreamStoragePath();
 				mediaReader = (IMediaReaderSmoothStreamer)baseReader;
 				mediaReader.setSmoothVideo(isVideo);
 				mediaReader.setSmoothAudio(isAudio);
 				mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
 				mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
 				mediaReader.setHttpStreamerSession(httpSession);
 				// init must come before open, and indexEntry(this) runs last so the reader gets an
 				// opened entry to index into.
 				mediaReader.init(appInstance, stream, rname, streamStoragePath, streamName);
 				mediaReader.open(streamStoragePath, streamName);
 				mediaReader.indexEntry(this);
 			}
 			// With no Smooth reader, both flags are cleared so the entry reports neither audio nor
 			// video.
 			if(mediaReader == null)
 			{
 				setVideo(false);
 				setAudio(false);
 			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.copyValueOf("", 81-63)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	// keeps only the first fragment, without its last 8 bytes
	private final RTPPacketFragmentList trimFragmentHeader(RTPPacketFragmentList fragmentList)
	{
		RTPPacketFragmentList trimmedFragmentList = new RTPPacketFragmentList();
		
		List<RTPPacketFragment> fragments = fragmentList.getFragments();
		// An empty input list gives an empty result, not null.
		if(fragments.size() > 0)
		{
			RTPPacketFragment fragment = fragments.get(0);
			// A first fragment of 8 bytes or fewer also gives an empty list. A 100-byte fragment
			// becomes one 92-byte fragment built on the same buffer and offset.
			if(fragment.getLen()>8)
			{
				trimmedFragmentList.addPacketFragment(new RTPPacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()-8));
			}
		}			
			
		return trimmedFragmentList;
	}
	
	public RTPPacketFragmentList getAudioFragment(long timecode, boolean trimHeader)
	{
		// Returns null when no reader is attached. Otherwise it returns the reader's list for this
		// entry and timecode, trimmed when trimHeader is set.
		RTPPacketFragmentList fragmentList = null;
		if(mediaReader != null)
		{
			fragmentList = mediaReader.getAudioFragment(this,  timecode);
			if(trimHeader)
				fragmentList = trimFragmentHeader(fragmentList);
		}
		return fragmentList;
	}
	
	public RTPPacketFragmentList getVideoFragment(long timecode, boolean trimHeader)
	{
		// Same flow as getAudioFragment, but it reads the video track.
		RTPPacketFragmentList fragmentList = null;
		if(mediaReader != null)
		{
			fragmentList = mediaReader.getVideoFragment(this,  timecode);
			if(trimHeader)
				fragmentList = trimFragmentHeader(fragmentList);
		}
		return fragmentList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		// An empty string is stored as null, so values passed through this setter never leave ""
		// behind: setPlaylistBitrate("") yields a getter result of null.
		if(playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int bitrateKbpsAudio)
	{
		this.entryBitrateAudio = bitrateKbpsAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int bitrateKbpsVideo)
	{
		this.entryBitrateVideo = bitrateKbpsVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int bitrateKbps)
	{
		this.entryBitrateTotal = bitrateKbps;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
