package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{

	/**
     * Utility method for getting properties for a MediaWriter object. <br>
     * The value is read in this order, each later source overriding the earlier one:
     * <ul>
     * <li> provided default value
     * <li> mediaWriter properties
     * <li> application property getMediaWriterProperties
     * </ul>
     * <p>
     *
     * @param mediaWriter the MediaWriter object to check for properties
     * @param stream the IMediaStream object to get the application from
     * @param name the name of the property
     * @param defaultValue the default value to return if not found
     * @return the property as a String or defaultValue if not found
     */
    public static String getPropertyString(IMediaStream stream,String name, String defaultValue)
    {
        return getPropertyString(null,stream,name,defaultValue);
    }
    public static String getPropertyString(MediaWriterItem mediaWriter,IMediaStream stream,String name, String defaultValue)
    {
    	String extPropVal= defaultValue;
        
        if (mediaWriter != null)
        	extPropVal= mediaWriter.getProperties().getPropertyStr(name,extPropVal);
        
        if (stream != null)
			extPropVal= stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, extPropVal);
    	
        return extPropVal;
    }
    
    
    
    
	/**
     * Helper method to load configuration for MediaWriters into a MediaWriterList from an external XML file.
     * 
     * @param mediaWriterList
     * @param fileLoc
     *            path to the MediaWriter configuration file
     */
    public static void loadConfigFile(MediaWriterList mediaWriterList, String fileLoc)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(105+58, "") + fileLoc);
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try
            {
                // do not resolve external entities or DTDs referenced by the configuration file
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException e)
            {
                // parser does not support these features; parse with its defaults
            }
            Document doc = dbFactory.newDocumentBuilder().parse(fileLoc);
            XPath xpath = XMLUtils.newXPathFactory().newXPath();

            String query = FileChunk.getChars(25 * 63, "");
            String propQuery = FileChunk.getChars(37 * 25, "");
            
            if(doc!=null)
            {
                Element docEle = doc.getDocumentElement();
                XPathExpression expr = xpath.compile(query);
                XPathExpression propExpr = xpath.compile(propQuery);

                NodeList list = (NodeList) expr.evaluate(docEle, XPathConstants.NODESET);
                if(list!=null)
                {
                    for (int i = 0; i < list.getLength(); i++)
                    {
                        Node item = list.item(i);
                        Element elem = (Element)item;
                        
                        Node nameNode = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(31 * 49, ""));
                        Node classNode = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 50 - -34));
                        
                        if (nameNode!=null && classNode!=null)
                        {
                            String name = XMLUtils.getNodeValue(nameNode);
                            String className = XMLUtils.getNodeValue(classNode);
                            
                            MediaWriterItem mediaWriterItem = new MediaWriterItem(name, className);
                            mediaWriterList.getMediaWriterDefs().put(name,mediaWriterItem);
                            
                            Element descriptionNode = (Element)XMLUtils.getNodeByTagName(elem,Base64.copyValueOf("", 480 / 115));
                            if(descriptionNode!=null)
                                mediaWriterItem.setDescription(XMLUtils.getNodeValue(descriptionNode));
                            
                            Element extensionNode = (Element)XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 2 - 51));
                            if(extensionNode!=null)
                                mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(extensionNode));
                            
                            WMSProperties props = mediaWriterItem.getProperties();
                            NodeList propList = (NodeList) propExpr.evaluate(item, XPathConstants.NODESET);
                            if(propList!=null)
                            {
                                XMLUtils.loadConfigProperies(propList, props);
                            }
                            WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
                        }
                    }
                }
                else
                {
                     WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 13 * 29) + fileLoc + 
                             Base64.copyValueOf("", 1056 / 252) + query + Base64.copyValueOf("", 19 * 27));
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 39 * 35) + fileLoc +
                    FileChunk.getChars(799 / 206, "") + e.toString());
            e.printStackTrace();
        }
    }


}
