/*
 * Reads a vhost's XML file and turns every LiveStreamPacketizer element, at any depth, into a
 * LiveStreamPacketizerItem stored in the vhost's packetizer definitions under its name. Name and
 * BaseClass are required. The optional fields are set only when present, so the item's defaults
 * stay otherwise. Any exception ends the load, but items already stored stay.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * Loads the live stream packetizer definitions of a vhost from its XML configuration into its LiveStreamPacketizerList.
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

			NodeList nl = doc.getDocumentElement().getElementsByTagName("LiveStreamPacketizer");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element el = (Element)nl.item(i);
				String name = XMLUtils.getNodeValueByTagName(el, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(el, "BaseClass");
				// An element without Name or BaseClass is logged and skipped; later elements still
				// load.
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error("LiveStreamPacketizerUtils.loadConfigFile: Name or BaseClass missing: " + fileName);
					continue;
				}

				// Name and class names are trimmed; the description below is stored as it stands.
				LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(name.trim(), baseClass.trim());
				String description = XMLUtils.getNodeValueByTagName(el, "Description");
				if (description != null)
					item.setDescription(description);
				String playerClass = XMLUtils.getNodeValueByTagName(el, "LiveRepeaterPlayerClass");
				if (playerClass != null)
					item.setLiveRepeaterPlayerClass(playerClass.trim());
				String receiverClass = XMLUtils.getNodeValueByTagName(el, "LiveRepeaterReceiverClass");
				if (receiverClass != null)
					item.setLiveRepeaterReceiverClass(receiverClass.trim());
				String repeater = XMLUtils.getNodeValueByTagName(el, "Repeater");
				// Boolean.parseBoolean gives true only for "true" in any case, so any other text
				// turns the repeater off.
				if (repeater != null)
					item.setRepeater(Boolean.parseBoolean(repeater.trim()));
				XMLUtils.loadConfigProperies(el, "Properties/Property", item.getProperties());

				// Entries for other names stay in place; a later element with the same name
				// replaces the earlier one.
				vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(item.getName(), item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error("LiveStreamPacketizerUtils.loadConfigFile: " + fileName + ": " + e.toString());
		}
	}
}
