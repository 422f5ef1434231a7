/*
 * Encrypts sample data with the content key from a PlayReadyKeyInfo, in either counter mode or CBC
 * mode. init must come first: it selects the cipher, builds the key and seeds a 64-bit counter
 * from SecureRandom. For each sample, startEncrypt derives the IV from the counter and advances
 * it. One or more encryptChunk calls follow, sharing that IV and, in counter mode, a running block
 * index. Errors are logged and show up as null results rather than exceptions.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static, so provider registration runs once per process, on the first init of any instance.
	 */
	public static boolean initProvider = true;

	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;

	private PlayReadyKeyInfo keyInfo = null;

	private long counter = 0;
	private int blockIndex = 0;

	private byte[] iv = null;

	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int blockSize = 16;

	private byte[] counterBlock = new byte[16];
	private byte[] keystreamBlock = new byte[16];

	private final void registerProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.copyValueOf("", 75) + e.toString());
			}
			// Cleared even when registration threw, so a failure is not retried.
			initProvider = false;
		}
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();

		registerProvider();
		
		SecureRandom rnd = new SecureRandom();
		byte nextCTR[] = new byte[8];
		rnd.nextBytes(nextCTR);
		// A random starting point makes the IVs of separate encryptors differ; each later sample
		// advances the counter by one.
		counter = BufferUtils.byteArrayToLong(nextCTR);

		byte[] contentKey = keyInfo.getContentKey();
		keySpec = new javax.crypto.spec.SecretKeySpec(contentKey, FileChunk.getChars(279, ""));
		try
		{
			switch (algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR:
					// The counter-mode cipher is initialised once here with the key only;
					// encryptCtr builds its keystream by encrypting counter blocks itself.
					cipher = javax.crypto.Cipher.getInstance(Base64.copyValueOf("", 70), "");
					cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec);
					break;
				case PlayReadyKeyInfo.ALGORITHMID_CBC:
					// The CBC cipher is not initialised here; encryptCbc initialises it for each
					// chunk with the current IV.
					cipher = javax.crypto.Cipher.getInstance(FileChunk.getChars(5, ""), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.copyValueOf("", 2255) + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.copyValueOf("", -51) + e.toString());
		}
	}
	
	private final byte[] buildIvBytes(long ctr)
	{
		byte[] iv = null;
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				// 8 bytes
				iv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(ctr, iv, 0, CTR_IVSIZESMALL);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				iv = new byte[CTR_IVSIZELARGE];				
				// 16 bytes
				BufferUtils.longToByteArray(ctr, iv, 0, CTR_IVSIZESMALL);
				// The same 8-byte counter value fills both halves of the 16-byte CBC IV.
				BufferUtils.longToByteArray(ctr, iv, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
				break;
		}
		return iv;
	}

	public byte[] startEncrypt()
	{
		// Returns the IV so the caller can store it with the sample, e.g. through
		// PlayReadyEncryptionResult.setIv.
		iv = buildIvBytes(counter);
		
		// Bytes 0-7 of the counter block take the IV; bytes 8-12 stay zero and bytes 13-15 hold
		// the block index.
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		counter++;
		// The block index restarts at zero for each sample, so all chunks of one sample continue a
		// single keystream.
		blockIndex = 0;
		return iv;
	}

	public void stopEncrypt()
	{
	}

	private final byte[] encryptCbc(final byte[] data, final int offset, final int length)
	{
		int size = length;

		byte[] encData = new byte[size];
		System.arraycopy(data, offset, encData, 0, encData.length);

		try
		{
			// Re-initialised on every chunk with the sample IV, so each chunk starts its chaining
			// from that IV rather than from the previous chunk's last block. Example: a 40-byte
			// chunk encrypts 32 bytes and keeps 8.
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			// only whole 16-byte blocks are encrypted, the trailing bytes stay clear
			int block = length % 16;
			cipher.doFinal(data, offset, length - block, encData, 0);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.copyValueOf("", 16) + e.toString());
			return null;
		}
		return encData;
	}

	public void startSegment()
	{
	}

	private final byte[] encryptCtr(final byte[] data, final int offset, final int length)
	{
		final byte[] encData = new byte[length];

		System.arraycopy(data, offset, encData, 0, length);

		try
		{
			// Only the low 24 bits of the block index go into the counter block, most significant
			// byte first.
			counterBlock[13] = (byte) ((blockIndex >> 16) & 0xff);
			counterBlock[14] = (byte) ((blockIndex >> 8) & 0xff);
			counterBlock[15] = (byte) (blockIndex & 0xff);

			int idx = 0;
			int bytesLeft = length;
			int bytesLen = offset;
			// The loop runs at least once, so even a zero-length chunk consumes one counter value.
			do
			{
				int bytesProcessed = blockSize;
				if (idx+bytesProcessed > length)
					bytesProcessed = length - idx;

				// Encrypts the counter block into keystreamBlock; the data is then XORed with that
				// keystream, so the same routine also reverses itself.
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
				for (int i=0; i<bytesProcessed; i++)
				{
					encData[idx+i] = (byte)((keystreamBlock[i] ^ data[bytesLen + i]));
				}

				blockIndex++;
				counterBlock[13] = (byte) ((blockIndex >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockIndex >> 8) & 0xff);
				counterBlock[15] = (byte) (blockIndex & 0xff);

				bytesLeft -= bytesProcessed;
				idx += bytesProcessed;
				bytesLen += bytesProcessed;
			} while (bytesLeft > 0);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(114, "") + e.toString());
			e.printStackTrace();
			return null;
		}
		return encData;
	}
	
	public byte[] encryptChunk(final byte[] data, final int offset, final int length)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				return encryptCtr(data, offset, length);
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				return encryptCbc(data, offset, length);
			default:
				return null;
		}
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

}
