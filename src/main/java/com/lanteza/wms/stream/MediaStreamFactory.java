/*
 * Looks up the stream definition for a type in the VHost and builds the stream by reflection. It
 * initializes the stream and, when the definition names a play class, builds and attaches a
 * player. Any failure yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Creates a stream of a stream type that the VHost's StreamList defines, and gives it its player.
 */
public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamIndex)
	{
		IMediaStream stream = null;
		// Unlike the reader and writer factories, the type is used as given, with no lower-casing.
		StreamItem streamDef = streams.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: stream type not found: " + streamType);
			return null;
		}

		try
		{
			stream = (IMediaStream) Class.forName(streamDef.getBaseClass()).newInstance();
			// init runs before the player is built, so the player's init receives a stream that is
			// already initialized.
			stream.init(streams, streamIndex, streamDef.getProperties());
			stream.setStreamType(streamType);

			String playClass = streamDef.getPlayClass();
			// A null or empty play class leaves the stream without a player.
			if (playClass != null && playClass.length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay) Class.forName(playClass).newInstance();
				player.init(stream, streams);
				stream.setPlayer(player);
			}
		}
		catch (Exception e)
		{
			// A failure while building the player also throws away the stream.
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
			stream = null;
		}
		return stream;
	}
}
