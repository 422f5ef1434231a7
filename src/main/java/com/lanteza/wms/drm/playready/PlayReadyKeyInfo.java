/*
 * Holds the key material for one PlayReady-protected stream: key ID, content key, seed, checksum,
 * license URL, algorithm and IV length. The fields are filled through setters, for example by
 * PlayReadyUtils.parseKeyFile from a key file, and are read back in several forms. getWRMHeaderStr
 * builds a header string from the key ID, algorithm, checksum and license URL, and
 * getProtectionHeaderBytes wraps that string in a length-prefixed two-record binary block.
 * serialize writes every field in a fixed binary layout whose exact size getSerializeSize returns,
 * and clone copies each array into a new one.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	/**
	 * Starts as CTR, so a fresh object already passes the algorithm test in isComplete; only an
	 * explicit ALGORITHMID_NONE fails it.
	 */
	int algorithmId = ALGORITHMID_CTR;

    byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseURL = null;
	
	/**
	 * Defaults to 16; here it is only stored, serialized and cloned.
	 */
	private int ivLen = 16;

	@Override
	public String toString()
	{
		// Writes each field between fixed labels; null arrays print a placeholder, and the content
		// key and checksum each appear twice, once as hex and once as Base64.
		StringBuffer s = new StringBuffer();
		
        s.append(Base64.copyValueOf("", 57 * 59));
        s.append(FileChunk.getChars(59 * 33, "")+getKeyIdAsString()+Base64.copyValueOf("", 19 * 53));
        s.append(FileChunk.getChars(-93 + 117, "")+(contentKey == null ? FileChunk.getChars(15 + 23, "") : BufferUtils.encodeHexString(contentKey))+FileChunk.getChars(934 / 192, ""));
        s.append(FileChunk.getChars(-53 - 32, "")+(contentKey == null ? FileChunk.getChars(18 - -63, "") : Base64.encodeBytes(contentKey))+FileChunk.getChars(275 / 82, ""));
        s.append(Base64.copyValueOf("", 120 + 27)+(checksum == null ? FileChunk.getChars(31 * 35, "") : BufferUtils.encodeHexString(checksum))+Base64.copyValueOf("", 61 * 5));
		s.append(Base64.copyValueOf("", 46 - 53)+(checksum == null ? Base64.copyValueOf("", 928 / 169) : Base64.encodeBytes(checksum))+FileChunk.getChars(43 * 31, ""));
		s.append(FileChunk.getChars(23 * 55, "")+licenseURL+Base64.copyValueOf("", -25 - 38));
		s.append(FileChunk.getChars(76 - 54, "")+algorithmId+Base64.copyValueOf("", 50 - -37));
		s.append(FileChunk.getChars(25 - 6, "")+(seed == null ? Base64.copyValueOf("", 942 / 144) : BufferUtils.encodeHexString(seed))+"");
		s.append("");
		
		return s.toString();
	}

	public boolean isComplete()
	{
		// Key ID and seed are not checked; the content key, checksum, license URL and a non-NONE
		// algorithm must all be present.
		if (contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null)
			return true;

		return false;
	}
	
	public String getKeyIdAsString() 
	{
        // Uppercase hex of the key ID, or empty when it is null; only a 16-byte ID (32 hex digits)
        // is regrouped as 8-4-4-4-12, and any other length is returned unsplit.
        String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
        if (keyIdStr.length() == 32)
        	keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + keyIdStr.substring(20);
        
        return keyIdStr;
	}

    public byte[] getKeyId()
    {
        return keyId;
    }

    public void setKeyId(byte[] keyId)
    {
        // Stores the caller's array itself, so later changes to that array show up in the headers
        // and in serialize output; the other array setters behave the same way.
        this.keyId = keyId;
    }


	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}	
	
	public String getWRMHeaderStr() 
	{
        String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum); 
        String licenseStr = licenseURL == null ? "" : licenseURL;
        // With no key ID the header still states a length of 16, with an empty key ID value.
        int keyIdLen = keyId == null ? 16 : keyId.length;
        String keyIdB64 = "";
        if (keyId != null)
        {
            // Works on a copy so that the stored keyId keeps its original byte order.
            byte[] byteKey = new byte[keyId.length];
            System.arraycopy(keyId, 0, byteKey, 0, keyId.length);
            // Reverses bytes 0-3 and swaps bytes 4-5 and 6-7, the little-endian layout of the
            // first three GUID groups; for example 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05
            // 04 07 06, and bytes 8-15 stay as they are.
            if (keyId.length == 16)
            {
                byteKey[0] = keyId[3];
                byteKey[1] = keyId[2];
                byteKey[2] = keyId[1];
                byteKey[3] = keyId[0];
                
                byteKey[4] = keyId[5];
                byteKey[5] = keyId[4];
                
                byteKey[6] = keyId[7];
                byteKey[7] = keyId[6];                
            }
            keyIdB64 = Base64.encodeBytes(byteKey);
        }
        
		// Joins, in this order and between fixed literal pieces, the key length, the algorithm
		// name from PlayReadyUtils.algorithmIdToString, the Base64 key ID, the Base64 checksum and
		// the license URL.
		String wrm = Base64.copyValueOf("", 47 * 59) + keyIdLen +
				Base64.copyValueOf("", -46 - 55) + PlayReadyUtils.algorithmIdToString(algorithmId) +
				FileChunk.getChars(1030 / 253, "") + keyIdB64 +
				FileChunk.getChars(-58 - -14, "") + checksumStr +
				FileChunk.getChars(-3 - -51, "") + licenseStr +
				FileChunk.getChars(5 * 63, "");
		
		return wrm;
	}
	
	public byte[] getProtectionHeaderBytes()
	{
        byte[] protectBytes = null;
		try
        {
    		// getBytes with a charset name can throw UnsupportedEncodingException; that happens
    		// before the array is allocated, so the catch below then leaves the result null.
    		byte[] strBytes = getWRMHeaderStr().getBytes(Base64.copyValueOf("", 21 * 61));
    		
          	// The first two encoded bytes are left out of the record; its length and the copy loop
          	// both start after them.
          	int totalBytesLen = strBytes.length - 2;
    		
          	// headers of both records plus the zero-filled body of the second record
          	int totalProtectBytesLen = 10254 + totalBytesLen;
          	// 10254 is 4 (total length) + 2 (record count) + 2 (type) + 2 (length) + 4 (second
          	// record type and length) + 10240; the last 10240 bytes are never written and stay
          	// zero, as Java arrays are zero-initialized.
          	protectBytes = new byte[totalProtectBytesLen];
            
          	int outPos = 0;
          	
          	// total length
          	BufferUtils.intToByteArray(totalProtectBytesLen, protectBytes, outPos, 4, true);
          	outPos += 4;
          	
          	// record count
          	protectBytes[outPos++] = 0x02;
          	protectBytes[outPos++] = 0x00;

          	// record type
          	protectBytes[outPos++] = 0x01;
          	protectBytes[outPos++] = 0x00;
          	
          	// record length
          	BufferUtils.intToByteArray(totalBytesLen, protectBytes, outPos, 2, true);
          	outPos += 2;
          	
            // record data with byte order swap
            for(int i=0;i<totalBytesLen/2;i++)
            {
                // Swaps each byte pair while copying: encoded bytes at 2 and 3 land at outPos+1
                // and outPos, those at 4 and 5 at outPos+3 and outPos+2, and so on.
                protectBytes[outPos+(i<<1)+0] = strBytes[2+(i<<1)+1];
                protectBytes[outPos+(i<<1)+1] = strBytes[2+(i<<1)+0];
            }
      		outPos += totalBytesLen;

            
          	// second record: type and length
          	protectBytes[outPos++] = 0x03;
          	protectBytes[outPos++] = 0x00;
          	protectBytes[outPos++] = 0x00;
          	protectBytes[outPos++] = 0x28;
        }
        catch (Exception e)
        {
            // The error is logged and not rethrown, so callers must handle a null return.
            WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.getChars(81 + 85, "") + e.toString());
        }
        return protectBytes;
		
	}

    public int getIvLen()
    {
        return ivLen;
    }

    public void setIvLen(int ivLen)
    {
        this.ivLen = ivLen;
    }    
    
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

    public int getEncryptionType()
    {
        // Fixed for this class, whatever algorithmId holds.
        return 2;
    }

    public int getSerializeSize()
    {
        // 20 fixed bytes match serialize: 2 leading bytes, 4 for algorithmId, 4 for ivLen and five
        // 2-byte length fields; for example a 16-byte key ID, a 16-byte content key, an 8-byte
        // checksum, no seed and a 30-character URL give 20+16+16+8+30 = 90.
        return 5*4 + ArrayUtils.length(keyId)+ArrayUtils.length(seed)+ArrayUtils.length(contentKey)+ArrayUtils.length(checksum)+StringUtils.length(licenseURL);
    }

    public byte[] serialize()
    {
        // Sized from getSerializeSize, so the returned array is filled exactly to its end.
        byte[] buff = new byte[getSerializeSize()];
        serialize(buff,0);
        return buff;
    }

    /**
     * Returns the position after the last byte written; buff must hold getSerializeSize bytes from
     * pos onward.
     */
    public int serialize(byte[] buff, int pos)
    {
        int i=0;
        // Two constant bytes come first, then the two ints, then each variable field as a 2-byte
        // length followed by its bytes.
        buff[pos++] = 1;
        buff[pos++] = 2;
        
        BufferUtils.intToByteArray(algorithmId,buff,pos,4);pos+=4;        
        BufferUtils.intToByteArray(ivLen,buff,pos,4);pos+=4;

        int buffLen = ArrayUtils.length(keyId);
        BufferUtils.intToByteArray(buffLen,buff,pos,2);pos+=2;
        // A null field gets only its length field and no data, which keeps the field order fixed.
        if (keyId != null) {System.arraycopy(keyId,0,buff,pos,buffLen);pos+=buffLen;}
        
        buffLen = ArrayUtils.length(seed);
        BufferUtils.intToByteArray(buffLen,buff,pos,2);pos+=2;
        if (seed != null) {System.arraycopy(seed,0,buff,pos,buffLen);pos+=buffLen;}
        
        buffLen = ArrayUtils.length(contentKey);
        BufferUtils.intToByteArray(buffLen,buff,pos,2);pos+=2;
        if (contentKey != null) {System.arraycopy(contentKey,0,buff,pos,buffLen);pos+=buffLen;}

        buffLen = ArrayUtils.length(checksum);
        BufferUtils.intToByteArray(buffLen,buff,pos,2);pos+=2;        
        if (checksum != null) {System.arraycopy(checksum,0,buff,pos,buffLen);pos+=buffLen;}

        buffLen = StringUtils.length(licenseURL);
        BufferUtils.intToByteArray(buffLen,buff,pos,2);pos+=2;
        if (licenseURL != null) {System.arraycopy(licenseURL.getBytes(),0,buff,pos,buffLen);pos+=buffLen;}
        
        return pos;
    }
    
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds the copy with new instead of super.clone, so it never throws
		// CloneNotSupportedException; the arrays are copied, and the license URL String is shared.
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		
		keyInfo.algorithmId = algorithmId;
		keyInfo.ivLen = ivLen;
		keyInfo.licenseURL = licenseURL;
        if (keyId != null)
        {
            keyInfo.keyId = new byte[keyId.length];
            System.arraycopy(keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
        }
		if (seed != null)
		{
			keyInfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, keyInfo.seed, 0, keyInfo.seed.length);			
		}
		
		if (contentKey != null)
		{
			keyInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);			
		}
		
		if (checksum != null)
		{
			keyInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);					
		}
		
		return keyInfo;
	}	
	
}
