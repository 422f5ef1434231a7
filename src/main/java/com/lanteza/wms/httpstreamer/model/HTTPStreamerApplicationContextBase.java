/*
 * Holds the HTTP streamer settings of one application instance. init stores the instance and the
 * streamer definition and merges their properties into one set, which the getters later read.
 * Subclasses supply the rest of IHTTPStreamerApplicationContext. getRepeaterMediaCasterDef walks
 * from the instance's stream type to its stream definition and on to a media caster definition of
 * the virtual host.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.StreamItem;

public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Must run before the getters, which return null or fail on a null appInstance until then.
	 * appInstance must not be null, but item may be. Properties merge into the existing set, so a
	 * second init adds to the first.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = item;

		// the streamer's defaults, overridden by the application's HTTP streamer properties
		if (item != null)
			properties.putAll(item.getProperties());
		WMSProperties appProps = appInstance.getHTTPStreamerProperties();
		if (appProps != null)
			properties.putAll(appProps);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamTypeStr()
	{
		return appInstance.getStreamType();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(getStreamTypeStr());
		// Returns null when the stream type has no definition, the definition has no properties,
		// or no media caster name is set.
		if (streamItem == null || streamItem.getProperties() == null)
			return null;

		// the media caster type of the stream type, as MediaCasterStreamMap reads it
		String mediaCasterName = streamItem.getProperties().getPropertyStr(Base64.copyValueOf("", 47 * 7), null);
		if (mediaCasterName == null)
			return null;
		return appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterName);
	}
}
