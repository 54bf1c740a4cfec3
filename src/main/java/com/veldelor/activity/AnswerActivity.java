/*
 * Runs a live answering session with one teacher. Ten SketchpadView pages sit in a TabHost, and
 * microphone audio is handed to an encoder thread while teacher audio is decoded and played.
 * Background threads receive the teacher's pencil strokes, follow-pointer positions and images,
 * and Handlers draw them on the UI thread. Events are appended to the recordingPath log as
 * "offset<mid>type[]fields<split>", where offset is milliseconds since beginTimeMS and type is one
 * of the string constants. Every background loop runs while isRecording is true, so endAnswer and
 * onDestroy stop them by clearing it; endAnswer leads to settleAccounts and setPrice for billing,
 * and outAnswer converts, optionally zips and posts the session before outAnswerHandler finishes
 * the activity.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AmrInputStream;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.speex.encode.Speex;
import com.galranex.speex.encode.SpeexDecodeThread;
import com.galranex.speex.encode.SpeexEncodeThread;
import com.veldelor.adapter.AnswerAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.CourseBean;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonDpToPxOrPxToDp;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.common.DateUtils;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.dialog.EvaluateDialog;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.service.SendAndReceiveChat;
import com.veldelor.service.SendAndReceiveChatPencil;
import com.veldelor.sketchpad.ISketchpadDraw;
import com.veldelor.sketchpad.SketchpadView;
import com.veldelor.sketchpad.contral.PlygonCtl;
import com.veldelor.udp.UDPSendHelper;
import com.veldelor.utils.BitmapUtil;
import com.veldelor.utils.DateUtil;
import com.veldelor.utils.FileUtil;
import com.veldelor.yiquatutor.R;
import com.veldelor.zip.ZipControl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields such as the paths, page, isAnswer and beginTimeMS are reassigned by onCreate, and
 * page is put back to 1 by onDestroy, so their values belong to the most recently created session.
 */
public class AnswerActivity extends Activity{
	private String TAG = "AnswerActivity";
	/**
	 * Per-user folder under external storage, ending in "/", set in onCreate. The recording log,
	 * speech files, received images and saved copies of sent images are all built as pathName plus
	 * a file name.
	 */
	public static String pathName;
	/**
	 * Text log of the session. FileUtil.writeFile appends each entry as elapsed milliseconds,
	 * "<mid>", a type constant and "[]"-separated fields, closed by "<split>". The value 99
	 * written by endAnswer marks the end.
	 */
	public static String recordingPath;
	public static String interimSpeechPath1;
	public static String interimSpeechPath2;
	public static String speechPath1;
	public static String speechPath2;
	/**
	 * Run flag for the timer, speech, follow, image, pencil and heartbeat loops. init sets it true
	 * before starting them, endAnswer and onDestroy set it false, and each loop sees the change
	 * when it next tests the condition.
	 */
	private boolean isRecording ;// 录音控制参数
	private static boolean plygon_Click = false;
	private static boolean save_Click = false;
	private boolean isKeep;
	/**
	 * Gates drawing of the follow pointer in receiveFollowHandler. It is reset to true on each
	 * onCreate because the static keeps the false left by the previous onDestroy.
	 */
	private static boolean isFollow = true;
	/**
	 * True while a session is live. Follow positions are logged and teacher pencil strokes drawn
	 * only while it is set; endAnswer clears it.
	 */
	public static boolean isAnswer = false;
	public static long beginTimeMS;
	/**
	 * One-based number of the visible page, used as the key into recordTool. The matching tab
	 * index and svs index is page - 1.
	 */
	public static int page = 1;//判断页数
	private static final int SELECT_PICTURE = 0;
	private static final int SELECT_CAMER = 1;
	/**
	 * Type codes written after "<mid>" in recordingPath entries. For example, a switch to the
	 * third tab 5000 ms in is written as "5000<mid>8[]2<split>", because page() logs the
	 * zero-based tab index.
	 */
	public static final String EMPTY = "9";

	// 画图工具相关
	public static final String ERASER = "4";
	public static final String SELECTDRAG = "2";
	public static final String SELECTDRAGPENCIL = "3";
	public static final String FOLLOW = "6";
	public static final String TEXT = "5";
	public static final String SPEECH = "1";
	public static final String PAINTING = "0";
	public static final String IMG = "7";
	public static final String PAGE = "8";
	public SketchpadView sv1;
	public SketchpadView sv2;
	public SketchpadView sv3;
	public SketchpadView sv4;
	public SketchpadView sv5;
	public SketchpadView sv6;
	public SketchpadView sv7;
	public SketchpadView sv8;
	public SketchpadView sv9;
	public SketchpadView sv10;
	/**
	 * Set by sendImng before its thread starts and cleared in that thread's finally block. While
	 * it is set, the camera button shows a toast instead of opening a picker.
	 */
	public static boolean isSendImg ;

	private LinearLayout add_page_Ll ;//多个标签
	private TextView page_1 ;		//		标签
	public TabHost mTabHost = null;	// 画板页签
	private List<View> views ;
	private ListView answerToolLv ;	// 工具选择控件
	private TextView answer_courseName ;//顶部标题
	private TextView answer_title_tv1 ;//	时间显示
	private TextView answer_title_tv2 ;//	时间显示
	private Bitmap foreBitmap;
	private List<TextView> pages = new ArrayList<TextView>();
	private Button endAnswerBtn ;	// 结束按钮
	private ImageButton addPage ;		//增加页签号
	//录音相关
	private AudioRecord audioRecord;	// 录音
	//播放相关
	public AudioTrack audioTrack;	// 播放
	private int recBufSize;
	private int playBufSize;
	/**
	 * 8000 Hz mono 16-bit PCM is used for both AudioRecord and AudioTrack, so a 160-sample read in
	 * sendSpeechThread is 20 ms of sound, or 320 bytes.
	 */
	private static final int frequency = 8000;
	private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	//语音传输相关
	public UDPSendHelper udpSend;
	private String myId;
	/**
	 * init overwrites this with the integer parsed from the intent's "teacherId" extra. Every
	 * command header built in this class is addressed to this id.
	 */
	private int teacherId = 57;
	private int width;
	private int height;
	/**
	 * second holds whole elapsed seconds and duration holds whole billed minutes; settleAccounts
	 * sets both. outAnswer later sends second as the session length.
	 */
	private int second;
	private int duration;
	private AnswerAdapter answerAdapter ;
	/**
	 * Maps page keys "1" to "10" to one flag per tool icon. changeTool leaves exactly one flag
	 * true for the current page, and AnswerAdapter is given this map to show the selected tool.
	 */
	private Map<String, List<Boolean>> recordTool = new HashMap<String, List<Boolean>>();
	//老师头像
	private ImageView tea_head_img ;
	/**
	 * Six tool icons. A row's position in answerToolLv is also the index toolOnItemOnclick maps to
	 * a stroke type and the flag index in recordTool.
	 */
	private int [] iTool = {R.drawable.tool_pencil,R.drawable.tool_rubber,R.drawable.tool_line,
		R.drawable.tool_rectangle,R.drawable.tool_circular,R.drawable.tool_triangle};
	
	/**
	 * Labels for pages two to ten, indexed by addPageNumber; the view ids in iAryPageNum (2 to 10)
	 * are the literal cases handled in answerPageOnClick.
	 */
	private String[] strAryPage = {"第二页","第三页","第四页","第五页","第六页","第七页","第八页","第九页","第十页"}; 
	private int[] iAryPageNum = {2,3,4,5,6,7,8,9,10};
	/**
	 * Count of added page labels, 0 to 9. Page 1 is always present, so the number of pages is
	 * addPageNumber + 1 and the last reachable tab index equals addPageNumber.
	 */
	private int addPageNumber ;
	/**
	 * Set by endAnswer so that onDestroy does not send the end command a second time.
	 */
	public boolean isOtherOut = false;
	private UDPSendHelper udpSend2;//跟随
	/**
	 * Files that are zipped for low scores or deleted when not kept: the recording log, both AMR
	 * files, and each image copy written by sendImng.
	 */
	private List<String> pathList = new ArrayList<String>();
	private List<CourseBean> subjectList = new ArrayList<CourseBean>();
	/**
	 * Stays "0" until createAnswerRecord gets errcode "1". outAnswer posts it as "aid".
	 */
	private String answerid = "0";
	private Speex speex ;
	//上传相关
	private BufferedOutputStream out;//zip
	private UserInfoApplication userInfo ;
	private CommonLoading loading;
	/**
	 * Charge for this session, computed by settleAccounts and rounded to two decimals. mHandler
	 * subtracts it from the locally stored balance after a successful deduction.
	 */
	private double priceCount;
	
