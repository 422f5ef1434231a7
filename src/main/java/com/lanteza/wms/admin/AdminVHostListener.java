/*
 * Tracks the lifecycle of each vhost for the admin interface. On creation it attaches an
 * idle-worker listener. On init it registers the vhost and its watchdog thread, scheduler, pools,
 * counters, properties and stream definitions with the Apache Commons Modeler registry, then
 * attaches application and acceptor listeners. When shutdown completes it unregisters names and
 * detaches the three per-vhost listeners, which are kept in maps keyed by the vhost. The enabled
 * flag gates only the registry calls; listeners are attached and detached whether or not it is
 * set.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
    private AdminAgent agent = null; 
    /**
     * Raw maps from a vhost to the listener attached to it. Each is read and written only inside
     * synchronized(this), and values are cast back on removal, so only the matching listener type
     * may be stored.
     */
    private Map applicationListeners = new HashMap();
    private Map acceptorListeners = new HashMap();
    private Map idleWorkerListeners = new HashMap();
    private boolean enabled = true;

    public AdminVHostListener(AdminAgent agent)
    {
        this.agent = agent;

		@SuppressWarnings("unchecked")
		List<String> objList = Server.getInstance().getAdminInterfaceObjectList();
		// contains is an exact match against the lowercased lookup value, so the list entry must
		// be stored in that case.
		if(!objList.contains(Base64.copyValueOf("",33-(-41)).toLowerCase()))
			enabled = false;
    }
    
    /**
     * Every component name for a vhost starts with this prefix and the vhost name; onVHostInit and
     * onVHostShutdownComplete both compute this base and append a suffix for each component.
     */
    private final String createVHostName(IVHost vhost)
    {
    	return FileChunk.getChars((29*43),"") + 
    	vhost.getName();
    }
    
	/**
	 * Runs whatever the enabled flag says: the idle worker listener is attached even when
	 * registration is off, and that listener makes its own enabled check. It is stored in the map
	 * before being added to the vhost, so shutdown can find it.
	 */
	public void onVHostCreate(IVHost vhost) {
	    try
	    {
	        synchronized(this)
	        {
	        	//- IdleWorker Listener 
	        	AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
	        	idleWorkerListeners.put(vhost, idleWorkerListener);
	        	vhost.addIdleWorkerListener(idleWorkerListener);
	        }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.getChars((51*25),"") + e.toString());
	    }
	}

    /**
     * Registration runs first; if any registerComponent call throws, the catch skips everything
     * after it, including attaching the application and acceptor listeners, so one failure leaves
     * this vhost without them.
     */
    public void onVHostInit(IVHost vhost)
    {
        try
        {
        	
        	if(enabled)
        	{
	        	String vhostName = createVHostName(vhost);
	        	
	        	Registry.getRegistry(null, null).registerComponent(vhost, vhostName + FileChunk.getChars((25*23),""), vhost.getClass().getName());
	        	// The cast to VHost requires that concrete class; any other IVHost raises
	        	// ClassCastException, which the outer handler catches and logs.
	        	Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), vhostName + Base64.copyValueOf("",13*11), ((VHost)vhost).getWatchDogThread().getClass().getName());
	        	
	        	Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), vhostName + FileChunk.getChars((59*45),""), vhost.getIOScheduler().getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), vhostName + FileChunk.getChars((854/191),""), vhost.getHandlerThreadPool().getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), vhostName + Base64.copyValueOf("",22-(-51)), vhost.getTransportThreadPool().getClass().getName());
	        
	          	// The aggregate I/O counter is registered first, then the indexed ones in the
	          	// order 0, 1, 2, 4, 3, each under its own suffix.
	          	Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), vhostName + FileChunk.getChars((1+64),""), vhost.getIoPerformanceCounter().getClass().getName());
	          	
	          	Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), vhostName + FileChunk.getChars((120+81),""), vhost.getIoPerformanceCounter(0).getClass().getName());
	          	Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), vhostName + Base64.copyValueOf("",3*37), vhost.getIoPerformanceCounter(1).getClass().getName());
	        
	          	Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), vhostName + Base64.copyValueOf("",39-(-56)), vhost.getIoPerformanceCounter(2).getClass().getName());
	          	Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), vhostName + FileChunk.getChars((21*19),""), vhost.getIoPerformanceCounter(4).getClass().getName());
	          	Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), vhostName + FileChunk.getChars((838/210),""), vhost.getIoPerformanceCounter(3).getClass().getName());
	          	
	          	Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), vhostName + Base64.copyValueOf("",-4-(-42)), vhost.getProperties().getClass().getName());
	        
	        	// Connection counters follow the same pattern as the I/O counters: the aggregate
	        	// first, then indices 0, 1, 2, 4 and 3.
	        	Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), vhostName + Base64.copyValueOf("",101-7), vhost.getConnectionCounter().getClass().getName());
		        
	        	Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), vhostName + Base64.copyValueOf("",15-3), vhost.getConnectionCounter(0).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), vhostName + Base64.copyValueOf("",926/162), vhost.getConnectionCounter(1).getClass().getName());
		        
	        	Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), vhostName + FileChunk.getChars((1308/218),""), vhost.getConnectionCounter(2).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), vhostName + FileChunk.getChars((621/134),""), vhost.getConnectionCounter(4).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), vhostName + FileChunk.getChars((846/235),""), vhost.getConnectionCounter(3).getClass().getName());
	        	
	        	// A vhost without stream types skips this loop; otherwise each named type adds two
	        	// components, its StreamItem and that item's properties, each named from the vhost
	        	// base, a segment, the type name and a suffix.
	        	StreamList streamTypes = vhost.getStreamTypes();
	        	if(streamTypes != null)
	        	{
	        		@SuppressWarnings("unchecked")
	        		List<String> lstStreamTypes = streamTypes.getStreamTypeNames();
	            	for(String streamType : lstStreamTypes)
	            	{
	            		StreamItem streamDef = streamTypes.getStreamDef(streamType);
	            		Registry.getRegistry(null, null).registerComponent(streamDef, 
	            				vhostName + 
	            				Base64.copyValueOf("",49*7)+
	            				streamType + 
	            				Base64.copyValueOf("",-56-56), streamDef.getClass().getName());
	
	            		Registry.getRegistry(null, null).registerComponent(streamDef.getProperties(), 
	            				vhostName + 
	            				FileChunk.getChars((3*9),"") +
	            				streamType+
	            				Base64.copyValueOf("",43*3), streamDef.getProperties().getClass().getName());
	            	}
	        	}
        	}
        	
	       	// Application and acceptor listeners are created here, after registration, not in
	       	// onVHostCreate like the idle worker listener; each is put in its map before being
	       	// attached.
	       	synchronized(this)
	       	{
	        	//- applicaton Listener -----------------------------------------------------
	        	AdminApplicationListener appListener = new AdminApplicationListener(agent, vhost);
	        	applicationListeners.put(vhost, appListener);
	        	vhost.addApplicationListener(appListener);
	
	        	//- accetor Listener -----------------------------------------------------
	        	AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
	        	acceptorListeners.put(vhost, acceptorListener);
	        	vhost.addAcceptorListener(acceptorListener);
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.copyValueOf("",75-24)+e.toString());
        }
    }

    public void onVHostShutdownStart(IVHost vhost)
    {
    }

    public void onVHostShutdownComplete(IVHost vhost)
    {
        try
        {
        	// Unregistration is gated by the same enabled flag as registration, so a disabled
        	// listener touches no registry entries but still detaches its listeners below.
        	if(enabled)
        	{
		       	String vhostName = createVHostName(vhost);
		        
		       	// Each call removes one name. The suffixes here are looked up apart from those
		       	// used in onVHostInit, so any change to a registered name must be made in both
		       	// methods.
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.copyValueOf("",6+99));
		       
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName+FileChunk.getChars(((-54)-(-25)),""));
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName+FileChunk.getChars((-10-(-15)),""));
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName+FileChunk.getChars((76+96),""));
		       
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.copyValueOf("",85-74));
		       
	         	Registry.getRegistry(null, null).unregisterComponent(vhostName + FileChunk.getChars((80+124),""));
	        
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + FileChunk.getChars((55-(-35)),""));
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + FileChunk.getChars((13-(42)),""));
	        
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.copyValueOf("",1438/246));
		       
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + FileChunk.getChars((917/160),""));
		       
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.copyValueOf("",816/166));
		       
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.copyValueOf("",244/72));
		        
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + FileChunk.getChars((474/77),""));
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.copyValueOf("",149/32));
		        
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + FileChunk.getChars((46-(-14)),""));
		        
		      	Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.copyValueOf("",751/119));
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.copyValueOf("",11+108));
		       	Registry.getRegistry(null, null).unregisterComponent(vhostName + FileChunk.getChars((110+43),""));
			        
		       	// Stream type names are read again from the vhost at shutdown, so only types still
		       	// listed now are unregistered; two names are removed per type, as two components
		       	// per type were registered in onVHostInit.
		       	StreamList streamTypes = vhost.getStreamTypes();
		       	if(streamTypes != null)
		       	{
		       		@SuppressWarnings("unchecked")
		       		List<String> lstStreamTypes = streamTypes.getStreamTypeNames();
		           	for(String streamType : lstStreamTypes)
		           	{
		           		Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.copyValueOf("",17+71) + streamType + Base64.copyValueOf("",96+116));
		           		Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.copyValueOf("",97+79) + streamType + Base64.copyValueOf("",-8-14));
		           	}
		       	}
        	}
        	
           	//- unregister the listeners from the vhost
        	AdminApplicationListener appListener = null;
           	AdminAcceptorListener acceptorListener = null;
           	AdminVHostIdleWorkerListener workerListener = null;
           	
           	// Entries are removed under the lock, but the vhost remove calls run outside it, so
           	// the lock is held only for map access.
           	synchronized(this)
           	{
            	appListener = (AdminApplicationListener)applicationListeners.remove(vhost);
            	acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
            	workerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
           	}
           	
           	// A null result means no listener was stored for this vhost, for example when
           	// onVHostInit failed before attaching; the removal is then skipped.
           	if(appListener != null)
           		vhost.removeApplicationListener(appListener);
            	
         	if(acceptorListener != null)
           		vhost.removeAcceptorListener(acceptorListener);
         	
         	if(workerListener != null)
         		vhost.removeIdleWorkerListener(workerListener);
        }
        catch(Exception e)
        {
            // Any exception, even from a single unregisterComponent call, ends the method here, so
            // the later unregister calls and the listener removals are skipped.
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.copyValueOf("",2-(-7))+e.toString());
        }
    }

    /**
     * Client connections cause no registry or listener changes; the callback is empty.
     */
    public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {
    }
}
