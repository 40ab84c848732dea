package com.solmenex.utils;

import android.os.Environment;

/**
 * 小相册的临时文件目录
 */
public class FileManager {
	/**
	 * Ends with a slash; ImageAsyncTask keeps its downloaded files in sub folders of it.
	 */
	public static String IMAGE_TEMP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/ixdavex/solmenex_temp/";

	public static void makeDirs(String dir) {
		com.elvevia.util.FileManager.makeDirs(dir);
	}
}
