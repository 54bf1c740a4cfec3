/*
 * Replays a recorded whiteboard session. It reads a timestamped .fyz text file and hands each
 * record, at its millisecond offset, to a handler that draws on the SketchpadView of the current
 * tab, while two .amr tracks play through MediaPlayers. The background tPlay thread keeps the
 * clock and posts to playHandler, pbHandler, updateDate, loadHandler and errorHandler; these were
 * created on the activity's thread, so they touch views there. Page records go through page(),
 * which adds tab labels as needed and publishes the current view in UserInfoApplication.sv, which
 * later records draw on. onDestroy clears the run flags and interrupts the threads so playback
 * stops.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommonDpToPxOrPxToDp;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.sketchpad.ISketchpadDraw;
import com.veldelor.sketchpad.SketchpadView;
import com.veldelor.sketchpad.contral.PlygonCtl;
import com.veldelor.udp.UDPSendHelper;
import com.veldelor.utils.DateUtil;
import com.veldelor.utils.FileUtil;
import com.veldelor.yiquatutor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 回答页面
 */

public class AnswerRecordingPlaybackActivity extends Activity {

	private String TAG = "AnswerActivity";
	private LinearLayout answerPageTab, add_page_Ll;
	private Button endAnswerBtn;
	private ImageButton addPage;
	/**
	 * Count of extra page labels added after page 1, and the index of the next unused entry in
	 * strAryPage and iAryPageNum, so it ranges from 0 to their length of 9.
	 */
	private int addPageNumber;
	private TextView begin_date, end_date;
	private TextView page_1, answer_title_tv2;
	private ProgressBar pb;
	/**
	 * Page labels in tab order, so list index equals tab index: page_1 sits at 0 and each addPage
	 * call appends the next one.
	 */
	private List<TextView> pages = new ArrayList<TextView>();

	private static boolean plygon_Click = false;
	private static boolean save_Click = false;

	/**
	 * One-based number of the page shown; static, so it is reset to 1 in onCreate, while tab and
	 * label indexes are zero-based.
	 */
	public static int page = 1;

	/**
	 * Folder holding the .fyz record file, both audio tracks and the images named by type-7
	 * records; chosen in onCreate from the "video" extra.
	 */
	private String dir;
	private String path;
	/**
	 * Static gate for receiveFollowHandler; set in onCreate and cleared in onDestroy.
	 */
	private static boolean isFollow = true;

	private TabHost mTabHost = null;

	private ISketchpadDraw point;

	/**
	 * Parallel to iAryPageNum: the k-th added label gets text strAryPage[k] and view id
	 * iAryPageNum[k], so the first added label has id 2, the id that case 2 of answerPageOnClick
	 * matches.
	 */
	private String[] strAryPage = { "第二页", "第三页", "第四页", "第五页", "第六页", "第七页",
			"第八页", "第九页", "第十页", };
	private int[] iAryPageNum = { 2, 3, 4, 5, 6, 7, 8, 9, 10, };
	private boolean isRecording;
	/**
	 * Playback loop condition in tPlay; cleared in onDestroy so the loop stops at its next check.
	 */
	private boolean isPlay = true;
	/**
	 * Timestamp in milliseconds of the last record in the file, used as the total length for
	 * end_date and the progress bar maximum.
	 */
	private int maxTime;
	/**
	 * Number of pieces split from the record file; tPlay stops once getCount, the number of
	 * records dispatched, reaches it.
	 */
	private int fileCount = 0;
	private int getCount = 0;
	private BufferedReader br;
	private InputStream in;
	private FileReader fr;
	/**
	 * Streams behind the two MediaPlayers, kept as fields so the exit dialog can close them before
	 * finishing.
	 */
	private FileInputStream fis, fis2;
	private String myId;
	private CommonLoading commonLoading;
	private UDPSendHelper udpSend;

	private String speech = "";
	private Thread tReceiveSpeech, palyThread;
	private Thread tSendSpeech;
	/**
	 * 记录语音播放时间
	 */
	private Thread tTimerSpeech;
	private Thread tReceiveFollow;

