/*
 * Contract for the DVR recorder of one live stream. It is set up by init, gets startStream,
 * handlePacket and resetStream calls as the stream runs, and ends with shutdown.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	/**
	 * LiveStreamDvrRecorderBase accepts a null definition here.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem recorderItem);

	public void setDvrRecorderId(int dvrRecorderId);

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public IMediaStream getStream();

	public LicenseHolder getLicenseHolder();

	public void shutdown();
}
