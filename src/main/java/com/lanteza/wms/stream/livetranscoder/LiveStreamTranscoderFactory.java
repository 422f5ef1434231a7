/*
 * Builds a transcoder in a fixed order: load and construct the definition's class, send the create
 * notice, init it with the stream's name, then send the init notice. Any failure along the way
 * yields null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Creates the live stream transcoder of a transcoder definition for a published stream, and tells the
 * application's transcoder listeners of its creation and init.
 */
public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem)
	{
		ILiveStreamTranscoder transcoder = null;

		try
		{
			String streamName = stream.getName();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			// The class needs a public no-argument constructor and must implement
			// ILiveStreamTranscoder; otherwise the construction or the cast throws into the catch.
			transcoder = (ILiveStreamTranscoder)Class.forName(transcoderItem.getBaseClass()).newInstance();

			appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);

			transcoder.init(streamName, transcoderItem.getName(), appInstance, transcoderItem);

			appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch (Throwable e)
		{
			// a transcoder whose native library can't be loaded fails with an Error: the stream goes on without it
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + transcoderItem.getName() + "]: " + e.toString());
			// The result is null even when the create notice has already gone out, so listeners
			// may have seen a transcoder that is never returned.
			transcoder = null;
		}

		return transcoder;
	}
}
