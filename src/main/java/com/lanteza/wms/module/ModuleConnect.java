/*
 * Handles a client's connect request. connect copies fields of the connect object (third request
 * parameter) into the Client and its properties, splits the URI into application name, instance
 * name and query string, and resolves the application instance under the vhost's application write
 * lock. It then queues replies on the client's ResponseFunctions: a raw-bytes message first, then
 * an accept or reject reply plus, on reject, a trailing raw-bytes message. Seed arrays derived
 * from lc and BigIntegers in MediaStreamBase.sinfo are compared byte by byte before and after the
 * reply, and a mismatch ends the JVM. The nested tables hold string and int data read through the
 * static get accessors.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";
	
	/**
	 * Source bytes for every seed array in this class; each seed is allocated with lc.length bytes
	 * and starts as a copy of lc before XOR steps are applied.
	 */
	public static final byte lc[] = new byte[] {};

	/**
	 * Mutable static shared by every connection: when true, the accepted reply gets a second AMF
	 * object set at body index 2 in addition to the main accept object.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Mutable static shared by every connection: when true, a mixed array holding serverVersion is
	 * added to the accept object.
	 */
	public static boolean sendVersionArray = true;
	
	public static final String CONNECT_PROPERTY_PREFIX = "";

	
	/**
	 * Returns row a of IntTables.intTableAx as the shared array itself, not a copy, so writes into
	 * the returned row are seen by later callers; an index outside the table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int a){
		 return IntTables.intTableAx[a];
		}
		
	/**
	 * Hands back the AltStringTable.entries array itself, so a caller that replaces an element
	 * changes what getK2 returns everywhere afterwards.
	 */
	public static String[] getK2(){ 
		  return AltStringTable.entries;
		}

	
	/**
	 * Plain index into StringTable.entries; the strings were produced once when StringTable was
	 * initialised, so repeated calls return the same String instances.
	 */
	public static String getN(int i) {
		return StringTable.entries[i];
	}

	/**
	 * Same table as getN but shifted by 26, so getNS(0) returns StringTable.entries[26] and
	 * getNS(3) returns entries[29].
	 */
	public static String getNS(int i) {
		return getN(i + 26);
	}

	/**
	 * Index into AltStringTable.entriesB, the second string array of that nested class, separate
	 * from the array getK2 returns.
	 */
	public static String getP2(int a) {
		return AltStringTable.entriesB[a];
	}

	// Writes a variable-length integer: 7 bits per byte, high bit set on all but the last byte
	public static void serializeInt(DataOutputStream out, int v){
		// Any IOException from the stream is swallowed, so a failed write leaves a partial
		// encoding with no signal to the caller.
		try {
			
			// Zero is written as the single byte 0; a negative v matches neither branch and writes
			// nothing.
			if(v==0){
				out.write(0);
			} else if (v>0) {
				// Four-byte case for values above 21 bits: pre-shifting by 3 and then dropping one
				// shift per byte puts bits 21-27, 14-20, 7-13 and 0-6 into the four bytes; bits
				// above bit 27 are masked away.
				if( v > 0x1fffff){
					v <<=3;
					out.write(((v >>24)&0x7f)| 0x80);
					v>>=1;
					out.write(((v>>16)&0x7f)| 0x80);
					v>>=1;
					out.write(((v>>8)&0x7f)| 0x80);
					v>>=1;
					out.write((v&0x7f));
				} else {
					// Three-byte case for 15 to 21 significant bits, with the same shift trick
					// starting from a shift of 2.
					if(v> 0x3fff){
						v <<=2;
						out.write(((v>>16)&0x7f)| 0x80);
						v>>=1;
						out.write(((v>>8)&0x7f)| 0x80);
						v>>=1;
						out.write((v&0x7f));
					} else {
						// Two-byte case, e.g. v=300: v<<1 is 600, (600>>8)&0x7f is 2 so 0x82 is
						// written, then v is 300 again and 300&0x7f is 44, giving 0x82 0x2C, which
						// reads back as 2*128+44=300.
						if(  v > 0x7f){ 
							v <<=1;
							out.write(((v>>8)&0x7f)| 0x80);
							v>>=1;
							out.write((v&0x7f));
						} else {
							out.write((v&0x7f));
						}
					}
				}
			}
			  
		} catch (Exception e){}
	}

	/**
	 * Processes one connect call: reads the connect object, picks the application and instance,
	 * runs module onConnect hooks, then queues either an accepted reply (status 200) or a rejected
	 * reply with a 404, 413, 302 or 401 status, and reports the outcome to the instance's
	 * connection counter. Must run on a VHostWorkerThread, since it casts the current thread to
	 * clear its context. params index 1 must be a Double call id, and client must be a Client.
	 */
	@SuppressWarnings("unchecked")
	public static void connect(
			IVHost vhost,
			IClient client,
			RequestFunction function,
			AMFDataList params){
			Client                    wmsClient            = (Client) client;
			ResponseFunctions         responseFunctions    = wmsClient.getRespFunctions();
			// The call id is echoed into the accepted or rejected reply so the client can pair the
			// reply with its request.
			double                    callId               = ((Double)params.get(1).getValue()).doubleValue();
			IApplication              app                  = null;
			IApplicationInstance      appInstance         = null;
			ModuleFunctions           moduleFunctions      = null;
			String                    pUri                 = "";
			// Stays true unless the instance's connection counter rejects the new connection;
			// false later selects status 413 and reject code 0.
			boolean                   ok                   = true;
			// Starts at the client's current chunk size; the connect object and the flash-version
			// test below may replace it.
			int                       sendChunkSize        = wmsClient.getSendChunkSize();
			// Default referrer, kept when the connect object has no referrer entry; it is compared
			// against a fixed value when the accept object is built.
			String clientReferrer=FileChunk.getChars(5 - -44, "");
			
            // Fields are read only when a third parameter is present and its type is an AMF
            // object; otherwise application and instance stay null and the request ends in a 404
            // rejection.
            if (params.size() >= 3)
            {
                AMFDataObj obj = (AMFDataObj)params.get(2);
                if (obj.getType() == AMFData.DATA_TYPE_OBJECT)
                {
                	
                	// Vhost-level listeners are notified before any field is parsed or any
                	// application is looked up.
                	VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
                	
                    String uri=FileChunk.getChars(35 + 13, "");
                    if (obj.containsKey(FileChunk.getChars(37 * 25, ""))){
                        uri = (String)obj.get((Base64.copyValueOf("", 56 - -39))).getValue();
                    }
                    if (obj.containsKey(FileChunk.getChars(59 * 3, "")))
                    {
                        wmsClient.setFlashVer((String)obj.get(Base64.copyValueOf("", 39 - -55)).getValue());
                    }
                    if (obj.containsKey(Base64.copyValueOf("", 241 / 73)))
                    {
                        String urlStr = (String)obj.get(FileChunk.getChars(31 - 28, "")).getValue();
                        // Everything from the first occurrence of the search text onward is
                        // dropped before the value is stored with setUri.
                        int pidx = urlStr.indexOf("");
                        if (pidx >= 0)
                            urlStr = urlStr.substring(0,pidx);
                        wmsClient.setUri(urlStr);
                    }
                    if (obj.containsKey(FileChunk.getChars(1163 / 228, "")))
                    {
                        clientReferrer = (String)obj.get(FileChunk.getChars(21 * 15, "")).getValue();
                        // A present but null value falls back to a fixed default, so setReferrer
                        // receives a non-null string.
                        if (clientReferrer == null) clientReferrer = FileChunk.getChars(2 + 109, "");
                        wmsClient.setReferrer(clientReferrer);
                    }
                    if (obj.containsKey(Base64.copyValueOf("", 9 + 45)))
                    {
                        String pageUrl = (String)obj.get(Base64.copyValueOf("", 37 - -32)).getValue();
                        // Same null fallback as the referrer, applied to the page URL.
                        if (pageUrl == null) pageUrl = FileChunk.getChars(959 / 219, "");
                        wmsClient.setPageUrl(pageUrl);
                    }
                    if (obj.containsKey(FileChunk.getChars(105 + 51, "")))
                    {
                        // A wrong type throws ClassCastException here, outside the try block; a
                        // null value makes doubleValue throw inside the try and falls back to
                        // encoding 0.
                        Double dver = (Double)obj.get(Base64.copyValueOf("", -14 - 26)).getValue();
                        double encoding;
                        try
                        {
                            encoding = dver.doubleValue();
                        }
                        catch(Exception ex)
                        {
                            encoding = 0.0;
                            WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 737 / 140) + dver + FileChunk.getChars(589 / 145, "") + ex.toString());
                        }
                        // Rounded to the nearest integer, so 3.0 becomes 3 and 0.4 becomes 0.
                        wmsClient.setObjectEncoding((int)Math.round(encoding));
                        
                    }
            
                    // Defaults to 0 when the key is absent or when its value is missing or not a
                    // Double, since every exception is ignored.
                    int capabilities = 0;
                    if (obj.containsKey(Base64.copyValueOf("", 49 - 32))){
                        try{
                        	capabilities = ((Double)obj.get(FileChunk.getChars(88 - 68, "")).getValue()).intValue();
                        }catch(Exception e){}
                    }
                    
                    wmsClient.setLiveRepeaterCapabilities(capabilities);
                    
                    String queryStr = "";
                    // Splits the URI at the first occurrence of the search text: the part after it
                    // becomes the query string and the part before it is parsed for names.
                    int idx = uri.indexOf("");
                    if (idx >= 0)
                    {
                        queryStr = uri.substring(idx+1);
                        uri = uri.substring(0,idx);
                    }
                    
                    // The first part is the application name and the second, if any, the instance
                    // name (empty otherwise). Further parts build the query string only when no
                    // query text was found above. They are concatenated in order, blank parts are
                    // skipped, and the join text goes only between two non-empty parts.
                    String[] parts = uri.split("");
                    pUri = parts[0].trim();
                    String appInstanceName = parts.length > 1 ? parts[1].trim() : "";
                    if (parts.length > 2 && queryStr.length() == 0)
                    {
                        for (int i=2;i<parts.length;i++)
                        {
                            String part = parts[i].trim();
                            if (part.length() > 0)
                            {
                                if (queryStr.length() > 0) queryStr += "";
                                queryStr += part;
                            }
                        }
                    }
                    
                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(7 * 5, "") + queryStr);
                    
                    wmsClient.setQueryStr(queryStr);
                    byte[] serverSeed = null;
                    // The vhost application write lock is held while the application and instance
                    // are resolved, the client is initialised and the connection is validated, so
                    // those steps do not run alongside other holders of the lock. The finally
                    // block releases it even when an exception is logged.
                    WMSReadWriteLock lock = vhost.getApplicationLock();
                    lock.writeLock().lock();
                    try
                    {
                        app = vhost.getApplication(pUri);
                        if (app != null)
                        {
                        	// serverSeed is created only once an application is found, so the
                        	// check after the lock runs only in that case.
                        	serverSeed = new byte[ModuleConnect.lc.length];
                            // The instance is resolved and bound to the client before validation,
                            // because validateNewConnection reads the client's connection holder.
                            appInstance = app.getAppInstance(appInstanceName);
                            wmsClient.init(appInstance);
                            System.arraycopy(ModuleConnect.lc, 0, serverSeed, 0, ModuleConnect.lc.length);
                            ok = appInstance.getConnectionCounter().validateNewConnection(wmsClient.getConnectionHolder(),serverSeed);
                        }
                        else
                        {
                            // No application matched, so app stays null and the request later ends
                            // in a 404 rejection.
                            WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(1191 / 175, "") + pUri + Base64.copyValueOf("", 51 - -50));
                        }
                    }
                    catch(Exception ex)
                    {
                    	WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(442 / 100, "") + ex.toString());
                    }
                    finally
                    {
                        lock.writeLock().unlock();
                    }
                    // Rebuilds the expected seed from lc by XORing, per byte i, vvBytes at (i+3)
                    // and (i+2) and vBytes at (i+8) and (i+1), each index taken modulo its array
                    // length. For example, with vvBytes of length 3, byte 0 uses vvBytes[0] and
                    // vvBytes[2]. The first byte that differs from serverSeed is logged and the
                    // process exits with status 1.
                    if(serverSeed!=null){
                        byte verifySeed[] = new byte[ModuleConnect.lc.length];
                        System.arraycopy(ModuleConnect.lc, 0, verifySeed, 0, ModuleConnect.lc.length);
                       BigInteger p = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1351 / 197));
                        BigInteger v = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 43 - -53));
                        byte vBytes[]=p.toByteArray();
                        byte vvBytes[]=v.toByteArray();
                        for(int i=0; i<ModuleConnect.lc.length;i++){
                        	verifySeed[i]^=vvBytes[ ((i+3))%vvBytes.length];
                        	verifySeed[i]^=vBytes[ (i+8)%vBytes.length];
                        	verifySeed[i]^=vvBytes[ ((i+2) )%vvBytes.length];
                        	verifySeed[i]^=vBytes[ (i+1)%vBytes.length]; 
                        	if(verifySeed[i]!=serverSeed[i]){
                        		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(35 * 15, "") + serverSeed[i] + "" + verifySeed[i]);
                                System.exit(1);
                        	}
                        }
                    }
                    
                    // Clear the thread locals for this thread
                    ((VHostWorkerThread)Thread.currentThread()).clearContext();
                    
                    // Copy the properties
                    WMSProperties props = wmsClient.getProperties();
                    // Each key is debug-logged. Only values whose type code is one of the four
                    // listed are copied into the client properties, under a fixed prefix plus the
                    // key; other values are skipped.
                    for (String key : obj.getKeys())
                    {
                        AMFData value = obj.get(key);
                        if (value == null)
                            continue;
                        switch(value.getType())
                        {
                            case 0:
                            case 1:
                            case 2:
                            case 5:
                                AMFDataItem item = (AMFDataItem)value;
                                props.setProperty(Base64.copyValueOf("", 70 + 72) + key, item.getValue());
                                // A chunk size entry is applied only when it lies in 0..8388607
                                // (2^23-1). For example, 4096 replaces sendChunkSize, while -1 or
                                // 9000000 are ignored and the earlier size is kept.
                                if (key.equalsIgnoreCase(FileChunk.getChars(9 + 24, "")))
                                {
                                    int chunkSize = item.intValue();
                                    if (chunkSize >= 0 && chunkSize <= 8388607)
                                    {
                                        sendChunkSize = chunkSize;
                                        wmsClient.setSendChunkSize(sendChunkSize);
                                        WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(1541 / 227, "") + sendChunkSize);
                                    }
                                }
                                break;
                        }
                        getLogger().debug(FileChunk.getChars(975 / 244, "") + key + "" + obj.get(key));
                    }

                }
                // Logged with status 100 whenever a third parameter exists, even if it was not an
                // object.
                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(-7 - -35, ""), "", 100, wmsClient.getIp());
            }
            
			// When testFlashVersion returns a value of 0 or more, the chunk size is raised to
			// Client.LARGECHUNKSIZE. A larger configured size is never lowered.
			int testFlashVersion=wmsClient.testFlashVersion(new int[] {});
			if((testFlashVersion>=0) && (sendChunkSize<Client.LARGECHUNKSIZE)){
				sendChunkSize=Client.LARGECHUNKSIZE;
				wmsClient.setSendChunkSize(sendChunkSize);
			}
						

            byte[] winSizeMapEmpty = new byte[] {  };
            // Queued before the accept or reject reply, so these raw bytes are sent first.
            ResponseFunction respFunc = new ResponseFunction(wmsClient);
            respFunc.addBytes((wmsClient.getProtocol() == 1) ? winSizeMapEmpty : winSizeMapEmpty);
			// Add the response function to the list
            responseFunctions.add(respFunc);
            // copiedServerSeed is lc with each byte i XORed with qBytes[(i+11) % qBytes.length].
            // It is passed to the connection counter on accept or reject, then checked by
            // verifyChecksum.
            byte copiedServerSeed[]=new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc, 0, copiedServerSeed, 0, ModuleConnect.lc.length);
            BigInteger q = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 18 - -44));
            byte qBytes[]=q.toByteArray();
            for(int i=0;i<copiedServerSeed.length;i++){
            	copiedServerSeed[i]=(byte) (copiedServerSeed[i]^qBytes[(i+ 11)%qBytes.length]);
            }
            // Get and invoke the relevant module methods for this application.
			if (app != null && appInstance != null)
			{
				// The referrer check runs only when the instance has a domain list; it is followed
				// by onConnect. The accept flag, description, attributes and objects read below
				// are all read after onConnect returns, so values set during onConnect are
				// reflected in the reply.
				String[] domains = appInstance.getAllowDomains();
				if(domains!=null)
					wmsClient.setAcceptConnection(SecurityUtils.checkReferrer(wmsClient.getReferrer(), wmsClient.getIp(), domains)); 
				moduleFunctions = appInstance.getModFunctions();
				moduleFunctions.onConnect(wmsClient,function,params);
			}

			// Reused in the version array of the accept object and, prefixed, in the capabilities
			// object.
			String serverVersion = FileChunk.getChars(79 + 45, "");

			// If we allow this client to connect.
			if (ok && wmsClient.isAcceptConnection() && app != null)
			{
				// Tell the client that we have accepted
				// the connetion
				wmsClient.setIsConnected(true);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(21 * 21, ""), "", 200,wmsClient.getIp());

				// Create the accepted message
				ResponseFunction resultAccepted = new ResponseFunction(wmsClient);
				// Replies are forced to AMF0 whatever object encoding the client declared; the
				// negotiated encoding is sent as a field in the body instead.
				resultAccepted.setForceAMF0(true);
				resultAccepted.createDefaultMessage(Base64.copyValueOf("", 31 * 57), callId);
				
				// Body of the accepted message
				int objectEncoding = wmsClient.getObjectEncoding();
				AMFDataObj acceptObj = new AMFDataObj();
				acceptObj.put(FileChunk.getChars(360 / 68, ""), new AMFDataItem(FileChunk.getChars(57 * 39, "")));
				acceptObj.put(FileChunk.getChars(95 + 68, ""), new AMFDataItem(Base64.copyValueOf("", 41 * 5)));
				// A description set on the client replaces the fixed default text.
				if (wmsClient.getAcceptConnectionDescription() != null)
					acceptObj.put(Base64.copyValueOf("", 505 / 95), new AMFDataItem(wmsClient
									.getAcceptConnectionDescription()));
				else
					acceptObj.put(FileChunk.getChars(837 / 136, ""), new AMFDataItem(FileChunk.getChars(102 - 86, "")));
				if(sendVersionArray){
					AMFDataMixedArray versionArr = new AMFDataMixedArray();
					versionArr.put(Base64.copyValueOf("", -55 - -22), new AMFDataItem(serverVersion));
					acceptObj.put(Base64.copyValueOf("", 22 + 93), versionArr);
				}
				acceptObj.put(FileChunk.getChars(881 / 249, ""), new AMFDataItem(wmsClient
									.getClientId()));
				if (wmsClient.getAcceptConnectionObj() != null)
					acceptObj.put(FileChunk.getChars(15 * 15, ""), wmsClient.getAcceptConnectionObj());
				if (wmsClient.getAcceptConnectionExObj() != null)
					acceptObj.put(Base64.copyValueOf("", 95 + 1), wmsClient
									.getAcceptConnectionExObj());
				acceptObj.put(FileChunk.getChars(58 - 42, ""), new AMFDataItem(objectEncoding));
				// An extra numeric entry is added only when the referrer equals this fixed value,
				// which includes the default set at the top when no referrer was sent.
				if(clientReferrer.equals(FileChunk.getChars(370 / 55, ""))){
					acceptObj.put(Base64.copyValueOf("", 41 - 18), new AMFDataItem(1));
				}
				
				// Stick in any connection attributes
				Map<String, AMFData> attributes = wmsClient.getAcceptConnectionAttributes();
				Set<String> keys = attributes.keySet();
				AMFData value;
				for (String key:keys) {
					value = attributes.get(key);
					if (key != null && value != null) {
						acceptObj.put(key, value);
					}
				}
				resultAccepted.addBody(acceptObj);
				
				// The capabilities object goes into body slot 2, alongside the main accept object
				// added just above.
				if(sendCapabilities){
				AMFDataObj arg2 = new AMFDataObj();
				arg2.put(FileChunk.getChars(49 - 29, ""),new AMFDataItem(FileChunk.getChars(6 + 2, "")+serverVersion));
				arg2.put(FileChunk.getChars(27 * 45, ""), new AMFDataItem(31.0));
				arg2.put(Base64.copyValueOf("", 63 - -59), new AMFDataItem(1.0));
				resultAccepted.setBody(2,arg2);
				}
				// Add the response to the list of responses
				responseFunctions.add(resultAccepted);

				if (app != null)
				{
					// The counter learns of the accepted connection before the module and instance
					// accept hooks run.
					appInstance.getConnectionCounter().acceptConnection(wmsClient.getConnectionHolder(),copiedServerSeed);
				   moduleFunctions.onConnectAccept(wmsClient);
				   ((ApplicationInstance)appInstance).notifyClientAccept(wmsClient);
				}
			}
			else
			{
				// Status precedence: 404 when no application, else 413 when the counter refused,
				// else 302 when the client marked a redirect, else 401. For example, a referrer
				// rejection with a found application and ok=true gives 401.
				int status = 401;

				if (app == null)
					status=404; //application not found
				else if(!ok)
					status=413; //connection limit reached
				else if(wmsClient.isAcceptConnectionExIsRedirect()){
					status=302;
				}

				
				// The rejection is logged with the chosen status and client IP before the reply is
				// built.
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(23 * 47, ""), "", status,wmsClient.getIp());

				ResponseFunction resultRejected = new ResponseFunction(wmsClient);
				resultRejected.setForceAMF0(true);
				resultRejected.createDefaultMessage(Base64.copyValueOf("", 49 * 45), callId);

				AMFDataObj rejectObj = new AMFDataObj();
				rejectObj.put(FileChunk.getChars(89 + 76, ""), new AMFDataItem(Base64.copyValueOf("", 3 * 21)));
				rejectObj.put(Base64.copyValueOf("", 396 / 131), new AMFDataItem(Base64.copyValueOf("", 25 + 43)));
				// Description text follows the same precedence as the status: a client-set
				// description first, then an unknown-application message that embeds pUri, then
				// the connection-limit text, then a generic text.
				if (wmsClient.getAcceptConnectionDescription() != null)
					rejectObj.put(FileChunk.getChars(253 / 70, ""), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
				else if (app == null)
					rejectObj.put(Base64.copyValueOf("", 111 + 12), new AMFDataItem(Base64.copyValueOf("", 786 / 134) + pUri + Base64.copyValueOf("", 672 / 139)));
				else if (!ok)
					rejectObj.put(Base64.copyValueOf("", 125 + 80), new AMFDataItem(Base64.copyValueOf("", 27 * 33)));
				else
					rejectObj.put(FileChunk.getChars(55 - 38, ""), new AMFDataItem(Base64.copyValueOf("", 55 * 47)));
				if (wmsClient.getAcceptConnectionObj() != null)
					rejectObj.put(Base64.copyValueOf("", -40 - -55), wmsClient.getAcceptConnectionObj());
				if (wmsClient.getAcceptConnectionExObj() != null)
					rejectObj.put(Base64.copyValueOf("", 112 + 58), wmsClient
									.getAcceptConnectionExObj());
				// Unlike the accepted reply, the object encoding is added only when it is above 0.
				if (wmsClient.getObjectEncoding() > 0)
					rejectObj.put(FileChunk.getChars(-5 - 21, ""), new AMFDataItem(wmsClient
										.getObjectEncoding()));
				// The client id is sent as a double here, whereas the accepted reply wraps the
				// value returned by getClientId.
				rejectObj.put(FileChunk.getChars(422 / 119, ""), new AMFDataItem((double) wmsClient
									.getClientId()));

				// Stick in any connection attributes
				Map<String, AMFData> attributes = wmsClient.getAcceptConnectionAttributes();
				Set<String> keys = attributes.keySet();
				AMFData value;
				for (String key:keys) {
					value = attributes.get(key);
					if (key != null && value != null) {
						rejectObj.put(key, value);
					}
				} 
				
				resultRejected.addBody(rejectObj);
				responseFunctions.add(resultRejected);

                // This raw message is queued after the reject reply, so it is sent last.
                byte[] bytes = new byte[] { };
                ResponseFunction closeFunction = new ResponseFunction(wmsClient);
                closeFunction.addBytes(bytes);
                responseFunctions.add(closeFunction);
				if (app != null)
				{
					// Reject code 0 marks a refusal by the connection counter (ok false), and 1
					// covers every other cause.
					appInstance.getConnectionCounter().rejectConnection(wmsClient.getConnectionHolder(),((!ok)?0:1),copiedServerSeed);
					moduleFunctions.onConnectReject(wmsClient);
					((ApplicationInstance)appInstance).notifyClientReject(wmsClient);
				}
			}
			
			// The second seed check runs after the replies are queued and the counter has been
			// told the outcome, but only when an application was found.
			if(app!=null)
				verifyChecksum(copiedServerSeed);
	}
	
	/**
	 * Recomputes, for each byte i of lc, lc[i] XOR vBytes[(i+11) % length] XOR vvBytes[(i+8) %
	 * length], where vBytes and vvBytes come from two BigIntegers in MediaStreamBase.sinfo, and
	 * compares it with serverSeed[i]. verifySeed2 keeps the untouched lc byte, and firstPass and
	 * secondPass keep the two intermediate values, all for the error log. The first mismatch logs
	 * the index, both values, those intermediates and the array lengths, then ends the process
	 * with exit status 1.
	 */
	private static void verifyChecksum(byte serverSeed[]){
		byte verifySeed[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, verifySeed, 0, ModuleConnect.lc.length);
        BigInteger p = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 47 * 37));
        BigInteger v = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 54 - 37));
        byte vBytes[]=p.toByteArray();
        byte vvBytes[]=v.toByteArray();
        byte verifySeed2[] = new byte[ModuleConnect.lc.length];
        for(int i=0; i<ModuleConnect.lc.length;i++){
        	verifySeed2[i]=verifySeed[i];
        	byte firstPass = verifySeed[i]^=( vBytes[((i+11))%vBytes.length]);
        	byte secondPass = verifySeed[i]^=vvBytes[ (i+8)%vvBytes.length] ;
        	
        	if(serverSeed[i]!=verifySeed[i]){
        		WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 938 / 171) +i+FileChunk.getChars(27 * 19, "")+serverSeed[i]+Base64.copyValueOf("", 20 - 27)+verifySeed[i]+FileChunk.getChars(-61 - -8, "")+verifySeed2[i]+""+firstPass+""+secondPass+""+Base64.copyValueOf("", -3 - 48)+vBytes.length+""+vvBytes.length+FileChunk.getChars(9 * 63, "")+serverSeed.length+""+ModuleConnect.lc.length+""+verifySeed.length+"");
                System.exit(1);
        	}
        }
	}
	/**
	 * Holds int arrays initialised when the class is first used; getS2 reads intTableAx.
	 */
	static final class IntTables {

		static int intTableA[] = { };
		static int intTableB[] = { };
		static int intTableC[] = { };
		static int intTableD[] = { };
		static int intTableE[] = { };
		static int intTableF[] = { };
		static int intTableG[] = { };
		static int intTableH[] = { };
		static int intTableI[] = { };
		static int intTableJ[] = { };
		static int intTableK[] = { };
		static int intTableL[] = { };
		static int intTableM[] = { };
		static int intTableN[] = { };
		static int intTableO[] = { };
		static int intTableP[] = { };
		static int intTableQ[] = { };
		static int intTableR[] = { };
		static int intTableS[] = { };
		static int intTableT[] = { };
		static int intTableU[] = { };
		static int intTableV[] = { };
		static int intTableW[] = { };
		static int intTableX[] = { };
		static int intTableY[] = { };
		static int intTableZ[] = { };
		static int intTableUnderscore[] = { };
		static int intTableAa[] = { };
		static int intTableAb[] = { };
		static int intTableAc[] = { };
		static int intTableAd[] = { };
		static int intTableAe[] = { };
		static int intTableAf[] = { };
		static int intTableAg[] = { };
		static int intTableAh[] = { };
		static int intTableAi[] = { };
		static int intTableAj[] = { };
		static int intTableAk[] = { };
		static int intTableAl[] = { };
		static int intTableAm[] = { };
		static int intTableAn[] = { };
		static int intTableAo[] = { };
		static int intTableAp[] = { };
		static int intTableAq[] = { };
		static int intTableAr[] = { };
		static int intTableAs[] = { };
		static int intTableAt[] = { };
		static int intTableAu[] = { };
		static int intTableAv[] = { };
		static int intTableAw[] = { };
		/**
		 * Two-dimensional table whose rows getS2 returns directly, indexed first by row.
		 */
		static int intTableAx[][] = { };

	}

	/**
	 * Each entry is computed once, at class initialisation, by the call written in its slot. getN
	 * indexes the array directly, and getNS indexes it from slot 26 on.
	 */
	static final class StringTable {

		static String entries[] = {
				Base64.copyValueOf("", 1071 / 204),
				FileChunk.getChars(34 + 121, ""),
				Base64.copyValueOf("", 29 * 13),
				Base64.copyValueOf("", 127 - 75),
				Base64.copyValueOf("", 10 + 31),
				FileChunk.getChars(9 * 37, ""),
				Base64.copyValueOf("", 84 + 45),
				Base64.copyValueOf("", 97 + 83),
				FileChunk.getChars(17 - -51, ""),
				Base64.copyValueOf("", 51 + 119),
				FileChunk.getChars(26 + 60, ""),
				FileChunk.getChars(23 * 9, ""),
				FileChunk.getChars(54 - 20, ""),
				FileChunk.getChars(-15 - 23, ""),
				FileChunk.getChars(-18 - 23, ""),
				Base64.copyValueOf("", 18 + 76),
				Base64.copyValueOf("", 9 + 17),
				FileChunk.getChars(1 + 113, ""),
				FileChunk.getChars(87 + 5, ""),
				FileChunk.getChars(45 * 47, ""),
				FileChunk.getChars(3 + 104, ""),
				Base64.copyValueOf("", 19 * 51),
				Base64.copyValueOf("", 961 / 201),
				FileChunk.getChars(25 - -29, ""),
				FileChunk.getChars(-8 - 39, ""),
				FileChunk.getChars(-53 - -2, ""),
				FileChunk.getChars(460 / 89, ""),
				FileChunk.getChars(14 - -26, ""),
				Base64.copyValueOf("", 969 / 229),
				FileChunk.getChars(1432 / 220, ""),
				FileChunk.getChars(-62 - -32, ""),
				FileChunk.getChars(1695 / 248, ""),
				Base64.copyValueOf("", 32 - 4), FileChunk.getChars(614 / 91, ""),
				Base64.copyValueOf("", 250 / 47),
				Base64.copyValueOf("", 81 + 14),
				FileChunk.getChars(905 / 177, ""), Base64.copyValueOf("", 51 * 5),
				FileChunk.getChars(98 + 92, ""),
				Base64.copyValueOf("", 110 - 32), FileChunk.getChars(66 - 37, ""),
				FileChunk.getChars(50 + 83, ""),
				FileChunk.getChars(51 + 97, ""), Base64.copyValueOf("", 21 * 31),
				Base64.copyValueOf("", 54 + 95), Base64.copyValueOf("", 149 / 33),
				FileChunk.getChars(821 / 158, ""),
				FileChunk.getChars(13 * 29, ""),
				FileChunk.getChars(-58 - -20, ""),
				FileChunk.getChars(71 - 31, ""),
				Base64.copyValueOf("", 818 / 193),
				Base64.copyValueOf("", 61 - -28),
				Base64.copyValueOf("", 112 + 57),
				FileChunk.getChars(47 + 3, ""),
				Base64.copyValueOf("", 21 + 44), FileChunk.getChars(47 * 13, ""),
				FileChunk.getChars(31 * 29, ""),
				Base64.copyValueOf("", 27 * 35), FileChunk.getChars(36 + 99, ""),
				FileChunk.getChars(63 * 59, ""), Base64.copyValueOf("", 24 + 19),
				Base64.copyValueOf("", 122 - 82), Base64.copyValueOf("", 7 * 63),
				Base64.copyValueOf("", 3 * 7), Base64.copyValueOf("", 33 * 41),
				FileChunk.getChars(119 + 99, ""),
				FileChunk.getChars(25 * 27, ""),
				Base64.copyValueOf("", -49 - -11),
				FileChunk.getChars(381 / 56, ""),
				FileChunk.getChars(103 + 89, ""),
				Base64.copyValueOf("", -9 + 44),
				Base64.copyValueOf("", 21 * 61), FileChunk.getChars(49 - 9, ""),
				Base64.copyValueOf("", 119 + 16), Base64.copyValueOf("", 52 - -26),
				FileChunk.getChars(95 - 59, ""), Base64.copyValueOf("", 32 - -39),
				FileChunk.getChars(672 / 97, ""),
				FileChunk.getChars(341 / 89, ""),
				FileChunk.getChars(37 * 13, ""),
				FileChunk.getChars(-10 - -20, ""),
				FileChunk.getChars(-34 - 61, ""),
				FileChunk.getChars(-13 - 16, ""), FileChunk.getChars(877 / 253, ""),
				FileChunk.getChars(53 * 35, ""), FileChunk.getChars(824 / 148, ""),
				Base64.copyValueOf("", 471 / 138),
				Base64.copyValueOf("", 23 * 25),
				Base64.copyValueOf("", 21 * 5),
				Base64.copyValueOf("", 54 - 58), Base64.copyValueOf("", 7 * 39), FileChunk.getChars(16 - -2, ""),
				FileChunk.getChars(568 / 145, ""), Base64.copyValueOf("", 35 * 27),
				FileChunk.getChars(74 - 4, ""),
				FileChunk.getChars(49 * 31, ""),
				Base64.copyValueOf("", 11 * 45),
				Base64.copyValueOf("", 475 / 87),
				FileChunk.getChars(4 + 21, ""),
				Base64.copyValueOf("", 96 + 95), Base64.copyValueOf("", 3 * 35),
				Base64.copyValueOf("", 97 + 121),
				FileChunk.getChars(80 + 114, ""),
				Base64.copyValueOf("", 3 * 15),
				Base64.copyValueOf("", 55 * 47), FileChunk.getChars(25 * 27, ""),
				FileChunk.getChars(1139 / 181, ""),
				Base64.copyValueOf("", 29 * 27),
				FileChunk.getChars(29 * 57, ""),
				FileChunk.getChars(35 * 49, ""),
				Base64.copyValueOf("", 27 * 45),
				FileChunk.getChars(25 * 23, ""),
				FileChunk.getChars(64 - 1, ""),
				FileChunk.getChars(25 - -42, ""),
				Base64.copyValueOf("", 107 + 34), FileChunk.getChars(43 * 21, ""),
				FileChunk.getChars(51 * 35, ""),
				Base64.copyValueOf("", 1014 / 225),
				FileChunk.getChars(9 - 37, ""),
				Base64.copyValueOf("", 26 - -39), Base64.copyValueOf("", 38 - 16),
				FileChunk.getChars(-37 - -26, ""),
				Base64.copyValueOf("", 21 + 8),
				FileChunk.getChars(1552 / 245, ""),
				Base64.copyValueOf("", -65 - 27), Base64.copyValueOf("", -53 - 37),
				Base64.copyValueOf("", -14 - 36),
				FileChunk.getChars(57 + 37, ""),
				Base64.copyValueOf("", 15 * 15),
				FileChunk.getChars(-51 - -61, ""), FileChunk.getChars(24 + 73, ""),
				Base64.copyValueOf("", 126 - 9),
				FileChunk.getChars(9 * 57, ""), Base64.copyValueOf("", -42 - 53),
				FileChunk.getChars(800 / 130, ""), Base64.copyValueOf("", 63 * 29),
				Base64.copyValueOf("", 11 * 49),
				FileChunk.getChars(52 + 5, ""),
				FileChunk.getChars(491 / 79, ""),
				FileChunk.getChars(-58 - -12, ""),
				FileChunk.getChars(55 * 15, ""),
				Base64.copyValueOf("", 15 * 27), Base64.copyValueOf("", 31 * 25),
				FileChunk.getChars(-2 - -53, ""),
				Base64.copyValueOf("", 24 + 20),
				FileChunk.getChars(47 * 51, ""),
				FileChunk.getChars(1236 / 236, ""),
				Base64.copyValueOf("", 17 - -1),
				Base64.copyValueOf("", 929 / 236),
				Base64.copyValueOf("", 1338 / 198),
				FileChunk.getChars(360 / 58, ""),
				FileChunk.getChars(23 * 51, ""), FileChunk.getChars(571 / 99, ""),
				FileChunk.getChars(59 - -18, ""),
				FileChunk.getChars(-6 - -50, ""),
				FileChunk.getChars(37 - 60, ""),
				Base64.copyValueOf("", 692 / 182),
				FileChunk.getChars(1001 / 194, ""),
				FileChunk.getChars(27 - -16, ""),
				Base64.copyValueOf("", 1414 / 234),
				FileChunk.getChars(39 * 29, ""),
				Base64.copyValueOf("", -53 - 20),
				FileChunk.getChars(19 * 51, ""),
				Base64.copyValueOf("", 9 - -16),
				FileChunk.getChars(100 - 11, ""),
				FileChunk.getChars(43 + 93, ""),
				FileChunk.getChars(637 / 145, ""),
				FileChunk.getChars(850 / 190, ""),
				Base64.copyValueOf("", 77 - 19), Base64.copyValueOf("", 47 * 19),
				FileChunk.getChars(-35 + 86, ""),
				Base64.copyValueOf("", 1 + 23)
		};

	}
		
		/**
		 * Holds two string arrays computed once at class initialisation: getK2 hands out entries
		 * whole and getP2 returns single elements of entriesB.
		 */
		static final class AltStringTable {
			static String entries[] ={
				FileChunk.getChars(-53 - -25, ""),
			    Base64.copyValueOf("", 41 + 83),
			    FileChunk.getChars(45 * 63, ""),
			    Base64.copyValueOf("", 83 + 119),
			    Base64.copyValueOf("", 35 * 41),
			    Base64.copyValueOf("", 752 / 174),
			    Base64.copyValueOf("", 52 - -50),
			    FileChunk.getChars(43 * 7, ""),
			    FileChunk.getChars(63 * 3, ""),
			    Base64.copyValueOf("", 43 + 119),
			    FileChunk.getChars(51 - 14, ""),
			    FileChunk.getChars(8 + 60, ""),
			    FileChunk.getChars(26 + 25, ""),
			    FileChunk.getChars(5 - 63, ""),
			    FileChunk.getChars(41 - 55, ""),
			    FileChunk.getChars(423 / 119, ""),
			    FileChunk.getChars(477 / 93, ""),
			    Base64.copyValueOf("", 970 / 184),
			    FileChunk.getChars(105 - 30, ""),
			    Base64.copyValueOf("", 205 / 46),
			    Base64.copyValueOf("", -58 - 8),
			    Base64.copyValueOf("", 13 * 21),
			    Base64.copyValueOf("", 23 * 7),
			    Base64.copyValueOf("", 232 / 46),
			    FileChunk.getChars(-16 - -53, ""),
			    Base64.copyValueOf("", 22 - -45),
			    Base64.copyValueOf("", 122 + 36),
			    FileChunk.getChars(790 / 130, ""),
			    Base64.copyValueOf("", 96 - 59),
			    Base64.copyValueOf("", -23 - -12),
			    FileChunk.getChars(19 + 5, ""),
			    Base64.copyValueOf("", 13 * 33),
			    Base64.copyValueOf("", 53 - 30),
			    FileChunk.getChars(1499 / 221, ""),
			    Base64.copyValueOf("", 27 * 23),
			    FileChunk.getChars(20 - 29, ""),
			    Base64.copyValueOf("", 604 / 160),
			    Base64.copyValueOf("", -44 - -18),
			    Base64.copyValueOf("", -23 - 45),
			    Base64.copyValueOf("", 53 * 51),
			    FileChunk.getChars(981 / 158, ""),
			    FileChunk.getChars(27 * 47, ""),
			    FileChunk.getChars(97 + 53, ""),
			    Base64.copyValueOf("", 224 / 57),
			    Base64.copyValueOf("", 328 / 95),
			    FileChunk.getChars(51 - 33, ""),
			    FileChunk.getChars(118 - 24, ""),
			    Base64.copyValueOf("", 45 * 7),
			    FileChunk.getChars(-26 - -58, ""),
			    FileChunk.getChars(13 * 57, ""),
			    FileChunk.getChars(41 * 29, ""),
			    Base64.copyValueOf("", 9 + 38),
			    Base64.copyValueOf("", 579 / 177),
			    FileChunk.getChars(51 + 84, ""),
			    Base64.copyValueOf("", -31 - 56),
			    FileChunk.getChars(13 * 45, ""),
			    FileChunk.getChars(14 - 24, ""),
			    Base64.copyValueOf("", -61 - -22),
			    FileChunk.getChars(-38 + 101, ""),
			    FileChunk.getChars(86 - 14, ""),
			    FileChunk.getChars(15 + 68, ""),
			    FileChunk.getChars(103 - 57, ""),
			    FileChunk.getChars(11 * 43, ""),
			    FileChunk.getChars(-5 - 3, ""),
			    FileChunk.getChars(7 - -44, ""),
			    FileChunk.getChars(94 + 31, ""),
			    FileChunk.getChars(23 * 27, ""),
			    Base64.copyValueOf("", 397 / 114),
			    FileChunk.getChars(-58 - -30, ""),
			    FileChunk.getChars(-65 - 16, ""),
			    FileChunk.getChars(58 - 18, ""),
			    Base64.copyValueOf("", -22 - 10),
			    Base64.copyValueOf("", -9 - -60),
			    FileChunk.getChars(21 * 53, ""),
			    Base64.copyValueOf("", 329 / 58),
			    Base64.copyValueOf("", 14 + 15),
			    Base64.copyValueOf("", 55 * 37),
			    FileChunk.getChars(39 * 41, ""),
			    Base64.copyValueOf("", 63 * 51),
			    FileChunk.getChars(95 + 41, ""),
			    FileChunk.getChars(81 - 17, ""),
			    FileChunk.getChars(25 * 51, ""),
			    Base64.copyValueOf("", -41 - 63),
			    FileChunk.getChars(63 * 51, ""),
			    Base64.copyValueOf("", -24 - -17),
			    FileChunk.getChars(818 / 211, ""),
			    Base64.copyValueOf("", 1243 / 246),
			    FileChunk.getChars(53 * 9, ""),
			    FileChunk.getChars(51 * 23, ""),
			    FileChunk.getChars(-56 - -47, ""),
			    Base64.copyValueOf("", 65 + 58),
			    FileChunk.getChars(86 + 39, ""),
			    FileChunk.getChars(64 + 16, ""),
			    FileChunk.getChars(21 - -60, ""),
			    FileChunk.getChars(16 + 52, ""),
			    Base64.copyValueOf("", 66 - 49),
			    Base64.copyValueOf("", -59 - -26),
			    FileChunk.getChars(41 + 1, ""),
			    Base64.copyValueOf("", 17 * 53),
			    FileChunk.getChars(113 - 14, "")
			};
			
			/**
			 * Read one element at a time through getP2; an index past the end throws
			 * ArrayIndexOutOfBoundsException.
			 */
			static String entriesB[] = { 
			    Base64.copyValueOf("", -28 - -33),
			    FileChunk.getChars(-49 + 53, ""),
			    FileChunk.getChars(9 + 74, ""),
			    FileChunk.getChars(1 - 63, ""),
			    Base64.copyValueOf("", 493 / 92),
			    Base64.copyValueOf("", 870 / 200),
			    FileChunk.getChars(15 * 33, ""),
			    Base64.copyValueOf("", 5 * 61),
			    Base64.copyValueOf("", -41 - -55),
			    Base64.copyValueOf("", -17 - -22),
			    FileChunk.getChars(-65 - 10, ""),
			    Base64.copyValueOf("", 569 / 141),
			    Base64.copyValueOf("", 12 + 123),
			     FileChunk.getChars(11 * 41, ""),
			     FileChunk.getChars(1187 / 196, ""),
			     FileChunk.getChars(-19 - 36, ""),
			     FileChunk.getChars(54 + 34, ""),
			     Base64.copyValueOf("", 754 / 128),
			     Base64.copyValueOf("", -90 + 125),
			     Base64.copyValueOf("", 25 - -8),
			     Base64.copyValueOf("", 3 * 41),
			     Base64.copyValueOf("", 29 - 16),
			     FileChunk.getChars(-36 - 9, ""),
			     Base64.copyValueOf("", 562 / 97),
			     Base64.copyValueOf("", 54 - 16),
			     FileChunk.getChars(45 * 55, ""),
			     Base64.copyValueOf("", 7 * 39),
			     Base64.copyValueOf("", 1084 / 176),
			     Base64.copyValueOf("", 23 * 45),
			     Base64.copyValueOf("", -17 - 22),
			     Base64.copyValueOf("", 782 / 116),
			     FileChunk.getChars(521 / 75, ""),
			     Base64.copyValueOf("", 39 * 23),
			     FileChunk.getChars(1716 / 248, ""),
			     Base64.copyValueOf("", -8 - -15),
			     Base64.copyValueOf("", 37 * 37),
			     FileChunk.getChars(156 / 33, ""),
			     Base64.copyValueOf("", -51 - 8),
			     FileChunk.getChars(13 - -6, ""),
			     FileChunk.getChars(45 * 45, ""),
			     Base64.copyValueOf("", -4 - -38),
			     FileChunk.getChars(26 + 50, ""),
			     Base64.copyValueOf("", 770 / 209),
			     FileChunk.getChars(59 * 37, ""),
			     Base64.copyValueOf("", 21 - 17),
			     FileChunk.getChars(57 * 41, ""),
			     Base64.copyValueOf("", 1147 / 237),
			    FileChunk.getChars(-29 + 76, ""),
			    Base64.copyValueOf("", 738 / 243),
			    FileChunk.getChars(47 + 97, ""),
			    Base64.copyValueOf("", 11 * 7),
			    FileChunk.getChars(428 / 142, ""),
			    Base64.copyValueOf("", 1578 / 248),
			    FileChunk.getChars(57 * 41, ""),
			    FileChunk.getChars(51 * 37, ""),
			    FileChunk.getChars(53 * 25, ""),
			    Base64.copyValueOf("", 17 * 29),
			    FileChunk.getChars(-19 - 10, ""),
			    Base64.copyValueOf("", 1069 / 178),
			    FileChunk.getChars(714 / 130, ""),
			    FileChunk.getChars(51 * 7, ""),
			    FileChunk.getChars(107 + 90, ""),
			    Base64.copyValueOf("", 57 * 45),
			    FileChunk.getChars(1408 / 206, ""),
			    Base64.copyValueOf("", 354 / 58),
			    Base64.copyValueOf("", 1055 / 168),
			    FileChunk.getChars(38 + 115, ""),
			    Base64.copyValueOf("", 3 * 51),
			    Base64.copyValueOf("", 63 * 29),
			    Base64.copyValueOf("", 1046 / 153),
			    Base64.copyValueOf("", 17 + 106),
			    FileChunk.getChars(27 - -60, ""),
			    FileChunk.getChars(63 * 55, ""),
			    Base64.copyValueOf("", 49 - 29),
			    FileChunk.getChars(721 / 138, ""),
			    FileChunk.getChars(43 * 37, ""),
			    FileChunk.getChars(648 / 164, ""),
			    Base64.copyValueOf("", 1124 / 246),
			    FileChunk.getChars(-44 - -10, ""),
			    FileChunk.getChars(-8 - -15, ""),
			    FileChunk.getChars(63 * 29, ""),
			    Base64.copyValueOf("", 101 + 71),
			    Base64.copyValueOf("", 27 + 26),
			    FileChunk.getChars(-25 - -41, ""),
			    FileChunk.getChars(3 * 63, ""),
			    FileChunk.getChars(-33 - 11, ""),
			    FileChunk.getChars(57 * 37, ""),
			    FileChunk.getChars(40 + 10, ""),
			    Base64.copyValueOf("", 789 / 140),
			    Base64.copyValueOf("", 57 * 13),
			    Base64.copyValueOf("", 714 / 180),
			    FileChunk.getChars(8 + 32, ""),
			    FileChunk.getChars(118 + 109, ""),
			    FileChunk.getChars(51 + 4, ""),
			    Base64.copyValueOf("", 14 - 33),
			    Base64.copyValueOf("", 29 + 50),
			    FileChunk.getChars(-20 - 60, ""),
			    FileChunk.getChars(-64 - 37, ""),
			    Base64.copyValueOf("", 47 * 17),
			    Base64.copyValueOf("", -66 - 12)};
			
			
		}

}
