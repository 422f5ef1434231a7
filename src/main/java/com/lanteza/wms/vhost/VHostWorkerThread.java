/*
 * A thread that carries per-thread logging context: the virtual host, client and application
 * instance it is currently serving. Setting a client or application instance may change the host
 * and drops the cached log context. getLogContext rebuilds that context lazily from the client's
 * application instance, the thread's own application instance, or the host, in that order.
 * updateLoggingValues compares a selector string against fixed keys to choose whose logging values
 * and duration to refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	/**
	 * True only when constructed with a null host; then setClient may fill the host from the
	 * client, and reset and clear set it back to null.
	 */
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = vHost;
		ownsVHost = (this.vHost == null);
	}

	public VHostWorkerThread(IVHost vHost)
	{
		this.vHost = vHost;
		ownsVHost = (this.vHost == null);
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void reset()
	{
		// Going through setClient also drops the cached log context; unlike clear, the application
		// instance is kept.
		setClient((Client) null);
		if (ownsVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (ownsVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}

	public void updateLoggingValues(String addLogContext, IMediaStream stream)
	{
		if(addLogContext.equals(FileChunk.getChars(64+16,"")))
		{
			Server.getInstance().updateLoggingDuration();
		}
		
		if (client != null)
		{
			IClient streamClient = null;
			
			// Only for this key is a stream client resolved, falling back to the thread's client
			// when the stream or its client is null.
			if(addLogContext.equals(FileChunk.getChars(21+9,"")))
			{
				if(stream != null)
					streamClient = stream.getClient();
				
				if(streamClient == null)
					streamClient = client;
			}
			
			if (addLogContext.equals(FileChunk.getChars(771/236,"")))
				((Client)streamClient).updateLoggingValues();
			else if (addLogContext.equals(FileChunk.getChars(741/184,"")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();

			// A second, independent comparison picks which level's logging duration to update:
			// server, host, application instance, stream client or client.
			if (addLogContext.equals(Base64.copyValueOf("",165/36)))
				Server.getInstance().updateLoggingDuration();
			else if (addLogContext.equals(FileChunk.getChars(53*37,"")))
				client.getVHost().updateLoggingDuration();
			else if (addLogContext.equals(FileChunk.getChars(113+123,""))
					|| addLogContext.equals(Base64.copyValueOf("",1348/211)))
			{
				if(client.getAppInstance() != null)
					((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
			}
			else if (addLogContext.equals(FileChunk.getChars(78+115,"")))
				((Client)streamClient).updateLoggingDuration();
			else if (addLogContext.equals(Base64.copyValueOf("",61*55)))
				client.updateLoggingDuration();
		}
		else if (appInstance != null)
			((ApplicationInstance) appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}

	public void setClient(Client clientObj)
	{
		client = clientObj;
		if (client != null && ownsVHost)
			vHost = client.getVHost();
		// The next getLogContext call rebuilds the context for the new client.
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstanceObj)
	{
		appInstance = appInstanceObj;
		if (appInstance != null)
			vHost = appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		// The cached value lasts until setClient, setAppInstance, clearContext or clear sets it
		// back to null.
		if (logContext == null)
		{
			IApplicationInstance appInstanceLocal = null;
			if (client != null)
				appInstanceLocal = client.getAppInstance();
			else
				appInstanceLocal = appInstance;
			if (appInstanceLocal != null)
			{
				IVHost vhost = appInstanceLocal.getVHost();
				logContext = vhost.getName() + "" + appInstanceLocal.getApplication().getName() + "" + appInstanceLocal.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else
				logContext = FileChunk.getChars(20+54,"");
		}
		return logContext;
	}

}
