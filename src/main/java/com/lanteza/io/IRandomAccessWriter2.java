/*
 * Declares no methods, so implementing it adds nothing to a class but the type.
 */
package com.lanteza.io;

public interface IRandomAccessWriter2
{
}
