package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	private String fileExtension=FileChunk.getChars(-21-(-40), "");
	private IMediaStream stream = null;
	private String streamType=FileChunk.getChars(21-(-59), "");
	private IApplicationInstance appInstance = null;
	private Object lock = new Object();
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Create a new server pusblisher instance for streaming data to the media stream.
	 * @param vhost
	 * @param applicationName
	 * @return Instance of the Publisher if successful, else null.
	 * @see com.lanteza.wms.stream.publish.Publisher
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		int fs = 20-6;
		return createInstance(vhost, applicationName, Base64.copyValueOf("", fs));
	}

	/**
	 * Create a new server pusblisher instance for delivering data to the media stream.
	 * @param vhost
	 * @param applicationName
	 * @param applicationInstanceName
	 * @return Instance of the Publisher if successful, else null.
	 * @see com.lanteza.wms.stream.publish.Publisher
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName, String applicationInstanceName)
	{
		Publisher ret = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			IApplication application = vhost.getApplication(applicationName);
			if (application != null)
				appInstance = application.getAppInstance(applicationInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(55*5, "")+applicationName+FileChunk.getChars(17-16, ""));
			if (appInstance != null)
			{
				ret = new Publisher();
				ret.appInstance = appInstance;
				appInstance.addPublisher(ret);
			}
		}
		catch (Exception e)
		{
			int fs = 267/45;
			String EXCEPTIONWHILEMSG = FileChunk.getChars(fs, "");
			WMSLoggerFactory.getLogger(Application.class).error(EXCEPTIONWHILEMSG+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Create a new server pusblisher instance for delivering data to the media stream.
	 * @param appInstance
	 * @return Instance of the Publisher if successful, else null.
	 * @see com.lanteza.wms.stream.publish.Publisher
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher ret = null;
		if (appInstance == null)
			return ret;
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				ret = new Publisher();
				ret.appInstance = appInstance;
				appInstance.addPublisher(ret);
			}
		}
		catch (Exception e)
		{
			int fs = 821/189;
			String EXCEPTIONWHILEMSG = FileChunk.getChars(fs, "");
			WMSLoggerFactory.getLogger(Application.class).error(EXCEPTIONWHILEMSG+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}
	
	private Publisher()
	{
	}
	
	/**
	 * The current media stream associated with this pubisher.
	 * @return Current Wowza Media Server stream.
	 * @see com.lanteza.wms.stream.IMediaStream
	 */
	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}
	
	/**
	 * Set the media stream associated with this publisher.
	 * @param stream
	 * @see com.lanteza.wms.stream.IMediaStream
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}
	
	/**
	 * Returns the current stream type string associated with this pubisher.
	 * @return The current stream type.
	 * @see com.lanteza.wms.stream.IMediaStream
	 */
	public String getStreamType()
	{
		return streamType;
	}
	
	/**
	 * The stream type to associate with the stream for this publisher.
	 * @param streamType
	 * @see com.lanteza.wms.stream.IMediaStream
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Begins publishing the stream associated with this publisher.
	 * @param streamName
	 * @see com.lanteza.wms.stream.IMediaStream
	 */
	public void publish(String streamName)
	{
		int fs = 35+119;
		publish(streamName, Base64.copyValueOf("", fs));
	}

	/**
	 * Returns the file extension used when publishing this stream.
	 * @return The file extension used when publishing this stream.
	 * @see com.lanteza.wms.stream.IMediaStream
	 */
	public String getFileExtension()
	{
		return fileExtension;
	}
	
	/**
	 * The file extension used when publishing this stream.
	 * @param fileExtension The file extension used when publishing this stream.
	 * @see com.lanteza.wms.stream.IMediaStream
	 */
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	/**
	 * Returns the application instance associated with this publisher.
	 * @return the application instance associated with this publisher.
	 * @see com.lanteza.wms.application.IApplicationInstance
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	private final void resetStreamTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.getChars(62-(-9), ""));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

	/**
	 * Stops the publisher associated with this stream.
	 */
	public void unpublish()
	{
		publish(null, null);
	}
	
	/**
	 * Begins publishing the named stream, or stops publishing when streamName is null.
	 * @param streamName
	 * @param type
	 */
	public void publish(String streamName, String type)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(FileChunk.getChars(13*21, ""));
			else
			{
				MediaStreamMap streamMap = appInstance.getStreams();
				if (stream == null)
				{
					stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamType);
					stream.setMergeOnMetadata(false);
					int fs = 13*45;
					WMSLoggerFactory.getLogger(null).info(null, stream, Base64.copyValueOf("", fs), "", 200, null);
				}

				if (streamName == null)
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
					if (stream.isRecord())
					{
						int flen = 37*57;
						WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).info(null, stream, FileChunk.getChars(flen, ""), "", 200, stream.getName());
					}

					int fs = 57-(-51);
					WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).info(null, stream, Base64.copyValueOf("", fs), "", 200, stream.getName());
					streamMap.notifyPlayUnpublish(stream);
					resetStreamTimecodes();
					
				}
				else
				{
					boolean record=false;
					boolean append=stream.isAppend();
					
					if (type != null)
					{
						int fs = -10-60;
						String RECORDMSG = FileChunk.getChars(fs, "");
						if (type.compareToIgnoreCase(RECORDMSG) == 0 || type.compareToIgnoreCase(Base64.copyValueOf("", 41*47)) == 0)
							record = true;
							
						if (type.compareToIgnoreCase(Base64.copyValueOf("", 34-(-45))) == 0) 
							append = true;
					}
					
					IMediaStream existingStream = streamMap.getStream(streamName);
					if (existingStream != null)
					{
						WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).warn(Base64.copyValueOf("", 65+62)+streamName);
					}

					stream.setOpen(true);
					stream.setPlay(false);
					stream.setRecord(record);
					stream.setAppend(append);
					stream.setName(streamName);
					stream.setExt(fileExtension);
					stream.setQueryStr("");
					stream.startPublishing();

					streamMap.notifyPlayPublish(stream);
					stream.notifyActionPublish(streamName, record, append);

					int fs = 34+107;
					WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).info(null, stream, FileChunk.getChars(fs, ""), "", 200, streamName);
					if (record)
						WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).info(null, stream, FileChunk.getChars(62-(-27), ""), "", 200, streamName);
				}
			}
		}
	}

	/**
	 * Add a video data to the stream.
	 * 
	 * @param buf
	 * 	A byte array containing video data
	 * @param ts
	 * 	The timestamp of the video data in the byte array
	 */
	public void addVideoData(byte[] buf, long ts)
	{
		addVideoData(buf, 0, buf.length, ts);
	}

	/**
	 * Add a video data to the stream.
	 * 
	 * @param buf
	 * 	A byte array containing video data
	 * @param size
	 * 	The size in bytes of the video data in the byte array
	 * @param ts
	 * 	The timestamp of the video data in the byte array
	 */
	public void addVideoData(byte[] buf, int size, long ts)
	{
		addVideoData(buf, 0, size, ts);
	}
	
	/**
	 * Add a video data to the stream.
	 * 
	 * @param buf
	 * 	A byte array containing video data
	 * @param pos
	 *  The position in the buffer marking the start of the video data.
	 * @param size
	 * 	The size in bytes of the video data in the byte array
	 * @param ts
	 * 	The timestamp of the video data in the byte array
	 */
	public void addVideoData(byte[] buf, int pos, int size, long ts)
	{
		synchronized (lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.copyValueOf("", 768/150));
				return;
			}
			stream.setVideoTC(ts, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			stream.addVideoData(buf, pos, size);
			maxTimecode = Math.max(maxTimecode, ts);
			lastVideoTimecode = ts; 
		}
	}

	/**
	 * Start video data in the stream.
	 * 
	 * @param size
	 * 	The size in bytes of the video data in the byte array
	 * @param ts
	 * 	The timestamp of the video data in the byte array
	 */
	public void startVideoData(int size, long ts)
	{
		synchronized (lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.copyValueOf("", 41*49));
				return;
			}
			stream.setVideoTC(ts, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, ts);
			lastVideoTimecode = ts; 
		}
	}

	/**
	 * Add a portion of video data to the stream
	 * 
	 * @param buf
	 * 	A byte array containing video data
	 * @param pos
	 * 	The position of the video data in the buffer
	 * @param size
	 * 	The size in bytes of the video data in the byte array.
	 */
	public void addVideoDataInc(byte[] buf, int pos, int size)
	{
		synchronized (lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.copyValueOf("", 520/162));
				return;
			}
			stream.addVideoData(buf, pos, size);
		}
	}

	/**
	 * Start audio data in the stream.
	 * 
	 * @param size
	 * 	The size in bytes of the audio data in the byte array
	 * @param ts
	 * 	The timestamp of the audio data in the byte array
	 */
	public void startAudioData(int size, long ts)
	{
		synchronized (lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.copyValueOf("", 55*47));
				return;
			}
			stream.setAudioTC(ts, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, ts);
			lastAudioTimecode = ts; 
		}
	}

	/**
	 * Add a portion of audio data to the stream
	 * 
	 * @param buf
	 * 	A byte array containing audio data
	 * @param pos
	 * 	The position of the audio data in the buffer bytes
	 * @param size
	 * 	The size in bytes of the audio data in the byte array.
	 */
	public void addAudioDataInc(byte[] buf, int pos, int size)
	{
		synchronized (lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(FileChunk.getChars(-49-(-50),""));
				return;
			}
			stream.addAudioData(buf, pos, size);
		}
	}

	/**
	 * Add audo data to the stream
	 * 
	 * @param buf
	 * 	A byte array containing audio data
	 * @param ts
	 * 	The timestamp of the audio data in the byte array.
	 */
	public void addAudioData(byte[] buf, long ts)
	{
		addAudioData(buf, 0, buf.length, ts);
	}

	/**
	 * Add audo data to the stream
	 * 
	 * @param buf
	 * 	A byte array containing audio data
	 * @param size
	 * 	The size in bytes of the audio data in the byte array.
	 * @param ts
	 * 	The timestamp of the audio data in the byte array.
	 */
	public void addAudioData(byte[] buf, int size, long ts)
	{
		addAudioData(buf, 0, size, ts);
	}
	
	/**
	 * Add audo data to the stream
	 * 
	 * @param buf
	 * 	A byte array containing audio data
	 * @param off
	 * 	The position in the buffer marking the start of the data.
	 * @param size
	 * 	The size in bytes of the audio data in the byte array.
	 * @param ts
	 * 	The timestamp of the audio data in the byte array.
	 */
	public void addAudioData(byte[] buf, int off, int size, long ts)
	{
		synchronized (lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(FileChunk.getChars(11-16,""));
				return;
			}
			stream.setAudioTC(ts, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			stream.addAudioData(buf, off, size);
			maxTimecode = Math.max(maxTimecode, ts);
			lastAudioTimecode = ts; 
		}
	}
	
	/**
	 * Add a data packet to the steram.
	 * 
	 * @param buf
	 * 	A byte array of data associated with the data packet.
	 * @param ts
	 * 	The timestamp of the data packet.
	 */
	public void addDataData(byte[] buf, long ts)
	{
		addDataData(buf, 0, buf.length, ts);
	}

	/**
	 * Add a data packet to the steram.
	 * 
	 * @param buf
	 * 	A byte array of data associated with the data packet.
	 * @param size
	 * 	The size in bytes of the data in the byte array.
	 * @param ts
	 * 	The timestamp of the data packet.
	 */
	public void addDataData(byte[] buf, int size, long ts)
	{
		addDataData(buf, 0, size, ts);
	}
	
	/**
	 * Add a data packet to the steram.
	 * 
	 * @param buf
	 * 	A byte array of data associated with the data packet.
	 * @param off
	 * 	The start position of the data packet.
	 * @param size
	 * 	The size in bytes of the data in the byte array.
	 * @param ts
	 * 	The timestamp of the data packet.
	 */
	public void addDataData(byte[] buf, int off, int size, long ts)
	{
		synchronized (lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.copyValueOf("", 22-(-24)));
				return;
			}
			stream.setDataType(18);
			stream.setDataTC(ts, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			stream.addDataData(buf, off, size);
			maxTimecode = Math.max(maxTimecode, ts);
			lastDataTimecode = ts; 
		}
	}

	/**
	 * Start data data in the stream.
	 * 
	 * @param size
	 * 	The size in bytes of the data data in the byte array
	 * @param ts
	 * 	The timestamp of the data data in the byte array
	 */
	public void startDataData(int size, long ts)
	{
		synchronized (lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.copyValueOf("", 328/88));
				return;
			}
			stream.setDataType(18);
			stream.setDataTC(ts, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, ts);
			lastDataTimecode = ts; 
		}
	}

	/**
	 * Add a portion of data to the stream
	 * 
	 * @param buf
	 * 	A byte array containing data
	 * @param pos
	 * 	The position of the data in the buffer
	 * @param size
	 * 	The size in bytes of the data in the byte array.
	 */
	public void addDataDataInc(byte[] buf, int pos, int size)
	{
		synchronized (lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(FileChunk.getChars(19+102,""));
				return;				
			}
			stream.addDataData(buf, pos, size);
		}
	}

	/**
	 * Flush the stream data.
	 */
	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Closes the current stream and ensures that the stream is stopped and no longer associated with the publisher.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (stream!=null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					appInstance.getStreams().removeStream(stream.getSrc());
				}
				stream = null;
			}
		}
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 55*13)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Get the max timecode delivered by this publisher.
	 * @return The max timecode delivered
	 */
	public long getMaxTimecode()
	{
		synchronized (lock)
		{
			return maxTimecode;
		}
	}


	/**
	 * Return the last audio timecode value that was delivered.
	 * @return The last audio timecode value delivered
	 */
	public long getLastAudioTimecode()
	{
		synchronized (lock)
		{
			return lastAudioTimecode;
		}
	}
	
	/**
	 * Return the last video timecode value that was delivered.
	 * @return The last video timecode value delivered
	 */
	public long getLastVideoTimecode()
	{
		synchronized (lock)
		{
			return lastVideoTimecode;
		}
	}

	/**
	 * Return the last data timecode value that was delivered.
	 * @return The last data timecode value delivered
	 */
	public long getLastDataTimecode()
	{
		synchronized (lock)
		{
			return lastDataTimecode;
		}
	}

}
