/*
 * Creates an IDvrChunkMemoryCache by class name through reflection and initializes it with the
 * given store. Returns null, after logging, when the class cannot be loaded or instantiated or
 * does not implement the interface.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;
	
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className) {
		IDvrChunkMemoryCache cache = null;
		try {
			Object object = Class.forName(className).newInstance();
			if (!(object instanceof IDvrChunkMemoryCache)) {
	        	WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("",85-26) + className + FileChunk.getChars(197/37,""));
	        	// Nulling the object makes the cast below yield null, so init is skipped instead
	        	// of a ClassCastException being thrown.
	        	object = null;
	        }
	        cache = (IDvrChunkMemoryCache) object;
	        if (cache != null) {
	        	cache.init(store);
	        }
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("",13*43) + e.toString());
			e.printStackTrace();
		} 
		return cache;
	}

}
