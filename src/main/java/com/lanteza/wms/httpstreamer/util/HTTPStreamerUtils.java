/*
 * Static helpers for the HTTP streaming layer: turning a key string into bytes, reading a key file
 * into a map, picking the adapter that accepts a request path, URL decoding and encoding, and
 * loading streamer definitions from XML into a virtual host. The methods share no state and need
 * no call order. Every method but pathToAdapter catches its own exceptions and logs them instead
 * of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = ""; 

	
	/**
	 * Returns null for a null or blank string, or when decoding throws (the error is logged). The
	 * string is trimmed before the prefix test, and the first two characters are cut off before
	 * hex decoding.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] keyBytes = null;
		if(keyStr != null)
		{
			keyStr = keyStr.trim();
			if(keyStr.length() > 0)
			{
				try
				{
					// prefixed keys are hex encoded, all others Base64
					if(keyStr.startsWith(Base64.copyValueOf("", 6)))
						keyBytes = BufferUtils.decodeHexString(keyStr.substring(2));
					else
						keyBytes = Base64.decode(keyStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 6)+keyStr+Base64.copyValueOf("", -17)+e.toString());
				}
			}
		}
		return keyBytes;
	}
	
	/**
	 * Reads the file line by line into a map. If a read fails, the entries gathered so far are
	 * still returned.
	 */
	public static Map<String,String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> keyFileMap = new HashMap<String, String>();
		BufferedReader rd = null;
		try
		{
			rd = new BufferedReader(new FileReader(keyFile));
			String line;
			while ((line = rd.readLine()) != null) 
			{
				line = line.trim();
				if(line.startsWith("")) continue;
				int equalLoc = line.indexOf("");
				if(equalLoc<0) continue;
				// Only the first separator splits the line, so a value may itself contain it. Both
				// sides are trimmed.
				String key = line.substring(0, equalLoc).trim();
				String value = line.substring(equalLoc+1).trim();
				// Keys are lower-cased and values keep their case; a later line with the same key
				// replaces the earlier value.
				keyFileMap.put(key.toLowerCase(), value);
			}
			rd.close();
			rd = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 20)+e.toString());
		}
		// The normal path has already closed and nulled the reader, so this close only runs after
		// an exception.
		try { if(rd != null) rd.close(); rd = null; } catch(Exception exc1) {}
		return keyFileMap;
	}

	
	/**
	 * Walks the host port's adapter IDs in order and returns the first registered adapter whose
	 * canHandle accepts the path. IDs with no adapter in the vhost are skipped. Returns null if
	 * hostPort, its ID list or vhost is null, or if nothing matches.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String path)
	{
		IHTTPStreamerAdapter responseAdapter = null;
		if (hostPort != null)
		{
			List<String> adapterList = hostPort.getHTTPStreamerAdapterIDs();
			if (adapterList != null && vhost != null)
			{
				for (String name : adapterList)
				{
					IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(name);
					if (adapter != null && adapter.canHandle(path))
					{
						responseAdapter = adapter;
						break;
					}
				}
			}
		}

		return responseAdapter;
	}

	/**
	 * Only the text before the first occurrence of the marker is decoded. A null argument throws
	 * inside the try, is logged, and null is returned.
	 */
	public static String urlDecode(String s)
	{
		String newStr = s;
		try
		{
			// the part from the marker on is appended again without decoding
			String extStr = null;
			int extLoc = newStr.indexOf("");
			if (extLoc >= 0)
			{
				extStr = newStr.substring(extLoc);
				newStr = newStr.substring(0, extLoc);
			}
			
			newStr = URLDecoder.decode(newStr, Base64.copyValueOf("", -18));
			
			if(extStr!=null)
				newStr += extStr;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(130, "")+s+Base64.copyValueOf("", 6)+e.toString());			
		}
		return newStr;
	}
	
	/**
	 * Encodes the string, then applies four literal replacements to the result in sequence, so
	 * each one sees the output of the one before. If encoding throws (a null argument included),
	 * the error is logged and s is returned unchanged.
	 */
	public static String urlEncode(String s)
	{
		String newStr = s;
		try
		{			
			newStr = URLEncoder.encode(s, FileChunk.getChars(3, ""));			
			newStr = newStr.replace(FileChunk.getChars(4, ""), "").replace(Base64.copyValueOf("", 1247), "");
			newStr = newStr.replace(Base64.copyValueOf("", 3), "").replace(Base64.copyValueOf("", 1023), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(53, "")+s+Base64.copyValueOf("", -94)+e.toString());
		}
		return newStr;
	}

	/**
	 * Reads the HTTP streamer definitions (HTTPStreamers.xml) into the virtual host's HTTPStreamerList.
	 */
	public static void loadConfigFile(IVHost vhost, String fileName)
	{
		try
		{
			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(fileName);

			// getElementsByTagName matches descendants at any depth, not just direct children of
			// the root.
			NodeList nl = doc.getDocumentElement().getElementsByTagName("HTTPStreamer");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element el = (Element)nl.item(i);
				String name = XMLUtils.getNodeValueByTagName(el, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(el, "BaseClass");
				// An entry without Name or BaseClass is logged and skipped, and the rest still
				// load.
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.loadConfigFile: Name or BaseClass missing: " + fileName);
					continue;
				}

				HTTPStreamerItem item = new HTTPStreamerItem(name, baseClass);
				String description = XMLUtils.getNodeValueByTagName(el, "Description");
				if (description != null)
					item.setDescription(description);
				// These setters also run when the tag is absent, so the item may receive null
				// values.
				item.setApplicationContextClass(XMLUtils.getNodeValueByTagName(el, "ApplicationContextClass"));
				item.setRequestFilter(XMLUtils.getNodeValueByTagName(el, "RequestFilters"));
				item.setLiveStreamPacketizer(XMLUtils.getNodeValueByTagName(el, "LiveStreamPacketizer"));
				item.setLiveStreamRepeater(XMLUtils.getNodeValueByTagName(el, "LiveStreamRepeater"));
				String idleFrequency = XMLUtils.getNodeValueByTagName(el, "IdleFrequency");
				// A non-numeric value throws NumberFormatException, which the outer catch handles.
				// That stops the loop, and entries already stored stay in place.
				if (idleFrequency != null)
					item.setIdleFrequency(Integer.parseInt(idleFrequency.trim()));
				XMLUtils.loadConfigProperies(el, "Properties/Property", item.getProperties());

				// Entries are keyed by name, so a later entry with the same name replaces the
				// earlier one in the vhost's shared map.
				vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(name, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.loadConfigFile: " + fileName + ": " + e.toString());
		}
	}
}
