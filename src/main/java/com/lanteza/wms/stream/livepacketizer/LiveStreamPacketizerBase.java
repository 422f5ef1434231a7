/*
 * Abstract base for live stream packetizers that moves packet, start and reset work off the
 * caller's thread. handlePacket, startStream and resetStream each queue an event, and queuing onto
 * an idle packetizer launches run on the virtual host's handler thread pool. run drains the queue
 * in bounded batches and hands each event to the abstract internal methods a subclass supplies.
 * The queue and isRunning are guarded by runnerLock, while the timeout fields and isActive are
 * guarded by timeoutLock. init must run before any event is queued, because it sets appInstance
 * and registers the idle callback through which onIdle drives timeout removal.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;	// limits time single thread will run to execute events 
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 12000;
	/**
	 * Derived once at construction as streamTimeout doubled: 12000<<1 = 24000 ms. A streamTimeout
	 * read later in init does not change it.
	 */
	protected int streamStartupTimeout = streamTimeout<<1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Stays -1 until touch is first called, and checkTimeout uses -1 to pick the startup timeout
	 * instead of the update timeout.
	 */
	protected long lastStreamUpdate = -1L;
	protected long lastStreamStartTime = -1L;
	
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	/**
	 * FIFO queue of pending events. addPacketizerEvent appends to it and run removes from the
	 * front, both only while holding runnerLock.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	
	/**
	 * True while a run is scheduled or executing. It is read and set only under runnerLock, so at
	 * most one run drains events at a time.
	 */
	protected boolean isRunning = false;
    protected Object runnerLock = new Object();
    
    protected int id = -1;
    
    protected boolean packetizeAudio = true;
    protected boolean packetizeVideo = true;
    protected boolean packetizeData = true;

    protected IMediaStream startStream = null;

    /**
     * One queued unit of work. packet stays null for start and reset events, which use the
     * two-argument constructor.
     */
    class PacketizerEventHolder
    {
 		int eventType = 0;
    	IMediaStream stream = null;
    	AMFPacket packet = null;
    	
    	public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
    	{
    		this.eventType = eventType;
    		this.stream = stream;
    		this.packet = packet;
    	}

    	public PacketizerEventHolder(int eventType, IMediaStream stream)
    	{
    		this.eventType = eventType;
    		this.stream = stream;
    	}
   }
    
	public LiveStreamPacketizerBase()
	{
	}

	/**
	 * Used to setup the LiveStreamPacketizer instance 
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();

		// Application-level packetizer properties are put after the item's own, so they are the
		// ones written last for any key both define.
		this.properties.putAll(liveStreamPacketizerItem.getProperties());
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Each setting is read with the current field value as its default, so a missing property
		// keeps the value set at construction.
		streamTimeout = properties.getPropertyInt(Base64.copyValueOf("", 707/116), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.getChars(-11 - -25, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.getChars(100+49, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.copyValueOf("", -40-31), maxEventsPerRun);

		// Registration makes the virtual host's idle workers call onIdle, which is what drives
		// checkTimeout.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);

	}

	/**
	 * This is the internal driver for the LiveStreamPacketizer packetization thread that is launched when events are queued
	 */
	public void run()
	{
		int runCnt = 0;
		boolean reQueue = false;
		PacketizerEventHolder holder = null;
		while (true)
		{
			if (holder != null)
			{
				switch (holder.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(holder.stream, holder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(holder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(holder.stream);
						break;
					default:
						break;
				}
				runCnt++;
			}
			
			synchronized (runnerLock)
			{
				// This is checked after each handled event. With the default of 20, a single run
				// handles up to 21 events, then gives the thread back and reschedules itself.
				if (runCnt>maxEventsPerRun)
				{
					isRunning = false;
					reQueue = true;
					break;
				}
				
				// isRunning is cleared in the same locked block that finds the queue empty. A
				// concurrent addPacketizerEvent therefore either has its event picked up here, or
				// sees isRunning false and launches a new run, so no event is left waiting.
				if (events.size() > 0)
					holder = events.remove(0);
				else
				{
					// no more events; nothing left to process
					isRunning = false;
					break;
				}
			}
		}

		// isRunning was cleared before leaving the loop, so another thread may already have
		// launched a run; this check avoids scheduling a second one.
		if (reQueue)
		{
			synchronized (runnerLock)
			{
				if (!isRunning)
				{
            		isRunning = true;
            		appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}

	}

	protected void addPacketizerEvent(PacketizerEventHolder packetizerEventHolder)
	{
		// queue the reference to the new packet to wait for our packetizer run thread
		synchronized (runnerLock)
		{
			events.add(packetizerEventHolder);
            if (!isRunning)
            {
            	// launch our packetizer run thread if not currently running
            	isRunning = true;
            	appInstance.getVHost().getHandlerThreadPool().execute(this);
            }
		}
	}
	
	/**
	 * Process a packet from the incoming stream 
	 * @param stream source incoming stream object
	 * @param packet packet data
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		this.addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}

	public IMediaStream getStartStream()
	{
		return startStream; 
	}
	
	/**
	 * Starts the stream 
	 * @param stream source incoming stream object
	 */
	public void startStream(IMediaStream stream)
	{
		// startStream is recorded on the caller's thread right away, before the queued event is
		// processed; resetStream does the same.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	/**
	 * Reset the packetized stream 
	 * @param stream source incoming stream object
	 */
	public void resetStream(IMediaStream stream)
	{
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance; 
	}

	public String getContextStr()
	{
		// Without an application instance the context is the stream name, or empty when that is
		// null. With one, it joins the application name, instance name and stream name.
		String ctxStr = streamName != null ? streamName : "";
		if (this.appInstance != null)
			ctxStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamName;
		return ctxStr;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void onIdle(long now)
	{
		// Throttles timeout checks: the first call always checks, and later calls check only once
		// checkTimeoutInterval ms have passed. With 250, calls at 1000, 1200 and 1250 check at
		// 1000 and 1250.
		if (lastCheckTime == -1 || ((now - lastCheckTime) >= checkTimeoutInterval))
		{
			lastCheckTime = now;
			checkTimeout(now);
		}
	}
	
	/**
	 * Called to shutdown a LiveStreamPacketizer instance
	 */
	public void shutdown()
	{
		synchronized (timeoutLock)
        {
        	isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Used to determine if the packetizer is active
	 * @return true if the LiveStreamPacketizer instance is active; otherwise returns false
	 */
	public boolean isActive()
	{
		boolean b = true;
		synchronized (timeoutLock)
        {
            b = isActive;
		}
		return b;
	}
	
	public void touch(long now)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = now;
		}
	}

	protected void checkTimeout(long now)
	{
		// Repeater and repeater-edge packetizers never time out here.
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		boolean isTimeout = false;
		synchronized (timeoutLock)
		{
			// Before the first touch, the first check only records the start time, and later
			// checks compare against streamStartupTimeout. For example, with a start recorded at
			// 1000 and a startup timeout of 24000, the first check after 25000 times out.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = now;
				else
				{
					if (now - lastStreamStartTime > streamStartupTimeout)
					{
						isTimeout = true;
					}
				}
			}
			else
			{
				// Once touched, idle time is measured from the last touch. Touched at 5000 with a
				// timeout of 12000, the packetizer times out at a check at 17001 or later.
				if (now - lastStreamUpdate > streamTimeout)
				{
					isTimeout = true;
				}
			}
		}
		
		if (isTimeout)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
			

	/**
	 * Returns the base packetizer timeout
	 * @return packetizer timeout
	 */
	public int getStreamTimeout()
	{
		int ret = 0;
		synchronized (timeoutLock)
		{
			ret = streamTimeout;
		}
		return ret;
	}

	/**
	 * Sets the base packetizer timeout
	 * @param timeoutMs the new timeout value
	 */
	public void setStreamTimeout(int timeoutMs)
	{
		synchronized (timeoutLock)
		{
			streamTimeout = timeoutMs;
		}
	}

	/**
	 * Returns the base packetizer startup timeout
	 * @return packetizer startup timeout
	 */
	public int getStreamStartupTimeout()
	{
		int ret = 0;
		synchronized (timeoutLock)
		{
			ret = streamStartupTimeout;
		}
		return ret;
	}

	/**
	 * Sets the base packetizer startup timeout
	 * @param timeoutMs the new timeout value
	 */
	public void setStreamStartupTimeout(int timeoutMs)
	{
		synchronized (timeoutLock)
		{
			streamStartupTimeout = timeoutMs;
		}
	}

	/**
	 * Base default with no repeater data; the two getRepeaterItems methods likewise leave the list
	 * unchanged.
	 */
	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	public void getRepeaterItems(List<CupertinoRepeaterHolder> itemList, long fromSeq)
	{
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> itemList, long fromSeq)
	{
	}

    public int getLiveStreamPacketizerId()
    {
        return id;
    }
    
    public void setLiveStreamPacketizerId(int id)
    {
        this.id = id;
    }

    /**
     * Subclasses do the actual packetizing here. In this class these methods are called only from
     * run, one event at a time on the pool thread.
     */
    public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
    public abstract void internalStartStream(IMediaStream stream);
    public abstract void internalResetStream(IMediaStream stream);
    
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}
	
	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}
	
	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}
	
	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}
}
