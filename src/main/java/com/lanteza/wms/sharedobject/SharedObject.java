/*
 * Keeps a named, versioned map of slots shared among connected clients and encodes the binary
 * shared-object messages queued on each client's response list. Every set or delete raises the
 * object version and stamps it on the slot; deleted slots stay in the map with operation 10 until
 * purge, and clear records its closing version in versionLog. getClientUpdates compares these
 * stamps with the version last sent to a client to build a full or incremental update. Slot state
 * is guarded by lock, while the client map and refCount use clientLock, which is lock itself or
 * the parent's lock after setParent. When the reference count reaches zero, a persistent object is
 * flushed to a file that load reads back.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	
	/**
	 * Slot name to ISharedObjectSlot, holding both live slots (last operation 3) and deleted ones
	 * (last operation 10) whose data has been nulled; readers filter on the operation.
	 */
	private Map slots = new HashMap();

	/**
	 * Object-wide counter, raised by one for every slot set or delete and once more at the end of
	 * clear; each changed slot records the value as its soVersion.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Integer versions written by clear, in rising order; only the last entry is read, to tell
	 * whether a clear happened after a client's version.
	 */
	private List versionLog = new ArrayList();

	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	private ISharedObjects parent = null;

	// protected by clientLock for operation
	private Map clients = new HashMap();
	/**
	 * Counts clients added through addClient plus acquire calls, minus removeClient and release;
	 * reaching zero triggers flush (if persistent) and removal from the parent.
	 */
	private int refCount = 0;
	private WMSReadWriteLock clientLock = null;			// NOTE: this lock replaces lock if the SharedObject is created by a SharedObjects instance

	/**
	 * Leaves clientLock null, so setParent must be called before any client, reference-count or
	 * broadcast method is used on an object built this way.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		initialize(name, persistent, storageDir);
	}
	
	/**
	 * Standalone object: client bookkeeping shares the slot lock.
	 */
	public SharedObject(String name)
	{
		initialize(name, false, null);
		this.clientLock = this.lock;
	}
	
	/**
	 * Runs under the write lock; load takes the same write lock again, so the nested call depends
	 * on the lock being reentrant for the holding thread. Load failures are logged, leaving an
	 * empty slot map.
	 */
	private final void initialize(String name, boolean persistent, String storageDir) 
	{
		lock.writeLock().lock();
		try
		{
	    	this.name = name;
	    	this.persistent = persistent;
	    	this.storageDir = storageDir;
	
	    	if (this.persistent)
	    	{
	    		this.load();
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 29+125) + e.toString());
		}		
		finally
		{
			lock.writeLock().unlock();		
		}
	}
	
	/**
	 * Counts only live slots; deleted slots still in the map are skipped.
	 */
	public int size() 
	{
		int size = 0;
		
		lock.readLock().lock();
		try
		{
			Iterator iter = slots.keySet().iterator();
			while(iter.hasNext())
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get((String)iter.next());
				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1367/217, "") + e.toString());
		}		
		finally
		{
			lock.readLock().unlock();		
		}
		
		return size;
	}

	/**
	 * Drops deleted slots stamped with an object version below maxVersion and returns how many
	 * were removed. Example: tombstones at versions 4 and 9 with maxVersion 9 remove only the
	 * first.
	 */
	public int purge(int maxVersion)
	{
		int removed = 0;
		
		lock.writeLock().lock();
		try
		{
			// Names are gathered first and removed afterwards, because removing from the HashMap
			// while iterating its key set would make the iterator throw.
			List removeList = new ArrayList();
			
			Iterator iter = slots.keySet().iterator();
			while(iter.hasNext())
			{
				String name = (String)iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getSoVersion() < maxVersion && slot.getLastOperation() == 10)
				{
					removeList.add(name);
				}	
			}
			
			if (removeList.size() > 0)
			{
				iter = removeList.iterator();
				while(iter.hasNext())
				{
					slots.remove((String)iter.next());
					removed++;
				}	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 55*5) + e.toString());
		}		
		finally
		{
			lock.writeLock().unlock();		
		}	
		
		return removed;
	}
	
	/**
	 * Each live slot is deleted with its own version, then one more version is logged. Example:
	 * version 10 with two live slots stamps them 11 and 12 and appends 13 to versionLog, leaving
	 * version at 13.
	 */
	public void clear() 
	{
		lock.writeLock().lock();
		try
		{
			Iterator iter = slots.keySet().iterator();
			while(iter.hasNext())
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get((String)iter.next());
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);					
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					notifySlotDelete(slot);
				}
			}
			
			version++;
			// getClientUpdates reads this entry to send a clear record and then only slots newer
			// than it.
			versionLog.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(47*7, "") + e.toString());
		}		
		finally
		{
			lock.writeLock().unlock();		
		}			
	}

	/**
	 * Returns a new list holding only live slots, so callers can iterate it without holding the
	 * lock.
	 */
	@SuppressWarnings("unchecked")
	public List<ISharedObjectSlot> getSlots() 
	{
		List list = new ArrayList();

		lock.readLock().lock();
		try
		{
			Iterator iter = slots.keySet().iterator();
			while(iter.hasNext())
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get((String)iter.next());
				if (slot.getLastOperation() == 3)
					list.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 127/34) + e.toString());
		}		
		finally
		{
			lock.readLock().unlock();		
		}

		return list;
	}

	public List<String> getSlotNames() 
	{
		List list = new ArrayList();

		lock.readLock().lock();
		try
		{
			Iterator iter = slots.keySet().iterator();
			while(iter.hasNext())
			{
				String slotName = (String)iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				if (slot.getLastOperation() == 3)
					list.add(slotName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(321/51, "") + e.toString());
		}		
		finally
		{
			lock.readLock().unlock();		
		}

		return list;
	}

	/**
	 * Returns the entry even when it is a deleted slot; use containsSlot to test for a live one.
	 */
	public ISharedObjectSlot getSlot(String slotName) 
	{
		ISharedObjectSlot slot = null;
		
		lock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot)slots.get(slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(32 - -43, "") + e.toString());
		}		
		finally
		{
			lock.readLock().unlock();		
		}
		
		return slot;
	}
	
	/**
	 * Stores the slot as given, replacing any entry under the same name, without touching versions
	 * or notifying listeners.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		lock.writeLock().lock();
		try
		{
			slots.put(slotName, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1070/153, "") + e.toString());
		}		
		finally
		{
			lock.writeLock().unlock();		
		}		
	}
	
	/**
	 * Copies the client values under the read side of clientLock so the caller gets a snapshot.
	 */
	@SuppressWarnings("unchecked")
	public List<SharedObjectClient> getClients() 
	{
		List list = new ArrayList();
		
		WMSReadWriteLock rwl = this.clientLock;
		rwl.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(15*51, "") + e.toString());
		}		
		finally
		{			
			rwl.readLock().unlock();
		}
		
		return list;
	}

	public boolean isClient(IClient client) {
		
		WMSReadWriteLock rwl = this.clientLock;
		rwl.readLock().lock();
		try
		{
			return clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 49*13) + e.toString());
		}		
		finally
		{
			rwl.readLock().unlock();
		}	
		
		return false;
	}
	
	/**
	 * Only the first add for a client id counts toward refCount; a repeat add is ignored.
	 * Registration with the client and the parent's connect notification run after clientLock is
	 * released.
	 */
	public void addClient(IClient client) 
	{
		boolean added = false;
		
		WMSReadWriteLock rwl = this.clientLock;
		rwl.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (!clients.containsKey(key))
			{
				clients.put(key, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-7-36, "") + e.toString());
		}		
		finally
		{
			rwl.writeLock().unlock();
		}
		
		if (added)
			((Client)client).registerSharedObject(this);

		if (added && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
	}
	
	/**
	 * Removing the last reference flushes a persistent object and removes it from the parent while
	 * clientLock is held; the client and parent notifications follow after the lock is released,
	 * in the order unregister, disconnect, destroy.
	 */
	public void removeClient(IClient client) 
	{
		boolean removed = false;
		boolean destroyed = false;
		
		WMSReadWriteLock rwl = this.clientLock;
		rwl.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (clients.containsKey(key))
			{
				// The key is looked up only once above; removal uses a fresh Integer with the same
				// client id, which is equal to key.
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;
			
				if (refCount == 0 && persistent)
				{
					this.flush();
				}
				
				if (refCount == 0)
				{
					destroyed = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(this.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(63*9, "") + e.toString());
		}		
		finally
		{			
			rwl.writeLock().unlock();
		}	
		
		if (removed)
			((Client)client).unregisterSharedObject(this);

		if (removed && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		
		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Adds a reference with no client attached; each call needs a matching release for the object
	 * to reach zero and be destroyed.
	 */
	public void acquire()
	{
		WMSReadWriteLock rwl = this.clientLock;
		rwl.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 9*41) + e.toString());
		}		
		finally
		{
			rwl.writeLock().unlock();
		}
	}
	
	/**
	 * Mirrors the zero-count handling of removeClient without touching the client map; an
	 * unmatched call drives refCount below zero, so destruction only happens when the count lands
	 * exactly on zero.
	 */
	public void release()
	{
		boolean destroyed = false;
		
		WMSReadWriteLock rwl = this.clientLock;
		rwl.writeLock().lock();
		try
		{
			refCount--;
		
			if (refCount == 0 && persistent)
			{
				this.flush();
			}
			
			if (refCount == 0)
			{
				destroyed = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(this.getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(57 - -51, "") + e.toString());
		}		
		finally
		{		
			rwl.writeLock().unlock();
		}
		
		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	public int getRefCount()
	{
		WMSReadWriteLock rwl = this.clientLock;
		rwl.readLock().lock();
		try
		{
			return refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 378/116) + e.toString());
		}		
		finally
		{
			rwl.readLock().unlock();
		}

		return 0;
	}
	
	public boolean isPersistent() 
	{
		lock.readLock().lock();
		try
		{
			return persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 16 - -4) + e.toString());
		}		
		finally
		{
			lock.readLock().unlock();
		}

		return false;
	}
	
	public void setPersistent(boolean persistent) 
	{
		lock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-66 - 43, "") + e.toString());
		}		
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public int getVersion() 
	{
		lock.readLock().lock();
		try
		{
			return version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 42+117) + e.toString());
		}		
		finally
		{
			lock.readLock().unlock();
		}

		return 0;
	}

	/**
	 * Sets the counter directly with no slot restamping; load uses it to restore the saved
	 * version.
	 */
	public void setVersion(int version) 
	{
		lock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 12 - -19) + e.toString());
		}		
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Deletion with client id 0 recorded as the last writer.
	 */
	public void deleteSlot(String slotName)
	{
		this.deleteSlot(null, slotName);
	}
	
	public boolean containsProperty(String slotName)
	{
		return containsSlot(slotName);
	}
	
	
	public boolean containsSlot(String slotName)
	{
		boolean containsSlot = false;
		
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null && slot.getLastOperation() == 3)
				containsSlot = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 974/150) + e.toString());
		}		
		finally
		{
			lock.readLock().unlock();
		}			
		
		return containsSlot;
	}

	
	/**
	 * Turns the slot into a tombstone rather than removing it, so clients can later be sent a
	 * delete record. The write lock is already held when getSlot takes the read lock, which relies
	 * on the same thread being granted it. A missing slot changes nothing and does not raise the
	 * version.
	 */
	public void deleteSlot(IClient client, String slotName) 
	{
		lock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = this.getSlot(slotName);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0:client.getClientId());					
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 401/75) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the slot's data even for a deleted slot, where setData(null) leaves nothing, so a
	 * deleted or missing slot usually gives null.
	 */
	public AMFData getProperty(String slotName) 
	{
		AMFData data = null;	
		
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = this.getSlot(slotName);
			if (slot != null)
				data = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(29*55, "") + e.toString());
		}		
		finally
		{
			lock.readLock().unlock();
		}			
		
		return data;
	}

	public void setProperty(String slotName, boolean value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, Date value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, double value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, long value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, int value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, String value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, AMFData value) 
	{
		setSlotValue(null, slotName, value);
	}
	
	/**
	 * All value overloads funnel into the five-argument form, with a null client recorded as id 0.
	 */
	public void setSlotValue(IClient client, String slotName, AMFData value)
	{
		setSlotValue(client, slotName, null, value, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] data)
	{
		setSlotValue(client, slotName, data, null, null);
	}
			
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize context)
	{
		setSlotValue(client, slotName, data, null, context);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData value)
	{
		setSlotValue(client, slotName, data, value, null);
	}
			
	/**
	 * Creates the slot on first use, then stamps it with the next object version. Example: version
	 * 4 makes the slot's soVersion 5 and its slot version one higher than before. When data is
	 * non-null the raw bytes are stored with the given context and value is ignored.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData value, AMFDataContextDeserialize context)
	{
		lock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = this.getSlot(slotName);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}
			
			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);					
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (data != null)
					slot.setData(data, context);
				else
					slot.setData(value);
				// Listeners are called while the write lock is still held, so they see the new
				// stamp before any other thread can change the slot.
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(9*5, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Static, so the message carries version 0 and uses the persistent argument instead of object
	 * state. The flags word adds 0x14 for destroy and 2 for persistent; both together give 0x16.
	 * The record length is each string's length plus 2 for its writeUTF prefix.
	 */
	public static void writeError(IClient client, String so, boolean persistent, String message, boolean destroy) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataos = new DataOutputStream(baos);
		String subCode = Base64.copyValueOf("", 5*31);
		
		int objectEncoding = client.getObjectEncoding();
		
		try
		{
			// A leading zero byte is written whenever the client's object encoding is above 0; the
			// same rule is used by every message built in this class.
			if (objectEncoding > 0)
				dataos.write(0);
			dataos.writeUTF(so);
			dataos.writeInt(0); 	// version
			int payload = 0;
			if (destroy)
				payload += 0x14;
			if (persistent)
				payload += 2;
			dataos.writeInt(payload); 	// persistent
			dataos.writeInt(0); 	// reserved

			payload = 2 + message.length();
			payload += 2 + subCode.length();

			dataos.writeByte(0x07);
			dataos.writeInt(payload);
			dataos.writeUTF(message);
			dataos.writeUTF(subCode);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.copyValueOf("", 63*57) + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 68-2) + e.toString());
		}

		// Whatever was written before a failure is still queued for the client.
		byte[] data = baos.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}

	
	/**
	 * Carries the current object version and persistence flag, read under the read lock, followed
	 * by a 0x09 record with the message and a 0x07 record with the slot name and subcode.
	 */
	public void writeSetValueError(IClient client, String so, boolean persistent, String message, String slotName) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataos = new DataOutputStream(baos);
		String subCode = FileChunk.getChars(33+22, "");
		int objectEncoding = client.getObjectEncoding();

		lock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dataos.write(0);
			dataos.writeUTF(so);
			dataos.writeInt(version); 	// version
			if (this.persistent)
				dataos.writeInt(2); 	// persistent
			else
				dataos.writeInt(0); 	// persistent
			dataos.writeInt(0); 	// reserved
	
			int payload = 2 + so.length();
			dataos.writeByte(0x09);
			dataos.writeInt(payload);
			dataos.writeUTF(message);

			payload = 2 + subCode.length();
			payload += 2 + slotName.length();

			dataos.writeByte(0x07);
			dataos.writeInt(payload);
			dataos.writeUTF(slotName);
			dataos.writeUTF(subCode);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(-32-7, "") + slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(109+34, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		byte[] data = baos.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}


	
	/**
	 * When the slot exists, its current data is serialized into a 0x04 record ahead of the 0x07
	 * error record; with no slot only the error record follows the header.
	 */
	public void writeDeleteError(IClient client, String so, boolean persistent, String slotName, String message) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataos = new DataOutputStream(baos);
		String subCode = Base64.copyValueOf("", 700/109);
		int objectEncoding = client.getObjectEncoding();

		lock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dataos.write(0);
			dataos.writeUTF(so);
			dataos.writeInt(version); 	// version
			if (this.persistent)
				dataos.writeInt(2); 	// persistent
			else
				dataos.writeInt(0); 	// persistent
			dataos.writeInt(0); 	// reserved

			int payload = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null)
			{
				AMFData data = null;
				byte[] bytes = null;
				
				data = slot.getData();
				
				if (data != null)
					bytes = serializeData(data, objectEncoding);
				payload += 2 + so.length();
				payload += (bytes != null ? bytes.length:0);

				dataos.writeByte(0x04);
				dataos.writeInt(payload);
				dataos.writeUTF(slotName);
				if (bytes != null)
					dataos.write(bytes);
			}

			payload = 2 + subCode.length();
			payload += 2 + message.length();

			dataos.writeByte(0x07);
			dataos.writeInt(payload);
			dataos.writeUTF(message);
			dataos.writeUTF(subCode);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.copyValueOf("", 123+101) + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(47+71, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();		
		}
		
		byte[] data = baos.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}

	/**
	 * Builds at most one message per call holding the header and every slot whose soVersion is
	 * newer than the client's last sent version, then records the sent version on the client.
	 * Nothing is queued when the client lacks read access or is already at the current version.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean headerSent = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream baos = null;
		int sentVersion = 0;
		int objectEncoding = client.getObjectEncoding();
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);
		
		WMSReadWriteLock rwl = this.clientLock;
		rwl.readLock().lock();
		try
		{
			// Looked up under clientLock, which may be the parent's lock, before lock is taken for
			// the slot data.
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(14+100, "") + e.toString());
		}
		finally
		{
			rwl.readLock().unlock();
		}
		
		lock.readLock().lock();
		try
		{
			boolean[] access = getAccess(client, this.name);
			if (access[READACCESS] && version != soClient.getVersion())
			{
				int clientVersion = soClient.getVersion();
				int clientId 	  = client.getClientId();
				int lastVersion   = -1;
				int size		  = versionLog.size();
				if (size > 0)
					lastVersion = ((Integer)versionLog.get(size-1)).intValue();

				boolean fullUpdate    = false;
				boolean sentClear	  = false;
				
				// A recorded version of -1 selects a full update, and since every slot version
				// exceeds -1 all slots are considered.
				if (clientVersion == -1)
					fullUpdate = true;
				else
				{
					// a clear happened after the client's version
					if (lastVersion > clientVersion)
					{
						clientVersion = lastVersion;
						sentClear = true;
					}
				}
					
				baos = new ByteArrayOutputStream();
				DataOutputStream dataos = new DataOutputStream(baos);

				if (!headerSent)
				{
					if (objectEncoding > 0)
						dataos.write(0);
					dataos.writeUTF(this.name);		
					dataos.writeInt(version);
					sentVersion = version;
					if (fullUpdate)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.copyValueOf("", 45-56));
						// Full updates set flag 32 in the header word, plus 2 when persistent,
						// then a 0x0b record; non-persistent objects also get a 0x08 record.
						int payload = 32;
						if (this.persistent)
							payload += 2;
						
						dataos.writeInt(payload); 	// persistent
						dataos.writeInt(0); 		// reserved
						
						dataos.writeByte(0x0b);
						dataos.writeInt(0);
						
						if (!this.persistent)
						{
							dataos.writeByte(0x08);
							dataos.writeInt(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(828/194, ""));
						if (this.persistent)
							dataos.writeInt(2);
						else
							dataos.writeInt(0);
						dataos.writeInt(0); 		// reserved
					}
					headerSent = true;
				}
				
				if (sentClear)
				{
					dataos.writeByte(0x08);
					dataos.writeInt(0);					
				}

				Iterator iter = slots.keySet().iterator();
				while(iter.hasNext())
				{
					String slotName = (String)iter.next();

					ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
					if (slot.getSoVersion() > clientVersion)
					{
						// Starts as 0x04, a value record that carries serialized data.
						int slotType = 0x04;
						
						// last operation 3: value set, 10: deleted
						switch(slot.getLastOperation())
						{
							case 3:
								// The client that made the last change gets 0x05 with no data,
								// since it already holds the value.
								if (slot.getLastClientId() == clientId)
									slotType = 0x05;
								break;
							case 10:
								slotType = 0x09;				
								break;
						}
						
						// 2 for the writeUTF length prefix plus the name's char count; serialized
						// bytes are added only for 0x04 records.
						int payload = 2 + slotName.length();
						
						AMFData data = null;
						byte[] bytes = null;
						
						if (slotType == 0x04)
						{
							data = slot.getData();
							if (data != null)
								bytes = serializeData(data, objectEncoding, context);
							payload += (bytes != null ? bytes.length:0);
						}
						
						// A full update leaves out delete records, since the client has no earlier
						// state to remove.
						if (!fullUpdate || slotType != 0x09)
						{
							dataos.writeByte(slotType);
							dataos.writeInt(payload);
							dataos.writeUTF(slotName);
							if (bytes != null)
								dataos.write(bytes);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 45+5) + e.toString());
		}					
		finally
		{
			lock.readLock().unlock();
		}				

		// The version is stored only when a message was built, so a failed access check leaves the
		// client's version unchanged and it is retried on the next call.
		if (baos != null && headerSent)
		{
			if (soClient != null)
			{
				lock.writeLock().lock();
				try
				{
					soClient.setVersion(sentVersion);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(89+40, "") + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}				
			}

			byte[] data = baos.toByteArray();
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createSOMessage(data, objectEncoding);
			((Client)client).getRespFunctions().add(respFunc);
		}
	}

	public void disconnect(IClient client) 
	{
		this.removeClient(client);
	}
	
	public String getName() 
	{
		lock.readLock().lock();
		try
		{
			return name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(23*15, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return null;
	}
	
	public void setName(String name) 
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", -62-49) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
    /**
     * Arguments are converted to AMF values and serialized once for every client at the lowest
     * encoding among them.
     */
    public void send(String handlerName, Object... arguments)
    {
    	sendInternal(handlerName, AMFUtils.convertParams(arguments));
    }

    /**
     * Sends the handler name with no argument bytes, without the leading zero byte.
     */
    public void send(String handlerName)
    {
		broadcast(handlerName, null, 0);    	
    }

    private final void broadcast(String handlerName, byte[] bDataBytes, int level)
    {
    	broadcast(handlerName, bDataBytes, level, null);
    }
    
    private final void broadcast(String handlerName, byte[] bDataBytes, int level, AMFDataContextDeserialize context)
    {
		// Capacity guess for the buffer: 64 bytes for the header plus the handler name and
		// argument bytes.
		int len = 0;
		len += 64;
		
		len += handlerName.length();
		len += (bDataBytes == null ? 0 : bDataBytes.length);

		ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
		DataOutputStream dataos = new DataOutputStream(baos);

		// The client list is snapshotted under clientLock, and the message is queued to each
		// client after the lock is released.
		List clientsToSend = new ArrayList();
		WMSReadWriteLock rwl = this.clientLock;
		rwl.readLock().lock();
		try
		{
			clientsToSend.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 172/44) + e.toString());
		}
		finally
		{
			rwl.readLock().unlock();
		}

		try
		{
			// level stands for the object encoding; the same value decides the leading zero byte
			// here and is passed to createSOMessage for every recipient, whatever its own
			// encoding.
			if (level > 0)
				dataos.write(0);
			dataos.writeUTF(this.name);		
			dataos.writeInt(version);
			if (this.persistent)
				dataos.writeInt(2);
			else
				dataos.writeInt(0);
			
			dataos.writeInt(0); // reserved

			dataos.writeByte(6); 	// message type

			len = 0;
			// Counts the byte written before the handler name and its 2-byte UTF prefix. Example:
			// handler of 5 chars with 10 argument bytes gives 3 + 5 + 10 = 18.
			len += 3;
			len += handlerName.length();
			len += (bDataBytes == null ? 0 : bDataBytes.length);
			
			dataos.writeInt(len);
			dataos.writeByte(2);
			dataos.writeUTF(handlerName); // event type

			if (bDataBytes != null)
				dataos.write(bDataBytes);
		}		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(41-9, "") + e.toString());
		}

		if (clientsToSend != null)
		{
			// One byte array is shared by all recipients' response functions.
			byte[] data = baos.toByteArray();
			
			Iterator i = clientsToSend.iterator();
			while(i.hasNext())
			{
				SharedObjectClient soClient = (SharedObjectClient)i.next();

				ResponseFunction respFunc = new ResponseFunction(soClient.getClient());			
				respFunc.createSOMessage(data, level);
				soClient.getClient().getRespFunctions().add(respFunc);
			}
		}
    }
    
    // returns the lowestObjectEncoding
    private final int getLowestObjectEncoding()
    {
    	// -1 marks that no client has been seen; an object with no clients falls back to 0.
    	// Example: clients at 3 and 0 give 0.
    	int objectEncoding = -1;
    	Iterator iter = getClients().iterator();
    	while(iter.hasNext())
    	{
    		SharedObjectClient sharedObjectClient = (SharedObjectClient)iter.next();
    		int tempObjectEncoding = sharedObjectClient.getClient().getObjectEncoding();
    		if (objectEncoding == -1)
    			objectEncoding = tempObjectEncoding;
    		else if (tempObjectEncoding < objectEncoding)
    			objectEncoding = tempObjectEncoding;
    	}
    	
    	if (objectEncoding == -1)
    		objectEncoding = 0;
    	
    	return objectEncoding;
    }
    
    private final byte[] serializeData(AMFData data, int objectEncoding)
    {
    	return serializeData(data, objectEncoding, null);
    }
    
 
    /**
     * Returns null when serialization throws. A supplied context is reused across calls, which is
     * why its object encoding is reset to 0 after each value.
     */
    private final byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize context)
    {
    	byte[] bytes = null;
    	try
    	{
    		if (context == null)
    		{
    			context = AMFData.createContextSerialize(0);
    			context.setTargetEncoding(objectEncoding);
    		}
    		ByteArrayOutputStream ba = new ByteArrayOutputStream();
    		DataOutputStream bs 	 = new DataOutputStream(ba);
    		// When the target encoding is above 0 and the data needs it, a marker byte 17 is
    		// written and the value is serialized with object encoding 3.
    		if (context.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
    		{
				bs.write(17);
				context.setObjectEncoding(3);
    		}
    		
   			data.serialize(bs, context);
    		context.setObjectEncoding(0);
    		
			bytes = ba.toByteArray();
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(39+48, "") + e.toString());
    	}
    	return bytes;
    }
    
    public void sendInternal(String handlerName, AMFData[] dataParams)
    {
    	AMFDataList dataList = new AMFDataList();
    	
    	if (dataParams != null)
    	{
	    	for(int p = 0; p < dataParams.length; p++)
	    	{
	    		dataList.add(dataParams[p]);
	    	}
    	}
    	
    	// serialize with the lowest object encoding of all clients and broadcast
    	int objectEncoding = getLowestObjectEncoding();
    	AMFDataContextSerialize context = AMFData.createContextSerialize(0);
    	context.setTargetEncoding(objectEncoding);
    	
    	broadcast(handlerName, serializeData(dataList, objectEncoding, context), objectEncoding);
    }
    
    /**
     * The bytes are already serialized by the sender and are passed on unchanged, tagged with the
     * sender's object encoding.
     */
    public void sendInternal(IClient client, String handlerName, byte[] bDataBytes)
    {
    	sendInternal(client, handlerName, bDataBytes, null);
    }
    
    public void sendInternal(IClient client, String handlerName, byte[] bDataBytes, AMFDataContextDeserialize context)
    {
    	broadcast(handlerName, bDataBytes, client.getObjectEncoding(), context);
    }
 
	/**
	 * slotListeners is guarded by its own monitor, separate from lock, so listeners can be added
	 * while slot operations run.
	 */
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.add(listener);
		}		
	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.remove(listener);
		}
	}
 
    /**
     * Listeners are called on a copy of the list, so a listener may add or remove listeners
     * without disturbing the loop.
     */
    public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList<ISharedObjectSlotNotify> listeners;
		synchronized(slotListeners)
		{
			listeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
		}
		for(ISharedObjectSlotNotify listener : listeners)
			listener.onSlotSetValue(this, slot);
	}

    public void notifySlotDelete(ISharedObjectSlot slot)
    {
    	ArrayList<ISharedObjectSlotNotify> listeners;
    	synchronized(slotListeners)
		{
			listeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
		}
    	for(ISharedObjectSlotNotify listener : listeners)  
			listener.onSlotDelete(this, slot);
    }
    
    public String getStorageDir()
    {
    	lock.readLock().lock();
		try
		{
			return storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 47*29) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
			
		return null;
    }
    
    public void setStorageDir(String storageDir)
    {
    	lock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-28 - 54, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
    }

    /**
     * The separator is appended so a sibling directory sharing the base's name as a prefix does
     * not match. Example: base /data/so accepts /data/so/a but not /data/so2/a. Any
     * canonicalization failure counts as outside.
     */
    private static boolean isWithinDir(File baseDir, File file)
    {
    	try
    	{
    		String basePath = baseDir.getCanonicalPath();
    		if (!basePath.endsWith(File.separator))
    			basePath += File.separator;
    		return file.getCanonicalPath().startsWith(basePath);
    	}
    	catch (IOException e)
    	{
    		return false;
    	}
    }

    /**
     * Builds the storage file path from storageDir (or the working directory when null) and the
     * object name, and rejects a path whose canonical form falls outside that directory.
     */
    private final String getFilePath()
    {
    	String name = getName();
    	name = name.replace("", "");
    	
    	String filePath;
    	if (storageDir == null)
    		filePath = getName() + Base64.copyValueOf("", 39 - -41);
    	else
    		filePath = storageDir + File.separatorChar + getName() + FileChunk.getChars(37*61, "");
    	
    	File baseDir = storageDir == null ? new File(".") : new File(storageDir + File.separatorChar);
    	if (!isWithinDir(baseDir, new File(filePath)))
    		throw new IllegalArgumentException("Shared object path outside of storage directory: " + filePath);
    	
    	// When the name splits into several parts, every part but the last is a directory; each is
    	// created under the storage directory if missing, after its own containment check, and
    	// mkdir failures are ignored.
    	String[] parts = name.split(FileChunk.getChars(63+19, ""));
    	if (parts.length > 1)
    	{
    		String path = storageDir == null ? "":storageDir;
    		File dirBase = new File(path + File.separatorChar);
    		for(int i = 0; i < parts.length-1; i++)
    		{
    			path += File.separatorChar + parts[i];
    			File f = new File(path);
    			if (!isWithinDir(dirBase, f))
    				throw new IllegalArgumentException("Shared object path outside of storage directory: " + path);
    			if (!f.exists())
    			{
    				try
    				{
    					f.mkdir();
    				}
    				catch(Exception e) {}
    			}
    		}
    	}    	

    	return filePath;
    }
    
    /**
     * Writes the whole slot map, including deleted slots, in the layout load parses; the name and
     * version come first, then each slot through SharedObjectSlot.flush. Only the read lock is
     * held, so concurrent readers continue while the file is written.
     */
    public void flush()
	{
    	lock.readLock().lock();
		try
		{    	
	      	if (this.persistent)
	    	{
	    		PrintWriter out = new PrintWriter(getFilePath());
	    	
	    		out.println(Base64.copyValueOf("", 1030/172));
	    		out.println(Base64.copyValueOf("", 19*45));
	    		out.println(FileChunk.getChars(39*11, ""));
	    		out.println(Base64.copyValueOf("", -38 - -24) + getName() + Base64.copyValueOf("", 826/138));
	    		out.println(Base64.copyValueOf("", 15*43) + version + Base64.copyValueOf("", 18 - -40));
	    		out.println(Base64.copyValueOf("", 188/50));

	    		Iterator iter = slots.keySet().iterator();
	    		while(iter.hasNext())
	    		{
	        		out.println(Base64.copyValueOf("", 93+30));
	    	 		String key = (String)iter.next();
	        		((SharedObjectSlot)slots.get(key)).flush(out, FileChunk.getChars(57*49, ""));
	        		out.println(Base64.copyValueOf("", -6 - -63));
	    		}

	    		out.println(Base64.copyValueOf("", 46+102));
	    		out.println(FileChunk.getChars(13*15, ""));
	    		out.println(FileChunk.getChars(50+67, ""));
	    		// close is only reached when every write succeeds; an exception above leaves the
	    		// writer open.
	    		out.close();
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 3*25) + e.toString());
		}		
		finally
		{
			lock.readLock().unlock();
		}
    }

    /**
     * A missing file leaves the object unchanged. Parsing disables external entities and entity
     * expansion; the root must hold the three header nodes, otherwise an error is logged and no
     * slots are read.
     */
    public void load()
	{
    	lock.writeLock().lock();
		
		try
		{
			File f = new File(getFilePath());
			if (f.exists())
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(f);
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xPath = xpathFactory.newXPath();
	
				if (doc != null)
				{
					Element rootNode = doc.getDocumentElement();
	
					FileChunk.getChars(285/92, "");
					Node soNode = XMLUtils.getNodeByTagName(rootNode, Base64.copyValueOf("", 1376/240));
					Node nameNode = XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(50-38, ""));
					Node versionNode = XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(443/114, ""));
	
					if (soNode != null && nameNode != null && versionNode != null)
					{
						XMLUtils.getNodeValue(soNode);
						String name = XMLUtils.getNodeValue(nameNode);
						String version = XMLUtils.getNodeValue(versionNode);
	
						this.setName(name);
						// A non-numeric version throws, which is caught below and stops loading
						// before any slots are added.
						this.setVersion(Integer.parseInt(version));
	
						String expression = FileChunk.getChars(16+63, "");
	
						NodeList slotList = (NodeList)xPath.compile(expression).evaluate(rootNode, XPathConstants.NODESET);
						if (slotList != null)
						{
							for (int i=0;i<slotList.getLength();i++)
							{
	 							// Slots the loader returns as null are skipped; loaded slots
	 							// replace any existing entries with the same name.
	 							SharedObjectSlot slot = SharedObjectSlot.load((Element)slotList.item(i));
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(300/95, "") + f + FileChunk.getChars(592/127, ""));
					}
				}
			}
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", -29-28) + e.toString());
		}
    	finally
		{
	    	lock.writeLock().unlock();
		}		
	}
    
    public void close()
    {
    }
    
    /**
     * Takes the slot write lock for a caller grouping several operations; each call must be paired
     * with unlock on the same thread.
     */
    public void lock()
    {
    	lock.writeLock().lock();
    }
    
    public void unlock()
    {
    	lock.writeLock().unlock();
    }

	/**
	 * Client bookkeeping moves to the parent's lock, so the client maps of all objects under one
	 * parent share a single lock; passing null reverts to this object's own lock.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			this.clientLock = ((SharedObjects)parent).getLock();
		else
			this.clientLock = this.lock;
	}

	public ISharedObjects getParent()
	{
		return parent;
	}

	
	/**
	 * An empty access string grants that access; otherwise access needs some non-empty trimmed
	 * entry of the split list to be a prefix of the name. Example: entry "chat" allows "chatRoom"
	 * but not "lobby".
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		boolean[] access = new boolean[2];
		
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();
		
		// quick pass
		if (readAccess.equals(""))
			access[READACCESS] = true;
		else if (!readAccess.equals(""))
		{
			access[READACCESS] = false;
			String[] readList = readAccess.split(Base64.copyValueOf("", 942/205));
			for(int i = 0; i < readList.length; i++)
			{
				readList[i] = readList[i].trim();
				if (readList[i].length() > 0 && name.startsWith(readList[i]))
				{
					access[READACCESS] = true;
					break;
				}
			}
		}
		else
			access[READACCESS] = false;
		
		if (writeAccess.equals(""))
			access[WRITEACCESS] = true;
		else if (!writeAccess.equals(""))
		{
			access[WRITEACCESS] = false;
			String[] writeList = writeAccess.split(Base64.copyValueOf("", -9 - -23));
			for(int i = 0; i < writeList.length; i++)
			{
				writeList[i] = writeList[i].trim();
				if (writeList[i].length() > 0 && name.startsWith(writeList[i]))
				{
					access[WRITEACCESS] = true;
					break;
				}
			}
		}
		else
			access[WRITEACCESS] = false;
		
		return access;
	}	
	
}
