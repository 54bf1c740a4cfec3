/*
 * Shows a question with its replies and lets the user submit an answer made of text, an image, or
 * both. setValues fills the header from the AnswerBean held by the application and builds the
 * reply list from the "reply" JSON extra. The chooser dialog leads to the gallery (request 0) or
 * the camera (request 1). onActivityResult rotates the returned image, scales it to at most 960
 * wide and stores it as Base64 JPEG in base64Img. submitProblemAnswer posts the text and image on
 * a worker thread and hands the outcome to submitHandler on the UI thread. The activity registers
 * with ScreenStopManager in onCreate and unregisters in onDestroy.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.problemReplyAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.camera.util.ImageUtil;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.ChoicePhotoDialog;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.listener.MyListener;
import com.veldelor.utils.BitmapUtil;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;
import com.veldelor.yiquatutor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class AnswerDetailsActivity extends Activity
{
	@ViewInject(R.id.problem_reply_lv)
	private  ListView problem_reply_lv;
	@ViewInject(R.id.problem_details_back_btn)
	private ImageButton imgBtnback;
	@ViewInject(R.id.userHeadImgView)
	private ImageView imgViewUserHead;
	@ViewInject(R.id.className)
	private TextView subjectClass;
	@ViewInject(R.id.problem_reply_num)
	private TextView problem_reply_num;
	@ViewInject(R.id.problemDate)
	private TextView problemDate;
	@ViewInject(R.id.userNameTv)
	private TextView userName;
	@ViewInject(R.id.answerContext)
	private TextView tvContext;
	@ViewInject(R.id.answer_details_probleImg)
	private ImageView imgViewProblem;
	
	private BitmapUtils bitmapUtils;
	
	/**
	 * Stays null when the "reply" extra cannot be parsed, in which case the list gets no adapter.
	 */
	private JSONArray jsonAryReply;
	private UserInfoApplication application;
	private JudgeNetworkIsAvailable available;
	private CommonLoading commonLoading;
	private Bitmap problemBitmap = null;
	@ViewInject(R.id.edtProblem)
	private EditText edtProblem;
	/**图片base64字符串*/
	private String base64Img = "";
	/**压缩后的图片原始数据*/
	private Bitmap bmp = null;
	private String path;
	/** 服务器返回的提示信息  */
	private String errMsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_details);
		ViewUtils.inject(this);
		bitmapUtils = BitmapHelp.getBitmapUtils(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		imgBtnback.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		application = (UserInfoApplication)getApplicationContext();
		
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		setValues();
	}
	private void setValues(){
		String  reply = getIntent().getExtras().getString("reply");
		String  userUrl = getIntent().getExtras().getString("userUrl");
		try 
		{
			jsonAryReply = new JSONArray(reply);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(jsonAryReply!=null){
			problem_reply_lv.setAdapter(new problemReplyAdapter(this, jsonAryReply));
		}
		AnswerBean answerBean = application.getAnswerBean();
		if(userUrl!=null&&!"".equals(userUrl)){
			bitmapUtils.display(imgViewUserHead, userUrl);
		}else{
			imgViewUserHead.setImageResource(R.drawable.student_head);
		}
		subjectClass.setText(answerBean.getClassName());
		problem_reply_num.setText(answerBean.getReply().length()+"回答");
		// The creation date is stored as epoch text; a non-numeric value throws
		// NumberFormatException here.
		long createDate = Long.parseLong(answerBean.getCreateDate());
		problemDate.setText(DateUtil.timeToMinOrHourOrDay(createDate));
		userName.setText(answerBean.getAnswerUser());
		tvContext.setText(answerBean.getProblemContext());
		
		if(answerBean.getProblemUrl()!=null&& !"".equals(answerBean.getProblemUrl())){
			// The drawing cache lets the click handler take the image as it is currently rendered.
			imgViewProblem.setDrawingCacheEnabled(true);
			bitmapUtils.display(imgViewProblem, answerBean.getProblemUrl());
			imgViewProblem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The cached bitmap is handed over through the application object, not the
					// intent.
					application.setSearchProblemOriginalBitmap(imgViewProblem.getDrawingCache());
					Intent intent = new Intent(AnswerDetailsActivity.this,TouchImageActivity.class);
					startActivity(intent);
				}
			});
		}else{
			imgViewProblem.setVisibility(View.GONE);
		}
		
		
	}
	
	@OnClick({ R.id.problem_details_back_btn, R.id.camera_ib,R.id.problemAnswer })
	private void onClick(View view)
	{
		Dialog dialog = null;
		switch (view.getId())
		{
		case R.id.problem_details_back_btn:
			finish();
			break;
		case R.id.camera_ib:
			dialog = new ChoicePhotoDialog(AnswerDetailsActivity.this,listener);
			dialog.show();
			break;
		case R.id.problemAnswer:
			// Submission is refused only when both the text and the image are empty; either one
			// alone is enough.
			if(edtProblem.getText().toString().equals("")&&"".equals(base64Img)){
				Toast.makeText(this,"请填写问题答案", Toast.LENGTH_SHORT).show();
				break;
			}
			if(available.isNetworkAvailable(this)){
				if(edtProblem.getText().toString().length() > 1000){
					Toast.makeText(this,"回答的字数不能大于1000个字符", Toast.LENGTH_SHORT).show();
					break;
				}
				submitProblemAnswer();
			}else{
				Toast.makeText(this,"当前没有可用网络", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	
	private void submitProblemAnswer()
	{
		// The loading dialog stays up until submitHandler dismisses it, which it does for every
		// message.
		commonLoading.createLoading(this, "提交中...");
		new Thread()
		{
			@SuppressLint("SimpleDateFormat")
			public void run()
			{
				// The reply date is formatted in the device's local time zone.
				SimpleDateFormat smd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String urlString = getString(R.string.prefix);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userId", application.getsUserId()));
				nameValuePairs.add(new BasicNameValuePair("content", edtProblem.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("base64", base64Img));
				nameValuePairs.add(new BasicNameValuePair("replyDate", smd.format(new Date())));
				nameValuePairs.add(new BasicNameValuePair("problemId", getIntent().getExtras().getString("problemId")));
				String result = CommanHttpPostOrGet.doPost(urlString+"problemReply/saveProblemReply", nameValuePairs);
				System.out.println(result+"********************************");
				// A response of "{}" is treated as a connection failure and mapped to what = -1.
				if ("{}".equals(result))
				{
					Message msg = new Message();
					msg.what = -1;
					submitHandler.sendMessage(msg);
					return;
				}
				else
				{
					System.out.println(result);
					Map<String, String> map = CommomJson.jsonToMap(result);
					// errMsg is written on this worker thread and read by the handler after
					// sendMessage, so it must be set before the message is sent.
					errMsg = map.get("errmsg").toString();
					int errcode = Integer.valueOf(map.get("errcode").toString());
					Message msg = new Message();
					switch (errcode)
					{
					case 1:
						msg.what = 1;
						submitHandler.sendMessage(msg);
						break;
					default:
						// Any errcode other than 1 sends what = 0, which takes the handler's
						// default branch and only shows errMsg.
						submitHandler.sendMessage(msg);
						break;
					}
				}

			}

		}.start();

	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler submitHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				Toast.makeText(AnswerDetailsActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(AnswerDetailsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				// Only errcode 1 closes the screen; every other outcome keeps the typed answer for
				// another try.
				finish();
				break;
			default:
				Toast.makeText(AnswerDetailsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	/**
	 * 获取手机相册图片监听事件
	 */
	private MyListener listener = new MyListener() {

		@Override
		public void refreshActivity(String path, int tag) {
			// Tag 0 opens the gallery and tag 1 the camera; their request codes 0 and 1 select the
			// branch in onActivityResult.
			switch (tag) {
			case 0:
				Intent photoIntent = new Intent(AnswerDetailsActivity.this, ImgMainActivity.class);
				startActivityForResult(photoIntent, 0);
				break;
			case 1:
				Intent cameraIntent = new Intent(AnswerDetailsActivity.this, CameraActivity.class);
				startActivityForResult(cameraIntent, 1);
				break;
			default:
				break;
			}
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with no data, such as a cancelled pick, are ignored.
		if (data != null) {
			switch (requestCode) {
			case 0:
				String imgPath2 = data.getStringExtra("imgPath");
				// The previous image is recycled before it is replaced.
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
				Bitmap newbmp2 = BitmapUtil.imgToBitmap2(imgPath2);
					// A portrait image is turned by -90 degrees, so width is at least height
					// before scaling.
					if(newbmp2.getHeight()>newbmp2.getWidth()){
						newbmp2 = ImageUtil.getRotateBitmap(newbmp2, -90.0f);
					}
				int newW;
				int newH;
				// Only the width is capped. For example, 1280x720 gives residual 320, newW 960 and
				// newH 720*960/1280 = 540.
				if (newbmp2.getWidth() > 960){
					int residual =  newbmp2.getWidth()-960;
					newW = newbmp2.getWidth()-residual;
					newH = newbmp2.getHeight()*newW/newbmp2.getWidth();
					// Integer division can make newH zero for very wide strips: 2000x1 gives
					// 960x0, which becomes 1060x100.
					if(newH==0||newW==0){
						newH +=100;
						newW +=100;
					}
				}else{
					newW = newbmp2.getWidth();
					newH = newbmp2.getHeight();
				}
					bmp = Bitmap.createScaledBitmap(newbmp2, newW,newH, true);
				System.out.println(bmp.getWidth());
				System.out.println(bmp.getHeight());
				setBitmap();
				break;
			case 1:
				String imgPath = data.getStringExtra("imgPath");
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
				Bitmap newbmp = BitmapUtil.imgToBitmap2(imgPath);
					if(newbmp.getHeight()>newbmp.getWidth()){
						newbmp = ImageUtil.getRotateBitmap(newbmp, -90.0f);
					}
				// newW and newH are the variables declared in case 0; they share the switch
				// block's scope and are assigned again here.
				if (newbmp.getWidth() > 960){
					int residual =  newbmp.getWidth()-960;
					newW = newbmp.getWidth()-residual;
					newH = newbmp.getHeight()*newW/newbmp.getWidth();
					if(newH==0||newW==0){
						newH +=100;
						newW +=100;
					}
				}else{
					newW = newbmp.getWidth();
					newH = newbmp.getHeight();
				}
					bmp = Bitmap.createScaledBitmap(newbmp, newW,newH, true);
				System.out.println(bmp.getWidth());
				System.out.println(bmp.getHeight());
				setBitmap();
				break;
			// Request 3 comes from startPhotoZoom, whose crop result carries the bitmap in its
			// extras.
			case 3:
				// 剪切图片返回
				if (data != null) {
					setPicToView(data);
				}
				break;
			}
		}
	}
	/**
	 * Creates the folder if needed and returns a path named from the current millisecond time plus
	 * typeName, so typeName must include any extension.
	 */
	public String getPathName(String typeName){
		File file = new File(Environment.getExternalStorageDirectory().getPath()+"/HeNanAtutor/");
		if(!file.isDirectory()){
			file.mkdirs();
		}
		String pathName=Environment.getExternalStorageDirectory().getPath()
				+"/HeNanAtutor/file_"+System.currentTimeMillis()+typeName;
		return pathName;
	}
	
	/**
	 * Appends to the file, creating it if absent; any exception is printed and swallowed.
	 */
	public void writeFileData(String fileName, byte[] bdata)
	{
		try
		{
			File file = new File(fileName);
			if (!file.exists())
			{
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file, true);// 不覆盖已有的内容
			fos.write(bdata);
			fos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	private void setBitmap() {
		if (bmp != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 keeps the full JPEG size. Base64.DEFAULT inserts line breaks into the
			// encoded string.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			base64Img = Base64.encodeToString(baos.toByteArray(),
					Base64.DEFAULT);
		}
	}
	
	/**
	 * Asks a crop activity for a 300x200 result; return-data true makes it come back in the "data"
	 * extra that setPicToView reads.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
	@SuppressLint("NewApi")
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// Only base64Img is replaced; bmp keeps the previous picked image.
			Bitmap photo = extras.getParcelable("data");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			base64Img = Base64.encodeToString(baos.toByteArray(),
					Base64.DEFAULT);
		}
	}
	
	/**
	 * Resolves a content Uri to a file path via the MediaStore DATA column and returns null when
	 * the query yields no row.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null,
				null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}
	
	@Override
	protected void onDestroy()
	{
		// Unregisters from ScreenStopManager before the platform tears the activity down.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
