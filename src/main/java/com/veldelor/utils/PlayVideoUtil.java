package com.veldelor.utils;

import java.io.File;

import android.content.Intent;
import android.net.Uri;

/**
 * 调用系统播放器播放视频
 */
public class PlayVideoUtil {

	public static Intent getVideoFileIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK allows the intent to be started from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "video/*");
		return intent;
	}
}
