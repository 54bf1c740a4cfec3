/*
 * Shows one question with its replies. onCreate inflates the layout and binds the annotated views
 * through xUtils. setValues then fills the views from the AnswerBean held by UserInfoApplication
 * and from the reply JSON passed in the intent. Tapping the question image hands its bitmap to the
 * application object and opens TouchImageActivity. An image chosen in the picker, taken by the
 * camera or returned by a crop is kept as a Base64 JPEG in base64Img; picker and camera images are
 * first scaled down if wider than 640 pixels.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.problemReplyAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.listener.MyListener;
import com.veldelor.utils.BitmapUtil;
import com.veldelor.utils.DateUtil;
import com.veldelor.yiquatutor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;

public class ProblemDetailsActivity  extends Activity{
	@ViewInject(R.id.className)
	//题目所属的科目类别
	private TextView subjectClass;
	@ViewInject(R.id.problem_reply_num)
	//回复的数量
	private TextView problem_reply_num;
	@ViewInject(R.id.problemDate)
	//题目日期
	private TextView problemDate;
	@ViewInject(R.id.answerContext)
	//题目内容
	private TextView tvContext;
	@ViewInject(R.id.problem_details_back_btn)
	//返回按钮
	private ImageButton imgBtnback;
	@ViewInject(R.id.userNameTv)
	//用户名
	private TextView userName;
	//全局数据变量
	private UserInfoApplication application;
	//用于判断网络是否可用
	private JudgeNetworkIsAvailable available;
	//加载动画
	private CommonLoading commonLoading;
	@ViewInject(R.id.problem_reply_lv)
	//题目回复内容
	private ListView problem_reply_lv;
	//错误信息
	private String errMsg;
	@ViewInject(R.id.probleImg)
	//题目图片
	private ImageView imgViewProblem;
	@ViewInject(R.id.userHeadImgView)
	//用户头像
	private ImageView imgViewUserHead;
	
	/**
	 * Parsed from the "reply" intent extra; it stays null when parsing fails, and then the reply
	 * list gets no adapter.
	 */
	private JSONArray jsonAryReply;
	
	private String path;
	
	private Bitmap problemBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_answer_details);
		// Must run after setContentView, so that the @ViewInject fields are looked up in the
		// inflated layout.
		ViewUtils.inject(this);
		// Paired with popActivity in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		imgBtnback.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		application = (UserInfoApplication) getApplicationContext();
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		
		// Needs application and the injected views, so it comes last.
		setValues();
	}
	/**
	 * 功能
	 * 设置题目显示信息
	 */
	private void setValues() {
		// The extra is expected to hold JSON array text; malformed text is caught below and leaves
		// jsonAryReply null.
		String reply = getIntent().getExtras().getString("reply");
	
		try {
		jsonAryReply = new JSONArray(reply);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(jsonAryReply != null){
			problem_reply_lv.setAdapter(new problemReplyAdapter(ProblemDetailsActivity.this, jsonAryReply));
		}
		AnswerBean answerBean = application.getAnswerBean();
		if(answerBean.getUserHeadBitmap() != null && !"".equals(answerBean.getUserHeadBitmap())){
			imgViewUserHead.setImageBitmap(answerBean.getUserHeadBitmap());
		}else{
			imgViewUserHead.setImageResource(R.drawable.student_head);
		}
		subjectClass.setText(answerBean.getClassName());
		// The count is the length of answerBean.getReply(), so a length of 3 shows "3回答"; it does
		// not depend on the intent extra used by the list.
		problem_reply_num.setText(answerBean.getReply().length()+"回答");
		// The stored creation date must be a decimal string; Long.parseLong throws
		// NumberFormatException for anything else, and nothing here catches it.
		long createDate = Long.parseLong(answerBean.getCreateDate());
		problemDate.setText(DateUtil.timeToMinOrHourOrDay(createDate));
		userName.setText(answerBean.getAnswerUser());
		tvContext.setText(answerBean.getProblemContext());
		if(answerBean.getProblemBitmap()!= null && !"".equals(answerBean.getProblemBitmap())){	
		imgViewProblem.setImageBitmap(answerBean.getProblemBitmap());
		
		// Captured as final so the click listener can hand this exact bitmap to the application
		// for TouchImageActivity to read.
		final Bitmap bitmap  = answerBean.getProblemBitmap();
		
		imgViewProblem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				application.setSearchProblemOriginalBitmap(bitmap);
				Intent intent =  new Intent(ProblemDetailsActivity.this,TouchImageActivity.class);
				startActivity(intent);
				
			}
		});
		
		}else{
			// With no question image, the view is removed from the layout rather than left empty.
			imgViewProblem.setVisibility(View.GONE);
		}
		
	}
	/**
	 * 功能
	 * 返回按钮事件监听
	 */
	@OnClick({R.id.problem_details_back_btn})
	@SuppressWarnings("deprecation")
	private void onClick(View v){
		switch (v.getId()) {
		
		//返回按钮事件
		case R.id.problem_details_back_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	
	
	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without a result Intent, nothing changes.
		if(data != null){
	
		switch (requestCode) {
		//从图片选择页面返回
		case 0:
			String imgPath = data.getStringExtra("imgPath");

			// The previous scaled bitmap is recycled before it is replaced, so its pixel memory is
			// released; the isRecycled check avoids recycling it twice.
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}

			Bitmap newbmp = BitmapUtil.imgToBitmap2(imgPath);
			// Width is capped at 640 and height kept in proportion. A 1280x960 photo gives surplus
			// 640, w 640 and h 960*640/1280 = 480. Narrower images keep their size. If integer
			// division makes h 0, as for 6400x5 (5*640/6400 = 0), both sides grow by 100 to
			// 740x100, so createScaledBitmap gets positive sizes.
			int w = 640;
			int h;
			if (newbmp.getWidth() > w) {
				int surplus = newbmp.getWidth() - w;
				w = newbmp.getWidth() - surplus;
				h = newbmp.getHeight() * w / newbmp.getWidth();
				if (h == 0 || w == 0) {
					h = h + 100;
					w = w + 100;
				}
			} else {
				w = newbmp.getWidth();
				h = newbmp.getHeight();
			}
			bmp = Bitmap.createScaledBitmap(newbmp, w, h, true);
			System.out.println(bmp.getWidth());
			System.out.println(bmp.getHeight());

			// Re-encodes the new bmp into base64Img.
			setBitmap();
			break;
			
		case 1:// 从拍照页面返回
			String imgPath2 = data.getStringExtra("imgPath");
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}

			// Same capping to 640 pixels wide as the picker branch.
			Bitmap newbmp2 = BitmapUtil.imgToBitmap2(imgPath2);
			int w2 = 640;
			int h2;
			if (newbmp2.getWidth() > w2) {
				int surplus = newbmp2.getWidth() - w2;
				w2 = newbmp2.getWidth() - surplus;
				h2 = newbmp2.getHeight() * w2 / newbmp2.getWidth();
				if (h2 == 0 || w2 == 0) {
					h2 = h2 + 100;
					w2 = w2 + 100;
				}
			} else {
				w2 = newbmp2.getWidth();
				h2 = newbmp2.getHeight();
			}
			bmp = Bitmap.createScaledBitmap(newbmp2, w2, h2, true);
			System.out.println(bmp.getWidth());
			System.out.println(bmp.getHeight());

			setBitmap();

			break;
		// Crop results come from startPhotoZoom, which uses request code 3.
		case 3: //处理裁剪返回的图片
			
			if(data !=null){
			setPicToView(data);
			}
			
		}
	}
	}

	/**
	 * Makes sure the HeNanAtutor folder exists on external storage, then returns a path in it
	 * named file_ plus the current millisecond time plus typeName. For example, typeName ".jpg"
	 * gives .../HeNanAtutor/file_<millis>.jpg. The file itself is not created.
	 */
	public String getPathName(String typeName) {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/HeNanAtutor/";
		File file = new File(path);
		if (!file.isDirectory()) {
			file.mkdirs();
		}

		String pathName = Environment.getExternalStorageDirectory().getPath()
				+ "/HeNanAtutor/file_" + System.currentTimeMillis() + typeName;
		return pathName;
	}

	/**
	 * Appends bdata to fileName, creating the file first when it is empty or absent; existing
	 * content is kept because the stream opens in append mode. Errors are only printed.
	 */
	public void writeFileData(String fileName, byte[] bdata) {
		try {
			File myCaptureFile = new File(fileName);
			if ((myCaptureFile.length()) == 0) {
				// 文件不存在则重新创建
				File f = new File(fileName);
				if (!f.exists()) {
					f.createNewFile();
				}
			}
			FileOutputStream fos = new FileOutputStream(myCaptureFile, true);
			fos.write(bdata);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Latest scaled picker or camera image; recycled before each replacement.
	 */
	private Bitmap bmp = null;
	/**
	 * Base64 JPEG of the latest image from setBitmap or setPicToView; each call overwrites it.
	 */
	private String base64Img = "";

	private void setBitmap() {

		if (bmp != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 keeps full JPEG quality, so the Base64 text grows with image size.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			base64Img = Base64.encodeToString(baos.toByteArray(),
					Base64.DEFAULT);
		}

	}

	/**
	 * num picks the source: 0 opens the image picker and 1 opens the camera, with request codes
	 * that match the cases in onActivityResult; any other value does nothing.
	 */
	private MyListener listener = new MyListener() {
		@Override
		public void refreshActivity(String str, int num) {
			switch (num) {
			case 0:
				// 进入图片选择页面
				Intent intent = new Intent(ProblemDetailsActivity.this, ImgMainActivity.class);
				startActivityForResult(intent, 0);
				break;
			case 1:
				// 进入拍照页面
				Intent intent2 = new Intent(ProblemDetailsActivity.this, CameraActivity.class);
				startActivityForResult(intent2, 1);
				break;
			}
		}
	};

	/**
	 * Asks the system crop action for a 300x200 result returned inline as data, delivered to
	 * onActivityResult under request code 3.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Reads the cropped bitmap from the "data" extra that return-data asked for and stores it as
	 * Base64 JPEG in base64Img; without extras, base64Img keeps its old value.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			base64Img = Base64.encodeToString(baos.toByteArray(),
					Base64.DEFAULT);

		}
	}

	// 根据URI获取文件的真实路径
	private String getRealPathFromURI(Uri contentUri) {
		// Returns the file path from the first row of the media DATA column, or null when the
		// query has no rows.
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = this.getContentResolver()
				.query(contentUri, proj, null, null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();

		return res;
	}

	@SuppressLint("HandlerLeak")
	private Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				Toast.makeText(ProblemDetailsActivity.this, errMsg, Toast.LENGTH_SHORT).show();

				finish();
				break;
			case -1:
				Toast.makeText(ProblemDetailsActivity.this, "链接服务器失败",Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(ProblemDetailsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