	private String errMsg = "";
	private AudioManager mAudioManager;
	/**
	 * Order matters here. All five paths and files must exist before init, because init starts the
	 * threads that append to recordingPath and the PCM files. init must also run before
	 * createAnswerRecord, which sends myId, and before setOnclick, which attaches listeners to
	 * views that init looks up. getSubject starts loading prices first so that settleAccounts can
	 * find them later.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("AnswerActivity", "------------onCreate-----------");
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去除状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 加载画图界面
		setContentView(R.layout.answer_page);
		isFollow = true;
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		isSendImg = false;
		//避免锁屏
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The full wake lock keeps the screen on during a session. onResume acquires it and
		// onPause releases it, so the two calls must stay paired.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		
		speex = new Speex();
		speex.init();
		
		//获取信息
		getSubject();
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		// Static reference through which pencilHandler reaches svs; onDestroy clears it.
		UserInfoApplication.answerActivity = this;
		isAnswer = true;
		userInfo = (UserInfoApplication) getApplicationContext();
		pathName = Environment.getExternalStorageDirectory().getPath()+"/Atutor/"+userInfo.getUserPhone()+"/";
		File file = new File(pathName);
		if(!file.isDirectory()){
			file.mkdirs();
		}
		beginTimeMS = System.currentTimeMillis();
		// All five session files share the same begin-time stamp and phase name, so they can be
		// matched to one session. The log file ends in ".fyz".
		recordingPath = pathName+DateUtil.getStringDateTime2(beginTimeMS)+"_"+UserInfoApplication.answer_phasesname+".fyz";// 录制文件保存

		// Raw PCM intermediates. File 1 is given to SpeexEncodeThread along with the microphone
		// blocks, and file 2 to SpeexDecodeThread for teacher audio. outAnswer turns them into the
		// ".amr" files and then deletes them.
		interimSpeechPath1 = pathName+"speech_1_"+DateUtil.getStringDateTime2(beginTimeMS)+"_"+UserInfoApplication.answer_phasesname+".pcm";	// 中间文件保存路径
		interimSpeechPath2 = pathName+"speech_2_"+DateUtil.getStringDateTime2(beginTimeMS)+"_"+UserInfoApplication.answer_phasesname+".pcm";	
		speechPath1 = pathName+"speech_1_"+DateUtil.getStringDateTime2(beginTimeMS)+"_"+UserInfoApplication.answer_phasesname+".amr";			// 语音保存路径
		speechPath2 = pathName+"speech_2_"+DateUtil.getStringDateTime2(beginTimeMS)+"_"+UserInfoApplication.answer_phasesname+".amr";
		
		// Only the log and the final AMR files are queued for zip or deletion; outAnswer removes
		// the PCM files separately.
		pathList.add(recordingPath);
		pathList.add(speechPath1);
		pathList.add(speechPath2);
		// Each file is created empty up front so that later writes append to an existing file.
		createFile(recordingPath);
		createFile(interimSpeechPath1);
		createFile(interimSpeechPath2);
		createFile(speechPath1);
		createFile(speechPath2);
		
		init();//初始化控件
		createAnswerRecord();
		setOnclick();
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        Log.i("AnswerActivity", "------------onResume-----------");
        wakeLock.acquire();
	}
	
	/**
	 * 新增答疑记录
	 * */
	public void createAnswerRecord(){
		// Registers the session with the server on a background thread, posting the teacher,
		// student, course and phase ids. On errcode "1" it keeps answerid and tells the teacher
		// through command 34. Any other reply leaves answerid at "0" and nothing is sent.
		new Thread(){
			public void run() {
				List<NameValuePair> parame = new ArrayList<NameValuePair>();
				parame.add(new BasicNameValuePair("tid", String.valueOf(teacherId)));
				parame.add(new BasicNameValuePair("sid", myId));
				parame.add(new BasicNameValuePair("courseId", UserInfoApplication.answer_courseId));
				parame.add(new BasicNameValuePair("coursePhaseId", UserInfoApplication.answer_phasesId));
				String result = CommanHttpPostOrGet
						.doPost(getResources().getString(R.string.prefix)
								+ "answer/upLoadScreenRecording", parame);
				Map<String, String> map = CommomJson.jsonToMap(result);
				if (map.get("errcode") != null
						&& map.get("errcode").equals("1")) {
					answerid = map.get("answerid");
					//发送成功发送答疑ID给老师
					byte[] byt = CommandHeader.GetMessageString(
							(byte) 34,
							userInfo.getsUserId(),
							teacherId, "");
					// The eight bytes from longToByteArray are written into header bytes 20 to 27
					// in reverse order, so byte 20 receives banswerid[7]. A non-numeric answerid
					// throws here and ends the thread before anything is sent.
					byte[] banswerid = DataTypeChangeHelper.longToByteArray(Integer.parseInt(answerid));
					byt[20] = banswerid[7];
					byt[21] = banswerid[6];
					byt[22] = banswerid[5];
					byt[23] = banswerid[4];
					byt[24] = banswerid[3];
					byt[25] = banswerid[2];
					byt[26] = banswerid[1];
					byt[27] = banswerid[0];
					// sendChat is the application-wide connection; if it does not exist, the
					// notice is dropped.
					if(UserInfoApplication.sendChat != null){
						UserInfoApplication.sendChat.sendDataWrap(byt);
					}
				}
			};
		}.start();
	}
	
	
	@Override
	protected void onPause() {
        super.onPause();
        Log.i("AnswerActivity", "------------onPause-----------");
        wakeLock.release();
	}
	
	/**
	 * 创建文件
	 * */
	public void createFile(String path ){
		// Does nothing when the file already exists. A creation failure is only printed.
		File file = new File(path);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
	}
	
