/*
 * Reads a primary manifest file through a DVR text reader and turns it into a DvrManifestHolder.
 * retrieveManifest reads the whole file into a char array via readManifestChars, then hands it to
 * parseMainManifest. That method places the characters between fixed leading and trailing text and
 * parses the result as XML, with external entities and external DTD loading turned off. It then
 * copies a filename attribute, three boolean element values and two integer element values into
 * the holder. Failures at each stage are logged or swallowed, and the caller sees a null holder.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name handed to DvrTextReaderFactory on every read, unless the
	 * three-argument constructor replaces it.
	 */
	protected String readerClass = FileChunk.getChars(166, "");
	private IDvrFileSystem fileSystem;
	/**
	 * Included in log messages; stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
		{
			this.contextStr = appInstance.getContextStr();
		}
	}
	
	/**
	 * Same setup as the two-argument constructor, then overwrites the default reader class name
	 * with the given one.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns the full file content. It returns null when the factory gives no reader, when the
	 * file does not exist, or when the read comes up short. Exceptions are logged, and the method
	 * falls through to the final return.
	 */
	private final char[] readManifestChars(String fileNameIn)
	{
		char[] manifestContent = null;
		IDvrTextReader reader = null;
		try
		{
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileNameIn, null);
			if (reader != null)
			{
				// A missing file is reported as a warning and null is returned before the reader
				// is opened.
				if (!reader.exists())
				{
					String warningMsg = FileChunk.getChars(68, "");
					WMSLoggerFactory.getLogger(logClass).warn(String.format(warningMsg, FileChunk.getChars(120, ""), contextStr, fileNameIn));
					return null;
				}
				
				reader.open();
				// The buffer is sized from the reader's reported length, so a single read call is
				// expected to fill it.
				manifestContent = new char[(int) reader.length()];
				int readChars = reader.read(manifestContent, 0, manifestContent.length);
				// A short read counts as failure. For example, a length of 500 with only 480 chars
				// read logs both counts and returns null.
				if (readChars != manifestContent.length)
				{
					String warningMsg = FileChunk.getChars(27, "");
					WMSLoggerFactory.getLogger(logClass).warn(String.format(warningMsg, FileChunk.getChars(159, ""), contextStr, readChars, manifestContent.length));
					return null;
				}
								
				// Close errors are ignored because the content has already been read in full.
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
				}
				finally
				{
					reader = null;
				}
				return manifestContent;
			}
			else
			{
				String warningMsg = FileChunk.getChars(775, "");
				WMSLoggerFactory.getLogger(logClass).warn(String.format(warningMsg, FileChunk.getChars(27, ""), contextStr, readerClass));
				return null;
			}
		}
		catch (Exception e)
		{
			String errorMsg = FileChunk.getChars(76, "");
			WMSLoggerFactory.getLogger(logClass).error(String.format(errorMsg, FileChunk.getChars(60, ""), fileNameIn), e);
			e.printStackTrace();
		}
		
		return manifestContent;
	}

	/**
	 * Reads the fixed manifest file name and parses it. Null results from either step leave the
	 * holder null.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifestHolder = null;
		try
		{
			char[] manifestContent = readManifestChars(Base64.copyValueOf("", 20));
			if (manifestContent != null)
			{
				manifestHolder = parseMainManifest(manifestContent);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 15), Base64.copyValueOf("", 5)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(713, ""), Base64.copyValueOf("", 3)), e);
			e.printStackTrace();
		}
		
		return manifestHolder;
	}
	
	/**
	 * Protected so subclasses can change the parsing. Returns null on any parse exception or when
	 * no filename element is present.
	 */
	protected DvrManifestHolder parseMainManifest(char[] manifest)
	{		
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness off, getElementsByTagName matches the plain tag names used
        // below.
        factory.setNamespaceAware(false);

		DvrManifestHolder retObj = null;
		
		final String xmlContent = Base64.copyValueOf("", 1287) + new String(manifest) + Base64.copyValueOf("", 5);
		try
		{
			// Keep external entities and DTDs out of the parsed manifest
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
	        // getBytes() encodes with the platform default charset before the parser reads the
	        // bytes.
	        Document document = builder.parse(new ByteArrayInputStream(xmlContent.getBytes()));
	        NodeList filenameList = document.getElementsByTagName(FileChunk.getChars(-65, ""));
	        // Only the first matching element is used. If there is none, the method returns null
	        // and no properties are set.
	        if(filenameList != null && filenameList.getLength() > 0) 
	        {
	            // A missing attribute makes getNamedItem return null. The resulting exception is
	            // caught below, so the whole holder is discarded.
	            String filename = filenameList.item(0).getAttributes().getNamedItem(FileChunk.getChars(89, "")).getNodeValue();
	            retObj = new DvrManifestHolder(filename);
	            // Each property is optional; a missing element leaves that property unset on the
	            // holder.
	            setBooleanProperty(document, retObj, Base64.copyValueOf("", 3));
	            setBooleanProperty(document, retObj, Base64.copyValueOf("", 139));
	            setBooleanProperty(document, retObj, Base64.copyValueOf("", 6));
	            setIntProperty(document, retObj, FileChunk.getChars(1591, ""));
	            setIntProperty(document, retObj, Base64.copyValueOf("", 375));
	        }
			
		}
		catch(Exception e)
		{
			// Error parsing primary manifest
			retObj = null;
		}
		
		return retObj;
	}
	
	/**
	 * Uses the first matching element's text. Boolean.parseBoolean gives true only for "true" in
	 * any letter case; any other text gives false.
	 */
	private final void setBooleanProperty(Document document, DvrManifestHolder manifestHolder, String propName)
	{
		NodeList enabledList = document.getElementsByTagName(propName);
		if (enabledList != null && enabledList.getLength() > 0)
		{
			manifestHolder.setProperty(propName, Boolean.parseBoolean(enabledList.item(0).getTextContent()));
		}
	}
	
	/**
	 * Integer.parseInt throws on non-numeric text, for example " 5" with surrounding whitespace.
	 * The exception propagates to parseMainManifest's catch, which drops the entire holder.
	 */
	private final void setIntProperty(Document document, DvrManifestHolder manifestHolder, String propName)
	{
		NodeList enabledList = document.getElementsByTagName(propName);
		if (enabledList != null && enabledList.getLength() > 0)
		{
			manifestHolder.setProperty(propName, Integer.parseInt(enabledList.item(0).getTextContent()));
		}
	}
}
