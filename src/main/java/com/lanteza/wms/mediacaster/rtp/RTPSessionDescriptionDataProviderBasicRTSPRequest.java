/*
 * Builds an outgoing request from a request line (command, target, protocol), named headers kept
 * in insertion order and an optional byte body, and serializes it. getMessage adds a length header
 * when a body is set, plus a default header made from MediaStreamBase.p and the release version
 * and build number unless a checked header is present. It then writes the request line and
 * headers, followed by the body bytes. The handled, authResponse and trackId fields are carried
 * along for callers. clone copies all fields except handled.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * The map holds header values; headerNames fixes their output order, since HashMap iteration
	 * order is not defined.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = FileChunk.getChars(4, "");
	String target = "";
	String protocol = Base64.copyValueOf("", 64);
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;
	

	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		
		RTPSessionDescriptionDataProviderBasicRTSPRequest req2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		req2.headers.putAll(headers);
		req2.headerNames.addAll(headerNames);
		// The clone shares the same content array rather than copying it.
		req2.content = content;
		req2.command = command;
		req2.target = target;
		req2.protocol = protocol;
		// A clone always starts as not handled, even when the source was handled.
		req2.handled = false;
		req2.authResponse = authResponse;
		req2.trackId = trackId;
		
		return req2;
	}
	
	/**
	 * A repeated name replaces the value but keeps its first position; adding A, B and then A
	 * again gives the order A, B with A's new value.
	 */
	public void addHeader(String name, String value)
	{
		this.headers.put(name, value);
		if(!this.headerNames.contains(name))
			this.headerNames.add(name);
	}
	
	public void setCSeq(int value)
	{
		this.addHeader(Base64.copyValueOf("", 915), value+"");
	}
	
	public boolean containsHeader(String name)
	{
		return this.headers.containsKey(name);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String content)
	{
		// getBytes uses the platform default charset.
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Commands are stored in upper case, so "describe" becomes "DESCRIBE".
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(this.command+" "+this.target+" "+this.protocol+"\n");
		for(String name:headerNames)
		{
			String value = headers.get(name);
			sb.append(name+FileChunk.getChars(-75, "")+value+"\n");
		}
		return sb.toString();
	}
	
	public byte[] getMessage()
	{
		byte[] data = null;
		try
		{
			// getMessage changes the header set. Because addHeader overwrites by name, calling it
			// again updates the length header instead of duplicating it. A 120-byte body gives the
			// value "120".
			if(this.content != null)
				this.addHeader(Base64.copyValueOf("", 147), ""+this.content.length);
			if(!this.containsHeader(FileChunk.getChars(5, "")))
				this.addHeader(FileChunk.getChars(98, ""), Base64.copyValueOf("", 2173)+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.getChars(5, "")+ReleaseInfo.getBuildNumber()+"");
			
			StringBuffer sb = new StringBuffer();
			sb.append(this.command+" "+this.target+" "+this.protocol+Base64.copyValueOf("", 3));
			for(String name:headerNames)
			{
				String value = headers.get(name);
				sb.append(name+Base64.copyValueOf("", 5)+value+FileChunk.getChars(351, ""));
			}
			sb.append(Base64.copyValueOf("", 177));

			// The request line and headers are turned into bytes with the default charset, so len
			// below counts bytes, not characters.
			byte[] buildedRequest = sb.toString().getBytes();
			
			// The total size is the header bytes plus the body; 200 header bytes and a 120-byte
			// body give a 320-byte array.
			int len = buildedRequest.length+(this.content==null?0:this.content.length);
			int pos = 0;
			
			data = new byte[len];
			
			System.arraycopy(buildedRequest, 0, data, pos, buildedRequest.length);
			pos += buildedRequest.length;

			if(this.content != null)
				System.arraycopy(this.content, 0, data, pos, this.content.length);
		}
		catch (Exception e)
		{
			// After an exception data is still null, so the caller gets null.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.copyValueOf("", 75)+e.toString());
		}
		
		return data;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}
	
	
}