	/**
	 * 初始化控件
	 * */
	public void init(){
		// recordTool must be filled before AnswerAdapter is built from it below, and teacherId
		// must be parsed before any thread uses it. parseInt throws if the extra is missing or is
		// not a number.
		this.initToolState();
		teacherId = Integer.parseInt(this.getIntent().getStringExtra("teacherId"));
		UserInfoApplication.answerTeaId = teacherId  ;
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		sv1 = (SketchpadView) findViewById(R.id.tab_page_1);
		sv2 = (SketchpadView) findViewById(R.id.tab_page_2);
		sv3 = (SketchpadView) findViewById(R.id.tab_page_3);
		sv4 = (SketchpadView) findViewById(R.id.tab_page_4);
		sv5 = (SketchpadView) findViewById(R.id.tab_page_5);
		sv6 = (SketchpadView) findViewById(R.id.tab_page_6);
		sv7 = (SketchpadView) findViewById(R.id.tab_page_7);
		sv8 = (SketchpadView) findViewById(R.id.tab_page_8);
		sv9 = (SketchpadView) findViewById(R.id.tab_page_9);
		sv10 = (SketchpadView) findViewById(R.id.tab_page_10);
		
		// svs keeps the pages in tab order, so svs.get(i) is tab i and page i + 1. The image and
		// pencil handlers index it with the page byte taken from the packet.
		svs.add(sv1);
		svs.add(sv2);
		svs.add(sv3);
		svs.add(sv4);
		svs.add(sv5);
		svs.add(sv6);
		svs.add(sv7);
		svs.add(sv8);
		svs.add(sv9);
		svs.add(sv10);
		
		// All ten tabs are added at once and share the tag "tab1". The code switches them by index
		// with setCurrentTab, and pages two to ten can only be reached through the labels that
		// addPage makes visible.
		TabHost.TabSpec tab1 = mTabHost.newTabSpec("tab1");
		tab1.setContent(R.id.tab_page_1);
		tab1.setIndicator("Tab1");
		mTabHost.addTab(tab1);
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab_page_2).setIndicator("Tab1"));
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab_page_3).setIndicator("Tab1"));
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab_page_4).setIndicator("Tab1"));
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab_page_5).setIndicator("Tab1"));
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab_page_6).setIndicator("Tab1"));
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab_page_7).setIndicator("Tab1"));
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab_page_8).setIndicator("Tab1"));
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab_page_9).setIndicator("Tab1"));
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab_page_10).setIndicator("Tab1"));
		
		views = new ArrayList<View>();
		answerToolLv = (ListView) findViewById(R.id.answer_tool_lv);
		answer_title_tv1 = (TextView) findViewById(R.id.answer_title_tv1);
		answer_courseName = (TextView) findViewById(R.id.answer_back_btn);
		answer_title_tv2 = (TextView) findViewById(R.id.answer_title_tv2);
		add_page_Ll = (LinearLayout) findViewById(R.id.add_page_Ll);
		page_1 = (TextView) findViewById(R.id.page_1);
		endAnswerBtn = (Button) findViewById(R.id.answer_right_btn);
		pages.add(page_1);
		
		addPage = (ImageButton) findViewById(R.id.answer_page_add_page);
		answer_camera = (ImageButton) findViewById(R.id.answer_camera);
		answerPageTab = (LinearLayout) findViewById(R.id.answer_page_tab);
		if (UserInfoApplication.answerTeaHeadImg != null) {
			try {
				tea_head_img = (ImageView) findViewById(R.id.tea_head_img);
				tea_head_img.setBackgroundResource(0);
				tea_head_img.setImageBitmap(UserInfoApplication.answerTeaHeadImg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		answerAdapter = new AnswerAdapter(this, iTool,recordTool);
		answerToolLv.setAdapter(answerAdapter);
		myId=userInfo.getsUserId();
		// 语音传输相关变量
		isRecording = true;
		// getMinBufferSize gives the smallest buffer each class accepts for 8000 Hz mono 16-bit
		// audio. Both objects are created once here and released in onDestroy.
		recBufSize = AudioRecord.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		playBufSize = AudioTrack.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		// -----------------------------------------
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
				channelConfiguration, audioEncoding, recBufSize);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
				channelConfiguration, audioEncoding, playBufSize,
				AudioTrack.MODE_STREAM);
		
		answer_courseName.setText("答题年级科目 : "+UserInfoApplication.answer_phasesname);
		// UserInfoApplication.sv tracks the visible page; tool picks and page() refresh it.
		SketchpadView sv = (SketchpadView) mTabHost.getCurrentView();
		UserInfoApplication.sv = sv;
		
		
		// Five threads start here. tReceiveSpeech is started later by sendSpeechThread once
		// udpSend exists, and tPencilHeart by receivePencilMsgThread once the pencil connection is
		// made.
		tSendSpeech = new Thread(sendSpeechThread);
		tTimerSpeech = new Thread(runnable);
		tReceiveFollow = new Thread(udpReceiveFollow);
		tReceiveImg = new Thread(tcpReceiveImg);
		tPencilMsgThread = new Thread(receivePencilMsgThread);
		//语音相关线程
		tReceiveFollow.start();
		tTimerSpeech.start();
		tSendSpeech.start();
		tReceiveImg.start();
		tPencilMsgThread.start();
		
		UserInfoApplication.sv.invalidate();
	}

	/**
	 * The page 1, add, end and camera buttons all share answerPageOnClick, which dispatches on the
	 * view id.
	 */
	public void setOnclick(){
		//选择工具
		answerToolLv.setOnItemClickListener(toolOnItemOnclick);
		//增加页签
		addPage.setOnClickListener(answerPageOnClick);
		//第一页签
		page_1.setOnClickListener(answerPageOnClick);
		//结束答疑
		endAnswerBtn.setOnClickListener(answerPageOnClick);
		answer_camera.setOnClickListener(answerPageOnClick);
	}
	/**
	 * 选择相机
	 * */
	private ImageButton answer_camera;
	private String camerImgPath = "";
	private LinearLayout answerPageTab ;	//页签栏
	/**
	 * 选择工具的点击方法（数字为画笔类型）
	 * */
	private AdapterView.OnItemClickListener toolOnItemOnclick = new AdapterView.OnItemClickListener(){
		// Maps list position to a SketchpadView stroke code: 0→12, 1→2, 2→6, 3→9, 4→7, 5→15,
		// matching the iTool order. changeTool runs first so the highlighted icon follows the
		// current page's flags.
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			SketchpadView sv = (SketchpadView) mTabHost.getCurrentView();
			UserInfoApplication.sv = sv;
			switch (arg2) {
			case 0:
				changeTool(0);
				sv.setStrokeType(12);
				break;
			case 1:
				changeTool(1);
				sv.setStrokeType(2);
				break;
			case 2:
				changeTool(2);
				sv.setStrokeType(6);
				break;
			case 3:
				changeTool(3);
				sv.setStrokeType(9);
				break;
			case 4:
				changeTool(4);
				sv.setStrokeType(7);
				break;
			case 5:
				changeTool(5);
				sv.setStrokeType(15);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 1-10页签点击事件
	 * */
	private View.OnClickListener answerPageOnClick = new View.OnClickListener(){
		// Labels added by addPage use ids 2 to 10. Tapping the third label (id 3) while on page 1
		// runs setCurrentTab(2), sendPageNum(2) and page(2), which sets page to 3 and logs the
		// switch. sendPageNum is skipped when the tapped page is already current.
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.answer_page_add_page:
				// strAryPage has nine labels, so once addPageNumber reaches 9 all ten pages exist
				// and the add button only shows the limit toast.
				if(addPageNumber == strAryPage.length){
					Toast.makeText(AnswerActivity.this, "最多10个标签", Toast.LENGTH_SHORT).show();
					return;
				}
				addPage();
				break;
			case R.id.page_1:
				mTabHost.setCurrentTab(0);
				if(page != 1){
					sendPageNum(0);
				}
				page(0);
				break;
			case 2:
				mTabHost.setCurrentTab(1);
				if(page != 2){
					sendPageNum(1);
				}
				page(1);
				break;
			case 3:
				mTabHost.setCurrentTab(2);
				if(page != 3){
					sendPageNum(2);
				}
				page(2);
				break;
			case 4:
				mTabHost.setCurrentTab(3);
				if(page != 4){
					sendPageNum(3);
				}
				page(3);
				break;
			case 5:
				mTabHost.setCurrentTab(4);
				if(page != 5){
					sendPageNum(4);
				}
				page(4);
				break;
			case 6:
				mTabHost.setCurrentTab(5);
				if(page != 6){
					sendPageNum(5);
				}
				page(5);
				break;
			case 7:
				mTabHost.setCurrentTab(6);
				if(page != 7){
					sendPageNum(6);
				}
				page(6);
				break;
			case 8:
				mTabHost.setCurrentTab(7);
				if(page != 8){
					sendPageNum(7);
				}
				page(7);
				break;
			case 9:
				mTabHost.setCurrentTab(8);
				if(page != 9){
					sendPageNum(8);
				}
				page(8);
				break;
			case 10:
				mTabHost.setCurrentTab(9);
				if(page != 10){
					sendPageNum(9);
				}
				page(9);
				break;
			case R.id.answer_right_btn:
				// Ending is confirmed first: "确定" runs endAnswer and "取消" does nothing.
				new AlertDialog.Builder(AnswerActivity.this)
				.setTitle("确认退出吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(
					"确定",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							endAnswer();
						}
					})
					.setNegativeButton(
							"取消",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									
								}
							}).show();
				break;
			case R.id.answer_camera:
				// Only one image is sent at a time. The gallery returns with SELECT_PICTURE and
				// the camera with SELECT_CAMER; onActivityResult handles both.
				if(!isSendImg){
					// 选择相册还是相机
					final CharSequence[] items = { "相册", "相机" };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AnswerActivity.this);
					builder.setTitle("选择图片来源");
					builder.setCancelable(true);
					builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									if (item == 0) {
										// 相册
										Intent i = new Intent(AnswerActivity.this,ImgMainActivity.class);
										startActivityForResult(i, SELECT_PICTURE);
									} else {
										// 照相
										camerImgPath = pathName+System.currentTimeMillis()+".jpg";
										Intent cint = new Intent(AnswerActivity.this,CameraActivity.class);
										startActivityForResult(cint, SELECT_CAMER);
									}
								}
					}).create().show();
				}else{
					Toast.makeText(AnswerActivity.this, "上一个图片还没发送完", 0).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Reports setPrice results. A what of -1 shows a connection failure, -2 shows the charge and
	 * lowers the stored balance by priceCount, and any other what shows the server's errMsg.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case -1:
					Toast.makeText(AnswerActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
					break;
				case -2:
					Toast.makeText(AnswerActivity.this, "本次答疑共消费"+priceCount+"e币", Toast.LENGTH_SHORT).show();
					userInfo.setUserSurplusTime(String.valueOf((Double.valueOf(userInfo.getUserSurplusTime()) - priceCount)));
					break;
				default:
					Toast.makeText(AnswerActivity.this, errMsg, Toast.LENGTH_SHORT).show();
					break;
			
			}
		}
	};
	
	/**
	 * 退出的时候
	 * */
	private Handler outAnswerHandler = new Handler(){
		// Whatever the upload result, the saved "priceCount" preference is emptied and the
		// activity finishes.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				break;
			default:
				break;
			}
			SharedPreferencesUtil.setValue(AnswerActivity.this, "priceCount", "");
			AnswerActivity.this.finish();
		}
	};
	
	/**
	 * super.onKeyDown is never called, so this method decides alone. The volume keys change the
	 * STREAM_MUSIC volume that audioTrack plays on and show the system volume UI. Back returns
	 * false and every other key returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("onKeyDown",String.valueOf(keyCode));
		boolean ifOtherDown = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ifOtherDown = false ;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:// 减小音量
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:// 增大音量
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		}
		
		return ifOtherDown;
	}
	
	/**
	 * Builds ten lists of six false flags keyed "1" to "10", one per page, so changeTool finds a
	 * list for any page from 1 to 10.
	 */
	@SuppressLint("NewApi")
	public void initToolState(){
		for (int i = 0; i < 10; i++) {
			List<Boolean> list = new ArrayList<Boolean>();
			for (int j = 0; j < this.iTool.length; j++) {
				list.add(false);
			}
			this.recordTool.put(String.valueOf(i+1), list);
		}
	}
	/**
	 * 改变工具状态
	 * */
	@SuppressLint("NewApi")
	public void changeTool(int index){
		// Clears every flag for the current page, then sets the chosen one. page must be 1 to 10
		// or get returns null.
		for (int i = 0; i < this.recordTool.get(String.valueOf(page)).size(); i++) {
			this.recordTool.get(String.valueOf(page)).set(i, false);
		}
		this.recordTool.get(String.valueOf(page)).set(index, true);
		answerAdapter.notifyDataSetChanged();
	}
	/**
	 * 切换页
	 * */
	public void page(int p){
		// p is a zero-based tab index, and missing tabs up to p are added first. addPage itself
		// calls page(), so page(3) from a single page adds three labels, each switching and
		// logging. The final check then finds page already 4 and logs nothing more.
		while(p > addPageNumber){
			addPage();
		}
		if(page != p+1){
			page = p+1;
			mTabHost.setCurrentTab(p);
			
			long timeMS = System.currentTimeMillis();
			// The log stores the zero-based index, so a switch to page 2 after 5000 ms writes
			// "5000<mid>8[]1<split>".
			String data = new StringBuilder().append(timeMS - beginTimeMS).append("<mid>").append(PAGE).append("[]").append(p).append("<split>").toString();
			FileUtil.writeFile(recordingPath, data);
			
			selectPage(p);
			SketchpadView sv = (SketchpadView) mTabHost.getCurrentView();
			UserInfoApplication.sv = sv;
		}
	}
	/**
	 * 结束答疑
	 * */
	public void endAnswer(){
		// Stops all loops and marks the session over before asking whether to keep the recording;
		// the "99" entry closes the log. The dialog cannot be cancelled, and both buttons lead to
		// settleAccounts, differing only in isKeep.
		isOtherOut = true;
		isRecording = false;
		isAnswer = false;
		long timeMS = System.currentTimeMillis();
		String data = new StringBuilder().append(timeMS - beginTimeMS).append("<mid>").append(99).append("<split>").toString();
		FileUtil.writeFile(recordingPath, data);
		new AlertDialog.Builder(AnswerActivity.this)
		.setTitle("是否保存答疑记录?").setIcon(android.R.drawable.ic_dialog_info).setCancelable(false)
		.setPositiveButton("保存",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				isKeep = true;
				settleAccounts();
			}
		}).setNegativeButton("不保存",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				isKeep =false;
				settleAccounts();
			}
		}).show();
	}
	/**
	 * 结账
	 * */
	public void settleAccounts(){
		// Billing rounds up to whole minutes with a minimum of 1. 125 s gives 2 + 1 = 3, 120 s
		// gives 2, 30 s gives 0 + 1 = 1, and 0 s gives 0, which is raised to 1. duration reads the
		// clock again, so it is measured slightly later than second.
		second = (int) ((System.currentTimeMillis() - beginTimeMS)/1000) ;
		
		if(second % 60 == 0){
			duration = (int) ((System.currentTimeMillis() - beginTimeMS)/1000/60) ;
		}else{
			duration =((int) ((System.currentTimeMillis() - beginTimeMS)/1000/60)) + 1;
		}
		System.out.println(duration+"********duration****总时间******");
		if(duration ==0){
			duration = 1;
		}
		System.out.println(duration+"********duration****总时间******");
		// The unit price comes from the first course phase whose name equals the session's phase
		// name. With no match, or with subjectList still empty, the price stays 1.
		double price = 1D;
		for(int i = 0;i<subjectList.size();i++){
			if(UserInfoApplication.answer_phasesname.equals(subjectList.get(i).getCourseChildName())){
				price = Double.valueOf(subjectList.get(i).getCourseChildPrice());
				break;
			}
		}
		System.out.println(price+"********price****单价******");
		// Passing through Double.toString into BigDecimal keeps the decimal text. For example,
		// price 2.5 and 3 minutes multiply to 7.5, which rounds HALF_UP to 7.50, so priceCount is
		// 7.5.
		BigDecimal b1 = new BigDecimal(Double.toString(price));
		BigDecimal b2 = new BigDecimal(Double.toString(duration));
		priceCount = new BigDecimal(b1.multiply(b2).doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		System.out.println(priceCount+"********price****总价******");
		setPrice(priceCount);
	}
	
	/**
	 * Loads all courses on a background thread and flattens each course's "phases" array into
	 * subjectList as name and price pairs, using "1" when the price is empty. A "{}" reply is
	 * treated as failure and leaves the list empty. A JSON error stops parsing but keeps the beans
	 * added before it.
	 */
	private void getSubject() {
		new Thread() {
			public void run() {
				String url = AnswerActivity.this.getString(R.string.prefix);
				String result = CommanHttpPostOrGet.doGet(url
						+ "course/courseAll");// 总的获取课程
				if (!"{}".equals(result)) {
					try {
						JSONArray array = new JSONArray(result);
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = new JSONObject(array.get(i)
									.toString());
							JSONArray childArray = new JSONArray(object.get(
									"phases").toString());
							for (int j = 0; j < childArray.length(); j++) {
								JSONObject childObject = new JSONObject(
										childArray.get(j).toString());
								CourseBean bean = new CourseBean();
								bean.setCourseChildName(childObject.get("name")
										.toString());
								if (childObject.get("price").toString()
										.equals("")) {
									bean.setCourseChildPrice("1");
								} else {
									bean.setCourseChildPrice(childObject.get(
											"price").toString());
								}
								subjectList.add(bean);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}
	
    /** 
     * 字符串的日期格式的计算 
     */  
    public int daysBetween(String smdate,String bdate) {  
         // Returns whole days from smdate to bdate, rounded down by integer division. It returns
         // -1 when bdate is not later, and 0 if either string fails to parse. For example, bdate
         // 36 hours after smdate gives 1, and 5 hours after gives 0.
         int between_days = 0;
        try{  
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
            Calendar cal = Calendar.getInstance();  
            cal.setTime(sdf.parse(smdate));  
            long time1 = cal.getTimeInMillis();               
            cal.setTime(sdf.parse(bdate));  
            long time2 = cal.getTimeInMillis();       
            long between_days2=(time2-time1)/(1000*3600*24);  
            if(time2>time1){
            	between_days = Integer.parseInt(String.valueOf(between_days2));           
            	}else{
            		between_days = -1;
            	}
        }catch(Exception e){  
            e.printStackTrace();  
        }  
		return between_days;  
    }
	
	/**
	 * Sends the end command to the teacher and shows EvaluateDialog at once, then settles the
	 * balance on a background thread. The new balance is the stored balance minus priceCount,
	 * rounded to two places, and is posted as "money"; a balance of 20.00 and a charge of 7.5 post
	 * 12.5.
	 */
	private void setPrice(final double priceCount){
		endAnswerThread();
		EvaluateDialog dialog = new EvaluateDialog(AnswerActivity.this);
		dialog.show();
		new Thread(){
			public void run() {
				BigDecimal b1 = new BigDecimal(userInfo.getUserSurplusTime());
				BigDecimal b2 = new BigDecimal(Double.toString(priceCount));
				BigDecimal bg = new BigDecimal(b1.subtract(b2).doubleValue());
				double f1 = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				String ebNun = String.valueOf(f1);
				System.out.println(ebNun+"-------ebNun--------剩余钱数--------");
				List<NameValuePair> parame = new ArrayList<NameValuePair>();
				parame.add(new BasicNameValuePair("uid", userInfo.getsUserId()));
				parame.add(new BasicNameValuePair("money", ebNun));
				
				//判断是否是包月的
				String packageMonthEndDate = null;
				// Course ids 1, 2 and 3 each have their own monthly package end date. Any other
				// course has none, so it is always charged.
				if("1".equals(UserInfoApplication.answer_courseId)){
					packageMonthEndDate = userInfo.getPackageMonthEndDate();
				}else if("2".equals(UserInfoApplication.answer_courseId)){
					packageMonthEndDate = userInfo.getJuniorPackageMonthEndDate();
				}else if("3".equals(UserInfoApplication.answer_courseId)){
					packageMonthEndDate = userInfo.getSeniorPackageMonthEndDate();
				}
				boolean isUpdateMoney = true;
				// A present end date (not blank and not the text "null") that lies later than the
				// current time by daysBetween skips the balance update. An end date already past
				// is still charged.
				if (packageMonthEndDate!= null&& packageMonthEndDate.trim().length()>0&& !packageMonthEndDate.equals("null")) {
					String nowDate = DateUtils.getStringFormatDateTime();
					if (daysBetween(nowDate, packageMonthEndDate) >= 0) {
						isUpdateMoney = false;
					} else {
						isUpdateMoney = true;
					}
				}
				
				String resultssss = "";
				// When no update is made, resultssss stays empty, which is not "{}". The
				// consumption record below is therefore still posted, but no message goes to
				// mHandler.
				if (isUpdateMoney) {
					resultssss = CommanHttpPostOrGet
							.doPost(getResources().getString(R.string.prefix)
									+ "user/updateMoney", parame);
				}
				// doPost returning "{}" is treated as a failed connection: mHandler gets -1 and no
				// consumption record is saved.
				if ("{}".equals(resultssss)) {
					Message msg = new Message();
					msg.what = -1;
					mHandler.sendMessage(msg);
				}else{
					
					//保存消费记录
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// The consumption record holds the phone number, the amount spent, the current
					// time and a fixed item name.
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();

					parameters.add(new BasicNameValuePair("tel", userInfo
							.getUserPhone()));
					parameters.add(new BasicNameValuePair("spend",String.valueOf(priceCount)));
					parameters.add(new BasicNameValuePair("consumeDate", sdf
							.format(new Date())));

					parameters.add(new BasicNameValuePair("consumeItem",
							"在线答疑消费"));

					CommanHttpPostOrGet.doPost(getResources().getString(
							R.string.prefix)
							+ "consumeKeep/addConsumeKeep", parameters);
					
					// errcode 1 becomes what -2, which shows the charge and lowers the local
					// balance. Any other code leaves what at 0, so mHandler shows errMsg.
					if (isUpdateMoney) {
						Map<String, String> map = CommomJson
								.jsonToMap(resultssss);
						errMsg = map.get("errmsg").toString();
						int errcode = Integer.valueOf(map.get("errcode")
								.toString());
						Message msg = new Message();
						switch (errcode) {
						case 1:// 扣费成功
							msg.what = -2;
							mHandler.sendMessage(msg);
							break;
						default:
							mHandler.sendMessage(msg);
							break;
						}
					}
				}
			};
		}.start();
	}
	
	
	/**
	 * pcm转amr
	 * */
	public void pcm2amr(String interimSpeechPath,String speechPath ){
		// Encodes a PCM file into AMR with the platform's AmrInputStream, which takes 8000 Hz
		// 16-bit mono, the same format recorded here. The output is opened in append mode before
		// the "#!AMR\n" header is written; the target was created empty in onCreate, so the header
		// normally starts the file.
		try {
			InputStream inStream = new FileInputStream(interimSpeechPath);//读入pcm文件流
			AmrInputStream aStream = new AmrInputStream(inStream);//编码
			File file = new File(speechPath);
			OutputStream out;
			out = new FileOutputStream(file, true);
			byte[] x = new byte[1024];
			out.write('#');
			out.write('!');
			out.write('A');
			out.write('M');
			out.write('R');
			out.write('\n');
			// read returns 0 while the encoder has not yet produced a frame, so only a negative
			// value ends the loop.
			while (true) {
				int len = aStream.read(x);
				if(len < 0){//0只是编码器还没有输出
					break;
				}
				out.write(x, 0, len);
			}
			out.close();
			aStream.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows a loading message chosen from isKeep and score, reusing the loader on later calls,
	 * then prepares the files and posts the session on a background thread. Kept or low-score
	 * (below 3) sessions get their PCM converted to AMR, and the PCM files are deleted in every
	 * case. A score below 3 also zips the pathList files and adds them base64-encoded. The result
	 * goes to outAnswerHandler, which finishes the activity.
	 */
	public void outAnswer(final float score , final String evaluateContent ){
		if(loading == null){
			loading = new CommonLoading();
			if(isKeep){
				loading.createLoading(this,"整理录屏中");
			}else if(score < 3){
				loading.createLoading(this,"评分过低 ,答疑记录上传至服务器中");
			}else{
				loading.createLoading(this,"提交评论中");
			}
		}else{
			loading.show();
		}
		new Thread(){
			public void run() {
				Message msg = Message.obtain();
				// The static paths are null only if onCreate never set them; in that case nothing
				// is posted and what is -1.
				if(recordingPath != null && speechPath1 != null && speechPath2!= null){
					if(isKeep || score < 3){//评分过低保存录屏到服务器
						pcm2amr(interimSpeechPath1,speechPath1);
						pcm2amr(interimSpeechPath2,speechPath2);
						File file = new File(interimSpeechPath1);
						file.delete();// 删除*.pcm
						File file2 = new File(interimSpeechPath2);
						file2.delete();// 删除*.pcm
					}else{
						File file = new File(interimSpeechPath1);
						file.delete();// 删除
						File file2 = new File(interimSpeechPath2);
						file2.delete();// 删除
					}
					String[] paths = new String[pathList.size()];
					for(int i = 0;i < paths.length ; i++){
						paths[i] = pathList.get(i);
					}
					try {
						List<NameValuePair> parameters = new ArrayList<NameValuePair>();
						// The zip is built before the !isKeep deletion below, so a low-score
						// session that was not kept still uploads its files before they are
						// removed locally.
						if(score < 3){
							/**创建zip包，上传*/
							String zipPath = pathName+DateUtil.getStringDateTime2(beginTimeMS)+"_"+UserInfoApplication.answer_phasesname+".zip";
							
							File [] files = new File[pathList.size()];
							for(int i = 0;i < paths.length ; i++){
								files[i] = new File(pathList.get(i));
							}
							// The zip's file name reuses the begin stamp and phase name, and the
							// same text without ".zip" is posted as zipName.
							out = ZipControl.writeByApacheZipOutputStream(paths, zipPath,"");
							if(out != null){
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// If reading the zip returns null, the base64 field is left out and
							// the post goes ahead without it.
							byte[] zipByte = FileUtil.getByte(zipPath);
							if(zipByte != null){
								String base64 = Base64.encodeToString(zipByte, Base64.DEFAULT);
								parameters.add(new BasicNameValuePair("base64", base64));
							}
						}
						//删除录制文件
						if(!isKeep){
							for(int i = 0;i < paths.length ; i++){
								try {
									File f = new File(paths[i]);
									f.delete();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						//提交答疑信息
						parameters.add(new BasicNameValuePair("duration",
								String.valueOf(second <= 0 ? 1 : second )));

						// The duration field just above is second from settleAccounts, raised to 1
						// when it is 0 or less. The begin and end times are formatted by
						// DateUtil.getStringDateTime.
						parameters.add(new BasicNameValuePair("beginDate", DateUtil
								.getStringDateTime(beginTimeMS)));// 开始时间
						parameters.add(new BasicNameValuePair("endDate", DateUtil
								.getStringDateTime(System.currentTimeMillis())));// 结束时间
						parameters.add(new BasicNameValuePair("aid", answerid));
						parameters.add(new BasicNameValuePair("evaluateContent", evaluateContent));
						parameters.add(new BasicNameValuePair("score", String.valueOf(score)));
						parameters.add(new BasicNameValuePair("zipName", DateUtil.getStringDateTime2(beginTimeMS)+"_"+UserInfoApplication.answer_phasesname));
						String result = CommanHttpPostOrGet.doPost(getResources().getString(
								R.string.prefix)
								+ "answer/studentSubmintAnswerInfo", parameters);
						// errcode "1" gives what 1. Anything else, including an exception anywhere
						// in the block, gives -1.
						Map<String, String> map = CommomJson.jsonToMap(result);
						if(map.get("errcode")!=null && map.get("errcode").equals("1")){
							msg.what = 1;
						}else{
							msg.what = -1;
						}
					} catch (Exception e){
						e.printStackTrace();
						msg.what = -1;
					}
				}else{
					msg.what = -1;
				}
				outAnswerHandler.sendMessage(msg);
			};
		}.start();
	}
	
	
	/**
	 * 屏幕旋转时变化
	 * */
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("AnswerActivity", "------------onConfigurationChanged-----------");
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 告诉老师当前是哪一页
	 * */
	public void sendPageNum(final int page){
		// Tells the teacher the zero-based page index. The message is a command 5 header with
		// sub-type 24 at bytes 28 and 29, followed by the index's eight bytes reversed by
		// invertedByte at bytes 30 to 37. It is called with tab indices, so page 2 on screen is
		// sent as 1.
		new Thread(){
			public void run() {
				System.out.println("---------------page---------------"+page);
				byte[] byt = CommandHeader.GetMessageString(
						(byte) 5,
						myId,
						teacherId,"");
				byte[] startxAry = DataTypeChangeHelper.longToByteArray(page);
				startxAry= invertedByte(startxAry);
				System.arraycopy(startxAry, 0, byt, 30, startxAry.length);
				byt[28] = 24;
				byt[29] = 0;
				if(UserInfoApplication.sendChat != null){
					UserInfoApplication.sendChat.sendDataWrap(byt);
				}
			};
		}.start();
	}
	
	/**
	 * Command 0x31 to the teacher marks the end of the session. setPrice sends it, and so does
	 * onDestroy when endAnswer did not run.
	 */
	public void endAnswerThread(){
		new Thread(){
			public void run() {
				byte[] byt = CommandHeader.GetMessageString((byte)0x31, userInfo.getsUserId(), teacherId, "");
				if(UserInfoApplication.sendChat != null){
					UserInfoApplication.sendChat.sendDataWrap(byt);
				}
			};
		}.start();
	}
	
	/**
	 * Clock for the title bar. ss counts seconds and mm starts at 1, so the first minute shows as
	 * "01"; hh is carried when mm passes 59.
	 */
	private int hh = 0;
	private int mm = 1;
	private int ss = 0;
	/**
	 * 计时器
	 * */
	private Runnable runnable = new Runnable() {
		// Ticks once per second. Until the TabHost has been laid out its size reads 0, so width
		// and height are retried on each tick. Once both are known, a single command 5 with
		// sub-type 20 sends width at bytes 30 to 37 and height at 38 to 45, both reversed by
		// invertedByte. height excludes the page label bar.
		@SuppressWarnings("static-access")
		boolean isCanvasSize = true;
		@Override
		public void run() {
			while(isRecording){
				try {
					java.lang.Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (width == 0) {// 获取宽度
					width = mTabHost.getWidth();
					// BITMAP_WIDTH and BITMAP_HEIGHT are static on SketchpadView, so every page
					// shares the first measured size.
					SketchpadView.BITMAP_WIDTH = width;
				}
				if (height == 0) {// 高度
					height = (mTabHost.getHeight()-add_page_Ll.getHeight());
					SketchpadView.BITMAP_HEIGHT = height;
				}
				if(width!=0 && height!=0 && isCanvasSize ){
					isCanvasSize = false;
					byte[] byt = CommandHeader.GetMessageString(
							(byte) 5,
							userInfo.getsUserId(),
							teacherId,"");
					byt[28] = 20;
					byt[29] = 0;
					byte[] widthAry = DataTypeChangeHelper.longToByteArray(width);
					byte[] heightAry = DataTypeChangeHelper.longToByteArray(height);
					widthAry= invertedByte(widthAry);
					heightAry= invertedByte(heightAry);
					
					System.arraycopy(widthAry, 0, byt, 30, widthAry.length);
					System.arraycopy(heightAry, 0, byt, 38, heightAry.length);
					if(UserInfoApplication.sendChat != null){
						UserInfoApplication.sendChat.sendDataWrap(byt);
					}
				}
				// callDateHandler is called only on the minute rollover, so the display changes
				// once a minute. After 60 ticks, ss is 0 and mm goes from 1 to 2.
				ss++;
				if(ss > 59){
					ss = 0;
					mm++;
					callDateHandler.sendMessage(new Message());
				}
				if(mm > 59){
					mm = 0;
					hh++;
				}
			}
			Log.e(TAG,"------------------计时器关闭----------------------------");
		}
	};
	/**
	 * Zero-pads hh and mm to two digits ("5" becomes "05") and writes them to the two title views.
	 */
	Handler callDateHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String strhh =String.valueOf(hh); 
			if(strhh.length() == 1)
				strhh = "0" +strhh;
			
			String strmm =String.valueOf(mm); 
			if(strmm.length() == 1)
				strmm = "0" +strmm;
			String strss = String.valueOf(ss);
			if (strss.length() == 1)
				strss = "0" +strss; 
			answer_title_tv1.setText(strhh);
			answer_title_tv2.setText(strmm);
		}
	};
	/**
	 * 跟随交互主线
	 * */
	Runnable udpReceiveFollow =  new Runnable(){
		// Joins the follow channel on port 22222 by sending command 0x64 five times, then receives
		// pointer packets until isRecording clears or udpSend2 is null.
		public void run() {
			//告诉服务器，我进来了
			udpSend2 = new UDPSendHelper(getString(R.string.tcpIp), 22222);
			byte[] byt = CommandHeader.GetMessageString((byte)0x64, myId, 0, "");
			udpSend2.UDPSend(byt);// 第一次
			udpSend2.UDPSend(byt);// 第2次
			udpSend2.UDPSend(byt);// 第3次
			udpSend2.UDPSend(byt);// 第4次
			udpSend2.UDPSend(byt);// 第5次
			while (isRecording) {
				try {
					if (udpSend2 != null) {
						System.out.println("-------start------荧光笔---------------");
						byte[] data = udpSend2.UDPReceive();
						System.out.println("-------------荧光笔---------------");
						if(data != null){
							// Packets starting with byte -1 (0xFF) carry x at bytes 20 to 27 and y
							// at 28 to 35. A position of 120, 45 is logged as
							// "...<mid>6[]120[]45[]<split>" and passed to receiveFollowHandler.
							if(data[0] == -1){
								byte[] bFollowX = new byte[8];
								byte[] bFollowY = new byte[8];
								System.arraycopy(data, 20, bFollowX, 0, bFollowX.length);// params1
								System.arraycopy(data, 28, bFollowY, 0, bFollowY.length);
								int x = DataTypeChangeHelper.bytesToInt(bFollowX, 0);
								int y = DataTypeChangeHelper.bytesToInt(bFollowY, 0);
								if(isAnswer){
									long timeMS = System.currentTimeMillis();
									String str = new StringBuilder().append(timeMS - beginTimeMS).append("<mid>").append(FOLLOW).append("[]").append(String.valueOf(x)).append("[]").append(String.valueOf(y)).append("[]").append("<split>").toString();
									FileUtil.writeFile(recordingPath, str);
								}
								Message msg = Message.obtain();
								Bundle b = new Bundle();
								b.putInt("x", x);
								b.putInt("y", y);
								msg.setData(b);
								receiveFollowHandler.sendMessage(msg);
								
							}else{
								new Message().what = 0;
							}
						}
					}else{
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	private ISketchpadDraw point;
	/**
	 * Draws the follow pointer on the visible page. refreshView clears the previous mark, then
	 * touchDown and draw place the pointer at the new x, y.
	 */
	private Handler receiveFollowHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			int x = b.getInt("x");
			int y = b.getInt("y");
			SketchpadView sv = (SketchpadView) mTabHost.getCurrentView();
			if(isFollow){
				// The pointer tool is taken once, from the page that is current on first use, and
				// reused afterwards.
				if(point == null){
					point = UserInfoApplication.sv.getPointCtl();
				}
				//清除画布
				sv.refreshView();
				point.touchDown(x, y);
				point.draw(UserInfoApplication.sv.m_canvas);
				sv.invalidate();
			}
		};
	};
	public SendAndReceiveChatPencil sendPencilChat;
	private Thread tReceiveSpeech;
	private Thread tSendSpeech;
	private Thread tReceiveFollow;
	private Thread tTimerSpeech;
	private SendAndReceiveChat sendImgChat;
	private Thread tReceiveImg;
	private Thread tPencilMsgThread;
	private Thread tPencilHeart;
	
	/**
	 * 接收讲义
	 * */
	Runnable tcpReceiveImg = new Runnable() {
		// Receives images in chunks on the image connection at port 44444, opening it here with
		// command 0x1b unless sendImng opened it first. Data chunks are appended to one file named
		// on the first chunk, and the end marker passes that file and its page to
		// receiveImghandler. The local pathName shadows the static folder path.
		@SuppressWarnings("static-access")
		public void run() {
			try {
				if(sendImgChat == null){
					sendImgChat = new SendAndReceiveChat(
							getString(R.string.tcpIp),
							44444, myId);
					byte[] byt = CommandHeader.GetMessageString((byte)0x1b, myId, 0, "");//开启响应
					sendImgChat.sendDataWrap(byt);
				}
				boolean isGetName = true;
				String pathName = "";
				String endName = "";
				byte[] bdata;
				byte[] bTypeNameLen = new byte[8];
				byte[] bTypeName;
				byte[] bImgData;
				int isHead = 0;
				int iTypenameLen;
				int total = 0;
				String strTypeName;
				int page = 0;
				while (isRecording) {
					bdata = sendImgChat.receiveFileMsg();
					total ++;// 接收数据包个数
					Log.i("ChatActivity","----------------img------------等待接收tcp消息--------------------------------"+total);
					if(bdata != null ){
						// Packets whose first two and last two bytes are all zero are logged and
						// skipped. Reading byte 1023 means each packet must hold at least 1024
						// bytes.
						if(!(bdata[0] == 0 && bdata[1] == 0  && bdata[1023] == 0 && bdata[1022] == 0)){
							// Byte 20 equal to 1 marks the end of an image, with byte 50 holding
							// its zero-based page. Otherwise byte 2 holds the packet type, and 17
							// means a data chunk.
							if(bdata[20] == 1){
								isHead = 1;
								page = bdata[50];
							}else{
								isHead = bdata[2];
							}

							// The name length is eight bytes at 21 to 28, and the name follows at
							// 29. Data runs from 29 + length up to byte 1021, so a 4-byte name
							// leaves 1022 - 33 = 989 data bytes per chunk.
							System.arraycopy(bdata, 21, bTypeNameLen, 0, bTypeNameLen.length);
							iTypenameLen = DataTypeChangeHelper.bytesToInt(bTypeNameLen, 0);// 文件名长度
							bTypeName = new byte[iTypenameLen];
							try {
								System.arraycopy(bdata, 29, bTypeName, 0, bTypeName.length);// 开始下标、文件名
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("bdata", "img"+Arrays.toString(bdata));
							}
							strTypeName = new String(bTypeName, "UTF-8");// 文件名
							bImgData = new byte[1022 - (29 + bTypeName.length)];
							System.arraycopy(bdata, 29 + iTypenameLen, bImgData, 0, bImgData.length);// 开始下标、文件数据
															
							// On the end marker the counter resets and isGetName becomes true, so
							// the next chunk starts a fresh file from getPathName2.
							switch (isHead) {
							case 1:
								System.out.println("--------------图片接受完-------------");
								if(endName.equals(pathName)){
									total = 0;
									System.gc();
									endName = "";
									isGetName = true;
									Message msg = Message.obtain();
									Bundle b = new Bundle();
									b.putString("path", pathName);
									b.putInt("page", page);
									msg.setData(b);
									receiveImghandler.sendMessage(msg);
								}
								break;
							case 17:
								if(isGetName){
									isGetName = false;
									pathName = getPathName2(strTypeName);
									endName = pathName;
								}
								writeFileData(pathName, bImgData);
								break;
							default:
								break;
							}
						}else{
							Log.e(TAG,"tcpReceiveImg--------------------数据包格式不对----------");
						}
					}else{
						Log.e(TAG,"tcpReceiveImg--------------------bdata == null----------");
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * Shows a received image on the page it was sent for and logs an IMG entry whose name keeps
	 * the leading "/". A decoded bitmap is scaled to the measured canvas size.
	 */
	public Handler receiveImghandler = new Handler(){
		@SuppressWarnings("static-access")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String path = b.getString("path");
			int page = b.getInt("page");
			String imgName = "";
			if(path != null && path.length() > 0 ){
				imgName = path.substring(path.lastIndexOf("/"), path.length());
			}
			// page comes from the packet and indexes svs directly, so it must be in the range 0 to
			// 9.
			SketchpadView sv2 = svs.get(page);
			foreBitmap = BitmapUtil.pathToBitmap(path);
			long timeMS = System.currentTimeMillis();
			String data = new StringBuilder().append(timeMS-beginTimeMS).append("<mid>").append(IMG).append("[]").append(imgName).append("[]").append("<split>").toString();
			FileUtil.writeFile(recordingPath, data);
			if(foreBitmap!=null){
				Bitmap bm = Bitmap.createScaledBitmap(foreBitmap,width, height, true);
				if(foreBitmap != null){
					if(foreBitmap != bm) foreBitmap.recycle();//尺寸不变时缩放返回的是同一个位图
					foreBitmap = null;
				}
				sv2.setForeBitmap(bm);
			}
		}
	};
	/**
	 * 发送语音
	 * */
	Runnable sendSpeechThread = new Runnable() {
		// Starts a SpeexEncodeThread given interimSpeechPath1, myId and teacherId, then reads
		// microphone audio in 160-sample blocks and queues each block to it. udpSend on port 18888
		// must exist before tReceiveSpeech starts, because tcpReceiveSpeech returns at once when
		// udpSend is null.
		public void run() {
			SpeexEncodeThread encoder = new SpeexEncodeThread(interimSpeechPath1,myId, teacherId);
			Thread encodeThread = new Thread(encoder);
			encoder.setRecording(true);
			encodeThread.start();
			try {
				if (udpSend == null) {
					udpSend = new UDPSendHelper(getString(R.string.tcpIp), 18888);
				}
				tReceiveSpeech = new Thread(tcpReceiveSpeech);
				tReceiveSpeech.start();
				short[] buffer = new short[160];
				int bufferSize = 0;
				if (audioRecord != null) {
					audioRecord.startRecording();
				}
				while (isRecording) {
					if (audioRecord != null) {
						// read returns the number of shorts read, or a negative error code; only
						// positive counts are passed to the encoder.
						bufferSize = audioRecord.read(buffer, 0, 160);
					}
					if (bufferSize > 0) {
						encoder.putData(buffer, bufferSize);
					}
				}
				Log.e(TAG,"------------------发送语音关闭----------------------------");
			} catch (Exception e) {
				e.printStackTrace();
				encoder.setRecording(false);
			}
			encoder.setRecording(false);
		}
	};
	
	/**
	 * 接收语音
	 * */
	Runnable tcpReceiveSpeech = new Runnable() {
		// Plays teacher audio. Packets starting with -1 carry 20 bytes of encoded speech at bytes
		// 28 to 47, which go to a SpeexDecodeThread writing interimSpeechPath2. A null receive
		// ends the loop the same way a cleared isRecording does, and both stop the decoder and
		// audioTrack.
		public void run() {
			if (audioTrack != null) {
				audioTrack.play(); // 开始播放
			}
			byte[] data;
			byte[] bSpeechData = new byte[20];
			SpeexDecodeThread decoder = new SpeexDecodeThread(interimSpeechPath2);
			Thread decoderThread = new Thread(decoder);
			decoder.setRecording(true);
			decoderThread.start();
			Log.i(TAG,"---------------speech-------------等待接收实时语音消息--------------------------------");
			while (isRecording) {
				try {
					if (udpSend != null) {
						data = udpSend.UDPReceive();
						if (data != null) {
							if (data[0] == -1) {
								byte[] bPackSize = new byte[8];
								System.arraycopy(data, 20, bPackSize, 0,
										bPackSize.length);// params1
								System.arraycopy(data, 28, bSpeechData, 0,
										bSpeechData.length);// params2
								decoder.putData(bSpeechData, bSpeechData.length);
							} else {
								new Message().what = 0;
							}
						} else {
							break;// 接收失败（socket已关闭）：和循环结束一样停止解码
						}
					} else {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					decoder.setRecording(false);
				}
			}
			decoder.setRecording(false);
			if (audioTrack != null) {
				audioTrack.stop(); // 停止播放
			}
			Log.e(TAG,"------------------接收语音关闭----------------------------");
		}
	};
	
	/**
	 * 获取铅笔消息
	 * */
	Runnable receivePencilMsgThread = new Runnable() {
		// Opens the pencil connection on port 33333 and sends a 5000-byte first frame holding the
		// 29-byte header and a zero trailer. It then publishes the connection in
		// UserInfoApplication and starts the heartbeat. Each valid frame after that is parsed into
		// a Bundle for pencilHandler.
		@SuppressWarnings("static-access")
		public void run() {
			// 客户端向服务器请求tcp链接
			sendPencilChat = new SendAndReceiveChatPencil(
					getString(R.string.tcpIp), 33333, myId);
			byte[] byt = CommandHeader.GetMessageString((byte) 0x1c, myId, 0,"");//第一次向铅笔服务器发送信息
			byte[] newMsg = new byte[5000];
			System.arraycopy(byt, 0, newMsg, 0, 29);
			newMsg[4999] = 0;
			newMsg[4998] = 0;
			sendPencilChat.sendDataWrap(newMsg);
			UserInfoApplication.sendPencilChat = sendPencilChat;
			sendPencilChat = UserInfoApplication.sendPencilChat;
			tPencilHeart = new Thread(tcpPencilHeart);
			tPencilHeart.start();
			while (isRecording && sendPencilChat != null) {
				byte[] inMsg = sendPencilChat.receiveMsg();
				// A frame counts only if it starts with 0xFF 0xFF and ends with two zero bytes;
				// anything else is logged.
				if (inMsg != null && inMsg[0] == -1 && inMsg[1] == -1
						&& inMsg[inMsg.length - 2] == 0
						&& inMsg[inMsg.length - 1] == 0) {
					// Spins until SketchpadView.isDraw clears, so a new stroke is not handed over
					// while a page is drawing.
					while (SketchpadView.isDraw) {
					}
					byte[] bMyId = new byte[8];
					byte[] bid = new byte[8];
					System.arraycopy(inMsg, 4, bMyId, 0, 8);
					System.arraycopy(inMsg, 12, bid, 0, 8);
					String strMyId = String.valueOf(DataTypeChangeHelper
							.bytesToInt(bMyId, 0));// ID
					String strId = String.valueOf(DataTypeChangeHelper
							.bytesToInt(bid, 0));// ID
					// Command byte 2; only 16 (pencil) is handled. The fields are: type, two bytes
					// at 28; start x and y at 30 and 38; end x and y at 46 and 54; colour at 62;
					// pen width at 78; page at 86.
					int ICommand = inMsg[2];//指令类型
					switch (ICommand) {
					case 16://铅笔
						byte[] typeAry = new byte[2];
						System.arraycopy(inMsg, 28, typeAry, 0, typeAry.length);
						String type = String.valueOf(DataTypeChangeHelper.byte2int(typeAry));
						byte[] startxAry = new byte[8];
						System.arraycopy(inMsg, 30, startxAry, 0, startxAry.length);
						String startx = String.valueOf(DataTypeChangeHelper.bytesToInt(startxAry, 0));
						byte[] startyAry = new byte[8];
						System.arraycopy(inMsg, 38, startyAry, 0, startyAry.length);
						String starty = String.valueOf(DataTypeChangeHelper.bytesToInt(startyAry, 0));
						byte[] endxAry = new byte[8];
						System.arraycopy(inMsg, 46, endxAry, 0, endxAry.length);
						String endx = String.valueOf(DataTypeChangeHelper.bytesToInt(endxAry, 0));
						byte[] endyAry = new byte[8];
						System.arraycopy(inMsg, 54, endyAry, 0, endyAry.length);
						String endy = String.valueOf(DataTypeChangeHelper.bytesToInt(endyAry, 0));
						byte[] colorAry = new byte[8];
						System.arraycopy(inMsg, 62, colorAry, 0,colorAry.length);
						int color = DataTypeChangeHelper.bytesToInt(colorAry, 0);// 颜色
						byte[] widthAry = new byte[8];
						System.arraycopy(inMsg, 78, widthAry, 0, widthAry.length);
						int width = DataTypeChangeHelper.bytesToInt(widthAry, 0);// 笔宽
						// The points text fills bytes 87 to 4997 (87 + 4911 = 4998), stopping
						// before the two-byte trailer of a 5000-byte frame. trim drops the zero
						// padding.
						byte[] penMsg = new byte[4911];
						System.arraycopy(inMsg, 87, penMsg, 0,penMsg.length);
						String pencil = new String(penMsg).trim();
						int page = inMsg[86];
						Message msg = Message.obtain();
						Bundle b = new Bundle();
						b.putString("type", type);
						b.putString("pencil", pencil);
						b.putString("startx", startx);
						b.putString("starty", starty);
						b.putString("endx", endx);
						b.putString("endy", endy);
						b.putInt("color", color);
						b.putInt("width", width);
						b.putInt("page", page);
						msg.setData(b);
						msg.what = 16;
						pencilHandler.sendMessage(msg);
						break;
					default:
						break;
					}
				}else{
					Log.i(TAG,"-----------------------接收铅笔数据格式错误-------------------------"+Arrays.toString(inMsg));
				}
			}
		}
	};
	/**
	 * Replays a teacher stroke on the page the frame names, only while isAnswer is set. The static
	 * pen size and colour and the page's stroke type are saved, overridden for this stroke, then
	 * restored at the end.
	 */
	private Handler pencilHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			switch (msg.what) {
			case 16:
				if(isAnswer){
					String type = b.getString("type");
					String pencil = b.getString("pencil");
					String startx = b.getString("startx");
					String starty = b.getString("starty");
					String endx = b.getString("endx");
					String endy = b.getString("endy");
					int width = b.getInt("width");
					int iColor = b.getInt("color");
					int page = b.getInt("page");
					
					// getNumber turns wrapped 16-bit values back into negatives, so a start x of
					// 65526 becomes -10.
					startx = getNumber(startx);
					starty = getNumber(starty);
					endx = getNumber(endx);
					endy = getNumber(endy);
					// The point list is "z"-separated. Entries 3 and 4 are the pen-down point,
					// pairs from entry 5 on are moves, and the last two entries are the pen-up
					// point.
					String[] pencilXY = pencil.split("z");
					System.out.println(pencilXY);
					SketchpadView sv = null;
					if(UserInfoApplication.answerActivity != null){
						sv =  UserInfoApplication.answerActivity.svs.get(page);
					}
					if(sv != null){
						int m_strokeType = sv.m_strokeType;
						int m_penSize = SketchpadView.m_penSize;
						
						SketchpadView.m_penSize = width;
						int m_strokeColor = SketchpadView.m_strokeColor;
						//每三位一个颜色分量，减去100得到实际值
						String strColor = String.valueOf(iColor);
						// The colour integer is read as three 3-digit parts, each offset by 100:
						// 355255100 gives r 255, g 155, b 0.
						int r = Integer.parseInt(strColor.substring(0, 3))-100;
						int g = Integer.parseInt(strColor.substring(3, 6))-100;
						int b2 = Integer.parseInt(strColor.substring(6, 9))-100;
						
						SketchpadView.m_strokeColor = Color.rgb(r, g, b2);
						
						// Wire types 1, 2 and 3 map to stroke codes 12, 13 and 14, and anything
						// else falls back to 12. The chosen code also goes into the log.
						int penType;
						if("1".equals(type)){
							sv.setStrokeType(12);
							penType = 12;
						}else if("2".equals(type)){
							sv.setStrokeType(13);
							penType = 13;
						}else if("3".equals(type)){
							sv.setStrokeType(14);
							penType = 14;
						}else{
							sv.setStrokeType(12);
							penType = 12;
						}
						//----------------------记录一下画图的操作-------------------------
						long timeMS = System.currentTimeMillis();
						// Logged as PAINTING with the pen type, size, colour, start and end
						// points, then the raw point string.
						String str = new StringBuilder().append(timeMS - beginTimeMS).append("<mid>").append(PAINTING).append("[]").append(penType).append("[]")
								.append(SketchpadView.m_penSize).append("[]")
								.append(SketchpadView.m_strokeColor).append("[]").append(startx).append("[]").append(starty).append("[]")
								.append(endx).append("[]").append(endy).append("[]").append(pencil)
								.append("<split>").toString();
						FileUtil.writeFile(recordingPath, str);
						//----------------------end----------------------------
						
						//铅笔涂鸦中
						try {
							if(!"".equals(pencilXY[3].trim()) || !"".equals(pencilXY[4].trim())){
								sv.m_curTool.touchDown(
										Float.parseFloat(pencilXY[3].trim()),
										Float.parseFloat(pencilXY[4].trim()));
								sv.invalidate();
							}
							/**放到撤销栈中，并且记录对应的铅笔数据*/
							sv.m_undoStack.push(sv.m_curTool);
							// The tool has just been pushed onto the undo stack, and its raw point
							// string is stored under its stack index, so undo entries and point
							// data stay aligned.
							sv.getMapPencilXY().put(
									sv.m_undoStack.getM_undoStack().size() - 1,
									pencil);//---------------记录每一个铅笔坐标----------------
							for (int i = 5; i < pencilXY.length; i += 2) {
								if(!"".equals(pencilXY[i].trim()) || !"".equals(pencilXY[i+1].trim())){
									sv.m_curTool.touchMove(
											Float.parseFloat(pencilXY[i].trim()),
											Float.parseFloat(pencilXY[i + 1].trim()));
									sv.invalidate();
								}
							}
							//铅笔抬起，绘制到画布上
							if(!"".equals(pencilXY[pencilXY.length - 2].trim()) || !"".equals(pencilXY[pencilXY.length - 1].trim())){
								sv.m_curTool.touchUp(Float.parseFloat(pencilXY[pencilXY.length - 2].trim()),Float.parseFloat(pencilXY[pencilXY.length - 1].trim()));
								sv.m_curTool.draw(sv.m_canvas);//draw操作用于在画布上绘制的
								sv.invalidate();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// The start and end points are stored on the tool after drawing; the saved
						// stroke type, pen size and colour are then restored.
						sv.m_curTool.setStartx(Float.parseFloat(startx));
						sv.m_curTool.setStarty(Float.parseFloat(starty));
						sv.m_curTool.setEndx(Float.parseFloat(endx));
						sv.m_curTool.setEndy(Float.parseFloat(endy));
						sv.m_strokeType = m_strokeType;
						SketchpadView.m_penSize = m_penSize;
						SketchpadView.m_strokeColor = m_strokeColor;
					}
				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Every 25 s, sends heartbeats on the pencil and image connections and 0x64 on the follow
	 * channel. It stops when either connection is null. Exceptions, including an interrupt during
	 * sleep, are logged, and the loop continues while isRecording holds.
	 */
	Runnable tcpPencilHeart = new Runnable() {
		public void run() {
			byte[] byt = CommandHeader.GetMessageString(
					(byte) 0x64, myId, 0,"");
			while (isRecording){
				try {
					Thread.sleep(25000);
					if(sendPencilChat != null){
						sendPencilChat.sendHeartbeat();
						Log.i(TAG,"---------sendPencilChat-----heart----------------");
						if(sendImgChat != null){
							sendImgChat.sendHeartbeat();
							Log.i(TAG,"---------sendPencilChat-----heart----------------");
							if(udpSend2 != null) {
								udpSend2.UDPSend(byt);
								Log.i(TAG,"---跟随------udpSend2-----heart----------------");
							}
						}else{
							Log.e(TAG,"---------sendPencilChat-----heart-null---------------");
							break;
						}
					}else{
						Log.e(TAG,"---------sendPencilChat-----heart-null---------------");
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG,"----------sendPencilChat----heart-error---------------");
				}
			}
		}
	};
	/**
	 * 选择哪个页签
	 * */
	public void selectPage(int page){
		// pages holds page_1 followed by each added label in order, so index page is the label for
		// tab page. All labels are reset, then that one is highlighted.
		for(int i = 0;i<pages.size();i++){
			pages.get(i).setBackgroundResource(R.drawable.frame_bg);
		}
		pages.get(page).setBackgroundResource(R.drawable.frame_bg_1);
		answerAdapter.notifyDataSetChanged();
	}
	/**
	 * 增加页签
	 * */
	public void addPage(){
		// Builds the next label. The first call gives id 2 and "第二页", raises addPageNumber to 1,
		// switches with page(1) so page becomes 2, and tells the teacher index 1. Labels are 80 dp
		// wide with a 2 dp left margin and match the tab bar's height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		lp.setMargins(CommonDpToPxOrPxToDp.dip2px(this, 2), 0, 0, 0);
		TextView page = new TextView(this);
		lp.width = CommonDpToPxOrPxToDp.dip2px(this, 80);
		lp.height = answerPageTab.getHeight();
		page.setId(iAryPageNum[addPageNumber]);
		page.setGravity(Gravity.CENTER);
		page.setBackgroundResource(R.drawable.frame_bg);
		page.setTextColor(Color.parseColor("#8C8B8B"));
		page.setText(strAryPage[addPageNumber]);
		page.setOnClickListener(answerPageOnClick);
		page.setHeight(answerPageTab.getHeight());
		page.setWidth(CommonDpToPxOrPxToDp.dip2px(this, 80));
		answerPageTab.addView(page, lp);
		pages.add(page);
		addPageNumber++;
		page(addPageNumber);
		sendPageNum(addPageNumber);
	}
	
	/**
	 * PNG is lossless, so the quality argument 100 does not change the output.
	 */
	public ByteArrayOutputStream Bitmap2Output(Bitmap bm){	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("AnswerActivity", "------------onDestroy-----------");
		UserInfoApplication.answerTeaHeadImg = null ;
		page = 1;
		isRecording = false;
		isFollow = false;
		ScreenStopManager.getScreenStopManager().popActivity(this);
		if(!isOtherOut){
			endAnswerThread();
		}
		if(sendImgChat != null){
			sendImgChat.closeConnected();
		}
		if(sendPencilChat != null ){
			sendPencilChat.closeConnected();
			sendPencilChat = null;
			UserInfoApplication.sendPencilChat = null;
		}
		UserInfoApplication.answerActivity = null;
		if(tSendSpeech != null){
			tSendSpeech.interrupt();
		}
		if(tReceiveSpeech != null){
			tReceiveSpeech.interrupt();
		}
		if(tReceiveFollow != null){
			tReceiveFollow.interrupt();
		}
		if(tReceiveImg != null){
			tReceiveImg.interrupt();
		}
		if(tPencilMsgThread != null){
			tPencilMsgThread.interrupt();
		}
		if(tTimerSpeech != null){
			tTimerSpeech.interrupt();
		}
		if(tPencilHeart != null){
			tPencilHeart.interrupt();
		}
		if(audioRecord != null){
			audioRecord.release();
			audioRecord = null;
		}
		if(audioTrack != null ){
			audioTrack.release();
			audioTrack = null;
		}
		if(audioTrack != null){
			audioTrack.stop();
		}
		if(audioRecord != null){
			audioRecord.stop();
		}
		if(udpSend != null){
			udpSend.UDPClientStop();
		}
		if(udpSend2 != null) {
			udpSend2.UDPClientStop();
		}
		if(loading != null){
			loading.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("AnswerActivity", "------------onActivityResult-----------");
		// A null data means the picker returned nothing, so nothing happens.
		if (data == null ) {
			return;
		}else{
			switch (requestCode) {
			case SELECT_PICTURE:
				String imgPath = data.getStringExtra("imgPath");
				System.out.println("------------------------imgPath--------------------"+imgPath);
				SketchpadView sv = (SketchpadView) mTabHost.getCurrentView();
				
			    FileInputStream inputStream = null;
			    try {
			      File file = new File(imgPath);
				  inputStream = new FileInputStream(imgPath);
			      if (inputStream != null) {
			        // The sample size is chosen from the file size: under 20 KB gives 1, under 50
			        // KB 2, under 300 KB 4, under 800 KB 6, under 1 MB 8, otherwise 10. A 100 KB
			        // file (102400 bytes) decodes at a quarter of each side.
			        BitmapFactory.Options opts = new BitmapFactory.Options();
			        //inSampleSize表示缩略图大小为原始图片大小的几分之一
			        //若该值为3，则取出的图片（缩略图）的宽和高都是原始图片的1/3，
			        //图片大小就为原始大小的1/9 
			        if (file.length() < 20480) { // 0-20k
			          opts.inSampleSize = 1;
			        } else if (file.length() < 51200) { // 20-50k
			          opts.inSampleSize = 2;
			        } else if (file.length() < 307200) { // 50-300k
			          opts.inSampleSize = 4;
			        } else if (file.length() < 819200) { // 300-800k
			          opts.inSampleSize = 6;
			        } else if (file.length() < 1048576) { // 800-1024k
			          opts.inSampleSize = 8;
			        } else {
			          opts.inSampleSize = 10;
			        }			        
			        foreBitmap = BitmapFactory.decodeStream(inputStream, null, opts);
			      }
			    } catch (FileNotFoundException e) {
			      e.printStackTrace();
			    } finally {
			      if (inputStream != null) {
			        try {
			          inputStream.close();
			        } catch (IOException e) {
			          e.printStackTrace();
			        }
			      }
			    }
			    // The bitmap is scaled to the measured canvas size, set on the visible page and
			    // sent along with the original file path.
			    if (foreBitmap != null) {
			    	Bitmap bm = Bitmap.createScaledBitmap(foreBitmap, width,height, true);
			    	if (foreBitmap != null) {
			    		if(foreBitmap != bm) foreBitmap.recycle();//尺寸不变时缩放返回的是同一个位图
			    		foreBitmap = null;
			    	}
			    	sv.setForeBitmap(bm);
			    	sendImng(bm,imgPath);
			    }
				break;
			case SELECT_CAMER:
				String imgPath2 = data.getStringExtra("imgPath");
				System.out.println("-------------camera--imgPath--------------"+imgPath2);	
				cameraImg(imgPath2);
				break;
		}
		
		}
		
	}
	/**
	 * 照相
	 * */
	public void cameraImg(String imgPath){
		// Uses the same sampling as the gallery branch. The scaled copy is shown and sent, and the
		// decoded bitmap is recycled afterwards.
		System.out.println("------------------------imgPath--------------------"+imgPath);
		SketchpadView sv2 = (SketchpadView) mTabHost.getCurrentView();
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(imgPath);
			if (inputStream != null) {
				File file = new File(imgPath);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				//inSampleSize表示缩略图大小为原始图片大小的几分之一
				//若该值为3，则取出的图片（缩略图）的宽和高都是原始图片的1/3，
				//图片大小就为原始大小的1/9 
				if (file.length() < 20480) { // 0-20k
					opts.inSampleSize = 1;
				} else if (file.length() < 51200) { // 20-50k
					opts.inSampleSize = 2;
				} else if (file.length() < 307200) { // 50-300k
					opts.inSampleSize = 4;
				} else if (file.length() < 819200) { // 300-800k
					opts.inSampleSize = 6;
				} else if (file.length() < 1048576) { // 800-1024k
					opts.inSampleSize = 8;
				} else {
					opts.inSampleSize = 10;
				}			        
				foreBitmap = BitmapFactory.decodeStream(inputStream, null, opts);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				e.printStackTrace();
				}
			}
		}
		if(foreBitmap!=null){
			Bitmap bm2 = Bitmap.createScaledBitmap(foreBitmap,width, height, true);
			sv2.setForeBitmap(bm2);
			sendImng(bm2,imgPath);
		}
		if(foreBitmap != null){
			foreBitmap.recycle();
			foreBitmap = null;
		}
		foreBitmap = null;
	}
	/**
	 * 照相
	 * */
	public void cameraImg(Bitmap b,String imgPath){
		// Scales a bitmap supplied by the caller to the canvas size, shows and sends it, then
		// recycles the caller's bitmap, which must not be used afterwards.
		SketchpadView sv2 = (SketchpadView) mTabHost.getCurrentView();
		if(b !=null){
			Bitmap bm2 = Bitmap.createScaledBitmap(b,width, height, true);
			sv2.setForeBitmap(bm2);
			sendImng(bm2,imgPath);
		}
		if(b != null){
			b.recycle();
		}
	}
	
	/**
	 * 按画板大小缩放图片后显示并发送
	 * */
	public void updateView(Bitmap foreBitmap, String path){
		// Fits the image inside width x height while keeping its aspect ratio. With an 800x600
		// canvas and a 1000x500 image, the height fits and the width is 200 over; 500 - 200 = 300
		// is not above 600, so it decodes at 800 x (500*800/1000) = 800x400. Images that already
		// fit keep their size.
		SketchpadView sv = (SketchpadView) mTabHost.getCurrentView();
		int bheight = foreBitmap.getHeight();
		int bwidth = foreBitmap.getWidth();
		if(foreBitmap.getWidth() <= width && foreBitmap.getHeight() <=height){
			Bitmap newbtm = convertToBitmap(path, foreBitmap.getWidth(), foreBitmap.getHeight());
			sv.setForeBitmap(newbtm);
			sendImng(newbtm,path);
		}else if(foreBitmap.getHeight() > height){
			int more_than = foreBitmap.getHeight() - height;
			//判断宽是否比view的宽大 ，如大就用宽等比例缩放
			if(foreBitmap.getWidth() - more_than > width){
				more_than = more_than + (foreBitmap.getWidth()-width);
				Bitmap newbtm = convertToBitmap(path, width, bheight * width / bwidth);
				sv.setForeBitmap(newbtm);
				sendImng(newbtm,path);
			}else{
				Bitmap newbtm = convertToBitmap(path, bwidth * height / bheight, height);
				sv.setForeBitmap(newbtm);
				sendImng(newbtm,path);
			}
		}else if(foreBitmap.getWidth() > width){
			int more_than = foreBitmap.getWidth() - width;
			//判断高是否比view的高大 ，如大就用高等比例缩放
			if(foreBitmap.getHeight() - more_than > height){
				more_than = more_than + (foreBitmap.getHeight()-height);
				Bitmap newbtm = convertToBitmap(path, bwidth * height / bheight, height);
				sv.setForeBitmap(newbtm);
				sendImng(newbtm,path);
			}else{
				Bitmap newbtm = convertToBitmap(path, width, bheight * width / bwidth);
				sv.setForeBitmap(newbtm);
				sendImng(newbtm,path);
			}
		}
	}
	private String path;
	/**
	 * page is copied before the thread starts, so switching pages during the send does not change
	 * where the teacher places the image. The thread saves a copy of bm named from the current
	 * time plus the original extension and adds it to pathList. It then logs IMG and sends the
	 * original file at path to the teacher. isSendImg clears in finally even if sending fails.
	 */
	public void sendImng(final Bitmap bm,final String path ){
		isSendImg = true;
		final String imgPath = new String(path);
		final int pageNum = page;
		new Thread(){
			public void run() {
				// The extension is taken from the last "." and includes the dot, so "/a/b.jpg"
				// gives ".jpg".
				int lastIndexOf = imgPath.lastIndexOf(".");
				String name = imgPath.substring(lastIndexOf, imgPath.length());
				String imgName = System.currentTimeMillis()+name;
				String newPath = pathName+imgName;
				pathList.add(newPath);
				FileUtil.byteToFile(newPath, BitmapUtil.bitmap2Bytes(bm));//保存一份照相图片（转成bitmap就被压缩了）
				long timeMS = System.currentTimeMillis();
				String data = new StringBuilder().append(timeMS-beginTimeMS).append("<mid>").append(IMG).append("[]").append(imgName).append("[]").append("<split>").toString();
				FileUtil.writeFile(recordingPath, data);// 保存
				if(sendImgChat == null){
					sendImgChat = new SendAndReceiveChat(
							getString(R.string.tcpIp),
							44444, myId);
					byte[] byt = CommandHeader.GetMessageString((byte)0x1b, myId, 0, "");//开启响应
					sendImgChat.sendDataWrap(byt);
				}
				try {
					sendImgChat.sendImgMsg(new FileInputStream(new File(imgPath)),imgPath,userInfo.getsUserId(),teacherId,pageNum);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					isSendImg = false;
				}
			};
		}.start();
	}
	/**
	 * convert File to Bitmap
	 * */
	public Bitmap convertToBitmap(String path, int w, int h) {
		// The first pass reads only the size. The sample size is the larger ratio to w x h,
		// truncated to an int: 3000x2000 into 800x400 gives 3.75 and 5, so 5. When the image fits,
		// both ratios stay 0, which BitmapFactory treats as 1. The decoded result is then scaled
		// exactly to w x h.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 设置为ture只获取图片大小
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// 返回为空
		BitmapFactory.decodeFile(path, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		float scaleWidth = 0.f, scaleHeight = 0.f;
		if (width > w || height > h) {
			// 缩放
			scaleWidth = ((float) width) / w;
			scaleHeight = ((float) height) / h;
		}
		opts.inJustDecodeBounds = false;
		float scale = Math.max(scaleWidth, scaleHeight);
		opts.inSampleSize = (int) scale;
		WeakReference<Bitmap> weak = new WeakReference<Bitmap>(
				BitmapFactory.decodeFile(path, opts));
		return Bitmap.createScaledBitmap(weak.get(), w, h, true);
	}
	/**
	 * 将Bitmap按指定宽高绘制成新的Bitmap
	 * */
	public Bitmap createBitmap( Bitmap bmp, int width, int height) {
		// width，height分别为使用者要求的宽高
		Drawable d = new BitmapDrawable(getResources(), bmp);
		if (bmp != null && bmp.isRecycled()) {
			bmp.recycle();
		}
		d.setBounds(0, 0, width, height);
		// Wraps bmp in a drawable and renders it through drawableToBitmap, whose output has the
		// drawable's intrinsic size.
		Bitmap bitmap = this.drawableToBitmap(d);
		return bitmap;
	}
	
	/**
	 * The bitmap has the intrinsic size, using ARGB_4444 unless the drawable is opaque, in which
	 * case RGB_565. An oversized drawable has both bounds shrunk by the same pixel count, so
	 * 1000x500 against 800x600 loses 200 from each side and draws at 800x300.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap
				.createBitmap(
						drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(),
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		if(drawable.getIntrinsicWidth() <= width && drawable.getIntrinsicHeight() <=height){
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}else if(drawable.getIntrinsicWidth() > width){
			int more_than = drawable.getIntrinsicWidth() - width;
			//判断高是否比view的高大 ，如大就用高等比例缩放
			if(drawable.getIntrinsicHeight() - more_than > height){
				more_than = more_than + (drawable.getIntrinsicHeight()-height);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth()-more_than, drawable.getIntrinsicHeight()-more_than);
			}else{
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth()-more_than, drawable.getIntrinsicHeight()-more_than);
			}
		}else if(drawable.getIntrinsicHeight() > height){
			int more_than = drawable.getIntrinsicHeight() - height;
			//判断宽是否比view的宽大 ，如大就用宽等比例缩放
			if(drawable.getIntrinsicWidth() - more_than > width){
				more_than = more_than + (drawable.getIntrinsicWidth()-width);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth()-more_than, drawable.getIntrinsicHeight()-more_than);
			}else{
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth()-more_than, drawable.getIntrinsicHeight()-more_than);
			}
		}
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Sets the static flag and resets PlygonCtl's line count to 0.
	 */
	public static void setPlygon_Click(boolean plygon_Click) {
		AnswerActivity.plygon_Click = plygon_Click;
		PlygonCtl.setCountLine(0);
	}
	

	/**
	 * RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
	 */
	public Bitmap inToBitmap(InputStream in){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		return BitmapFactory.decodeStream(in, null, opt);
	}
	
	/**
	 * Appends one chunk per call, opening and closing the file each time. Errors are only printed,
	 * so a lost chunk leaves a gap in the file.
	 */
	public  void writeFileData(String  fileName, byte[] bdata) {
		try {
			 File file = new File(fileName);
			 if (!file.exists()) {
				 file.createNewFile();
			 }
			 FileOutputStream fos = new FileOutputStream(file, true);
			 fos.write(bdata);
			 fos.close();
		 } catch (Exception e) {
			e.printStackTrace();
		 }
	}
	
	
	
	/**
	 * Returns the file path stored for a media content URI, or null if the query finds no row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			System.out.println("----------------------------------------"+column_index);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}
	//获取完整路径及文件名
	public String getPathName(String typeName ){
		// Builds a path in a fixed folder at the external storage root rather than in the per-user
		// pathName.
		File file = new File(Environment.getExternalStorageDirectory().getPath()+"/HeNanAtutor/");
		if(!file.isDirectory()){
			file.mkdirs();
		}
		String pathName = Environment.getExternalStorageDirectory().getPath()+"/HeNanAtutor/"+"file_"+System.currentTimeMillis()+typeName;
		return pathName;
	}
	//获取完整路径及文件名
	public String getPathName2(String typeName ){
		// pathName here is the static per-user folder; the local pathName in tcpReceiveImg does
		// not reach this method. The result is the folder, then "file_", the current milliseconds
		// and the received name.
		File file = new File(pathName);
		if(!file.isDirectory()){
			file.mkdirs();
		}
		String strathName = pathName+"file_"+System.currentTimeMillis()+typeName;
		return strathName;
	}
	
	/**
	 * Returns a reversed copy, so {1,2,...,8} becomes {8,...,1}. It puts the eight bytes from
	 * longToByteArray into the order the outgoing packets use.
	 */
	public byte[] invertedByte(byte[] byteAry){
		byte[] newByte = new byte[byteAry.length];
		if(byteAry != null){
			for(int i =0;i<byteAry.length;i++){
				newByte[byteAry.length-i-1] = byteAry[i];
			}
			return newByte;
		}
		return newByte;
	}
	private PowerManager powerManager = null;
	/**
	 * Assigned in onCreate; onResume acquires the lock and onPause releases it.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Filled in init with the ten pages in tab order.
	 */
	public List<SketchpadView> svs = new ArrayList<SketchpadView>();
	
	/**
	 * Values above 60000 are treated as wrapped negatives: 65535 gives -1 and 60001 gives -5535,
	 * while 32768 through 60000 are returned unchanged. Non-numeric input throws
	 * NumberFormatException.
	 */
	public String getNumber(String number){
		if(Integer.parseInt(number)> 60000){
			return String.valueOf((Integer.parseInt(number)) - 65536);
		}else{
			return number;
		}
	}
}
