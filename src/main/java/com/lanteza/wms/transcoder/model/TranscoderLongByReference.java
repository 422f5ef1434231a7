/*
 * A mutable long wrapper, so a callee can write a value back.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long the native transcoder writes back (ids, sizes, status bits).
 */
public class TranscoderLongByReference
{
	public long value = 0;
}
