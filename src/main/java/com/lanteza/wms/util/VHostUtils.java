/*
 * Reads XML configuration into virtual-host objects: listener host/ports with their socket, SSL
 * and HTTP provider settings, RTP datagram settings, HTTP streamer adapters, startup streams,
 * host-level tuning values and an MP3 tag map. The entry points that take a file path
 * (loadConfigFile, loadStartupStreams, doesApplicationExist, getApplicationFolders, loadMP3TagMap)
 * parse it with external entities turned off and hand elements to the element-level loaders.
 * loadHostPortList calls loadHostPort once per port token, and loadHostPort calls
 * loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider for its child elements. Each
 * loader catches its own exceptions, logs them and prints the stack trace, so callers get null,
 * false, an empty list or a partly filled object instead of an exception. Tag names and XPath
 * strings come from calls to FileChunk.getChars and Base64.copyValueOf.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static helpers; no fields, so the methods share nothing but the objects
 * passed in.
 */
public class VHostUtils
{
	/**
	 * Only acts when the caller runs on a VHostWorkerThread, whose clear() is called; on any other
	 * thread this does nothing.
	 */
	public static void clearLoggingContext()
	{
		if (Thread.currentThread() != null && Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).clear();
	}

	/**
	 * Builds one HTTP provider from an element: reads a class name, creates it by reflection
	 * through its no-argument constructor, gives it properties, adds request filters and an
	 * authentication method for IHTTPProvider2 instances, registers it on hostPort and only then
	 * calls init(). Nothing is registered when the name tag is missing or blank.
	 */
	public static void loadHTTPProvider(Element xmle, IVHost vhost, HostPort hostPort)
	{
		try
		{
            // A fresh XPath is made on each call, so no XPath object is shared between threads.
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();
            
            // Without this tag the method returns with no provider and no log entry.
            Node httpProviderNameNode = XMLUtils.getNodeByTagName(xmle,FileChunk.getChars(-13 - -37,""));
			if (httpProviderNameNode != null)
            {
		        String httpProviderName = XMLUtils.getNodeValue(httpProviderNameNode);
		    	if (httpProviderName != null)
		    	{
		        	// The name is trimmed, so a whitespace-only value counts as empty and no class
		        	// is loaded.
		        	httpProviderName = httpProviderName.trim();
		        	if (httpProviderName.length() > 0)
		        	{
		        		// An unknown class name throws ClassNotFoundException, which is caught by
		        		// the outer handler below, so no provider is added.
		        		Class<?> c = Class.forName(httpProviderName);
		        		if (c != null)
		        		{
		        			// Fails with an exception (caught below) if the class has no
		        			// accessible no-argument constructor or does not implement
		        			// IHTTPProvider.
		        			IHTTPProvider httpProvider = (IHTTPProvider)c.newInstance();
		        			if (httpProvider != null)
		        			{
		        		        // Properties are loaded in their own try so a failure here is
		        		        // logged but the provider is still registered afterwards.
		        		        try {
		        	        		// The prefix selects which configuration properties under xmle
		        	        		// are copied into the new WMSProperties before they are handed
		        	        		// to the provider.
		        	        		String configPrefix = Base64.copyValueOf("", 13*41);
		        	                WMSProperties properties = new WMSProperties();
		        	                 XMLUtils.loadConfigProperies(xmle, configPrefix, properties);
		        	                httpProvider.setProperties(properties);
		        		        }
		        		        catch (Exception e) {
		                    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(27*55,"")+e.toString());
		        		            e.printStackTrace();
		        		        }
		        		        
		        		        // Only IHTTPProvider2 instances get request filters and an
		        		        // authentication method; a plain IHTTPProvider skips this block.
		        		        if (httpProvider instanceof IHTTPProvider2)
		        		        {
					                // The provider's current filters are passed as the last
					                // argument, and whatever is returned is written back through
					                // the setter.
					                String filters = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 57+32), xmle, ((IHTTPProvider2)httpProvider).getRequestFilters());
					                ((IHTTPProvider2)httpProvider).setRequestFilters(filters);

					                // Same pattern as the filters: the current authentication
					                // method goes in as the last argument and the result is set
					                // back.
					                String authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(119+32,""), xmle, ((IHTTPProvider2)httpProvider).getAuthenticationMethod());
					                ((IHTTPProvider2)httpProvider).setAuthenticationMethod(authenticationMethod);
		        		        }
		        		        
		        		        // The provider is added to the host/port before init() runs, so
		        		        // init() sees a provider that is already registered and
		        		        // configured.
		        		        hostPort.addHttpProvider(httpProvider);
				                
		        		        // init() is called only for IHTTPProvider2 and only after
		        		        // properties, filters and authentication method are set.
		        		        if (httpProvider instanceof IHTTPProvider2)
		        		        	((IHTTPProvider2)httpProvider).init();
		        			}
		        			else
		        			{
		        				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",37+4)+httpProviderName+FileChunk.getChars(-24-56,""));
		        			}
		        		}
		        		else
		        		{
		        			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",-54-(-11))+httpProviderName+Base64.copyValueOf("",727/149));
		        		}
		        	}
		    	}
            }
		}
		catch (Exception e) {
    		// Reached by class loading, cast and instantiation failures; when that happens before
    		// addHttpProvider, the provider is not registered.
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",21-(-3))+e.toString());
            e.printStackTrace();
        }
	}

	/**
	 * Copies optional datagram socket settings from child elements into datagramConfig. Every
	 * child is looked up first; each present one is parsed in its own try, so one bad value is
	 * logged and leaves that setting as it was while the rest are still applied.
	 */
	public static void loadDatagramConfig(Element xmle, RTPUDPDatagramConfig datagramConfig)
	{
		try {
            Node reuseAddressNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",60+56));
            Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(167/55,""));
            Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",-1-(-10)));
            Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(572/166,""));
            Node sendBufferSizeNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(1346/250,""));
            Node trafficClassNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(-55-26,""));
            Node multicastTimeoutNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",780/205));
            Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(1009/204,""));

            String value;

        	// Boolean.parseBoolean does not throw; only the text true (any case) gives true, and
        	// any other value, including null, sets false.
        	if (reuseAddressNode != null)
            {
        		value = XMLUtils.getNodeValue(reuseAddressNode);
	            try {
	                boolean bvalue = Boolean.parseBoolean(value);
	                datagramConfig.setReuseAddress(bvalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(35*7,"")+value+FileChunk.getChars(39*11,"")+e.toString());
	            }
            }

            // Same boolean rule as above: anything but true, case ignored, stores false.
            if (multicastBindToAddressNode != null)
            {
            	value = XMLUtils.getNodeValue(multicastBindToAddressNode);
	            try {
	                boolean bvalue = Boolean.parseBoolean(value);
	                datagramConfig.setMulticastBindToAddress(bvalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-32-21,"")+value+Base64.copyValueOf("",31+17)+e.toString());
	            }
            }
            
            // The value is trimmed before storing; a missing, empty or whitespace-only value
            // leaves the current interface address unchanged.
            if (multicastInterfaceAddressNode != null)
            {
            	value = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
		        if (value != null && value.trim().length() > 0)
		        	datagramConfig.setMulticastInterfaceAddress(value.trim());
            }

            // Integer.parseInt does not trim: "65536" sets 65536, while " 65536" or "64k" throws
            // NumberFormatException, is logged, and the receive buffer size keeps its previous
            // value.
            if (receiveBufferSizeNode != null)
            {
            	value = XMLUtils.getNodeValue(receiveBufferSizeNode);
	            try {
	                int ivalue = Integer.parseInt(value);
	                datagramConfig.setReceiveBufferSize(ivalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",764/229)+value+FileChunk.getChars(-13-(-62),"")+e.toString());
	            }
            }
            
            // Same integer rule as the receive buffer size; a value that does not parse leaves the
            // send buffer size unchanged.
            if (sendBufferSizeNode != null)
            {
            	value = XMLUtils.getNodeValue(sendBufferSizeNode);
	            try {
	                int ivalue = Integer.parseInt(value);
	                datagramConfig.setSendBufferSize(ivalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",43-49)+value+FileChunk.getChars(116+54,"")+e.toString());
	            }
            }

            // Parsed as a plain decimal int; a value that does not parse is logged and the traffic
            // class is left as it was.
            if (trafficClassNode != null)
            {
            	value = XMLUtils.getNodeValue(trafficClassNode);
	            try { 
	                int ivalue = Integer.parseInt(value);
	                datagramConfig.setTrafficClass(ivalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(103-43,"")+value+Base64.copyValueOf("",35-(-25))+e.toString());
	            }
            }

            // A value that does not parse is logged and the multicast timeout keeps its previous
            // value.
            if (multicastTimeoutNode != null)
            {
            	value = XMLUtils.getNodeValue(multicastTimeoutNode);
	            try 
	            {
	                int ivalue = Integer.parseInt(value);
	                datagramConfig.setMulticastTimeout(ivalue);
	            }
	            catch (Exception e) {
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",19-(-15))+value+FileChunk.getChars(89+119,"")+e.toString());
	            }
            }
            
            // A value that does not parse is logged and the maximum packet size keeps its previous
            // value.
            if (datagramMaximumPacketSizeNode != null)
            {
            	value = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
	            try {
	                int ivalue = Integer.parseInt(value);
	                datagramConfig.setDatagramMaximumPacketSize(ivalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(76+82,"")+value+FileChunk.getChars(11*29,"")+e.toString());
	            }
            }
            
        }
		catch (Exception e) {
    		// Only failures outside the per-setting try blocks reach here; settings applied before
    		// the failure stay applied.
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",87+94)+e.toString());
            e.printStackTrace();
        }
	}

	/**
	 * Copies optional TCP socket settings, the acceptor backlog and the connection timeout from
	 * child elements into hostPortConfig. Each setting is independent: a missing child is skipped
	 * and a value that fails to parse is logged, leaving that field unchanged.
	 */
	public static void loadHostPortConfig(Element xmle, IVHost iVHost, HostPortConfig hostPortConfig)
	{
		try {
            Node reuseAddressNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",13*19));
            Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",15*11));
            Node sendBufferSizeNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(57+30,""));
            Node trafficClassNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(269/59,""));
            Node keepAliveNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(375/70,""));
            Node oobInlineNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",1493/235));
            Node soLingerNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",-59-(-47)));
            Node tcpNoDelayNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(74-58,""));
            Node acceptorBackLogNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",28-14));
            Node connectionTimeoutNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(850/149,""));

            String value;

        	// The backlog is parsed with Integer.parseInt, so a non-numeric or space-padded value
        	// is logged and the backlog stays as it was.
        	if (acceptorBackLogNode != null)
            {
        		value = XMLUtils.getNodeValue(acceptorBackLogNode);
                try {
                	int ivalue = Integer.parseInt(value);
                    hostPortConfig.setAcceptorBackLog(ivalue);
                }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",5*61)+value+FileChunk.getChars(592/114,"")+e.toString());
	            }
            }
        	
            // Boolean.parseBoolean never throws here; any text other than true, case ignored, sets
            // reuse-address to false.
            if (reuseAddressNode != null)
            {
            	value = XMLUtils.getNodeValue(reuseAddressNode);
                try {
                    boolean bvalue = Boolean.parseBoolean(value);
                    hostPortConfig.setReuseAddress(bvalue);
                }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",392/82)+value+Base64.copyValueOf("",138/40)+e.toString());
	            }
            }
            
            // A value that does not parse as an int is logged and the receive buffer size stays as
            // it was.
            if (receiveBufferSizeNode != null)
            {
            	value = XMLUtils.getNodeValue(receiveBufferSizeNode);
	            try {
	                int ivalue = Integer.parseInt(value);
	                hostPortConfig.setReceiveBufferSize(ivalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-30-(-56),"")+value+FileChunk.getChars(-36-(-14),"")+e.toString());
	            }
            }
            
            // A value that does not parse as an int is logged and the send buffer size stays as it
            // was.
            if (sendBufferSizeNode != null)
            {
            	value = XMLUtils.getNodeValue(sendBufferSizeNode);
	            try {
	                int ivalue = Integer.parseInt(value);
	                hostPortConfig.setSendBufferSize(ivalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",188/46)+value+Base64.copyValueOf("",64+18)+e.toString());
	            }
            }

            // Parsed as a decimal int; a value that does not parse leaves the traffic class
            // unchanged.
            if (trafficClassNode != null)
            {
            	value = XMLUtils.getNodeValue(trafficClassNode);
	            try { 
	                int ivalue = Integer.parseInt(value);
	                hostPortConfig.setTrafficClass(ivalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",1452/234)+value+FileChunk.getChars(11*41,"")+e.toString());
	            }
            }
            
            // Any value other than true, case ignored, sets keep-alive to false.
            if (keepAliveNode != null)
            {
            	value = XMLUtils.getNodeValue(keepAliveNode);
	            try {
	                boolean bvalue = Boolean.parseBoolean(value);
	                hostPortConfig.setKeepAlive(bvalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(696/121,"")+value+FileChunk.getChars(90-41,"")+e.toString());
	            }
            }

            // Any value other than true, case ignored, sets the out-of-band-inline option to
            // false.
            if (oobInlineNode != null)
            {
            	value = XMLUtils.getNodeValue(oobInlineNode);
	            try {
	                boolean bvalue = Boolean.parseBoolean(value);
	                hostPortConfig.setOobInline(bvalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",34+33)+value+FileChunk.getChars(-46-17,"")+e.toString());
	            }
            }

            // The linger value is a plain int; a value that does not parse is logged and the
            // previous value is kept.
            if (soLingerNode != null)
            {
            	value = XMLUtils.getNodeValue(soLingerNode);
	            try {
	                int ivalue = Integer.parseInt(value);
	                hostPortConfig.setSoLinger(ivalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(49*55,"")+value+Base64.copyValueOf("",41*17)+e.toString());
	            }
            }
            
            // Any value other than true, case ignored, turns the no-delay option off.
            if (tcpNoDelayNode != null)
            {
            	value = XMLUtils.getNodeValue(tcpNoDelayNode);
	            try {
	                boolean bvalue = Boolean.parseBoolean(value);
	                hostPortConfig.setTcpNoDelay(bvalue);
	            }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",23+38)+value+FileChunk.getChars(-48-(-49),"")+e.toString());
	            }
            }
            
        	// The connection timeout is parsed as an int; a value that does not parse is logged
        	// and the timeout is left unchanged.
        	if (connectionTimeoutNode != null)
            {
        		value = XMLUtils.getNodeValue(connectionTimeoutNode);
                try {
                	int ivalue = Integer.parseInt(value);
                    hostPortConfig.setConnectionTimeout(ivalue);
                }
	            catch (Exception e) {
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",72+37)+value+FileChunk.getChars(864/158,"")+e.toString());
	            }
            }
            
        }
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(33-(-52),"")+e.toString());
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns a new HostPortSSLConfig only when both the key store path and key store password
	 * children exist; otherwise it returns null without logging. Optional children add key store
	 * type, protocol, algorithm, cipher suites and protocol list.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element xmle, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;
		try {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            xPathFactory.newXPath();
            
            Node keyStorePathNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(11*11,""));
            Node keyStorePassNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(68+92,""));
            Node keyStoreTypeNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",66-53));
            Node sslProtocolNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(8+14,""));
            Node algorithmNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(141/36,""));
            Node cipherSuitesNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",126-26));
            Node protocolsNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(9*45,""));
            
			// Both nodes are required; if either is missing, sslConfig stays null and the caller
			// leaves the host/port without SSL settings.
			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				sslConfig = new HostPortSSLConfig();
				
		        String keyStorePath = XMLUtils.getNodeValue(keyStorePathNode);
		        String keyStorePassword = XMLUtils.getNodeValue(keyStorePassNode);

		        // Path and password are stored exactly as read, with no trimming.
		        sslConfig.setKeyStorePath(keyStorePath);
		        sslConfig.setKeyStorePass(keyStorePassword);
		        
		        // Each optional child is applied only when present; an absent one leaves the
		        // HostPortSSLConfig default.
		        if (keyStoreTypeNode != null)
		        	sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));

		        if (sslProtocolNode != null)
		        	sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));

		        if (algorithmNode != null)
		        	sslConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));

		        // The value is split, each piece trimmed and empty pieces dropped; setCipherSuites
		        // is called only when at least one piece remains.
		        if (cipherSuitesNode != null)
		        {
		        	String value = XMLUtils.getNodeValue(cipherSuitesNode);
		        	if (value.length()>0)
		        	{
			        	String[] tempList = value.split("");
			        	List<String> list = new ArrayList<String>();
			        	for(int i=0;i<tempList.length;i++)
			        	{
			        		String item = tempList[i].trim();
			        		if (item.length() > 0)
			        			list.add(item);
			        	}
			        	if (list.size() > 0)
			        		sslConfig.setCipherSuites(list.toArray(new String[list.size()]));
		        	}
		        }

		        // Same split, trim and drop-empty handling as the cipher suites; an all-empty
		        // result leaves the protocol list unset.
		        if (protocolsNode != null)
		        {
		        	String value = XMLUtils.getNodeValue(protocolsNode);
		        	if (value.length()>0)
		        	{
			        	String[] tempList = value.split("");
			        	List<String> list = new ArrayList<String>();
			        	for(int i=0;i<tempList.length;i++)
			        	{
			        		String item = tempList[i].trim();
			        		if (item.length() > 0)
			        			list.add(item);
			        	}
			        	if (list.size() > 0)
			        		sslConfig.setProtocols(list.toArray(new String[list.size()]));
		        	}
		        }

			}
        }
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",1-26)+e.toString());
            e.printStackTrace();
        }
		
		// Null when the required nodes were missing; a partly filled object when an exception
		// occurred after it was created.
		return sslConfig;
	}
	
	/**
	 * Builds a HostPort from an element that has a port child and at least one of a domain-name or
	 * IP-address child; otherwise it logs and returns null. overridePortNumber of zero or more
	 * replaces the port text, which lets loadHostPortList build one HostPort per listed port from
	 * the same element.
	 */
	public static HostPort loadHostPort(Element xmle, IVHost iVHost, int overridePortNumber)
	{
		HostPort hostPort = null;
		try {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

            Node domainNameNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(24-(-58),""));
            Node ipAddressNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(276/55,""));
            Node portNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(778/146,""));
            Node sslFactoryNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",1136/166));
            Node sslConfigNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",-43-32));
            Node processorCountNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(518/94,""));
            Node httpStreamerAdapterIDsNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(25*37,""));
            
            // Either address form is enough here, but the port child is checked separately below.
            if (domainNameNode != null || ipAddressNode != null)
            {
	            if (portNode != null)
	            {
			        String domainName = XMLUtils.getNodeValue(domainNameNode);
				    String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				    String portStr = XMLUtils.getNodeValue(portNode);
				    String sslFactoryName = XMLUtils.getNodeValue(sslFactoryNode);
				    String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				    String httpStreamerAdapterIDs = XMLUtils.getNodeValue(httpStreamerAdapterIDsNode);
				    
				    // The object exists from this point, so an exception in any later step still
				    // returns this partly filled HostPort instead of null.
				    hostPort = new HostPort();
				    // When both children exist the IP address wins and the domain name is not
				    // stored.
				    if (ipAddressNode != null)
				    {
				    	// Environment variables in the address text are expanded before it is
				    	// stored.
				    	if (ipAddress != null)
				    		ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				    	hostPort.setIpAddress(ipAddress);
				    }
				    else if (domainNameNode != null)
				    {
				    	if (domainName != null)
				    		domainName = SystemUtils.expandEnvironmentVariables(domainName);
				    	hostPort.setDomainName(domainName);
				    }
				    
				    // The adapter ID text is split, each ID trimmed, and empty IDs skipped before
				    // being added to the host/port.
				    if (httpStreamerAdapterIDs != null)
				    {
				    	httpStreamerAdapterIDs = httpStreamerAdapterIDs.replace("", "").replace("", "");
					    String[] httpStreamerAdapterIDsTemp = httpStreamerAdapterIDs.split(Base64.copyValueOf("",215/49));
					    for(int i=0;i<httpStreamerAdapterIDsTemp.length;i++)
					    {
					    	String httpStreamerAdapterID = httpStreamerAdapterIDsTemp[i].trim();
					    	if (httpStreamerAdapterID.length() > 0)
					    	{
					    		hostPort.addHTTPStreamerAdapterID(httpStreamerAdapterID);
					    	}
					    }
				    }
				    
				    // With overridePortNumber 8080 the port is 8080 whatever the port text says;
				    // with -1 the port text is parsed, so "1935" gives 1935 and non-numeric text
				    // throws into the outer catch.
				    if (overridePortNumber >= 0)
				    	hostPort.setPort(overridePortNumber);
				    else
				    	hostPort.setPort(Integer.parseInt(portStr));
				    
				    hostPort.setSslFactoryClass(sslFactoryName);
				    
				    // SSL settings are attached only if the child exists and loadHostPortSSLConfig
				    // returned a non-null result.
				    if (sslConfigNode != null)
				    {
				    	HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)sslConfigNode,iVHost);
				    	if (sslConfig != null)
				    		hostPort.setSSLConfig(sslConfig);
				    }
				    
				    // An empty processor count is skipped; non-numeric text throws into the outer
				    // catch, leaving later steps undone.
				    if (processorCountStr != null && processorCountStr.length()>0)
				    	hostPort.setProcessorCount(Integer.parseInt(processorCountStr));
				    
		            Element hostPortConfigNode = (Element)XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",-6-36));
		            // The socket settings are written into the HostPortConfig that the HostPort
		            // already holds, so nothing needs to be set back afterwards.
		            HostPortConfig hostPortConfig = hostPort.getConfiguation();
		            if (hostPortConfigNode != null && hostPortConfig!=null)
		            	loadHostPortConfig(hostPortConfigNode, iVHost, hostPortConfig);

				    // The XPath is evaluated relative to this element; each matching element
				    // becomes an HTTP provider registered on this same hostPort.
				    NodeList hostPortHTTPStreamerAdapterList = (NodeList)xpath.compile(FileChunk.getChars(124+112,"")).evaluate(xmle, XPathConstants.NODESET);

				    if (hostPortHTTPStreamerAdapterList != null)
				    {
				    	for(int j=0;j<hostPortHTTPStreamerAdapterList.getLength();j++)
				    	{
				    		Element hostPortHTTPStreamerAdapterItem = (Element)hostPortHTTPStreamerAdapterList.item(j);
				    		loadHTTPProvider(hostPortHTTPStreamerAdapterItem, iVHost, hostPort);
				    	}
				    }

	            }
	            else
	            {
	            	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",45*31));
	            }
            }
            else
            {
            	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",45*31));
            }
        }
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",27*63)+e.toString());
            e.printStackTrace();
        }

		return hostPort;
	}

	/**
	 * Finds the first node that the given XPath matches under xmle and builds a HostPort from it,
	 * with the port taken from its port text (override -1). Returns null when nothing matches or
	 * on error.
	 */
	public static HostPort loadHostPort(Element xmle, IVHost iVHost, String hostPortXMLPath)
	{
		HostPort hostPort = null;
		try {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();
            
		    Node hostPortNode = (Node)xpath.compile(hostPortXMLPath).evaluate(xmle, XPathConstants.NODE);
            if (hostPortNode != null)
            {
            	// A null vhost is passed down, so the iVHost argument of this method is not
            	// forwarded to the element loader.
            	hostPort = loadHostPort((Element)hostPortNode, null, -1);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(8+17,"")+e.toString());
            e.printStackTrace();
        }

		return hostPort;
	}

	/**
	 * For every element matched by the XPath, reads its ports text and builds one HostPort per
	 * usable port token, all from that same element, appending each to the vHost's host/port list
	 * in document order.
	 */
	public static void loadHostPortList(Element xmle, String hostPortListXMLPath, IVHost iVHost)
	{
		try {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathFactory.newXPath();

			NodeList hostPortList = (NodeList)xpath.compile(hostPortListXMLPath).evaluate(xmle, XPathConstants.NODESET);
            if (hostPortList != null)
            {
            	for(int i=0;i<hostPortList.getLength();i++)
            	{
            		Element hostPortItemNode = (Element)hostPortList.item(i);
            		Node portsNode = XMLUtils.getNodeByTagName(hostPortItemNode, Base64.copyValueOf("",59*51));
            		if (portsNode != null)
            		{
				        String ports = XMLUtils.getNodeValue(portsNode);
		                // The ports text is split into tokens; each one is trimmed and empty
		                // tokens are skipped below.
		                String[] portsTokens = ports.split("");
		                
		                for(int j=0;j<portsTokens.length;j++)
		                {
		                   	String portToken = portsTokens[j].trim();
		                   	if (portToken.length() > 0)
		                   	{
		                   		// -1 marks a token that failed to parse; the empty catch leaves it
		                   		// at -1 so the token is skipped without any log.
		                   		int port = -1;
		                   		try {
		                   			port = Integer.parseInt(portToken);
		                   		}
		                   		catch(Exception e)
		                   		{}

			                   	// Negative numbers are skipped as well, since only ports of zero
			                   	// or more are passed on as an override.
			                   	if (port >= 0)
			                   	{
				                   	HostPort hostPort = loadHostPort(hostPortItemNode, null, port);
			                   		iVHost.getHostPortsList().add(hostPort);
			                   	}
		                   	}
		                }
            		}
            	}
            }
        }
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",522/76)+e.toString());
            e.printStackTrace();
        }
	}
	
	/**
	 * Parses the file at configPath and returns true only when the boolean property read with
	 * false as fallback comes back true. A missing file, a parse error or an unsupported parser
	 * feature is logged and gives false.
	 */
	public static boolean doesApplicationExist(String configPath)
	{
		boolean ret = false;
		
		// Logged against the ApplicationUtils logger rather than this class's own.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("",-65-(-47))+configPath);

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// DocumentBuilderFactory.setFeature throws ParserConfigurationException when the
			// parser lacks a feature; that is caught below and the method returns false.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// DocumentBuilder.parse(String) treats its argument as a URI, so configPath must be
			// something that resolves as one.
			Document xmldoc = dbf.newDocumentBuilder().parse(configPath);
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

			if (xmldoc != null)
			{
	            Element xmle = xmldoc.getDocumentElement();
	            
	            // false is passed as the last argument, and ret becomes true only when true comes
	            // back.
	            boolean appEnable = XMLUtils.getXMLPropertyBool(xpath, Base64.copyValueOf("",88+85), xmle, false);
	            
	            if (appEnable)
	            {
	            	ret = true;
	            }
			}
			
		}
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",106-83)+configPath+Base64.copyValueOf("",9+91)+e.toString());
            e.printStackTrace();
        }
		
		return ret;	
	}
	
	/**
	 * Returns the node values for every node the XPath matches, in document order, as an untyped
	 * List of Strings. On any failure the list collected so far is returned, which is empty when
	 * parsing itself fails.
	 */
	public static List getApplicationFolders(String configPath)
	{
		List<String> list = new ArrayList<String>();
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(279/61,"")+configPath);

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Same parser setup as doesApplicationExist; an unsupported feature is caught below
			// and an empty list is returned.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmldoc = dbf.newDocumentBuilder().parse(configPath);
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

			if (xmldoc != null)
			{
	            Element xmle = xmldoc.getDocumentElement();

	            String xpathStr = Base64.copyValueOf("",1047/215);
	            NodeList nodeList = (NodeList)xpath.compile(xpathStr).evaluate(xmle, XPathConstants.NODESET);
	            if (nodeList != null)
	            {
	            	for(int i=0;i<nodeList.getLength();i++)
	            	{
	            		// Values are added as returned by getNodeValue, with no trimming or
	            		// de-duplication.
	            		list.add(XMLUtils.getNodeValue(nodeList.item(i)));
	            	}
	            }
			}
		}
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",21*11)+configPath+Base64.copyValueOf("",21*9)+e.toString());
            e.printStackTrace();
        }
		
		return list;	
	}
	
	/**
	 * Builds an HTTP streamer adapter from an element with both an id child and a type child. The
	 * type selects a definition from the vHost's streamer list, whose base class is instantiated
	 * by reflection; the adapter then gets its ID, definition, vHost, the definition's default
	 * properties and finally the element's own properties. Returns null when either child is
	 * missing, the type is unknown or the class cannot be created.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element xmle, IVHost vHost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		
		try {
			Node idNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",89+119));
			Node captypeNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",22-11));
			if (idNode != null && captypeNode != null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String captype = XMLUtils.getNodeValue(captypeNode);

				// The captype text is used as the lookup key exactly as read, with no trimming.
				HTTPStreamerItem httpStreamerDef = vHost.getHTTPStreamerList().getHTTPStreamerDef(captype);
				if (httpStreamerDef != null)
				{
					String baseClass = httpStreamerDef.getBaseClass();
					// Instantiation failures are logged here rather than in the outer catch, so
					// the method returns null and the caller skips this adapter.
					try {
						Class<?> c = Class.forName(baseClass);
						if (c != null)
							httpStreamerAdapter = (IHTTPStreamerAdapter)c.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",37*61)+baseClass);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",45*25)+baseClass+Base64.copyValueOf("",48-29)+e.toString());
					}
					
					// Configuration runs only for an adapter that was actually created.
					if (httpStreamerAdapter != null)
					{
						String configPrefix = FileChunk.getChars(-22-18,"");
						
				        WMSProperties properties = new WMSProperties();
				        XMLUtils.loadConfigProperies(xmle, configPrefix, properties);

				        // The ID set here is the key that loadHTTPStreamerAdapters uses to
				        // register the adapter on the vHost.
				        httpStreamerAdapter.setID(id);
						httpStreamerAdapter.setHTTPStreamerItem(httpStreamerDef);
						httpStreamerAdapter.setVHost(vHost);
						httpStreamerAdapter.setProperties(httpStreamerDef.getProperties()); // copy default properties
				        // The element's own properties are applied after the definition's
				        // defaults, so they come second in this call order.
				        httpStreamerAdapter.setProperties(properties);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",11*21)+captype);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",27*35));
			}
			
		}
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(5-6,"")+e.toString());
            e.printStackTrace();
        }
		
		return httpStreamerAdapter;
	}

	/**
	 * Evaluates the XPath under xmle and registers each adapter that loads successfully on the
	 * vHost under its ID; elements that yield null are skipped.
	 */
	public static void loadHTTPStreamerAdapters(Element xmle, String adapterXPath, IVHost vHost)
	{
		try {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();
            
            NodeList nodeList = (NodeList)xpath.compile(adapterXPath).evaluate(xmle, XPathConstants.NODESET);
            if (nodeList != null)
            {
            	for(int i=0;i<nodeList.getLength();i++)
            	{
	            	IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter((Element)nodeList.item(i),vHost);
	            	if (httpStreamerAdapter != null)
	            		vHost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(),httpStreamerAdapter);
            	}
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",63*41)+e.toString());
            e.printStackTrace();
        }
	}
	
	/**
	 * Builds a StartupStream from an element only when all three children (application name, media
	 * caster type and stream name) exist; otherwise it logs and returns null. The values are
	 * stored as read.
	 */
	public static StartupStream loadStartupStream(Element xmle, IVHost vHost)
	{
		StartupStream startupStream = null;
		try {
			Node applicationNameNode = XMLUtils.getNodeByTagName(xmle, Base64.copyValueOf("",146/48));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(113-107,""));
			Node streamNameNode = XMLUtils.getNodeByTagName(xmle, FileChunk.getChars(999/234,""));
			
            if (applicationNameNode != null && mediaCasterTypeNode != null && streamNameNode != null)
            {
            	String applicationName = XMLUtils.getNodeValue(applicationNameNode);
            	String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);
            	String streamName = XMLUtils.getNodeValue(streamNameNode);
            	
            	startupStream = new StartupStream();
            	startupStream.setApplicationName(applicationName);
            	startupStream.setMediaCasterType(mediaCasterType);
            	startupStream.setStreamName(streamName);
            }
            else
            	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(53*33,""));
            
		}
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",8+92)+e.toString());
            e.printStackTrace();
        }
		
		return startupStream;
	}
	
	/**
	 * Parses the file, builds a StartupStream from each element the XPath matches, and adds the
	 * non-null ones to the vHost in document order.
	 */
	public static void loadStartupStreams(IVHost vHost, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(13*59,"")+configPath);

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// An unsupported parser feature throws here, is caught below, and no startup streams
			// are added.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmldoc = dbf.newDocumentBuilder().parse(configPath);
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

			if (xmldoc != null)
			{
	            Element xmle = xmldoc.getDocumentElement();
	            String xpathStr = FileChunk.getChars(76+94,"");
	            NodeList nodeList = (NodeList)xpath.compile(xpathStr).evaluate(xmle, XPathConstants.NODESET);
	            
	            if (nodeList != null)
	            {
            		for(int i=0;i<nodeList.getLength();i++)
	            	{
	            		StartupStream startupStream = loadStartupStream((Element)nodeList.item(i),vHost);
	            		if (startupStream != null)
	            			vHost.addStartupStream(startupStream);
	            	}
	            }
			}
		}
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",874/171)+configPath+FileChunk.getChars(4+50,"")+e.toString());
            e.printStackTrace();
        }
	}
	
	/**
	 * Parses the host configuration file and applies it to vHost in a fixed order: host
	 * properties, the host/port list, the admin host/port, streamer adapters, RTP datagram
	 * settings, net-connection settings, then pool sizes, timeouts and UDP processor counts. An
	 * exception stops the remaining steps, and everything applied before it stays in place.
	 */
	public static void loadConfigFile(IVHost vHost, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("",5*63)+configPath);

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmldoc = dbf.newDocumentBuilder().parse(configPath);
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

			if (xmldoc != null)
			{
	            Element xmle = xmldoc.getDocumentElement();
	            // Properties are loaded straight into the vHost's own property object.
	            XMLUtils.loadConfigProperies(xmle, Base64.copyValueOf("",1336/196), vHost.getProperties());
	            loadHostPortList(xmle,FileChunk.getChars(25*5,""), vHost);
	            // The admin host/port is set even when loadHostPort returns null, which happens
	            // when the XPath finds nothing.
	            vHost.setAdminInterfaceHostPort(loadHostPort(xmle, vHost, Base64.copyValueOf("",-3-6)));
	            loadHTTPStreamerAdapters(xmle,Base64.copyValueOf("",379/64),vHost);
	            
                vHost.getRTPContext();
	            
	            RTPUDPDatagramConfig rtpDatagramConfigIn = null;
	            RTPUDPDatagramConfig rtpDatagramConfigOut = null;

	            // Incoming and outgoing datagram settings are read from separate nodes and written
	            // into the configs the vHost already holds; a missing node leaves that direction
	            // unchanged.
	            Node rtpDatagramConfigInNode = (Node)xpath.compile(Base64.copyValueOf("",63*33)).evaluate(xmle, XPathConstants.NODE);
	            if (rtpDatagramConfigInNode != null)
	            	loadDatagramConfig((Element)rtpDatagramConfigInNode, vHost.getRTPDatagramConfigIncoming());

	            Node rtpDatagramConfigOutNode = (Node)xpath.compile(FileChunk.getChars(69-20,"")).evaluate(xmle, XPathConstants.NODE);
	            if (rtpDatagramConfigOutNode != null)
	            	loadDatagramConfig((Element)rtpDatagramConfigOutNode, vHost.getRTPDatagramConfigOutgoing());

	            // Each getXMLPropertyInt call from here on gets the vHost's current value as its
	            // last argument, and its result is passed straight to the matching setter.
	            vHost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(57+29,""), xmle, vHost.getNetConnectionProcessorCount()));
	            vHost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",915/137), xmle, vHost.getNetConnectionIdleFrequency()));
	            
	            Node netConnectionConfigNode = (Node)xpath.compile(FileChunk.getChars(13*39,"")).evaluate(xmle, XPathConstants.NODE);
	            // Net-connection socket options go into the HostPortConfig the vHost already
	            // holds, through the same loader used for listener ports.
	            if (netConnectionConfigNode != null)
	            	loadHostPortConfig((Element)netConnectionConfigNode, vHost, vHost.getNetConnectionHostPortConfig());
	            
	            String baosClassPath = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(518/133,""), xmle);
	            // The cast requires vHost to be a VHost; any other IVHost implementation throws
	            // here when the property is present, which stops all later steps.
	            if (baosClassPath != null)
	            	((VHost)vHost).setByteArrayOutputStreamBaseClassPath(baosClassPath);
	            
	            vHost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",19*9), xmle, vHost.getKeepAliveTimeout()));
	            
	            // When the combined pool size property exists it is split in half with integer
	            // division: 25 gives 12 handler and 12 transport threads, and a value that reads
	            // as 0 sets both to 0.
	            if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.getChars(21*33,""), xmle))
	            {
	            	int sessionPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",1127/166), xmle, 0);
		            vHost.setCoreHandlerPoolSize(sessionPoolSize/2);
		            vHost.setCoreTransportPoolSize(sessionPoolSize/2);
	            }
	            else
	            {
		            // Without the combined size, transport and handler pool sizes are read
		            // separately, each keeping its current value as the passed fallback.
		            vHost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",36-(-32)), xmle, vHost.getCoreTransportPoolSize()));
				    
		            vHost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(321/62,""), xmle, vHost.getCoreHandlerPoolSize()));
	            }
		        vHost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(50+95,""), xmle, vHost.getFileIOPoolSize()));

	            vHost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",157/39), xmle, vHost.getIdleCheckFrequency()));
	            vHost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-47-(-2),""), xmle, vHost.getIdleWorkerCount()));
	            vHost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(1049/210,""), xmle, vHost.getIdleMinimumWaitTime()));
		        
	            vHost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",31+74), xmle, vHost.getClientTimeout()));
	            vHost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",1119/240), xmle, vHost.getClientIdleFrequency()));

	            vHost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(54-24,""), xmle, vHost.getRTPIdleFrequency()));
		        
	            vHost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",526/157), xmle, vHost.getApplicationTimeout()));
	            
	            vHost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",995/155), xmle, vHost.getPingTimeout()));
	            vHost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",55*43), xmle, vHost.getValidationFrequency()));

	            vHost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",17*63), xmle, vHost.getMaximumPendingWriteBytes()));
	            
	            vHost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(49*17,""), xmle, vHost.getMaximumPendingReadBytes()));
	            
	            vHost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",-50+70), xmle, vHost.getMaximumSetBufferTime()));
	            
	            // Boolean counterpart of the integer pattern above, with the current flag passed
	            // as the last argument.
	            vHost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.copyValueOf("",17*11), xmle, vHost.isStartStarupStreams()));
	            
	            // The four processor counts are set on the UDP transport manager the vHost already
	            // holds, each with its current count passed as the last argument.
	            UDPTransportManager udpTransportManager = vHost.getUDPTransportManager();
	            udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(993/235,""), xmle, udpTransportManager.getUnicastIncomingProcessorCount()));
	            udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",10-(-52)), xmle, udpTransportManager.getUnicastOutgoingProcessorCount()));
	            udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-4+5,""), xmle, udpTransportManager.getMulticastIncomingProcessorCount()));
	            udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(43*49,""), xmle, udpTransportManager.getMulticastOutgoingProcessorCount()));
		        
			}
		}
		catch (Exception e) {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",1023/183)+configPath+Base64.copyValueOf("",683/215)+e.toString());
            e.printStackTrace();
        }
	}
	
	/**
	 * Parses the file and, for each element the XPath matches that has both a frame and a
	 * description child, stores a two-entry String map holding the frame and the description in
	 * mp3TagList under the description text. The map is untyped and is filled in place.
	 */
	public static void loadMP3TagMap(Map mp3TagList, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("",15*59)+configPath);

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmldoc = dbf.newDocumentBuilder().parse(configPath);
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

            String xpathStr = FileChunk.getChars(977/170,"");

            if (xmldoc != null)
			{
	            Element xmle = xmldoc.getDocumentElement();

	            NodeList tagNodeList = (NodeList)xpath.compile(xpathStr).evaluate(xmle, XPathConstants.NODESET);

	            if (tagNodeList != null)
	            {
		            for(int i=0;i<tagNodeList.getLength();i++)
					{
			            Element tagItemElement = (Element)tagNodeList.item(i);
			            Node tagFrameNode = XMLUtils.getNodeByTagName(tagItemElement, Base64.copyValueOf("",96-14));
			            Node tagDescriptionNode = XMLUtils.getNodeByTagName(tagItemElement, Base64.copyValueOf("",53-(-31)));
			            
			            // Elements missing either child are skipped without logging.
			            if (tagFrameNode != null && tagDescriptionNode != null)
						{
			            	String frame = XMLUtils.getNodeValue(tagFrameNode);
			            	String description = XMLUtils.getNodeValue(tagDescriptionNode);
			            	
			            	Map<String,String> mp3Tag = new HashMap<String,String>();
				            mp3Tag.put(FileChunk.getChars(-27+51,""), frame);
				            mp3Tag.put(Base64.copyValueOf("",9-(-21)), description);
				            
				            // The first entry for a description wins: later duplicates in the
				            // file, and descriptions already in mp3TagList before the call, are
				            // left as they are.
				            if (!mp3TagList.containsKey(description))
				            {
				            	WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.copyValueOf("",401/126)+frame+""+description);
            					mp3TagList.put(description, mp3Tag);
				            }
			            }
					}
	            }
	            else
	            {
		    		WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(124-26,"")+configPath+Base64.copyValueOf("",473/111)+xpathStr+FileChunk.getChars(9*33,""));
	            }
			}
		} catch (Exception e) {
    		// A parse or XPath failure is logged and the map keeps whatever entries were added
    		// before it.
    		WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("",22+118)+configPath+FileChunk.getChars(19*23,"")+e.toString());
            e.printStackTrace();
        }
	}
	
}
