/*
 * Backs a five-row list of actions: each row shows a title and icon from parallel arrays, and its
 * button acts by row position to open a share dialog, change password, send feedback, check for
 * updates or exit. The update check runs a background thread that fetches version data over HTTP,
 * stores the new version and download URL in fields, and posts a result code to checkHandler on
 * the main thread. The handler compares the installed versionName with the fetched one and may
 * show UpLoadDialog, whose myListener opens the URL or reports cancellation. isChick blocks
 * overlapping checks until a result is shown or the dialog is answered.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelor.activity.FeedBackActivity;
import com.veldelor.activity.MainPageActivity;
import com.veldelor.activity.UploadPassWordActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.dialog.ContactUsDialog;
import com.veldelor.dialog.UpLoadDialog;
import com.veldelor.listener.UpLoadListener;
import com.veldelor.utils.URLAvailability;
import com.veldelor.yiquatutor.R;

import java.util.Map;

/**
 * @ClassName: MoreAdapter
 * @Description: 点击更多中list的适配器，进行初始化
 */
@SuppressLint("HandlerLeak")
public class MoreAdapter extends BaseAdapter {
	/**
	 * Written by the worker thread before it posts code 1, so handleMessage reads it only after
	 * that message arrives.
	 */
	private String newEdition;//记录最新的版本
	private CommonLoading commonLoading;

	@SuppressLint("NewApi")
	public MoreAdapter(Context context) {
		this.context = context;
		commonLoading = new CommonLoading();
	}

	/**
	 * moreTitle 标题资源
	 */
	private String moreTitle[] = new String[] { "分享", "修改密码", "意见反馈", "检查更新",
			"退出" };
	/**
	 * moreImg 图片的资源id
	 */
	private int[] moreImg = new int[] { R.drawable.fenxiang,
			R.drawable.xiugaimima, R.drawable.yijianfankui,
			R.drawable.jianchagengxin, R.drawable.out };

