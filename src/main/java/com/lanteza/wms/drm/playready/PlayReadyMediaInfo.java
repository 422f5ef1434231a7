/*
 * Holds a system ID and an opaque extra-data block, both stored by reference as passed in, and can
 * format the system ID as a dashed, uppercase hex string.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

public class PlayReadyMediaInfo
{
    private byte[] systemId = null;
    private byte[] extraData = null;
    
    public byte[] getSystemId()
    {
    	return systemId;
    }
    
    public String getSystemIdAsString()
    {
        // Null is returned both when no system ID is set and when it is not exactly 16 bytes; a
        // 16-byte ID becomes 8-4-4-4-12 dash-separated groups.
        String systemIdStr = null;
        
        if (systemId != null)
        {
            String str = BufferUtils.encodeHexString(systemId).toUpperCase();
            if (str.length() == 32)
                systemIdStr = str.substring(0, 8) + "-" + str.substring(8, 12) + "-" + str.substring(12, 16) + "-" + str.substring(16, 20) + "-" + str.substring(20);
        }
        return systemIdStr;
    }
    
    public void setSystemId(byte[] systemId)
    {
    	this.systemId = systemId;
    }
    
    public byte[] getExtraData()
    {
    	return extraData;
    }
    
    public void setExtraData(byte[] extraData)
    {
    	this.extraData = extraData;
    }
    
	
}
