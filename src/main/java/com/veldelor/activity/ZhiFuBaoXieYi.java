/*
 * Shows a payment agreement text, read from an asset file as UTF-8, on a screen without a title
 * bar, with a back button that closes it. The activity pushes itself onto ScreenStopManager when
 * created and pops itself when destroyed, so those two calls stay paired.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.yiquatutor.R;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

/**
 * 查看支付宝支付的协议
 */
public class ZhiFuBaoXieYi extends Activity{
	
	@ViewInject(R.id.back_btn)
	private ImageButton imgBtnBack;
	
  	private TextView zhifubaoxieyi;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zhifubaoxieyi);
		// Fills the @ViewInject fields, so it must follow setContentView and precede any use of
		// imgBtnBack.
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
    	imgBtnBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
    	imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		//从assets读取协议文本
    	String fileName="xieyi/zhifubao.txt";
		String res="";
		// If opening or reading the asset throws, the stack trace is printed and res keeps its
		// initial value, which the text view then shows.
		try {
		InputStream in = getResources().getAssets().open(fileName);
		int length = in.available();
		byte [] buffer = new byte[length];
		in.read(buffer);
		res = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
		e.printStackTrace();
		}
		zhifubaoxieyi= (TextView)findViewById(R.id.zhifubaoxieyi);  
		zhifubaoxieyi.setText(res);
	}
	
	 
	@Override
	protected void onDestroy() {
		// Removes this activity from the manager before the base teardown runs.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}

}
