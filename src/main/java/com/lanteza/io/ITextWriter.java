/*
 * An empty interface: a class gains only the type by implementing it.
 */
package com.lanteza.io;

public interface ITextWriter
{
}
