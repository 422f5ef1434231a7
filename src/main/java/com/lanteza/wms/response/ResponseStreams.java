/*
 * Collects, without duplicates, the streams that have media for one client. On output each
 * stream's player writes its packets, and the byte and message counts are added to the client's
 * and the stream's totals.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// the playing streams that have media to send to one client
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	// each player writes its packets on the stream's audio, video and data chunk streams; the counts go to the client and the stream
	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> toSend = null;
		// The list is swapped under the lock, so streams added while writing wait for the next
		// output, and the players run without holding the lock.
		synchronized (this)
		{
			toSend = streams;
			streams = new ArrayList<IMediaStream>();
		}
		int length = 0;
		for (IMediaStream stream : toSend)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream without a player is skipped; because the list was swapped, it stays out
			// until it is added again.
			if (player == null)
				continue;
			// bytes and counts: audio 0/1, video 2/3, data 4/5, dropped 6/7
			long[] counts = new long[8];
			length += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), counts);
			long outBytes = counts[0] + counts[2] + counts[4];
			long outCount = counts[1] + counts[3] + counts[5];
			client.incrementMediaOutBytes(outBytes, outCount);
			stream.getMediaIOPerformance().incrementMessagesOut(outBytes, outCount);
			// Loss is added only when at least one message was dropped.
			if (counts[7] > 0)
			{
				client.incrementMediaLossBytes(counts[6], counts[7]);
				stream.getMediaIOPerformance().incrementMessagesLoss(counts[6], counts[7]);
			}
		}
		return length;
	}
}
