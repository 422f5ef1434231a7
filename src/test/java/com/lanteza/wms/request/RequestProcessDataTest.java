package com.lanteza.wms.request;

import static com.lanteza.wms.request.RTMPConnection.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequestProcessDataTest
{
	@BeforeClass
	public static void create()
	{
		createVHost();
	}

	@AfterClass
	public static void remove()
	{
		removeVHost();
	}

	// after C2 the chunk stream is read: a full header with an extended timecode and a continuation chunk, a chunk-size
	// change, headers of 8 and 4 bytes (timecode deltas), a message split over two reads; the commands go on to their call results
	@Test
	public void chunkStreamHandsOnCommands() throws Exception
	{
		Connection connection = new Connection();
		connection.send(hello(3, -1));
		Client client = connection.client();
		List<Long> timecodes = new ArrayList<Long>();
		List<AMFDataList> results = calls(client, timecodes, 3);

		byte[] a = result(1, text('a', 150));
		byte[] c = result(2, text('c', 300));
		byte[] d = result(3, text('d', 300));
		byte[] ext = bytes(1, 0, 0, 5);
		connection.send(concat(new byte[1536], bytes(3, 0xFF, 0xFF, 0xFF, 0, 0, a.length, 20, 0, 0, 0, 0), ext, Arrays.copyOf(a, 128), bytes(0xC3), ext, Arrays.copyOfRange(a, 128, a.length)));
		byte[] rest = concat(bytes(2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0x10, 0), bytes(0x43, 0, 0, 10, 0, (c.length >> 8), c.length, 20), c, bytes(0x83, 0, 0, 5), d);
		connection.send(Arrays.copyOf(rest, 100));
		assertEquals(1, results.size());
		connection.send(Arrays.copyOfRange(rest, 100, rest.length));

		assertEquals(4096, client.getReceiveChunkSize());
		assertEquals(3, results.size());
		assertEquals(text('a', 150), results.get(0).getString(3));
		assertEquals(text('c', 300), results.get(1).getString(3));
		assertEquals(text('d', 300), results.get(2).getString(3));
		assertEquals(Arrays.asList(0x01000005L, 0x0100000FL, 0x01000014L), timecodes);
	}

	static byte[] full(int timecode, byte[] payload)
	{
		return concat(bytes(3, timecode >> 16, timecode >> 8, timecode, 0, 0, payload.length, 20, 0, 0, 0, 0), payload);
	}

	// 24-bit timecodes of full headers step over the wrap, and a late one from before the wrap steps back; a chunk size of 0
	// closes the client
	@Test
	public void timecodeWrapAndBadChunkSize() throws Exception
	{
		Connection connection = new Connection();
		connection.send(hello(3, -1));
		Client client = connection.client();
		List<Long> timecodes = new ArrayList<Long>();
		calls(client, timecodes, 3);
		connection.send(concat(new byte[1536], full(0xFFFF00, result(1, "")), full(0x50, result(2, "")), full(0xFFFFF0, result(3, ""))));
		assertEquals(Arrays.asList(0xFFFF00L, 0x1000050L, 0xFFFFF0L), timecodes);

		connection.send(bytes(2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0));
		assertNull(vhost.getClient(client.getClientId()));
	}

	// data queued on a client is worked off by the client's worker on its vhost's thread pool, as read data is in line
	@Test
	public void queuedDataIsWorkedOffByTheClientsWorker() throws Exception
	{
		IVHost host = StreamingHost.initializedVHost("amf2-queue", "live");
		try
		{
			Client client = (Client)host.getClient(-1, true);
			List<Long> timecodes = new ArrayList<Long>();
			List<AMFDataList> results = calls(client, timecodes, 1);
			byte[] data = full(7, result(1, "queued"));
			client.addRequestData(ByteBuffer.wrap(data), 0, data.length, new ArrayList());
			for (int i = 0; i < 100 && results.isEmpty(); i++)
				Thread.sleep(20);
			assertEquals("queued", results.get(0).getString(3));
			assertEquals(Arrays.asList(7L), timecodes);
		}
		finally
		{
			VHostSingleton.shutdown("amf2-queue");
		}
	}
}
