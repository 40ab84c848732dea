/*
 * Maps a URL path to a file inside a cache folder, naming the file by the MD5 of the path and
 * optionally placing it under a subfolder. It also writes a stream into such a file. The
 * no-argument constructor uses the platform download cache directory.
 */
package com.elvevia.imagecache;

import android.os.Environment;

import com.elvevia.util.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 *<p>
 *   HTTP客户端缓存器
 *</p>
 *
 */
public final class  FileCacher  {

	public  static final File CACHE_FOLDER = Environment.getDownloadCacheDirectory();

	private  File cacheFolder = null;

	public FileCacher(File cacheFolder){
		this.cacheFolder =  cacheFolder;
	}

	public FileCacher(){
		this(CACHE_FOLDER);
	}
	
	/**
	 * The path is hashed as given, so "/a.jpg" gets a different name here than in the folder form
	 * below, which first strips the leading slash.
	 */
	public File getFile(String urlpath){
		return new File(cacheFolder ,  MD5Util.toMD5(urlpath));
	}
	public File getFile(String urlpath,String folderName){
		// Stripping one leading slash makes "/a.jpg" and "a.jpg" map to the same hashed name.
		if (urlpath.startsWith("/")) {
			urlpath = urlpath.substring(1, urlpath.length());
		}
		return new File(cacheFolder ,folderName+"/"+ MD5Util.toMD5(urlpath));
	}
	
	public void setFile (File file, InputStream in) throws FileNotFoundException, IOException {
		IO.copy(in, file);
	}

}
