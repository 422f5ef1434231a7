/*
 * Per-application view of an HTTP streamer: initialized with the application instance and the
 * streamer definition, it exposes the merged properties, the stream type and the repeater's media
 * caster definition.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item);

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public MediaCasterItem getRepeaterMediaCasterDef();

	public String getStreamTypeStr();
}
