/*
 * Downloads the file at a given path into a YiQu folder on external storage while showing
 * percentage progress, then opens the finished file with the intent from PlayVideoUtil. onCreate
 * prepares the folder and file name and, if storage is mounted and the path is non-empty, calls
 * download, which runs a Downloader on a new thread. Progress and failure come back as Messages to
 * handler, which updates the views on the looper of the thread that built the dialog. A Back press
 * asks for confirmation, then sets the loader's endDownload flag and hides the dialog.
 */
package com.veldelor.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelor.download.DownloadProgressListener;
import com.veldelor.download.Downloader;
import com.veldelor.utils.PlayVideoUtil;
import com.veldelor.yiquatutor.R;

import java.io.File;

public class DownLoadDialog extends Dialog {

	private ProgressBar progressBar;
	private TextView tvResult;
	private String path;
	private File dir;
	private String fileName;
	private Downloader loader;
	private Activity context;

	public DownLoadDialog(Activity context, String path) {
		super(context);
		this.path = path;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_dialog);
		setCancelable(false);
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					new AlertDialog.Builder(context)
							.setTitle("确认取消下载吗？")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (loader != null) {
												loader.endDownload = true;
											}
											DownLoadDialog.this.hide();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
				// Returning false leaves the key unconsumed; because setCancelable(false) was
				// called, Back alone does not close the dialog, only the confirmed choice does.
				return false;
			}

		});
		progressBar = (ProgressBar) findViewById(R.id.downloadbar);
		tvResult = (TextView) findViewById(R.id.result);

		dir = new File(Environment.getExternalStorageDirectory() + "/YiQu/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The last path segment becomes the file name, e.g. ".../media/a.mp4" gives "a.mp4"; the
		// finished file is looked up under dir by this name.
		fileName = path.substring(path.lastIndexOf('/') + 1);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if ("".equals(path)) {
				Toast.makeText(context, "该视频已不存在", Toast.LENGTH_SHORT).show();
			} else {
				download(path, dir);
			}
		} else {
			Toast.makeText(context, "SDCard不存在或者写保护", Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int size = msg.getData().getInt("size");
				progressBar.setProgress(size);
				// Casting to float before dividing avoids integer truncation; e.g. 512 of 2048
				// gives 0.25, shown as "25% ".
				float temp = (float) progressBar.getProgress()
						/ progressBar.getMax();
				int result = (int) (temp * 100);
				tvResult.setText(result + "% ");
				// Completion is detected only when a reported size reaches the max taken from
				// getFileSize.
				if (progressBar.getProgress() == progressBar.getMax()) {
					Toast.makeText(context, "下载完成,文件已保存至YiQu文件夹中",
							Toast.LENGTH_SHORT).show();
					DownLoadDialog.this.dismiss();
					File file = new File(dir + "/" + fileName);
					Intent intent = PlayVideoUtil.getVideoFileIntent(file);
					context.startActivity(intent);
				}
				break;
			case -1:
				Toast.makeText(context, "下载失败!!!", Toast.LENGTH_SHORT).show();
				DownLoadDialog.this.dismiss();
				break;
			}
		}
	};

	// 在后台线程下载，进度通过handler回传
	private void download(final String path, final File dir) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loader = new Downloader(context, path, dir, 1);
					int length = loader.getFileSize();// 获取文件的长度
					// The max must be set before progress messages arrive, because the ratio in
					// handler divides by it.
					progressBar.setMax(length);
					loader.download(new DownloadProgressListener() {
						@Override
						public void onDownloadSize(int size) {
							Message msg = new Message();
							msg.what = 1;
							msg.getData().putInt("size", size);
							handler.sendMessage(msg);
						}
					});
				} catch (Exception e) {
					// Any exception, from the size query or the transfer, becomes case -1; handler
					// reads only what, not the "error" string.
					Message msg = new Message();
					msg.what = -1;
					msg.getData().putString("error", "下载失败");
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
}
