/*
 * Wraps a javax.crypto Cipher that encrypts one chunk in pieces. init builds a key from the
 * SanJoseEncInfo key bytes and an IV derived from the chunk id. encryptChunk feeds consecutive
 * slices through update and the last one through doFinal, and close drops the key and cipher. A
 * static flag makes the first init in the process register the BouncyCastle provider. Each chunk
 * needs its own init call, because the IV depends on its id.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor {

	
	/**
	 * Cleared after the first registration attempt, whether it succeeded or threw, so later calls
	 * skip it; being static, it is shared by every encryptor.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public SanJoseEncryptor() {}

	public void init(SanJoseEncInfo encInfo, int chunkId) {
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("",61*35) + e.toString());
			}
			initProvider = false;
		}		
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.copyValueOf("",709/230));

        // ivBytes that will be used to initialize the cipher's IV.
        byte[] ivBytes = new byte[16];
        // Bytes 0-7 of the IV stay zero and the chunk id fills bytes 8-15, so each chunk id gives
        // a distinct IV under the same key, and a reader can rebuild the IV from the chunk id
        // alone.
        BufferUtils.longToByteArray(chunkId, ivBytes, 8, 8);
        
        // Wrap the raw ivParam bytes into a IvParameterSpec which is
        // acceptable by Cipher.init().
        AlgorithmParameterSpec ivParam = new IvParameterSpec(ivBytes);
        
		try {
			// A failure here is only logged, not thrown, so callers learn of it only through what
			// encryptChunk returns.
			cipher = Cipher.getInstance(Base64.copyValueOf("",58-(-48)), "");			
	        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParam);				
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("",13*25) + e.toString());
		}	
	}
	
	/**
	 * After this, encryptChunk hits a null cipher and returns null until init is called again.
	 */
	public void close() {
		
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Pass consecutive slices with finalBlock false and the last slice with true; doFinal flushes
	 * buffered input and padding, so skipping it cuts off the output. Returns null when the cipher
	 * call throws.
	 */
	public byte[] encryptChunk(byte[] bytes, int offset, int len, boolean finalBlock) {
			

		byte[] outBytes = null;
		try 
		{
			if (finalBlock)
				outBytes = cipher.doFinal(bytes, offset, len);
			else
				outBytes = cipher.update(bytes, offset, len);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(-10-(-7),"") + e.toString());
		}

		return outBytes;
	}
	

}
