/*
 * Declares the file operations an implementation must provide over path strings: reading contents,
 * sizes and bytes; creating, copying, deleting and listing files and folders; checking existence
 * and type; and writing or appending text. Most members return a boolean, and several declare
 * checked exceptions for callers to handle.
 */
package com.lorrilia.techanywhere;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public interface AndroidFile {

	public String getSandbox();
	
	public String getFileContents(String filePath) throws Exception;
	
	public long getFileSize(String filePath);
	
	public byte[] getBytesFromFile(String filePath) throws Exception;

	public boolean createDirectory(String filePath);
	
	/**
	 * Both copyFile overloads write to filePathTo, and createFolders is chosen per call. The
	 * source is either a path or an already open stream.
	 */
	public boolean copyFile(String filePathFrom, String filePathTo, boolean createFolders) throws Exception;
	
	public boolean copyFile(InputStream inputStream, String filePathTo, boolean createFolders) throws Exception;
	
	public boolean deleteFile(String filePath);
	
	public boolean deleteFolder(String folderPath);
	
	public boolean deleteFolderWithFilesInside(String folderNamePath) throws Exception;
	
	public boolean deleteFolderWithFilesInside2(String folderNamePath) throws Exception;
	
	public ArrayList<?> getFolderFiles(String folderNamePath) throws Exception;
	
	public boolean copyFolder(String sourceFolder, String targetFolder, boolean createFolders) throws Exception;
	
	public boolean fileExists(String filePath);
	
	public boolean isFolder(String filePath);
	
	public boolean isFile(String filePath);
	
	public boolean writeToFile(String filePath, String thisText) throws Exception;
	
	public boolean appendToFile(String filePath, String thisText) throws Exception;

	/**
	 * Interface methods are implicitly public and abstract, so these modifiers change nothing;
	 * unlike the rest, this one takes a File rather than a path string.
	 */
	public abstract long getDirectorySize(File directory);

}
