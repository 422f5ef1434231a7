/*
 * Declares a reader that builds a MediaList for a stream from properties, the application
 * instance, media extension, base path, media name and HTTP session; open takes the base path and
 * media name again.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void setProperties(WMSProperties properties);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void open(String basePath, String mediaName);
	public MediaList getMediaList();
	public void close();
}
