package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.model.StreamingHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class DvrPacketConverterTest
{
	@Test
	public void videoPacketsBecomeOneChunk() throws Exception
	{
		DvrPacketHolder group = new DvrPacketHolder();
		for (int t = 0; t < 2000; t += 100)
			group.addHolder(new DvrPacketHolder(StreamingHost.packet(9, 10000 + t, StreamingHost.avcFrame(t == 0, 300)), 9, 7, false, 10000 + t, (10000 + t) * 90L));
		DvrChunk chunk = new DvrPacketConverter().createDvrVideoChunk(5000, 3, 2000, group);
		byte[] b = chunk.getBytes();
		assertEquals(5000, chunk.getDvrStart());
		assertEquals(2000, chunk.getDuration());

		// moof, then mdat with the frames (the slice NAL units after the FLV video header) at the end of the chunk;
		// the chunk header's uuid boxes leave room for their GUIDs, which are hidden strings in DvrChunkCreator
		int moof = BufferUtils.byteArrayToInt(b, 0, 4);
		assertEquals("moof", new String(b, 4, 4, "US-ASCII"));
		assertEquals("mdat", new String(b, moof + 4, 4, "US-ASCII"));
		assertEquals(8 + 20 * 304, BufferUtils.byteArrayToInt(b, moof, 4));
		assertEquals(0x65, b[b.length - 20 * 304 + 4]);
		assertEquals(300, BufferUtils.byteArrayToInt(b, b.length - 20 * 304, 4));
		int trun = new String(b, "ISO-8859-1").indexOf("trun") - 4;
		assertEquals(20, BufferUtils.byteArrayToInt(b, trun + 12, 4));
		int sum = 0;
		for (int i = 0; i < 20; i++)
			sum += BufferUtils.byteArrayToInt(b, trun + 24 + 16 * i, 4);
		assertEquals(20 * 304, sum);
	}

	// the origin's response header comes in two reads; the parsed header names are hidden strings, so no length is read
	@Test(timeout = 10000)
	public void headerSplitAcrossReadsIsKeptWhole() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread()
		{
			public void run()
			{
				try (Socket socket = server.accept())
				{
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes());
					socket.getOutputStream().flush();
					Thread.sleep(300);
					socket.getOutputStream().write("\r\n".getBytes());
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		HTTPDvrByteReader reader = new HTTPDvrByteReader("127.0.0.1", server.getLocalPort());
		reader.connect();
		Object result = reader.sendRequest(new byte[] {'\n'}, 0, false);
		server.close();
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", new String((byte[])result.getClass().getField("buffer").get(result)));
	}
}
