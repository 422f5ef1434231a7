package com.lanteza.util;

// the in-memory form: filled with setData
public class FastIntDirect extends FastIntBuffer
{
}
