/*
 * Lets the user describe a question, attach a photo, pick a grade and a subject, and post it all
 * to the server on a background thread. Photos come back through onActivityResult from an album
 * screen, a camera screen or a crop intent; each is downscaled, Base64-encoded and stored in the
 * shared UserInfoApplication, which the submit thread later reads. Grade and subject ids live in
 * static fields that are reset when the screen is created or destroyed. The worker thread reports
 * back through submitHandle, which closes the loading dialog and, on success, clears the form and
 * the stored image.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.camera.util.ImageUtil;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SubmitProblemLoadingDialog;
import com.veldelor.dialog.ChoiceClassDialog;
import com.veldelor.dialog.ChoicePhotoDialog;
import com.veldelor.dialog.ChoiceSubjectDialog;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.listener.MyListener;
import com.veldelor.utils.BitmapUtil;
import com.veldelor.yiquatutor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OnlineSearchProblemActivity extends Activity {
	
	private ImageButton imgBtnSearchProblemCamera;
	
	private Button btnSubmit;
	
	/**
	 * Full-size bitmap from the last album or camera pick; it is recycled before being replaced
	 * and again in onDestroy.
	 */
	private Bitmap bmp= null;
	
	public static TextView tvUserSubject;
	
	public static TextView tvUserClass;
	
	/**
	 * 年级id
	 */
	public static String tvUserClassId;
	
	/**
	 * 科目id
	 */
	public static String tvUserSubjectId;
		
	/**
	 * Base64 text of the current picture; it is mirrored into the application object, which is
	 * what submitProblem actually reads.
	 */
	private String base64Img = "";
	
	private ImageView imgViewProblem;
	
	private EditText problemInfo;
	
	@ViewInject(R.id.btnRight)
	private Button btnRight;
	
	@ViewInject(R.id.back_btn)
	private ImageButton btnBack;

	
	/**
	 * 全局变量
	 */
	private UserInfoApplication application;
	
	private String path;
	
	private String fileName;
	
	private String capturePath = null;
	
	private String imgName;
	
	/**
	 *存储错误信息 
	 */
	private String errMsg;
	private Button btnChoiceClass;
	private Button btnChoiceSubject;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_serach_problem);
		
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		btnBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		btnRight.setText("我的提问");
		
		// The static ids are cleared so a grade or subject chosen on an earlier visit cannot leak
		// into this one.
		tvUserClassId = null;
		tvUserSubjectId = null;
		
		// The remaining views are looked up by hand here and must exist before the listeners below
		// are attached.
		onlineSearchProblemGetId();
		
		application = (UserInfoApplication) getApplicationContext(); 
		
		imgBtnSearchProblemCamera.setOnClickListener(new CameraOnClickListener(0));
		btnSubmit.setOnClickListener(new CameraOnClickListener(1));
		btnChoiceClass.setOnClickListener(new CameraOnClickListener(2));
		btnChoiceSubject.setOnClickListener(new CameraOnClickListener(3));
		btnBack.setOnClickListener(new CameraOnClickListener(4));
		btnRight.setOnClickListener(new CameraOnClickListener(5));
		
	}
	/**
	 * 初始化ID
	 */
	private void onlineSearchProblemGetId(){
		imgBtnSearchProblemCamera = (ImageButton) findViewById(R.id.search_problem_camera_ib);
		btnSubmit = (Button) findViewById(R.id.search_btn);
		btnChoiceClass =(Button) findViewById(R.id.choiceClass);
		btnChoiceSubject = (Button) findViewById(R.id.choiceSubject);
		imgViewProblem =(ImageView) findViewById(R.id.problemImgView);
		problemInfo =(EditText) findViewById(R.id.problemInfo);
		tvUserClass = (TextView) findViewById(R.id.userClass);
		tvUserSubject = (TextView) findViewById(R.id.userSubject);
	}
	
		/**
	 * 按钮点击监听器
	 *
	 */
		private class CameraOnClickListener implements OnClickListener {
			/**
			 * Chooses the action in onClick: 0 photo source, 1 submit, 2 grade, 3 subject, 4 back,
			 * 5 my questions.
			 */
			int point;
			
			public CameraOnClickListener(int point) {
				this.point = point;
			}
			
			@Override
			public void onClick(View arg0) {
				switch (point) {
				case 0://上传照片
				{
					Dialog dialog = new ChoicePhotoDialog(OnlineSearchProblemActivity.this, listener);
					dialog.show();
					break;
				}
				case 1://提交问题
				{
					// Checks run in a fixed order and stop at the first failure, so only one toast
					// is shown per tap.
					if(problemInfo.getText().toString().equals("")){
						Toast.makeText(OnlineSearchProblemActivity.this, "请描述一下问题",Toast.LENGTH_SHORT).show();
						break;
					}
					// The label still showing only its placeholder text means no grade was picked;
					// trim makes the indented reset text set by submitHandle match too.
					if(tvUserClass.getText().toString().trim().equals("年级:")){
						Toast.makeText(OnlineSearchProblemActivity.this, "请选择年级",Toast.LENGTH_SHORT).show();
						break;
					}
					if(tvUserSubject.getText().toString().trim().equals("科目:")){
						Toast.makeText(OnlineSearchProblemActivity.this, "请选择科目",Toast.LENGTH_SHORT).show();
						break;
					}
					// The length limit is counted in Java chars, so a description of 1001 chars is
					// rejected and 1000 passes.
					if (problemInfo.getText().toString().length() > 1000) {
						Toast.makeText(OnlineSearchProblemActivity.this, "问题描述字数不能大于1000个字符",Toast.LENGTH_SHORT).show();
						break;
					}
					submitProblem();
					break;
				}
				case 2:
				{
					Dialog classDialog = new ChoiceClassDialog(OnlineSearchProblemActivity.this, application.getCourseBeans());
					classDialog.show();
					break;
				}
				case 3://选择科目
				{
					// A subject can only be chosen after a grade id exists, since the subject
					// dialog is opened with the same course list.
					if(tvUserClassId == null){
						Toast.makeText(OnlineSearchProblemActivity.this, "请选择年级",Toast.LENGTH_SHORT).show();
						break;
					}
					
					Dialog subjectDialog = new ChoiceSubjectDialog(OnlineSearchProblemActivity.this, application.getCourseBeans());
					subjectDialog.show();
					break;
				}
				case 4://返回按钮
				{
					OnlineSearchProblemActivity.this.finish();
					break;
				}
				case 5://我的提问
				{
					Intent intent = new Intent();
					intent.setClass(OnlineSearchProblemActivity.this,MyProblemActivity.class);
					startActivity(intent);
					break;
				}
				default:
					break;
				}
			}
			
		}
		
		//中断秒问线程
		public void interruptSubmitProblem(){
			// Does nothing if no submit has been started yet.
			if(submitProblem!= null){
				submitProblem.interrupt();
			}
		}
		/**
		 * 上传提问信息
		 */
		private void submitProblem() {
			// The loading dialog is created before the thread starts and is dismissed by
			// submitHandle whatever message arrives.
			commonLoading = new SubmitProblemLoadingDialog();
			commonLoading.createLoading(this, "提交问题中...");
			submitProblem = new Thread() {
				@Override
				public void run() {
					String url = getString(R.string.prefix) + "problem/saveProblem";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("problemText", "求助小伙伴，帮忙看看这道题"));
					// Both branches send the Base64 text held by the application object, which is
					// an empty string when no picture was attached.
					if(application.getBase64Img().equals("")){
						params.add(new BasicNameValuePair("base64", ""));
					}else{
						params.add(new BasicNameValuePair("base64", application.getBase64Img()));
					}
					params.add(new BasicNameValuePair("classId", tvUserClassId));
					params.add(new BasicNameValuePair("courseId", tvUserSubjectId));
					params.add(new BasicNameValuePair("state", "0"));
					params.add(new BasicNameValuePair("reward", "0"));
					params.add(new BasicNameValuePair("degree", "0"));
					// Reloads the application object if the field is null before reading the user
					// id from it.
					if(application==null){
						application = (UserInfoApplication) getApplicationContext(); 
					}
					params.add(new BasicNameValuePair("userId", application.getsUserId()));
					params.add(new BasicNameValuePair("describe", problemInfo.getText().toString()));
					String result = CommanHttpPostOrGet.doPost(url, params);
					// A response body of exactly {} is reported as a connection failure (what =
					// -1) without parsing any JSON.
					if("{}".equals(result)){
						Message message = new Message();
						message.what = -1;
						submitHandle.sendMessage(message);
					}else{
						
						Map<String, String> map = CommomJson.jsonToMap(result);
						// errMsg is written on the worker thread and read later by submitHandle on
						// the main thread for the success toast.
						errMsg = map.get("errmsg").toString();
						int errcode = Integer.valueOf(map.get("errcode").toString());
						
						Message msg = new Message();
						switch (errcode) {
						case 1:				
							msg.what = 1;
							submitHandle.sendMessage(msg);
	
							break;
						default:
							// Any errcode other than 1 sends a message with what = 0, which only
							// closes the loading dialog.
							submitHandle.sendMessage(msg);
							break;
						}
					}
				}
			};
			
			submitProblem.start();
		}
		
		private MyListener listener = new MyListener() {
		
		@Override
		public void refreshActivity(String Path, int num) {
			// num 0 opens the album screen with request code 0, num 1 the camera screen with code
			// 1; both codes are handled in onActivityResult.
			switch (num) {
			case 0:
			{
				//从相册中选取
				Intent intent = new Intent(OnlineSearchProblemActivity.this, ImgMainActivity.class);
				startActivityForResult(intent, 0);
				
				break;
			}
			case 1	:
			{
				Intent intent = new Intent(OnlineSearchProblemActivity.this,CameraActivity.class);
				startActivityForResult(intent, 1);

				break;
			}
			}
			
		}
	};

	/**
	 * 提交问题
	 */
	@SuppressLint("HandlerLeak") private Handler submitHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread for every message, so the dialog closes on success, failure
			// and server errors alike.
			commonLoading.dismiss();
			super.handleMessage(msg);
			
			switch (msg.what) {
			case -1:
				Toast.makeText(OnlineSearchProblemActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(OnlineSearchProblemActivity.this, errMsg+",请耐心等待回答" , Toast.LENGTH_SHORT).show();
				problemInfo.setText("");
				// Both copies of the image text are cleared so the next submit does not resend
				// this picture.
				base64Img = "";
				application.setBase64Img("");
				tvUserClass.setText("        年级:");
				tvUserSubject.setText("        科目:");
				imgViewProblem.setImageBitmap(null);
				break;
			default:
				
				break;
			}
		}

	};
	
	private SubmitProblemLoadingDialog commonLoading;
	private Thread submitProblem;
	/**
	 * Asks the system crop activity to return the cropped bitmap inline (return-data), under
	 * request code 3 so that setPicToView handles the result.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		
		 
		intent.setDataAndType(uri, "image/*");
		
		intent.putExtra("crop", "true");
 
		intent.putExtra("return-data", true);
 
		startActivityForResult(intent, 3);
	}
	
	private void setPicToView(Intent picdata) {
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			// The cropped image arrives as a Parcelable under the key data, which the crop
			// intent's return-data extra asks for.
			Bitmap photo = bundle.getParcelable("data");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			
			base64Img = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			
			if(application==null){
				application = (UserInfoApplication) getApplicationContext(); 
			}
			application.setBase64Img(base64Img);
			
			Bitmap mBitmap;
			imgViewProblem = (ImageView)findViewById(R.id.problemImgView);
			// Before layout the view has zero size, so a fixed 130 by 90 preview is used instead.
			if(imgViewProblem.getWidth()>0 && imgViewProblem.getHeight() > 0){
				mBitmap = Bitmap.createScaledBitmap(photo, imgViewProblem.getWidth(), imgViewProblem.getHeight(),true);  
			}else{
				mBitmap = Bitmap.createScaledBitmap(photo, 130, 90,true);  
			}
			
			application.setSearchProblemBitmap(mBitmap);
			// The preview and the uncropped-size bitmap are both stored, letting another screen
			// show the full picture.
			application.setSearchProblemOriginalBitmap(photo);
			imgViewProblem.setImageBitmap(mBitmap);
			
			//设置图片可以点击，并放大 
			imgViewProblem.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(OnlineSearchProblemActivity.this,TouchImageActivity.class);
					startActivityForResult(intent, 0);
				}
			});
		}

	}
	/**
	 * Returns the file path in the MediaStore DATA column of the first row, or null when the query
	 * finds no rows.
	 */
	private String getRealPathFromURI(Uri contentUri) {
        String res = null;
        
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst()){
           int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
           res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tvUserClassId = null;
		tvUserSubjectId = null;
		
		if(bmp!= null && !bmp.isRecycled()){
			bmp.recycle();
		}
		System.gc();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without an intent is ignored, so none of the cases below need to test data for
		// null.
		if (data == null) {
			return;
		}
		
		switch (requestCode) {
		case 3://  截取		
			if (data != null) {
				setPicToView(data);
			}
			break;
		case 1:// 拍照
		{
			String imgPath = data.getStringExtra("imgPath");
			if (bmp != null && !bmp.isRecycled()) {  
				bmp.recycle();  
			}  
			// The previous bitmap is recycled first so only one full-size picture is held at a
			// time.
			bmp = BitmapUtil.imgToBitmap2(imgPath);
			System.out.println("-----------newbmp.getWidth()--1--------"+bmp.getWidth());
			System.out.println("-----------newbmp.getHeight()--1--------"+bmp.getHeight());
			int newW = 960;
			int newH;
			// Taller-than-wide pictures are rotated by -90 degrees before the width test, which
			// then uses the rotated bitmap's size.
			if(bmp.getHeight()>bmp.getWidth())
			{//竖图旋转为横图
				bmp = ImageUtil.getRotateBitmap(bmp, -90.0f);
			}
			if(bmp.getWidth()>newW)//宽度大于960时，宽高按同一比例缩小到宽960
			{
				System.out.println("-----------newbmp.getWidth()-----2-----"+bmp.getWidth());
				System.out.println("-----------newbmp.getHeight()-----2-----"+bmp.getHeight());
				// newW always ends up as 960 here; the height keeps the ratio, so 4000 by 3000
				// gives 960 by 720.
				int scaleV =bmp.getWidth()-newW;
				newW=bmp.getWidth()-scaleV;
				newH=bmp.getHeight()*newW/bmp.getWidth();
				// Integer division can give zero height for very wide images: 5000 by 2 gives newH
				// = 0, so both sides become 1060 by 100.
				if(newH==0||newW==0)
				{
					newH=newH+100;
					newW=newW+100;
				}
				System.out.println("-----------newH-----2-----"+newH);
				System.out.println("-----------newW-----2-----"+newW);
			}else//否则保持原有大小
			{
				// Images 960 or fewer pixels wide keep their size; createScaledBitmap then just
				// copies them at that size.
				newW=bmp.getWidth();
				newH=bmp.getHeight();
			}
			bmp = Bitmap.createScaledBitmap(bmp, newW, newH,true);  
			setBitmap();
			break;
		}
		case 0:// 从相册上取
			String imgPath1 = data.getStringExtra("imgPath");
			 if (bmp != null && !bmp.isRecycled()) {  
			        bmp.recycle();  
			        
			    }  
			 bmp = BitmapUtil.imgToBitmap2(imgPath1);
			 	
			 	int newW = 960;
			 	int newH;
			    // The album path repeats the camera scaling: rotate tall pictures, cap the width
			    // at 960 and keep the height in ratio.
			    if(bmp.getHeight()>bmp.getWidth())
			    {//竖图旋转为横图
			    	bmp = ImageUtil.getRotateBitmap(bmp, -90.0f);
			    }
			    if(bmp.getWidth()>newW)//宽度大于960时，宽高按同一比例缩小到宽960
			    {
			    	int scaleV =bmp.getWidth()-newW;
			    	newW=bmp.getWidth()-scaleV;
			    	newH=bmp.getHeight()*newW/bmp.getWidth();
			    	if(newH==0||newW==0)
			    	{
			    		newH=newH+100;
			    		newW=newW+100;
			    	}
			    }else//否则保持原有大小
			    {
			    	newW=bmp.getWidth();
			    	newH=bmp.getHeight();
			    	
			    }
			    bmp = Bitmap.createScaledBitmap(bmp, newW, newH,true);  
			 setBitmap();
			 
			break;
		default:
			break;
		}
	}
	
	
	//getPathName 是自定义的方法
	public String getPathName(String typeName) {
		// Creates the HeNanAtutor folder on external storage first so that files can be written
		// under it.
		File f = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/HeNanAtutor/");
		if (!f.isDirectory()){
			f.mkdirs();
		}

		String name = Environment.getExternalStorageDirectory().getPath()
				+ "/HeNanAtutor/file_" + System.currentTimeMillis() + typeName;
		return name;
	}
	
	public void writeFileData(String fileName, byte[] bdata) {
		try {
			File f = new File(fileName);
			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream fos;
			// Opened in append mode, so writing to a name that already exists adds the bytes after
			// the old content.
			fos = new FileOutputStream(f, true);
			fos.write(bdata);
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void setBitmap(){
		if(bmp!= null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Encoded as PNG here, while setPicToView uses JPEG; both fill the same base64 field
			// and application value.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			base64Img = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			
			if(application==null){
				application = (UserInfoApplication) getApplicationContext(); 
			}
			application.setBase64Img(base64Img);
			
			application.setSearchProblemOriginalBitmap(bmp);
			Bitmap mBitmap;
			imgViewProblem = (ImageView)findViewById(R.id.problemImgView);
			// Same preview sizing as setPicToView: fit the laid-out view, or 130 by 90 if it has
			// no size yet.
			if(imgViewProblem.getWidth()>0 && imgViewProblem.getHeight() > 0){
				mBitmap = Bitmap.createScaledBitmap(bmp, imgViewProblem.getWidth(), imgViewProblem.getHeight(),true);  
			}else{
				mBitmap = Bitmap.createScaledBitmap(bmp, 130, 90,true);  
			}
			
			
		    
			application.setSearchProblemBitmap(mBitmap);
			imgViewProblem.setImageBitmap(mBitmap); 
			// Tapping the preview opens the full picture screen, which reads the bitmaps stored in
			// the application object.
			imgViewProblem.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(OnlineSearchProblemActivity.this,TouchImageActivity.class);
					startActivity(intent);
				}
			});
		}
	}
}
