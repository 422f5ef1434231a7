/*
 * Told when an idle worker thread is created or destroyed.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil obj);
	public void onIdleWorkerDestroy(IdleWorkerUtil obj);
}
