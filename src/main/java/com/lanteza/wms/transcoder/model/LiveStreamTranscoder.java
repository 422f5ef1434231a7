/*
 * Drives live transcoding for one source stream by pairing a TranscoderSession with a
 * TranscoderStream, loading a transcoder template during init and forwarding packets and metadata
 * to the session while the license holder reports valid. The constructor creates both objects and
 * then runs a license check, throwing LicensingException on any failure. init reads template and
 * tuning settings, then calls init on the session and then on the stream, so the session is only
 * initialized once init has run. Each lifecycle and setup stage is broadcast to registered
 * ILiveStreamTranscoderActionNotify listeners through a snapshot of the listener set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Receives every packet, metadata, reset and shutdown call; created in the constructor and
	 * initialized at the end of init together with the stream.
	 */
	private TranscoderSession transcodingSession;
	/**
	 * Filled by TranscoderStreamUtils.loadTemplate in init, then passed to both the session's and
	 * its own init.
	 */
	private TranscoderStream transcodingStream;
	
	/**
	 * Buffer counts start at these defaults; init replaces each with its property value, passing
	 * the current value as the default, so a value set before init survives when the property is
	 * absent.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Only init changes this, from a property; there is a getter but no setter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Packet sorting settings, overridden from properties in init in the same way as the buffer
	 * counts.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	
	/**
	 * Both are overwritten from the application's transcoder context at the start of init, so
	 * setting them before init has no lasting effect.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * A HashSet, so adding the same listener twice registers it once; every access locks on the
	 * set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Defaults replaced from properties in init.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * Checked before each packet and metadata call; when it is not valid that input is dropped.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * Creates the session and stream first, then builds a string from server info values and
	 * requires it to contain two composed fragments; a missing fragment throws LicensingException.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		transcodingSession = new TranscoderSession();
		transcodingStream = new TranscoderStream();
		try
		{
			String k = (String)MediaStreamBase.sinfo.get("");
			String sn = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),k);
			// indexOf returns -1 when the fragment is absent, which fails the check.
			if (sn.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.copyValueOf("",-67))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (sn.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(741,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
		}
		catch (Exception e)
		{
			// Any exception in the try, including the LicensingException thrown above or a cast or
			// null error, ends here, so callers always see one LicensingException with the same
			// message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));			
		}
	}
	
	/**
	 * Same check as the overload, with a warning logged when unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Reads two system properties for architecture and OS name; if the name property is null, the
	 * OS name falls back to a value chosen from the SystemUtils OS flags, and stays null on any
	 * other OS.
	 */
	public static boolean isTranscoderAvailable(boolean warn)
	{
		String osArch = System.getProperty(FileChunk.getChars(81,""));
		String osName = System.getProperty(Base64.copyValueOf("",975));
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = Base64.copyValueOf("",-17);
			else if (SystemUtils.IS_OS_LINUX)
				osName = FileChunk.getChars(4,"");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.copyValueOf("",47);
		}
		
		// Stays false unless both values are non-null, the name matches one of two accepted values
		// and the architecture matches the accepted value.
		boolean isAvailable = false;
		if (osArch != null && osName != null)
		{
			if ((osName.equals(FileChunk.getChars(10,"")) || osName.equals(FileChunk.getChars(4,""))) && osArch.equals(Base64.copyValueOf("",589))) 
			{
				isAvailable = true;
			}
			  
		}
		
		// The warning includes both values as read, which may be null.
		if (warn)
		{
			if (!isAvailable)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",507)+osName+Base64.copyValueOf("",95)+osArch);
		}
		
		return isAvailable;
	}
	
	/**
	 * Listeners hear onInitStart before super.init runs. The template directory is then expanded,
	 * the first template name that resolves is loaded, the tuning properties are read, and the
	 * session and stream are initialized.
	 */
	public void init(String streamName,String sourceName,IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
    	notifyInitStart(streamName, sourceName, appInstance, liveStreamTranscoderItem);
    	super.init(streamName, sourceName, appInstance, liveStreamTranscoderItem);
    	
    	LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();
    	templateName = appContext.getTemplateName();
    	templateDir = appContext.getTemplateDir();
    	
    	IVHost vhost = appInstance.getVHost();
    	
		// Placeholder values used to expand templateDir: virtual host name, virtual host home
		// path, application name and application instance name.
		Map<String,String> params = new HashMap<String,String>();
		params.put(FileChunk.getChars(6,""), vhost.getName());
		params.put(Base64.copyValueOf("",101), vhost.getHomePath());
		params.put(FileChunk.getChars(1197,""), appInstance.getApplication().getName());
		params.put(FileChunk.getChars(106,""), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, params);

    	notifyInitBeforeLoadTemplate();
    	
		// Each entry is trimmed and empty entries are skipped, so a blank entry never triggers a
		// lookup.
		String decodeTemplateNames[] = templateName.split("");
		for(int i=0;i<decodeTemplateNames.length;i++)
		{
			String decodeTemplateName = decodeTemplateNames[i].trim();
			if (decodeTemplateName.length() <= 0)
				continue;
			
			// A token in the name is replaced by the stream name, letting one template entry
			// resolve to a per-stream file.
			decodeTemplateName = decodeTemplateName.replace(FileChunk.getChars(4,""),streamName);
			String tmplURILookup = templateDir+""+decodeTemplateName;
			// Starting at null makes the lookups below run in order: local file first, then the
			// configuration URL.
			String tmplFileURL = null;
			
			if (tmplFileURL == null)
			{
				// Only an existing file on disk is turned into a file URL; otherwise the
				// configuration URL path is tried.
				if (new File(tmplURILookup).exists())
					tmplFileURL = URLUtils.pathToFileURL(tmplURILookup);
			}
			
			// When no local file exists and a configuration URL is set, a query with the
			// URL-encoded virtual host, a fixed value, application name and template name is
			// appended, and that URL is used only if doesTemplateExist confirms it.
			if (tmplFileURL == null)
			{
				String configFileURL = Bootstrap.getConfigURL();
				if (configFileURL != null)
				{
					String appName = appInstance.getApplication().getName();  
					if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configFileURL,
							FileChunk.getChars(25,"")+URLUtils.encodeValue(vhost.getName())+
							Base64.copyValueOf("",-13)+URLUtils.encodeValue(FileChunk.getChars(627,""))+
							FileChunk.getChars(197,"")+URLUtils.encodeValue(appName)+
							FileChunk.getChars(137,"")+URLUtils.encodeValue(decodeTemplateName))))
						tmplFileURL = URLUtils.appendParamsToUrl(configFileURL,
								Base64.copyValueOf("",51)+URLUtils.encodeValue(vhost.getName())+
								Base64.copyValueOf("",168)+URLUtils.encodeValue(Base64.copyValueOf("",44))+
								Base64.copyValueOf("",5)+URLUtils.encodeValue(appName)+
								FileChunk.getChars(-9,"")+URLUtils.encodeValue(decodeTemplateName));
				}
			}
			
			// Neither location had the template, so the next name in the list is tried.
			if (tmplFileURL == null)
				continue;
			
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(473,"")+appInstance.getContextStr()+""+streamName+Base64.copyValueOf("",101)+tmplFileURL);
    		// The break means only the first resolvable template is loaded, even when later names
    		// would also resolve.
    		TranscoderStreamUtils.loadTemplate(this,transcodingStream,tmplFileURL);
			break;
		}
		
		// Called whether or not any template was loaded, so listeners must allow for an
		// unconfigured stream.
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The stream dump is built only when debug logging is on, avoiding the cost of toString
		// otherwise.
		if (logger.isDebugEnabled())
		{
			logger.debug(FileChunk.getChars(45,"")+appInstance.getContextStr()+""+streamName+
					Base64.copyValueOf("",141)+transcodingStream.toString());
		}
		
		// Each setting passes its current field as the default, so a missing property keeps the
		// earlier value.
		videoDecodingBuffers = this.properties.getPropertyInt(FileChunk.getChars(4,""),videoDecodingBuffers);
		videoEncodingBuffers = this.properties.getPropertyInt(FileChunk.getChars(1485,""),videoEncodingBuffers);
		
		audioDecodingBuffers = this.properties.getPropertyInt(FileChunk.getChars(114,""),audioDecodingBuffers);
		audioEncodingBuffers = this.properties.getPropertyInt(FileChunk.getChars(195,""),audioEncodingBuffers);
	
		sortPackets = this.properties.getPropertyBoolean(FileChunk.getChars(1425,""),sortPackets);
		sortBufferSize = this.properties.getPropertyInt(Base64.copyValueOf("",3),sortBufferSize);
		sortFlushInterval = this.properties.getPropertyInt(Base64.copyValueOf("",143),sortFlushInterval);
		
		// This timeout can only be changed here, since the class has no setter for it.
		streamNameGroupDelayStartTimeout = this.properties.getPropertyLong(Base64.copyValueOf("",4),streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = this.properties.getPropertyDouble(Base64.copyValueOf("",5),sourceStreamFrameRate);
		sourceStreamMaxFrameRate = this.properties.getPropertyDouble(FileChunk.getChars(81,""),sourceStreamMaxFrameRate);
		
		// Session init runs before stream init; both receive this transcoder and the loaded stream
		// configuration.
		transcodingSession.init(this,transcodingStream);
		transcodingStream.init(this,transcodingStream);
	
		notifyInitStop();
	}

	/**
	 * The stream name is appended to the application instance context string to form a per-stream
	 * log prefix.
	 */
	public String getContextStr() 
	{
		return getAppInstance().getContextStr()+""+getStreamName();
	}
	
	/**
	 * Builds a property key around the codec's string form; returns 0 when the property is not
	 * set.
	 */
	public int getDecoderAudioImplementation(int audioCodecID) 
	{
		int audioImpl = 0;
		String audioImplKey = FileChunk.getChars(3,"")+FLVUtils.audioCodecToString(audioCodecID)+FileChunk.getChars(4,"");
		audioImpl = this.properties.getPropertyInt(audioImplKey,audioImpl);
		return audioImpl;
	}
	
	/**
	 * Same lookup as the audio version with a different key prefix and suffix; 0 when unset.
	 */
	public int getDecoderVideoImplementation(int videoCodecID) 
	{
		int videoImpl = 0;
		String videoImplKey = FileChunk.getChars(1085,"")+FLVUtils.videoCodecToString(videoCodecID)+Base64.copyValueOf("",4);
		videoImpl = this.properties.getPropertyInt(videoImplKey,videoImpl);
		return videoImpl;
	}
	
	public TranscoderSession getTranscodingSession() 
	{
		return transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream() 
	{
		return transcodingStream;
	}
	
    /**
     * Input arriving while the license holder is invalid is dropped with no log entry.
     */
    public void handlePacket(IMediaStream stream,AMFPacket packet)
    {
    	if(licenseHolder.isValid())
    		transcodingSession.handlePacket(stream,packet);
    }
    
	/**
	 * Gated on the same license check as packets.
	 */
	public void handleOnMetadata(IMediaStream stream,AMFPacket packet,long tsPos,boolean shift) 
	{
    	if(licenseHolder.isValid())
    		transcodingSession.handleOnMetadata(stream,packet,tsPos,shift);
	}
	
	/**
	 * Listeners are told before the session resets its state for the stream.
	 */
	public void resetStream(IMediaStream stream)
	{
    	notifyResetStream();
		transcodingSession.resetStream(stream);
	}
	
	/**
	 * Order is listeners' shutdown start, stream shutdown, session shutdown, then listeners'
	 * shutdown stop, so listeners see the objects before and after teardown.
	 */
	public void shutdown(IMediaStream stream)
	{
    	notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
    	notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers() 
	{
		return videoDecodingBuffers;
	}

	/**
	 * The buffer and sort setters change only the field; init still replaces it when the matching
	 * property is present.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers) 
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers() 
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers) 
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers() 
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers() 
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers) 
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}
	
	public boolean isSortPackets() 
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets) 
	{
		this.sortPackets = sortPackets;
	}
	
	public int getSortBufferSize() 
	{ 
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize) 
	{ 
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval() 
	{ 
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval) 
	{ 
		this.sortFlushInterval = sortFlushInterval;
	}
	
	public String getTemplateName() 
	{
		return templateName;
	}
	
	/**
	 * init overwrites this from the application context, so a value set earlier is lost once init
	 * runs.
	 */
	public void setTemplateName(String templateName) 
	{
		this.templateName = templateName;
	}
	
	public String getTemplateDir() 
	{
		return templateDir;
	}
	
	/**
	 * Also overwritten in init and then expanded with the virtual host and application
	 * placeholders.
	 */
	public void setTemplateDir(String templateDir) 
	{
		this.templateDir = templateDir;
	}

	/**
	 * Lock on the set so adds do not race with copyActionListeners taking a snapshot.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	/**
	 * Returns true only when the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(notify);
		}
	}
	
	/**
	 * Returns null, not an empty list, when no listeners exist, which is why each notify method
	 * checks for null. The copy is made under the lock so callbacks run without holding it and may
	 * add or remove listeners safely.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> list = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				list = new ArrayList<ILiveStreamTranscoderActionNotify>();
				list.addAll(actionListeners);
			}
		}
		
		return list;
	}
	
	/**
	 * Each listener runs in its own try, so one throwing is logged as a warning and the rest are
	 * still called; every notify method below follows this pattern.
	 */
	public void notifyInitStart(String streamName,String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onInitStart(this,streamName,transcoderName,appInstance,liveStreamTranscoderItem);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(122,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Sent as the last step of init, after the session and stream are initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",-9)+e.toString());
				}
			}
		}
	}

	/**
	 * Sent before the stream and session are shut down.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",30)+e.toString());
				}
			}
		}
	}

	/**
	 * Sent after both the stream and the session have finished shutdown.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",126)+e.toString());
				}
			}
		}
	}

	/**
	 * Sent before the session resets the stream.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",305)+e.toString());
				}
			}
		}
	}

	/**
	 * Sent after the template directory is expanded and before any template lookup.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(5,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Sent after the template loop even when no template was found.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-53,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Passes the given kbps value unchanged to each listener.
	 */
	public void notifyCalculateSourceVideoBitrate(long kbps)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onCalculateSourceVideoBitrate(this,kbps);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",6)+e.toString());
				}
			}
		}
	}

	/**
	 * Audio counterpart of the video bitrate notice; the value is passed unchanged.
	 */
	public void notifyCalculateSourceAudioBitrate(long kbps)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onCalculateSourceAudioBitrate(this,kbps);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-20,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Gives listeners the newly created destination object.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination dest)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list )
			{
				try
				{
					notify.onSessionDestinationCreate(this,dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(4,"")+e.toString());
				}
			}
		}
	}

	/**
	 * The create, init and setup notices for video, audio and data encodes each pass the same
	 * encode object through to listeners.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoEncodeCreate(this,videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",345)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioEncodeCreate(this,audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",1121)+e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionDataEncodeCreate(this,dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",1081)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Init-stage notice for a video encode, separate from its create and setup notices.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoEncodeInit(this,videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",6)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioEncodeInit(this,audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(6,"")+e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionDataEncodeInit(this,dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(74,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Setup-stage notice for a video encode.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoEncodeSetup(this,videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(12,"")+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioEncodeSetup(this,audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(5,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Passes both the encode and its codec info, so listeners can tell which encode the info
	 * belongs to.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode vEncode,MediaCodecInfoVideo info)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoEncodeCodecInfo(this,vEncode,info);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",-42)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio info)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioEncodeCodecInfo(this,audioEncode,info);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",6)+e.toString());
				}
			}
		}
	}

	/**
	 * Decoder notices carry only the codec info, since there is one decoder per transcoder.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo info)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionVideoDecodeCodecInfo(this,info);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",645)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio info)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onSessionAudioDecodeCodecInfo(this,info);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(123,"")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Sent when a stream name group is registered; the unregister notice mirrors it.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onRegisterStreamNameGroup(this,streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(97,"")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Sent when a stream name group is unregistered.
	 */
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : list)
			{
				try
				{
					notify.onUnregisterStreamNameGroup(this,streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",122)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Value comes from the default or the property read in init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	/**
	 * Default frame rate, replaced in init when the property is set.
	 */
	public double getSourceStreamFrameRate() {
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate) {
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	/**
	 * Upper frame rate bound, replaced in init when the property is set.
	 */
	public double getSourceStreamMaxFrameRate() {
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate) {
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Exposes the same holder that gates handlePacket and handleOnMetadata.
	 */
	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}
	
	
}
