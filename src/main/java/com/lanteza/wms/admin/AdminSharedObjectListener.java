/*
 * Mirrors the lifecycle of shared objects into the Apache Commons Modeler registry for the admin
 * interface. Each created shared object is registered as a managed component, and the component is
 * unregistered when the object is destroyed. The component name is built from the vhost, the
 * URL-encoded application and instance names, a segment chosen by persistence, and the object's
 * name. The constructor decides once, from the server's admin interface object list, whether any
 * registration happens; connect and disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	
    private AdminAgent agent = null; 
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;

    /**
     * Set to false in the constructor when the admin object list lacks the filter entry; create
     * and destroy then do nothing for the life of this listener.
     */
    private boolean enabled = true;

    public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
        this.agent = agent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        
		// registration is only active when the admin interface object list names this listener's filter
		@SuppressWarnings("unchecked")
		List<String> objList = Server.getInstance().getAdminInterfaceObjectList();
		// contains is an exact match against the lowercased lookup value, so the list entry must
		// be stored in that case to be found.
		if(!objList.contains(Base64.copyValueOf("",-52-(-11)).toLowerCase()))
			enabled = false;
    }

    /**
     * Application and instance names are URL-encoded before joining, while the vhost and shared
     * object names are appended as they are; the segment before the object name is picked by
     * isPersistent().
     */
    private final String createSharedObjectName(ISharedObject obj)
    {
    	return FileChunk.getChars((-3-1),"") + 
    	vhost.getName() + 
    	"" + 
    	Base64.copyValueOf("",12-57) + 
    	URLUtils.encodeValue(application.getName()) + 
    	"" + 
    	FileChunk.getChars((-8-(-48)),"") + 
    	URLUtils.encodeValue(applicationInstance.getName()) + 
    	"" + 
    	(obj.isPersistent()?FileChunk.getChars((3*39),""):Base64.copyValueOf("",-13+16)) + 
    	obj.getName();
    }

    public void onSharedObjectCreate(ISharedObject obj)
    {
        try
        {
            // Registry failures are caught and logged here rather than passed back to the code
            // that fired the event.
            if(enabled)
            	Registry.getRegistry(null, null).registerComponent(obj, createSharedObjectName(obj) + FileChunk.getChars((20-(-4)),""), obj.getClass().getName());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.copyValueOf("",480/87)+e.toString());
        }
    }

    public void onSharedObjectDestroy(ISharedObject obj)
    {
   		// Rebuilds the base name from the same fields and the object's persistence and name, then
   		// appends a suffix; the same enabled flag gates it.
   		try
       	{
       		if(enabled)
       			Registry.getRegistry(null, null).unregisterComponent(createSharedObjectName(obj) + FileChunk.getChars((-102+125),""));
       	}
       	catch(Exception e)
       	{
            WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.copyValueOf("",522/157)+e.toString());
       	}
    }

    /**
     * Client connects and disconnects change no registry entries.
     */
    public void onSharedObjectConnect(ISharedObject obj, IClient client)
    {
    }

    public void onSharedObjectDisconnect(ISharedObject obj, IClient client)
    {
    }
}
