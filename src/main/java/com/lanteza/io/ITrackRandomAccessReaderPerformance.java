/*
 * Declares no methods, so it works purely as a type that classes can implement.
 */
package com.lanteza.io;

public interface ITrackRandomAccessReaderPerformance
{
}
