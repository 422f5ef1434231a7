/*
 * Supports application start-up in two parts. promptLicenseKey reads a license key from standard
 * input until Server.decodeSS accepts it, then stores it in a file under the server home; it exits
 * the process when that location is unusable. loadConfigFile parses an application XML file and
 * copies its values into an IApplicationInstance, calling the two private helpers on the way:
 * loadModules registers module entries with the instance's ModuleList and loadAccessSettings
 * copies six access values. isGood only reports whether MediaStreamBase.sinfo holds a value. All
 * members are static and the class keeps no fields, so all state lives in the passed instance or
 * in other classes.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{
	/**
	 * Read-only check that is true exactly when the static sinfo map of MediaStreamBase returns a
	 * non-null value for the key used here; nothing is written.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * Blocks on standard input and can end the JVM through System.exit(0) on four paths: no server
	 * home, a missing home directory, an existing key file that cannot be written, or a failed
	 * write. When message is non-empty it is printed before a prompt, and after that it is
	 * replaced by each rejected entry.
	 */
	public static void promptLicenseKey(String message)
	{
		// Starts empty so that the write step below is skipped when no key was read, for example
		// when an exception is thrown before the first readLine returns.
		String licenseKeyStr = "";
		
		// A null result from Bootstrap.getServerHome(2) and a directory that does not exist both
		// log an error and exit with status 0, so the path built below always starts from an
		// existing directory.
		String licenseKeyPath = Bootstrap.getServerHome(2);
		if (licenseKeyPath == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -32 - -49) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.getChars(1471/219, ""));
			System.exit(0);
		}
		else
		{
			File licenseKeyDir = new File(licenseKeyPath);
			if (!licenseKeyDir.exists())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(52+118, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0))
						+ FileChunk.getChars(63*17, ""));
				System.exit(0);
			}
		}
		// Appends two segments, each preceded by the platform separator, giving home, then a
		// subdirectory, then the file name. The subdirectory is not created here, so if it is
		// missing the failure shows up in the write step.
		licenseKeyPath += File.separatorChar + FileChunk.getChars(731/217, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		File licenseKeyFile = new File(licenseKeyPath);
		try
		{
			// Only a file that already exists is checked for write access. The console message is
			// followed by a 10-second sleep before the log entry and exit. For a new file,
			// writability is only found out when it is written below.
			if (licenseKeyFile.exists())
			{
				if (!licenseKeyFile.canWrite())
				{
					System.out.println(Base64.copyValueOf("", 49+29));
					System.out.println((Base64.copyValueOf("", 11+98) + licenseKeyFile.getPath()));
					System.out.println(FileChunk.getChars(126+20, ""));
					Thread.sleep(10000L);
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 31*51));
					System.exit(0);
				}
			}
			// keep prompting until an accepted key is entered
			do
			{
				// A new reader is built on every pass and never closed, which leaves System.in
				// open for later passes.
				InputStreamReader irdr = new InputStreamReader(System.in);
				BufferedReader buffy = new BufferedReader(irdr);
				if (message.length() > 0)
				{
					System.out.println(FileChunk.getChars(21-31, "") + message);
				}
				System.out.println(FileChunk.getChars((-32 - -30), ""));
				System.out.println(FileChunk.getChars(63*61, ""));
				// readLine returns null once standard input ends. The length call below then
				// throws and control goes to the catch. The write step's own length check then
				// throws again, which takes the exit path.
				licenseKeyStr = buffy.readLine();
				// Entries shorter than 35 characters are rejected before Server.decodeSS is
				// consulted, and the rejected text becomes the message printed on the next prompt.
				// continue jumps to the always-true condition, so the loop repeats.
				if (licenseKeyStr.length() < 35)
				{
					message = licenseKeyStr;
					continue;
				}
				if (!Server.decodeSS(licenseKeyStr)) // validate license key
				{
					message = licenseKeyStr;
					continue;
				}
				// Reached only when the entry has at least 35 characters and decodeSS returns
				// true.
				break;
			}
			while (true);
		}
		catch (Exception e)
		{
			// Any exception from the checks or the prompt loop, an interrupted sleep included, is
			// only logged; the write step below still runs.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(35*21, "") + e.toString());
		}
		try
		{
			if (licenseKeyStr.length() > 0)
			{
				// PrintWriter(File) creates or truncates the file, so the stored content becomes
				// the single line written here.
				PrintWriter licenseKeyPw = new PrintWriter(licenseKeyFile);
				licenseKeyPw.println(licenseKeyStr);
				licenseKeyPw.close();
			}
		}
		catch (Exception e)
		{
			// A write failure prints three console lines, including the file path, then pauses 10
			// seconds, ignoring an interruption of the pause, then logs and exits.
			System.out.println(Base64.copyValueOf("", 167/40));
			System.out.println((Base64.copyValueOf("", -13-35) + licenseKeyFile.getPath()));
			System.out.println(Base64.copyValueOf("", -12-44)
					);
			try
			{
				Thread.sleep(10000L);
			}
			catch (Exception e1)
			{
			}
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 61*33));
			System.exit(0);
		}
	}


	
	/**
	 * Evaluates an XPath expression against parent as a node set and turns each matched element
	 * into a ModuleItem in the instance's ModuleList. Entries lacking either the name or the class
	 * child are skipped without a log. An exception, such as a matched node that is not an
	 * Element, stops the loop, but modules registered before it stay in the list.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element parent)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			String xpathStr = FileChunk.getChars(30-(-10), "");
			XPathExpression expr = xpath.compile(xpathStr);
			// With NODESET the result is a NodeList, and an expression that matches nothing gives
			// an empty list, so the loop simply does not run.
			Object result = expr.evaluate(parent, XPathConstants.NODESET);
			if (result != null)
			{					
				NodeList nodes = (NodeList)result;
				for (int i=0; i<nodes.getLength(); i++)
				{
					Element moduleXML = (Element)nodes.item(i);
					// The four children are found by tag name. Only name and class are required;
					// description and component may be absent and then stay null.
					Node moduleNameNode = XMLUtils.getNodeByTagName(moduleXML, Base64.copyValueOf("", -10 - 9));
					Node moduleClassNode = XMLUtils.getNodeByTagName(moduleXML, Base64.copyValueOf("", -34-(-56)));
					Node moduleDescNode = XMLUtils.getNodeByTagName(moduleXML, FileChunk.getChars(22+17, ""));
					Node moduleComponentNode = XMLUtils.getNodeByTagName(moduleXML, FileChunk.getChars(121-31, ""));
					
					ModuleList modList = appInstance.getModuleList();
					if (moduleNameNode != null && moduleClassNode != null)
					{
						String moduleName = XMLUtils.getNodeValue(moduleNameNode);
						String moduleClassName = XMLUtils.getNodeValue(moduleClassNode);
						String moduleDesc = null;
						if (moduleDescNode != null)
							moduleDesc = XMLUtils.getNodeValue(moduleDescNode);
						String moduleComponent = null;
						if (moduleComponentNode != null)
                            moduleComponent = XMLUtils.getNodeValue(moduleComponentNode);
						
						// A name collision is resolved by appending a counter starting at 1: if
						// modules x and x1 already exist, a new x becomes x2. The loop stops at
						// the first unused name.
						if (modList.exists(moduleName))
						{
							int attempt = 1;
							while (true)
							{
								String testStr = (moduleName + "" + attempt + "");
								if (modList.exists(testStr))
									attempt++;
								else
								{
									moduleName = testStr;
									break;
								}
							}
						}
						
						Object moduleObj = null;
						
						// Without a component, the object returned by addModuleToApp is kept. With
						// a component, addComponentModuleToApp is called but nothing is assigned,
						// so moduleObj stays null and the item's instance is null.
						if(moduleComponent==null)
							moduleObj = ModuleUtils.addModuleToApp(appInstance,moduleName,moduleClassName);
						else
							ModuleUtils.addComponentModuleToApp(appInstance,moduleComponent,moduleName,moduleClassName);
						
						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClassName);
						if (moduleDesc != null)
							moduleItem.setDescription(moduleDesc);
						if (moduleComponent != null)
                            moduleItem.setComponent(moduleComponent);
						moduleItem.setInstance(moduleObj);
						
						// Stored under the final name chosen above, which is the same name passed
						// to ModuleUtils.
						modList.put(moduleName, moduleItem);
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(358/82, "") + xpathStr + Base64.copyValueOf("", 61*13));
		}
		catch (Exception e)
		{
			// Errors are logged and printed rather than rethrown, so loadConfigFile carries on
			// with the remaining settings.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.copyValueOf("", -58-(-4)) + e.toString());
			e.printStackTrace();
		}
	}


		
	/**
	 * Evaluates xpathStr as a single node under appEl and, when it is found, copies up to six
	 * child values into the instance: shared-object read and write, stream read and write, and
	 * audio and video sample access. Each setter runs only when its child exists, so an absent
	 * child leaves the current value as it was. An absent node changes nothing and logs nothing.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element appEl, String xpathStr)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			XPathExpression expr = xpath.compile(xpathStr);
			Object result = expr.evaluate(appEl, XPathConstants.NODE);
			if (result != null)
			{
				// The cast expects the expression to select an element; any other node type throws
				// ClassCastException, which the catch logs.
				Element propEl = (Element)result;
				String val = XMLUtils.getNodeValueByTagName(propEl, Base64.copyValueOf("",1506/241));
				if (val != null)
					appInstance.setSharedObjectReadAccess(val);
				val = XMLUtils.getNodeValueByTagName(propEl, FileChunk.getChars(291/46, ""));
				if (val != null)
					appInstance.setSharedObjectWriteAccess(val);
				
				val = XMLUtils.getNodeValueByTagName(propEl, FileChunk.getChars(527/126, ""));
				if (val != null)
					appInstance.setStreamReadAccess(val);
				val = XMLUtils.getNodeValueByTagName(propEl, Base64.copyValueOf("", 30 - (-4)));
				if (val != null)
					appInstance.setStreamWriteAccess(val);
				
				val = XMLUtils.getNodeValueByTagName(propEl, Base64.copyValueOf("", 110-41));
				if (val != null)
					appInstance.setStreamAudioSampleAccess(val);
				val = XMLUtils.getNodeValueByTagName(propEl, Base64.copyValueOf("", 102-59));
				if (val != null)
					appInstance.setStreamVideoSampleAccess(val);
				
				// The six current values are logged at debug level after all updates, including
				// values that were not changed above.
				if(WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(-45-31, "") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 123 - 75) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(294/95, "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 55*27) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(-58-23, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(111-22, "") + appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.copyValueOf("", 18+63) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the XML file at configFilePath and applies it to appInstance in a fixed order:
	 * property sections, modules, access settings, scalar options, RTP settings, allowed domains,
	 * transcoder settings and DVR settings. Setters take effect at once, so after a failure part
	 * way through, the settings applied before it remain on the instance.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, final String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(58+16, "") + configFilePath);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// setFeature throws ParserConfigurationException for a feature the parser does not
			// support; the catch then logs it and nothing from the file is applied.
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI; a malformed or
			// unreadable file throws and is handled by the outer catch.
			Document document = builder.parse(configFilePath);
			
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();
			
			if (document != null)
			{
				Element appEl = document.getDocumentElement();
				// Each loadConfigProperies call fills one of the instance's property containers
				// (general, stream, media caster, media reader, media writer, RTP, packetizer,
				// HTTP streamer) from the section its path selects.
				XMLUtils.loadConfigProperies(appEl, FileChunk.getChars(1271/248, ""), appInstance.getProperties());
				XMLUtils.loadConfigProperies(appEl, Base64.copyValueOf("", 998/173), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(appEl, Base64.copyValueOf("", 31*63), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(appEl, FileChunk.getChars(-60-(-62), ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(appEl, Base64.copyValueOf("", -15-(-59)), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(appEl, Base64.copyValueOf("", -33-37), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(appEl, FileChunk.getChars(57*27, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(appEl, Base64.copyValueOf("", 2 + 108), appInstance.getHTTPStreamerProperties());
				
				// The helpers catch their own exceptions, so a failure in modules or access
				// settings does not stop the settings that follow.
				loadModules(appInstance, appEl);
				
				loadAccessSettings(appInstance, appEl, Base64.copyValueOf("", 27*49));
				
				// Each scalar option passes its current value to XMLUtils as the last argument and
				// writes the returned value back through the matching setter.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(51*11, ""), appEl, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(57*39, ""), appEl, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 63*51), appEl, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(39+62, ""), appEl, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 122+96), appEl, appInstance.getLiveStreamTranscoderList()));
				
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 90+50), appEl, appInstance.getMaxStorageDirDepth()));
                appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(1149/244, ""), appEl, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-2-(-12), ""), appEl, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 11+19), appEl, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(43-41, ""), appEl, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 39*25), appEl, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 43*47), appEl, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(41*21, ""), appEl, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 103-14), appEl, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(282/83, ""), appEl, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(17*39, ""), appEl, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(51+67, ""), appEl, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", -1-59), appEl, appInstance.getRepeaterQueryString()));
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 203/50), appEl, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 7*61), appEl, appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(495/85, ""), appEl, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", -11+49), appEl, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(94*2/41, ""), appEl, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 35*3), appEl, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 3*57), appEl, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 585/99), appEl, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(41-(-36), ""), appEl, appInstance.getRTSPOriginAddressType()));
				
				// A shared authentication method, when present, is set for both publish and play.
				// The separate publish and play values read further down run later, so they
				// override it.
				String tmpStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 65+32), appEl);
				if (tmpStr != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(tmpStr);
					appInstance.setRTPPlayAuthenticationMethod(tmpStr);
				}
				
				String tmpXpathStr = Base64.copyValueOf("", 48+122);
				XPathExpression expr = xpath.compile(tmpXpathStr);
				Object result = expr.evaluate(appEl, XPathConstants.NODE);
				// When the port-list element is absent, every incoming datagram port is allowed.
				// When it exists but has no value, no port rule is added at all.
				if (result == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					tmpStr = XMLUtils.getXMLPropertyStr(xpath, tmpXpathStr, appEl, null);
					if (tmpStr != null)
					{
						tmpStr = tmpStr.replace("", "");
						// The value is split into tokens; each token is trimmed and empty ones are
						// skipped.
						String[] ports = tmpStr.split(FileChunk.getChars(57-2, ""));
						for (int i = 0; i < ports.length; i++)
						{
							String port = ports[i].trim();
							if (port.length() <= 0)
								continue;
							if (port.equals(""))
							{
								appInstance.addRTPIncomingDatagramPortAll();
								continue;
							}
							
							int dashIdx = port.indexOf("");
							// A token with a range separator is split at its first occurrence.
							// Both bounds must parse as non-negative integers or the token is
							// silently dropped; for example, bounds 6970 and 9999 add the range
							// 6970 to 9999.
							if (dashIdx >= 0)
							{
								int minPort = -1;
								int maxPort = -1;
								String minPortStr = port.substring(0, dashIdx).trim();								
								try
								{
									minPort = Integer.parseInt(minPortStr);
								}
								catch (Exception e)
								{
								}
								
								String maxPortStr = port.substring(dashIdx + 1).trim();
								try
								{
									maxPort = Integer.parseInt(maxPortStr);
								}
								catch (Exception e)
								{
								}
								if (minPort < 0 || maxPort < 0)
									continue;
								appInstance.addRTPIncomingDatagramPortRange(minPort, maxPort);
							}
							else
							{
								// A single port p is added as the range p to p; a token that is
								// not numeric or is negative is skipped.
								int portValue = -1;
								String portStr = port.trim();								
								try
								{
									portValue = Integer.parseInt(portStr);
								}
								catch (Exception e)
								{
								}
								if (portValue < 0)
									continue;
								appInstance.addRTPIncomingDatagramPortRange(portValue, portValue);
							}
						}
					}
				}
				
				tmpStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(791/151, ""), appEl);
				if (tmpStr != null)
					appInstance.setRTPPublishAuthenticationMethod(tmpStr);
				tmpStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(763/211, ""), appEl);
				if (tmpStr != null)
					appInstance.setRTPPlayAuthenticationMethod(tmpStr);
				tmpStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-40-45, ""), appEl);
				// The AV sync name is converted to a numeric id by RTPStream.avSyncNameToId before
				// it is stored.
				if (tmpStr != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(tmpStr));
				// Allowed domains are parsed only for a non-blank value, and a JVM system property
				// can prevent it. When the property is unset, parsing is enabled. When it is set,
				// its trimmed, lower-cased value must equal one of two accepted values; otherwise
				// a warning with the domain value is logged instead.
				tmpStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", -16-(-25)), appEl, null);
				if (tmpStr != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 17*59) + tmpStr);
					if (tmpStr.trim().length() > 0)
					{
						boolean enabled = true;
						String sslProp = System.getProperty(FileChunk.getChars(53-(-43), ""));
						if (sslProp != null)
						{
							enabled = sslProp.trim().toLowerCase().equals(FileChunk.getChars(22-17, "")) || sslProp.trim().toLowerCase().equals(FileChunk.getChars(-36-(-52), ""));
						}
						if (enabled)
							appInstance.parseAllowDomains(tmpStr);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.copyValueOf("", -44-(-5)) + tmpStr);
					}
				}
				
				// Transcoder settings go to the context object the instance returns, using the
				// same current-value pattern as the scalar options above.
				LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
				transcoderAppContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(886/218, ""), appEl, transcoderAppContext.getTemplateName()));
				transcoderAppContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-48-19, ""), appEl, transcoderAppContext.getProfileDir()));
				transcoderAppContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 18-27), appEl, transcoderAppContext.getTemplateDir()));
				XMLUtils.loadConfigProperies(appEl, FileChunk.getChars(-46-(-63), ""), appInstance.getTranscoderProperties());
				// Finding this element only logs an error that names the config file; loading
				// continues.
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.getChars(-51-12, ""), appEl))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.copyValueOf("", 22-17) + configFilePath + "");					
				
				// The DVR recorder list is set on the instance itself, while store name, storage
				// directory, archive strategy, window duration and chunk origin URL go to its DVR
				// context.
				DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();
                
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(69+58, ""), appEl, appInstance.getDvrRecorderList()));

				dvrAppContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(55*25, ""), appEl, dvrAppContext.getStoreName()));
                
				dvrAppContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 19+124), appEl, dvrAppContext.getStorageDir()));

                dvrAppContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(292/86, ""), appEl, dvrAppContext.getArchiveStrategy()));

                dvrAppContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 911/137), appEl, dvrAppContext.getWindowDuration()));

                dvrAppContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(988/174, ""), appEl, dvrAppContext.getRepeaterChunkOriginUrl()));
                
                XMLUtils.loadConfigProperies(appEl, FileChunk.getChars(56+74, ""), appInstance.getDvrProperties());
			}
		}
		catch (Exception e)
		{
			// A failure during parsing or applying is logged with the file path and the exception
			// text, and the stack trace is printed; no Exception reaches the caller.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.copyValueOf("", 69+56) + configFilePath + FileChunk.getChars(9*7, "") + e.toString());
			e.printStackTrace();
		}
	}
}
