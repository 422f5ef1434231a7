/*
 * Holds the per-application settings for this HTTP streamer context and sends video-on-demand
 * lifecycle events to registered listeners. init runs the base init, then replaces each field's
 * default with the matching property value when one is configured, and finally derives
 * calculatePlaylistBitrates. Listener registration and every notify method share one set guarded
 * by its own monitor. Each notification works on a copy taken under that lock and calls the
 * listeners outside it. The remaining members are plain getters and setters for the settings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * These initializers are the values used when no property overrides them, and configured
	 * values take effect only once init has run.
	 */
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;

	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;

	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalculatedAudioBitrate =0;
	private int maxCalculatedVideoBitrate =0;
	private int bitrateAdjustmentFactor = 110;
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.copyValueOf("", -31 - 17);
	
	/**
	 * A HashSet ignores a second add of the same listener and gives no fixed notification order.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance,item);
		WMSProperties props = getProperties();

		// Each lookup passes the current field as its default, so a missing property keeps the
		// value from the field initializer.
		defaultVideoBitrate = props.getPropertyInt(FileChunk.getChars(284 / 67, ""), defaultVideoBitrate);
		maxCalculatedVideoBitrate = props.getPropertyInt(FileChunk.getChars(27* 59, ""), maxCalculatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(FileChunk.getChars(-28 - 57, ""), defaultAudioBitrate);
		maxCalculatedAudioBitrate = props.getPropertyInt(Base64.copyValueOf("", 232 / 66), maxCalculatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.copyValueOf("", 27 *15), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.copyValueOf("", 39 *29),autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.copyValueOf("", 120 + 2), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.copyValueOf("", 29 *55), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.getChars(74+122, ""), relativePlaylistPlaylists);
		calculateCodecs = props.getPropertyBoolean(FileChunk.getChars(80,""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.copyValueOf("", 882 / 185),calculateResolution);
		playlistHostDomain = props.getPropertyStr(Base64.copyValueOf("", 942 / 199), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.copyValueOf("", 52 - -41), playlistHostProtocol);

		// This value is derived only here: video true with audio false gives true, and it is false
		// only when both are false. Later calls to setUseCalculatedVideoBitrate or
		// setUseCalculatedAudioBitrate do not recompute it; it changes afterwards only through
		// setCalculatePlaylistBitrates.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
	
	
	/**
	 * The lock pairs with the one in snapshotVODListeners, so a copy never sees a half-updated
	 * set.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify notify)
	{
		synchronized (vodActionListeners)
		{
			vodActionListeners.add(notify);
		}
	}


	/**
	 * Returns true only if the listener was registered; removing an unknown listener changes
	 * nothing and returns false.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify notify)
	{
		boolean wasRemoved = false;
		synchronized (vodActionListeners)
		{
			wasRemoved = vodActionListeners.remove(notify);
		}
		return wasRemoved;
	}
	
	
	/**
	 * Returns null rather than an empty list when no listener is registered, so callers must
	 * null-check, as each notify method does. Copying under the lock lets a listener add or remove
	 * listeners during a callback without a ConcurrentModificationException. Such changes take
	 * effect on the next notification.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = null;
		synchronized (vodActionListeners)
		{
			if (vodActionListeners.size()>0)
				snapshot = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return snapshot;
	}


	/**
	 * Each listener is called in its own try block, so an exception from one is logged and the
	 * rest still run; every notify method below follows the same pattern.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index,IHTTPStreamerApplicationContext ctx,IHTTPStreamerSession sess, String streamName,String streamKey,String requestFilePath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = this.snapshotVODListeners();
		if (snapshot!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify l : snapshot)
			{
				try
				{
					l.onCreate(index, ctx, sess, streamName,streamKey,requestFilePath);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 45 *33) + e.toString());
				}
			}
		}
	}

	/**
	 * Takes the same six arguments as the create notification and forwards them unchanged to
	 * onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index,IHTTPStreamerApplicationContext ctx,IHTTPStreamerSession sess, String streamName,String streamKey,String requestFilePath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = this.snapshotVODListeners();
		if (snapshot!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify l : snapshot)
			{
				try
				{
					l.onInit(index, ctx, sess, streamName,streamKey,requestFilePath);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 671 / 160) + e.toString());
				}
			}
		}
	
	}

	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index,IHTTPStreamerApplicationContext ctx,IHTTPStreamerSession sess, String streamName,String streamKey,String requestFilePath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = this.snapshotVODListeners();
		if (snapshot!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify l : snapshot)
			{
				try
				{
					l.onOpen(index, ctx, sess, streamName,streamKey,requestFilePath);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(74+37, "") + e.toString());
				}
			}
		}
	
	}


	/**
	 * The index event carries the same arguments as create, init and open, so a listener can
	 * relate the four events through streamKey or requestFilePath.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index,IHTTPStreamerApplicationContext ctx,IHTTPStreamerSession sess, String streamName,String streamKey,String requestFilePath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = this.snapshotVODListeners();
		if (snapshot!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify l : snapshot)
			{
				try
				{
					l.onIndex(index, ctx, sess, streamName,streamKey,requestFilePath);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 370 / 104) + e.toString());
				}
			}
		}
	
	}

	

	/**
	 * Chunk-fill notifications take the index item and chunk instead of session data, and start
	 * and end go through separate methods with identical arguments.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index,IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = this.snapshotVODListeners();
		if (snapshot!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify l : snapshot)
			{
				try
				{
					l.onFillChunkStart(index, indexItem, chunk, isAudioOnly);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("",10 + 11) + e.toString());
				}
			}
		}
	}
	
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index,IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly )
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = this.snapshotVODListeners();
		if (snapshot!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify l : snapshot)
			{
				try
				{
					l.onFillChunkEnd(index, indexItem, chunk, isAudioOnly);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 382 / 121) + e.toString());
				}
			}
		}
	}	

	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index,IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly, AMFPacket dataPacket, ID3Frames id3)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = this.snapshotVODListeners();
		if (snapshot!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify l : snapshot)
			{
				try
				{
					// Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2
					// receive data packets; the others are skipped without any logging.
					if (l instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)l).onFillChunkDataPacket(index, indexItem, chunk, isAudioOnly, dataPacket,id3);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 7 - 27) + e.toString());
				}
			}
		}
	}	
	
	
	/**
	 * Destroy passes only the index; the session, stream name and key from earlier events are not
	 * repeated.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = this.snapshotVODListeners();
		if (snapshot!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify l : snapshot)
			{
				try
				{
					l.onDestroy(index);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(558 / 149, "") + e.toString());
				}
			}
		}
	}
	
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}


	/**
	 * Setters only store the value; nothing re-reads properties or recomputes derived fields, so a
	 * change made after init is seen only by later reads of the getter.
	 */
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean calculateVideoBitrate)
	{
		useCalculatedVideoBitrate = calculateVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean calculateAudioBitrate)
	{
		useCalculatedAudioBitrate = calculateAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}
	
	/**
	 * The audio cap is returned exactly as set by init or by the setter, with no range check.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxVideoBitrate;
	}

	/**
	 * The default of 110 is kept unless the property or the setter replaces it, and no bounds are
	 * enforced on any of these numeric settings.
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	/**
	 * The codec and resolution flags are read from properties in init and are otherwise
	 * independent of each other and of the bitrate flags.
	 */
	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
	
	/**
	 * The protocol starts from the field initializer and may be replaced by the property in init,
	 * and the setter stores whatever it is given, including null.
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}	
}
