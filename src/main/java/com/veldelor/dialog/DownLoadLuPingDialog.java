/*
 * Modal dialog that downloads a zipped answer recording, shows the percent done, unpacks it into
 * dir and opens playback. onCreate takes the local zip name and the decoded recording name from
 * the URL. download then runs Downloader on a worker thread, and progress and the result reach the
 * main thread as handler messages 1, 2 and -1. Pressing back asks for confirmation. If confirmed,
 * it sets the loader's endDownload flag, so after download returns the worker skips unzipping and
 * sends no completion message.
 */
package com.veldelor.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelor.activity.AnswerRecordingPlaybackActivity;
import com.veldelor.download.DownloadProgressListener;
import com.veldelor.download.Downloader;
import com.veldelor.yiquatutor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//下载录屏的dialog
public class DownLoadLuPingDialog extends Dialog {

	private ProgressBar progressBar;
	private TextView tvResult;
	private String path;
	private File dir;
	private String fileName;
	private String videoName;
	private Downloader loader;
	private Activity context;

	public DownLoadLuPingDialog(Activity context, String path, File dir) {
		super(context);
		this.path = path;
		this.dir = dir;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_dialog);
		// Touch and back can't dismiss the dialog; back is handled by the key listener below
		// instead.
		setCancelable(false);
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only ACTION_DOWN is handled, so one press shows one confirmation. Returning
				// false leaves the event unconsumed, but a dialog that can't be cancelled doesn't
				// close on back.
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
											// The worker thread creates loader, so it may still be
											// null if back is pressed very early; the dialog
											// closes either way.
											if (loader != null) {
												loader.endDownload = true;
											}
											DownLoadLuPingDialog.this.dismiss();
										}
									})
							.setNegativeButton("取消", null).show();
				}
				return false;
			}

		});
		progressBar = (ProgressBar) findViewById(R.id.downloadbar);
		tvResult = (TextView) findViewById(R.id.result);

		// 下载的文件保留编码后的名字,解压出的录屏用解码后的名字
		fileName = path.substring(path.lastIndexOf('/') + 1);
		try {
			// If the name has no dot, indexOf returns -1 and substring throws. The exception is
			// caught and videoName stays null.
			videoName = URLDecoder.decode(fileName.substring(0, fileName.indexOf(".")), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		download();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// size is the number of bytes downloaded so far, on the same scale as the max set
				// from the file length.
				int size = msg.getData().getInt("size");
				progressBar.setProgress(size);
				// The percent comes from the bar's own values, for example 512 of 2048 gives 25%.
				float temp = (float) progressBar.getProgress()
						/ progressBar.getMax();
				int result = (int) (temp * 100);
				tvResult.setText(result + "% ");
				break;
			case 2:
				Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
				DownLoadLuPingDialog.this.dismiss();
				Intent intent = new Intent(context, AnswerRecordingPlaybackActivity.class);
				intent.putExtra("video", "录屏");
				// Playback is opened by the decoded videoName, which matches the names unZip gave
				// the extracted files.
				intent.putExtra("videoName", videoName);
				context.startActivity(intent);
				break;
			case -1:
				Toast.makeText(context, "下载失败!!!", Toast.LENGTH_SHORT).show();
				DownLoadLuPingDialog.this.dismiss();
				break;
			}
		}
	};

	// 在后台线程下载并解压，进度通过handler回传
	private void download() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loader = new Downloader(context, path, dir, 1);
					int length = loader.getFileSize();// 获取文件的长度
					// The max is the total length, so the sizes in message 1 map directly onto the
					// bar.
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
					// Unzipping and the completion message are skipped if the user cancelled.
					if (!loader.endDownload) {
						unZip(new File(dir, fileName));
						handler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = -1;
					msg.getData().putString("error", "下载失败");
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	// 解压录屏包: *.fyz、speech_1_*.amr、speech_2_*.amr 按录屏名命名,其余文件(图片)保留原名
	private void unZip(File zipFile) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				// Any folder part of the entry name is dropped, so every file lands directly in
				// dir.
				String name = new File(entry.getName()).getName();
				// For example, with videoName "a b", entry "x/rec.fyz" becomes "a b.fyz" and
				// "speech_1_9.amr" becomes "speech_1_a b.amr". Any other name is kept as it is.
				if (name.endsWith(".fyz")) {
					name = videoName + ".fyz";
				} else if (name.startsWith("speech_1_")) {
					name = "speech_1_" + videoName + ".amr";
				} else if (name.startsWith("speech_2_")) {
					name = "speech_2_" + videoName + ".amr";
				}
				// An existing file with the same name is overwritten.
				FileOutputStream out = new FileOutputStream(new File(dir, name));
				try {
					int len;
					// Reads from a ZipInputStream stop at the end of the current entry, so this
					// loop copies only that entry.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
