/*
 * Handles each decoded request on a MINA session. It can authenticate the request against the
 * server's admin key, a date window and an authorization digest, and decrypt its body. It then
 * dispatches the request to a command chosen by a query parameter, encrypts the response body and
 * writes the response back. validateRequest derives a per-request key and stores it on the
 * response, and messageReceived later encrypts the reply with that same key. Helpers log their
 * failures and return null instead of throwing.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * Default allowed skew between the request's date header and the server clock, in
	 * milliseconds: 1 * 60 * 1000 = 60000, one minute.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 1 * 60 * 1000;

	private CommandInterfaceCommandHandler commandHandler = null;
	private IServer server = null;
	/**
	 * Zero or a negative value turns off the date-window check in validateRequest.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived skips authentication and body decryption, and replies go out
	 * unencrypted because only validateRequest sets a key on the response.
	 */
	private boolean validateRequests = true;
	
	/**
	 * FastDateFormat instances can be shared across threads, so one formatter serves every call to
	 * getHTTPDate.
	 */
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(FileChunk.getChars(784 / 185, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties props = this.server.getProperties();
		// The current field values are passed as the defaults for these two property lookups.
		messageDateTolerance = props.getPropertyInt(FileChunk.getChars(18 + 74, ""), messageDateTolerance);
		validateRequests = props.getPropertyBoolean(Base64.copyValueOf("", -66 - 33), this.validateRequests);
	}

	public void sessionCreated(IoSession session) {
	}

	public void sessionOpened(IoSession session) {
		// MINA idle times are in seconds, so 10000 / 1000 marks the session idle after 10 seconds
		// with no reads or writes; sessionIdle takes no action on it.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10000 / 1000);
	}

	public void sessionClosed(IoSession session) throws Exception {
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
	}
	
	public String getHTTPDate()
	{
		Date dateNow = new Date();
		return httpDateFormat.format(dateNow) + Base64.copyValueOf("", -32 - 21);
	}
	
	/**
	 * Hashes the admin key followed by the request's hex digest and keeps the first 16 bytes of
	 * the hash as the key, so the same inputs always give the same key; returns null if hashing
	 * fails.
	 */
	private static byte[] deriveKey(String adminKey, String digestHex)
	{
		byte[] keyBytes = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.copyValueOf("", 505 / 100));
			digestHex = adminKey + "" + digestHex;
			byte[] secretBytes = digestHex.getBytes(Base64.copyValueOf("", 49 * 37));
			secretBytes = md.digest(secretBytes);
			if (secretBytes != null)
			{
				keyBytes = new byte[16];
				System.arraycopy(secretBytes, 0, keyBytes, 0, keyBytes.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", 271 / 41) + e.toString());
		}
		return keyBytes;
	}

	/**
	 * Returns the hex text of the digest of str, or null when the digest cannot be computed;
	 * validateRequest compares this text with the authorization header.
	 */
	private static String hexDigest(String str)
	{
		String ret = null;
		
		byte[] digest = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.copyValueOf("", 79 + 117));
		    digest = md.digest(str.getBytes(Base64.copyValueOf("", 55 * 57)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(8 - -11, "") + e.toString());
		}
		if (digest != null)
		{
			ret = BufferUtils.encodeHexString(digest);
		}

		return ret;
	}
	
    /**
     * A fresh SimpleDateFormat per call avoids sharing a formatter that is not thread-safe.
     */
    public static String httpDate()
    {
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.copyValueOf("", 679 / 111), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(FileChunk.getChars(-50 - -22, "")));
		return sdf.format(new Date()) + Base64.copyValueOf("", 593 / 136);
	}	
    
    /**
     * Returns null after logging when dateStr is null or cannot be parsed, and validateRequest
     * treats that as a rejected request.
     */
    public static Date parseHTTPDate(String dateStr) 
    {
		Date date = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.getChars(364 / 59, ""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(FileChunk.getChars(716 / 212, "")));
		try
		{
			date = sdf.parse(dateStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", 49 + 96) + dateStr + FileChunk.getChars(-15 - 46, "") + e.toString());
		}

		return date;
    }
    
	/**
	 * Returns null after logging on any failure, such as an unusable key or ciphertext;
	 * validateRequest then rejects the request.
	 */
	private static byte[] decrypt(byte[] keyBytes, byte[] messageBytes)
	{
		byte[] decryptedBytes = null;
    	try
    	{
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, Base64.copyValueOf("", 367 / 116));
    		Cipher cipher = Cipher.getInstance(FileChunk.getChars(9 * 17, ""));
    		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    		decryptedBytes = cipher.doFinal(messageBytes);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(13 + 58, "") + e.toString());
    	}

		return decryptedBytes;
	}
	
	/**
	 * Mirror of decrypt; a null result makes messageReceived send the body unencrypted.
	 */
	private static byte[] encrypt(byte[] key, byte[] messageBytes)
	{
		byte[] encryptedBytes = null;
    	try
    	{
			SecretKeySpec skeySpec = new SecretKeySpec(key, FileChunk.getChars(1448 / 226, ""));
    		Cipher cipher = Cipher.getInstance(Base64.copyValueOf("", 73 + 56));
    		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    		encryptedBytes = cipher.doFinal(messageBytes);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", 644 / 133) + e.toString());
    	}

		return encryptedBytes;
	}


	
	/**
	 * Any missing field, mismatch or exception returns false. With the default tolerance, a date
	 * header 45 seconds from the server clock gives tDiff 45000, which is within 60000, so
	 * checking continues; 90 seconds gives 90000 and the request is rejected.
	 */
	private final boolean validateRequest(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		boolean valid = false;
		
		try
		{
			// A server that is not a Server instance throws ClassCastException here, and the catch
			// below turns that into false.
			String adminKey = ((Server)server).getAdminGUID();
			if (adminKey == null)
				return false;

			String method = request.getMethod();
			if (method == null)
				return false;
						
			String path = request.getPath();
			if (path == null)
				return false;

            String protocol = request.getProtocolStr();
            if (protocol == null)
    			return false;
            
            String httpDateStr = request.getHeader(Base64.copyValueOf("", 33 * 61));
            if (httpDateStr == null)
    			return false;
            
            long contentLength = request.getContentLength();
            
			Date httpdate = parseHTTPDate(httpDateStr);
            if (httpdate == null)
    			return false;

			long tDiff = Math.abs(new Date().getTime() - httpdate.getTime());
			if (messageDateTolerance > 0 && tDiff > messageDateTolerance)
				return false;
			
			// The fields are joined with newlines in this fixed order, and the authorization
			// header must carry the hex digest of exactly this text, so any change here must match
			// whatever produces that header.
			String digest = method + "\n" + path + "\n" + protocol + "\n" + httpDateStr + "\n" + contentLength + "\n" + adminKey;
			
			String digestHex = hexDigest(digest);
			
			byte[] keyBytes = deriveKey(adminKey, digestHex);
			
			// The key is stored before the authorization check, so a response can carry a key even
			// when the checks below reject the request.
			if (response != null)
				response.setEncryptionKey(keyBytes);
			
            String authorizationStr = request.getHeader(Base64.copyValueOf("", -40 - -13));
			if (authorizationStr == null)
				return false;
			
			authorizationStr = authorizationStr.trim();
			
			// Only the second space-separated token is compared, case-sensitively, with the
			// digest; the first token and any after the second are ignored.
			String authorizationStrParts[] = authorizationStr.split(" ");
			if (authorizationStrParts.length < 2 || authorizationStrParts[1].equals(digestHex) == false)
				return false;
                                                    
			valid = true;
			// A declared body must decrypt with the derived key, and the decrypted bytes replace
			// it so commands see plaintext; a request with content length 0 is valid without a
			// body.
			if (contentLength > 0)
			{
				valid = false;
				if (keyBytes != null)
				{
	    			byte[] encryptedContent = request.getBody();
	    			if (encryptedContent != null)
	    			{
	    				byte[] decryptedContent = decrypt(keyBytes, encryptedContent);
	    				if (decryptedContent != null)
	    				{
	    					valid = true;
	    					request.setBody(decryptedContent);
	    				}
	    			}
				}
			}
			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", 1437 / 219) + e.toString());
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Messages of any other type are dropped without a reply. Otherwise a response is always
	 * written: 404 for failed validation, a missing query parameter or no matching command, 500 if
	 * the command throws, and otherwise whatever the command set.
	 */
	public void messageReceived(IoSession session, Object message) {
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage) message;
		CommandInterfaceResponseMessage response = null;
		request.setIoSession(session);
		response = new CommandInterfaceResponseMessage();

		boolean validRequest = true;
		
		if (validateRequests)
		{
			validRequest = validateRequest(request, response);
			if (validRequest == false)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.copyValueOf("", 40 - -53));
				response.setResponseCode(404);
			}
		}
 				
		if (validRequest)
		{
			String queryName = request.getQueryParam(Base64.copyValueOf("", 1011 / 167));
			if (queryName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(15 * 53, ""));
				response.setResponseCode(404);
			}
			else
			{
				// Lowercased before lookup, and the handler matches names exactly, so commands
				// registered under names with uppercase letters are never found.
				queryName = queryName.toLowerCase();
				ICommandInterfaceCommand command = commandHandler.getCommand(queryName, request);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(434 / 132, "") + queryName);
					response.setResponseCode(404);
				}
				else
				{
					try
					{
						command.invoke(request, response);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(7 * 27, "") + e.toString());
						response.setResponseCode(500);
					}
				}
			}
		}
		if (response != null)
		{
			byte[] content = response.getBody();
			byte[] keyBytes = response.getEncryptionKey();
     		// The body is encrypted only when validation produced a key; if encryption fails, the
     		// original body is sent.
     		if (content != null && keyBytes != null)
			{
    			byte[] encryptedContent = encrypt(keyBytes, content);
    			if (encryptedContent != null)
    				response.setBody(encryptedContent);
			}
     		
			try {
				session.write(response);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", 55 * 27) + e.toString());
			}
		}
	}

	/**
	 * Any error raised on the session closes the connection rather than sending a reply.
	 */
	public void exceptionCaught(IoSession session, Throwable error) {
		session.close();
	}

	/**
	 * @return the messageDateTolerance
	 */
	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}

	/**
	 * @param messageDateTolerance the messageDateTolerance to set
	 */
	public void setMessageDateTolerance(int messageDateTolerance) {
		this.messageDateTolerance = messageDateTolerance;
	}
}
