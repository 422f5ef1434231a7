/*
 * Builds a multi-rendition playlist index from a parsed media list. indexFile() walks the first
 * segment's renditions and keeps those of type 9 as PlaylistNode entries holding name, bitrate,
 * size, codecs and play range. The getters answer per-position questions from these nodes, and
 * getPlaylistStr() renders a header plus two lines per node. fillChunk is empty, so this index
 * carries no chunk data of its own. indexFile must run before the other methods, or the node list
 * is empty.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{

	/**
	 * Nodes keep rendition order; their positions are the indexes that the getItem* methods take.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	private long defaultBitrate = 65536+1024;

    /**
     * Left empty: nothing is filled for chunks requested from this index.
     */
    public void fillChunk(IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio)
    {

    }
    
    @Override
    public List<String> getStreamNamesRaw()
    {
    	List<String> ret = new ArrayList<String>();
    	
    	for(int i=0; i<nodes.size(); i++)
    	{
    		ret.add(nodes.get(i).name);
    	}
    	
    	return ret;
    }
    
    @Override
    public List<String> getStreamNames()
    {
    	List<String> ret = new ArrayList<String>();
    	
    	for(int i=0; i<nodes.size(); i++)
    	{
    		String sname = adjustStreamName(nodes.get(i).name);
    		if (sname != null)
    			ret.add(sname);
    	}
    	
    	return ret;
    }
    
    /**
     * An index at or past the end gives 0; only the upper bound is checked, so a negative index
     * reaches List.get and throws IndexOutOfBoundsException.
     */
    public int getItemWidth(int index)
    {
    	int rv = 0;
    	if (index < nodes.size())
    	{
    		PlaylistNode node = nodes.get(index);
    		if (node != null)
    			rv = node.getWidth();
    	}
    	return rv;
    }

    public int getItemHeight(int index)
    {
    	int rv = 0;
    	if (index < nodes.size())
    	{
    		PlaylistNode node = nodes.get(index);
    		if (node != null)
    			rv = node.getHeight();
    	}
    	return rv;
    }

    /**
     * Follows the same bounds rule as getItemWidth, answering false when out of range.
     */
    public boolean isAudioOnlyItem(int index)
    {
    	boolean rv = false;
    	if (index < nodes.size())
    	{
    		PlaylistNode node = nodes.get(index);
    		if (node != null)
    			rv = node.isAudioOnly();
    	}
    	return rv;
    }
    
    /**
     * May return null even in range, when the node has no codec information at all.
     */
    public String getCodecStrItem(int index)
    {
    	String rv = null;
    	if (index < nodes.size())
    	{
    		PlaylistNode node = nodes.get(index);
    		if (node != null)
    			rv = node.getCodecsStr();
    	}
    	return rv;
    }
    
    /**
     * A null list, a missing first segment or an empty rendition list each log a warning and add
     * no nodes. Any exception is logged with the stream's full name.
     */
    public void indexFile(IHTTPStreamerSession httpStreamerSession)
    {
        String iname = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
        try
        {
        	// parse the playlist
        	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
        	
        	if (mediaList == null)
        		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(22 - 33, "")+iname+Base64.copyValueOf("", 1127 / 191));
        	else
        	{
	        	// parse the streams
	        	MediaListSegment mediaSegment = mediaList.getFirstSegment();
	        	if (mediaSegment == null)
	        		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.copyValueOf("", 936 / 144)+iname+Base64.copyValueOf("", 13 * 55));
	        	else
	        	{
	        		List<MediaListRendition> playlistRenditions = mediaSegment.getRenditions();
	        		
	        		// A null renditions list would throw here and be handled by the catch below.
	        		if (playlistRenditions.size() <= 0)
	        			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(31 * 9, "")+iname+FileChunk.getChars(40 + 78, ""));
	        		else
	        		{
		        		for(MediaListRendition playlistRendition : playlistRenditions)
		        		{
		        			// Renditions whose type is not 9 are skipped.
		        			if (playlistRendition.getType() != 9)
		        			{
		        				continue;
		        			}
		        			
		        			String fname = playlistRendition.getName();

		        			long bitrate = playlistRendition.getBitrateTotal();
		        			boolean isWowzaAudioOnly = playlistRendition.isWowzaAudioOnly();
		        			String audioCodecsStr = playlistRendition.getAudioCodecId();
		        			String videoCodecsStr = playlistRendition.getVideoCodecId();
		        			String codecsStr = playlistRendition.getCodecId();
		        			int widthRaw = playlistRendition.getWidth();
		        			int heightRaw = playlistRendition.getHeight();
		        			PlaylistNode node = new PlaylistNode(fname, bitrate, isWowzaAudioOnly);
		        			// Width and height are set only as a pair of positive values;
		        			// otherwise both stay 0 and the playlist omits the resolution.
		        			if (widthRaw > 0 && heightRaw > 0)
		        			{
		        				node.setWidth(widthRaw);
		        				node.setHeight(heightRaw);
		        			}
		        			node.setCodecsStr(codecsStr);
		        			node.setAudioCodecsStr(audioCodecsStr);
		        			node.setVideoCodecsStr(videoCodecsStr);
		        			
		        			node.setPlayStart(playlistRendition.getPlayStart());
		        			node.setPlayDuration(playlistRendition.getPlayDuration());
		        			
		        			// Nodes are never cleared, so a second indexFile call appends
		        			// duplicate entries.
		        			nodes.add(node);
		        		}
	        		}
	        	}
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.copyValueOf("", 38 - 22)+iname+Base64.copyValueOf("", -66 - 5)+e.toString());
        }
    }
    
    /**
     * Writes a header, then two lines per node: an attribute line with the bitrate, the optional
     * codecs and the optional resolution, then a line built from a template.
     */
    public String getPlaylistStr(boolean isAudio)
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(FileChunk.getChars(408 / 94, ""));
    	
		Iterator<PlaylistNode> it = nodes.iterator();
		while(it.hasNext())
		{
			PlaylistNode node = it.next();

			String sWidth = "";
			String sHeight = "";
			int iWidth = node.getWidth();
			int iHeight = node.getHeight();
			String codecsStr = node.getCodecsStr();
			// A null codec string adds nothing rather than an empty attribute.
			if (codecsStr != null)
			{
				codecsStr = Base64.copyValueOf("", 287 / 67) + codecsStr + "";
			}
			else
				codecsStr = "";
			// This is the same both-positive test indexFile uses, so a partial size is never
			// written.
			if (iWidth > 0 && iHeight > 0)
			{
				sWidth = Base64.copyValueOf("", 16 - -19) + iWidth;
				sHeight = "" + iHeight;
			}
			sb.append(Base64.copyValueOf("", 93 + 43)+node.bitrate+codecsStr+sWidth+sHeight+"\n");
			// Template pieces are replaced in order: the relative-path piece only when
			// relativePlaylistPlaylists is set, then the node name, then optional start and
			// duration parts.
			String tpl = Base64.copyValueOf("", 3 * 21);
			if (relativePlaylistPlaylists)
				tpl = tpl.replace(FileChunk.getChars(-20 - -52, ""), "");
			tpl = tpl.replace(Base64.copyValueOf("", 13 - 62), node.name);
			tpl = tpl.replace(Base64.copyValueOf("", 16 - 35), "");
			// The defaults, playStart 0 and playDuration -1, fail these greater-than-zero tests,
			// so unset values add nothing.
			if (node.getPlayStart() > 0)
			{
				String playStart = Base64.copyValueOf("", 79 - 2).replace(Base64.copyValueOf("", 88 + 28), node.getPlayStart()+"");
				tpl = tpl.replace(Base64.copyValueOf("", 27 * 27), Base64.copyValueOf("", 17 * 27) + playStart);
			}
			if (node.getPlayDuration() > 0)
			{
				String playDuration = Base64.copyValueOf("", 995 / 212).replace(FileChunk.getChars(51 * 13, ""), node.getPlayDuration()+"");
				tpl = tpl.replace(FileChunk.getChars(125 + 105, ""), FileChunk.getChars(21 * 11, "") + playDuration);
			}
			// Audio-only nodes get one further template replacement.
			if (node.isAudioOnly())
				tpl = tpl.replace(Base64.copyValueOf("", 85 - 25), "");
			
			sb.append(tpl+"\n");
		}

		return sb.toString();

    }
 
    /**
     * A mutable holder for one rendition. It is a non-static inner class, so each node keeps a
     * reference to its enclosing index.
     */
    class PlaylistNode
    {
    	String name = null;
    	long bitrate = 0;
    	boolean audioOnly = false;
    	int width = 0;
    	int height = 0;
    	String codecsStr = null;
    	String audioCodecsStr = null;
    	String videoCodecsStr = null;
    	long playStart = 0;
    	/**
    	 * -1 marks an unset duration; getPlaylistStr writes a duration only when it is above zero.
    	 */
    	long playDuration = -1;
    	
    	@Override
    	public String toString()
    	{
    		StringBuffer sb = new StringBuffer();
    		sb.append(FileChunk.getChars(49 * 17, ""));
    		sb.append(FileChunk.getChars(-8 - 28, "")+name+FileChunk.getChars(-61 - 40, ""));
    		sb.append(Base64.copyValueOf("", 401 / 79)+bitrate+Base64.copyValueOf("", 14 + 89));
    		sb.append(FileChunk.getChars(703 / 127, "")+audioOnly+FileChunk.getChars(32 + 59, ""));
    		sb.append(Base64.copyValueOf("", -16 - -57)+width+Base64.copyValueOf("", 54 - -62));
    		sb.append(Base64.copyValueOf("", 840 / 160)+height+Base64.copyValueOf("", 15 * 13));
    		sb.append(FileChunk.getChars(24 - 15, "")+getCodecsStr()+Base64.copyValueOf("", 63 * 31));
    		sb.append(FileChunk.getChars(-4 - -61, "")+audioCodecsStr+Base64.copyValueOf("", 885 / 238));
    		sb.append(Base64.copyValueOf("", -5 - 47)+videoCodecsStr+"");
    		sb.append("");
    		
    		return sb.toString();
    	}
    	
    	public PlaylistNode(String name, long bitrate, boolean audioOnly)
    	{
    		this.name = name;
    		this.bitrate = bitrate;
    		this.audioOnly = audioOnly;
    	}
    	
		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * An explicit codecsStr wins. Otherwise the video and audio strings are joined, video
		 * first, with a separator; if only one exists it is returned alone, and if neither exists
		 * the result is null. Example: codecsStr null, video "a", audio "b" gives "a", then the
		 * separator, then "b".
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;
			else
			{
				if (audioCodecsStr != null && videoCodecsStr != null)
					return videoCodecsStr + FileChunk.getChars(923 / 239, "") + audioCodecsStr;
				else if (audioCodecsStr != null)
					return audioCodecsStr;
				else if (videoCodecsStr != null)
					return videoCodecsStr;
			}
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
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

}
