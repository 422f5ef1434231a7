/*
 * Starts repeating demo publish streams when the server initializes and closes them when shutdown
 * begins. onServerInit reads one server property, splits it into entries, and splits each entry
 * into name/value settings: application, stream, file path and shuffle flag. A file path with one
 * particular prefix names a text file in the application instance's storage folder, and each kept
 * line of it becomes a playlist item. Any other path forms a single item. Each valid entry gets a
 * Stream that plays its list in a loop, and the publishers list carries these streams to
 * onServerShutdownStart.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
    private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;

    /**
     * Pairs a publish Stream with the raw entry text; the stream field is set to null once closed.
     */
    class DemoPublisher
    {
    	Stream stream = null;
    	String name = null;
    }
    
    /**
     * Filled by onServerInit and emptied by onServerShutdownStart.
     */
    private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

    /**
     * No work is done when the configuration is loaded or the server is created.
     */
    @Override
    public void onServerConfigLoaded(IServer server)
    {
    }

    @Override
    public void onServerCreate(IServer server)
    {
    }

    @Override
    public void onServerInit(IServer server)
    {
        try
        {
            // If the vhost with this fixed name is absent, a warning is logged and nothing is
            // published.
            IVHost vhost = VHostSingleton.getInstance(Base64.copyValueOf("", 79 + 67));
            if (vhost == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(58 - -38, ""));
                return;
            }	
            
            // A null default sends an absent property to the warning branch at the end.
            String streamConfig = server.getProperties().getPropertyStr(Base64.copyValueOf("", 98 - 41),null);
            if (streamConfig != null)
            {
            	// Entries that are empty after trimming are skipped.
            	String streamConfigs[] = streamConfig.split(FileChunk.getChars(38 - 60, ""));
            	for(int i=0;i<streamConfigs.length;i++)
            	{
            		String entry = streamConfigs[i].trim();
            		if (entry.length() == 0)
            			continue;
            		
            		String streamConfigAry[] = entry.split(FileChunk.getChars(19 - 1, ""));
            		
                	String applicationName = null;
                	String streamName = null;
                	String filePath = null;
                	// This separator is later handed to ModuleUtils.decodeStreamExtension to split
                	// the file path.
                	String extensionSeparator = FileChunk.getChars(3 * 11, "");
                	boolean shuffleVideos = false;
                	
                	List<String> videoFiles = new ArrayList<>();
            		
                	// Names are matched case-insensitively, a repeated name overwrites the earlier
                	// value, and an unknown name is logged together with its entry.
                	for(int j=0;j<streamConfigAry.length;j++)
                	{
                		String streamConfigVal = streamConfigAry[j].trim();
                		if (streamConfigVal.length() > 0)
                		{
		            		int idx = streamConfigVal.indexOf("");
		            		if (idx >= 0)
		            		{
		            			String name = streamConfigVal.substring(0,idx).trim();
		            			String value = streamConfigVal.substring(idx+1).trim();
		            			
		            			if (name.equalsIgnoreCase(FileChunk.getChars(111 - 107, "")))
		            				applicationName = value;
		            			else if (name.equalsIgnoreCase(Base64.copyValueOf("", 7 - 9)))
	            					streamName = value;
		            			else if (name.equalsIgnoreCase(Base64.copyValueOf("", 44 - -11)))
		            				filePath = value;
		            			else if (name.equalsIgnoreCase(FileChunk.getChars(856 / 197, "")))
		            				shuffleVideos = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
		            			else
			                		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 8 - 28) + entry + Base64.copyValueOf("", 36 + 78) + name);
		            		}
                		}
                	}
                	
                	// Without a file path no playlist is built; the missing path is reported by
                	// the checks further below.
                	if (filePath != null)
                	{
                		// Splits the path into the remaining path (objs[0]) and its play prefix
                		// (objs[1]).
                		String[] objs = ModuleUtils.decodeStreamExtension(filePath, extensionSeparator);
                		filePath = objs[0];
                		String playPrefix = objs[1];
	
                		// Only this prefix makes the path a playlist text file; any other prefix
                		// is joined back onto the path as a single item.
                		if (playPrefix.equalsIgnoreCase(Base64.copyValueOf("", -54 - 15)))
                		{
                			File f = null;
                			String fileName = null;
                			// The application and instance are looked up here, before the checks
                			// further below that verify the entry named an application.
                			IApplication application = vhost.getApplication(applicationName);
                			if (application == null)
                                WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(74 - 10, "") + entry + FileChunk.getChars(43 + 9, "") + applicationName);
                			else
                			{
                    			IApplicationInstance appInst = application.getAppInstance(FileChunk.getChars(2 - 8, ""));
                				if (appInst == null)
                                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(235 / 46, "") + entry + FileChunk.getChars(51 * 63, "") + applicationName);
                				else
                				{
                					// The playlist path is resolved against the instance's stream
                					// storage path. A missing file sets f to null, so no lines are
                					// read.
                					fileName = appInst.getStreamStoragePath() + "" + filePath;
                	    			f = new File(fileName);
                					if (!f.exists())
                					{
                	                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 70 - 4) + entry + FileChunk.getChars(98 + 31, "") + fileName);
                						f = null;
                					}
                				}
                			}

                    		// Collects the lines that were read, only for the info log below.
                    		String filesFound = "";
                    		if (f != null)
                    		{
                        		try
                        		{
                        			// Trimmed lines that are not skipped are added in file order.
                        			BufferedReader reader = new BufferedReader(new FileReader(f));
                        			String line = null;
                        			while((line = reader.readLine()) != null)
                        			{
                        				line = line.trim();
                        				if (line.startsWith("") || line.length() == 0)
                        					continue;
                        				
                        				videoFiles.add(line);
                        				if (filesFound.length() > 0)
                        					filesFound += "";
                        				filesFound += line;
                        			}
                        		}
                        		catch(Exception e)
                        		{
                                    // A read error is logged, and items read before it stay in the
                                    // playlist.
                                    WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(778 / 122, "") + entry + Base64.copyValueOf("", 59 * 7) + fileName + FileChunk.getChars(670 / 191, "") + e.toString());
                        		}
                    			
                                WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 37 * 23) + filesFound);
		            		}
                		}
                		else
                		{
                			videoFiles.add(playPrefix + "" + filePath);
                		}
                	}
                
                	// Moves items at random indexes into a new list until none remain, so each
                	// item appears once. For example, with [a,b,c], nextInt(3)=1 takes b first,
                	// leaving [a,c] for the next draw. The time seed gives a different order on
                	// each start.
                	if (shuffleVideos && videoFiles.size() > 0)
                	{
                		Random rm = new Random(System.currentTimeMillis());
                		List<String> shuffledVideoFiles = new ArrayList<String>();
                		while(videoFiles.size() > 0)
                		{
                			String fn = videoFiles.remove(rm.nextInt(videoFiles.size()));
                			shuffledVideoFiles.add(fn);
                		}
                		
                		videoFiles = shuffledVideoFiles;
                	}
                	
                	// The checks run in this order (application, stream, path), only the first
                	// missing value is reported, and a publisher is created only when all three
                	// are set.
                	if (applicationName == null)
                	{
	                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 58 - 29) + entry + FileChunk.getChars(37 * 61, ""));
                	}
                	else if (streamName == null)
                	{
	                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 115 - 40) + entry + Base64.copyValueOf("", 34 + 73));
                	}
                	else if (filePath == null)
                	{
	                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 687 / 186) + entry + FileChunk.getChars(-63 - -37, ""));
                	}
                	else
                	{
                		try
                		{
                			DemoPublisher demoPublisher = new DemoPublisher();
                			demoPublisher.name = entry;
	                		// setRepeat(true) makes the stream loop through its items.
	                		demoPublisher.stream = Stream.createInstance(vhost,applicationName, streamName);
	                		demoPublisher.stream.setRepeat(true);
	                		
	                		int cnt = 0;
	                		Iterator<String> videoFilesIter = videoFiles.iterator();
	                		while(videoFilesIter.hasNext())
	                		{
	                			String streamFileName = videoFilesIter.next();
	                			// The last argument is true only for the first item and false for
	                			// every later one.
	                			demoPublisher.stream.play(streamFileName, 0, -1, cnt == 0);
	                			cnt++;
	                		}
	                		
                    		WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 1330 / 202) + applicationName + Base64.copyValueOf("", -63 - 12) + filePath + FileChunk.getChars(405 / 69, "") + streamName);

                    		// A publisher is tracked only after every play call has returned. If
                    		// an earlier step throws, the error is logged and the entry is not
                    		// tracked for shutdown.
                    		publishers.add(demoPublisher);
                		}
                		catch(Exception e)
                		{
                            WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 2 + 38) + entry + FileChunk.getChars(35 - 13, "") + e.toString());
                		}
                	}
            	}
            }
            else
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(85 + 92, ""));
            }
        }
        catch (Exception e)
        {
            // An exception outside the per-entry creation try, such as one during parsing, ends
            // processing of all remaining entries.
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-28 + 89, "") +  e.toString());
        }
    }

    @Override
    public void onServerShutdownStart(IServer server)
    {
    	try
    	{
			// Entries whose stream is already null are skipped. Each remaining stream is closed
			// with closeAndWait, and its exceptions are ignored so the other streams still get
			// closed.
			for(DemoPublisher demo : publishers)
			{
				if (demo.stream == null)
					continue;
	
	            WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 37 * 17) + demo.stream.getPublisher().getAppInstance().getContextStr() + "" + demo.stream.getName());
				try
				{
					demo.stream.closeAndWait();
					demo.stream = null;
				}
				catch (Exception e)
				{
				}
			}
			// Clearing the list means a repeated shutdown call finds nothing left to close.
			publishers.clear();
    	}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(27 * 61, "") +  e.toString());
        }
    }

    /**
     * Nothing happens when shutdown completes.
     */
    @Override
    public void onServerShutdownComplete(IServer server)
    {
    }
}
