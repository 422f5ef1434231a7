/*
 * Builds one outgoing RTMP message and writes it as chunks. The payload comes from the first
 * source that is set: framed bytes are written unchanged, data is sent as given, and otherwise
 * body is serialized in the encoding the message type calls for. write puts a full header for the
 * chunk stream of amfObj, or retAMFNumber when there is none, and splits the payload by the chunk
 * size. After a successful write it records the header values on amfObj.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

// one RTMP message to send: a command, data or shared-object message, or bytes already framed; written in chunks of the chunk size
public class ResponseFunction
{
	// the queue's output stops after this message; the messages behind it wait for the next output
	public boolean doBreak = false;

	/**
	 * The client's object encoding, 0 when built without a client. Above 0 it sends a command as
	 * type 17 unless forceAMF0 is set, and otherwise as type 20.
	 */
	private int objectEncoding = 0;
	private AMFObj amfObj = null;
	private int retAMFNumber = 3;
	private int src = 0;
	private int type = 20;
	private long timecode = 0;
	private boolean isCommand = false;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] data = null;
	private byte[] bytes = null;

	public ResponseFunction(IClient client)
	{
		if (client != null)
			this.objectEncoding = client.getObjectEncoding();
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream.getClient(), amfObj);
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.objectEncoding = netConnection.getObjectEncoding();
	}

	// a command: name, transaction id, command object (null until set), then the arguments
	public void createDefaultMessage(String name, double callId)
	{
		// isCommand makes getMessageBytes pick type 20 or 17 at write time, overriding any setType
		// call.
		body = new AMFDataList();
		body.add(name);
		body.add(callId);
		body.add(new AMFDataItem());
		isCommand = true;
	}

	public void createPlayStatusMessage(String name)
	{
		// Not a command, so the message keeps the type given by setType, 20 by default.
		body = new AMFDataList();
		body.add(name);
	}

	public void createSeekMessage(String name)
	{
		body = new AMFDataList();
		body.add(name);
	}

	// an encoded data message shared by all players: its bytes are copied, the buffer is left as it is
	public void createBroadcastMessage(ByteBuffer message)
	{
		data = new byte[message.remaining()];
		message.duplicate().get(data);
	}

	public void createSOMessage(byte[] data, int objectEncoding)
	{
		// The array is kept, not copied, so it must not change before the message is written.
		this.data = data;
		this.type = objectEncoding > 0 ? 16 : 19;
	}

	public void addBody(AMFData value)
	{
		body.add(value);
	}

	public void setBody(int index, AMFData value)
	{
		body.set(index, value);
	}

	// bytes that already hold their chunk headers: written as they are
	public void addBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	private byte[] getMessageBytes()
	{
		if (data != null)
			return data;
		int messageType = type;
		if (isCommand)
			messageType = objectEncoding > 0 && !forceAMF0 ? 17 : 20;
		// type is overwritten, so the header and amfObj carry the type the body was encoded for.
		type = messageType;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		byte[] header = null;
		// Types 17 and 15 serialize with target encoding 3 and a single zero byte passed as the
		// header; other types use encoding 0 and no header.
		if (messageType == 17 || messageType == 15)
		{
			context.setTargetEncoding(3);
			header = new byte[]{0};
		}
		return body.serialize(context, header);
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	// the message with a full header (absolute timecode, or 0 without useTimecode), continued in chunks of chunkSize bytes
	public int write(OutputStream out, boolean useTimecode, int chunkSize)
	{
		try
		{
			if (bytes != null)
			{
				out.write(bytes);
				return bytes.length;
			}
			byte[] message = getMessageBytes();
			int chunkStreamId = amfObj != null ? amfObj.getId() : retAMFNumber;
			// The timecode is cut to 32 bits. A value of 0xFFFFFF or more does not fit the 3-byte
			// field, so the field holds 0xFFFFFF and the full value follows in 4 extra bytes after
			// the header of every chunk.
			long tc = useTimecode ? timecode & 0xFFFFFFFFL : 0;
			boolean extendedTimecode = tc >= 0xFFFFFF;
			if (chunkSize <= 0)
				chunkSize = 128;

			byte[] firstHeader = basicHeader(0, chunkStreamId);
			byte[] chunkHeader = basicHeader(3, chunkStreamId);
			// Example: a 300-byte message with chunk size 128 on chunk stream 3 gives moreChunks 2
			// and chunks of 128, 128 and 44 bytes, in 1+11+300+2 = 314 bytes. A 128-byte message
			// fits in one chunk, and an empty message is the header alone.
			int moreChunks = message.length == 0 ? 0 : (message.length - 1) / chunkSize;
			int extLen = extendedTimecode ? 4 : 0;
			byte[] buffer = new byte[firstHeader.length + 11 + extLen + message.length + moreChunks * (chunkHeader.length + extLen)];
			System.arraycopy(firstHeader, 0, buffer, 0, firstHeader.length);
			int pos = firstHeader.length;
			long tc24 = extendedTimecode ? 0xFFFFFF : tc;
			buffer[pos++] = (byte)(tc24 >> 16);
			buffer[pos++] = (byte)(tc24 >> 8);
			buffer[pos++] = (byte)tc24;
			buffer[pos++] = (byte)(message.length >> 16);
			buffer[pos++] = (byte)(message.length >> 8);
			buffer[pos++] = (byte)message.length;
			// The message length is written as 3 bytes big-endian, while src goes out as 4 bytes,
			// low byte first.
			buffer[pos++] = (byte)type;
			buffer[pos++] = (byte)src;
			buffer[pos++] = (byte)(src >> 8);
			buffer[pos++] = (byte)(src >> 16);
			buffer[pos++] = (byte)(src >> 24);
			pos = putExtendedTimecode(buffer, pos, extendedTimecode, tc);
			for (int offset = 0; offset < message.length; offset += chunkSize)
			{
				if (offset > 0)
				{
					System.arraycopy(chunkHeader, 0, buffer, pos, chunkHeader.length);
					pos += chunkHeader.length;
					pos = putExtendedTimecode(buffer, pos, extendedTimecode, tc);
				}
				int len = Math.min(chunkSize, message.length - offset);
				System.arraycopy(message, offset, buffer, pos, len);
				pos += len;
			}
			out.write(buffer, 0, pos);

			// amfObj is updated only when the write did not throw; a failed write is logged and
			// returns 0.
			if (amfObj != null)
			{
				amfObj.setNew(false);
				amfObj.setSrc(src);
				amfObj.setSize(message.length);
				amfObj.setType(type);
				amfObj.setTimecode(0);
				amfObj.setAbsTimecodeLong(tc);
				amfObj.setLastSentAbsTimecode(true);
			}
			return pos;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
			return 0;
		}
	}

	private static int putExtendedTimecode(byte[] buffer, int pos, boolean extendedTimecode, long tc)
	{
		if (!extendedTimecode)
			return pos;
		buffer[pos++] = (byte)(tc >> 24);
		buffer[pos++] = (byte)(tc >> 16);
		buffer[pos++] = (byte)(tc >> 8);
		buffer[pos++] = (byte)tc;
		return pos;
	}

	// the format bits and the chunk stream id: one byte up to 63, two up to 319, else three
	private static byte[] basicHeader(int format, int chunkStreamId)
	{
		// Example: id 300 gives two bytes, the second 236. Id 400 puts 1 in the low bits of the
		// first byte, then 336 low byte first (0x50, 0x01).
		if (chunkStreamId < 64)
			return new byte[]{(byte)((format << 6) | chunkStreamId)};
		int id = chunkStreamId - 64;
		if (id < 256)
			return new byte[]{(byte)(format << 6), (byte)id};
		return new byte[]{(byte)((format << 6) | 1), (byte)id, (byte)(id >> 8)};
	}
}
