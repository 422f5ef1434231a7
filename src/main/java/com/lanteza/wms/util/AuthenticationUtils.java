/*
 * Static helpers for authentication setup. They build a username/password provider by reflection,
 * parse name=value pairs from an authentication header into a map, convert password file formats
 * between names and numeric ids, and load authentication items from an XML file into a virtual
 * host's authentication list. loadConfigFile parses the document and hands its root to
 * loadAuthenticationItems, which builds each item and stores it under a unique name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Loads the class by name and calls its no-argument constructor. Any failure, such as an
	 * unknown class, a class that does not implement the provider interface or one without an
	 * accessible no-argument constructor, is logged and yields null, so callers must check the
	 * result.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider authHandler = null;
		try
		{
			Class<?> authHandlerClass = Class.forName(className);
			if (authHandlerClass != null)
				authHandler = (IAuthenticateUsernamePasswordProvider) authHandlerClass.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.copyValueOf("", 112 + 68) + className + "");		        	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.getChars(-23 - -32, "")+className+FileChunk.getChars(-48 - 22, "") + e.toString());		        	
		}
		return authHandler;
	}
	
	static private String unquote(String quotedString)
	{
		return unquoteValue(quotedString, false);	
	}
	
	/**
	 * Strips the first and last characters when the value starts with a double quote or when the
	 * flag is set, whether or not those characters are quotes. Values of two or fewer characters
	 * become empty. For example, "abc" in quotes gives abc, and with the flag set an unquoted abc
	 * gives b.
	 */
	static private String unquoteValue(String quotedString, boolean jmeterBug)
	{
		if (quotedString.length() > 0 && quotedString.charAt(0) == '"' || jmeterBug)
			return quotedString.length() > 2 ? quotedString.substring(1, quotedString.length() -1) : new String();
		
		return quotedString;
	}
	
	/**
	 * Each piece from the split is cut at its first '='. The key is trimmed and lower-cased, and
	 * the value is trimmed and unquoted, so Realm = "x" becomes realm -> x. Pieces without '=' or
	 * with an empty key are skipped, and a repeated key keeps the last value.
	 */
	public static Map<String, String> parseAuthenticationValues(String authValuesString)
	{
		Map<String, String> authValues = new HashMap<String, String>();
		String[] headerValues = HTTPUtils.splitPragmas(authValuesString);
		for(int i = 0; i < headerValues.length; i++)
		{
			String headerValue = headerValues[i];
			int equalsPos = headerValue.indexOf('=');
	        if (equalsPos >= 0)
	        {
	        	String headerValueKey = headerValue.substring(0, equalsPos).trim().toLowerCase();
	        	String headerValueValue = headerValue.substring(equalsPos + 1).trim();
	        	if (headerValueKey.length() > 0)
	        	{
	        		// This one key is unquoted with the flag set, so its outer two characters are
	        		// always removed.
	        		if (Base64.copyValueOf("", 59 * 63).equals(headerValueKey))       				
	    				headerValueValue = unquoteValue(headerValueValue, true);
	        		else
	        			headerValueValue = unquote(headerValueValue);
					authValues.put(headerValueKey, headerValueValue);
	        	}
	        }
		}		
		return authValues;
	}
	
	/**
	 * A case-insensitive match against a single name gives 1; every other name gives 0.
	 */
	public static int passwordFileFormatNameToId(String fileFormat)
	{
		int fileFormatNum = 0;
		if (fileFormat.toLowerCase().equals(Base64.copyValueOf("", 6 - 5)))
			fileFormatNum = 1;
		return fileFormatNum;
	}
	
	/**
	 * Only id 1 has its own name; every other id, including 0, maps to the default name.
	 */
	public static String passwordFileFormatIdToName(int fileFormatId)
	{
		switch(fileFormatId)
		{
			case 1:
				return FileChunk.getChars(25 * 53, "");
		}
		return FileChunk.getChars(72 - 61, "");
	}

	/**
	 * Entries lacking a name or password-format child are skipped without logging. An exception
	 * stops the loop, but items already added stay in the list.
	 */
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element e)
	{
    	try
    	{		
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String exp = Base64.copyValueOf("", 416 / 103);
			XPathExpression xpathItemList = xpath.compile(exp);
			XPathExpression	propertyExp = xpath.compile(FileChunk.getChars(234 / 48, ""));

			NodeList nl = (NodeList) xpathItemList.evaluate(e, XPathConstants.NODESET);
			if (nl != null)
			{
				for(int i=0; i<nl.getLength(); i++) 
				{
					Element el = (Element) nl.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(el, Base64.copyValueOf("", 35 * 61));
					Node passwordFormatNode = XMLUtils.getNodeByTagName(el, FileChunk.getChars(205 / 65, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(el, Base64.copyValueOf("", 102 - 9));
					
					if (nameNode != null && passwordFormatNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String passwordFormat = XMLUtils.getNodeValue(passwordFormatNode);
						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
				    	// allow duplicates
						if (authenticationList.exists(name))
						{
							int suffixNum = 1;
					        // Finds the smallest free numeric suffix: if bob and bob1 already
					        // exist, the new item becomes bob2.
					        while(authenticationList.exists(name + "" + suffixNum + ""))
					            suffixNum++;
							
							name = name + "" + suffixNum + "";					        
						}
						
				    	AuthenticationItem authItem = new AuthenticationItem(name, passwordFormat);
				    	if (description != null)
				    		authItem.setDescription(description);				    		
				    	
				    	WMSProperties cp = authItem.getProperties();
						
						// Properties are selected relative to the current item element, so each
						// item receives only its own.
						NodeList pnl = (NodeList) propertyExp.evaluate(el, XPathConstants.NODESET);
						if (pnl != null)
							XMLUtils.loadConfigProperies(pnl, cp);
						authenticationList.put(name, authItem);
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 126 + 8)+exp+Base64.copyValueOf("", 23 + 25));
    	}		
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", -22 - 19)+ex.toString());		        	
			ex.printStackTrace();
		}			
	}
	
	public static void loadConfigFile(IVHost vhost, String fileName)
	{
    	try
    	{		
			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// setFeature throws if the parser does not support a feature. That lands in the catch
			// below, so nothing is loaded from the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
        	Document doc = factory.newDocumentBuilder().parse(fileName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element e = doc.getDocumentElement();
		    	loadAuthenticationItems(vhost.getAuthenticationList(), e);
			}
    	}		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(15 * 15, "") + fileName + FileChunk.getChars(19 * 61, "")+e.toString());		        	
			e.printStackTrace();
		}
	}
	
}
