/*
 * Static helpers for the local filesystem and Android assets: create, read, write, copy,
 * concatenate, rename and delete files and directory trees, plus a few path-string helpers. Paths
 * are plain strings joined with '/', except in the File-based copy methods. Most I/O methods wrap
 * any exception into an IOException built from its toString(). The read methods instead return
 * null on failure. Directory deletion and copying recurse depth-first through deleteFolder and
 * CopyFolder, and deleteFoldersAfterRename moves folders aside with a timestamped rename before
 * removing them.
 */
package milator.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Convenience functions for dealing with reading and writing files.
 *
 */
public class FileUtil {
	private FileUtil() { }
	
	/**
	 * These two are compile-time constants, so code reading them is resolved at compile time. The
	 * flags below are mutable statics shared by every caller in the process.
	 */
	public static final boolean SUPPORT_TOKEN_BASED_URLS = true;
	public static final boolean ALLOW_UNDERLYING_CHART_LAYER = false;
	
	public static boolean ALLOW_DEBUG_OPTIONS = false;
	public static boolean ALLOW_PROMPT_EXPORT = true;
	public static boolean NEW_SHARING_ENABLED = true;
	public static boolean AWS_FARM_TEST = false;
	public static boolean LEGACY_DATA_COPY_ENABLED = true;

	/**
	 * Any exception from building the File or probing it, such as a null path or a
	 * SecurityException, yields false rather than propagating.
	 */
	public static boolean exists(String fileUrl) {
		boolean result = false;
		try {
			File file = new File(fileUrl);
			result = file.exists();
		} catch (Exception e) {
		}
		
		return result;
	}

	/**
	 * The extension is appended directly after the name, so it must carry its own dot: ("/a", "b",
	 * ".txt") gives "/a/b.txt", and ("/a/", "b", ".txt") gives the same path. The caller owns the
	 * returned stream and must close it.
	 */
	public static FileOutputStream createFile(String dirUrl, String name, String extension) throws FileNotFoundException,
			SecurityException, IOException {
		String targetFileUrl = dirUrl;
		if (!dirUrl.endsWith("/")) {
			targetFileUrl = dirUrl + "/";
		}
		targetFileUrl += name + extension;
		File file = new File(targetFileUrl);
		FileOutputStream output = new FileOutputStream(file);
		output.getChannel().truncate(0);
		return output;
	}

	public static FileOutputStream createFile(String targetFileUrl) throws FileNotFoundException, SecurityException,
			IOException {
		File file = new File(targetFileUrl);
		FileOutputStream output = new FileOutputStream(file);
		output.getChannel().truncate(0);
		return output;
	}

	public static boolean createDirectory(String dirUrl) {
		return createDir(dirUrl);
	}

	/**
	 * File.mkdir creates only the last path component, so the parent must already exist. An
	 * existing directory counts as success, while an existing regular file at the path makes mkdir
	 * return false.
	 */
	public static boolean createDir(String dirUrl) {
		boolean result;
		String s = dirUrl;
		if (!dirUrl.endsWith("/")) {
			s = dirUrl + "/";
		}
		File file = new File(s);
		try {
			if (file.exists() && file.isDirectory()) {
				result = true;
			} else {
				result = file.mkdir();
			}
		} catch (Exception ex) {
			ex.toString();
			Log.e("FileUtil.createDir", ex.toString());
			result = false;
		}

		return result;
	}

	/**
	 * Deletes depth-first: every child is removed before its directory, because File.delete only
	 * removes empty directories. A path that does not exist is a no-op. Each recursive level wraps
	 * failures again, so nested messages stack the exception class names.
	 */
	public static void deleteFolder(String fullPathUrl) throws IOException {
		try {
			File dirConn = new File(fullPathUrl);
			if (dirConn.exists()) {
				if (dirConn.isDirectory()) {
					if (!fullPathUrl.endsWith("/")) {
						fullPathUrl = fullPathUrl + "/";
					}
					String containedFiles[] = dirConn.list();
					int numFiles = containedFiles.length;
					for (int currFile = 0; currFile < numFiles; currFile++) {
						String name = containedFiles[currFile];
						String pathToDel = fullPathUrl + name;
						deleteFolder(pathToDel); // recursive
					}
					dirConn.delete();
				} else {
					dirConn.delete();
				}
			}
		} catch (Exception ioe) {
			throw new IOException(ioe.toString());
		} finally {
		}
	}

