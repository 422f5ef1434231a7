/*
 * Records a published stream by handing incoming audio, video and data packets, publish lifecycle
 * calls and codec ids to a RecordReceiver created with the stream. init must run before packets
 * arrive. It initialises the base stream, then reads two boolean stream properties (both default
 * false) into the receiver as its version-file and wait-for-video-key-frame settings, and then
 * calls the receiver's init. Playback-side methods do nothing or return false. length and size
 * report the base stream's values while playing and the receiver's otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		// Built in the constructor so the receiver exists before init or any of the delegating
		// methods below are called.
		recordReceiver = new RecordReceiver(this);
	}
	
	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties streamProperties)
	{
		super.init(mediaStreamMap, streamId, streamProperties);
		
		boolean versionFile = getProperties().getPropertyBoolean(Base64.copyValueOf("", 50 - 14), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.copyValueOf("", 25 * 29), false);
		// Both settings are applied before recordReceiver.init() is called.
		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		recordReceiver.init();
	}
	
	public void trim()
	{
	}

	public boolean play()
	{
		// Always returns false, because this stream type only records and never plays.
		return false;
	}
	
	public void reset()
	{
	}
	
	public void resetNoLookup()
	{
	}
	
	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}
	
	public void addVideoData(byte[] dataIn, int offset, int size)
	{
		// Passes the bytes together with the inherited video size and timecode fields; the audio
		// and data methods below do the same with their own track's fields.
		recordReceiver.addVideoData(dataIn, offset, size, videoSize, videoTC);
	}
	
	public void addDataData(byte[] dataIn, int offset, int size)
	{
		recordReceiver.addDataData(dataIn, offset, size, dataSize, dataTC);
	}

	public void addAudioData(byte[] dataIn, int offset, int size)
	{
		recordReceiver.addAudioData(dataIn, offset, size, audioSize, audioTC);
	}
	
	public int getAudioMissing()
	{
		return recordReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		return recordReceiver.getVideoMissing(videoSize);
	}
	
	public int getDataMissing()
	{
		return recordReceiver.getDataMissing(dataSize);
	}
	
	public void publish()
	{
		recordReceiver.publish();
		
		// Calls the base reset directly, because this class overrides reset() with an empty body.
		super.reset();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// The receiver's logging values are refreshed only while the stream is not playing.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}
	
	public double length()
	{
		double l = 0;
		
		// The source of the value is chosen by play state: a playing stream reports the base
		// length, and a recording stream reports the receiver's length; size below follows the
		// same rule.
		if (isPlay())
			l = super.length();
		else
			l = recordReceiver.length();

		return l;
	}
	
	public long size()
	{
		long l = 0;
		
		if (isPlay())
			l = super.size();
		else
			l = recordReceiver.size();

		return l;
	}

	
	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}
	
	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}
	
	public void setVersionFile(boolean versionFile)
	{
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}
	
	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
		recordReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		recordReceiver.setAudioCodecId(codecId);
	}
	

}
