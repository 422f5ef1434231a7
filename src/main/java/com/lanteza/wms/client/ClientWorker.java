/*
 * Both paths parse data into a function list, touch the client and then run the functions, so the
 * touch always comes before any function executes. processNextReq does this once on the caller's
 * thread. run repeats it for each RequestData queued on the client until running is cleared or the
 * queue is empty. The running flag and the thread reference are guarded by this worker's monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;
import java.util.ArrayList;
import java.util.List;
import org.apache.mina.common.ByteBuffer;

/**
 * Parses a client's incoming RTMP data into functions and runs them; as a Runnable it works off the client's queued data.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int start, int len)
	{
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, body, start, len, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		synchronized(this)
		{
			thread = Thread.currentThread();
		}
		while (true)
		{
			RequestData requestData = null;
			synchronized(this)
			{
				// The running check, the fetch and the reset share one lock, so isRunning and
				// getThread never report a live worker that has already decided to exit.
				requestData = running ? client.getNextRequestData() : null;
				if (requestData == null)
				{
					running = false;
					thread = null;
					return;
				}
			}
			// Parsing and running happen outside the lock, so setRunning and isRunning do not
			// block while a request is handled.
			RequestProcessData.processNextRequest(client.getVHost(), client, requestData.getBuffer(), requestData.getStart(), requestData.getLen(), requestData.getFunctions());
			client.touch();
			RequestProcessFunctions.processFunctions(client.getVHost(), client, requestData.getFunctions());
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
