/*
 * Holds a buffer, a start offset and length within it, and a list of functions. There are no
 * setters, and the constructor keeps the references it is given, so later changes to the buffer or
 * the list show through.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// received RTMP bytes waiting for the client's worker
public class RequestData
{
	private ByteBuffer buffer = null;
	private int start = 0;
	private int len = 0;
	private List functions = null;

	public RequestData(ByteBuffer buffer, int start, int len, List functions)
	{
		this.buffer = buffer;
		this.start = start;
		this.len = len;
		this.functions = functions;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getStart()
	{
		return start;
	}

	public int getLen()
	{
		return len;
	}

	public List getFunctions()
	{
		return functions;
	}
}
