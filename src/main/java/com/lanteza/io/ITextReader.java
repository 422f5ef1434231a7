/*
 * Declares no methods; implementing it gives a class the type and nothing else.
 */
package com.lanteza.io;

public interface ITextReader
{
}
