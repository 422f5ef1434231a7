/*
 * Watches stream storage folders and keeps media caster streams in step with the files found
 * there. At server init it reads a list of application instances from the server properties, looks
 * each one up under its virtual host's application write lock, and registers a
 * StartupStreamsAppInstance monitor for every instance it finds. If at least one is registered, a
 * daemon StartupStreamsMonitorThread repeatedly scans each monitor's storage directory. Matching
 * files that are not yet known get a stream started, and known files that are no longer seen get
 * theirs stopped. A touched flag on each StartupStreamsFile drives that comparison.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{	
	/**
	 * Keyed by virtual host name joined with the instance context string. It is filled only inside
	 * onServerInit before the thread is started, and Thread.start makes those writes visible to
	 * the thread that later iterates it.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
		
	/**
	 * Stays null when no instance was registered, so shutdown then has nothing to stop.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	
	@Override
	public void onServerCreate(IServer server)
	{
	}	
	
	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}
	
	@Override
	public void onServerInit(IServer server)
	{
		// Each default below is kept when its property is absent; the values found here become
		// server-wide defaults that each instance's own properties may override later in init().
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(7 * 51, ""));

    	String appList = "";
		// Scan interval in milliseconds. The thread wakes every 250 ms and scans only once this
		// much time has passed, so 1000 gives a scan roughly every 1000 to 1250 ms.
		int monitorFrequency = 1000;
		String prefix = FileChunk.getChars(33 * 11, "");
		String mediaCasterType = Base64.copyValueOf("", 3 * 11);
		String extensionFilter = FileChunk.getChars(-19 + 55, "");
    	
		appList = props.getPropertyStr(Base64.copyValueOf("", 38 - -50), appList);
		monitorFrequency = props.getPropertyInt(Base64.copyValueOf("", 45 * 29), monitorFrequency);
		prefix = props.getPropertyStr(Base64.copyValueOf("", -40 - -12), prefix);
		mediaCasterType = props.getPropertyStr(FileChunk.getChars(364 / 103, ""), mediaCasterType);
		extensionFilter = props.getPropertyStr(FileChunk.getChars(99 - 19, ""), extensionFilter);
		
		// A null list is treated like an empty one: a warning is logged and no monitor or thread
		// is created.
		if (appList == null)
			appList = "";

		if (appList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.copyValueOf("", 13 * 49));
			return;
		}
		
		// Entries are trimmed and blank ones skipped, so stray separators or spaces in the list do
		// not create lookups.
		String aList[] = appList.trim().split(FileChunk.getChars(24 - -62, ""));
		
		for (int i = 0; i < aList.length; i++)
		{
			String appName = aList[i].trim();
				
			if (appName.length() > 0)
			{				
				// Keeps the entry as written so the warning below shows it before the host and
				// instance parts are cut off.
				String realAppName = appName;
				String appInstName = Base64.copyValueOf("", -65 - -19);
				String vhName = Base64.copyValueOf("", 62 - -41);
				
				// When the separator is found, the text before it becomes the virtual host name
				// and the rest is parsed again for an instance name; otherwise the defaults above
				// stay.
				int pos = appName.indexOf("");
				if (pos >= 0)
				{
					vhName = appName.substring(0, pos);
					appName = appName.substring(pos + 1); 
				}
				
				pos = appName.indexOf("");
				if (pos >= 0)
				{
					appInstName = appName.substring(pos + 1);
					appName = appName.substring(0, pos);
				}

				IApplicationInstance appInstance = null;

				IApplication app = null;
				
				// An unknown virtual host leaves appInstance null, so the entry is only logged and
				// skipped below.
				IVHost vhost = VHostSingleton.getInstance(vhName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.copyValueOf("", 59 - 10) + vhName);
				}
				else
				{
					// The lookup runs under the host's application write lock, which the finally
					// block releases even when the lookup throws.
					WMSReadWriteLock applicationLock = vhost.getApplicationLock();
					applicationLock.writeLock().lock();
					try
					{	
						app = vhost.getApplication(appName);
						if (app != null)
							appInstance = app.getAppInstance(appInstName);
						else
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(-12 - 54, "") + appName + FileChunk.getChars(13 * 27, ""));
						
						// Only an instance that was actually found gets its application timeout
						// set to zero.
						if (appInstance != null)
							appInstance.setApplicationTimeout(0);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(55 + 48, "") + e.toString());
					}
					finally
					{
						applicationLock.writeLock().unlock();				
					}
					
				}

				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.copyValueOf("", -58 - -7) + realAppName + "" + appInstName);
				}
				else
				{
					// Two list entries that resolve to the same host and context share one key, so
					// the later monitor replaces the earlier one in the map.
					String appMonitorName = vhost.getName() + "" + appInstance.getContextStr();
					
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(190 / 60, "") + appMonitorName);
					
					// Server-level values are set first and init() then lets instance properties
					// override them; the extension filter string is parsed only inside init(), so
					// the setters must run before it.
					StartupStreamsAppInstance sai = new StartupStreamsAppInstance(appMonitorName, appInstance);
					sai.setMediaCasterType(mediaCasterType);
					sai.setStreamPrefix(prefix);
					sai.setExtensionFilter(extensionFilter);
					sai.init();
					
					appInstances.put(appMonitorName, sai);
				}
			}
		}
		
		// Daemon status means this thread never keeps the JVM alive on its own.
		if (appInstances.size() > 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(118 - 101, ""));
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(monitorFrequency);
			monitorThread.setName(Base64.copyValueOf("", 27 + 39));
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}
	
	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.copyValueOf("", 43 + 36));
		
		// Only the flag is cleared and the thread is not joined; it exits at its next check, after
		// any scan already in progress.
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}
	
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		
		/**
		 * A negative value means no scan has happened yet, so the first loop pass scans at once.
		 */
		long lastRunTime = -1;
		
		/**
		 * Read and written only inside synchronized(this), so a stop from another thread is seen
		 * by the loop.
		 */
		boolean running = true;
		
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.copyValueOf("", 20 - 14));
			
			while(true)
			{
				synchronized(this)
				{
					if (!running)
						break;
				}
				
				long currentTime = System.currentTimeMillis();
				// With frequency 1000 and the last scan ending at 5000, a wake at 5750 skips while
				// a wake at 6000 scans.
				if (lastRunTime < 0 || ((currentTime - lastRunTime) >= monitorFrequency))
				{
					for(Iterator<StartupStreamsAppInstance> j = appInstances.values().iterator(); j.hasNext();)
						j.next().run();
					
					// Measured after the scan ends, so a slow scan pushes the next one back by its
					// own duration.
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					// A stop that arrived during the scan ends the loop here without one more 250
					// ms sleep.
					synchronized(this)
					{
						if (!running)
							break;
					}
					
					Thread.currentThread().sleep(sleepInterval);
				}
				catch (Exception e)
				{
					// Any failure, including an interrupt, is logged and the loop goes on; only
					// the running flag ends it.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.copyValueOf("", 112 - 41) + e.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.copyValueOf("", 1122 / 226));
		}
	}
	
	class StartupStreamsAppInstance 
	{
		String name = "";
		/**
		 * Files whose streams were started, keyed by path relative to the storage directory.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		
		String streamPrefix = Base64.copyValueOf("", 108 + 25);
		String mediaCasterType = Base64.copyValueOf("", 91 - 67);
		/**
		 * An empty filter matches no file, because the matching loop then ends with ext equal to
		 * the length.
		 */
		String extensionFilter[] = new String[0];
		String extensionFilterOrig = FileChunk.getChars(19 - 11, "");
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}
		
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(FileChunk.getChars(-56 - -16, ""), streamPrefix);
			mediaCasterType = props.getPropertyStr(FileChunk.getChars(94 + 67, ""), mediaCasterType);
			extensionFilterOrig = props.getPropertyStr(Base64.copyValueOf("", -22 - -2), extensionFilterOrig);
			parseExtensionFilter();	
			
			String storagePath = appInstance.getStreamStoragePath();			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.copyValueOf("", 826 / 220) + name + Base64.copyValueOf("", 64 - 50) + storagePath);
		}
		
		private final void parseExtensionFilter()
		{
			// Pieces are trimmed and blank ones dropped; if none remain, the filter becomes an
			// empty array.
			String fList[] = extensionFilterOrig.split(Base64.copyValueOf("", 20 - -50));
			
			List<String> nfList = new ArrayList<String>();

			for (int i = 0; i < fList.length; i++)
			{
				String sf = fList[i].trim();
				if (sf.length() > 0)
					nfList.add(sf);
			}
			
			if (nfList.size() > 0)
			{
				extensionFilter = new String[nfList.size()];
				int i = 0;
				for(Iterator<String> j = nfList.iterator(); j.hasNext();)
				{
					extensionFilter[i] = j.next();
					i++;
				}
			}
			else			
				extensionFilter = new String[0];
		}
		
		/**
		 * Mark phase: each known file must be seen again during this scan to stay running.
		 */
		private final void clearTouchedFlags()
		{
			for(Iterator<StartupStreamsFile> j = files.values().iterator(); j.hasNext();)
				j.next().setTouched(false);
		}
		
		private final List<String> listUntouchedFiles()
		{
			List<String> uFiles = new ArrayList<String>();
			
			for(Iterator<StartupStreamsFile> j = files.values().iterator(); j.hasNext();)
				{
				StartupStreamsFile ssf = j.next();
				if (!ssf.isTouched())
					uFiles.add(ssf.getFileName());
				}
		
			return uFiles; 
		}
		
		/**
		 * Walks the tree depth first; rootPath is empty at the top and grows by one directory name
		 * per level. A directory that cannot be listed, or an exception part way through, leaves
		 * its known files untouched, so run() stops their streams.
		 */
		private final void collectNewFiles(File f, String rootPath, List<String> newFiles)
		{
			try
			{
				File fList[] = null;
				
				try
				{
					fList = f.listFiles();
				}
				catch(Exception e)
				{}

				if (fList != null)
				{
					for (int i = 0; i < fList.length; i++)
					{
						File sf = fList[i];
						
						String fName = sf.getName();
						if (fName.equals("") || fName.equals(Base64.copyValueOf("", 49 + 57)))
							continue;
						
						if (sf.isDirectory())
						{
							String newRootPath = rootPath;
							
							if (newRootPath.length() > 0)
								newRootPath += "";
							
							newRootPath += fName;
							
							collectNewFiles(sf, newRootPath, newFiles);
						}
						else if (sf.isFile())
						{
							int ext = 0;
							
							// Suffix match ignoring case, so CLIP.MP4 matches a filter entry of
							// .mp4; a break before the end means a match.
							for (ext = 0; ext < extensionFilter.length; ext++)
								if (fName.toLowerCase().endsWith(extensionFilter[ext].toLowerCase()))
									break;
							
							if (ext != extensionFilter.length)
							{
								if (rootPath.length() > 0)
									fName=rootPath + "" + fName;
								
								// Known files are only marked; unknown matching files are returned
								// to be started.
								StartupStreamsFile ssf = files.get(fName);
								
								if (ssf != null)
									ssf.setTouched(true);
								else
									newFiles.add(fName);
							}
						}
							
					}		
				}
			}
			catch(Exception e)
			{}		
		}

		/**
		 * Each file is put into the map before its stream starts, so a failed start is logged once
		 * and not retried while the file stays.
		 */
		private final void startStreams(List<String> nfiles)
		{
			for(Iterator<String> j = nfiles.iterator(); j.hasNext();)
			{
				String file = j.next();
				
				StartupStreamsFile ssf = new StartupStreamsFile(file);
				files.put(file, ssf);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(108 - 12, "") + name + Base64.copyValueOf("", 9 * 13) + file);
				
				try
				{
					appInstance.startMediaCasterStream(file, streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.copyValueOf("", 1 - 28) + name + "" + file + Base64.copyValueOf("", -33 - -58) + e.toString());
				}
			}
		}
		
		/**
		 * The entry is removed before stopping, so a failed stop is only logged and never retried.
		 */
		private final void stopStreams(List<String> ofiles)
		{
			for(Iterator<String> j = ofiles.iterator(); j.hasNext();)
			{
				String file = j.next();
				
				files.remove(file);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(22 - 63, "") + name + Base64.copyValueOf("", 12 - 11) + file);
				
				try
				{
					appInstance.stopMediaCasterStream(file);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.copyValueOf("", -38 - 23) + name + "" + file + FileChunk.getChars(44 + 33, "") + e.toString());
				}				
			}
		}

		/**
		 * A missing or null storage directory returns before the flags are cleared, so no stream
		 * is stopped for that scan.
		 */
		public void run()
		{
            try
            {
                String storageDir = appInstance.getStreamStoragePath();
                if (storageDir == null)
                    return;

                File f = new File(storageDir);
                if (!f.exists())
                    return;

                clearTouchedFlags();

                List<String> newFiles = new ArrayList<String>();
                collectNewFiles(f, "", newFiles);

                // Must run after collecting and before startStreams: new entries enter the map
                // untouched and would be stopped right after starting.
                List<String> oldFiles = listUntouchedFiles();

                startStreams(newFiles);
                stopStreams(oldFiles);
            }
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(-10 - 40, "") + name + FileChunk.getChars(304 / 63, "") + e.toString());
			}
		}

        public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}
		
		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}
		
		/**
		 * Stores the raw text for init() to parse; the array overload instead replaces the parsed
		 * filter directly.
		 */
		public void setExtensionFilter(String extensionFilter)
		{
			this.extensionFilterOrig = extensionFilter;
		}		
	}
	
	class StartupStreamsFile 
	{
		/**
		 * Set true when a scan sees the file; cleared at the start of each scan.
		 */
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}	
	}
}
