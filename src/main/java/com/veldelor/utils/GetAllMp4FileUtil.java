/*
 * Three static helpers for locating local video files: one lists the plain-file names in a
 * directory, one checks whether a named file exists there, and one asks the MediaStore video index
 * for entries with a given display name and returns the first path that still exists on disk.
 */
package com.veldelor.utils;

import java.io.File;
import java.util.Vector;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * 查找本地视频文件
 */
public class GetAllMp4FileUtil {

	/** 目录下的文件名，目录不存在时为空 */
	public static Vector<String> GetVideoAll(String dir) {
		Vector<String> names = new Vector<String>();
		// listFiles gives null when the directory is missing or is not a directory, so the vector
		// stays empty.
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				// Subdirectories are skipped, so only file names are collected.
				if (f.isFile()) {
					names.add(f.getName());
				}
			}
		}
		return names;
	}

	/** dir下是否有fileName */
	public static boolean IsHaveVideo(String dir, String fileName) {
		return new File(dir, fileName).exists();
	}

	/** 设备上名为fileName的视频的绝对路径，没有返回"" */
	public static String getAllMp4File(Activity activity, String fileName) {
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media.DATA },
					MediaStore.Video.Media.DISPLAY_NAME + "=?",
					new String[] { fileName }, null);
			// Several rows can share a display name; index entries whose file is gone are skipped,
			// and the first path found on disk wins.
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).exists()) {
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached when nothing matches, the cursor is null, or the query throws.
		return "";
	}
}
