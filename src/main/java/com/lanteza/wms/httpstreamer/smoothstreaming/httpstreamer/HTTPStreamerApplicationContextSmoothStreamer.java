/*
 * Holds three smooth-streaming settings for an application context, each starting from a field
 * default. init first runs the base initialization, then reads each setting from the context's
 * properties, passing the current field value as the fallback. The getters and setters expose or
 * override the results afterward.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	/**
	 * Starts at DEFAULT_MINPLAUYLISTSTARTDURATION (20000) and keeps that value unless the property
	 * read in init supplies another.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	
	/**
	 * Properties are read only after super.init, so getProperties() is called on an initialized
	 * base. A value set before init survives only when its property is absent, because the current
	 * field is the fallback.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem cupertinoItem)
	{
		super.init(appInstance, cupertinoItem);

		WMSProperties props = this.getProperties();
		minPlaylistStartDuration = props.getPropertyInt(FileChunk.getChars(51 * 51, ""), this.minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.copyValueOf("", 269 / 50), this.keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.copyValueOf("", 928 / 174), smoothStreamingUseSMILBitrates);
	}
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}
	
	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
}
