/*
 * A writer gets its definition and then its parent stream from MediaWriterFactory, in that order.
 * It then takes audio, video and data packets in batches through writePackets, whose isStart and
 * isEnd flags mark the first and last batch.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream mediaStream);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List deletePackets, boolean isStart, boolean isEnd);
	public long getDuration();
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void putMetaData(String key, AMFData value);
}
