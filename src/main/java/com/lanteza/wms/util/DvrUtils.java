/*
 * Loads DVR recorder and store definitions from an XML file into a virtual host. loadConfigFile
 * parses the document and passes its root, with a fixed XPath, to each list loader. Each list
 * loader selects the matching elements, builds one item per element and stores every non-null item
 * under its name in the host's recorder or store definitions. The item builders return null when
 * required child elements are missing or an exception occurs, and the list loaders skip such
 * items.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	public static final String CLASSNAME = "";
	/**
	 * Used as the logger key for every message in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;

	/**
	 * Requires a name child; the description is optional, and child property elements fill the
	 * item's properties. Returns null after logging when the name is missing or any step throws.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element e)
	{
	    DvrStoreItem svItem = null;

		try
		{
			Element el = e;

			Node nameNode = XMLUtils.getNodeByTagName(el, Base64.copyValueOf("", 4 + 48));
			Node descriptionNode = XMLUtils.getNodeByTagName(el, FileChunk.getChars(964 / 212, ""));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propertyExp = xpath.compile(FileChunk.getChars(56 - -17, ""));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				
				svItem = new DvrStoreItem(name);
				
				if (description != null)
		    		svItem.setDescription(description);		
				
		    	WMSProperties cp = svItem.getProperties();
				
				NodeList pnl = (NodeList) propertyExp.evaluate(el, XPathConstants.NODESET);
				if (pnl != null)
					XMLUtils.loadConfigProperies(pnl, cp);
				
				WMSLoggerFactory.getLogger(CLASS).debug(svItem.toString());
			}
			else
			{
				// Definitions without a name are logged here, so the list loaders can skip the
				// null result silently.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(1161 / 226, ""));
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(-61 - -49, "") + e2.toString());
			
			e2.printStackTrace();
		}

		return svItem;
	}
	
	/**
	 * Same flow as loadDvrStoreItem, but it also requires a store child whose value is passed to
	 * the recorder's constructor as its store name. Missing name or store gives null after
	 * logging.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element e)
	{
	    DvrRecorderItem rrItem = null;

		try
		{
			Element el = e;

			Node nameNode = XMLUtils.getNodeByTagName(el, FileChunk.getChars(61 * 21, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(el, FileChunk.getChars(49 * 11, ""));
			Node storeNode = XMLUtils.getNodeByTagName(el, FileChunk.getChars(693 / 120, ""));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propertyExp = xpath.compile(FileChunk.getChars(23 * 25, ""));
			if (nameNode != null && storeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String storeName = XMLUtils.getNodeValue(storeNode);
				
				rrItem = new DvrRecorderItem(name, storeName);
				
				if (description != null)
		    		rrItem.setDescription(description);		
				
		    	WMSProperties cp = rrItem.getProperties();
				
				NodeList pnl = (NodeList) propertyExp.evaluate(el, XPathConstants.NODESET);
				if (pnl != null)
					XMLUtils.loadConfigProperies(pnl, cp);
				
				WMSLoggerFactory.getLogger(CLASS).debug(rrItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(36 - -55, ""));
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(35 * 27, "") + e2.toString());
			
			e2.printStackTrace();
		}

		return rrItem;
	}
	
	/**
	 * The XPath comes from the caller and is evaluated against the given element. Items that fail
	 * to load are skipped. An exception from compiling or evaluating the expression, or a selected
	 * node that is not an element, aborts the rest of the list after logging, and items already
	 * added stay.
	 */
	public static void loadDvrRecorderList(Element e, String xPathStr, IVHost vhost)
	{
		try
		{
			Element el = e;

			XPathExpression xpathDvrRecorderItemList = XMLUtils.newXPathFactory().newXPath().compile(xPathStr);

			NodeList dvrRecorderItemNL = (NodeList) xpathDvrRecorderItemList.evaluate(el, XPathConstants.NODESET);
			if (dvrRecorderItemNL != null)
			{
				for (int j = 0; j < dvrRecorderItemNL.getLength(); j++)
				{
					Element dvrRecorderItemEl = (Element) dvrRecorderItemNL.item(j);
					DvrRecorderItem rrItem = loadDvrRecorderItem(dvrRecorderItemEl);
					// invalid definitions are skipped, they were already logged
					if (rrItem != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(rrItem.getName(), rrItem);
				}
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(55 * 31, "") + e2.toString());
			
			e2.printStackTrace();
		}
	}	
	
	/**
	 * Same flow as loadDvrRecorderList, filling the host's store definitions instead.
	 */
	public static void loadDVRStoreList(Element e, String xPathStr, IVHost vhost)
	{
		try
		{
			Element el = e;

			XPathExpression xpathDVRStoreItemList = XMLUtils.newXPathFactory().newXPath().compile(xPathStr);

			NodeList svItemNL = (NodeList) xpathDVRStoreItemList.evaluate(el, XPathConstants.NODESET);
			if (svItemNL != null)
			{
				for (int j = 0; j < svItemNL.getLength(); j++)
				{
					Element svItemEl = (Element) svItemNL.item(j);
					DvrStoreItem svItem = loadDvrStoreItem(svItemEl);
					// invalid definitions are skipped, they were already logged
					if (svItem != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(svItem.getName(), svItem);
				}
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 78 + 22) + e2.toString());
			
			e2.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String fileName)
	{
		try
		{
			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// If the parser rejects any of these features, setFeature throws and nothing is
			// loaded.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(fileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element e = doc.getDocumentElement();

				// Recorders are loaded before stores. Each list loader catches its own exceptions,
				// so a failure in one does not stop the other.
				loadDvrRecorderList(e, FileChunk.getChars(29 - -46, ""), vhost);
				loadDVRStoreList(e, Base64.copyValueOf("", 92 - 28), vhost);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 7 * 5) + fileName + FileChunk.getChars(101 - 19, "") + e.toString());
			e.printStackTrace();
		}
	}
}
