/*
 * Holds the video source's decode settings (fourcc, GPU id, encoding parameters, deinterlace,
 * parameter logging) and two request queues, one of overlay frames keyed by id and one of
 * frame-grab requests. Callers add to the queues, and the processing side takes and empties each
 * queue in a single locked step. The lock guards only those two queues; the other fields are plain
 * and unsynchronized.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
    private int fourcc = 842094169;
    private int gpuId = -1;
    private Map<String, String> encodingParameters = new HashMap<String, String>();
    private boolean logDecodingParameters = false;
    /**
     * Pending overlay changes by id; a null value records a cleared overlay.
     */
    private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
    private boolean deinterlace = false;
	
	public void init(TranscoderStream stream)
	{
		// The base init runs before this class reads the source properties.
		super.init(stream);
		
		WMSProperties properties = stream.getSource().getProperties();
		
		if (!encodingParameters.containsKey(FileChunk.getChars(-39 - 17, "")))
			encodingParameters.put(Base64.copyValueOf("", 49 * 55), deinterlace?"":"");
        // The property, when present, overrides the current value, which also serves as its
        // default.
        logDecodingParameters = properties.getPropertyBoolean(Base64.copyValueOf("", 35 * 13), logDecodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		// Not synchronized; getEncodingParameters returns this same map, not a copy.
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
    {
        return fourcc;
    }

    public void setFourcc(int fourcc)
    {
        this.fourcc = fourcc;
    }

    public int getGPUID()
    {
        return gpuId;
    }

    public void setGPUID(int gpuId)
    {
        this.gpuId = gpuId;
    }

    public boolean isLogDecodingParameters()
    {
        return logDecodingParameters;
    }

    public void setLogDecodingParameters(boolean logDecodingParameters)
    {
        this.logDecodingParameters = logDecodingParameters;
    }

	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			// A later add with the same id replaces a pending overlay that has not yet been
			// collected.
			overlays.put(new Integer(id), overlayFrame);	
		}
	}
	
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			// Stores null rather than removing the entry, so the clear still counts as available
			// and reaches the consumer as a null value.
			overlays.put(new Integer(id), null);	
		}
	}
	
    public boolean isOverlayAvailable()
    {
    	boolean isAvailable = false;
    	synchronized(lock)
        {
    		isAvailable = overlays.size() > 0;
        }
    	return isAvailable;
    }
    
    public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
    {
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
    	synchronized(lock)
        {
    		// Copy and clear happen under one lock, so each pending change is handed out exactly
    		// once.
    		pendingOverlays.putAll(overlays);
    		overlays.clear();
        }
    	return pendingOverlays;
    }

    public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
    {
		synchronized(lock)
		{
			// Requests are queued in arrival order, with no merging of duplicates.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
    }
   
    public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
    {
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
    }
    
    public boolean isFrameGrabAvailable()
    {
    	boolean isAvailable = false;
    	synchronized(lock)
        {
    		isAvailable = frameGrabs.size() > 0;
        }
    	return isAvailable;
    }
    
    public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
    {
    	List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
    	synchronized(lock)
        {
    		// Returned in request order; the queue is empty afterwards.
    		pendingFrameGrabs.addAll(frameGrabs);
    		frameGrabs.clear();
        }
    	return pendingFrameGrabs;
    }

	public boolean isDeinterlace() {
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}

}
