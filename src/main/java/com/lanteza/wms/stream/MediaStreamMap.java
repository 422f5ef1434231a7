/*
 * Keeps one application instance's registry of media streams together with the indexes that hang
 * off them: publish names, name groups, live packetizers, DVR recorders and per-stream or
 * per-packetizer license holders. Streams are keyed by a long that puts the owning client or
 * net-connection id in the high 32 bits and the stream index in the low bits. An index allocator
 * reserves a key by storing null under it, a later getStream call with create set replaces that
 * entry with a real stream, and destroyStream removes it. Creation and destruction fire the module
 * hooks and the registered listeners, and releasing a stream or packetizer also disconnects its
 * license holders. streamLock guards the stream and license maps, streamNamesLock guards the name
 * index and name groups, and the packetizer, recorder and listener collections are guarded by
 * their own monitors.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared by all stream-creating paths of one application instance; every public method takes the
 * lock for the map it touches, so callers need no outside locking.
 */
public class MediaStreamMap
{
	/**
	 * Class literal used as the logger key in getDvrRecorders(); the other methods pass
	 * MediaStreamMap.class directly.
	 */
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;	
	
	/**
	 * Equals 2^16, the number of distinct values the 0xFFFF mask in getNextStreamIndex() can yield
	 * (0 through 65535, of which 0 is skipped).
	 */
	public static final int MAXSTREAMINDEX = 65536;
	/**
	 * Stream key to stream; a key may map to null while an index is reserved but no stream has
	 * been created yet. Guarded by streamLock.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Publish name to the stream currently registered under it; guarded by streamNamesLock and
	 * filled only through setStreamName.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * Stream key to a map of license type to holder, filled by addLicense(IMediaStream, int) and
	 * drained by destroyStream. Guarded by streamLock.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Packetizer to license type to holder, the packetizer counterpart of streamLicenses; also
	 * guarded by streamLock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Stream name to every name group listing that name; created lazily by initNameGroups and
	 * guarded by streamNamesLock.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * All registered name groups in insertion order; stays null until the first add or remove
	 * call, which is why getNameGroups() can return null.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id handed to a name group; starts at 1 and only grows, under the streamNamesLock write
	 * lock.
	 */
	protected long nameGroupId = 1;

	/**
	 * Guards streams, streamLicenses and packetizerLicenses; exposed through getStreamListLock()
	 * for callers that need several reads to be consistent.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	/**
	 * Listeners told of stream create and destroy; the list itself is the monitor for add, remove
	 * and the snapshot taken before notifying.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind the clientless getNextStreamIndex(); only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Packetizer key (built by buildPacketizerKey) to packetizer; the map object doubles as the
	 * lock returned by getLiveStreamPacketizerLock().
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	/**
	 * Recorder key (built by buildDvrRecorderKey) to DVR recorder; synchronized on the map itself.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	/**
	 * appInstance may be null; the create and destroy paths then skip the module hooks and
	 * listeners, and the name getters fall back to fixed strings.
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}	
	
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot of the publish names so callers can iterate without holding the lock; the
	 * result stays null only if copying throws.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> list = null;
		streamNamesLock.readLock().lock();
		try
		{
			list = new ArrayList<String>(streamNames.keySet());			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(175 / 35, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}		
		return list;		
	}
	
	/**
	 * The copy is taken under the read lock and then filtered outside it, so reserved slots (null
	 * values) never reach the caller even though getCount() includes them.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
		try
		{
			list.addAll(streams.values());			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 39 - 59) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}		
		
		// Remove all entries set to null
		for(int i=list.size()-1; i>=0; i--)
		{
			if (list.get(i) == null)
				list.remove(i);
		}
		
		return list;
	}
	
	public IMediaStream getStream(IClient client, int streamIndex)
	{
		return getStream(client, streamIndex, false);
	}
	
	/**
	 * Looks up by the bare stream index, without any client or connection prefix, so these streams
	 * share the low key range with getNextStreamIndex() reservations.
	 */
	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(33 * 45, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}	
		
