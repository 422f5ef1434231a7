/*
 * Plain holder of per-application settings. The application instance is fixed at construction, and
 * the three names start empty and change only through their setters.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The live transcoder settings of an application instance: the template name, the template folder and the
 * profile folder.
 */
public class LiveStreamTranscoderApplicationContext
{
	/**
	 * Never replaced after construction; getAppInstance returns it as given.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * The empty string, not null, is the unset value of these three fields, so callers can check
	 * length without a null test.
	 */
	private String templateName = "";
	private String templateDir = "";
	private String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
