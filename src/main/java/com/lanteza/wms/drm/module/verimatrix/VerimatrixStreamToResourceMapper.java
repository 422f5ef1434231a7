/*
 * init builds a fresh map from the file and only then assigns it to the field, so the map in use
 * is never filled in place. Both public lookups ignore their session or packetizer and go through
 * streamToResource(String). That method copies the three numbers into a new VerimatrixResource on
 * each call. setMapPath must come before init.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Maps stream names to key server resources from a properties file, one line a stream:
 * streamName=resourceId[,positionCount[,rotateInterval]]
 */
public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected Map<String, long[]> resourceMap = new HashMap<String, long[]>();

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	public void init(IApplicationInstance appInstance)
	{
		Properties props = new Properties();
		// A missing or unreadable file is only logged. Parsing then runs on empty properties, so
		// init installs an empty map and every lookup returns null.
		try (InputStream is = new FileInputStream(mapPath))
		{
			props.load(is);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn("VerimatrixStreamToResourceMapper.init[" + appInstance.getContextStr() + "]: map file: " + mapPath + ": " + e.toString());
		}

		Map<String, long[]> newMap = new HashMap<String, long[]>();
		for (String streamName : props.stringPropertyNames())
		{
			String[] values = props.getProperty(streamName).split(",");
			// Positions that are not given keep -1, so "7,100" yields {7, 100, -1}. Values past
			// the third are ignored.
			long[] resource = new long[] {-1, -1, -1};
			try
			{
				for (int i = 0; i < values.length && i < resource.length; i++)
					resource[i] = Long.parseLong(values[i].trim());
				// An entry is stored only when every given value parses, so one bad number drops
				// the whole entry. The name is trimmed here but not at lookup, so a lookup must
				// use the trimmed name.
				newMap.put(streamName.trim(), resource);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn("VerimatrixStreamToResourceMapper.init[" + appInstance.getContextStr() + "]: bad entry: " + streamName);
			}
		}

		synchronized (resourceMap)
		{
			resourceMap = newMap;
		}
	}

	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		return streamToResource(streamName);
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}

	protected VerimatrixResourceToStream streamToResource(String streamName)
	{
		long[] values = null;
		synchronized (resourceMap)
		{
			values = resourceMap.get(streamName);
		}
		if (values == null)
			return null;

		VerimatrixResource resource = new VerimatrixResource();
		resource.resourceId = values[0];
		resource.positionCount = values[1];
		// The third value is cast to int, so only int-range intervals come through unchanged.
		resource.rotateInterval = (int)values[2];
		return resource;
	}
}
