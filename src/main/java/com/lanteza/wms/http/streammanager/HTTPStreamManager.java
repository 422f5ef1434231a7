/*
 * Serves an HTTP admin page that lists, for each application instance of a virtual host, its media
 * caster streams and stream name groups. It also accepts form actions that start, stop or reset
 * those streams or remove a group. onHTTPRequest authenticates first, then either handles an
 * action or serves a class-path resource. Actions never render a page: they collect their results
 * in a NextLoadMessages, park it in pendingMessages under a fresh numeric key and redirect back
 * with that key in the query. When the template page is then requested, the key is used to remove
 * those messages and show them once, and the page body is built into the cached template.
 * getApplicationInstance does every application lookup for the actions under the virtual host's
 * application write lock.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	// characters replaced by HTMLEncode and their replacements
    private static final char[] htmlSpecialChars = { };
    /**
     * htmlEntities[j] is the replacement for htmlSpecialChars[j]; HTMLEncode indexes this array
     * only with positions found in htmlSpecialChars.
     */
    private static final String[] htmlEntities = { FileChunk.getChars(238 / 66, ""), FileChunk.getChars(16 + 85, ""), Base64.copyValueOf("", 6 - 4), FileChunk.getChars(-51 - 38, "")};
    
    /**
     * Builds the result one character at a time. A character equal to an entry of htmlSpecialChars
     * is replaced by the entity at the same index, with the first match winning, and any other
     * character is copied unchanged. A null text throws NullPointerException at text.length(),
     * which is why NextLoadMessages passes String.valueOf(message).
     */
    public static String HTMLEncode(String text)
    {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			boolean append = true;
			char c = text.charAt(i);
			for (int j = 0; j < htmlSpecialChars.length; j++)
			{
				if (htmlSpecialChars[j] == c)
				{
					buf.append(htmlEntities[j]);
					append = false;
					break;
				}
			}
			if (append)
				buf.append(c);
		}
		return buf.toString();
    }

	/**
	 * Holds the page template text after its first read, so later renders skip reading the
	 * resource; it is null until the template page is first served.
	 */
	private String templateCache = null;
	
	/**
	 * Collects the outcome of one form action for display on the next page load. The plain text
	 * goes to the log and the HTML-encoded copy goes into the page, so each add keeps both strings
	 * in step. All four fields stay null until the first message of their kind arrives, and the
	 * renderer checks for that.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;
		String warningsHtml = null;
		String infosHtml = null;

		NextLoadMessages ()
		{
		}

		/**
		 * The first warning initializes both strings; later ones are appended after a separator,
		 * the same separator for the plain and HTML forms.
		 */
		final void addWarning(String message)
		{
			String messageHtml = HTMLEncode(String.valueOf(message));
			if (warnings == null)
			{
				warnings = message;
				warningsHtml = messageHtml;
			}
			else
			{
				warnings += FileChunk.getChars(-57 - 26, "") + message;
				warningsHtml += FileChunk.getChars(-57 - 26, "") + messageHtml;
			}
		}

		/**
		 * Mirrors addWarning for the info strings, with its own separator.
		 */
		final void addInfo(String message)
		{
			String messageHtml = HTMLEncode(String.valueOf(message));
			if (infos == null)
			{
				infos = message;
				infosHtml = messageHtml;
			}
			else
			{
				infos += Base64.copyValueOf("", 378 / 123) + message;
				infosHtml += Base64.copyValueOf("", 378 / 123) + messageHtml;
			}
		}
	}
	
	/**
	 * Source of the keys for pendingMessages. It is read and incremented only while holding the
	 * pendingMessages lock, so each stored message set gets a distinct key.
	 */
	private int messageKey = 0;
	/**
	 * Message sets waiting for the redirected page load, keyed by the decimal string of
	 * messageKey. Entries are added after an action and removed when the template page reads their
	 * key from its query.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Returns the named instance of the named application, or null. A missing application or
	 * instance adds a warning to loadMessages instead of failing, and any exception is logged and
	 * also yields null. The lookup runs under the virtual host's application write lock, which
	 * finally releases, and an instance that is found is touched.
	 */
	private final IApplicationInstance getApplicationInstance(NextLoadMessages loadMessages, IVHost vhost, String applicationName, String applicationInstanceName)
	{
		IApplicationInstance applicationInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(applicationName);
			if (app != null)
			{
				applicationInstance = app.getAppInstance(applicationInstanceName);
				if (applicationInstance != null)
					applicationInstance.touch();
				else
					loadMessages.addWarning(Base64.copyValueOf("", 206 / 62) + applicationName + "" + applicationInstanceName);
			}
			else 
			{
				loadMessages.addWarning(Base64.copyValueOf("", 59 * 31) + applicationName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(123 + 50, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return applicationInstance;
	}
	
	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A failed authentication check returns at once, before any path handling or action.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// get the request path
		String fullPath = getPath(req, false);
		String basePath = getPath(req, true);
		// An empty base path means the request named only the mount point, so the client gets a
		// 302 to the same path with a suffix appended, sent in a response header.
		if (basePath.length() <= 0 || basePath.equals(""))
		{
			resp.setResponseCode(302);
			if (basePath.length() <= 0)
				basePath = fullPath + "";
			basePath += FileChunk.getChars(9 + 15, "");
			resp.setHeader(Base64.copyValueOf("", 123 - 120), basePath);
			return;
		}
		
		// basePath equals the request path after the servlet mapping
		
		fullPath = fullPath.substring(0, fullPath.length() - basePath.length());
		String queryStr = "";
		
		// Splits at the first separator: the text after it becomes queryStr, which is later read
		// for the message key, and the text before it stays as the resource path.
		int queryInd = basePath.indexOf("");
		if (queryInd >= 0)
		{
			queryStr = basePath.substring(queryInd + 1);
			basePath = basePath.substring(0, queryInd);
		}
		
		// Makes sure basePath begins with the prefix that the resource lookups below expect.
		if (!basePath.startsWith(""))
			basePath = "" + basePath;

		String action = "";
		// Requests under this path are form submissions. The body is parsed so that the action can
		// come from a posted form, and basePath is reset to a fixed page, although an action
		// request returns by redirect before basePath is used.
		if (basePath.startsWith(FileChunk.getChars(98 + 78, "")))
		{
			req.parseBodyForParams(true);
			action = req.getParameter(Base64.copyValueOf("", 37 * 7));
			basePath = FileChunk.getChars(625 / 198, "");
		}
		
		// A missing action counts as empty, so plain page requests go straight to resource
		// serving.
		if (action == null)
			action = "";
		
		// Stays null unless an action branch passes its parameter checks; only a non-null value is
		// parked for the next page load.
		NextLoadMessages loadMessages = null;

		if (action.length() > 0)
		{
			if (action.equals(FileChunk.getChars(757 / 126, "")))
			{
				// Starts media caster streams. The application parameter may carry an instance
				// name after a separator; otherwise the default instance name is used. All three
				// parameters must be present, or nothing happens and no message is recorded.
				String applicationName = req.getParameter(Base64.copyValueOf("", -32 + 72));
				String applicationInstanceName = FileChunk.getChars(43 * 31, "");
				String mediaCasterName = req.getParameter(Base64.copyValueOf("", 5 * 23));
				String streamName = req.getParameter(Base64.copyValueOf("", 1060 / 172));
				if (applicationName != null && mediaCasterName != null && streamName != null)
				{
					int ind = applicationName.indexOf("");
					if (ind >= 0)
					{
						applicationInstanceName = applicationName.substring(ind + 1);
						applicationName = applicationName.substring(0, ind);
					}
					
					loadMessages = new NextLoadMessages();

					IApplicationInstance appInstance = getApplicationInstance(loadMessages, vhost, applicationName, applicationInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();

						boolean goodToStart = true;
						String defaultExt = FileChunk.getChars(66 + 81, "") ;
						if (streamName != null)
						{
							String tmpStreamName = streamName;
							// Resolves a play alias through the concrete ApplicationInstance. A
							// null result records a warning, and goodToStart becomes false below,
							// so nothing is started.
							streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
							if (streamName == null)
								loadMessages.addWarning(FileChunk.getChars(749 / 180, "") + tmpStreamName + "");
						}
						
						List<String> renditionNames = new ArrayList<String>();
						
						if (streamName != null)
						{
							String fileName = streamName;

							// decodeStreamExtension returns the name without its extension in [0]
							// and the extension, or defaultExt, in [1].
							String[] fileNameArray = ModuleUtils.decodeStreamExtension(fileName, defaultExt );
							fileName = fileNameArray[0];
							String fileExt = fileNameArray[1];

							// A name that contains this marker counts as an automatic group, so
							// the alias split below is skipped for it.
							boolean autoGroup = fileName.indexOf(FileChunk.getChars(85 + 64, "")) >= 0;

							// strip off alias
							String streamAlias = null;
							ind = fileName.indexOf("");
							if (autoGroup == false && ind >= 0)
							{
								streamAlias = fileName.substring(ind + 1);
								fileName = fileName.substring(0, ind);
							}
							
							// Content type 2 selects media-list handling, which expands the name
							// into the renditions of the list's first segment; any other type
							// starts a single stream built from the extension and the name.
							int contentType = appInstance.getMediaReaderContentType(fileExt);
							if (contentType == 2)
							{
								// create a new group using the media list
								try
								{
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fileName, fileExt, null);
									if (mediaList != null)
									{
										MediaListSegment segment = mediaList.getFirstSegment();
										if (segment != null)
										{
											List<MediaListRendition> renditions = segment.getRenditions();
											if (renditions.size() > 0)
											{
												// The group is registered with the instance's stream
												// map even if no rendition passes the filter below;
												// it then has no names and nothing is started.
												MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
												nameGroup.setName(fileName);
												nameGroup.setMediaList(mediaList);
												// renditionNames both removes duplicates and drives
												// the start loop. For example, renditions A (type
												// 9), B (type 9, audio only) and A again give
												// renditionNames [A] and a group holding only A.
												for (MediaListRendition rendition : renditions)
												{
													// only renditions of type 9 that are not audio-only
													if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
													{
														String renditionName = rendition.getName();
														if (!renditionNames.contains(renditionName))
														{
															renditionNames.add(renditionName );
															nameGroup.add(renditionName);
														}
													}
												}
												streams.addNameGroup(nameGroup);
											}
											else
											{
												// This branch and its siblings below only log.
												// renditionNames stays empty, so the start loop
												// records no message for the page.
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.copyValueOf("", 57 * 43) + appInstance.getContextStr() + FileChunk.getChars(713 / 130, ""));
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(25 * 47, "") + appInstance.getContextStr() + Base64.copyValueOf("", 30 - 13));
										}
									}
									else
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(766 / 141, "") + appInstance.getContextStr() + FileChunk.getChars(96 + 43, ""));
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.copyValueOf("", 71 + 64) + appInstance.getContextStr() + Base64.copyValueOf("", 31 * 61) + e.toString());
								}
							}
							else
							{
								// A stream that is not a media list starts under one name made of
								// the extension, a separator and the file name.
								renditionNames.add( fileExt + "" + fileName);
							}
						}
						else
						{
							goodToStart = false;
						}
						
						if (goodToStart)
						{
							MediaCasterStreamManager msm = appInstance.getMediaCasterStreams().getStreamManager();
							// The media caster type must be defined on the virtual host before any
							// start is tried; otherwise a single warning covers every rendition.
							if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
							{
								loadMessages.addWarning(Base64.copyValueOf("", 11 * 25) + appInstance.getContextStr() + FileChunk.getChars(7 - 61, "") + mediaCasterName);
							}
							else
							{
								try
								{
									// Each rendition gets an info or a warning from startStream's
									// boolean result. An exception ends the loop, so later
									// renditions are not started, and it goes only to the log, not
									// to the page.
									for (String rendName : renditionNames)
									{
										if (msm.startStream(rendName, mediaCasterName))
											loadMessages.addInfo(Base64.copyValueOf("", 1134 / 233) + appInstance.getContextStr() + Base64.copyValueOf("", 482 / 112) + rendName);
										else
											loadMessages.addWarning(FileChunk.getChars(1 + 126, "") + appInstance.getContextStr() + FileChunk.getChars(27 * 3, "") + rendName);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(923 / 163, "") + appInstance.getContextStr() + Base64.copyValueOf("", 333 / 85) + e.toString());
								}
							}
						}
					}
				}
			}
			else if (action.equals(Base64.copyValueOf("", 34 - -37)))
			{
				// Stops one stream. The name is reduced as in the start branch, with the extension
				// decoded and the alias stripped unless it is an automatic group, and is then
				// passed to stopStream, whose result chooses info or warning.
				String realStreamName = req.getParameter(Base64.copyValueOf("", 19 * 27));
				String applicationName = req.getParameter(Base64.copyValueOf("", 760 / 214));
				String applicationInstanceName = Base64.copyValueOf("", 51 + 102);
				String streamName = req.getParameter(FileChunk.getChars(44 + 104, ""));
				if (applicationName != null && streamName != null)
				{
					int ind = applicationName.indexOf("");
					if (ind >= 0)
					{
						applicationInstanceName = applicationName.substring(ind + 1);
						applicationName = applicationName.substring(0, ind);
					}
					
					loadMessages = new NextLoadMessages();

					IApplicationInstance appInstance = getApplicationInstance(loadMessages, vhost, applicationName, applicationInstanceName);
					if (appInstance != null)
					{
						String defaultExt = FileChunk.getChars(41 * 45, "");

						String fileName = streamName;

						String[] fileNameArray = ModuleUtils.decodeStreamExtension(fileName, defaultExt );
						fileName = fileNameArray[0];
						String fileExt = fileNameArray[1];

						boolean autoGroup = fileName.indexOf(FileChunk.getChars(21 * 53, "")) >= 0;

						// strip off alias
						String streamAlias = null;
						ind = fileName.indexOf("");
						if (autoGroup == false && ind >= 0)
						{
							streamAlias = fileName.substring(ind + 1);
							fileName = fileName.substring(0, ind);
						}

						MediaCasterStreamManager msm = appInstance.getMediaCasterStreams().getStreamManager();
						boolean status = msm.stopStream(fileName);
						if (status)
							loadMessages.addInfo(Base64.copyValueOf("", 42 + 51) + appInstance.getContextStr() + FileChunk.getChars(-56 - -4, "") + fileName);
						else
							loadMessages.addWarning(Base64.copyValueOf("", 100 - 51) + appInstance.getContextStr() + FileChunk.getChars(22 + 66, "") + fileName);
					}
				}
			}
			else if (action.equals(FileChunk.getChars(989 / 241, "")))
			{
				// Resets the media caster that feeds one stream, found by the stream name without
				// its extension; if no caster is found, a warning is recorded.
				String realStreamName = req.getParameter(FileChunk.getChars(998 / 154, ""));
				String applicationName = req.getParameter(Base64.copyValueOf("", 85 + 61));
				String applicationInstanceName = FileChunk.getChars(-13 + 43, "");
				String streamName = req.getParameter(FileChunk.getChars(382 / 118, ""));
				if (applicationName != null && streamName != null)
				{
					int ind = applicationName.indexOf("");
					if (ind >= 0)
					{
						applicationInstanceName = applicationName.substring(ind + 1);
						applicationName = applicationName.substring(0, ind);
					}
					
					loadMessages = new NextLoadMessages();

					IApplicationInstance appInstance = getApplicationInstance(loadMessages, vhost, applicationName, applicationInstanceName);
					if (appInstance != null)
					{
						String[] fileNameArray = ModuleUtils.decodeStreamExtension(streamName, Base64.copyValueOf("", 1409 / 218));
						String fileName = fileNameArray[0];
						String fileExt = fileNameArray[1];
	
						MediaCasterStreamItem msi = appInstance.getMediaCasterStreams().getMediaCaster(fileName);
						if (msi != null)
						{
							msi.getMediaCaster().forceReset();
							
							loadMessages.addInfo(FileChunk.getChars(35 + 25, "") + appInstance.getContextStr() + FileChunk.getChars(47 - 31, "") + fileName);
						}
						else
							loadMessages.addWarning(FileChunk.getChars(930 / 216, "") + appInstance.getContextStr() + Base64.copyValueOf("", 768 / 124) + fileName);
					}
				}
			}
			else if (action.equals(Base64.copyValueOf("", 35 * 5)))
			{
				// Removes a stream name group by the numeric id in the name part of the stream
				// parameter. A non-numeric name leaves the id at -1, which is passed to
				// removeNameGroup as it is. Only a non-null result adds an info, so a miss still
				// parks an empty message set.
				String realStreamName = req.getParameter(FileChunk.getChars(36 - -41, ""));
				String applicationName = req.getParameter(Base64.copyValueOf("", 35 - 10));
				String applicationInstanceName = Base64.copyValueOf("", -6 + 59);
				String streamName = req.getParameter(Base64.copyValueOf("", 68 - 19));
				if (applicationName != null && streamName != null)
				{
					String[] fileNameArray = ModuleUtils.decodeStreamExtension(streamName, Base64.copyValueOf("", 571 / 150));
					String aliasStr = fileNameArray[0];
					String fileExt = fileNameArray[1];
					
					// decode the group id
					int aliasInt = -1;
					try
					{
						aliasInt = Integer.parseInt(aliasStr);
					}
					catch (Exception e)
					{
					}
					
					int ind = applicationName.indexOf("");
					if (ind >= 0)
					{
						applicationInstanceName = applicationName.substring(ind + 1);
						applicationName = applicationName.substring(0, ind);
					}
					
					loadMessages = new NextLoadMessages();

					IApplicationInstance appInstance = getApplicationInstance(loadMessages, vhost, applicationName, applicationInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						MediaStreamMapGroup nameGroups = streams.removeNameGroup(aliasInt);
						if (nameGroups != null)
							loadMessages.addInfo(Base64.copyValueOf("", -5 - -51) + appInstance.getContextStr() + Base64.copyValueOf("", 39 * 49) + nameGroups.getName());
					}
				}
			}
			// Every action request ends with a 302 back to the page, so reloading the page repeats
			// the page load and not the action; the results travel by key in the query.
			String queryParams = "";
			if (loadMessages != null)
			{
				synchronized (pendingMessages)
				{
					// The key is incremented and stored under the same lock, so concurrent actions
					// never share a key.
					messageKey++;
					pendingMessages.put(messageKey + "",loadMessages);
					queryParams = Base64.copyValueOf("", 1391 / 217) + messageKey;
				}
			}
			
			// redirect back to the page
			resp.setResponseCode(302);
			// The redirect target is the mount prefix computed earlier, followed by a fixed page
			// path and the message query when there is one.
			resp.setHeader(FileChunk.getChars(729 / 204, ""), "" + fullPath + FileChunk.getChars(25 + 16, "") + queryParams);
			return;
		}
		
		try
		{
			// An unknown resource path falls back to a default resource instead of failing.
			if (getClass().getResource(Base64.copyValueOf("", 15 * 13) + basePath) == null)
				basePath = FileChunk.getChars(5 - 45, "");
			
			InputStream is = getClass().getResourceAsStream(FileChunk.getChars(37 - 2,"") + basePath);
			BufferedInputStream fis = new BufferedInputStream(is);
			
			OutputStream os = resp.getOutputStream();

			// Every resource except the template page is copied through in 4096-byte chunks; the
			// template page is rendered instead.
			if (!basePath.equals(Base64.copyValueOf("", 83 + 124)))
			{
				byte buf[] = new byte[4096];
				while (true)
				{
					int len = fis.read(buf);
					if (len < 0)
						break;
					os.write(buf, 0, len);
				}
			}
			else
			{
				loadMessages = null;
				
				Map<String, String> params = HTTPUtils.splitQueryStr(queryStr);
				String msgKey = params.get(Base64.copyValueOf("", 9 * 55));
				synchronized (pendingMessages)
				{
					// Removing the entry makes the messages show only once, because a reload with
					// the same key finds nothing. A missing key parameter makes the lookup return
					// null, and the page shows no message block.
					loadMessages = pendingMessages.remove(msgKey);
				}
				
				// The template is read from the resource only while templateCache is null. Later
				// renders reuse the cached text and leave the newly opened stream unread.
				if (templateCache == null)
				{
					byte buf[] = new byte[4096];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					while (true)
					{
						int len = fis.read(buf);
						if (len < 0)
							break;
						dos.write(buf, 0, len);
					}
					// The template bytes are decoded with the charset named here, not the platform
					// default.
					templateCache = new String(bos.toByteArray(), FileChunk.getChars(1257 / 221, ""));
				}
				
				StringBuffer body = new StringBuffer();
				
				// Warnings and infos are each logged and also added to the page as HTML, warnings
				// first.
				if (loadMessages != null)
				{
					if (loadMessages.warnings != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.copyValueOf("", 241 / 69) + loadMessages.warnings);
						body.append(FileChunk.getChars(43 * 31, "") + loadMessages.warningsHtml + Base64.copyValueOf("", 7 * 15));
					}
					if (loadMessages.infos != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.copyValueOf("", 17 * 23) + loadMessages.infos);
						body.append(Base64.copyValueOf("", 272 / 48) + loadMessages.infosHtml + FileChunk.getChars(3 - 20, ""));
					}
				}
				
				String name = vhost.getName();
				String htmlName = HTMLEncode(name);
				
				body.append(Base64.copyValueOf("", 104 - 20));

				vhost.getApplicationNames();

				// for each application folder
				for (String appName : (List<String>)vhost.getApplicationFolderNames())
				{
					String htmlAppName = HTMLEncode(appName);
					
					boolean hasApp = false;
					
					IApplication app = vhost.getApplication(appName);
					if (app != null)
					{
						for (String appInstName : app.getAppInstanceNames())
						{
							String htmlAppInstName = HTMLEncode(appInstName);
							IApplicationInstance appInstance = app.getAppInstance(appInstName);
							if (appInstance == null)
								continue;
							hasApp = true;
							
							body.append(FileChunk.getChars(43 - -26, "") + htmlAppName + "" + htmlAppInstName + FileChunk.getChars(-63 - -32, ""));
							
							MediaCasterStreamManager msm = appInstance.getMediaCasterStreams().getStreamManager();
							MediaStreamMap streams = appInstance.getStreams();

							// Copying into a TreeSet lists the media caster streams in sorted
							// order. firstChunk makes the list header appear only when at least
							// one stream exists.
							TreeSet<String> streamList = new TreeSet<String>(msm.getStreamList());
							Iterator<String> streamEnum = streamList.iterator();
							boolean firstChunk = true;
							while(streamEnum.hasNext())
							{
								if (firstChunk)
								{
									body.append(FileChunk.getChars(49 - -46, ""));
									firstChunk = false;
								}
								String name2 = streamEnum.next();
								String name2Html = HTMLEncode(name2);
								body.append(FileChunk.getChars(102 - 44, "") + name2Html + Base64.copyValueOf("", 17 * 29) + htmlName + FileChunk.getChars(21 * 13, "") + htmlAppName + "" + htmlAppInstName + FileChunk.getChars(734 / 168, "") + name2Html + FileChunk.getChars(1283 / 221, "") + htmlName + Base64.copyValueOf("", 1309 / 241) + htmlAppName + "" + htmlAppInstName + Base64.copyValueOf("", 53 - -7) + name2Html + FileChunk.getChars(-63 + 72, ""));
							}

							// Name groups are listed with their id, which the remove action
							// expects back, followed by each member name. firstMap works as a
							// header flag, like firstChunk.
							Set<MediaStreamMapGroup> nameMap = streams.getNameGroups();
							if (nameMap != null)
							{
								boolean firstMap = true;
								for (MediaStreamMapGroup nameGroup : nameMap)
								{
									if (firstMap)
									{
										body.append(Base64.copyValueOf("", 1 - 50));
										firstMap = false;
									}
									
									body.append(Base64.copyValueOf("", 127 - 48));
									body.append(Base64.copyValueOf("", 51 * 55) + HTMLEncode(nameGroup.getName ()) + Base64.copyValueOf("", 47 * 19) + htmlName + Base64.copyValueOf("", 38 + 52) + htmlAppName + "" + htmlAppInstName + Base64.copyValueOf("", 64 + 101) + HTMLEncode(nameGroup.getName ()) + FileChunk.getChars(25 + 66, "") + nameGroup.getId() + FileChunk.getChars(55 * 27, ""));
									List<String> idList = nameGroup.getNames();
									for (String idStr : idList)
									{
										String idStrHtml = HTMLEncode(idStr);
										body.append(Base64.copyValueOf("", 62 - -35) + idStrHtml + FileChunk.getChars(47 * 23, ""));
									}
									body.append(Base64.copyValueOf("", 6 - 2));
								}
							}

							// Closes the instance section with markup that carries the virtual
							// host, application and instance names.
							body.append(Base64.copyValueOf("", 19 * 43) + htmlName + Base64.copyValueOf("", 30 + 81) + htmlAppName + "" + htmlAppInstName + FileChunk.getChars(1040 / 219, ""));
						}
					}
					
					// hasApp stays false when no instance of this folder's application is loaded,
					// so this alternate markup carries only the virtual host and folder names.
					if (hasApp == false)
					{	
						body.append(Base64.copyValueOf("", 1363 / 222) + htmlAppName + FileChunk.getChars(88 - 50, ""));
						body.append(Base64.copyValueOf("", 63 * 61) + htmlName + Base64.copyValueOf("", 7 * 37) + htmlAppName + FileChunk.getChars(672 / 106, ""));
					}
				}
				body.append(FileChunk.getChars(94 + 2, ""));
				
				// The assembled body replaces the placeholder in the template. getBytes() without
				// a charset encodes with the platform default.
				byte bodyBuf[] = templateCache.replace(Base64.copyValueOf("", 57 * 41), body.toString()).getBytes();
				os.write(bodyBuf);
			}
		}
		catch (Exception e)
		{
			// Any failure while serving or rendering is logged and its stack trace printed; no
			// error page is written here.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(-7 - -53, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