	/**
	 * Empties the directory but keeps it. A missing path or a regular file is silently ignored,
	 * and exceptions are not rewrapped here, only inside deleteFolder.
	 */
	public static void deleteFolderContents(String fullPathUrl) throws IOException {
		File dirConn = new File(fullPathUrl);
		if (dirConn.exists() && dirConn.isDirectory()) {
			if (!fullPathUrl.endsWith("/")) {
				fullPathUrl = fullPathUrl + "/";
			}
			String containedFiles[] = dirConn.list();
			int numFiles = containedFiles.length;
			for (int currFile = 0; currFile < numFiles; currFile++) {
				String name = containedFiles[currFile];
				String pathToDel = fullPathUrl + name;
				deleteFolder(pathToDel); // recursive
			}
		}
	}

	public static void deleteIOneFile(String pathUrl) throws IOException {
		try {
			File fileConn = new File(pathUrl);
			if (fileConn.exists()) {
				fileConn.delete();
			}
		} catch (Exception ioe) {
			throw new IOException(ioe.toString());
		} finally {
		}
	}
	
	/**
	 * Every character outside ASCII a-z, A-Z and 0-9 becomes '_', including dots, spaces and
	 * non-ASCII letters, so "my file.txt" becomes "my_file_txt". The length never changes.
	 */
	public static String makeFilesystemSafe(String name) {
		char[] charray = name.toCharArray();
		for (int i = 0; i < charray.length; i++) {
			char c = charray[i];
			if ( ! ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' &&
					c <= '9'))) {
				charray[i] = '_';
			}
		}
		return new String(charray);
	}

	/**
	 * Returns false both when renameTo refuses and when any exception is thrown. Behaviour across
	 * directories or filesystems depends on File.renameTo.
	 */
	public static boolean rename(String fileUrl, String newNameFileUrl) {
		boolean result = false;
		try {
			File orig = new File(fileUrl);
			File renamed = new File(newNameFileUrl);
			result = orig.renameTo(renamed);
		} catch (Exception e) {
		} finally {
		}
		return result;
	}
	
	/**
	 * Opening the stream creates or empties the target before anything is written. The inner
	 * rethrow hands write errors to the outer catch, which turns them into an IOException. Close
	 * errors in finally are ignored.
	 */
	public static void writeStringToFile(String targetFileUrl, String towrite) throws IOException {
		FileOutputStream fileOut = null;
		try {
			File connection = new File(targetFileUrl);
			FileOutputStream output = new FileOutputStream(connection);
			fileOut = output;
			output.getChannel().truncate(0);
			try {
				byte data[] = towrite.getBytes("UTF-8");
				output.write(data, 0, data.length);
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			if (fileOut != null)
				try {
					fileOut.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Returns null when the file is missing or any read fails, and "" for an empty file. Bytes are
	 * gathered in 256-byte chunks and decoded as UTF-8 only once at the end, so a multi-byte
	 * character split across two chunks still decodes correctly.
	 */
	public static String readStringFromFile(String fullPathUrl) {
		String returnval = null;
		InputStream input = null;
		try {
			File connection = new File(fullPathUrl);
			if (!connection.exists())
				return returnval;
			input = new FileInputStream(connection);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int read;
			while (-1 != (read = input.read(buffer))) {
				raw.write(buffer, 0, read);
			}
			returnval = raw.toString("UTF-8");
		} catch (Exception e) {
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
				}
		}
		return returnval;
	}

	/**
	 * Same flow as writeStringToFile but writes raw bytes. A null array fails inside the try and
	 * surfaces as an IOException.
	 */
	public static void writeBytesToFile(String targetFileUrl, byte data[]) throws IOException {
		FileOutputStream fileOut = null;
		try {
			File connection = new File(targetFileUrl);
			FileOutputStream output = new FileOutputStream(connection);
			fileOut = output;
			output.getChannel().truncate(0);
			try {
				output.write(data, 0, data.length);
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			if (fileOut != null)
				try {
					fileOut.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Returns null for a missing file or a read error, and a zero-length array for an empty file.
	 * The whole file is held in memory.
	 */
	public static byte[] readBytesFromFile(String fullPathUrl) {
		byte returnval[] = null;
		InputStream input = null;
		try {
			File connection = new File(fullPathUrl);
			if (!connection.exists())
				return returnval;

			input = new FileInputStream(connection);

			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int read;
			while (-1 != (read = input.read(buffer))) {
				raw.write(buffer, 0, read);
			}
			returnval = raw.toByteArray();
		} catch (Exception e) {
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
				}
		}
		return returnval;
	}

	/**
	 * Copies the source into output in 256-byte chunks and leaves output open, since the caller
	 * owns it. The missing-source IOException is caught by the outer handler and rewrapped, so its
	 * message gains a "java.io.IOException: " prefix.
	 */
	private static void appendFile(OutputStream output, String sourceFileUrl) throws IOException {
		InputStream fileIn = null;

		try {
			File connection = new File(sourceFileUrl);
			if (!connection.exists()) {
				throw new IOException("Source file to append does not exist. " + sourceFileUrl);
			}
			InputStream input = new FileInputStream(connection);
			fileIn = input;

			byte[] data = new byte[256];
			int len;

			try {
				while (-1 != (len = input.read(data))) {
					output.write(data, 0, len);
				}
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			if (fileIn != null)
				try {
					fileIn.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * The target is emptied first, then the sources are appended in Vector order; two sources of 3
	 * and 5 bytes give an 8-byte target. Each element must be a String. If a source is missing,
	 * copying stops and the target keeps whatever earlier sources wrote.
	 */
	public static void CatFiles(String targetFileUrl, java.util.Vector sourceFileUrls) throws IOException {
		FileOutputStream fileOut = null;
		try {
			File connection = new File(targetFileUrl);
			FileOutputStream output = new FileOutputStream(connection);
			fileOut = output;
			output.getChannel().truncate(0);
			try {
				Enumeration iter = sourceFileUrls.elements();
				while (iter.hasMoreElements()) {
					String sourceFileUrl = (String) iter.nextElement();
					appendFile(output, sourceFileUrl);
				}
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			if (fileOut != null)
				try {
					fileOut.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * The target is opened, which creates or empties it, before the source is checked. A missing
	 * source therefore still leaves an empty target file. This overload does not carry over the
	 * modification time.
	 */
	public static void CopyFile(String sourceFileUrl, String targetFileUrl) throws IOException {
		OutputStream fileOut = null;
		InputStream fileIn = null;
		try {
			boolean targetExists;
			File targetConnection = new File(targetFileUrl);
			targetExists = targetConnection.exists();
			FileOutputStream fout = new FileOutputStream(targetConnection);
			if (targetExists) {
				fout.getChannel().truncate(0);
			}
			fileOut = fout;
			File sourceConnection = new File(sourceFileUrl);
			if (!sourceConnection.exists()) {
				throw new IOException("Source file does not exist.");
			}
			InputStream input = new FileInputStream(sourceConnection);
			fileIn = input;

			byte[] data = new byte[256];
			int len;

			try {
				while (-1 != (len = input.read(data))) {
					fileOut.write(data, 0, len);
				}
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			if (fileOut != null)
				try {
					fileOut.close();
				} catch (IOException e) {
				}
			if (fileIn != null)
				try {
					fileIn.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Writes the UTF-8 bytes of str but neither flushes nor closes output. Both stay with the
	 * caller.
	 */
	public static void writeStringToOutputStream(String str, OutputStream output) throws IOException {
		try {
			byte[] data = str.getBytes("UTF-8");
			output.write(data);
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		}
	}

	// Returns back true if everything is successful, otherwise false
	public static boolean createDirsRecursively(String baseDirUrl, String intermediateDirs[]) {
		boolean result = false;
		String currDir = baseDirUrl;
		if (!baseDirUrl.endsWith("/")) {
			currDir = baseDirUrl + "/";
		}
		int numDirs = intermediateDirs.length;
		for (int i = 0; i < numDirs; i++) {
			currDir += intermediateDirs[i];
			if (!currDir.endsWith("/")) {
				currDir += "/";
			}
			boolean retVal = createDir(currDir);
			if (!retVal) {
				return result;
			}
		}
		result = true;
		return result;
	}

	/**
	 * Only one trailing slash is stripped before taking the last segment: "/data/x/" gives "x",
	 * "/a/b.txt" gives "b.txt", and "/a//" becomes "/a/", which gives "". A path without any slash
	 * throws IllegalArgumentException.
	 */
	public static String getFileNameFromUrl(String fileUrl) {
		int lSlash;
		String strippedName;
		int slash;

		strippedName = fileUrl;

		// if it ends with a slash, strip off the trailing slash
		if (strippedName.endsWith("/")) {
			lSlash = strippedName.lastIndexOf('/');
			strippedName = strippedName.substring(0, lSlash);
		}

		// begin the search for the last slash again
		lSlash = strippedName.lastIndexOf('/');
		slash = lSlash;

		if (slash == -1)
			throw new IllegalArgumentException("fileinfo must have a slash");

		String fileName = strippedName.substring(slash + 1);

		return (fileName);
	}

	/**
	 * File.length returns 0 for a missing file, so a zero result does not tell an absent file from
	 * an empty one.
	 */
	public static long getFileSize(String fileUrl) {
		File file = new File(fileUrl);
		return (file.length());
	}
	
	/**
	 * The result keeps the dot and is searched across the whole string: "a.tar.gz" gives ".gz",
	 * "/x.d/file" gives ".d/file", and a name without a dot gives null. A null argument is caught
	 * and also yields null.
	 */
	public static String getExtensionFromName(String str)
	{
		String s = null;
		try
		{
			//Set s as the suffix of of filename
			int lastdot = str.lastIndexOf(".");
			if(lastdot!=-1)
				s = str.substring(lastdot);
		}
		catch(Exception ex){}
		return(s);
	}
	/**
	 * Reads an asset packaged with the app through the context's AssetManager and decodes it once
	 * as UTF-8, like readStringFromFile. Only IOException is caught, so a missing asset returns
	 * null.
	 */
	public static String readStringFromAsset(Context context, String assetPath) {
		String returnval = null;
		AssetManager assetManager = context.getAssets();
		InputStream input = null;
		try {
			input = assetManager.open(assetPath);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int read;
			while (-1 != (read = input.read(buffer))) {
				raw.write(buffer, 0, read);
			}
			returnval = raw.toString("UTF-8");
		} catch (IOException e) {
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
				}
		}
		return returnval;
	}

	/**
	 * Strips one trailing slash and renames in place to a sibling name: "/d/cache/" becomes
	 * "/d/cache.tmp" followed by the current milliseconds. A refused rename throws, and the new
	 * path is returned for deletion.
	 */
	private static String moveToTemporaryDirectory(String pathUrl) throws IOException {
		try {
			if (pathUrl.endsWith("/")){
				pathUrl = pathUrl.substring(0, pathUrl.length() - 1);
			}
			String moveToUrl = pathUrl + ".tmp" + System.currentTimeMillis();
			File orig = new File(pathUrl);
			File renamed = new File(moveToUrl);
			boolean succ = orig.renameTo(renamed);
			if (!succ){
				throw new IOException("Error moveToTemporaryDirectory");
			}
			return(moveToUrl);
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		}
	}
		
	/**
	 * Works in two passes: every existing folder is first renamed aside, then each renamed copy is
	 * deleted. The original paths are freed before the slower recursive deletes run. Folders that
	 * don't exist are skipped. If a rename fails, the IOException escapes before any deletion,
	 * leaving earlier folders renamed but not deleted.
	 */
	public static void deleteFoldersAfterRename(Vector folderV) throws IOException {

		Vector renamedV = new Vector();
		
		Enumeration iter = folderV.elements();
		while (iter.hasMoreElements()) {
			String folderUrl = (String) iter.nextElement();
			boolean folderExists = FileUtil.exists(folderUrl);
			if (folderExists) {
				String newName = moveToTemporaryDirectory(folderUrl);
				renamedV.addElement(newName);
			}
		}
		iter = renamedV.elements();
		while (iter.hasMoreElements()) {
			String folderUrl = (String) iter.nextElement();
			FileUtil.deleteFolder(folderUrl);
		}
	}
	
	/**
	 * Returns false when setLastModified refuses or throws. Callers here ignore the result, so a
	 * timestamp failure never fails a copy.
	 */
	private static boolean copyModifiedTime(File src, File dest)
	{
		boolean result = false;
		try{
			//Read the modification time of src and update is to dest
			long oldtime = src.lastModified();
			result = dest.setLastModified(oldtime);
		}
		catch(Exception ex){}
		return(result);
	}
	//Overwrites the dest file, doesn't have any side effects on src file
	private static void CopyFile(File src, File dest, boolean preserveModifiedTime) throws IOException
	{
		// Like the String overload, the destination is opened and emptied before the source is
		// checked, so a missing src leaves an empty dest.
		OutputStream fileOut = null;
		InputStream fileIn = null;
		try {
			boolean targetExists;
			targetExists = dest.exists();
			FileOutputStream fout = new FileOutputStream(dest);
			if (targetExists) {
				fout.getChannel().truncate(0);
			}
			fileOut = fout;
			if (!src.exists()) {
				throw new IOException("Source file does not exist.");
			}
			InputStream input = new FileInputStream(src);
			fileIn = input;

			byte[] data = new byte[256];
			int len;

			try {
				while (-1 != (len = input.read(data))) {
					fileOut.write(data, 0, len);
				}
				//Update the modified time of the destination file once src file is copied successfully
				if(preserveModifiedTime)
					copyModifiedTime(src, dest);				
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			if (fileOut != null)
				try {
					fileOut.close();
				} catch (IOException e) {
				}
			if (fileIn != null)
				try {
					fileIn.close();
				} catch (IOException e) {
				}
		}		
	}	
	/**
	 * The public File overload always preserves the source modification time, unlike
	 * CopyFile(String, String).
	 */
	public static void CopyFile(File src, File dest) throws IOException
	{
		CopyFile(src, dest, true);					
	}
	//Overwrites or creates the dest folder, doesn't change src folder or contents in any way
	private static void CopyFolder(File src, File dest, boolean preserveModifiedTime) throws IOException
	{
		// A src that is not a directory, including one that does not exist, goes to CopyFile,
		// which then throws after creating an empty dest. Entries already in dest but absent from
		// src are left alone.
		if(src.isDirectory()){
			//if directory not exists, create it
			if(!dest.exists()){
			   dest.mkdirs();
			}
		  
			//list all the directory contents
			String files[] = src.list();
		  
			// The directory's own timestamp is copied only after all children, because creating
			// entries inside dest updates its modification time.
			for (String file : files) {
			   //construct the src and dest file structure
			   File srcFile = new File(src, file);
			   File destFile = new File(dest, file);
			   //recursive copy
			   CopyFolder(srcFile,destFile, preserveModifiedTime);
			}
			//Update the modified time of the destination file once src file is copied successfully
			if(preserveModifiedTime)			   
				copyModifiedTime(src, dest);			
		}
		else{
			//if file, then copy it
			//Use bytestream to copy
			CopyFile(src, dest, preserveModifiedTime);
		}		
	}
	/**
	 * Public entry that copies the tree and preserves modification times on both files and
	 * directories.
	 */
	public static void CopyFolder(File src, File dest) throws IOException
	{
		CopyFolder(src, dest,true);
	}
}
