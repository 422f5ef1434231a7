/*
 * Registers each idle worker of one vhost with the Apache Commons Modeler registry when it is
 * created and unregisters it when it is destroyed, so the admin interface can see it. The
 * component name joins the vhost name with fixed segments and the worker's index, so create and
 * destroy must see the same index for the removal to find the entry. The constructor checks the
 * server's admin interface object list once; if the expected entry is missing, both events do
 * nothing.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
		public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
		public static final String VHOSTIDLEWORKER_FILTERNAME = "";
		
        private AdminAgent agent = null; 
        private IVHost vhost = null;

        private boolean enabled = true;

        public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
        {
            this.agent = agent;
            this.vhost = vhost;

    		@SuppressWarnings("unchecked")
    		List<String> objList = Server.getInstance().getAdminInterfaceObjectList();
    		if(!objList.contains(Base64.copyValueOf("",14-(-15)).toLowerCase()))
    			enabled = false;
        }

        /**
         * Two workers with the same index on one vhost produce the same name.
         */
        private final String createIdleWorkerName(IdleWorkerUtil obj)
        {
        	return FileChunk.getChars((83+83),"") + 
	        		vhost.getName() + 
	        		"" + 
	        		FileChunk.getChars((109-102),"") + 
	        		FileChunk.getChars((21*47),"") + 
	        		obj.getIndex();
        }

        public void onIdleWorkerCreate(IdleWorkerUtil obj)
        {
	        try
	        {
	            // Exceptions from registration are logged and swallowed, so a failure never
	            // reaches the idle worker code that raised the event.
	            if(enabled)
	            	Registry.getRegistry(null, null).registerComponent(obj, createIdleWorkerName(obj), obj.getClass().getName());
	        }
	        catch(Exception e)
	        {
            	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.copyValueOf("",19+44)+e.toString());
	        }

        }

        public void onIdleWorkerDestroy(IdleWorkerUtil obj)
        {
	       	try
	       	{
	       		if(enabled)
	       			Registry.getRegistry(null, null).unregisterComponent(createIdleWorkerName(obj));
	       	}
	       	catch(Exception e)
	       	{
                WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.copyValueOf("",369/75)+e.toString());
	       	}
        }
}
