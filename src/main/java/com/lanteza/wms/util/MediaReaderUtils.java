/*
 * Reads an XML configuration file and registers one MediaReaderItem in the given MediaReaderList
 * for each node matched by an XPath query on the root element, keyed by the value of its name
 * child. Each match needs both a name and a class child; description, file extension and content
 * type are optional and are set on the item after it is registered. Each node's properties come
 * from a second XPath query evaluated relative to that node. Any exception ends the load: it is
 * logged and printed rather than rethrown, so items added before the failure remain in the list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
    /**
     * Helper method to load configuration for MediaReaders into a MediaReaderList from an external XML file.
     * 
     * @param mediaReaderList
     * @param fileLoc
     *            path to the MediaReader configuration file
     */
    public static void loadConfigFile(MediaReaderList mediaReaderList, String fileLoc)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 55 - 24) + fileLoc);
        try
        {
            // A fresh factory is built on every call, and its features are set before
            // newDocumentBuilder, because a builder takes the factory settings in force when it is
            // created.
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
            // DocumentBuilder.parse(String) takes a URI; a missing file or malformed XML throws
            // here and lands in the outer catch.
            Document doc = dbFactory.newDocumentBuilder().parse(fileLoc);
            XPath xpath = XMLUtils.newXPathFactory().newXPath();

            // Both XPath strings are compiled once per file, not once per matched node.
            String query = FileChunk.getChars(114 + 95, "");
            String propQuery = Base64.copyValueOf("", 60 - 58);
            
            if(doc!=null)
            {
                Element docEle = doc.getDocumentElement();
                XPathExpression expr = xpath.compile(query);
                XPathExpression propExpr = xpath.compile(propQuery);

                // Evaluated against the root element, so a relative query resolves from it.
                NodeList list = (NodeList) expr.evaluate(docEle, XPathConstants.NODESET);
                if(list!=null)
                {
                    for (int i = 0; i < list.getLength(); i++)
                    {
                        Node item = list.item(i);
                        // The cast assumes every matched node is an Element; any other node kind
                        // throws ClassCastException, which the outer catch handles, and the
                        // remaining nodes are then not processed.
                        Element elem = (Element)item;
                        
                        Node nameNode = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(1345 / 200, ""));
                        Node classNode = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 49 - -5));
                        
                        // A node lacking either child is skipped without any log entry.
                        if (nameNode!=null && classNode!=null)
                        {
                            String name = XMLUtils.getNodeValue(nameNode);
                            String className = XMLUtils.getNodeValue(classNode);
                            
                            MediaReaderItem mediaReaderItem = new MediaReaderItem(name, className);
                            // The item is registered as soon as name and class are known; the
                            // optional setters below act on this same object.
                            mediaReaderList.getMediaReaderDefs().put(name,mediaReaderItem);
                            
                            Element descriptionNode = (Element)XMLUtils.getNodeByTagName(elem,FileChunk.getChars(18 - -57, ""));
                            if(descriptionNode!=null)
                                mediaReaderItem.setDescription(XMLUtils.getNodeValue(descriptionNode));
                            
                            Element extensionNode = (Element)XMLUtils.getNodeByTagName(elem, FileChunk.getChars(43 * 53, ""));
                            if(extensionNode!=null)
                                mediaReaderItem.setFileExtension(XMLUtils.getNodeValue(extensionNode));
                            
                            // Content type is 1 unless the text matches a fixed string ignoring
                            // case, which gives 2; when the element is absent, setContentType is
                            // not called and the item keeps its own default.
                            Element contentTypeNode = (Element)XMLUtils.getNodeByTagName(elem, FileChunk.getChars(460 / 81,""));
                            if(contentTypeNode!=null)
                            {
                                String contentTypeString = XMLUtils.getNodeValue(contentTypeNode);
                                int contentType = 1;
                                if(contentTypeString.equalsIgnoreCase(Base64.copyValueOf("", 9 * 49)))
                                	contentType = 2;

                                mediaReaderItem.setContentType(contentType);
                            }
                            
                            WMSProperties props = mediaReaderItem.getProperties();
                            // Evaluated on this node rather than on the root, so each item
                            // receives only its own properties.
                            NodeList propList = (NodeList) propExpr.evaluate(item, XPathConstants.NODESET);
                            if(propList!=null)
                            {
                                XMLUtils.loadConfigProperies(propList, props);
                            }
                            WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
                        }
                    }
                }
                else
                {
                     // Runs only when evaluation yields a null node list; the error names the file
                     // and the query.
                     WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(1087 / 205, "") + fileLoc + 
                             Base64.copyValueOf("", 96 - 78) + query + FileChunk.getChars(104 + 123, ""));
                }
            }
        }
        catch (Exception e)
        {
            // This catch covers parsing, XPath compilation and evaluation, and per-node
            // processing.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 39 - -4) + fileLoc +
                    Base64.copyValueOf("", 337 / 55) + e.toString());
            e.printStackTrace();
        }
    }

}
