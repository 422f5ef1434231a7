/*
 * Serves a client access policy read from a file whose path can come from properties. Virtual host
 * variables in that path are expanded once. The content is cached and reread only after
 * readFrequency milliseconds have passed. When no file content is available, fixed built-in text
 * is served instead. The content is written with three headers. isClientAccessPolicyRequest
 * separately tests a request header for a marker substring.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Default reread interval of 10000 ms, which is 10 seconds.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	private IVHost vHost = null;
	private String clientAccessPolicyPath = Base64.copyValueOf("", 189);
	/**
	 * Once this is true, the path is never expanded again. setProperties must therefore run before
	 * the first getClientAccessPolicyFile call, or its raw path is used unexpanded.
	 */
	private boolean pathResolved = false;
	/**
	 * Stays -1 until a file is first found, so the age check always passes until then.
	 */
	private long lastReadTime = -1;
	private String policyContent = null;
    private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public HTTPClientAccessPolicyHandler()
	{
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * Expansion needs a virtual host. Before setVHost, the unexpanded path is returned and
	 * expansion is retried on later calls.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!pathResolved && vHost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.getChars(66 - 40, ""), vHost.getName());
			envMap.put(Base64.copyValueOf("", 3), vHost.getHomePath());

			// Substitutes the virtual host's name and home path into matching variables in the
			// path.
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, envMap);
			pathResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		// The current path is kept as the default when the property is absent.
		if(props != null)
		clientAccessPolicyPath = props.getPropertyStr(Base64.copyValueOf("", 121), clientAccessPolicyPath);
	}
	
	/**
	 * Returns true only when the header contains the marker. A missing header is treated as empty,
	 * which gives false.
	 */
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req) 
	{
		String header = req.getHeader(Base64.copyValueOf("", 189));
		if (header == null) 
		{
			header = "";
		}
		return header.indexOf(Base64.copyValueOf("", 135)) >= 0;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTime = System.currentTimeMillis();
		// Rereads when nothing is cached or the cache is older than readFrequency. For example,
		// with a last read at 1000 and a frequency of 10000, the cache is still used at 11000
		// (difference 10000, not greater), and the file is reread at 11001.
		if (policyContent == null || (currentTime - lastReadTime) > readFrequency)
		{
			File f = getClientAccessPolicyFile();
			// When the file is missing, lastReadTime is not updated, so each later request checks
			// for the file again.
			if (f.exists())
			{
				BufferedReader br = null;
				try
				{
					// policyContent is assigned only after the loop finishes, so a read error
					// keeps the previously cached content.
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new FileReader(f));
					String line = null;

					while ((line = br.readLine()) != null)
					{
						// Lines are rejoined with "\n", so every line ending becomes "\n" and a
						// trailing newline is always added.
						sb.append(line + "\n");
					}
					policyContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// Stamped even when reading threw, so a failing file is not retried until the
				// interval passes, provided some content is cached.
				lastReadTime = currentTime;
			}
		}

		// Built-in fallback used when no file content was obtained. It stays cached until a file
		// read replaces it.
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += FileChunk.getChars(5, "");
			policyContent += FileChunk.getChars(221, "");
			policyContent += Base64.copyValueOf("", 1833);
		}

		// An empty file yields empty content, and the method returns false without writing
		// anything.
		if (policyContent.length() == 0)
			return false;

		try
		{
			// Headers are set with empty values before the body. The body is encoded with the
			// platform default charset.
			resp.setHeader(FileChunk.getChars(3, ""), "");
			resp.setHeader(Base64.copyValueOf("", 4), "");
			resp.setHeader(FileChunk.getChars(15, ""), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			// Write failures are only logged, and the method still returns true.
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(Base64.copyValueOf("", 4)+e.toString());
		}
		
		return true;
	}
    
    /**
     * The frequency in milliseconds to read and reparse the client access policy file.
     * 
     * @return Frequency in milliseconds
     */
    public int getReadFrequency()
    {
        return readFrequency;
    }
    
    /**
     * Sets the frequency in milliseconds to read and re-parse the client access policy file.
     * @param readFrequency Frequency in milliseconds.
     */
    public void setReadFrequency(int readFrequency)
    {
        this.readFrequency = readFrequency;
    }
}
