/*
 * Offers client-callable request methods that query, reset, shut down, acquire and release the
 * media casters of the caller's application instance. Acquisitions made through acquireMediaCaster
 * are counted per caster name in holders, so releaseMediaCaster can undo them and onAppStop can
 * release whatever is still held. All access to holders is synchronized on the map itself.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Counts the acquires this module made for one name; each unit of lockCount stands for one
	 * acquire on mediaCaster that still needs a release.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0;
		String mediaCasterName = null;
		String streamType = null;
		MediaCasterStreamItem mediaCaster = null;
		
		public MediaCasterHolder(String mediaCasterName, String streamType, MediaCasterStreamItem mediaCaster)
		{
			this.mediaCasterName = mediaCasterName;
			this.streamType = streamType;
			this.mediaCaster = mediaCaster;
		}
	}
	
	Map<String,MediaCasterHolder> holders = new HashMap<String,MediaCasterHolder>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.copyValueOf("", 61 * 17)+appInstance.getApplication().getName()+""+appInstance.getName());
	}

	/**
	 * Calls release once for each remaining count, so the caster's own count drops by exactly what
	 * this module added; then all holders are forgotten.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.copyValueOf("", 45 * 59)+appInstance.getApplication().getName()+""+appInstance.getName());
			
		// clean up left overs in case client didn't clean up
		synchronized(holders)
		{
			for(MediaCasterHolder mh : holders.values())
			{
				while (mh.lockCount>0)
				{
					getLogger().info(Base64.copyValueOf("", (0x271 / 0x7a))+mh.mediaCasterName);
					mh.mediaCaster.release();
					mh.lockCount--;
				}
			}
			holders.clear();
		}

	}

	/**
	 * Reads the caster name from params index 3 and looks it up with a null packetizer and
	 * repeater; an unknown name is logged and the reply is 0.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params) 
	{	
		int count = 0;
		String mediaCasterName = params.getString(3);
		MediaCasterStreamItem mci = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if(mci!=null)
			count = mci.getLockCount();
		else
			getLogger().info(Base64.copyValueOf("", 421 / 111)+mediaCasterName);
		
		sendResult(client, params, count);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params) 
	{
		int count = 0;
		String mediaCasterName = params.getString(3);
		MediaCasterStreamItem mci = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if(mci!=null)
			count = mci.getPlayerCount();
		else
			getLogger().info(Base64.copyValueOf("", 1154 / 165)+mediaCasterName);
		
		sendResult(client, params, count);
	}	
	
	/**
	 * Replies with an AMF array of the current caster ids from getMediaCasterNames.
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params) 
	{
		AMFDataArray list = new AMFDataArray();
		List<String> streamNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String streamName : streamNames)
			list.add(new AMFDataItem(streamName));
		
		sendResult(client, params, list);
	}

	/**
	 * Sends no reply whether or not the caster is found.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		MediaCasterStreamItem mci = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if(mci!=null)
			mci.reset();
		else
			getLogger().info(FileChunk.getChars(-34 - -50, "")+mediaCasterName);
	}
	
	/**
	 * Shuts the caster down without waiting and sends no reply; the counts in holders for this
	 * name are left unchanged.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params) 
	{
		String mediaCasterName = params.getString(3);
		MediaCasterStreamItem mci = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if(mci!=null)
			mci.shutdown(false);
		else
			getLogger().info(Base64.copyValueOf("", 1085 / 215)+mediaCasterName);
	}

	
	/**
	 * The stream type at index 4 is optional. An existing holder for the name is reused, so a
	 * later call with another stream type only adds one more acquire to the first caster. Example:
	 * two calls leave lockCount at 2 and the caster acquired twice.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		
		String streamType = null;
		int size = params.size();
		if(4<size)
			streamType = params.getString(4);
		
		synchronized(holders)
		{
			MediaCasterHolder mh = holders.get(mediaCasterName);
			
			if(mh==null)
			{
				IApplicationInstance appInstance = client.getAppInstance();		
				if(streamType==null)
					streamType = appInstance.getStreamType();
				// This acquire path returns null when the stream type or caster definition cannot
				// be found; in that case no holder is stored.
				MediaCasterStreamItem mci = appInstance.getMediaCasterStreams().acquire(mediaCasterName, streamType);
				if(mci!=null)
				{
					mh = new MediaCasterHolder(mediaCasterName, streamType, mci);
					mh.lockCount++;
					holders.put(mediaCasterName, mh);
				}
				else
					getLogger().error(Base64.copyValueOf("", 107 / 31)+mediaCasterName+FileChunk.getChars( 526 / 141 , "")+streamType+FileChunk.getChars( 797 / 166 , ""));
			}
			else
			{
				mh.mediaCaster.acquire();
				mh.lockCount++;
			}
			
			if(mh!=null)
				getLogger().info(Base64.copyValueOf("", 520 / 165)+mediaCasterName+FileChunk.getChars(27 - 16, "")+streamType+FileChunk.getChars(-5 - -19, ""));
		}
	}

	/**
	 * Each call undoes one acquire; at count 0 the holder is dropped, so the next acquire resolves
	 * the caster again. An unknown name logs an error and releases nothing.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		
		synchronized(holders)
		{
			MediaCasterHolder mh = holders.get(mediaCasterName);
			if (mh != null)
			{
				mh.mediaCaster.release();
				mh.lockCount--;
				if(mh.lockCount==0)
					holders.remove(mediaCasterName);
				getLogger().info(Base64.copyValueOf("", 35 * 51)+mediaCasterName+Base64.copyValueOf("", 155 / 39));
			}
			else
				getLogger().error(FileChunk.getChars( 9 + 67 , "")+mediaCasterName+Base64.copyValueOf("", 466 / 138));
		}
	}	
	
	
}
