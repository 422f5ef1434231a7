/*
 * Stream names may end in a version number after a separator, as in "cam_12". The base part names
 * the DVR manager and the full name names a store within it. versionSeparatorIndex finds the
 * separator, and the two parse methods split the name there.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	/**
	 * The DVR stream manager of a stream: the live stream packetizer of the stream under the DVR packetizer's name.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrManagerId, String streamName, boolean create)
	{
		if (appInstance == null || dvrManagerId == null || streamName == null)
			return null;
		// The packetizer is looked up under the DVR manager id as its name, with create passed
		// through.
		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer(streamName, dvrManagerId, create);
		if (packetizer instanceof IDvrStreamManager)
			return (IDvrStreamManager)packetizer;
		return null;
	}

	/**
	 * The store of a versioned stream name, found through the manager of its base name.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String dvrManagerId, String streamVersionName)
	{
		IDvrStreamManager dvrManager = getStreamManager(appInstance, dvrManagerId, parseVersionedStreamForBase(streamVersionName), false);
		if (dvrManager == null)
			return null;
		return dvrManager.getStreamStore(streamVersionName);
	}

	/**
	 * The position of the separator before the version number that ends a versioned stream name, or -1.
	 */
	private static int versionSeparatorIndex(String streamName)
	{
		if (streamName == null)
			return -1;
		int pos = streamName.length();
		while (pos > 0 && Character.isDigit(streamName.charAt(pos - 1)))
			pos--;
		// There is no version when the name has no trailing digits, when fewer than two characters
		// come before them, or when the character just before them is a letter or digit. So
		// "cam_12" gives 3, "a_1" gives 1, and "cam12" and "_12" give -1.
		if (pos == streamName.length() || pos < 2 || Character.isLetterOrDigit(streamName.charAt(pos - 1)))
			return -1;
		return pos - 1;
	}

	public static int parseVersionedStreamForVersion(String streamName)
	{
		int sepPos = versionSeparatorIndex(streamName);
		if (sepPos < 0)
			return -1;
		try
		{
			return Integer.parseInt(streamName.substring(sepPos + 1));
		}
		catch (NumberFormatException e)
		{
			// A digit run beyond int range, such as "cam_99999999999", counts as no version.
			return -1;
		}
	}

	public static String parseVersionedStreamForBase(String streamName)
	{
		int sepPos = versionSeparatorIndex(streamName);
		if (sepPos < 0)
			return streamName;
		return streamName.substring(0, sepPos);
	}
}
