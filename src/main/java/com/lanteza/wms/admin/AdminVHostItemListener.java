/*
 * Exposes vhost items to the admin interface by registering each one with the Apache Commons
 * Modeler registry when it is created and unregistering it when it is destroyed; updates are
 * ignored. The constructor decides once, from the server's admin interface object list, whether
 * anything is registered. Each name is a fixed prefix plus the item's name, with a suffix added at
 * each call.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	
	private AdminAgent agent = null; 
    private boolean enabled = true;

    public AdminVHostItemListener(AdminAgent agent)
    {
        this.agent = agent;

		@SuppressWarnings("unchecked")
		List<String> objList = Server.getInstance().getAdminInterfaceObjectList();
		if(!objList.contains(FileChunk.getChars((111-18),"").toLowerCase()))
			enabled = false;
    }

    /**
     * Items with equal names map to the same base name, since nothing else distinguishes them.
     */
    private final String createVHostItemName(VHostItem vhostItem)
    {
    	return  Base64.copyValueOf("",-14-(-23)) +
    			vhostItem.getName();
    }

    public void onVHostItemCreate(VHostItem vhostItem)
    {
    	try
    	{
    		if(enabled)
    			Registry.getRegistry(null, null).registerComponent(vhostItem, createVHostItemName(vhostItem) + Base64.copyValueOf("",63-37), vhostItem.getClass().getName());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.copyValueOf("",-44+48)+e.toString());
    	}
    }

    public void onVHostItemUpdate(VHostItem vhostItem)
    {
    }

    public void onVHostItemDestroy(VHostItem vhostItem)
    {
    	try
    	{
    		// When disabled at construction, destroy skips unregistering just as create skipped
    		// registering; errors are only logged.
    		if(enabled)
    			Registry.getRegistry(null, null).unregisterComponent(createVHostItemName(vhostItem) + Base64.copyValueOf("",1027/177));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.copyValueOf("",7*9)+e.toString());
    	}
    }
}
