/*
 * Lets a transcoder worker report whether it is still running.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public boolean isRunning();
}
