package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	/**
	 * Used to setup the LiveStreamPacketizer instance
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	/**
	 * Called to shutdown a LiveStreamPacketizer instance
	 */
	public void shutdown();
	/**
	 * Used to determine if the packetizer is active
	 * @return true if the LiveStreamPacketizer instance is active; otherwise returns false
	 */
	public boolean isActive();
	/**
	 * Returns a WMSProperties object containing the LiveStreamPacketizer properties
	 * @return packetizer properties
	 */
	public WMSProperties getProperties();
	/**
	 * Returns the last sequence ID in the repeater data stream
	 * @return the last sequence ID in the repeater data stream
	 */
	public long getRepeaterLastSeqence();
	/**
	 * Returns the instance ID of the LiveStreamPacketizer 
	 * @return packetizer instance ID
	 */
	public int getLiveStreamPacketizerId();
	/**
	 * Sets the instance ID for the LiveStreamPacketizer
	 * @param id packetizer ID
	 */
	public void setLiveStreamPacketizerId(int id);
	/**
	 * Process a packet from the incoming stream 
	 * @param stream source incoming stream object
	 * @param packet packet data
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	/**
	 * Start the stream 
	 * @param stream source incoming stream object
	 */
	public void startStream(IMediaStream stream);
	/**
	 * Reset the packetized stream 
	 * @param stream source incoming stream object
	 */
	public void resetStream(IMediaStream stream);
	public void touch(long now);
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean packetizeAudio);
	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean packetizeVideo);
	public boolean isPacketizeData();
	public void setPacketizeData(boolean packetizeData);
	public IMediaStream getStartStream();
	public IApplicationInstance getApplicationInstance();
}