	/* 
	 * 获取列表长度
	 * @see android.widget.Adapter#getCount() 
	 */
	@Override
	public int getCount() {
		// The row count comes from the titles; moreImg must be at least as long, since getView
		// indexes both by position.
		return moreTitle.length;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	private Context context;
	/**
	 * Set on the worker thread from URLAvailability.isConnect on the fetched url, and read only
	 * for result code 1.
	 */
	private boolean isUpLoadUrl;
	private String sUpLoadUrl = "";
	/**
	 * Blocks a second update check while one is running: set when row 3 is tapped, cleared when
	 * the handler reports a result or the dialog listener runs.
	 */
	private boolean isChick = false;

	/**
	 * @Description: 初始化更多界面中的list条目并设置点击事件
	 */
	@Override
	public View getView(final int point, View convertView, ViewGroup parent) {
		MoreList moreList = null;
		// View-holder pattern: child views are looked up once per inflated row and cached in its
		// tag for reuse.
		if (convertView == null) {
			moreList = new MoreList();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.more_list_item, null);
			moreList.moreTitle = (TextView) convertView
					.findViewById(R.id.more_word_textView);
			moreList.moreImg = (ImageView) convertView
					.findViewById(R.id.more_image_imageView);
			moreList.btn = (Button) convertView.findViewById(R.id.btn);
			convertView.setTag(moreList);
		} else {
			moreList = (MoreList) convertView.getTag();
		}
		// A new Intent is made on each bind and captured by the click listener; its target class
		// is set only when a row is tapped.
		final Intent intent = new Intent();
		moreList.moreTitle.setText(moreTitle[point]);
		moreList.moreImg.setImageDrawable(context.getResources().getDrawable(
				moreImg[point]));
		moreList.btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Positions follow the moreTitle order: 0 share, 1 change password, 2 feedback, 3
				// check update, 4 exit.
				switch (point) {
				case 0:
					Dialog shareDialog = new ContactUsDialog(context);
					shareDialog.getWindow().setGravity(Gravity.BOTTOM);
					shareDialog.show();
					break;
				case 1:
					intent.setClass(context, UploadPassWordActivity.class);
					context.startActivity(intent);
					break;
				case 2:
					intent.setClass(context, FeedBackActivity.class);
					context.startActivity(intent);
				break;
				case 3:
					// With two quick taps, the first sets the flag and starts the thread, and the
					// second does nothing until the flag is cleared.
					if (!isChick) {
						isChick = true;
						getTheVersionNumber();
					}

				break;
				case 4:
					MainPageActivity.exit();
				}
			}
		});
		return convertView;
	}

	/**
	 * @ClassName: MoreList
	 * @Description: 更多界面中list条目的控件
	 */
	private class MoreList {
		private TextView moreTitle;
		private ImageView moreImg;
		private Button btn;
	}

	@SuppressLint("HandlerLeak")
	Handler checkHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Dismissed before the switch, so the loading view closes for every code, including
			// unknown ones.
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 下载APK
				// Even if the server reports a new version, an unreachable download URL ends the
				// check here.
				if (!isUpLoadUrl) {
					isChick = false;
					Toast.makeText(context, "APK地址不正确", Toast.LENGTH_SHORT).show();
					break;
				}
				String deitionOld = getVersion();
				// Only string equality is tested, not order: installed "2.1" against server "2.0"
				// still offers the update.
				if (!deitionOld.equals(newEdition)) {
					Dialog dialog = new UpLoadDialog(context, myListener);
					dialog.show();
				}
				else {
					isChick = false;
					Toast.makeText(context, "当前版本为最新版本,无需更新.", Toast.LENGTH_SHORT).show();
				}
				break;
			case -1:// 当前网络不可用
				isChick = false;
				Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
				break;
			case 3:// 当前版本为最新版本
				isChick = false;
				Toast.makeText(context, "当前版本为最新版本,无需更新", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * @Title: getVersion
	 * @Description: 获取版本号
	 * @return String
	 */
	public String getVersion() {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;

		} catch (Exception e) {
			e.printStackTrace();
			// If the package lookup fails, "1" is reported as the installed version.
			version = "1";
		}
		return version;
	}

	/**
	 * @Title: getTheVersionNumber
	 * @Description: 从服务器获取最新版本号和下载地址，结果交给checkHandler处理
	 * @return void 返回类型    
	 */
	public void getTheVersionNumber () {
		commonLoading.createLoading(context, "获取数据中...");
		new Thread() {
			public void run() {
				String getVersionNumber = null;
				
				getVersionNumber = CommanHttpPostOrGet.doGet(context.getResources().getString(R.string.prefix)+"version/checkUpdate");
				// "{}" is treated as no network (code -1), and an empty reply as no update (code
				// 3).
				if (getVersionNumber.equals("{}")) {
					Message msg = new Message();
					msg.what = -1;
					checkHandler.sendMessage(msg);
				} else {
					if("".equals(getVersionNumber)){
						Message msg = new Message();
						msg.what = 3;
						checkHandler.sendMessage(msg);
					}
					else{
					Map<String, String> getAreaIdmap = CommomJson.jsonToMap(getVersionNumber);
					String edtion = getAreaIdmap.get("versionNumber");
					// The server versions "1.0" and "1" mean no update, without comparing them to
					// the installed version.
					if (edtion.equals("1.0")||edtion.equals("1")) {
						Message msg = new Message();
						msg.what = 3;
						checkHandler.sendMessage(msg);
					} else {
						// Both fields are set before sendMessage, so the handler sees the new
						// values.
						newEdition = edtion;
						Message msg = new Message();
						sUpLoadUrl = getAreaIdmap.get("url");
						isUpLoadUrl = URLAvailability.isConnect(sUpLoadUrl);
						System.out.println(sUpLoadUrl);
						msg.what = 1;
						checkHandler.sendMessage(msg);
					}
					}

				}
			};
		}.start();
	}
	/**
	 * @Description: 对更新Dialog进行监听
	 */
	private UpLoadListener myListener = new UpLoadListener() {

		@Override
		public void refreshActivity(Dialog dialog) {
			// The listener takes a non-null dialog as a cancel and null as a confirm, which opens
			// sUpLoadUrl with ACTION_VIEW.
			if (dialog != null) {
				Toast.makeText(context, "更新已取消", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(sUpLoadUrl));// Url 就是你要打开的网址
				context.startActivity(intent);
			}
			// Cleared on both paths so that the next tap on row 3 can start a new check.
			isChick = false;
		}
	};
}
