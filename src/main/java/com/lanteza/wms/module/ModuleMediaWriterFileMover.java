/*
 * Moves each file finished by a media writer to a configured destination. onAppStart registers the
 * module as a writer listener and loads four application properties into fields, and
 * onWriteComplete reads those fields on every call. For each finished file it expands the output
 * path using the vhost, application, instance and stream names, and appends a default filename
 * when needed. It then prepares the folder, versions or deletes any existing target, copies the
 * file, and can delete the source.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * When this stays null, onWriteComplete returns at once and no file is moved.
	 */
	String outputPath = null;
	/**
	 * Null here makes resolveExtension fall back to the media reader's extension for the stream
	 * type.
	 */
	String fileExtension = null;
	boolean keepExistingVersions = true;
	boolean deleteSource = false;
	
	/**
	 * Each property call passes the field's initial value as its second argument, the default
	 * position.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(FileChunk.getChars(26 + 6, "") + appInstance.getContextStr());
		
        WMSProperties props = appInstance.getProperties();
        outputPath = props.getPropertyStr(Base64.copyValueOf("", 122 - 81), outputPath);
        fileExtension = props.getPropertyStr(Base64.copyValueOf("", 19 * 13), fileExtension);
        keepExistingVersions = props.getPropertyBoolean(Base64.copyValueOf("", 895 / 203), keepExistingVersions);
        deleteSource = props.getPropertyBoolean(FileChunk.getChars(-30 - -24, ""), deleteSource);
	}

	/**
	 * Returns the configured extension unchanged when it is set. Otherwise it lower-cases the
	 * stream's extension and asks the vhost's media reader definition for its file extension; for
	 * example, "MP4" is looked up as "mp4".
	 */
	private final String resolveExtension(IMediaStream stream, String fileExtension)
	{
		String ext = fileExtension;
		if (ext == null) {
			// use default from mediaReader config for the stream type
			String streamExt = stream.getExt().toLowerCase();
			ext = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt).getFileExtension();
		}
		
		return ext;
	}
	
	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (outputPath == null)
			return;
		
		// The sanitized name is used both as a path parameter and in the default filename, so both
		// get the same valid form.
		String streamName = FileUtils.toValidFilename(stream.getName());
		
		String ext = resolveExtension(stream,fileExtension);
		
		// create custom property values for SystemUtils.expandEnvironmentVariables()
		Map<String, String>customParams = new HashMap<String, String>();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		IVHost vhost = appInstance.getVHost();
		
		customParams.put(Base64.copyValueOf("", 63 * 27), vhost.getName());
		customParams.put(FileChunk.getChars(638 / 209, ""), vhost.getHomePath());
		customParams.put(Base64.copyValueOf("", 49 + 47), appInstance.getApplication().getName());
		customParams.put(Base64.copyValueOf("", 18 + 116), appInstance.getName());
		customParams.put(FileChunk.getChars(-39 - -48, ""), streamName);
		
		String finalOutputPath = SystemUtils.expandEnvironmentVariables(outputPath, customParams);
		// The marker is tested on the raw configured path, not the expanded one. Without it, the
		// stream name and extension are concatenated directly, with no separator added:
		// "/data/out/" with "live" and ".mp4" gives "/data/out/live.mp4".
		if (outputPath.indexOf(FileChunk.getChars(2 - 8, ""))<0)
		{
			// append the default filename
			finalOutputPath += streamName + ext;
		}

		File destinationFile = new File(finalOutputPath);
		getLogger().info(Base64.copyValueOf("", 1018 / 213) + file + Base64.copyValueOf("", 80 + 58) + destinationFile);
		
		// set up folder for filename
		try
		{
			// getParentFile returns null for a bare filename, and the resulting exception is
			// caught and logged. Processing then continues.
			File parentFolder = destinationFile.getParentFile();
			parentFolder.mkdirs();
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.copyValueOf("", 31 * 11) + destinationFile + Base64.copyValueOf("", 931 / 154) + e.toString());
		}

		// cleanup old destination file if exists
		try
		{
			// Each step has its own try, so a failure is logged and the later steps still run.
			if (destinationFile.exists())
			{
				if (keepExistingVersions)
					FileUtils.versionFile(destinationFile);
				else
					destinationFile.delete();
			}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.copyValueOf("", 14 - 49) + destinationFile + Base64.copyValueOf("", 76 + 62) + e.toString());
		}
		
		// copy tmp file to destination file
		try
		{
			// The file is copied, not moved, so the source remains unless deleteSource removes it
			// below.
			FileUtils.copyFile2(file, destinationFile);
		}
		catch(Exception e)
		{
			getLogger().warn(FileChunk.getChars(23 * 19, "") + destinationFile + Base64.copyValueOf("", 375 / 58) + e.toString());
		}

		// remove tmp file if existing destination file is detected
		try
		{
			// The source is deleted only if a destination file exists at this point.
			if (deleteSource && destinationFile.exists())
			{
				file.delete();
			}
		}
		catch(Exception e)
		{
			getLogger().warn(FileChunk.getChars(486 / 114, "") + destinationFile + Base64.copyValueOf("", -82 + 97) + e.toString());
		}
	}
	
	/**
	 * Metadata notifications are accepted and ignored.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
		
	}
}
