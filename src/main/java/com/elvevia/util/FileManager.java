package com.elvevia.util;

import android.os.Environment;

import java.io.File;

/**
 * Local folders. MainActivity.initSDCard sets the same values again and creates the folders; these
 * defaults hold when the process starts on another screen.
 */
public class FileManager {
	public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ixdavex";
	public static String APK_PATH = ROOT_PATH + "/apks";
	public static String AVATAR_PATH = ROOT_PATH + "/avatars";
	public static String IMAGE_PATH = ROOT_PATH + "/tmp_images";
	public static String VIDEO_PATH = ROOT_PATH + "/tmp_videos";
	public static String MP3_PATH = ROOT_PATH + "/tmp_mp3";

	public static void makeDirs(String dir) {
		new File(dir).mkdirs();
	}
}
