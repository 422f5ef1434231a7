/*
 * Stores what init is given so a subclass can read it through the protected fields or the getters.
 * The merged properties are a separate object per transcoder, filled once by init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * Base of the live stream transcoders: holds the transcoded stream's name, the transcoder's name, the application
 * instance and the properties of the transcoder definition merged with the application's transcoder properties.
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	protected String streamName = null;
	protected String transcoderName = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// The item must not be null here. The application's transcoder properties are put second,
		// so where both define a key, the application's value replaces the item's.
		this.properties.putAll(liveStreamTranscoderItem.getProperties());
		this.properties.putAll(appInstance.getTranscoderProperties());
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
