/*
 * Models one transcoded stream: a single source, a set of named destinations and the name groups
 * tied to them. Destinations live in a HashMap that every accessor locks on, so destinations can
 * be added, looked up or removed from different threads. The count methods walk that map, and
 * toString walks a snapshot of it. init and shutdown forward the LiveStreamTranscoder to the name
 * groups. The int constants give shared codes for pass-through and disabled tracks, encoder and
 * decoder implementations, fit modes and raw pixel formats.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME 		= "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME 	= "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME 	= "SourceVideoBitrate";
	
	/**
	 * Each placeholder takes the form ${Name}, built from the names above; STREAMNAME_PLACEHOLDER
	 * is ${SourceStreamName}.
	 */
	public static final String STREAMNAME_PLACEHOLDER           = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public static final String AUDIOBITRATE_PLACEHOLDER         = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public static final String VIDEOBITRATE_PLACEHOLDER         = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";

	/**
	 * These negative sentinels are stored in a rendition's codec field;
	 * TranscoderStreamDestination compares getCodec() against them to report pass-through or
	 * disabled.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	
	/**
	 * Decoder codes are numbered separately from encoder codes: 2 means NVIDIACUDA when encoding
	 * but QUICKSYNC_SOFTWARE when decoding. QUICKSYNC_AUTO is simply an alias of QUICKSYNC.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
		
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;

	
	public static final int FRAMESIZE_FITMODE_LETTERBOX    = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH     = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT    = 3;
	public static final int FRAMESIZE_FITMODE_CROP         = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH      = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE  = 6;

	/**
	 * Each FOURCC packs four ASCII characters into an int, with the first character in the lowest
	 * byte; YV12 is 0x59 | 0x56<<8 | 0x31<<16 | 0x32<<24 = 0x32315659.
	 */
	public static final int FOURCC_YV12 = ('Y' << 0) | ('V' << 8) | ('1' << 16) | ('2' << 24);
	public static final int FOURCC_I420 = ('I' << 0) | ('4' << 8) | ('2' << 16) | ('0' << 24);
	public static final int FOURCC_NV12 = ('N' << 0) | ('V' << 8) | ('1' << 16) | ('2' << 24);
	public static final int FOURCC_ARGB = ('A' << 0) | ('R' << 8) | ('G' << 16) | ('B' << 24);
	public static final int FOURCC_BGRA = ('B' << 0) | ('G' << 8) | ('R' << 16) | ('A' << 24);
	public static final int FOURCC_VUYA = ('V' << 0) | ('U' << 8) | ('Y' << 16) | ('A' << 24);
	
	/**
	 * The source is returned directly and is not covered by the destinations lock.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by destination name; every read or write synchronizes on this map itself.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder, transcoderStream);
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	/**
	 * Destinations without an audio part are skipped, so this count plus
	 * getCountOfTrueAudioEncodes equals the number of destinations that have one.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio audioRendition = dest.getAudio();
				if (audioRendition == null) continue;
				if (audioRendition.isPassTrough()) count++;
			}
		}
		
		return count;
	}
	
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio audioRendition = dest.getAudio();
				if (audioRendition == null) continue;
				if (!audioRendition.isPassTrough()) count++;
			}
		}
		
		return count;
	}

	
	/**
	 * As with audio, destinations without a video part are skipped, and this count plus
	 * getCountOfTrueVideoEncodes equals the number that have one.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo videoRendition = dest.getVideo();
				if (videoRendition == null) continue;
				if (videoRendition.isPassTrough()) count++;
			}
		}
		
		return count;
	}
	
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo videoRendition = dest.getVideo();
				if (videoRendition == null) continue;
				if (!videoRendition.isPassTrough()) count++;
			}
		}
		
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}
	
	/**
	 * A second put with an existing name replaces the earlier destination.
	 */
	public void putDestination(String name, TranscoderStreamDestination destination)
	{
		synchronized(destinations)
		{
			destinations.put(name, destination);
		}
	}
	
	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.get(name);
		}
	}	

	/**
	 * Returns the removed destination, or null when the name was absent.
	 */
	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.remove(name);
		}
	}

	/**
	 * Copies the values under the lock so callers can iterate without holding it and without
	 * seeing later changes. The order follows the HashMap and is unspecified.
	 */
	final List<TranscoderStreamDestination> getDestinationList()
	{
		List<TranscoderStreamDestination> destinationList = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			destinationList.addAll(destinations.values());
		}
		return destinationList;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.copyValueOf("", 1151 / 213));
		buf.append(FileChunk.getChars(1291 / 197, "") + source.toString() + Base64.copyValueOf("&)&", 1205 / 249));
		buf.append(FileChunk.getChars(151 / 47, ""));
		int idx = 0;
		for(TranscoderStreamDestination destination : getDestinationList())
		{
			// The separator goes before every destination except the first.
			if (idx > 0)
				buf.append(FileChunk.getChars(467 / 130, "/$"));
			buf.append(destination.toString());
			idx++;
		}
		buf.append("}");
		return buf.toString();
	}

	public TranscoderStreamNameGroups getNameGroups() {
		return nameGroups;
	}
}
