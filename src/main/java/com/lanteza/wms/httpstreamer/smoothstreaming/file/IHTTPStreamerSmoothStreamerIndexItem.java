/*
 * Declares no methods; it serves as a common type for Smooth index items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public interface IHTTPStreamerSmoothStreamerIndexItem
{
}
