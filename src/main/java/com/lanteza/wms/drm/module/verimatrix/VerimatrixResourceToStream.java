/*
 * The -1 defaults mark values that were not given. The two chunk counts start at 0 and are set
 * neither by the mapper nor by fetchKey.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The key server resource of a stream: its id, the number of key positions and the key rotation interval (ms);
 * a negative count or interval takes the module's default. The chunks per key are worked out by the module.
 */
public class VerimatrixResourceToStream
{
	public long resourceId = -1;
	public long positionCount = -1;
	public int rotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
}
