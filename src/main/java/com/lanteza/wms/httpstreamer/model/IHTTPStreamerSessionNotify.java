/*
 * Callbacks for when an HTTP streamer session is created and when it is destroyed.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpStreamerSession);

	public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpStreamerSession);
}