	private int speechCount1 = 0;
	private int speechGetCount1 = 0;
	private int speechCount2 = 0;
	private int speechGetCount2 = 0;
	private String speechPath1, speechPath2;

	/**
	 * Record bodies keyed by their millisecond offset written as a decimal string, matching the
	 * String.valueOf(time) lookups in tPlay.
	 */
	private Map<String, String> dataMap = new HashMap<String, String>();
	private List<byte[]> bytes = new ArrayList<byte[]>();

	private AudioManager mAudioManager;// 音量
	/**
	 * mp1 plays speechPath1 and mp2 plays speechPath2; both start together before the timed loop
	 * begins.
	 */
	private MediaPlayer mp1 = new MediaPlayer();
	private MediaPlayer mp2 = new MediaPlayer();

	private UserInfoApplication userInfo;
	private static final int SELECT_PICTURE = 0;
	private static final int SELECT_CAMER = 1;

	/**
	 * Setup order matters: path and both speech paths are set before init(), because init() starts
	 * the playback thread that reads them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);/* 全屏 */
		setContentView(R.layout.answer_recording_play_page);
		ScreenStopManager.getScreenStopManager().pushActivity(this);

		isFollow = true;
		page = 1;

		userInfo = (UserInfoApplication) getApplicationContext();
		mAudioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);

		// An extra equal to "录屏" selects the shared DownLoad folder; any other value selects a
		// folder named by the user's phone. A missing extras bundle makes getExtras() return null
		// and this line throw.
		if (getIntent().getExtras().getString("video").equals("录屏")) {
			dir = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + "Atutor" + File.separator + "DownLoad"
					+ File.separator;
		} else {
			dir = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + "Atutor" + File.separator
					+ userInfo.getUserPhone() + File.separator;
		}

		commonLoading = new CommonLoading();
		// The loading indicator stays up until tPlay posts to loadHandler after its initial
		// two-second wait.
		commonLoading.createLoading(this, "加载中");

		String name = this.getIntent().getExtras().getString("videoName");
		// For a videoName of "lesson" this gives dir + "lesson.fyz", and the tracks become
		// speech_1_lesson.amr and speech_2_lesson.amr.
		String fName = name + ".fyz";

		path = dir + fName;

		speechPath1 = dir + "speech_" + 1 + "_" + name + ".amr";
		speechPath2 = dir + "speech_" + 2 + "_" + name + ".amr";

		init();

		/**
		 * 设置监听器
		 */
		setOnclick();
	}

	/**
	 * Takes a zero-based tab index p. The loop adds labels until addPageNumber reaches p, so
	 * pages.get(p) exists: for p = 3 with no labels added, three labels are appended and pages
	 * grows to size 4. Nothing changes if page already equals p + 1; otherwise the tab and
	 * highlight switch and the new view is published for the handlers.
	 */
	public void page(int p) {
		while (p > addPageNumber) {
			addPage();
		}

		if (page != p + 1) {
			page = p + 1;
			mTabHost.setCurrentTab(p);
			selectPage(p);

			SketchpadView sv = (SketchpadView) mTabHost.getCurrentView();
			UserInfoApplication.sv = sv;
		}
	}

	/** 初始化 */
	public void init() {
		// Ten tabs are added, all tagged "tab1"; tab index 0 to 9 maps to pages 1 to 10 and to
		// tab_recording_page_1 through _10.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);// 实例化

		mTabHost.setup();
		TabHost.TabSpec tab1 = mTabHost.newTabSpec("tab1");
		tab1.setContent(R.id.tab_recording_page_1);
		tab1.setIndicator("Tab1");
		mTabHost.addTab(tab1);

		// 添加标签1
		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.tab_recording_page_2).setIndicator("Tab1"));

		// 添加标签2
		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.tab_recording_page_3).setIndicator("Tab1"));

		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.tab_recording_page_4).setIndicator("Tab1"));

		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.tab_recording_page_5).setIndicator("Tab1"));

		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.tab_recording_page_6).setIndicator("Tab1"));

		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.tab_recording_page_7).setIndicator("Tab1"));

		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.tab_recording_page_8).setIndicator("Tab1"));

		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.tab_recording_page_9).setIndicator("Tab1"));

		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.tab_recording_page_10).setIndicator("Tab1"));

		pb = (ProgressBar) findViewById(R.id.answer_play_dp);

		add_page_Ll = (LinearLayout) findViewById(R.id.answer_play_add_page_Ll);
		page_1 = (TextView) findViewById(R.id.page_1);

		begin_date = (TextView) findViewById(R.id.begin_date);

		end_date = (TextView) findViewById(R.id.end_date);

		endAnswerBtn = (Button) findViewById(R.id.answer_play_right_btn);

		pages.add(page_1);

		addPage = (ImageButton) findViewById(R.id.answer_play_page_add_page);
		answerPageTab = (LinearLayout) findViewById(R.id.answer_play_page_tab);// 添加标签

		myId = userInfo.getsUserId();

		// isRecording gates the udpReceiveFollow loop and is cleared again in onDestroy.
		isRecording = true;

		// Tab 0 is current here, so page 1's view is published before any record is drawn.
		SketchpadView sv = (SketchpadView) mTabHost.getCurrentView();
		UserInfoApplication.sv = sv;

		// The playback thread starts last, after every view its handlers update has been looked
		// up.
		palyThread = new Thread(tPlay);
		palyThread.start();
	}

	/**
	 * 设置监听器
	 */
	public void setOnclick() {
		// Only page_1, the add button and the exit button get the listener here.
		addPage.setOnClickListener(answerPageOnClick);
		page_1.setOnClickListener(answerPageOnClick);
		endAnswerBtn.setOnClickListener(answerPageOnClick);
	}

	/**
	 * Back returns false, so that event is not consumed here; volume up and down change the music
	 * stream with the system UI shown, and every non-back key returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("onKeyDown", String.valueOf(keyCode));
		boolean isSet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isSet = false;
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI);// 调大手机音量
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);// 调小手机音量
				break;
			}
		}
		return isSet;

	}

	/**
	 * Creates the HeNanAtutor folder if needed and returns a name built from the current
	 * millisecond time plus typeName, such as file_<millis>.jpg for ".jpg". Two calls in the same
	 * millisecond return the same name.
	 */
	public String getPathName(String typeName) {
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath() + File.separator + "HeNanAtutor" + File.separator);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		String pathName = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "HeNanAtutor" + File.separator + "file_"
				+ System.currentTimeMillis() + typeName;
		return pathName;
	}

	private View.OnClickListener answerPageOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cases 2 to 5 match the ids addPage assigns through iAryPageNum; each sets page and
			// selects the tab one lower.
			switch (v.getId()) {
			case R.id.page_1:
				// 第一页
				page = 1;
				mTabHost.setCurrentTab(0);
				selectPage(0);
				break;
			case 2:
				// 第二页
				page = 2;
				mTabHost.setCurrentTab(1);
				selectPage(1);
				break;
			case 3:
				page = 3;
				mTabHost.setCurrentTab(2);
				selectPage(2);
				break;
			case 4:
				// 第四页
				page = 4;
				mTabHost.setCurrentTab(3);
				selectPage(3);
				break;
			case 5:
				// 第五页
				page = 5;
				mTabHost.setCurrentTab(4);
				selectPage(4);
				break;
			case R.id.answer_play_page_add_page:
				// The add button does nothing except show a toast once every entry of strAryPage
				// has been used; labels are otherwise added by page records through page().
				if (addPageNumber == strAryPage.length) {
					Toast.makeText(AnswerRecordingPlaybackActivity.this,
							"最多5个标签", Toast.LENGTH_SHORT).show();

				}

				break;
			// On confirm, both audio input streams are closed before finish(); onDestroy then
			// stops the players and threads.
			case R.id.answer_play_right_btn:
				// 取消按钮
				new AlertDialog.Builder(AnswerRecordingPlaybackActivity.this)
						.setTitle("确认退出吗？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											if (fis != null) {
												fis.close();
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
										try {
											if (fis2 != null) {
												fis2.close();
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
										AnswerRecordingPlaybackActivity.this
												.finish();
									}
								})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

				break;
			}
		}

	};

	/**
	 * Static setter that also resets PlygonCtl's line count to 0 on each call.
	 */
	public static void setPlygon_Click(boolean plygon_Click) {
		AnswerRecordingPlaybackActivity.plygon_Click = plygon_Click;
		PlygonCtl.setCountLine(0);

	}

	/**
	 * Clearing isPlay ends the tPlay loop at its next pass, and interrupt() breaks its initial
	 * two-second sleep. udpSend is stopped only if it was set on this instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
		isRecording = false;
		isPlay = false;
		isFollow = false;
		ScreenStopManager.getScreenStopManager().popActivity(this);
		mp1.stop();
		mp2.stop();
		UserInfoApplication.answerActivity = null;
		if (palyThread != null) {
			palyThread.interrupt();
		}
		if (tSendSpeech != null) {
			tSendSpeech.interrupt();
		}
		if (tReceiveSpeech != null) {
			tReceiveSpeech.interrupt();
		}
		if (tReceiveFollow != null) {
			tReceiveFollow.interrupt();
		}
		if (tTimerSpeech != null) {
			tTimerSpeech.interrupt();
		}
		if (udpSend != null) {
			udpSend.UDPClientStop();
		}
	}

	/**
	 * 设置tab标签点击的状态
	 */
	public void selectPage(int page) {
		// page here is a zero-based index into pages and must be below pages.size(): every label
		// is reset to frame_bg, then that one gets frame_bg_1.
		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).setBackgroundResource(R.drawable.frame_bg);
		}
		pages.get(page).setBackgroundResource(R.drawable.frame_bg_1);
	}

	/**
	 * Appends one label 80dp wide with a 2dp left margin, as high as the tab bar. Its id and text
	 * come from entry addPageNumber: the first call gives id 2 and "第二页" at pages index 1.
	 */
	public void addPage() {

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(CommonDpToPxOrPxToDp.dip2px(this, 2), 0, 0, 0);

		TextView page = new TextView(this);
		lp.width = CommonDpToPxOrPxToDp.dip2px(this, 80);
		lp.height = answerPageTab.getHeight();
		page.setId(iAryPageNum[addPageNumber]);
		page.setGravity(Gravity.CENTER);
		page.setBackgroundResource(R.drawable.frame_bg);
		page.setTextColor(Color.parseColor("#8C8B8B"));
		page.setText(strAryPage[addPageNumber]);
		answerPageTab.addView(page, lp);
		pages.add(page);
		addPageNumber++;
	}

	/**
	 * Holds the decoded image only during a type-7 record; it is cleared once the scaled copy
	 * exists.
	 */
	private Bitmap foreBitmap;

	/**
	 * what == 1 means the record file was read but empty; any other value, including the default 0
	 * from Message.obtain(), reports the file as missing.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(AnswerRecordingPlaybackActivity.this, "该录屏文件没有内容",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				Toast.makeText(AnswerRecordingPlaybackActivity.this, "录屏文件不存在",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Any message hides the loading indicator.
	 */
	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			commonLoading.hide();
		}
	};

	/**
	 * maxTime is a duration in milliseconds; the default time zone's raw offset is subtracted
	 * before formatting, the same adjustment pbHandler makes for elapsed time.
	 */
	private Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			end_date.setText(DateUtil.getStringHMS(maxTime
					- TimeZone.getDefault().getRawOffset()));
		};
	};

	/**
	 * Each record is "type[]arg1[]arg2..."; the type selects the action on the current tab's
	 * SketchpadView: 0 shapes and point strokes, 2 and 3 drags, 4 removal, 5 text, 6 the pointer,
	 * 7 a background image, 8 a page switch, 9 a page switch plus clearing.
	 */
	private Handler playHandler = new Handler() {

		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle d = msg.getData();
			String value = d.getString("value");
			SketchpadView sv = (SketchpadView) mTabHost.getCurrentView();

			// 记录格式：类型[]参数1[]参数2...
			if (value != null) {
				// The brackets are escaped because [ and ] are regex metacharacters in split().
				String[] dataAry = value.split("\\[\\]");
				String type = dataAry[0];
				if ("0".equals(type)) {
					String paintingType = dataAry[1];
					String paintingSize = dataAry[2];
					String paintingColor = dataAry[3];
					String startx = dataAry[4];
					String starty = dataAry[5];
					String endx = dataAry[6];
					String endy = dataAry[7];
					// Pen size and colour are static on SketchpadView and must be set before
					// setStrokeType so the selected tool picks them up.
					SketchpadView.m_penSize = Integer.parseInt(paintingSize);
					SketchpadView.m_strokeColor = Integer
							.parseInt(paintingColor);
					// Types 12 to 14 carry a point list in field 8, split on "z": fields 3 and 4
					// are the press, pairs from 5 are moves while i < length − 5, and the last two
					// fields are the release. With 13 fields the moves are (5,6) and (7,8) and the
					// release is (11,12).
					if (paintingType.equals(String.valueOf(12))
							|| paintingType.equals(String.valueOf(13))
							|| paintingType.equals(String.valueOf(14))) {
						String penXY = dataAry[8];
						String[] pencilXY = penXY.split("z");
						if (paintingType.equals(String.valueOf(12))) {
							sv.setStrokeType(12);
						} else if (paintingType.equals(String.valueOf(13))) {
							sv.setStrokeType(13);
						} else if (paintingType.equals(String.valueOf(14))) {
							sv.setStrokeType(14);
						} else {
							sv.setStrokeType(12);
						}
						try {
							// A point is replayed if either coordinate is non-blank; a parse
							// failure jumps to the catch, so the rest of this stroke's points are
							// skipped but its bounds are still set below.
							if (!"".equals(pencilXY[3].trim())
									|| !"".equals(pencilXY[4].trim())) {
								sv.m_curTool.touchDown(Float
										.parseFloat(pencilXY[3].trim()), Float
										.parseFloat(pencilXY[4].trim()));
								sv.invalidate();
							}
							// The tool is pushed before the moves, and the raw point string is
							// stored under the new top index of the undo stack so it can be found
							// by that index.
							sv.m_undoStack.push(sv.m_curTool);
							sv.getMapPencilXY().put(
									sv.m_undoStack.getM_undoStack().size() - 1,
									penXY);
							for (int i = 5; i < pencilXY.length - 5; i += 2) {
								if (!"".equals(pencilXY[i].trim())
										|| !"".equals(pencilXY[i + 1].trim())) {
									sv.m_curTool.touchMove(Float
											.parseFloat(pencilXY[i].trim()),
											Float.parseFloat(pencilXY[i + 1]
													.trim()));
									sv.invalidate();
								}
							}
							if (!"".equals(pencilXY[pencilXY.length - 2].trim())
									|| !""
											.equals(pencilXY[pencilXY.length - 1]
													.trim())) {
								sv.m_curTool.touchUp(
										Float.parseFloat(pencilXY[pencilXY.length - 2]
												.trim()),
										Float.parseFloat(pencilXY[pencilXY.length - 1]
												.trim()));
								sv.m_curTool.draw(sv.m_canvas);
								sv.invalidate();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						sv.m_curTool.setStartx(Float.parseFloat(startx));
						sv.m_curTool.setStarty(Float.parseFloat(starty));
						sv.m_curTool.setEndx(Float.parseFloat(endx));
						sv.m_curTool.setEndy(Float.parseFloat(endy));
					} else {
						// Other shape types are replayed as press, draw, push, release, draw,
						// using the start and end points.
						sv.setStrokeType(Integer.parseInt(paintingType));
						sv.m_curTool.touchDown(Float.parseFloat(startx),
								Float.parseFloat(starty));

						sv.m_curTool.draw(sv.m_canvas);

						sv.m_undoStack.push(sv.m_curTool);

						sv.m_curTool.touchUp(Float.parseFloat(endx),
								Float.parseFloat(endy));
						sv.m_curTool.draw(sv.m_canvas);

						sv.invalidate();
					}
				} else if ("2".equals(type)) {
					// Type 2: the item at this undo-stack index is dragged to the given point,
					// with floats truncated to int.
					int index = Integer.parseInt(dataAry[1]);
					float x = Float.parseFloat(dataAry[2]);
					float y = Float.parseFloat(dataAry[3]);
					sv.m_undoStack.otherDrag(index, (int) x, (int) y);

				} else if ("3".equals(type)) {
					// Type 3: same layout as type 2, but the coordinates are parsed as integers
					// and passed to dragPencil.
					int index = Integer.parseInt(dataAry[1]);
					int x = Integer.parseInt(dataAry[2]);
					int y = Integer.parseInt(dataAry[3]);
					sv.m_undoStack.dragPencil(index, x, y);
				} else if ("4".equals(type)) {
					// Type 4 removes the item at this undo-stack index.
					int index = Integer.parseInt(dataAry[1]);
					sv.m_undoStack.removeDraw(index);
				} else if ("6".equals(type)) {
					// Type 6: the pointer control is fetched once, from the view published at the
					// first such record, and reused after; the view is refreshed, then the pointer
					// is drawn at (x, y).
					int x = Integer.parseInt(dataAry[1]);
					int y = Integer.parseInt(dataAry[2]);
					// 如果为当前页刷新界面
					if (point == null) {
						point = UserInfoApplication.sv.getPointCtl();
					}
					UserInfoApplication.sv.refreshView();
					point.touchDown(x, y);
					point.draw(UserInfoApplication.sv.m_canvas);
					UserInfoApplication.sv.invalidate();

				}

				else if ("5".equals(type)) {
					// Type 5 sets the static text and style fields before the tool is selected,
					// then applies a release at the end point, sets the bounds, pushes and draws.
					String paintingType = dataAry[1];
					String paintingSize = dataAry[2];
					String paintingColor = dataAry[3];
					String startx = dataAry[4];
					String starty = dataAry[5];
					String endx = dataAry[6];
					String endy = dataAry[7];
					SketchpadView.TEXT = dataAry[8];
					SketchpadView.zitiSize = Integer.parseInt(dataAry[9]);
					SketchpadView.cuti = Integer.parseInt(dataAry[10]);
					SketchpadView.xieti = Integer.parseInt(dataAry[11]);
					SketchpadView.xiehuaxian = Integer.parseInt(dataAry[12]);
					SketchpadView.shanchuxian = Integer.parseInt(dataAry[13]);
					sv.setStrokeType(Integer.parseInt(paintingType));
					sv.m_curTool.touchUp(Float.parseFloat(endx),
							Float.parseFloat(endy));
					sv.m_curTool.setStartx(Float.parseFloat(startx));
					sv.m_curTool.setStarty(Float.parseFloat(starty));
					sv.m_curTool.setEndx(Float.parseFloat(endx));
					sv.m_curTool.setEndy(Float.parseFloat(endy));
					sv.m_undoStack.push(sv.m_curTool);
					sv.m_curTool.draw(sv.m_canvas);
				} else if ("7".equals(type)) {

					// Type 7 names an image file relative to dir. A failed open or decode leaves
					// foreBitmap null, so no image is set, though the bitmap size fields below are
					// still updated.
					String imgPath = dir + dataAry[1];
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(imgPath);
						if (fis != null) {
							foreBitmap = BitmapFactory.decodeStream(fis);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					// Target size: the published view's width, and the tab host's height minus the
					// page bar's height.
					int w = UserInfoApplication.sv.getWidth();
					int h = mTabHost.getHeight() - add_page_Ll.getHeight();

					SketchpadView.BITMAP_WIDTH = w;
					SketchpadView.BITMAP_HEIGHT = h;
					if (foreBitmap != null) {
						Bitmap bm = Bitmap.createScaledBitmap(foreBitmap,
								w, h, true);
						if (foreBitmap != null) {
							// 缩放后尺寸不变时返回的是同一个位图，不能回收
							if (foreBitmap != bm) {
								foreBitmap.recycle();
							}
							foreBitmap = null;
						}
						sv.setForeBitmap(bm);
					}
				}
				else if ("8".equals(type)) {
					// Type 8 passes a zero-based tab index to page().
					String page = dataAry[1];
					page(Integer.parseInt(page));
				} else if ("9".equals(type)) {
					// Type 9 switches the same way, then clears every stroke on the newly
					// published page.
					String page = dataAry[1];
					page(Integer.parseInt(page));
					UserInfoApplication.sv.clearAllStrokes();
				}
			}
		}
	};

	/**
	 * 回放线程
	 */
	private Runnable tPlay = new Runnable() {

		// Runs off the UI thread and sends every UI change through a handler, so no view is
		// touched from this thread.
		@Override
		public void run() {
			try {
				long time = -1;// 第一次循环从0毫秒起

				try {
					// The wait is interrupted only by onDestroy, in which case the thread ends
					// before reading anything.
					Thread.sleep(2000);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
					return;// 界面已关闭
				}

				loadHandler.sendMessage(Message.obtain());
				// Records are separated by "<split>", and each is "milliseconds<mid>body"; a piece
				// without "<mid>" is counted but not stored.
				String data = FileUtil.readFileStr(path);
				if (data != null && data.length() != 0) {
					String[] dataAry = data.split("<split>");
					for (int i = 0; i < dataAry.length; i++) {
						String[] strAry = dataAry[i].split("<mid>");
						if (strAry != null && strAry.length > 1) {
							String key = strAry[0];
							// Example: three records at 1500 are stored at 1500, 1501 and 1502.
							while (dataMap.containsKey(key)) {// 同一毫秒的记录依次后移1毫秒，不相覆盖
								key = String.valueOf(Long.parseLong(key) + 1);
							}
							dataMap.put(key, strAry[1]);
						}

						// maxTime comes from the last piece's own unshifted timestamp, so the file
						// must list records in time order for it to be the total length.
						if (i == dataAry.length - 1) {

							maxTime = Integer.parseInt(strAry[0]);
							updateDate.sendMessage(Message.obtain());

						}
					}
					fileCount = dataAry.length;

					// Each track is opened in its own try, so a missing or unreadable track is
					// logged and playback continues without it.
					mp1.reset();

					try {
						fis = new FileInputStream(new File(speechPath1));
						mp1.setDataSource(fis.getFD());
						mp1.prepare();
						mp1.start();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						fis2 = new FileInputStream(new File(speechPath2));
						mp2.setDataSource(fis2.getFD());
						mp2.prepare();
						mp2.start();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Each pass advances the clock one tick; the tick is a replay millisecond,
					// paced by sleeps rather than tied to the audio position.
					while (isPlay) {

						time++;

						// Every 1000 ticks the tick count is posted in msg.what to pbHandler: 0,
						// 1000, 2000 and so on.
						if (time % 1000 == 0) {

							Message msg = Message.obtain();
							msg.what = (int) time;
							pbHandler.sendMessage(msg);

						}
						try {
							// A 1 ms sleep follows every tick except multiples of 8: ticks 1 to 7
							// sleep and tick 8 does not, so each 8 ticks take about 7 sleeps.
							if (time % 8 != 0) {
								Thread.sleep(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Keys are looked up by the tick written in decimal, so shifted duplicates
						// from the loading step fire on successive ticks.
						String value = dataMap.get(String.valueOf(time));
						if (value != null) {
							getCount++;
							Message msg = Message.obtain();
							Bundle d = new Bundle();
							d.putString("value", value);
							msg.setData(d);
							playHandler.sendMessage(msg);

							System.out.println("----------getCount--------->"
									+ getCount);

						}

						// Playback ends once every piece has been dispatched, or earlier when
						// isPlay is cleared.
						if (getCount >= fileCount) {
							System.out.println("结束");
							return;
						}
					}
				} else {
					Message msg = Message.obtain();
					msg.what = 1;
					errorHandler.sendMessage(msg);
				}
			} catch (IOException e) {
				// A read failure reports through errorHandler with what 0, shown as a missing
				// file.
				e.printStackTrace();
				errorHandler.sendMessage(Message.obtain());
			}
		}
	};

	/**
	 * The bar maximum is set lazily to maxTime. Within the last second the bar is pinned full:
	 * with maxTime 4500, what 3000 leaves 1500 and shows 3000, while what 4000 leaves 500 and
	 * shows 4500.
	 */
	private Handler pbHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pb.getMax() != maxTime) {
				pb.setMax(maxTime);
			}

			if ((maxTime - msg.what) >= 1000) {
				begin_date.setText(DateUtil.getStringHMS(msg.what
						- TimeZone.getDefault().getRawOffset()));
				pb.setProgress(msg.what);
			} else {
				begin_date.setText(DateUtil.getStringHMS(msg.what
						- TimeZone.getDefault().getRawOffset()));
				pb.setProgress(maxTime);
			}
		}
	};

	/**
	 * Returns a reversed copy, so {1, 2, 3} becomes {3, 2, 1}.
	 */
	public byte[] invertedByte(byte[] byteAry) {
		byte[] newByte = new byte[byteAry.length];
		if (byteAry != null) {
			for (int i = 0; i < byteAry.length; i++) {
				newByte[byteAry.length - i - 1] = byteAry[i];
			}
			return newByte;
		}
		return newByte;
	}

	/**
	 * 接收UDP 消息
	 */
	Runnable udpReceiveFollow = new Runnable() {

		// Opens its own UDPSendHelper to the host in R.string.tcpIp on port 22222 and receives
		// while isRecording holds; each failure is logged and the loop continues.
		@Override
		public void run() {
			UDPSendHelper udpSend = new UDPSendHelper(
					getString(R.string.tcpIp), 22222);
			while (isRecording && udpSend != null) { // 这里也要判断是否有网络
				try {
					byte[] bdata = udpSend.UDPReceive();
					if (bdata != null) {
						// Packets whose first byte is -1 carry a position: bytes 20–27 and 28–35
						// are copied into 8-byte buffers, converted with bytesToInt from offset 0,
						// and posted to receiveFollowHandler.
						if (bdata[0] != -1) {
							// 序列化为一般消息接收
							Message msg = new Message();
							msg.what = 0;
						} else {
							// 序列化为定位消息接收
							byte[] bFollowX = new byte[8];
							byte[] bFollowY = new byte[8];
							System.arraycopy(bdata, 20, bFollowX, 0,
									bFollowX.length);
							System.arraycopy(bdata, 28, bFollowY, 0,
									bFollowY.length);
							int x = DataTypeChangeHelper.bytesToInt(bFollowX, 0);
							int y = DataTypeChangeHelper.bytesToInt(bFollowY, 0);
							Message msg = Message.obtain();
							Bundle data = new Bundle();
							data.putInt("x", x);
							data.putInt("y", y);
							msg.setData(data);
							receiveFollowHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Draws the pointer at the received point on the published view, only while isFollow is set
	 * and a view exists; the undo stack is refreshed first, then the pointer is drawn on top.
	 */
	private Handler receiveFollowHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			int x = data.getInt("x");
			int y = data.getInt("y");
			// 如果为当前页刷新界面
			if (UserInfoApplication.sv != null && isFollow) {
				ISketchpadDraw point = UserInfoApplication.sv.getPointCtl();
				UserInfoApplication.sv.m_undoStack.refresh(null);
				point.touchDown(x, y);
				point.draw(UserInfoApplication.sv.m_canvas);
				UserInfoApplication.sv.invalidate();

			}

		}
	};

}
