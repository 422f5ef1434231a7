/*
 * Callbacks told when an application is created or destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationNotify
{
	public void onApplicationCreate(IApplication app);
	public void onApplicationDestroy(IApplication app);
}
