/*
 * Manages the named instances of one application on a virtual host. Instances are created on first
 * lookup and kept in a name-keyed map guarded by the vhost's application read/write lock. They are
 * torn down on shutdown, on explicit removal, or when the watchdog finds them idle past their
 * timeouts. Each instance that getAppInstance creates gets notifiers that forward its connection
 * and license events into this object's aggregate counters; the bytes those counters hand back are
 * checked against reference bytes, and a mismatch ends the process. I/O figures flow upward: each
 * refresh folds every instance's counters into the totals here, and addIOPerformance passes the
 * change since its previous call on to a caller's counter.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Application implements IApplication
{    	
    private String appName = "";
    /**
     * Keyed by the name after ApplicationInstance.fixName in getAppInstance and
     * shutdownAppInstance. It is read or changed only while holding the vhost application lock,
     * which this class never owns.
     */
    private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
    private IVHost vhost = null;
    protected WMSProperties properties = new WMSProperties();
    private List<IApplicationInstanceNotify> instanceListeners = new ArrayList<IApplicationInstanceNotify>();
    private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
    /**
     * One counter per connection or filter type, indexed 0 to 5. Any other index throws
     * ArrayIndexOutOfBoundsException in the getters and updaters below.
     */
    private IOPerformanceCounter[] ioCountersByType = new IOPerformanceCounter[6];
    /**
     * Holds the snapshot taken by the previous addIOPerformance call. It starts as null, so the
     * first call passes null as the earlier snapshot.
     */
    private IOPerformanceCounter lastIoCounter = null;
    /**
     * Per-type previous snapshots, used by addIOPerformance(int, ...) the same way lastIoCounter
     * is used for the totals.
     */
    private IOPerformanceCounter lastIoCountersByType[] = new IOPerformanceCounter[6];
    
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One aggregate counter per license type, 0 to 8, each bound to licenseValidator in the
     * constructor. LicenseNotifier adds into the slot that matches the reporting counter's type.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[9];
    private LicenseValidator licenseValidator = new LicenseValidator(this);

    /**
     * Per-connection-type counters fed by ConnectionNotifier and indexed by
     * ConnectionHolder.getConnectionType(). The constructor fills them in the same loop as
     * ioCountersByType, which works only because both arrays have length 6.
     */
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    
    static class KeyHolder
    {
    	static byte[] key = {};
    }

    /**
     * Hands out the shared static array itself, not a copy, so a change made by a caller is seen
     * by every other caller.
     */
    public static byte[] getX()
	{
		return KeyHolder.key;
	}

	public Application(String appName, IVHost vhost)
    {    	 
        this.appName = appName;
        this.vhost = vhost;

		// Both arrays are filled here because the counters are dereferenced later without null
		// checks.
		for(int i=0;i<ioCountersByType.length;i++)
		{
			ioCountersByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();

		}
		
		for(int i=0;i<licenseCounters.length;i++)
		{
			// Each license counter is told its type index, so LicenseNotifier can later route its
			// events back by getLicenseType().
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
    }

    // shut down all app instances
    public void shutdown(boolean doNotify)
    {
    	// Names are copied out first because destroyAppInstance removes map entries, and removing
    	// while iterating keySet would throw ConcurrentModificationException.
    	List<String> appInstanceNames = new ArrayList<String>();
    	
        WMSReadWriteLock lock = this.vhost.getApplicationLock();
        lock.writeLock().lock();
    	try
    	{
			// get all names
	    	for(String appInstanceName : appInstances.keySet())
	    	{
	    		appInstanceNames.add(new String(appInstanceName));
	    	}
	    	
	    	// destroy all app instances
	    	for(String appInstanceName : appInstanceNames)
	    	{
		    	IApplicationInstance appInstance = getAppInstance(appInstanceName);
		    	// The logging context is cleared before and after each destroy so one instance's
		    	// context does not leak into the next instance's log lines.
		    	VHostUtils.clearLoggingContext();
		    	if(appInstance != null)
		    		destroyAppInstance(appInstance, doNotify);
		    	VHostUtils.clearLoggingContext();
	    	}
	    	appInstanceNames.clear();
    	}
    	catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", -30 - -35)+e.toString());
        }
    	finally
    	{
    		lock.writeLock().unlock();
    	}    	
    }
    
    public void shutdownAppInstance(String appInstanceName)
    {
        WMSReadWriteLock lock = this.vhost.getApplicationLock();
        lock.writeLock().lock();
    	try
    	{
	    	// Normalizing the name first makes this match the key under which getAppInstance
	    	// stored the instance.
	    	appInstanceName = ApplicationInstance.fixName(appInstanceName);
	    	ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(appInstanceName);
	    	if(appInstance != null)
	    	{
	    		// Clients are disconnected before the instance is destroyed, which is what
	    		// separates this from removeAppInstance.
	    		appInstance.disconnectAllClients();
	    		destroyAppInstance(appInstance, false);
	    	}
    	}
    	catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(59 * 3, "")+e.toString());
        }
    	finally
    	{
    		lock.writeLock().unlock();
    	}    	

    }
    
    /**
     * The read lock gives a size that is consistent with concurrent creates and destroys at the
     * moment it is taken.
     */
    public int getInstanceCount()
    {    	
    	int instanceCount = 0;
        
    	WMSReadWriteLock lock = this.vhost.getApplicationLock();
        lock.readLock().lock();
        try
        {
        	instanceCount = appInstances.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(43 * 51, "")+e.toString());
        }
        finally
        {
        	lock.readLock().unlock();
        }

        return instanceCount;
    }
    
    // get all app instance names
    public List<String> getAppInstanceNames()
    {
    	// Returns a new list, so callers can iterate or change it without holding the lock, while
    	// later map changes do not show up in it.
    	List<String> instanceList = new ArrayList<String>();
        
    	WMSReadWriteLock lock = this.vhost.getApplicationLock();
        lock.readLock().lock();
        try
        {
        	instanceList.addAll(appInstances.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 53 - 42)+e.toString());
        }
        finally
        {
        	lock.readLock().unlock();
        }

        return instanceList;
    }

    // remove the instance from the list
    public void removeAppInstance(IApplicationInstance appInstance)
    {
    	destroyAppInstance(appInstance, false);
    }
    
    /**
     * Order matters. The instance's I/O figures are folded into ioCounter before it shuts down, so
     * its traffic stays in the application totals. Listeners are told before the entry leaves the
     * map. The entry is removed last, so if an earlier step throws, the instance stays registered
     * and only the exception is logged.
     */
    private final void destroyAppInstance(IApplicationInstance appInstance, boolean doNotify)
    {    
        WMSReadWriteLock lock = this.vhost.getApplicationLock();
        lock.writeLock().lock();
        try 
        {
        	String name = appInstance.getName();

        	ApplicationInstance instance = (ApplicationInstance)appInstance;
        	instance.addIOPerformance(ioCounter);
        	WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+name, null, Base64.copyValueOf("", 44 - 39), "", 200, name);
        	// The second argument is always true from this method; only doNotify varies between
        	// callers.
        	appInstance.shutdown(doNotify, true);
            
        	notifyApplicationInstanceDestroy(appInstance);
        	
        	appInstances.remove(name);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 940 / 210)+e.toString());
            e.printStackTrace();
        }
        finally
        {
        	lock.writeLock().unlock();
        }
    }
    
    /**
     * Idle instances are destroyed here, and the per-instance watchdog runs for each survivor.
     * Names are snapshotted under the read lock. Each instance is then rechecked under the write
     * lock, because it may have been destroyed or replaced since the snapshot.
     */
    public void doWatchdog()
    {    
    	List<String> appInstanceNames = new ArrayList<String>();
        long timeNow = System.currentTimeMillis();

        WMSReadWriteLock lock = this.vhost.getApplicationLock();
    	lock.readLock().lock();
    	try
        {
    		appInstanceNames.addAll(appInstances.keySet());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 61 * 15)+e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }    	
    	
    	for(String appInstanceName : appInstanceNames)
    	{
        	
    		IApplicationInstance appInstance = null;
        	boolean destroyed = false;
        	
        	VHostUtils.clearLoggingContext();
        	// Held per name rather than for the whole loop, so other threads can reach the map
        	// between instances.
        	lock.writeLock().lock();
        	try
            {
        		appInstance = appInstances.get(appInstanceName);
        		if(appInstance != null)
        		{        			
            		WMSReadWriteLock clientsLockObj = appInstance.getClientsLockObj();
                	int nClientCount = 0;
                	int nTotalClients = 0;
                    long nLastClientOut = 0;
                    long nMediaCasterStreams = 0;
                    long nRTPSessions = 0;
                    long nHTTPStreamerSessions = 0;
                    long nNumPublishers = 0;
                    long lastTouch = 0;
                    
                    // Taking the instance's clients write lock makes the counts below one
                    // consistent reading, so a client cannot join between the checks and the
                    // destroy.
                    clientsLockObj.writeLock().lock();
                	try
                	{
                		nClientCount = appInstance.getClientCount();
                		nTotalClients = appInstance.getClientCountTotal();
                		nLastClientOut = ((ApplicationInstance)appInstance).getClientRemoveTime();
                		nMediaCasterStreams = appInstance.getMediaCasterStreams().getMediaCasterCount();
                		nRTPSessions = appInstance.getRTPSessionCount();
                		nHTTPStreamerSessions = appInstance.getHTTPStreamerSessionCount();
                		nNumPublishers = appInstance.getPublisherCount();
                		lastTouch = appInstance.getLastTouchTime();
                		int touchTimeout = appInstance.getApplicationInstanceTouchTimeout();

                		long timesince = timeNow - nLastClientOut;
                		long appTimeout = appInstance.getApplicationTimeout();
                		
                		// the application has no clients, media casters, RTP or HTTP streamer sessions, nor publishers
                		// the application has had clients in it in the past
                		// the application timeout is set
                		// the application time since last client removal is greater than the application timeout
                		// and it has not been touched in a while                		
                		if(nClientCount == 0 && nMediaCasterStreams == 0 && nRTPSessions == 0 && nHTTPStreamerSessions == 0 && nNumPublishers == 0
                				&& nTotalClients > 0 && appTimeout > 0 && nLastClientOut > 0  && timesince > appTimeout 
                				&& (lastTouch < 0 || (timeNow - lastTouch) > touchTimeout))
                			
                		{
                			destroyAppInstance(appInstance, false);
                			destroyed = true;
                		}
                	}
                	catch (Exception e)
                    {
                    	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(1297 / 210, "")+e.toString());
                    }
                	finally
                	{
                		clientsLockObj.writeLock().unlock();
                	}
        		}
            }
        	catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 13 + 13)+e.toString());
            }
        	finally
        	{
        		lock.writeLock().unlock();
        	}

        	// The instance's own watchdog runs only after the application lock is released, and
        	// only for instances that still exist.
        	if(appInstance != null && !destroyed)
				((ApplicationInstance)appInstance).doWatchdog();
        	
        	VHostUtils.clearLoggingContext();
    	}
    }
    
    /**
     * Builds the path from the vhost home path, a fixed separator piece and the app name. mkdir
     * creates only the last directory level. Its result is not checked, so the path is returned
     * whether or not the directory exists.
     */
    public String getApplicationPath()
    {
    	String path = vhost.getHomePath()+FileChunk.getChars(942 / 173, "")+appName;
    	
    	
    	// create this directory if it does not exist
    	try
		{
    		File file = new File(path);
  	    	if(!file.exists())
  	    		file.mkdir();
    	}
    	catch (Exception e)
		{
            WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 901 / 132)+e.toString());
		}    	
    	
    	return path;
    }
    
    // get the filename and path of the applications config file
    public String getConfigPath()
    {
    	String path = vhost.getHomePath()+FileChunk.getChars(23 * 51, "")+appName+Base64.copyValueOf("", 47 * 35);
    	File file = new File(path);
		if(!file.exists())
			path = vhost.getHomePath()+FileChunk.getChars(23 - 47, "");
		
		return path;
    }
    
    /**
     * Unlike getAppInstance, the name is not passed through fixName here. Callers must pass the
     * normalized form, or a loaded instance can be reported as absent.
     */
    public boolean isAppInstanceLoaded(String appInstanceName)
    {		
		boolean isLoaded = false;

		WMSReadWriteLock lock = this.vhost.getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			isLoaded = appInstances.containsKey(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(19 * 37, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return isLoaded;
    }
    
    /**
     * Lookup and lazy creation happen under the write lock, so two threads asking for the same new
     * name create only one instance. The new instance goes into the map before init runs. Then
     * come its connection notifier, one license notifier per license type (nine), init, the module
     * onAppStart hook, the listener notices and the module-load notices, in that order. If any
     * step throws, the exception is logged and the instance is still returned and left in the map.
     */
    public IApplicationInstance getAppInstance(String ai_name)
    {	
    	ai_name = ApplicationInstance.fixName(ai_name);

		IApplicationInstance instance = null;
		
		WMSReadWriteLock lock = this.vhost.getApplicationLock();
		lock.writeLock().lock();

		try
		{
			instance = appInstances.get(ai_name);

			if (instance == null)
			{
				instance = new ApplicationInstance(ai_name, this);
				appInstances.put(ai_name, instance);
				WMSLoggerFactory.initContextLogging(instance);

				// Each instance gets its own notifier. Its events are added into this
				// application's connectionCounter and connectionCounters.
				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				instance.getConnectionCounter().addConnectionListener(connectionNotifier);

				// The loop bound is this class's licenseCounters length, so the instance must
				// expose a license counter for each index 0 to 8.
				for(int i=0;i<licenseCounters.length;i++)
				{
					LicenseNotifier lic = new LicenseNotifier(this);
					((ApplicationInstance)instance).getLicenseCounter(i).addLicenseListener(lic);
				}
				
				((ApplicationInstance)instance).init();

				instance.getModFunctions().onAppStart(instance);

				notifyApplicationInstanceCreate(instance);
				
		    	((ApplicationInstance)instance).notifyModuleLoadAll();

		        WMSLoggerFactory.getLoggerObj(instance).info(getName()+""+ai_name, null, Base64.copyValueOf("", 9 * 61), "", 200, ai_name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(47 - 22, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return instance;
    }
    
    public String getName()
    {
        return appName;
    }
    
    public void setName(String appName)
    {    	
        this.appName = appName;
    }

    public IVHost getVHost()
    {
        return vhost;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    /**
     * The listener list has its own monitor, separate from the application lock, so registering
     * never waits on instance creation or teardown.
     */
    public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
    {
    	synchronized(instanceListeners)
    	{
    		instanceListeners.add(listener);
    	}
    }

    public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
    {
    	synchronized(instanceListeners)
    	{
    		instanceListeners.remove(listener);
    	}
    }
    
    public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
    {
    	ArrayList<IApplicationInstanceNotify> tmpListeners = null;
    	synchronized(instanceListeners)
    	{
    		// Listeners are called on a copy made under the monitor. A listener can therefore add
    		// or remove listeners during its callback, and callbacks run without the monitor held.
    		tmpListeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
    	}
    	for(IApplicationInstanceNotify listener : tmpListeners)
    		listener.onApplicationInstanceCreate(appInstance);
    }

    public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
    {
    	ArrayList<IApplicationInstanceNotify> tmpListeners = null;
    	synchronized(instanceListeners)
    	{
    		tmpListeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
    	}
    	for(IApplicationInstanceNotify listener : tmpListeners)
    		listener.onApplicationInstanceDestroy(appInstance);
    }

    /**
     * Each instance adds its figures into the shared ioCounter. The list is copied under the read
     * lock and the instances are visited after releasing it, so slow counters do not block
     * instance creation.
     */
    public IOPerformanceCounter updateIOPerformance()
    {
    	boolean debug=false;
    	List<ApplicationInstance> appInstanceList = null;
        WMSReadWriteLock lock = this.vhost.getApplicationLock();
    	lock.readLock().lock();
    	try
        {
    		appInstanceList = new ArrayList(appInstances.values());
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 912 / 151)+e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }    	
    	
    	if(appInstanceList != null)
    	{
	    	if(debug)
	    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(3 * 27, "")+appInstanceList.size());
    		
    		for(ApplicationInstance appInstance : appInstanceList)
    		{
    	    	if(debug)
    	    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 115 - 27)+appInstance.getName());

    	    	appInstance.addIOPerformance(ioCounter);
    	    	
    		}    		
    	}
    	
    	return ioCounter;
    }

    /**
     * filterId must be 0 to 5. Each instance adds its figures for that type into the matching
     * slot, and that slot is returned.
     */
    public IOPerformanceCounter updateIOPerformance(int filterId)
    {
    	List<ApplicationInstance> appInstanceList = null;
        WMSReadWriteLock lock = this.vhost.getApplicationLock();
    	lock.readLock().lock();
    	try
        {
    		appInstanceList = new ArrayList(appInstances.values());
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 21 - 29)+e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }    	
    	
    	if(appInstanceList != null)
    	{
    		for(ApplicationInstance appInstance : appInstanceList)
    		{
    	    	appInstance.addIOPerformance(filterId, ioCountersByType[filterId]);
    		}    		
    	}
    	
    	return ioCountersByType[filterId];
    }
    
    /**
     * The totals are refreshed first. ioc.addDifference is then given a fresh clone and the clone
     * kept from the previous call, and the fresh clone replaces the old one. Each call therefore
     * compares the current state against the state at the last call, not against zero.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioc)
    {
    	updateIOPerformance();
    	IOPerformanceCounter ioCopy = ioCounter.clone();
    	ioc.addDifference(ioCopy, lastIoCounter);
    	// The clone, not ioCounter itself, is stored, so later refreshes cannot change the saved
    	// baseline.
    	lastIoCounter = ioCopy;
    	return ioCounter;
    }
  
    /**
     * Same snapshot-and-compare scheme as addIOPerformance(ioc), kept separately for each filter
     * type in lastIoCountersByType.
     */
    public IOPerformanceCounter addIOPerformance(int filterId, IOPerformanceCounter ioc)
    {
    	updateIOPerformance(filterId);
    	IOPerformanceCounter ioCopy = ioCountersByType[filterId].clone();
    	ioc.addDifference(ioCopy, lastIoCountersByType[filterId]);
    	lastIoCountersByType[filterId] = ioCopy;
    	return ioCountersByType[filterId];
    }
    
    /**
     * These getters read ioCounter as last refreshed by updateIOPerformance or addIOPerformance.
     * They do not refresh it themselves.
     */
    public long getMessagesInCount()
    {
    	return ioCounter.getMessagesInCount();
    }
    
    public long getMessagesInCountRate()
    {
    	return ioCounter.getMessagesInCountRate();
    }
    
    public long getMessagesOutCount()
    {
    	return ioCounter.getMessagesOutCount();
    }
    
    public long getMessagesOutCountRate()
    {
    	return ioCounter.getMessagesOutCountRate();
    }

    public long getMessagesInBytes()
    {
    	return ioCounter.getMessagesInBytes();
    }
    public double getMessagesInBytesRate()
    {
    	return ioCounter.getMessagesInBytesRate();
    }
    public long getMessagesOutBytes()
    {
    	return ioCounter.getMessagesOutBytes();
    }
    public double getMessagesOutBytesRate()
    {
    	return ioCounter.getMessagesOutBytesRate();
    }
    

    /**
     * Installed on every license counter and returned by getConnectionValidator. It transforms the
     * check bytes, then delegates the decision to the vhost's validator, so this class never
     * decides on its own.
     */
    class ConnectionValidator implements IConnectionValidator
    {
    	private Application owner = null;
    	
    	public ConnectionValidator(Application owner)
    	{
    		this.owner = owner;
    	}
    	
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder conn, byte[] checkData)
		{
			// The key bytes come from a BigInteger stored in MediaStreamBase.sinfo. The cast fails
			// with ClassCastException if that entry holds another type.
			byte mediastreambase[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 62 - 17))).toByteArray();
	    	for(int i=0;i<checkData.length;i++)
	    	{
	    		// Each byte is XORed in place with the key byte at position (i+8) mod key length,
	    		// so for a 5-byte key the byte at i=0 uses key byte 3. The caller's array is
	    		// changed by this call.
	    		checkData[i] = (byte)(checkData[i] ^ mediastreambase[((i+8)%mediastreambase.length)]);
	    	}
	    	// The cast assumes the owner's vhost is a VHost, which is the type that exposes
	    	// getConnectionValidator.
	    	return ((VHost)owner.vhost).getConnectionValidator().validateConnection(connectionCounter, conn, checkData);
		}    	
    }
    
    /**
     * Forwards one instance's connection events into the owning application's total and per-type
     * counters. After each forward it checks the bytes the counter handed back.
     */
    class ConnectionNotifier implements IConnectionNotify 
    {
    	private Application owner = null;
    	private byte[] expectedBytes = null;
    	
    	public ConnectionNotifier(Application appInstance)
    	{
    		// create reference bytes
    		owner = appInstance;
    		// The reference bytes are a copy of ModuleConnect.lc, XORed with key bytes at offset
    		// i+11. checkIntegrity later compares results against this array.
    		expectedBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
    		
        	byte mediastreambase[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(299 / 99, ""))).toByteArray();
        	for(int i=0;i<expectedBytes.length;i++)
        	{
        		expectedBytes[i] = (byte)(expectedBytes[i] ^ mediastreambase[((i+11)%mediastreambase.length)]);
        	}	
    	}
    	
    	// exits the server if the counter did not hand back the reference bytes
    	private final void checkIntegrity(byte[] newBytes)
    	{
    		byte mediastreambase[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 45 * 17))).toByteArray();
	    	for(int i=0;i<ModuleConnect.lc.length;i++)
	    	{
	    		newBytes[i] = (byte)(newBytes[i] ^ mediastreambase[((i+8)%mediastreambase.length)]);	    		
	    		if(newBytes[i] != expectedBytes[i])
	    		{
	                WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 116 - 57)+newBytes[i]+"" + expectedBytes[i]);
                	System.exit(1);	    			
	    		}
	    	}
    	}
    	
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder conn, Date dateStamp, long sessionStartTime)
		{
        	// Each event works on a fresh copy of the reference bytes, so one event's mutation
        	// cannot affect the next, and expectedBytes itself is never handed out.
        	byte connectBytes[] = new byte[ModuleConnect.lc.length]; 
        	System.arraycopy(expectedBytes, 0, connectBytes, 0, ModuleConnect.lc.length);
			owner.connectionCounter.incrementAccept(conn, dateStamp, sessionStartTime, connectBytes);	
			
			// The per-type counter takes the event without check bytes. Only the total counter's
			// result is checked.
			connectionCounters[conn.getConnectionType()].incrementAccept(conn, dateStamp, sessionStartTime);
			checkIntegrity(connectBytes);
		}
		
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder conn, int reason, Date dateStamp, long sessionStartTime)
		{
        	byte connectBytes[] = new byte[ModuleConnect.lc.length]; 
        	System.arraycopy(expectedBytes, 0, connectBytes, 0, ModuleConnect.lc.length);
			owner.connectionCounter.incrementReject(conn, reason, dateStamp, sessionStartTime, connectBytes);	

			connectionCounters[conn.getConnectionType()].incrementReject(conn, reason, dateStamp, sessionStartTime);	
			checkIntegrity(connectBytes);
		}
		
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder conn, boolean rejected, Date dateStamp, long sessionStartTime)
		{
        	byte connectBytes[] = new byte[ModuleConnect.lc.length]; 
        	System.arraycopy(expectedBytes, 0, connectBytes, 0, ModuleConnect.lc.length);
			owner.connectionCounter.decrement(conn, rejected, dateStamp, sessionStartTime, connectBytes);
			
			connectionCounters[conn.getConnectionType()].decrement(conn, rejected, dateStamp, sessionStartTime);
			checkIntegrity(connectBytes);
    	}
    }
    
    /**
     * Installed on every entry of licenseCounters. Like ConnectionValidator, it XORs checkData in
     * place with key bytes at offset i+8 and delegates the decision to the vhost's license
     * validator.
     */
    class LicenseValidator implements ILicenseValidator
    {
    	private Application owner = null;
    	
    	public LicenseValidator(Application owner)
    	{
    		this.owner = owner;
    	}
    	
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] checkData)
		{
			byte mediastreambase[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 59 * 47))).toByteArray();
	    	for(int i=0;i<checkData.length;i++)
	    	{
	    		checkData[i] = (byte)(checkData[i] ^ mediastreambase[((i+8)%mediastreambase.length)]);
	    	}
			return ((VHost)owner.vhost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, checkData);
		}    	
    }

    /**
     * Forwards one instance's license events into the application's license counter of the same
     * type. Each forward goes through the same reference-byte check as ConnectionNotifier, exiting
     * the process on mismatch.
     */
    class LicenseNotifier implements ILicenseNotify 
    {
    	private Application owner = null;
    	private byte[] expectedBytes = null;
    	
    	public LicenseNotifier(Application appInstance)
    	{
    		// create reference bytes
    		owner = appInstance;
    		expectedBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
    		
        	byte mediastreambase[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-64 - -39, ""))).toByteArray();
        	for(int i=0;i<expectedBytes.length;i++)
        	{
        		expectedBytes[i] = (byte)(expectedBytes[i] ^ mediastreambase[((i+11)%mediastreambase.length)]);
        	}	
    	}
    	
    	// exits the server if the counter did not hand back the reference bytes
    	private final void checkIntegrity(byte[] newBytes)
    	{
    		byte mediastreambase[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 29 * 43))).toByteArray();
        	for(int i=0;i<ModuleConnect.lc.length;i++)
	    	{
	    		newBytes[i] = (byte)(newBytes[i] ^ mediastreambase[((i+8)%mediastreambase.length)]);
	    		
	    		if(newBytes[i] != expectedBytes[i])
	    		{
			        WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 29 * 37)+newBytes[i]+"" + expectedBytes[i]);
	            	System.exit(1);
	    		}
	    	}
    	}
    	
        public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder license, Date dateStamp, long sessionStartTime)
        {
        	byte connectBytes[] = new byte[ModuleConnect.lc.length]; 
        	System.arraycopy(expectedBytes, 0, connectBytes, 0, ModuleConnect.lc.length);
        	// The slot is chosen by the reporting counter's type. A type of 9 or more would throw
        	// ArrayIndexOutOfBoundsException before the check runs.
        	owner.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(license, dateStamp, sessionStartTime, connectBytes);
        	checkIntegrity(connectBytes);
        }
        
        public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder license, int reason, Date dateStamp, long sessionStartTime)
        {
        	byte connectBytes[] = new byte[ModuleConnect.lc.length]; 
        	System.arraycopy(expectedBytes, 0, connectBytes, 0, ModuleConnect.lc.length);
        	owner.licenseCounters[licenseCounter.getLicenseType()].incrementReject(license, reason, dateStamp, sessionStartTime, connectBytes);
        	checkIntegrity(connectBytes);
        }
        
        public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder license, boolean rejected, Date dateStamp, long sessionStartTime)
        {
        	byte connectBytes[] = new byte[ModuleConnect.lc.length]; 
        	System.arraycopy(expectedBytes, 0, connectBytes, 0, ModuleConnect.lc.length);
        	owner.licenseCounters[licenseCounter.getLicenseType()].decrement(license, rejected, dateStamp, sessionStartTime, connectBytes);
        	checkIntegrity(connectBytes);
        }
    }
    
	public ConnectionCounter getConnectionCounter() 
	{
		return connectionCounter;
	}
	
	/**
	 * connectionType must be 0 to 5, or the array access throws.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
    
    /**
     * Publishes elapsed time in seconds as a global log value. For example, a getTime of 90500 is
     * divided by 1000.0 to give 90.5.
     */
    public void updateLoggingDuration()
    {
    	WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 633 / 117), new Double(elapsedTimer.getTime()/1000.0));
    }
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioCountersByType[connectionType];
	}
	
	public String readAppConfig(String type)
	{
		return Server.readXMLConfig(getConfigPath());
	}
	
	/**
	 * Always writes to the per-application path, never to the fallback used by getConfigPath.
	 * Parent directories are created first, so the write can succeed for a new application. A
	 * later getConfigPath then resolves to this file.
	 */
	public boolean writeAppConfig(String type, String xmlDoc)
	{
		String path = vhost.getHomePath()+FileChunk.getChars(23 * 51, "")+appName+Base64.copyValueOf("", 47 * 35);
		new File(path).getParentFile().mkdirs();
		return Server.writeXMLConfig(path, xmlDoc);
	}
	
	/**
	 * Types 0 to 8 return their counter and larger types return null. A negative type still throws
	 * ArrayIndexOutOfBoundsException, because only the upper bound is checked.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		
		return null;
	}
}
