package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * A single SecureRandom is shared by all instances and supplies the random part of each nonce.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();

	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;

    private KeyPair dhKeyPair = null;
    private byte[] encKey = null;
    private SecretKeySpec encKeySpec = null;
    
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecretHex = null;

	private Date lastHeaderDate = null;
	
    public static final int ENCKEYBITLENGTH = 16 * 8;
    public static final int ENCKEYBYTELENGTH = 16;

    public Map<String, String> processHeaders(Map<String, List<String>> headers)
    {
    	Map<String, String> params = new HashMap<String, String>();
    	if (headers == null)
    		return params;

    	List<String> vals = headers.get(FileChunk.getChars(630/194, ""));
    	// Only the first value of this header is parsed. A parse failure is swallowed and leaves
    	// any earlier lastHeaderDate in place.
    	if (vals != null && vals.size() > 0)
    	{
	        Date dt = null;
	        String sDate = (String)vals.get(0);
	        try
	        {
	        	dt = DateUtils.parseDate(sDate, new String[] {FileChunk.getChars(512/113, "")});
	        }
	        catch(Exception e) {}
	        if (dt != null)
	        	this.lastHeaderDate = dt;
    	}

    	for (String key: headers.keySet())
		{
    		for (String val: headers.get(key))
			{
				// An entry with a null key is split at its first two spaces, so "A B C D" gives
				// "A", "B" and "C D". A value with fewer than two spaces is skipped.
				if (key == null)
				{
					int sp1 = val.indexOf(" ");
					int sp2 = val.indexOf(" ", sp1+1);
					if (sp1 < 0 || sp2 < 0)
						continue;
					
					String field1 = val.substring(0, sp1);
					String field2 = val.substring(sp1+1, sp2);
					String field3 = val.substring(sp2+1);
					
					params.put(FileChunk.getChars(48-7, ""), field1);
					params.put(FileChunk.getChars(-20+78, ""), field2);
					params.put(FileChunk.getChars(21*13, ""), field3);
					continue;
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first segment of the split value is stored. A later header with the
					// same cookie name overwrites the earlier entry.
					String[] parseCookies = val.split(FileChunk.getChars(346/64, ""));
					if (parseCookies.length > 0)
					{
						int sp = parseCookies[0].indexOf("");
						String key2 = parseCookies[0].substring(0, sp).trim();
						String val2 = parseCookies[0].substring(sp+1).trim();
						cookies.put(key2, val2);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] pragmas = HTTPUtils.splitPragmas(val);
					if (pragmas != null)
					{
						for(int p=0; p<pragmas.length; p++)
						{
							String pragma = pragmas[p];
							int sp = pragma.indexOf("");
							if (sp < 0)
								continue;
							String key2 = pragma.substring(0, sp).trim();
							String val2 = pragma.substring(sp+1).trim();
							if (val2.charAt(0) == '"')
								val2 = val2.substring(1);
							if (val2.charAt(val2.length()-1) == '"')
								val2 = val2.substring(0, val2.length()-1);
							params.put(key2, val2);
						}
					}
				}
			}
    	}
		return params;
    }
    
	public String getValidateResponse(String method, String path)
	{
		String hash = null;
		
		try
		{
			// sharedSecretHex is set only by calculateEncryptionKey, so that call must succeed
			// first. The hash covers method, secret and path in that order, and null is returned
			// if hashing throws.
			String clientRespStr = method+""+sharedSecretHex+""+path;
			hash = MD5DigestUtils.generateHash(clientRespStr);
		}
        catch (Exception e)
        {
        	System.out.println(FileChunk.getChars(39*19, "")+e.toString());
        }
		return hash;
	}
	
	public String generateNonce()
	{
		// The nonce is made once per instance and returned unchanged afterwards. It hashes the
		// current time, a 128-bit random number in hex and a fixed value.
		if (nonce == null)
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis()+""+new BigInteger(128, nonceRandom).toString(16)+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		return nonce;
	}
	
	public String getAuhtorizeResponse(String nonce, String path)
	{
		String hash = null;
		try
		{
			String clientRespStr = nonce+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+path;
			hash = MD5DigestUtils.generateHash(clientRespStr);
		}
        catch (Exception e)
        {
        	System.out.println(Base64.copyValueOf("",47-(-19))+e.toString());
        }
		return hash;
	}
	
	public boolean authorize(String authStr, String path)
	{
        try
		{
			// The peer's string is compared case-insensitively with the hash built from the nonce
			// set by generateNonce. If authStr is null, the exception is printed and the previous
			// authenticated value is returned.
			authenticated = authStr.equalsIgnoreCase(getAuhtorizeResponse(nonce, path));
		}
        catch (Exception e)
        {
        	System.out.println(Base64.copyValueOf("",37*15)+e.toString());
        }
        return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		Set<String> keys = cookies.keySet();
		// Pairs appear in HashMap iteration order, which need not match insertion order, with the
		// separator only between pairs.
		for(String key:keys)
		{
			String val = (String)cookies.get(key);
			if (sb.length() > 0)
				sb.append(Base64.copyValueOf("",37*49));
			sb.append(key+""+val);
		}
		
		return sb.toString();
	}

	/**
	 * Each call makes a new key pair and replaces the stored one, so calculateEncryptionKey must
	 * run against the pair whose public value the peer received. The prime comes from a fixed hex
	 * value, the generator is 2 and the private value length is 1023 bits. On any failure the
	 * error is printed and null is returned.
	 */
	public String getDHKey()
	{
		String key = null;
        try
		{
            BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
            BigInteger g = BigInteger.valueOf(2);

            DHParameterSpec dhSpec = new DHParameterSpec(p, g, 1023);
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
            keyGen.initialize(dhSpec);
            
            dhKeyPair = keyGen.genKeyPair();
            
    		DHPublicKey pubKey = (DHPublicKey) dhKeyPair.getPublic();
			BigInteger kBI = pubKey.getY();
			String postfixStr = kBI.toString(16);
			// The public value Y goes to hex, is decoded to bytes and is re-encoded through
			// BufferUtils before being returned.
			byte[] data = BufferUtils.decodeHexString(postfixStr);
			key = BufferUtils.encodeHexString(data);
            
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(31*23, "")+e.toString());
		}
		
		return key;
	}

	public void calculateEncryptionKey(String key)
	{
		// key is the peer's public value in hex, and getDHKey must have stored a key pair first.
		// If any step throws, the error is printed and the fields not yet assigned keep their
		// earlier values.
		try
	    {
            BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
            BigInteger g = BigInteger.valueOf(2);
            
            KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
            KeySpec dhSpec = new DHPublicKeySpec(new BigInteger(key, 16), p, g);
            DHPublicKey pubKey = (DHPublicKey)keyFactory.generatePublic(dhSpec);
            
	        KeyAgreement dhAgreement = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	        dhAgreement.init(dhKeyPair.getPrivate());             
	        dhAgreement.doPhase(pubKey, true);
	        
	        byte[] dhSecret = dhAgreement.generateSecret();

			sharedSecretHex = BufferUtils.encodeHexString(dhSecret);
			
	        // get the 128 bit shared secret key used for encryption
	        encKey = new byte[SubSes.ENCKEYBYTELENGTH];
	        // The first 16 bytes of the agreed secret become the cipher key, while the full secret
	        // is kept as hex in sharedSecretHex.
	        System.arraycopy(dhSecret, 0, encKey, 0, encKey.length);
	                
	        KeyGenerator secretKey = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	        secretKey.init(SubSes.ENCKEYBITLENGTH);
	             
	        // create the 128 bit secret key spec
	        encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	    }
	    catch(Exception e)
	    {
	    	System.out.println(Base64.copyValueOf("",25+20)+e.toString());
	    }
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	public byte[] decodeFromStr(String data)
	{
		// Hex-decodes, then decrypts the whole buffer. Returns null if the hex decode yields null
		// or if decode fails.
		byte rawData[] = BufferUtils.decodeHexString(data);
		if (rawData != null)
			return decode(rawData, 0, rawData.length);
		return null;
	}

	public byte[] decode(byte[] rawData, int off, int size)
	{
        // Returns null until calculateEncryptionKey has built a key spec, and also when decryption
        // throws. A new Cipher is made for each call, so calls share no cipher state.
        if (encKeySpec == null)
        	return null;
        
        byte[] rawBytes = null;
        try
        {
	        Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	        cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
	
	        rawBytes = cipher.doFinal(rawData, off, size);	        
        }
        catch (Exception e)
        {
        	System.out.println(FileChunk.getChars(-30-13, "")+e.toString());
        }
        return rawBytes;
	}

	public String encodeToStr(byte[] data, int off, int size)
	{
        String eDataStr = null;
        // Encrypts, then hex-encodes the result. Returns null whenever encode returns null.
        byte rawBytes[] = encode(data, off, size);
		if (rawBytes != null)
			eDataStr = BufferUtils.encodeHexString(rawBytes);
		return eDataStr;
	}
	
	public byte[] encode(byte[] data, int off, int size)
	{
        // Returns null until a key spec exists, and also when encryption throws. As in decode,
        // each call uses its own Cipher.
        if (encKeySpec == null)
        	return null;
        
        byte rawBytes[] = null;
        try
        {
	        Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	        cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
	        rawBytes = cipher.doFinal(data, off, size);
        }
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(634/104, "")+e.toString());
		}
		
        return rawBytes;

	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate()
	{
		// Stays null until processHeaders successfully parses a date header.
		return lastHeaderDate;
	}
}
