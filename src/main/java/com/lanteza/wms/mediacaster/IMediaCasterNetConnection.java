package com.lanteza.wms.mediacaster;

/*
 * Marks a media caster that pulls its stream over a NetConnection.
 */
public interface IMediaCasterNetConnection
{
}
