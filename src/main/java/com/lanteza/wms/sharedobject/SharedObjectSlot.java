/*
 * Holds one shared object slot's AMF value and its change records, and saves and restores them as
 * XML child elements. flush writes the name, versions, last operation and base64 data, and load
 * reads the same tags back into a new slot. Values arrive as AMF objects or as serialized bytes
 * that setData deserializes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;

/**
 * One named value of a shared object, with the version and operation (3: set, 10: deleted) of its last change.
 */
public class SharedObjectSlot implements ISharedObjectSlot
{
	private String name = null;
	private AMFData data = null;
	private int lastOperation = 3;
	/**
	 * flush does not write lastClientId, so a slot built by load always has 0.
	 */
	private int lastClientId = 0;
	/**
	 * slotVersion has no getter or setter: incSlotVersion raises it, flush writes it, and load
	 * sets the field directly.
	 */
	private int slotVersion = 0;
	private int soVersion = 0;

	public SharedObjectSlot(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(AMFData data)
	{
		this.data = data;
	}

	public void setData(byte[] data)
	{
		setData(data, null);
	}

	public void setData(byte[] data, AMFDataContextDeserialize context)
	{
		// Null bytes clear the value; otherwise the bytes are read as one AMF value, in a fresh
		// context when none is given, which setData(byte[]) always does.
		if (data == null)
			this.data = null;
		else
			this.data = AMFData.deserializeInnerObject(ByteBuffer.wrap(data), context == null ? AMFData.createContextDeserialize() : context);
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	public void incSlotVersion()
	{
		slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	/**
	 * Writes the slot's fields as XML elements, its value as AMF0 bytes in base64.
	 */
	public void flush(PrintWriter out, String indent)
	{
		out.println(indent + "<Name>" + escape(name) + "</Name>");
		out.println(indent + "<Version>" + slotVersion + "</Version>");
		out.println(indent + "<SoVersion>" + soVersion + "</SoVersion>");
		out.println(indent + "<LastOperation>" + lastOperation + "</LastOperation>");
		// A slot without a value gets no Data element, and load then leaves its data null.
		if (data != null)
			out.println(indent + "<Data>" + Base64.encodeBytes(data.serialize(), Base64.DONT_BREAK_LINES) + "</Data>");
	}

	public static SharedObjectSlot load(Element e)
	{
		String name = XMLUtils.getNodeValueByTagName(e, "Name");
		if (name == null)
			return null;
		SharedObjectSlot slot = new SharedObjectSlot(name);
		slot.slotVersion = Integer.parseInt(XMLUtils.getNodeValueByTagName(e, "Version").trim());
		slot.soVersion = Integer.parseInt(XMLUtils.getNodeValueByTagName(e, "SoVersion").trim());
		slot.lastOperation = Integer.parseInt(XMLUtils.getNodeValueByTagName(e, "LastOperation").trim());
		String data = XMLUtils.getNodeValueByTagName(e, "Data");
		if (data != null)
			slot.setData(Base64.decode(data.trim()));
		return slot;
	}

	private static String escape(String s)
	{
		// & is replaced first so the entities added after it are not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c", whereas replacing & last would turn "&lt;" into "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
