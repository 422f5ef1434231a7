/*
 * Loads a vhost's stream type definitions from XML and writes RTMP messages as chunks.
 * directOutput and packetOutput both work out an absolute timecode and pass it to writeMessage.
 * writeMessage picks the smallest chunk header that the previous message on the same AMFObj
 * allows, records the new message in that AMFObj, then writes the header and the payload in
 * chunks. The AMFObj is the state shared between calls, so the messages of one chunk stream must
 * go through here in send order, or the reused fields and deltas will not match what went out
 * before.
 */
package com.lanteza.wms.util;

import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Loads the stream type definitions of a vhost from its XML configuration into its StreamList.
	 */
	public static void loadConfigFile(StreamList streamList, String fileName)
	{
		try
		{
			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// A parse or configuration failure ends in the catch below and is only logged, and
			// Stream entries already put stay in the list.
			Document doc = factory.newDocumentBuilder().parse(fileName);

			NodeList nl = doc.getDocumentElement().getElementsByTagName("Stream");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element el = (Element)nl.item(i);
				String name = XMLUtils.getNodeValueByTagName(el, "Name");
				if (name == null)
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile: Name missing: " + fileName);
					continue;
				}
				StreamItem item = new StreamItem(name.trim());
				item.setBaseClass(XMLUtils.getNodeValueByTagName(el, "BaseClass"));
				item.setPlayClass(XMLUtils.getNodeValueByTagName(el, "PlayClass"));
				XMLUtils.loadConfigProperies(el, "Properties/Property", item.getProperties());
				// Entries are keyed by the trimmed name, so a later Stream with the same name
				// replaces the earlier one.
				streamList.getStreamDefs().put(item.getName(), item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile: " + fileName + ": " + e.toString());
		}
	}

	/**
	 * Writes one RTMP message on the chunk stream of amfObj. header holds the message type, size and timecode; the timecode
	 * is absolute when absolute is set (full header), else the delta to the last message of this chunk stream.
	 * Returns the number of bytes written.
	 */
	public static int directOutput(byte[] data, int[] header, boolean absolute, int src, OutputStream out, AMFObj amfObj, byte[] buffer, int bufferSize)
	{
		int type = header[0];
		int size = header[1];
		// The mask reads the int as unsigned 32 bits, so 0xFFFFFFFF stays 4294967295 instead of
		// -1.
		long timecode = header[2] & 0xFFFFFFFFL;
		if (!absolute)
			timecode += amfObj.getAbsTimecode();
		// With data null the message goes out with length 0: a header and no payload.
		return writeMessage(out, amfObj, src, type, timecode, absolute, data, 0, data == null ? 0 : size, bufferSize, false);
	}

	/**
	 * Writes a media packet as an RTMP message on the chunk stream of lastObj, its timecode taken relative to baseTimecode.
	 * With referenceWrite the payload goes to a reference-writing stream without a copy.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long baseTimecode, AMFObj lastObj, byte[] workBuffer, int sendChunkSize, boolean referenceWrite)
	{
		long timecode = packet.getAbsTimecode() - baseTimecode;
		// A packet older than the base is sent at 0 rather than with a negative timecode.
		if (timecode < 0)
			timecode = 0;
		// A full header is needed on a new chunk stream or when time goes back, because a delta
		// cannot be negative.
		boolean absolute = lastObj.isNew() || timecode < lastObj.getAbsTimecode();
		return writeMessage(out, lastObj, stream.getSrc(), packet.getType(), timecode, absolute, packet.getData(), 0, packet.getSize(), sendChunkSize, referenceWrite);
	}

	private static int writeMessage(OutputStream out, AMFObj obj, int src, int type, long timecode, boolean absolute, byte[] data, int offset, int len, int chunkSize, boolean byReference)
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream(18);
		int id = obj.getId();
		long delta = timecode - obj.getAbsTimecode();
		int fmt;
		long tsField;
		// The header type depends on what changed since the last message on this chunk stream. fmt
		// 0 (11 bytes) is used when forced, when the message stream changed or when time went
		// back. fmt 1 (7 bytes) is used when the length or type changed, fmt 2 (3 bytes) when only
		// the delta changed, and fmt 3 (none) when everything repeats. For example, a last message
		// at 960 with delta 40, then a new one at 1000 with the same src, length and type, gives
		// fmt 3.
		if (absolute || obj.isNew() || obj.getSrc() != src || delta < 0)
		{
			fmt = 0;
			tsField = timecode;
			// After a full header the stored delta is 0, which the receiver was never sent as a
			// delta.
			delta = 0;
		}
		else if (obj.getSize() != len || obj.getType() != type)
		{
			fmt = 1;
			tsField = delta;
		}
		else if (obj.getTimecode() != delta || obj.isLastSentAbsTimecode())
		{
			fmt = 2;
			tsField = delta;
		}
		else
		{
			fmt = 3;
			tsField = delta;
		}
		// From 0xFFFFFF up a timestamp does not fit the 3-byte field: the field carries 0xFFFFFF
		// and the full value follows as 4 bytes, here and on every continuation chunk.
		boolean extended = tsField >= 0xFFFFFFL;

		writeBasicHeader(head, fmt, id);
		if (fmt < 3)
		{
			long ts = extended ? 0xFFFFFFL : tsField;
			head.write((int)(ts >> 16));
			head.write((int)(ts >> 8));
			head.write((int)ts);
		}
		if (fmt < 2)
		{
			// ByteArrayOutputStream.write keeps only the low 8 bits, so these shifts give a
			// big-endian 24-bit length.
			head.write(len >> 16);
			head.write(len >> 8);
			head.write(len);
			head.write(type);
		}
		if (fmt == 0)
		{
			// Unlike the other fields, the message stream id is written little-endian.
			head.write(src);
			head.write(src >> 8);
			head.write(src >> 16);
			head.write(src >> 24);
		}
		if (extended)
			writeInt(head, tsField);

		// The state is recorded before any byte goes out, so it describes this message even if the
		// write fails.
		obj.setSrc(src);
		obj.setSize(len);
		obj.setType(type);
		obj.setTimecode(delta);
		obj.setAbsTimecodeLong(timecode);
		obj.setLastSentAbsTimecode(fmt == 0);
		obj.setNew(false);

		int written = 0;
		// An IOException is logged, not thrown, and the return value then counts only the bytes
		// handed to out.
		try
		{
			byte[] h = head.toByteArray();
			out.write(h);
			written += h.length;

			int sent = 0;
			// Example with len 300, chunk size 128 and id 3: the header, 128 bytes, a 1-byte fmt 3
			// header, 128 bytes, another 1-byte header, then 44 bytes. The return value is the
			// header length plus 302.
			while (sent < len)
			{
				if (sent > 0)
				{
					ByteArrayOutputStream cont = new ByteArrayOutputStream(8);
					writeBasicHeader(cont, 3, id);
					if (extended)
						writeInt(cont, tsField);
					byte[] c = cont.toByteArray();
					out.write(c);
					written += c.length;
				}
				int n = Math.min(chunkSize, len - sent);
				// Only an out that implements IFasterByteArrayWriteReference gets the reference
				// write; otherwise byReference has no effect.
				if (byReference && out instanceof IFasterByteArrayWriteReference)
					((IFasterByteArrayWriteReference)out).write(data, offset + sent, n, true);
				else
					out.write(data, offset + sent, n);
				sent += n;
				written += n;
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.writeMessage: " + e.toString());
		}
		return written;
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int fmt, int id)
	{
		// An id under 64 goes in the first byte. An id from 64 to 319 goes as id-64 in one extra
		// byte. A larger id goes as marker 1 plus id-64 in two bytes, low byte first, so id 400
		// gives 0x01, 0x50, 0x01.
		if (id < 64)
			out.write((fmt << 6) | id);
		else if (id < 320)
		{
			out.write(fmt << 6);
			out.write(id - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((id - 64) & 0xff);
			out.write((id - 64) >> 8);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, long value)
	{
		out.write((int)(value >> 24));
		out.write((int)(value >> 16));
		out.write((int)(value >> 8));
		out.write((int)value);
	}
}
