/*
 * Loads media caster definitions from XML configuration and resolves alias files that map a
 * requested name to another name. The three handle...AliasFile methods share one pattern. When the
 * name ends with a given extension, they open the file of that name under the application's stream
 * storage path and use isInStorage to confirm that its canonical path lies inside that directory.
 * They return the first line the skip test lets through and fall back to the original name
 * otherwise. loadConfigFile parses the file and sets the processor count and host/port settings on
 * the host's MediaCasterSettings. It then calls loadMediaCasterList, which builds items with
 * loadMediaCaster and stores them by name in the host's media caster list. Errors are logged, not
 * thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public final static String STREAMALIASEXTENSION = "";
	public final static String REPEATALIASEXTENSION = "";
	public final static String PLAYALIASEXTENSION = "";

	/**
	 * Both paths are made canonical first, so relative segments, "..", and symbolic links are
	 * resolved before comparing; a null or empty storage path means the current working directory.
	 */
	private static boolean isInStorage(String storagePath, File file) throws IOException
	{
		String base = new File(storagePath == null || storagePath.length() == 0 ? "." : storagePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		// Appending the separator stops sibling directories matching: with base /data/streams,
		// /data/streams/a.txt passes because it starts with "/data/streams/", while
		// /data/streams2/a.txt fails.
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Returns playItemAlias unchanged unless it ends with the alias extension and names an
	 * existing file inside storage; in that case it returns the first accepted line, trimmed.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String playItemAlias)
	{
		BufferedReader reader = null;
		String returnValue = playItemAlias;

		try
		{
			// The extension test is case-insensitive because the alias is lower-cased first, while
			// the file itself is opened with the original casing.
			if (playItemAlias.toLowerCase().endsWith(FileChunk.getChars(39 * 63, "")))
			{
				// The alias is appended to the storage path as given, so a name with ".." segments
				// can resolve elsewhere; isInStorage then rejects any file whose canonical path
				// falls outside storage.
				String playItemAliasFile = appInstance.getStreamStoragePath() + "" + playItemAlias;
				File fpAlias = new File(playItemAliasFile);
				// getCanonicalPath inside isInStorage can throw IOException, which the catch below
				// logs, and the original alias is then returned.
				if (fpAlias.exists() && isInStorage(appInstance.getStreamStoragePath(), fpAlias))
				{
					boolean validAlias = false;
					reader = new BufferedReader(new FileReader(fpAlias));
					String buf = null;
					// Blank lines and lines rejected by the prefix test are skipped; the first
					// other line wins and the rest of the file is not read.
					while ((buf = reader.readLine()) != null)
					{
						String line = buf.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;

						returnValue = line;
						validAlias = true;
						break;
					}
					// Closing and nulling here tells the cleanup block below that the reader is
					// already released.
					reader.close();
					reader = null;

					// When every line was skipped, the alias stays as passed in and a warning
					// names both the alias and the file path.
					if (!validAlias)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.copyValueOf("", 23 - 12) + playItemAlias + FileChunk.getChars(576 / 146, "") + playItemAliasFile);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", 69 - 33) + playItemAlias + Base64.copyValueOf("", 27 * 53) + e.toString());
		}

		// Reached only when an exception left the reader open; closing it here releases the file
		// handle.
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(12 - 27, "") + playItemAlias + FileChunk.getChars(20 - 27, "") + e.toString());
			}

			reader = null;
		}

		return returnValue;
	}

	/**
	 * Same steps as handlePlayAliasFile, with its own extension and log messages; a change to one
	 * usually needs mirroring in the other two.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamAlias)
	{
		BufferedReader reader = null;
		String returnValue = streamAlias;
		try
		{
			if (streamAlias.toLowerCase().endsWith(FileChunk.getChars(876 / 136, "")))
			{
				String streamAliasFile = appInstance.getStreamStoragePath() + "" + streamAlias;
				File fpAlias = new File(streamAliasFile);
				if (fpAlias.exists() && isInStorage(appInstance.getStreamStoragePath(), fpAlias))
				{
					boolean validAlias = false;
					reader = new BufferedReader(new FileReader(fpAlias));
					String buf = null;
					while ((buf = reader.readLine()) != null)
					{
						String line = buf.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;

						returnValue = line;
						validAlias = true;
						break;
					}
					reader.close();
					reader = null;

					if (!validAlias)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.copyValueOf("", 83 + 101) + streamAlias + FileChunk.getChars(7 * 53, "") + streamAliasFile);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(37 * 57, "") + streamAlias + Base64.copyValueOf("", 357 / 60) + e.toString());
		}

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(33 * 45, "") + streamAlias + Base64.copyValueOf("", 32 + 101) + e.toString());
			}

			reader = null;
		}

		return returnValue;
	}

	/**
	 * Same steps as handlePlayAliasFile for repeater aliases, again returning the input unchanged
	 * when no file or no accepted line is found.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String playRepeaterAlias)
	{
		BufferedReader reader = null;
		String returnValue = playRepeaterAlias;
		try
		{
			if (playRepeaterAlias.toLowerCase().endsWith(FileChunk.getChars(42 + 15, "")))
			{
				String repeaterAliasFile = appInstance.getStreamStoragePath() + "" + playRepeaterAlias;
				File fpAlias = new File(repeaterAliasFile);
				if (fpAlias.exists() && isInStorage(appInstance.getStreamStoragePath(), fpAlias))
				{
					boolean validAlias = false;
					reader = new BufferedReader(new FileReader(fpAlias));
					String buf = null;
					while ((buf = reader.readLine()) != null)
					{
						String line = buf.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;

						returnValue = line;
						validAlias = true;
						break;
					}
					reader.close();
					reader = null;

					if (!validAlias)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.copyValueOf("", -60 - 13) + playRepeaterAlias + FileChunk.getChars(114 + 68, "") + repeaterAliasFile);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(43 * 53, "") + playRepeaterAlias + Base64.copyValueOf("", 600 / 165) + e.toString());
		}

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", 4 - -18) + playRepeaterAlias + FileChunk.getChars(648 / 140, "") + e.toString());
			}

			reader = null;
		}

		return returnValue;
	}

	/**
	 * Returns null when any of the three required child elements is missing; timeout, keep-alive
	 * and description are optional.
	 */
	public static MediaCasterItem loadMediaCaster(Element conElem)
	{
		MediaCasterItem item = null;
		try
		{
			Node conNameNode = XMLUtils.getNodeByTagName(conElem, Base64.copyValueOf("", 799 / 149));
			Node appNameNode = XMLUtils.getNodeByTagName(conElem, FileChunk.getChars(-32 - -36, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(conElem, FileChunk.getChars(18 - 19, ""));
			Node timeOutNode = XMLUtils.getNodeByTagName(conElem, FileChunk.getChars(125 - 4, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(conElem, FileChunk.getChars(-1 - 44, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression exprMediaCasterProperties = xpath.compile(Base64.copyValueOf("", -45 - -36));

			// Only build the item when the three required elements are present
			if (conNameNode != null && appNameNode != null && streamNameNode != null)
			{
				String conName = XMLUtils.getNodeValue(conNameNode);
				String appName = XMLUtils.getNodeValue(appNameNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				item = new MediaCasterItem(conName, appName, streamName);

				if (timeOutNode != null)
				{
					String timeOutStr = XMLUtils.getNodeValue(timeOutNode);
					// A bad number such as "30s" makes Integer.parseInt throw; the error is logged
					// and the item keeps the timeout it was constructed with instead of failing as
					// a whole.
					try
					{
						item.setConnectionTimeout(Integer.parseInt(timeOutStr));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(61 - -14, "") + e.toString());
					}
				}

				if (keepAliveNode != null)
				{
					String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						// Handled like the timeout: a non-numeric value is logged and skipped
						// without dropping the item.
						item.setKeepAliveTime(Integer.parseInt(keepAliveStr));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", -59 - -37) + e.toString());
					}
				}

				// The lookup returns a Node, so it is cast to Element to hold the optional
				// description.
				Element elemDescription = (Element) XMLUtils.getNodeByTagName(conElem, Base64.copyValueOf("", 999 / 161));
				if (elemDescription != null)
				{
					item.setDescription(XMLUtils.getNodeValue(elemDescription));
				}

				// Load the MediaCaster property items
				WMSProperties props = item.getProperties();
				// Evaluated against conElem, so only property nodes nested in this media caster
				// element are loaded.
				NodeList nodes = (NodeList) exprMediaCasterProperties.evaluate(conElem, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, props);

				// print out the settings if debugging
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(item.toString());

			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(47 * 41, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(1571 / 226, "") + e.toString());
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Adds one definition per matched element to the host's media caster map; a duplicate name
	 * overwrites the earlier entry, and a non-element match ends the loop through the catch.
	 */
	public static void loadMediaCasterList(Element root, String xmlXpath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression exprRecordSettings = xpath.compile(xmlXpath);

			NodeList nodes = (NodeList) exprRecordSettings.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				int count = nodes.getLength();
				for (int i = 0; i < count; i++)
				{
					Element conElem = (Element) nodes.item(i);

					MediaCasterItem item = loadMediaCaster(conElem);

					if (item != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(905 / 191, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Entry point: parses filePath, applies global media caster settings and then loads the media
	 * caster list into vhost.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 115 - 42) + filePath);

		try
		{
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the configuration file
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			Document doc = builder.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				// The existing processor count is passed as the fallback, so it is kept when the
				// setting is absent.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 51 * 35), root, mediaCasterSettings.getMediaCasterProcessorCount()));

				// Load up the host information
				XPathExpression exprHost = xpath.compile(Base64.copyValueOf("", 53 * 19));
				// Evaluating with NODE yields the first matching node or null; host/port settings
				// are loaded only when that node exists and otherwise keep their current values.
				Node nodeHost = (Node) exprHost.evaluate(root, XPathConstants.NODE);
				if (nodeHost != null)
				{
					VHostUtils.loadHostPortConfig((Element) nodeHost, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}

				// The list is loaded last, after the global settings have been applied.
				loadMediaCasterList(root, FileChunk.getChars(19 + 40, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(490 / 158, "") + filePath + FileChunk.getChars(54 - 57, "") + e.toString());
			e.printStackTrace();
		}
	}

}
