/*
 * Rebuilds one encryption entry from bytes: a version byte that is skipped, a type byte, then
 * fields for that type. Type 1 gives a CupertinoEncInfo from key, IV and URL; type 2 a
 * PlayReadyKeyInfo from algorithm id, IV length, key id, seed, content key, checksum and license
 * URL. Any other type gives null, as does a read error, which is logged first. Each variable field
 * is a 2-byte length followed by that many bytes, and a length of 0 or less leaves the field null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory {

	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] buf)
	{
		return deserialize(ByteBuffer.wrap(buf));
	}

	public static IDvrEncryptionInfo deserialize(ByteBuffer stream)
	{
		try
		{
			stream.get(); // version, not used for now
			
			// The type byte is read as a signed value and matched against 1 and 2 only.
			int encType = stream.get();
			IDvrEncryptionInfo c = null;
			switch(encType)
			{
				case 1:
					// Lengths are read as signed 2-byte values, so only lengths from 1 to 32767
					// lead to a read of field bytes.
					int keyLen = stream.getShort();
					String key = null;
					if(keyLen>0)
					{
						byte[] keyBytes = new byte[keyLen];
						stream.get(keyBytes, 0, keyLen);
						// Key and IV bytes become Strings using the platform default charset,
						// while the URL stays as raw bytes.
						key = new String(keyBytes);
					}
					int ivLen = stream.getShort();
					String iv = null;
					if(ivLen>0)
					{
						byte[] ivBytes = new byte[ivLen];
						stream.get(ivBytes, 0, ivLen);
						iv = new String(ivBytes);
					}
					int urlLen = stream.getShort();
					byte[] urlBytes = null;
					if(urlLen>0)
					{
						urlBytes = new byte[urlLen];
						stream.get(urlBytes, 0, urlLen);
					}
					
					c = new CupertinoEncInfo(key, urlBytes, iv);
					break;
					
				case 2:	
					PlayReadyKeyInfo p = new PlayReadyKeyInfo();
					
					p.setAlgorithmId(stream.getInt());
					// The IV length is stored as a 4-byte number only; no IV bytes follow it, and
					// the next length-prefixed field is the seed.
					p.setIvLen(stream.getInt());
					
					
					keyLen = stream.getShort();
					byte[] keyIdBytes = null;
					if(keyLen>0)
					{
						keyIdBytes = new byte[keyLen];
						stream.get(keyIdBytes, 0, keyLen);
					}
					p.setKeyId(keyIdBytes);
					

					ivLen = stream.getShort();
					byte[] seedBytes = null;
					if(ivLen>0)
					{
						seedBytes = new byte[ivLen];
						stream.get(seedBytes, 0, ivLen);
					}
					p.setSeed(seedBytes);
					
					
					int encryptedKeyLen = stream.getShort();
					byte[] encryptedKeyBytes = null;
					if(encryptedKeyLen>0)
					{
						encryptedKeyBytes = new byte[encryptedKeyLen];
						stream.get(encryptedKeyBytes, 0, encryptedKeyLen);
					}
					p.setContentKey(encryptedKeyBytes);

					
					int checksumKeyLen = stream.getShort();
					byte[] checksumKeyBytes = null;
					if(checksumKeyLen>0)
					{
						checksumKeyBytes = new byte[checksumKeyLen];
						stream.get(checksumKeyBytes, 0, checksumKeyLen);
					}
					p.setChecksum(checksumKeyBytes);

					
					urlLen = stream.getShort();
					String uri = null;
					if(urlLen>0)
					{
						byte[] url = new byte[urlLen];
						stream.get(url, 0, urlLen);
						uri = new String(url);
					}
					p.setLicenseURL(uri);
					
					c = p;
					break;

				default:
					break;
			}
			return c;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(63*13, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
