/*
 * Keeps a recorder's stream and DVR manager under one lock. startStream binds the stream and, on a
 * later call for the same stream, finds the manager and starts recording. touch, isRecording and
 * the start and stop calls then act on that manager. shutdown stops recording, drops the manager
 * and notifies the application, while the subclass's three internal methods receive the start,
 * reset and packet calls.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * Base of the live stream DVR recorders: finds the DVR stream manager of the recorded stream (the application's
 * DVR packetizer for that stream), starts its recording and hands packets on to the subclass.
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder
{
	/**
	 * Guards stream and dvrManager. Java monitors are reentrant, so a subclass may call back into
	 * startStream or startRecording while this lock is already held.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected DvrRecorderItem dvrRecorderItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected String recordingStreamName = null;
	protected String recorderName = null;
	protected String contextStr = null;
	protected int dvrRecorderId = -1;
	protected IMediaStream stream = null;
	protected DvrStreamManagerBase dvrManager = null;
	protected long lastTouch = -1;

	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean startRecordingOnStartup = true;

	/**
	 * The definition may be null, in which case the properties stay empty. The context string is
	 * the application's context string, then "/", then the stream name.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		this.contextStr = appInstance.getContextStr() + "/" + streamName;
		if (dvrRecorderItem != null)
			this.properties.putAll(dvrRecorderItem.getProperties());
	}

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	/**
	 * The first call for a stream runs the subclass's start, which comes back here to start recording.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			// A different stream, including the first one, rebinds and hands off to the subclass
			// without starting recording. Only a repeat call with the same stream goes on to the
			// manager.
			if (this.stream != stream)
			{
				this.stream = stream;
				internalStartStream(stream);
				return;
			}

			// The manager is looked up lazily, and only while none is held. A failed lookup is
			// therefore retried on the next call with the same stream, and a manager found for an
			// earlier stream is kept when the stream changes.
			if (dvrManager == null)
				dvrManager = findDvrManager();
			// Recording is not restarted when it is already running, and
			// shouldStartRecordingOnStartup lets a subclass hold it back.
			if (dvrManager != null && !isRecording() && shouldStartRecordingOnStartup())
				startRecording();
		}
	}

	public void resetStream(IMediaStream stream)
	{
		internalResetStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		internalHandlePacket(stream, packet);
	}

	/**
	 * The DVR manager of the recorded stream under the first of the application's live stream packetizers
	 * whose class is a DVR stream manager.
	 */
	protected DvrStreamManagerBase findDvrManager()
	{
		String packetizerList = appInstance.getLiveStreamPacketizerList();
		// With no packetizer list at all, this returns null without logging the warning below.
		if (packetizerList == null)
			return null;
		// Example: the list "packA, dvrPack" is tried as packA, then dvrPack, after trimming, and
		// the first entry that qualifies wins.
		for (String packetizerName : packetizerList.split(","))
		{
			packetizerName = packetizerName.trim();
			LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
			if (item == null || item.isRepeater())
				continue;
			try
			{
				// A class that cannot be loaded is skipped like one that is not a DVR stream
				// manager, so a bad entry never stops the search.
				if (!IDvrStreamManager.class.isAssignableFrom(Class.forName(item.getBaseClass())))
					continue;
			}
			catch (Exception e)
			{
				continue;
			}
			IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, recordingStreamName, true);
			// A manager of any other IDvrStreamManager type is passed over and the search goes on.
			if (manager instanceof DvrStreamManagerBase)
				return (DvrStreamManagerBase)manager;
		}
		WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn("LiveStreamDvrRecorderBase.findDvrManager: no DVR packetizer for: " + contextStr);
		return null;
	}

	public boolean isRecording()
	{
		synchronized(lock)
		{
			// Also false when no manager has been found yet.
			return dvrManager != null && dvrManager.isRecording();
		}
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void startRecording()
	{
		synchronized(lock)
		{
			if (dvrManager != null)
				dvrManager.startRecording();
		}
	}

	public void stopRecording()
	{
		synchronized(lock)
		{
			if (dvrManager != null && dvrManager.isRecording())
				dvrManager.stopRecording();
		}
	}

	public void touch(long now)
	{
		lastTouch = now;
		// Reads the field once into a local, without the lock, so a shutdown on another thread
		// that nulls it cannot cause a null dereference between the check and the call.
		DvrStreamManagerBase manager = dvrManager;
		if (manager != null)
			manager.touch(now);
	}

	public void shutdown()
	{
		// Stopping comes before the manager is dropped, because stopRecording reaches the manager
		// only while the field still holds it.
		stopRecording();
		synchronized(lock)
		{
			dvrManager = null;
		}
		// The destroy notice is sent after the lock has been released.
		if (appInstance != null)
			appInstance.notifyLiveStreamDvrRecorderDestroy(this);
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setDvrRecorderId(int dvrRecorderId)
	{
		this.dvrRecorderId = dvrRecorderId;
	}
}
