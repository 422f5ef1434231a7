/*
 * Holds the messages waiting for one client in the order they were added; output writes them
 * oldest first, and a message flagged doBreak ends the run.
 */
package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// the messages queued for one client until its next output
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	// writes and removes the queued messages, up to and with the first that breaks the output; returns the bytes written
	public int output(OutputStream out, int chunkSize)
	{
		int length = 0;
		while (true)
		{
			ResponseFunction function = null;
			// Each message is taken off under the lock but written outside it, so add never waits
			// on the output stream; messages added meanwhile are written in the same call.
			synchronized (this)
			{
				if (functions.size() == 0)
					break;
				function = functions.remove(0);
			}
			length += function.write(out, true, chunkSize);
			if (function.doBreak)
				break;
		}
		return length;
	}
}
