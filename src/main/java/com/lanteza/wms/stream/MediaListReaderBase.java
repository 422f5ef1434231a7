/*
 * A base class that stores the arguments of init in protected fields for subclasses to read; it
 * adds no reading logic of its own.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Holds what a media list reader is opened with: the application instance, the stream and the file it names.
 */
public abstract class MediaListReaderBase implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaExtension = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected IHTTPStreamerSession httpSession = null;
	/**
	 * A monitor created for each instance that subclasses can synchronize on; nothing here
	 * replaces it.
	 */
	protected Object lock = new Object();

	/**
	 * Must run before a subclass uses the fields, which stay null until then. It only assigns
	 * them, so any argument may be null, httpSession included.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaExtension = mediaExtension;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.httpSession = httpSession;
	}
}