		// The read and write locks are taken separately, so two threads that both miss can each
		// create a stream and the later put wins.
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 60 - 8) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		
		// The create hooks run after either branch, whether the stream was just built or already
		// present in the map.
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}		
		
		return stream;		
	}

	/**
	 * Builds the key as (clientId << 32) + streamIndex; for example client 3 with index 1 gives
	 * 12884901888 + 1 = 12884901889. Without a client the key is just the index.
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean create)
	{
		IMediaStream stream = null;
		
		long streamId = streamIndex;
        if (client != null)
            streamId = ((long) client.getClientId() << 32) + streamIndex;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
			
			// When not creating, the client's own stream cache decides the result, replacing
			// whatever the shared map returned; the cache is locked by its own monitor inside the
			// streamLock read lock.
			if (!create)
			{
				Map streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
				    stream = (IMediaStream)streamCache.get(new Long(streamId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(1 - 8, "") + e.toString());	
		}
		finally
		{
			streamLock.readLock().unlock();
		}

        if (stream == null && create)
        {
            // Starts from a default stream type and switches to the client's type when the client
            // supplies one.
            String streamType = Base64.copyValueOf("", 229 / 39);

            String s = client.getStreamType();
            if (s != null)
                streamType = s;
            
            // The factory receives the plain index, not the composite key; the stream's src is
            // that index, which streamToIndex later recombines with the client id.
            stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
            
            streamLock.writeLock().lock();
            try
            {
                streams.put(new Long(streamId), stream);
            }
            catch (Exception e)
            {
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(33 * 47, "") + e.toString());	
            }
            finally
            {
                streamLock.writeLock().unlock();
            }

            // Buffer time and the packetizer and transcoder lists are copied from the client
            // before the stream is registered and cached, so a later cache hit sees a fully wired
            // stream.
            if (client != null)
            {
                stream.setBufferTime(client.getBufferTime());
                stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
                stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
                
                ((Client)client).registerStream(stream);
                stream.setClient(client);
                Map streamCache = ((Client)client).getStreamCache();
                synchronized(streamCache)
                {
                    streamCache.put(new Long(streamId), stream);
                }
            }

            // Module hooks run before the listeners, matching destroyStream, where onStreamDestroy
            // also comes before notifyMediaStreamDestroy.
            if (appInstance != null)
            {
            	appInstance.getModFunctions().onStreamCreate(stream);
            	notifyMediaStreamCreate(stream);
            }
        }
        
		return stream;
	}
	
	public IMediaStream getStream(INetConnection netConnection, int streamIndex)
	{
		return getStream(netConnection, streamIndex, false);
	}
	
	/**
	 * Same composite key scheme as the client overload, but using the net-connection id; the
	 * create=false path consults only the shared map.
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamIndex, boolean create)
	{
        IMediaStream stream = null;
        
        long streamId = streamIndex;
		if (netConnection != null)
			streamId = ((long)netConnection.getNetConnectionId() << 32) + streamIndex;
        
        streamLock.readLock().lock();
        try
        {
            stream = streams.get(new Long(streamId));
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", -29 - -45) + e.toString());	
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        if (stream == null && create)
        {
        	// With a connection the factory builds the stream from the connection's stream type;
        	// without one a class is loaded by name and given the index as its src.
        	if (netConnection != null)
        	{
        		String streamType = Base64.copyValueOf("", 27 * 55);

        		String s = netConnection.getStreamType();
        		if (s != null)
        			streamType = s;		
        		stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
        	}
        	else
        	{
        		try
        		{
            		Class<?> streamClass = Class.forName(FileChunk.getChars(556 / 109, ""));
            		if (streamClass != null)					
            			stream = (IMediaStream)streamClass.newInstance();
        		}
        		catch (Exception e)
        		{}
        		stream.setSrc(streamIndex);
        	}
            
            streamLock.writeLock().lock();
            try
            {
                streams.put(new Long(streamId), stream);
            }
            catch (Exception e)
            {
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 32 + 80) + e.toString());	
            }
            finally
            {
                streamLock.writeLock().unlock();
            }

            if (netConnection != null)
            	netConnection.registerStream(stream);

            // Only the module hook onStreamCreate runs on this path; the listener list is not
            // notified here.
            if (appInstance != null)
            	appInstance.getModFunctions().onStreamCreate(stream);
        }
        
        return stream;
	}

	/**
	 * Read-only lookup in the publish-name index; returns null for a name with no registered
	 * stream.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(-51 - 31, "") + e.toString());	
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return stream;
	}
	
	/**
	 * Overwrites any stream already registered under the name, so the last caller to publish a
	 * name owns it.
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(1115 / 241, "") + e.toString());	
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 1091 / 169) + e.toString());	
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Recomputes the map key of a stream from its src and client, the same formula
	 * getStream(IClient, ...) uses; a stream with no client maps to its bare src.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = (long) stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			streamIndex = ((long)client.getClientId() << 32) + streamIndex;
		return streamIndex;
	}
	
	/**
	 * Removes the name only when it still belongs to this stream (same key), so a stream going
	 * away cannot clear a newer stream that has since taken the name.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream s = streamNames.get(streamName);
			if (s != null)
			{
				if (streamToIndex(stream) == streamToIndex(s))
				{
					streamNames.remove(streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(14 + 108, "") + e.toString());	
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}		
	}
	
	/**
	 * Scans indexes 1, 2, 3, ... under this connection's id and reserves the first free key by
	 * storing null; the loop has no upper bound and ends only when a free key is found.
	 */
	public int getNextStreamIndex(INetConnection netConnection)
	{
		int streamIndex = 0;
		
		while(true)
		{
			streamIndex++;
			
			long streamId = ((long)netConnection.getNetConnectionId() << 32) + streamIndex;
			Long q = new Long(streamId);
			
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(q))
					q = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 733 / 133) + e.toString());	
			}
			finally
			{
				streamLock.readLock().unlock();
			}		

			// The first check only under the read lock is optimistic; the key is checked again
			// under the write lock because another thread may have taken it in between.
			if (q != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(q))
						q = null;
					else
						streams.put(q, null);
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 1153 / 240) + e.toString());     
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				
				if (q != null)
					return streamIndex;	// newly assigned streamIndex
			}
		}
	}
	

	/**
	 * Client-keyed twin of the connection allocator: the same scan from 1 with a read-lock check
	 * followed by a write-lock recheck and a null reservation.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int streamIndex = 0;
		
		while(true)
		{
			streamIndex++;	// Index 0 is reserved.
			
			long streamId = ((long)client.getClientId() << 32) + streamIndex;
			Long q = new Long(streamId);
			
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(q))
					q = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 2 - -25) + e.toString());	
			}
			finally
			{
				streamLock.readLock().unlock();
			}				

			if (q != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(q))
						q = null;
					else
						streams.put(q, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 220 / 50) + e.toString());   
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				
				if (q != null)
					return streamIndex;	// newly assigned streamIndex
			}
		}
	}
	
	/**
	 * Clientless allocator: takes the next counter value masked to 16 bits, so after 65535 the
	 * index wraps; for example a counter of 65536 gives 0, which is skipped, and 65537 gives 1.
	 */
	public int getNextStreamIndex()
	{
		int streamIndex = 0;
		
		while(true)
		{
			streamIndex = (int)(nextStreamId.incrementAndGet() & 0xFFFF);

			if (streamIndex != 0)
			{
				Long q = new Long(streamIndex);
				
				streamLock.readLock().lock();
				try
				{
					if (streams.containsKey(q))
						q = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(422 / 82, "") + e.toString());	
				}
				finally
				{
					streamLock.readLock().unlock();
				}				

				// Keys already in use, including reserved nulls, are skipped and the counter
				// advances again; if all 65535 indexes were taken the loop would never return.
				if (q != null)
				{
					streamLock.writeLock().lock();
					try
					{
						if (streams.containsKey(q))
							q = null;
						else
							streams.put(q, null);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 50 - -36) + e.toString());   
					}
					finally
					{
						streamLock.writeLock().unlock();
					}
					
					if (q != null)
						return streamIndex;	// newly assigned streamIndex
				}
			}
		}		
	}
	
	/**
	 * Counts map entries, so indexes reserved by getNextStreamIndex but not yet filled with a
	 * stream are included.
	 */
	public int getCount()
	{
		int count = 0;
		streamLock.readLock().lock();
		try
		{
			count = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 3 * 13) + e.toString());	
		}
		finally
		{
			streamLock.readLock().unlock();
		}	
		return count;
	}
	
	/**
	 * Rebuilds the connection-prefixed key; the second argument is only the label used in the
	 * warning when no stream is found.
	 */
	public void removeStream(INetConnection netConnection, int streamIndex)
	{
		long streamId = ((long)netConnection.getNetConnectionId() << 32) + streamIndex;
		destroyStream(streamId, Base64.copyValueOf("", 81 - 32));
	}

	/**
	 * Drops the client's cached entry first, so a concurrent non-creating getStream for this
	 * client stops finding the stream before it is shut down.
	 */
	public void removeStream(IClient client, int streamIndex)
	{
        long streamId = ((long) client.getClientId() << 32) + streamIndex;
             
        Map streamCache = ((Client)client).getStreamCache();
        synchronized(streamCache)
        {
            streamCache.remove(new Long(streamId));
        }
        
        destroyStream(streamId, FileChunk.getChars(97 + 103, ""));
	}
	
	/**
	 * Uses the bare index as the key, matching getStreamClientless and the clientless allocator.
	 */
	public void removeStream(int streamIndex)
	{
		destroyStream(streamIndex, Base64.copyValueOf("", 61 * 27));
	}
	
	/**
	 * Order matters: destroy hooks run while the stream is still whole, then shutdown, then the
	 * map entry and its licenses are removed together under the write lock, and licenses are
	 * released outside the lock.
	 */
	private final void destroyStream(long streamId, String msg)
	{
		IMediaStream stream = null;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 188 / 31) + e.toString());	
		}
		finally
		{
			streamLock.readLock().unlock();
		}		
		
		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.copyValueOf("", 36 - -45) + msg + Base64.copyValueOf("", 410 / 130) + streamId);
		}
		
		Map licenses = null;
		
		Long streamIndexObj = new Long(streamId);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamIndexObj);
			licenses = streamLicenses.remove(streamIndexObj);
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(568 / 90, "") + e.toString());    
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (licenses != null)
			releaseLicenses(licenses);
		
		// Detaches the stream from its client's registered, play and publish lists and from its
		// net connection so neither keeps a reference after removal.
		if (stream != null)
		{
			Client client = (Client)stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(stream);
			}
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.copyValueOf("", 37 + 78), "", 200, stream.getSrc() + "");
		}
	}

    /**
     * Falls back to a fixed string when there is no application instance, so callers never get
     * null here.
     */
    public String getAppName()
    {
        if (appInstance != null)
            return appInstance.getApplication().getName();
        return Base64.copyValueOf("", 55 - 53);
    }

    /**
     * Same fallback pattern as getAppName() for the instance name.
     */
    public String getAppInstanceName()
    {
        if (appInstance != null)
            return appInstance.getName();
        return FileChunk.getChars(19 * 35, "");
    }
    
    public IVHost getVHost()
    {
        if (appInstance != null)
            return appInstance.getVHost();
        return null;
    }

	public IApplicationInstance getAppInstance()
	{
        return appInstance;
    }
	
	/**
	 * Notifies players only when the publish name is still registered to this very stream (same
	 * key), so a stream that lost the name to a newer publisher does not reset that publisher's
	 * players.
	 */
	public void notifyPlayUnpublish(IMediaStream publishStream)
	{
        Boolean foundStream = false;
        String streamName = publishStream.getName();
        IMediaStream orgStream = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			orgStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(27 * 3, "") + e.toString());	
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}	

        if (orgStream != null)
            foundStream = (streamToIndex(orgStream) == streamToIndex(publishStream)) ? true : false;
        
        if (foundStream)
            notifyPlayUnpublish(streamName);
	}
	
	/**
	 * Snapshots all streams under the read lock and filters outside it, so playback state such as
	 * isPlay() and getName() is read without holding streamLock.
	 */
	private final List<IMediaStream> findPlayStreams(String streamName)
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		List<IMediaStream> playStreamsList = new ArrayList<IMediaStream>();
		
		// get a list of the current set of play streams
		streamLock.readLock().lock();
		try
		{
			playStreamsList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(17 * 33, "") + e.toString());	
		}
		finally
		{
			streamLock.readLock().unlock();
		}		
		
		// find all streams that play the specified stream name
		for(IMediaStream stream:playStreamsList)
		{
		    // Skips reserved slots, which hold null until a stream is created.
		    if (stream == null)
		        continue;
		    
			if (stream.isPlay() && stream.getName().equals(streamName))
			{
				list.add(stream);	       
			}
		}
	    playStreamsList.clear();
	    playStreamsList = null;
	    
	    return list;
	}

	/**
	 * For each matching player, resets playback without a new lookup, then queues a status
	 * response on every connected client; streams without a client get only the reset.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
        List<IMediaStream> playStreamsList = findPlayStreams(streamName);
        
		for(IMediaStream stream:playStreamsList)
        {
			IMediaStreamPlay streamPlayer = stream.getPlayer();
			if (streamPlayer != null)
				streamPlayer.resetNoLookup();
			
            IClient client = stream.getClient();
            if (client == null)
                continue;
            
    		double clientId = client.getClientId();
    		if (client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, stream.getRespAMFDataObj());
				resp.createDefaultMessage(FileChunk.getChars(29 * 59, ""), 0.0);
				resp.setSrc(stream.getSrc());

				AMFDataObj body = null;

				body = new AMFDataObj();
				body.put(Base64.copyValueOf("", 741 / 141), new AMFDataItem(Base64.copyValueOf("", 107 + 84)));
				body.put(Base64.copyValueOf("", 3 * 41), new AMFDataItem(FileChunk.getChars(116 - 18, "")));
				// The stream name is combined with a fixed suffix to form the message text.
				body.put(Base64.copyValueOf("", 54 - -51), new AMFDataItem(streamName + Base64.copyValueOf("", 13 * 53)));
				// The client id was widened to double above before being wrapped as an AMF value.
				body.put(FileChunk.getChars(67 + 84, ""), new AMFDataItem(clientId));
				resp.addBody(body);
				
				((Client) client).getRespFunctions().add(resp);
			}
        }
	}
    
	/**
	 * Returns the lowest object encoding found among the clients of the streams playing the given stream,
	 * or 0 if no such client was found.
	 */
    public int broadcastGetObjectEncoding(IMediaStream publishStream)
    {
    	// -1 marks that no client has been seen yet; for example clients with encodings 3 and 0
    	// give 0, and with no clients the result also becomes 0.
    	int ret = -1;
    	
        List<IMediaStream> playStreamsList = findPlayStreams(publishStream.getName());  
        
        for(IMediaStream stream:playStreamsList)
        {
            IClient client = stream.getClient();
            if (client == null)
                continue;
            
            int objectEncoding = client.getObjectEncoding();
            if (ret == -1)
            	ret = objectEncoding;
            else if (objectEncoding < ret)	// return lowest found object encoding
            	ret = objectEncoding;	
        }
        
        if (ret == -1)	// return default if no stream was found
        	ret = 0;
        
		return ret;
    }

	/**
	 * Queues the same broadcast buffer on every connected client playing the publisher's name,
	 * stamped with the given timestamp and the player stream's own src.
	 */
	public void broadcasePlayMessage(IMediaStream publishStream, long ts, ByteBuffer message, int dataSize)
	{
		List<IMediaStream> playStreamsList = findPlayStreams(publishStream.getName());  
		
		for(IMediaStream stream:playStreamsList)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;
			if (!client.isConnected())
				continue;
			
			ResponseFunction resp = new ResponseFunction(client, stream.getRespAMFDataObj());
			resp.createBroadcastMessage(message);
			resp.setSrc(stream.getSrc());
			resp.setTimecode(ts);
			// Chooses message type 18 when dataSize is zero and 15 otherwise.
			resp.setType(dataSize == 0 ? 18 : 15);
			
			((Client) client).getRespFunctions().add(resp);
		}
	}
	
	/**
	 * Unlike notifyPlayUnpublish, every player is fully reset with reset(true) before its client
	 * is told, and no check is made that the publisher owns the name.
	 */
	public void notifyPlayPublish(IMediaStream publishStream)
	{
		List<IMediaStream> playStreamsList = findPlayStreams(publishStream.getName());
		
		for(IMediaStream stream:playStreamsList)
		{
			IMediaStreamPlay streamPlayer = stream.getPlayer();
			if (streamPlayer != null)
				streamPlayer.reset(true);
			
			IClient client = stream.getClient();
			if (client == null)
				continue;	

			double clientId = client.getClientId();
			if (client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, stream.getRespAMFDataObj());
				resp.createDefaultMessage(FileChunk.getChars(64 - 49, ""), 0.0);
				resp.setSrc(stream.getSrc());

				AMFDataObj body = null;
	
				body = new AMFDataObj();
				body.put(Base64.copyValueOf("", 48 - -49), new AMFDataItem(Base64.copyValueOf("", 105 + 123)));
				body.put(FileChunk.getChars(33 - 34, ""), new AMFDataItem(Base64.copyValueOf("", 682 / 113)));
				body.put(FileChunk.getChars(117 + 70, ""), new AMFDataItem(publishStream.getName() + FileChunk.getChars(-29 - -39, "")));
				body.put(Base64.copyValueOf("", 55 * 9), new AMFDataItem(clientId));
				resp.addBody(body);
				
				((Client) client).getRespFunctions().add(resp);
			}
		}
	}
	
	/**
	 * Listeners are kept in a plain list, so adding the same listener twice makes it notified
	 * twice.
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStream)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(mediaStream);
		}
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify mediaStream)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(mediaStream);
		}
	}
	
	/**
	 * Copies the listener list before calling out, so a listener may add or remove listeners
	 * during the callback without a ConcurrentModificationException and without the lock being
	 * held.
	 */
	public void notifyMediaStreamCreate(IMediaStream mediaStream)
	{
		ArrayList<IMediaStreamNotify> tmpList = null;
		synchronized(mediaStreamListeners)
		{
			tmpList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for(IMediaStreamNotify msl:tmpList)
		{
			msl.onMediaStreamCreate(mediaStream);
		}
	}
	
	/**
	 * Same snapshot-then-notify pattern as notifyMediaStreamCreate.
	 */
	public void notifyMediaStreamDestroy(IMediaStream mediaStream)
	{
		ArrayList<IMediaStreamNotify> tmpList = null;
		synchronized(mediaStreamListeners)
		{
			tmpList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for(IMediaStreamNotify msl:tmpList)
		{
			msl.onMediaStreamDestroy(mediaStream);
		}
	}	
	
	/**
	 * Key is the packetizer name followed by the stream name, so the stream name is always the
	 * key's suffix, which findPacketizerKeys relies on.
	 */
	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}
	
	/**
	 * Matches by suffix on a copied key set, so the packetizer map is locked only while copying.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> list = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		
		// get a copy of the current set of packetizer Keys
		synchronized(liveStreamPacketizers)
		{
			keyList.addAll(liveStreamPacketizers.keySet());
		}
		
		String suffix = "" + streamName;
		for(String key:keyList)
		{
			if (key.endsWith(suffix))
				list.add(key);	       
		}
		
		return list;
	}
		
	/**
	 * For each key ending with the stream name, takes the text before the offset returned by
	 * indexOf as the packetizer name and passes it to the two-argument overload, which rebuilds
	 * the key itself.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{	
		String packetizerKey;
		String packetizerName;
		int ofs;
		
		List<String> packetizerKeyList = findPacketizerKeys(streamName);
		for(String key:packetizerKeyList)
		{
			packetizerKey = key;

			ofs = packetizerKey.indexOf("");
			if (ofs < 0)
				continue;
			
			packetizerName = packetizerKey.substring(0, ofs);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Unlinks the packetizer first under the map monitor, so a concurrent getLiveStreamPacketizer
	 * sees it gone before shutdown starts.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		Map licenses = null;
        
		String packetizerKey = buildPacketizerKey(streamName, packetizerName);

		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(packetizerKey);
		}
		
		if (liveStreamPacketizer != null)
		{
			// Uses the field appInstance without a null check, so this path expects the map to
			// belong to an application instance.
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();

			int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Ids above zero came from the server's id generator in getLiveStreamPacketizer and
			// are returned to it here.
			if (packetizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
			
			// Packetizer licenses are removed under streamLock, the lock that also guards
			// packetizerLicenses in addLicense.
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
			    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(33 + 30, "") + e.toString());    
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (licenses != null)
				releaseLicenses(licenses);
			
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 20 + 1) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.getChars(868 / 127, "") + packetizerName);			
		}
		
		return liveStreamPacketizer;
	}
	
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
		
	/** 
	 * Returns the specified packetizer and creates the packetizer if create is true and the packetizer is not already created.
	 * packetizerName is looked up in the packetizer list of the VHost.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{		
		// Creation path: look up the packetizer definition on the VHost by name, load its base
		// class, instantiate it, then publish it under the map monitor only if no other thread did
		// so first.
		ILiveStreamPacketizer liveStreamPacketizer = null;
				
		boolean wasPacketizerCreated = false;
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		IApplicationInstance appInstance = this.getAppInstance();
		
		String packetizerKey = buildPacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(packetizerKey);
		}

		if (liveStreamPacketizer == null && create)
		{
			try
			{
				liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				// An unknown packetizer name only logs a warning and returns null.
				if (liveStreamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 872 / 186) + packetizerName + "" + streamName);
				}
				else
				{
					String className = liveStreamPacketizerItem.getBaseClass();
					
					Class liveStreamPacketizerClass = Class.forName(className);
					if (liveStreamPacketizerClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 47 * 15) + packetizerName + "" + streamName + FileChunk.getChars(25 * 41, "") + className);
					}
					else
					{
						liveStreamPacketizer = (ILiveStreamPacketizer)liveStreamPacketizerClass.newInstance();
						
						// The id is taken before entering the monitor so the generator is not
						// called while holding the map lock; it is handed back if this thread
						// loses the race.
						int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();

						synchronized(liveStreamPacketizers)
						{
							ILiveStreamPacketizer p = liveStreamPacketizers.get(packetizerKey);
							if (p == null)
							{
								liveStreamPacketizers.put(packetizerKey, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(packetizerId);	
								wasPacketizerCreated = true;
							}
							else
							{
								liveStreamPacketizer = p;
								Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(17 * 9, "") + packetizerName + "" + streamName + FileChunk.getChars(9 - -16, "") + e.toString());
			}
		}
		
		// Only the thread that inserted the packetizer runs the create notification, init and init
		// notification, and they run outside the map lock.
		if (wasPacketizerCreated && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);

			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(63 * 7, "") + packetizerName + "" + streamName);
		}
				
		return liveStreamPacketizer;
	}
	
	/**
	 * Removes the recorder under its map monitor, then notifies and shuts it down; unlike
	 * packetizers, no id is released and no licenses are touched here.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
	{
		String dvrRecorderKey = buildDvrRecorderKey(streamName, dvrRecorderName);
		
    	ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		synchronized(dvrRecorders)
		{
			liveStreamDvrRecorder = dvrRecorders.remove(dvrRecorderKey);
		}

		if (liveStreamDvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
			liveStreamDvrRecorder.shutdown();
			
			// The log context is the recorder name unless an application instance exists, in which
			// case its context string is used instead.
			String contextStr = dvrRecorderName + "";
			if (appInstance != null)
				contextStr = appInstance.getContextStr() + "";

			String streamInfo = contextStr + streamName;

			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 63 - 38) + streamInfo + FileChunk.getChars(33 + 120, "") + dvrRecorderKey);
		}
		
		return liveStreamDvrRecorder;
	}	
	
	/**
	 * Recorder name followed by stream name, keeping the stream name as the key's suffix for
	 * findDvrRecorderKeys.
	 */
	private final String buildDvrRecorderKey(String streamName, String dvrRecorderName)
	{
		return dvrRecorderName + "" + streamName;
	}
	
	/**
	 * Same find-or-create flow as getLiveStreamPacketizer, using the VHost's DVR recorder
	 * definitions and a recorder id from the server's id generator.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean create)
	{
		String contextStr = dvrRecorderName + "";
		if (this.appInstance != null)
			contextStr = this.appInstance.getContextStr() + "";

		String streamInfo = contextStr + streamName;

		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
				
		boolean wasdvrRecorderCreated = false;
		DvrRecorderItem dvrRecorderItem = null;

		IApplicationInstance appInstance = this.getAppInstance();
		String dvrRecorderKey = buildDvrRecorderKey(streamName, dvrRecorderName);

        synchronized(dvrRecorders)
        {
        	liveStreamDvrRecorder = dvrRecorders.get(dvrRecorderKey);
        }
		
		if (liveStreamDvrRecorder == null && create)
		{
			try
			{
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
				if (dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 25 - -19) + streamInfo);
				}
				else
				{
					String className = dvrRecorderItem.getBaseClass();
					
					Class dvrRecorderClass = Class.forName(className);
					if (dvrRecorderClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 831 / 209) + streamInfo + Base64.copyValueOf("", 19 * 15) + className);
					}
					else
					{
						liveStreamDvrRecorder = (ILiveStreamDvrRecorder)dvrRecorderClass.newInstance();
						
						int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();

						// Re-checks under the monitor; when another thread won, its recorder is
						// returned and this thread's id goes back to the generator.
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder r = dvrRecorders.get(dvrRecorderKey);
							if (r == null)
							{
							    dvrRecorders.put(dvrRecorderKey, liveStreamDvrRecorder);
							    liveStreamDvrRecorder.setDvrRecorderId(dvrRecorderId);
								wasdvrRecorderCreated = true;
							}
							else
							{
								liveStreamDvrRecorder = r;
								Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 61 * 17) + streamInfo + FileChunk.getChars(5 * 25, "") + e.toString());
			}
		}
		
		// Create notification, init and init notification happen once, only in the thread that
		// inserted the recorder.
		if (wasdvrRecorderCreated && liveStreamDvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
			liveStreamDvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);

			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 604 / 114) + streamInfo);
		}
				
		return liveStreamDvrRecorder;
	}
	
	/**
	 * Copies the recorder keys under the monitor and filters by stream-name suffix outside it.
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> list = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		
		// get a copy of the current set of dvr recorder Keys
		synchronized(dvrRecorders)
		{
			keyList.addAll(dvrRecorders.keySet());
		}
		
		String suffix = "" + streamName;
		for(String key:keyList)
		{
			if (key.endsWith(suffix))
				list.add(key);	       
		}
		
		return list;
	}
		
	/**
	 * Same pattern as the packetizer version: each matching key is cut at the indexOf offset and
	 * the prefix goes to removeDvrRecorder(streamName, name).
	 */
	public void removeDvrRecorder(String streamName)
	{	
		String dvrRecorderKey;
		String dvrRecorderName;
		int ofs;
		
		List<String> recorderKeyList = findDvrRecorderKeys(streamName);
		for(String key:recorderKeyList)
		{
			dvrRecorderKey = key;

			ofs = dvrRecorderKey.indexOf("");
			if (ofs < 0)
				continue;
			
			dvrRecorderName = dvrRecorderKey.substring(0, ofs);
			removeDvrRecorder(streamName, dvrRecorderName);
		}
	}
	
	/**
	 * Returns a copy, never null; the list is empty when no recorders exist.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> list = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				list.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(Base64.copyValueOf("", -18 - 57) + e.toString());
		}
		return list;
	}
	
	/**
	 * Called only with the streamNamesLock write lock held; creates both group collections on
	 * first use.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Groups count as the same when their toHashString() values are equal, not by object identity;
	 * this is a linear scan over all groups.
	 */
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup msg)
	{
		MediaStreamMapGroup retMsg = null;
		if (nameGroups != null)
		{
			String s1 = msg.toHashString();
			for(MediaStreamMapGroup m: nameGroups)
			{
				String s2 = m.toHashString();
				if (s1.equals(s2))
				{
					retMsg = m;
					break;
				}
			}
		}
		return retMsg;
	}

	/**
	 * Linear scan that returns the first group whose id equals the argument, or null.
	 */
	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup retMsg = null;
		if (nameGroups != null)
		{
			for(MediaStreamMapGroup m: nameGroups)
			{
				if (id == m.getId())
				{
					retMsg = m;
					break;
				}
			}
		}
		return retMsg;
	}

	/**
	 * Reserves an id from the same counter addNameGroup uses, so ids from both paths never
	 * collide; the argument is not read.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup msg)
	{
        long id = -1;
        streamNamesLock.writeLock().lock();
        try
        {
            id = nameGroupId++;
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 31 + 67) + e.toString());	
        }
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }
        return id;
	}
	
	/**
	 * A group with the same hash string is unindexed and replaced by the new one, whose object is
	 * returned; a negative id gets the next counter value, and every listed name is mapped to the
	 * group.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup msg)
	{
		MediaStreamMapGroup retMsg = null;
        streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			retMsg = findNameGroupByHash(msg);
			if (retMsg != null)
				unindexNameGroup(retMsg);	
			retMsg = msg;
			
			if (msg.getId() < 0)
			{
				msg.setId(nameGroupId);
				nameGroupId++;
			}
			nameGroups.add(msg);
			
			List<String> msgNames = msg.getNames();
			for(String streamName: msgNames)
			{
				Set<MediaStreamMapGroup> msgSet = streamNameToGroup.get(streamName);
				if (msgSet == null)
				{
					msgSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, msgSet);
				}
				
				msgSet.add(msg);
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 74 - 8) + e.toString());	
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}	
		
		return retMsg;
	}
	
	/**
	 * Caller must hold the write lock; sets that become empty are dropped so streamNameToGroup
	 * holds only names that belong to a group.
	 */
	private final void unindexNameGroup(MediaStreamMapGroup msg)
	{
		nameGroups.remove(msg);

		List<String> msgNames = msg.getNames();
		for(String streamName: msgNames)
		{
			Set<MediaStreamMapGroup> msgSet = streamNameToGroup.get(streamName);
			
			if (msgSet == null)
				continue;
			
			msgSet.remove(msg);
			if (msgSet.size() <= 0)
				streamNameToGroup.remove(streamName);
		}
	}
	
	/**
	 * Returns the removed group, or null when no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup retMsg = null;
        streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			retMsg = findNameGroupById(id);
			if (retMsg != null)
				unindexNameGroup(retMsg);	
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 41 * 21) + e.toString());	
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}	
		
		return retMsg;
	}
	
	/**
	 * Removal by content: any stored group with an equal hash string is removed, even if it is a
	 * different object than the argument.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup msg)
	{
		MediaStreamMapGroup retMsg = null;
        streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			retMsg = findNameGroupByHash(msg);
			if (retMsg != null)
				unindexNameGroup(retMsg);	
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 1180 / 202) + e.toString());	
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}	
		
		return retMsg;
	}
	
	/**
	 * Returns a copy, or null if no group has ever been added or removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> msgSetRet = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				msgSetRet = new HashSet<MediaStreamMapGroup>();
				msgSetRet.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(39 * 23, "") + e.toString());	
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return msgSetRet;
	}
	
	/**
	 * Compares groupName.equals(gName), so a null groupName throws inside the try and is logged,
	 * leaving the result null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup groupRet = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for(MediaStreamMapGroup group:nameGroups)
				{
					String gName = group.getName();
					if (groupName.equals(gName))
					{
						groupRet = group;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", -54 - -15) + e.toString());	
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return groupRet;
	}

	
	/**
	 * Copy of the groups containing the name; null when the name is in no group.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> msgSetRet = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> msgSet = streamNameToGroup.get(streamName);
				if (msgSet != null)
				{
					msgSetRet = new HashSet<MediaStreamMapGroup>();
					msgSetRet.addAll(msgSet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(1 + 116, "") + e.toString());	
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return msgSetRet;
	}
	
	/**
	 * Union of all names of every group that contains the given name, including the name itself if
	 * its groups list it; null when the name is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> setRet = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> msgSet = streamNameToGroup.get(streamName);
				if (msgSet != null)
				{
					if (setRet == null)
						setRet = new HashSet<String>();
					for(MediaStreamMapGroup g: msgSet)
					{
						g.addNamesToSet(setRet);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(506 / 116, "") + e.toString());	
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return setRet;
	}
	
	/**
	 * For each license type present, disconnects its holder from the application's license counter
	 * while holding the server-wide counter for that type.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licensesMap)
	{
		Iterator<Integer> keys = licensesMap.keySet().iterator();
		while(keys.hasNext())
		{
			int licenseType = keys.next();
			LicenseHolder lh = licensesMap.get(licenseType);
			if (lh == null)
				continue;
			
			try
			{
				// Two values are read from MediaStreamBase.sinfo and turned into byte arrays for
				// the byte mixing below.
				BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-31 + 37, ""));
				BigInteger sinfo2ObjLcPub2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-27 - 39, ""));
				byte[] sinfo2Obj = sinfo.toByteArray();
				byte[] sinfo3Obj = sinfo2ObjLcPub2.toByteArray();
				
				byte[] lc = null;
				
				// lc is a copy of ModuleConnect.lc, each byte XORed with the first value's bytes
				// starting at offset 11 and wrapping around.
				lc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
				for(int i=0; i<lc.length; i++)
					lc[i] ^= sinfo2Obj[(i+11)%sinfo2Obj.length];
				
				synchronized(Server.getInstance().getLicenseCounter(licenseType))
				{
					((ApplicationInstance)appInstance).getLicenseCounter(licenseType).disconnect(lh, lc);
				}
				
				// integrity check of the license code; exits on mismatch
				byte[] lcCheck = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					byte o1 = lcCheck[i];
					byte o2 = lcCheck[i] ^= sinfo2Obj[(i+11)%sinfo2Obj.length];
					byte o3 = lcCheck[i] ^= sinfo3Obj[(i+8)%sinfo3Obj.length];
					if (lc[i] != lcCheck[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-60 - -14, "") + i + FileChunk.getChars(15 * 3, "") + lc[i] + Base64.copyValueOf("", 7 - -25) + lcCheck[i] + 
								FileChunk.getChars(502 / 166, "") + o1 + "" + o2 + "" + o3 + "" + Base64.copyValueOf("", 11 * 13) +
								sinfo2Obj.length + "" + sinfo3Obj.length + 
								FileChunk.getChars(-54 - 43, "") + lc.length + "" + ModuleConnect.lc.length + "" + lcCheck.length + "");							
						
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(61 * 53, "") + e.toString());	
			}
		}
	}
	
	/**
	 * Creates a holder for the stream's key and type only when the stream is registered; an
	 * existing holder is returned without running the license counter again, and an unregistered
	 * stream yields null.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		LicenseHolder lh = null;
        Map licenseMap = null;
        boolean licenseAdded = true;
        
        long streamIndex = streamToIndex(stream);
        Long longIndex = new Long(streamIndex);
        Integer longType = new Integer(licenseType);
        
        streamLock.writeLock().lock();
		try
		{
			IMediaStream ms = streams.get(longIndex);
			if (ms != null)
			{
		        licenseMap = (Map)streamLicenses.get(longIndex);
		        if (licenseMap == null)
		        {
		            licenseMap = new HashMap();
		            streamLicenses.put(longIndex, licenseMap);
		        }
		        lh = (LicenseHolder)licenseMap.get(longType);
		        if (lh == null)
		        {
		            lh = new LicenseHolder();
		            licenseMap.put(longType, lh);
		        }
		        else
		        {
		            licenseAdded = false;
		        }   
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(56 - -5, "") + e.toString());	
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
        
        // Only a newly created holder goes through validation; repeated calls for the same stream
        // and type are idempotent.
        if (lh != null && licenseAdded)
        {
        	try
			{
        		BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -8 - -51));
        		BigInteger sinfo2ObjLcPub2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(59 * 27, ""));
        		byte[] sinfo2Obj = sinfo.toByteArray();
        		byte[] sinfo3Obj = sinfo2ObjLcPub2.toByteArray();
        		
                byte[] lc = null;
                
                lc = new byte[ModuleConnect.lc.length]; 
                byte[] lcPub = new byte[ModuleConnect.lc.length];
                // lcPub stays an unchanged copy of ModuleConnect.lc, while lc gets the same
                // offset-11 XOR as in releaseLicenses.
                System.arraycopy(ModuleConnect.lc, 0, lcPub, 0, ModuleConnect.lc.length);
                System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
                for(int i=0; i<lc.length; i++)
                    lc[i] ^= sinfo2Obj[(i+11)%sinfo2Obj.length];
               
                boolean connected = false;
                
                LicenseCounter lc1 = Server.getInstance().getLicenseCounter(licenseType);
                LicenseCounter lc1App = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
                
                // Validation and accept or reject are done as one step while holding the
                // server-wide counter for this type, so concurrent additions cannot interleave
                // between check and count.
                synchronized(lc1)
                {
                    if (lc1App.validateNewConnection(lh, lcPub))
                    {
                        lc1App.acceptConnection(lh, lc);
                    }
                    else
                    {
                        lc1App.rejectConnection(lh, 0, lc);
                    }
                }

                // integrity checks of the license codes; exit on mismatch
                if (lcPub != null)
                {
                    byte[] lcCheck = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
                    for(int i=0; i<ModuleConnect.lc.length; i++)
                    {
                        lcCheck[i] ^= sinfo3Obj[(i+3)%sinfo3Obj.length];
                        lcCheck[i] ^= sinfo2Obj[(i+8)%sinfo2Obj.length];
                        lcCheck[i] ^= sinfo3Obj[(i+2)%sinfo3Obj.length];
                        lcCheck[i] ^= sinfo2Obj[(i+1)%sinfo2Obj.length];
                        if (lcCheck[i] != lcPub[i])
                        {
                            WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.copyValueOf("", 53 - -6) + lcPub[i] + "" + lcCheck[i]);
                            
                            System.exit(1);
                        }
                    }
                }
                
                // Same check as in releaseLicenses: lc must equal the recomputed offset-11 value,
                // otherwise the process exits.
                if (lc != null)
                {
                    byte[] lcCheck = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
                    for(int i=0; i<ModuleConnect.lc.length; i++)
                    {
                        byte o1 = lcCheck[i];
                        byte o2 = lcCheck[i] ^= sinfo2Obj[(i+11)%sinfo2Obj.length];
                        byte o3 = lcCheck[i] ^= sinfo3Obj[(i+8)%sinfo3Obj.length];
                        if (lc[i] != lcCheck[i])
                        {
                            WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 43 * 19) + i + Base64.copyValueOf("", -18 - 7) + lc[i] + FileChunk.getChars(1 + 5, "") + 
                                    lcCheck[i] + FileChunk.getChars(-16 - -43, "") + o1 + "" + o2 + "" + o3 + "" +
                                    FileChunk.getChars(-16 - 13, "") + sinfo2Obj.length + "" + sinfo3Obj.length + 
                                    Base64.copyValueOf("", 84 - 44) + lc.length + "" + ModuleConnect.lc.length + "" + lcCheck.length + "");                          
                            
                            System.exit(1);
                        }
                    }
                }
            }
            catch (Exception e)
            {
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", -34 - 18) + e.toString());	
            }
        }
        return lh;
    }
	
	/**
	 * Packetizer version of addLicense: the holder is keyed by the packetizer object, with no
	 * check that the packetizer is registered, and only a new holder is validated.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int licenseType)
	{
        LicenseHolder lh = null;
        Map licenseMap = null;
        boolean licenseAdded = true;
        
        Integer longType = new Integer(licenseType);

        streamLock.writeLock().lock();
        try
        {
            licenseMap = (Map)packetizerLicenses.get(liveStreamPacketizer);
            if (licenseMap == null)
            {
            	licenseMap = new HashMap();
            	packetizerLicenses.put(liveStreamPacketizer, licenseMap);
            }
            lh = (LicenseHolder)licenseMap.get(longType);
            if (lh == null)
            {
            	lh = new LicenseHolder();
                licenseMap.put(longType, lh);
            }
            else
            {
            	licenseAdded = false;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(33 * 49, "") + e.toString());    
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
        
        // Runs the same validate, accept or reject, and byte-check sequence as the stream
        // overload, under the same server counter lock.
        if (lh != null && licenseAdded)
        {
            try
            {
                BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 30 - 35));
                BigInteger sinfo2ObjLcPub2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(33 * 7, ""));
                byte[] sinfo2Obj = sinfo.toByteArray();
                byte[] sinfo3Obj = sinfo2ObjLcPub2.toByteArray();
                
                byte[] lc = null;
                byte[] lcPub = new byte[ModuleConnect.lc.length];
                lc = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, lcPub, 0, ModuleConnect.lc.length);
                System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
                for(int i=0; i<lc.length; i++)
                    lc[i] ^= sinfo2Obj[(i+11)%sinfo2Obj.length];
               
                boolean connected = false;
                
                LicenseCounter lc1 = Server.getInstance().getLicenseCounter(licenseType);
                LicenseCounter lc1App = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
                
                synchronized(lc1)
                {
                    if (lc1App.validateNewConnection(lh, lcPub))
                    {
                        lc1App.acceptConnection(lh, lc);
                    }
                    else
                    {
                        lc1App.rejectConnection(lh, 0, lc);
                    }
                }

                // integrity checks of the license codes; exit on mismatch
            	if (lcPub != null)
            	{
            		byte[] lcCheck = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
            		for(int i=0; i<ModuleConnect.lc.length; i++)
            		{
            			lcCheck[i] ^= sinfo3Obj[(i+3)%sinfo3Obj.length];
            			lcCheck[i] ^= sinfo2Obj[(i+8)%sinfo2Obj.length];
            			lcCheck[i] ^= sinfo3Obj[(i+2)%sinfo3Obj.length];
            			lcCheck[i] ^= sinfo2Obj[(i+1)%sinfo2Obj.length];
            			if (lcCheck[i] != lcPub[i])
            			{
            				WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(115 - 5, "") + lcPub[i] + "" + lcCheck[i]);
                            
            				System.exit(1);
            			}
            		}
            	}
            
            	if (lc != null)
            	{
    				byte[] lcCheck = new byte[ModuleConnect.lc.length];
    				System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
    				for(int i=0; i<ModuleConnect.lc.length; i++)
    				{
    					byte o1 = lcCheck[i];
                        byte o2 = lcCheck[i] ^= sinfo2Obj[(i+11)%sinfo2Obj.length];
                        byte o3 = lcCheck[i] ^= sinfo3Obj[(i+8)%sinfo3Obj.length];
                        if (lc[i] != lcCheck[i])
                        {
                            WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 111 - 4) + i + FileChunk.getChars(3 * 35, "") + lc[i] + 
                                    Base64.copyValueOf("", 35 * 57) + lcCheck[i] + Base64.copyValueOf("", 729 / 175) + o1 + "" + o2 + "" + o3 + "" +
                                    Base64.copyValueOf("", -60 - 22) + sinfo2Obj.length + "" + sinfo3Obj.length + 
                                    Base64.copyValueOf("", 43 * 19) + lc.length + "" + ModuleConnect.lc.length + "" + lcCheck.length + "");                          
                            
                            System.exit(1);
                        }
                    }
            	}
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 51 * 11) + e.toString());    
            }
        }
        // Returns the holder whether it was accepted or rejected, and also when it already
        // existed.
        return lh;

    }

}
