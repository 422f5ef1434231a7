package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * Context holder that associates a stream manager to its application instance.
 * The application context provides access to all of the runtime options related
 * to the application instance where for all other intents and purposes the 
 * application's state or internal details are not reference by a stream manager.
 *
 */
public class DvrApplicationContext {
	
	private IApplicationInstance appInstance = null;
	private String storageDir = "";
	private String archiveStrategy = "";
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = null;
	

	/**
	 * Constructs the context for the given app instance
	 * 
	 * @param appInstance IApplicationInstance
	 */
	public DvrApplicationContext(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	/**
	 * Retrieves the app instance associated with this
	 * context instance
	 * 
	 * @return IApplicationInstance
	 */
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * Retrieves the storage directory for its active stream stores
	 * 
	 * @return String
	 */
	public String getStorageDir() {
		return storageDir;
	}

	/**
	 * Sets the storage directory for dvr stores associated with this 
	 * application instance
	 * 
	 * @param storageDir String
	 */
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	/**
	 * Name of the store associated with this context
	 * 
	 * @return String
	 */
	public String getStoreName() {
		return storeName;
	}

	/**
	 * Sets the name of the store (the name of the DVR storage directory)
	 * 
	 * @param storeName String
	 */
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * The active archive strategy on the app instance
	 * 
	 * @return String
	 */
	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	/**
	 * Sets the archive strategy on this DvrApplicationContext
	 * 
	 * @param archiveStrategy String
	 */
	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	/**
	 * The active window duration on the app instance
	 * 
	 * @return int
	 */
	public int getWindowDuration() {
		return windowDuration;
	}

	/**
	 * Sets the window duration on this DvrApplicationContext
	 * 
	 * @param windowDuration int
	 */
	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	/**
	 * @return the repeaterChunkOriginUrl
	 */
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	/**
	 * @param repeaterChunkOriginUrl the repeaterChunkOriginUrl to set
	 */
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString() {
		return String.format(Base64.copyValueOf("",61*63),
				storeName,
				storageDir,
				archiveStrategy,
				windowDuration,
				repeaterChunkOriginUrl
				);
	}

}
