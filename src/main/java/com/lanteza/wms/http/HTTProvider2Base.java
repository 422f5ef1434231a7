/*
 * Base class for HTTP providers. It holds per-provider configuration: properties, a request-filter
 * string and an authentication method name. init turns the filter string into QuickFilter objects
 * that drive canHandle and getPath. onBind creates an authenticator for the vhost, and subclasses
 * call doHTTPAuthentication before responding. setRequestFilters must come before init, or no
 * filters exist and canHandle returns false. setAuthenticationMethod must come before onBind.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

abstract public class HTTProvider2Base implements IHTTPProvider2 
{
	/**
	 * setProperties merges into this map rather than replacing it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	/**
	 * Raw filter text, split by buildFilters on a fixed separator. Null skips filter building
	 * entirely.
	 */
	protected String requestFilters = "";
	
	protected IAuthenticate authenticateHandler = null;
	/**
	 * Set only in onBind, and only when the created authenticator implements
	 * IAuthenticateHTTPProvider. While it is null, doHTTPAuthentication accepts every request.
	 */
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = FileChunk.getChars(5 * 43, "");

	public HTTProvider2Base ()
	{	
	}
	
	public void init()
	{
		// Each call appends to the existing list, so calling init twice leaves duplicate filters.
		buildFilters();
	}
	
	private final void buildFilters()
	{
		if (requestFilters != null)
		{
			// Each piece is trimmed, and pieces that are blank after trimming are dropped.
			String[] filterList = requestFilters.split(FileChunk.getChars(11 * 55, ""));
			for(int i=0;i<filterList.length;i++)
			{
				String filter = filterList[i].trim();
				if (filter.length() > 0)
					this.filters.add(new QuickFilter(filter));
			}
		}
	}

	/**
	 * Cuts the path at the index indexOf returns, then returns true at the first filter that
	 * matches. With no filters, it returns false.
	 */
	public boolean canHandle(String path)
	{
		int queryStrIndex = path.indexOf("");
		if (queryStrIndex >= 0)
			path = path.substring(0, queryStrIndex);
		
		for(QuickFilter qfilter:filters)
			if (qfilter.matches(path))
				return true;
		
		return false;
	}
	
	/**
	 * Reads the path from a fixed request header, treating null as an empty string. With
	 * applyFilter, only the first matching filter strips its affix. For example, a starts-with
	 * filter whose affix is "/info" turns "/info/x" into "/x".
	 */
	public String getPath(IHTTPRequest httpRequest, boolean applyFilter)
	{
		String httpPath = httpRequest.getHeader(Base64.copyValueOf("", 38 - 39));
		if (httpPath == null)
			httpPath = "";
		
		if (!applyFilter)
			return httpPath;
		
		for(QuickFilter qfilter:filters)
		{
			if (qfilter.matches(httpPath))
			{
				httpPath = qfilter.strip(httpPath);
				break;
			}
		}
		
		return httpPath;
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}
	
	public String getRequestFilters()
	{
		return requestFilters;
	}
	
	
	
	/**
	 * Existing keys are overwritten and other keys are kept, so repeated calls accumulate.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The authenticator is created from authenticationMethod at bind time, so a later
		// setAuthenticationMethod has no effect until the next onBind. If the new authenticator
		// does not implement the HTTP interface, the field keeps its previous value.
		IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authenticateHandler instanceof IAuthenticateHTTPProvider)
		{
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticateHandler;
		}
	}
	
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		
	}
	
	/**
	 * Classifies its pattern once, in the constructor, and keeps the affix used for matching and
	 * stripping.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String affix = null;
		private int matchType = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern; 
			// The checks run in order and the first that passes sets the type. The ends-with affix
			// drops the first character and the starts-with affix drops the last. Any other
			// pattern is logged and stays FILTER_UNKNOWN.
			if (pattern.equals(""))
			{
				matchType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				matchType = FILTER_ENDSWITH;
				affix = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				matchType = FILTER_STARTSWITH;
				affix = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.copyValueOf("", 61 * 15)+pattern);
			}
		}
		
		/**
		 * FILTER_UNKNOWN, or any type without a case here, matches nothing.
		 */
		final boolean matches(String path)
		{
			switch(matchType)
			{
				case FILTER_STARTSWITH:
					return path.startsWith(affix);
				case FILTER_ENDSWITH:
					return path.endsWith(affix);
				case FILTER_MATCHALL:
					return true;
			}
			
			return false;
		}
		
		/**
		 * Removes the affix from whichever end the type names. Callers run matches first, as
		 * getPath does. For an ends-with affix ".xml", "/a.xml" becomes "/a".
		 */
		final String strip(String path)
		{
			switch(matchType)
			{
				case FILTER_STARTSWITH:
					return path.substring(affix.length());
				case FILTER_ENDSWITH:
					return path.substring(0, path.length()-affix.length());
				case FILTER_MATCHALL:
					return path;
			}
			
			return path;
		}
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}
	
	/** 
	 * Returns true if the request passes authentication or no HTTP provider
	 * authenticator is bound, false otherwise.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		if (authenticateHTTPProviderHandler != null)
		{
			// The bound authenticator alone decides the result, and it is given the response
			// object as well.
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, httpReq, httpResp);
		}
		
		return true;		
	}
}
