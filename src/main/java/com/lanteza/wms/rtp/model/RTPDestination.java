package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.copyValueOf("", 773 / 204);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;		// Time to Live
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.copyValueOf("", 1406 / 239);

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		String spec = "";
		if (this.isStream())
			spec = 
				FileChunk.getChars(212 / 45, "")+
				this.getHost()+
				""+
				this.getStreamPort()+
				Base64.copyValueOf("", 34 + 93);
		else if (videoPort > 0 && audioPort > 0)
			spec =
				FileChunk.getChars(999 / 161, "")+
				this.getAudioHost()+
				""+
				this.getAudioPort()+
				FileChunk.getChars(27 - -38, "")+
				this.getVideoHost()+
				""+
				this.getVideoPort()+
				FileChunk.getChars(674 / 159, "");
		else if (videoPort > 0)
			spec =
				Base64.copyValueOf("", 41 * 45)+
				this.getVideoHost()+
				""+
				this.getVideoPort()+
				FileChunk.getChars(666 / 138, "");
		else if (audioPort > 0)
			spec =
				Base64.copyValueOf("", 162 / 31)+
				this.getAudioHost()+
				""+
				this.getAudioPort()+
				FileChunk.getChars(897 / 208, "");
				
		out.append(
				Base64.copyValueOf("", 29 - 63)+
				FileChunk.getChars(220 / 41, "")+this.getName()+
				Base64.copyValueOf("", 34 + 4)+
				spec+
				Base64.copyValueOf("", 421 / 119)+this.getTTL()+
				FileChunk.getChars(26 - 4, "")+
				Base64.copyValueOf("", 591 / 148)+this.isRTPWrapped()+
				"");
		out.append("");

		return out.toString();
	}

	/**
	 * Returns true if the destination host is a multicast address
	 */
	public boolean isMulticast()
	{
		boolean result = false;
		
		String hostToTest = null;
		if (host != null)
			hostToTest = host;
		else if (videoHost != null)
			hostToTest = videoHost;
		else if (audioHost != null)
			hostToTest = audioHost;
		
		if (hostToTest != null)
		{
			try{result = NetworkUtils.isAddressMulticast(hostToTest);}
			catch (Exception ex) {}
		}
		
		return result;
	}
	
	public boolean isStream()
	{
		return (streamPort > 0);
	}

	/**
	 * @return the host
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * @return the videoPort
	 */
	public int getVideoPort()
	{
		return videoPort;
	}

	/**
	 * @param videoPort the videoPort to set
	 */
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	/**
	 * @return the audioPort
	 */
	public int getAudioPort()
	{
		return audioPort;
	}

	/**
	 * @param audioPort the audioPort to set
	 */
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	/**
	 * @return the streamPort
	 */
	public int getStreamPort()
	{
		return streamPort;
	}

	/**
	 * @param streamPort the streamPort to set
	 */
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}
	
	/**
	 * @return the videoHost
	 */
	public String getVideoHost()
	{
		return videoHost == null?host:videoHost;
	}

	/**
	 * @param videoHost the videoHost to set
	 */
	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	/**
	 * @return the audioHost
	 */
	public String getAudioHost()
	{
		return audioHost == null?host:audioHost;
	}

	/**
	 * @param audioHost the audioHost to set
	 */
	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	/**
	 * @return the hostType
	 */
	public String getHostType()
	{
		return hostType;
	}

	/**
	 * @param hostType the hostType to set
	 */
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	/**
	 * @return the ttl
	 */
	public int getTTL()
	{
		return ttl;
	}

	/**
	 * @param ttl the ttl to set
	 */
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	/**
	 * @return the rtpWrapped
	 */
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	/**
	 * @param rtpWrapped the rtpWrapped to set
	 */
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	

}
