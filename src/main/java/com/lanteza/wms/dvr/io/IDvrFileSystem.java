package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

public interface IDvrFileSystem
{
	public String separator = File.separator;
	
	/**
	 * Passes the application instance, configuration parameters, and stream file name to the
	 * file-system implementation.
	 * 
	 * Should initialize any instance-specific data needed for the class to work.
	 *
	 * @param appInstance Application Instance
	 * @param configuration Properties from the configuration.
	 * @param streamFileName Stream file name which is being written to.
	 */
	public void init(IApplicationInstance appInstance, String configuration, String streamFileName);
	
	/**
	 * Determines if the file system (and its configuration) is valid. 
	 * 
	 * @return True, if the file system configuration has been properly set.
	 */
	public boolean doesFileSystemExist();
	
	/**
	 * 
	 * Creates a new file system, (i.e. a "directory" on a local disk or a bucket in an object store).
	 * 
	 * @return True, if the file system was properly created
	 */
	public boolean createFileSystem();
	
	/**
	 * 
	 * Moves a file system to a new name.
	 * 
	 * @param newFileName The new name/path of the file system to move to.
	 * 
	 * @return True, if the file system was properly moved.
	 */
	public boolean moveFileSystem(String newFileName);
	
	/**
	 * 
	 * Deletes a file system from the base path, (i.e. a "Bucket" in S3 or a "directory" in a disk file-system). 
	 * 
	 * @return True, if the file system was properly deleted.
	 */
	public boolean deleteFileSystem();
	
	/**
	 * 
	 * Deletes a file/object, relative to the base path, (ie. a file with its path in a disk file-system).
	 * 
	 * @param relativeFilePath Relative path to the base path where the file should be removed.
	 * 
	 * @return True, if the file (or "object" in a buckets file system) was properly removed.
	 */
	public boolean delete(String relativeFilePath);
	
	/**
	 * Deletes a file or artifact inside of a specified container element.
	 * 
	 * @param container Root container location to delete from.
	 * @param relativeFilePath Relative path to the base path where the file should be removed.
	 * @return True, if the file (or "object" in a buckets file system) was properly removed.
	 */
	public boolean delete(String container, String relativeFilePath);
	
	/**
	 * Checks to see if the file/object or "artifact" exists in the configured
	 * file-system, (i.e. files and directories in a disk file system or objects in a
	 * "buckets" configuration). 
	 * 
	 * @param relativeFilePath Relative path of the object artifact that needs to be checked for existence.
	 * @return True, the object exists in the configured file system.
	 */
	public boolean exists(String relativeFilePath);
	
	/**
	 * 
	 * Checks the top level <i>container</i> for the existence of a <i>filename</i>.
	 * 
	 * @param container Container to look in.
	 * @param filename Name of the file to look for.
	 * @return True, if the file exists in the container.
	 */
	public boolean exists(String container, String filename);
	
	/**
	 * Provides the <b>file</b> or <b>objects</b> (artifact) size from the configured file system.
	 * 
	 * @param relativeFilePath Relative location path to the objects storage path.
	 * @return Size of the object.
	 */
	public long getSize(String relativeFilePath);
	
	/**
	 * Creates a top-level container to organize files and objects. (ie, a directory in a disk file system or
	 * a new bucket in a service such as Amazon S3)
	 * 
	 * @param containerName The name of the container to create (i.e. a bucket name or directory name).
	 * @return True, if the container was properly created.
	 */
	public boolean createContainer(String containerName);
	
	/**
	 * Lists the names of the containers in the configured storage system.
	 * 
	 * @return List of the names of the containers available in the configured storage.
	 */
	public String[] listContainers();
	
	/**
	 * Provides the list of artifact names from the configured, container-based storage.
	 * 
	 * @param container The name of the container to list the artifacts from (i.e. a bucket name in an object system,
	 * or a directory in a disk file system).
	 * 
	 * @return Names of all the artifacts in the specified container of a configured storage system.
	 */
	public String[] listContainerArtifacts(String container);
	
	/**
	 * Rename the file specified by the first parameter to the new name specified by the 2nd parameter.
	 * @param fromFileName The name of the file as it currently exists.
	 * @param toFileName The name of the file to be renamed to.
	 * 
	 * @return True, if the file was properly renamed.
	 */
	public boolean rename(String fromFileName, String toFileName);
	
	/**
	 * Provides the base container path of the file system.
	 * 
	 * @return String representation of the base container for the file system.
	 */
	public String getBasePath();
	
	/**
	 * Provides the name of the current stream's container path.
	 * 
	 * @return String representation of the current stream's container path.
	 */
	public String getStreamContainer();
	
	/**
	 * Checks whether the container of a stream exists.
	 * 
	 * @param streamName The name of the stream whose container you want to verify exists.
	 * 
	 * @return True - if the streamContainer for the specified name exists in the destination file system.
	 */
	public boolean doesStreamContainerExist(String streamName);
}
