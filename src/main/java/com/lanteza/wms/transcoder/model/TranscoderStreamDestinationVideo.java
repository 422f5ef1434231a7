/*
 * Holds the video encoder settings for one transcoder destination and queues overlay and
 * frame-grab requests for the encoding side. Settings are plain fields with setters; init then
 * reads one logging property and recomputes fourcc from the codec. Overlay and frame-grab requests
 * are added by callers under one shared lock and drained in a single step by
 * getAndClearPendingOverlays and getAndClearPendingFrameGrabs, so each request is handed out by
 * exactly one drain. The settings fields are read and written without that lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{

	/**
	 * Stays 3 until set; toString renders it through
	 * TranscoderStreamUtils.frameSizeFitModeToString.
	 */
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;

	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;

	private String profile = Base64.copyValueOf("", 41 * 45);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;	
	private int keyFrameIntervalInterval = 90;	
	/**
	 * Starts at the value encoderToFourcc gives for any codec other than 8, and init overwrites
	 * it, so a setFourcc call made before init is lost.
	 */
	private int fourcc = 842094169;
	private int skipFrameCount = 0;

	/**
	 * When set, toString reads crop and srcRect at indices 0 to 3, so each array needs at least
	 * four entries; null means none, as isCrop and isSrcRect report.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	/**
	 * Keyed by parameter name; a second addEncodingParameter with the same key replaces the
	 * earlier value.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>(); 
	private boolean logEncodingParameters = false;
	/**
	 * Pending overlays by id; a null value is a clear request and still counts as pending.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>(); 
	/**
	 * Guards only overlays and frameGrabs.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	/**
	 * Returns the map itself, not a copy, so a caller that changes it changes this destination's
	 * parameters, with no locking.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

    public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
    {
    	this.destination = destination;
    }
    
    

	/**
	 * Only codec decides the result; implementation is taken but not read. For example codec 8
	 * gives 808596553, while codec -1 (pass-through) keeps the default.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		// YV12 unless the codec is 8, which takes I420
		int fourcc = 842094169;

		switch (codec)
		{
		
			case 8:
				fourcc = 808596553;
				break;

			default:
				break;

		}

		return fourcc;
	}

	

	/**
	 * Must run after codec and implementation are set, because fourcc is computed from them here.
	 */
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		// The current field value is passed as the default, so a missing property leaves logging
		// as it was before init.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.copyValueOf("", 5 * 63), logEncodingParameters);

		fourcc = encoderToFourcc(codec, implementation);

	}


	

	/**
	 * Builds a one-line summary of the settings; labels come from fixed lookups, and width/height
	 * pairs and crop values are joined with empty separators.
	 */
	public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append(Base64.copyValueOf("", -13 + 108));

        // A codec of -1 gets a fixed label instead of FLVUtils.videoCodecToString, matching
        // isPassTrough.
        buf.append(Base64.copyValueOf("", 233 / 60) + ((codec == -1) ? FileChunk.getChars(88 + 30, ""): FLVUtils.videoCodecToString(codec)) + FileChunk.getChars(25 * 41, ""));

        buf.append(Base64.copyValueOf("", 991 / 190) + implementation + Base64.copyValueOf("", 45 + 106));

        buf.append(Base64.copyValueOf("", 44 - -45) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.copyValueOf("", 12 - -9));
       
        buf.append(FileChunk.getChars(814 / 151, "") + bitrate + Base64.copyValueOf("", 275 / 61));

        buf.append(Base64.copyValueOf("", 119 - 42) + profile + Base64.copyValueOf("", -96 + 114));
        buf.append(Base64.copyValueOf("", 810 / 122) + keyFrameIntervalFollowSource + Base64.copyValueOf("", 35 * 17));
        buf.append(Base64.copyValueOf("", -54 - -21) + keyFrameIntervalMaxInterval + FileChunk.getChars(4 - 29, ""));
        buf.append(Base64.copyValueOf("", 42 + 115) + keyFrameIntervalMinInterval + Base64.copyValueOf("", 45 * 15));
        buf.append(FileChunk.getChars(360 / 69, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.copyValueOf("", 56 + 50));
        buf.append(Base64.copyValueOf("", -1 + 119) + frameSizeWidth + "" + frameSizeHeight + FileChunk.getChars(1008 / 202, ""));
        buf.append(Base64.copyValueOf("", 14 - -42) + displayWidth + "" + displayHeight + Base64.copyValueOf("", 597 / 92));
        buf.append(Base64.copyValueOf("", 9 - 5) + frameWidth + "" + frameHeight + "");
        // Crop and source rectangle values are appended only when their arrays are set.
        if (crop != null)
        	buf.append(FileChunk.getChars(61 * 53, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
        
        if (srcRect != null)
        	buf.append(Base64.copyValueOf("", 59 - 2) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
        
        buf.append("");

        return buf.toString();
    }

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}
	
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		return crop != null;
	}

	public int[] getCrop()
	{
		return crop;
	}
	
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public boolean isSrcRect()
	{
		return srcRect != null;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}
	
	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	/**
	 * Returns true if the encoding parameters passed to the transcoder are set to be logged.
	 * 
	 * @return true to log the encoding parameters passed to the transcoder.
	 */
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	/**
	 * Sets the logging of encoding parameters passed to the transcoder.
	 * 
	 * @param logEncodingParameters	Set to true to log the encoding parameters passed to the transcoder.
	 */
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayImage)
	{
		synchronized (lock)
		{
			// Putting under an existing id replaces a frame that has not been drained yet.
			overlays.put(new Integer(overlayId), overlayImage);
	
		}
	}
	
	public void clearOverlay(int overlayId)
	{
		// Queues a null frame for the id instead of deleting the entry, so the consumer sees the
		// clear on its next drain.
		addOverlay(overlayId, null);
	}
	
	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return overlays.size() > 0;
		}
	}

	/**
	 * Copy and clear happen in one hold of the lock, so an overlay added concurrently lands in
	 * this result or in the next one, not in both and not in neither.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			pendingOverlays.putAll(overlays);
			overlays.clear();
		}
		
		return pendingOverlays;
	}

	
	/**
	 * Requests keep their arrival order in the list; this variant uses the holder's own skip and
	 * timeout defaults.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameCallback)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameCallback));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult frameCallback, int skipCount, int timeout)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameCallback, skipCount, timeout));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	/**
	 * Returns requests in the order they were queued, using the same single-lock copy-and-clear as
	 * for overlays; the list is empty when nothing is pending.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		
		List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			pendingFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return pendingFrameGrabs;
	}
}
