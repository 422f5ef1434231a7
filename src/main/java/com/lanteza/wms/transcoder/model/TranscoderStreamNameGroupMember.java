/*
 * Builds the playlist rendition entry for one named transcoder destination. It fills a
 * MediaListRendition with bitrate, codec string and frame size, taken from the destination's own
 * settings or, for passthrough, from the live transcoding session. checkRediness looks the
 * destination up by name in both the stream and the session, and handles audio, then video. It
 * copies any still-missing facts into a caller-supplied readiness object and latches isAllReady
 * once nothing is missing, so later calls return early. getAudioCodec and geVideoCodec use the
 * same lookup to report the effective codec id.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Guards name, isAllReady and the rendition reference; setLock lets a caller make several
	 * objects share one monitor.
	 */
	protected Object lock = new Object();

	/**
	 * Key for the destination lookups in both the stream and the session; with the default "" the
	 * lookups run against an empty name until setName is called.
	 */
	protected String name = ""; 
	/**
	 * Filled in place by checkRediness; getMediaListRendition hands out this same instance.
	 */
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * isVideo and isAudio decide whether each track is examined; both start true.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * One-way latch: set only when a whole check finds nothing missing, and never reset here.
	 */
	protected boolean isAllReady = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns -1 when audio is off, when either the stream or the session destination for name is
	 * absent, or when the destination has no audio settings; otherwise returns the destination
	 * codec, falling back to the session's source audio codec when that is -1 (which can itself
	 * still be -1).
	 */
	public int getAudioCodec(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;
		if (isAudio)
		{
			// The session destination is only tested for presence; both lookups must succeed
			// before any codec is read.
			TranscoderStreamDestination dst = transcoderStream.getDestination(name);
			TranscoderSession transcodingSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDst = transcodingSession.getSessionDestination(name);
			if (dst != null && transcoderSessionDst != null)
			{
				TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
				if (dstAudio != null)
				{
					audioCodec = dstAudio.getCodec();
					// -1 means the codec of the source is used
					if (audioCodec == -1)
					{
						audioCodec = transcodingSession.getSourceAudioCodec();
					}
				}
			}
		}
		return audioCodec;
	}
	
	/**
	 * Same lookup and fallback as getAudioCodec, applied to the video settings and the source
	 * video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;
		if (isVideo)
		{
			TranscoderStreamDestination dst = transcoderStream.getDestination(name);
			TranscoderSession transcodingSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDst = transcodingSession.getSessionDestination(name);
			if (dst != null && transcoderSessionDst != null)
			{
				TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
				if (dstVideo != null)
				{
					videoCodec = dstVideo.getCodec();
					if (videoCodec == -1)
					{
						videoCodec = transcodingSession.getSourceVideoCodec();
					}
				}
			}
		}
		return videoCodec;
	}
	
	/**
	 * Each call recomputes every field from current session state. Missing items are only ever
	 * switched on in rediness, so one readiness object can gather results from several members.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		synchronized(lock)
		{
			if (isAllReady)
			{
				return;
			}
		}
						
		// Runs outside the lock; only the early-exit test and the final latch are synchronized.
		TranscoderStreamDestination dst = transcoderStream.getDestination(name);
		TranscoderSession transcodingSession = transcoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDst = transcodingSession.getSessionDestination(name);
		// If either destination is absent, nothing is added to rediness and isAllReady stays
		// false, so the next call tries again.
		if (dst != null && transcoderSessionDst != null)
		{
	        // Extension first, then stream name, joined with nothing between them.
	        String renditionName = transcoderSessionDst.getDstStreamExt()+""+transcoderSessionDst.getDstStreamName();
	        mediaListRendition.setName(renditionName);
	        
	        // Per-call flags, all starting false; each one is copied into rediness only when it
	        // ends up true.
	        boolean bitrateAudioMissing = false;
	        boolean bitrateVideoMissing = false;
	        boolean audioCodecIdMissing = false;
	        boolean videoCodecIdMissing = false;
	        boolean sizeMissing = false;
	        
			// A disabled destination sets no flags at all, so it is latched as all-ready with only
			// its name filled in.
			if (dst.isEnable() && isAudio)
	        {
				TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
				if (dstAudio != null)
				{
		        	int dstAudioCodec = dstAudio.getCodec();
		    		// Codec -1 means passthrough: both the bitrate and the codec come from the
		    		// session's source audio.
		    		if (dstAudioCodec == -1)
		    		{
		    			if (transcodingSession.isSourceAudioBitrateAvailable())
		    				mediaListRendition.setBitrateAudio((int)transcodingSession.getSourceAudioBitrate());
		    			else
		    				bitrateAudioMissing = true;
		    			
		    			int sourceAudioCodecId = transcodingSession.getSourceAudioCodec();
		        		if (sourceAudioCodecId != -1)
		        		{
			            	// For source codec ids 10 and 2, the codec string needs the session's
			            	// detailed audio codec info, which may not exist yet; other ids are
			            	// described from the id alone.
			            	if (sourceAudioCodecId == 10)
			            	{
			            		MediaCodecInfoAudio sessionAudioCodecInfo = transcodingSession.getSessionAudio().getCodecInfo();
			            		if (sessionAudioCodecInfo != null)
			            			mediaListRendition.setAudioCodecId(sessionAudioCodecInfo.toCodecsStr());
			            		else
			            			audioCodecIdMissing = true;
			                }
			            	else if (sourceAudioCodecId == 2)
			            	{
			            		MediaCodecInfoAudio sessionAudioCodecInfo = transcodingSession.getSessionAudio().getCodecInfo();
			            		if (sessionAudioCodecInfo != null)
			            			mediaListRendition.setAudioCodecId(sessionAudioCodecInfo.toCodecsStr());
			            		else
			            			audioCodecIdMissing = true;
			            	}
		            		else
		            		{
		    	            	MediaCodecInfoAudio sessionAudioCodecInfo = new MediaCodecInfoAudio();
		    	            	sessionAudioCodecInfo.setCodecId(sourceAudioCodecId);
		    	            	mediaListRendition.setAudioCodecId(sessionAudioCodecInfo.toCodecsStr());
		            		}
		        		}
		        		else
		        		{
		        			audioCodecIdMissing = true;
		        		}
		    		}
		    		else if (dstAudioCodec == 10 || dstAudioCodec == 9)
		    		{
		    			int dstAudioBitrate = dstAudio.getBitrate();
		    			// Only a positive configured bitrate counts; 0 or a negative value marks
		    			// the bitrate as missing.
		    			if (dstAudioBitrate > 0)
		    				mediaListRendition.setBitrateAudio(dstAudioBitrate);
		    			else
		    				bitrateAudioMissing = true;
		    			
		    			MediaCodecInfoAudio sessionAudioEncodeCodecInfo = null;
		    			TranscoderSessionAudioEncode sessionAudioEncode = transcodingSession.getSessionAudio().getEncode(name);
		    			if (sessionAudioEncode != null)
		    				sessionAudioEncodeCodecInfo = sessionAudioEncode.getCodecInfo();
		    			
		    			if (sessionAudioEncodeCodecInfo != null)
		    				mediaListRendition.setAudioCodecId(sessionAudioEncodeCodecInfo.toCodecsStr());
		    			else
		    				audioCodecIdMissing = true;
		    		}
		        	else
		        	{
		    			// For any other codec id, the codec string is built from the id alone, so
		    			// only the bitrate can be missing here.
		    			int dstAudioBitrate = dstAudio.getBitrate();
		    			if (dstAudioBitrate > 0)
		    				mediaListRendition.setBitrateAudio(dstAudioBitrate);
		    			else
		    				bitrateAudioMissing = true;
		            	MediaCodecInfoAudio dstAudioCodecInfo = new MediaCodecInfoAudio();
		            	dstAudioCodecInfo.setCodecId(dstAudioCodec);
	            		mediaListRendition.setAudioCodecId(dstAudioCodecInfo.toCodecsStr());
		        	}
				}
				else
				{
					bitrateAudioMissing = audioCodecIdMissing = false;
				}
	        }
			if (dst.isEnable() && isVideo)
	        {
				TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
				if (dstVideo != null)
				{
		        	int dstVideoCodec = dstVideo.getCodec();
		    		// Video passthrough: the bitrate and codec come from the session's source
		    		// video.
		    		if (dstVideoCodec == -1)
		    		{
		    			if (transcodingSession.isSourceVideoBitrateAvailable())
		    				mediaListRendition.setBitrateVideo((int)transcodingSession.getSourceVideoBitrate());
		    			else
		    				bitrateVideoMissing = true;
		    			
		    			int sourceVideoCodecId = transcodingSession.getSourceVideoCodec();
		        		if (sourceVideoCodecId != -1)
		        		{
			            	// Only source codec id 7 supplies a codec string and display size from
			            	// the session's video info; any other source id sets the codec string
			            	// but leaves the size neither set nor flagged.
			            	if (sourceVideoCodecId == 7)
			            	{
			            		MediaCodecInfoVideo sessionVideoCodecInfo = transcodingSession.getSessionVideo().getCodecInfo();
			            		if (sessionVideoCodecInfo != null)
			            		{
			            			mediaListRendition.setVideoCodecId(sessionVideoCodecInfo.toCodecsStr());
			            			mediaListRendition.setSize(sessionVideoCodecInfo.getDisplayWidth(), sessionVideoCodecInfo.getDisplayHeight());
			            		}
			            		else
			            		{
			            			videoCodecIdMissing = sizeMissing = true;
			            		}
			                }
		            		else
		            		{
		    	            	MediaCodecInfoVideo sessionVideoCodecInfo = new MediaCodecInfoVideo();
		    	            	sessionVideoCodecInfo.setCodecId(sourceVideoCodecId);
		    	            	mediaListRendition.setVideoCodecId(sessionVideoCodecInfo.toCodecsStr());
		            		}
		        		}
		        		else
		        		{
		        			videoCodecIdMissing = sizeMissing = true;
		        			
		        		}
		    		}
		    		else if (dstVideoCodec == 7 || dstVideoCodec == 8)
		    		{
		    			int dstVideoBitrate = dstVideo.getBitrate();
		    			if (dstVideoBitrate > 0)
		    				mediaListRendition.setBitrateVideo(dstVideoBitrate);
		    			else
		    				bitrateVideoMissing = true;
		    			
		    			MediaCodecInfoVideo sessionVideoEncodeCodecInfo = null;
		    			TranscoderSessionVideoEncode sessionVideoEncode = transcodingSession.getSessionVideo().getEncode(name);
		    			if (sessionVideoEncode != null)
		    				sessionVideoEncodeCodecInfo = sessionVideoEncode.getCodecInfo();
		    			
		    			if (sessionVideoEncodeCodecInfo != null)
		    			{
			    			mediaListRendition.setVideoCodecId(sessionVideoEncodeCodecInfo.toCodecsStr());
				    		mediaListRendition.setSize(sessionVideoEncodeCodecInfo.getDisplayWidth(), sessionVideoEncodeCodecInfo.getDisplayHeight());
		    			}
		    			else
		    			{
		    				videoCodecIdMissing = sizeMissing = true;
		    			}
		    		}
		        	else
		        	{
		    			// For any other codec id, the codec string is built from the id; the size
		    			// is neither set nor flagged.
		    			int dstVideoBitrate = dstVideo.getBitrate();
		    			if (dstVideoBitrate > 0)
		    				mediaListRendition.setBitrateVideo(dstVideoBitrate);
		    			else
		    				bitrateVideoMissing = true;
		            	MediaCodecInfoVideo dstVideoCodecInfo = new MediaCodecInfoVideo();
		            	dstVideoCodecInfo.setCodecId(dstVideoCodec);
	            		mediaListRendition.setVideoCodecId(dstVideoCodecInfo.toCodecsStr());
		        	}
				}
				else
				{
					// With video on and no video settings, all three video flags stay set, so this
					// member never latches as ready.
					bitrateVideoMissing = videoCodecIdMissing = sizeMissing = true;
				}
	        }

    		if (bitrateAudioMissing || bitrateVideoMissing)
    			rediness.bitrateMissing = true;
    		if (audioCodecIdMissing)
    			rediness.audioCodecIdMissing = true;
    		if (videoCodecIdMissing)
    			rediness.videoCodecIdMissing = true;
    		if (sizeMissing)
    			rediness.sizeMissing = true;
    		
			synchronized(lock)
			{
	    		// Latches only when all five local flags are false, e.g. an enabled destination
	    		// with video codec 7 but no encoder info yet keeps isAllReady false.
	    		if (!bitrateAudioMissing && !audioCodecIdMissing && !bitrateVideoMissing && !videoCodecIdMissing && !sizeMissing)
	    			isAllReady = true;
			}
		}
	}
	
	/**
	 * Uses name, or a fallback built from a fixed prefix plus name when name is null, and replaces
	 * every occurrence of a fixed token with streamName.
	 */
	public String getName(String streamName)
	{
		String itemName = getName();
		if (itemName == null)
			itemName = Base64.copyValueOf("", 25 * 19) + name;
		return itemName.replace(Base64.copyValueOf("", -10 - 55), streamName);
	}

	public String getName() {
		String itemName;
		synchronized(lock)
		{
			itemName =  name;
		}
		return itemName;
	}

	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the live instance rather than a copy, so callers see later updates from
	 * checkRediness.
	 */
	public MediaListRendition getMediaListRendition() {
		MediaListRendition itemRendition;
		synchronized(lock)
		{
			itemRendition =  mediaListRendition;
		}
		return itemRendition;
	}
	
}
