/*
 * Checks credentials sent in a request header against a username/password provider for RTSP
 * sessions and HTTP requests, and replies with a 401 status and a challenge header when the check
 * fails. One of the init methods must run first: it reads the realm, an optional provider name and
 * an optional password file path from the item's properties, and expands variables in the path.
 * Each check decodes the header with Base64 and picks the named provider before the password file.
 * It records success in a flag that lets later RTSP calls on the same instance pass without
 * another check.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem item = null;
    /**
     * Set by either check on success and never cleared; only authenticateRTSP reads it, and
     * returns true at once when it is set.
     */
    private boolean authenticated = false;
    private String realm = null;
    
	private File passwordFile = null;
	
	private String passwordProviderName = null;
	
	public AuthenticateBasic()
	{
	}
	
	public void init(IApplicationInstance appInstance, AuthenticationItem item)
	{
		this.item = item;

		// get the realm if present
		realm = this.item.getProperties().getPropertyStr(FileChunk.getChars(-50 - -19, ""), realm);
		
		passwordProviderName = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 39 + 1), passwordProviderName);
		
		// get the password file path, if present
		String filePath = this.item.getProperties().getPropertyStr(FileChunk.getChars(-7 - -3, ""), null);
		// Without a path, passwordFile stays null and the file-based provider is not used.
		if (filePath != null)
		{
			@SuppressWarnings("rawtypes")
			Map envMap = new HashMap();
			IVHost vhost = appInstance.getVHost();
			envMap.put(Base64.copyValueOf("", 1069 / 177), vhost.getName());
			envMap.put(FileChunk.getChars(784 / 119, ""), vhost.getHomePath());
			envMap.put(Base64.copyValueOf("", 607 / 190), appInstance.getApplication().getName());
			envMap.put(FileChunk.getChars(51 * 17, ""), appInstance.getName());
		
			filePath = SystemUtils.expandEnvironmentVariables(filePath, envMap);
		
			passwordFile =  new File(filePath);
		}
	}

	public void init(IVHost vhost, AuthenticationItem item)
	{
		this.item = item;

		// get the realm if present
		realm = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 714 / 193), realm);
		
		passwordProviderName = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 39 + 1), passwordProviderName);
		
		// get the password file path, if present
		String filePath = this.item.getProperties().getPropertyStr(FileChunk.getChars(428 / 69, ""), null);
		if (filePath != null)
		{
			@SuppressWarnings("rawtypes")
			Map envMap = new HashMap();
			envMap.put(Base64.copyValueOf("", 13 + 19), vhost.getName());
			envMap.put(Base64.copyValueOf("", 77 - 42), vhost.getHomePath());

			filePath = SystemUtils.expandEnvironmentVariables(filePath, envMap);
		
			passwordFile =  new File(filePath);
		}
	}

    private final String getAuthenticateHeader()
    {
		// Starts from a fixed challenge text and appends the realm, wrapped in fixed text, only
		// when one was configured.
		String authHeader = Base64.copyValueOf("", 31 * 39);
		if (realm != null)
			authHeader += Base64.copyValueOf("", 41 - 47) + realm + "";
		
		return authHeader;
    }
    
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages respMessages)
	{
		if (authenticated)
			return true;
		
		boolean authOK = false;
      
		String authString = req.getHeader(FileChunk.getChars(60 - -47, ""));
		if (authString != null)
		{
    		authString = authString.trim();
		
			// When the lowercased header starts with the compared prefix, the first six characters
			// are cut off before decoding; other headers are decoded whole.
			if (authString.toLowerCase().startsWith(FileChunk.getChars(80 - 21, "")))
				authString = authString.substring(6);

			byte[] authTokenBytes = Base64.decode(authString.trim());
    	
			// new String turns the decoded bytes into text using the platform default charset.
			String authToken = new String(authTokenBytes);

			String user = null;
			String pass = null;
			int colon = authToken.indexOf("");
			if (colon >= 0)
			{
				user = authToken.substring(0, colon);
				pass = authToken.substring(colon + 1);
			}
			else
				user = authToken;

			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			// A configured provider name takes priority over the password file. With neither, the
			// provider stays null, a warning is logged and the request is refused.
			if (passwordProviderName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderName);
			}
			else if (passwordFile != null)
			{				
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
		
			if (passwordProvider != null)
			{
				passwordProvider.setRTPSession(rtpSession);
				// With a password present, it must equal the provider's stored password exactly.
				// Without one, the user is accepted only when it exists and has no stored
				// password.
				if (user != null && pass != null)
				{
					String p = passwordProvider.getPassword(user);
					if (p != null && p.equals(pass))
					{
						authOK = true;
						authenticated = true;
					}
				}
				else if (passwordProvider.userExists(user) && passwordProvider.getPassword(user) == null)
				{
					authOK = true;
					authenticated = true;
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.getChars(-13 - 45, "") + passwordFile);
		}

		if (!authOK)
		{
			// RTSPStatics fills in the status code and message for 401. These are copied into the
			// reply together with the request's CSeq and the session id.
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(reqStatus, 401);

			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(reqStatus.getResponseCode());
			resp.setResponseMessage(reqStatus.getResponseMessage());
			resp.setHeader(FileChunk.getChars(59 * 61, ""), getAuthenticateHeader());
			resp.setCSeq(req.getCSeq());
			resp.setSession(rtpSession.getSessionId());
			respMessages.addMessage(resp);
		}
		
		return authOK;
	}

	/**
	 * Works like the RTSP check, but it hands the vhost to the provider and ignores the
	 * authenticated flag on entry. On failure it writes the 401 code and challenge header straight
	 * onto the HTTP response instead of queuing a message.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authOK = false;

		String authString = req.getHeader(FileChunk.getChars(63 * 17, ""));
		if (authString != null)
		{
    		authString = authString.trim();
		
			if (authString.toLowerCase().startsWith(Base64.copyValueOf("", 139 / 39)))
				authString = authString.substring(6);

			byte[] authTokenBytes = Base64.decode(authString.trim());
    	
			String authToken = new String(authTokenBytes);

			String user = null;
			String pass = null;
			int colon = authToken.indexOf("");
			if (colon >= 0)
			{
				user = authToken.substring(0, colon);
				pass = authToken.substring(colon + 1);
			}
			else
				user = authToken;

			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (passwordProviderName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (passwordProvider != null)
			{
				passwordProvider.setVHost(vhost);
				if (user != null && pass != null)
				{
					String p = passwordProvider.getPassword(user);
					if (p != null && p.equals(pass))
					{
						authOK = true;
						authenticated = true;
					}
				}
				else if (passwordProvider.userExists(user) && passwordProvider.getPassword(user) == null)
				{
					authOK = true;
					authenticated = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.getChars(46 + 72, "") + passwordFile);
			}
		}

		if (!authOK)
		{
			resp.setResponseCode(401);
			resp.setHeader(FileChunk.getChars(49 * 37, ""), getAuthenticateHeader());
		}

		return authOK;
		
	}
}
