/*
 * Instantiates a live-stream DVR recorder from the class name held in a DvrRecorderItem, using
 * that class's no-argument constructor. It then wires the recorder into the stream's application
 * instance in three steps: the instance is told of the creation, the recorder is initialised, and
 * the instance is told of the initialisation.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem recorderItem)
	{
		ILiveStreamDvrRecorder recorder = null;

		try
		{
			String streamName = stream.getName();
			String recorderName = recorderItem.getName();
			String baseClass = recorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			Class<?> c = Class.forName(baseClass);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 51 - -64)+baseClass);
				return null;
			}

			recorder = (ILiveStreamDvrRecorder) c.newInstance();
			if (recorder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 41*29)+baseClass);
				return null;
			}
			
			appInstance.notifyLiveStreamDvrRecorderCreate(recorder, streamName);
			
			recorder.init(streamName, recorderName, appInstance, recorderItem);
			
			appInstance.notifyLiveStreamDvrRecorderInit(recorder, streamName);
			
		}
		catch (Exception e)
		{
			// Any exception, including an unknown class or a failure inside init, is logged here.
			// recorder keeps whatever value it already had, so a failure after instantiation still
			// returns the created object.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(223/65, "")+e.toString());
		}

		return recorder;

	}

}
