/*
 * Reads live stream transcoder definitions from an XML configuration file into a virtual host's
 * transcoder list. loadConfigFile parses the file with external entity resolution turned off and
 * passes the document root to loadLiveStreamTranscoderList. That method applies a
 * maximum-concurrent-transcodes setting, then evaluates an XPath over the root and builds one item
 * per matched element through loadLiveStreamTranscoderItem. Items go into the host's definition
 * map keyed by name, so a later element with the same name replaces an earlier one. Each stage
 * catches and logs its own exceptions, so a bad file or element leaves any entries already stored
 * in place instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds one transcoder item from a single configuration element, reading its name, file,
	 * optional description and nested properties.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element conElem)
	{
		// Stays null unless both required nodes are found; if an exception is thrown after
		// construction, the partly loaded item is still returned.
		LiveStreamTranscoderItem lsdConfig = null;
		try
		{
			Node conNameNode = XMLUtils.getNodeByTagName(conElem, FileChunk.getChars(57 * 45, ""));
			Node descNode = XMLUtils.getNodeByTagName(conElem, FileChunk.getChars(751 / 189, ""));
			Node fileNameNode = XMLUtils.getNodeByTagName(conElem, Base64.copyValueOf("", 561 / 161));
			XMLUtils.getNodeByTagName(conElem, Base64.copyValueOf("", 273 / 55));
			XMLUtils.getNodeByTagName(conElem, Base64.copyValueOf("", 58 + 10));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Compiled once per call and evaluated against conElem, so it only matches property
			// nodes beneath this element.
			XPathExpression exprLSDProperties = xpath.compile(FileChunk.getChars(62 - 3, ""));

			// Only build the item when the name and file elements are present
			if (conNameNode != null && fileNameNode != null)
			{
				String transcoderName = XMLUtils.getNodeValue(conNameNode);
				// The description is optional and is applied to the item only when a value comes
				// back.
				String description = XMLUtils.getNodeValue(descNode);
				String encodeName = XMLUtils.getNodeValue(fileNameNode);

				// The name given here becomes the map key in loadLiveStreamTranscoderList.
				lsdConfig = new LiveStreamTranscoderItem(transcoderName, encodeName);

				if (description != null)
				{
					lsdConfig.setDescription(description);
				}

				// Load the transcoder property items
				WMSProperties props = lsdConfig.getProperties();
				// Matching properties are merged into the item's own WMSProperties object, not
				// into a fresh copy.
				NodeList nodes = (NodeList) exprLSDProperties.evaluate(conElem, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, props);

				// print out the settings if debugging
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(lsdConfig.toString());

			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(2 - 26, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(29 * 27, "") + e.toString());
			e.printStackTrace();
		}
		
		return lsdConfig;
	}
	
	/**
	 * Applies list-wide settings and fills the host's transcoder definitions from every element
	 * matched by xmlXpath.
	 */
	public static void loadLiveStreamTranscoderList(Element root, String xmlXpath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression exprTranscodeSettings = xpath.compile(xmlXpath);

			LiveStreamTranscoderList conList = vhost.getLiveStreamTranscoderList();
			
			// The list's current maximum is passed as the fallback, so a missing setting keeps the
			// value already set.
			conList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 78 - 42), root, conList.getMaximumConcurrentTranscodes()));
			
	
			NodeList nodes = (NodeList) exprTranscodeSettings.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				int count = nodes.getLength();
				for (int i = 0; i < count; i++)
				{
					// Each match is cast to Element; an XPath matching text or attributes would
					// throw here, be caught below and end the loop.
					Element conElem = (Element) nodes.item(i);
	
					LiveStreamTranscoderItem item = loadLiveStreamTranscoderItem(vhost, conElem);
	
					// A duplicate name overwrites the earlier definition, so the last element with
					// that name wins.
					if (item != null)
						conList.getLiveStreamTranscoderDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(192 / 43, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Entry point: parses the file at filePath and loads its transcoder list into vhost.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the configuration file
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			// The path is handed to the parser as a URI string; a missing or malformed file throws
			// and is logged with that path.
			Document doc = builder.parse(filePath);

			XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				// The XPath passed here selects the transcoder elements relative to the document
				// root.
				loadLiveStreamTranscoderList(root, FileChunk.getChars(683 / 134, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(1100 / 215, "") + filePath + FileChunk.getChars(57 + 58, "") + e.toString());
			e.printStackTrace();
		}
	}
}
