/*
 * Builds a server-side SSLContext from a key store file. The key store is loaded with the given
 * passphrase, a key manager factory is initialized from it with the same passphrase, and the
 * context is initialized with those key managers and the trust managers held by
 * WowzaTrustManagerFactory. The static block reads the key manager algorithm from a security
 * property and falls back to a fixed name when that property is unset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory 
{
	public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	
	static 
	{
        String algorithm = Security.getProperty(FileChunk.getChars(15*45,""));
        if (algorithm == null) 
            algorithm = Base64.copyValueOf("",45*3);

        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }
	
	public static SSLContext createServerContext(String serversslcer, String serversslpass, String serverkeystore, String protocol, String keyManagerFactory)
		throws GeneralSecurityException, IOException 
	{
        SSLContext server = null;
        KeyStore ks = null;
        
        char[] passphrase = serversslpass.toCharArray();

		File cert = new File(serversslcer);
		// Checked first, so a missing file fails with an IOException naming the path.
		if(!cert.exists())
			throw new IOException(Base64.copyValueOf("",22+86)+serversslcer);
	
        ks = KeyStore.getInstance(serverkeystore);
        
        InputStream fin = null;
        try {
            fin = new FileInputStream(cert);
            ks.load(fin, passphrase);
       	}
        finally {
        	// The stream is closed even when loading fails, and a close error is ignored so it
        	// cannot hide the load result.
        	if (fin != null) {
        		try {
        			fin.close();
        		}
        		catch (IOException e) { }
        	}
        }
        
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactory);
        kmf.init(ks, passphrase);
        server = SSLContext.getInstance(protocol);
        // A null random source lets the provider use its default SecureRandom.
        server.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        return server;
    }
}
