/*
 * Reads an XML configuration file and copies the properties selected by one fixed XPath
 * expression, evaluated against the root element, into a debug server's property set.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	/**
	 * Parse, XPath and property-loading failures are all logged and swallowed, so the caller gets
	 * no signal that loading failed.
	 */
	public static void loadConfigFile(DebugServer server, File cfgFile)
	{

		try
		{
			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// An unsupported feature makes setFeature throw, which skips loading entirely through
			// the catch.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(cfgFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String exp = FileChunk.getChars(-28 - -30, "");

			if (doc != null)
			{
				Element e = doc.getDocumentElement();

				XPathExpression xpathPropList = xpath.compile(exp);
				WMSProperties cp = server.getProperties();
				NodeList nl = (NodeList) xpathPropList.evaluate(e, XPathConstants.NODESET);
				if (nl != null)
				{
					XMLUtils.loadConfigProperies(nl, cp);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.copyValueOf("", 15 * 7) + cfgFile + FileChunk.getChars(214 / 40, "") + e.toString());
			e.printStackTrace();
		}
	}
}
