/*
 * Shows four share buttons (WeChat, Weibo, QZone, SMS), and each one sends a fixed welcome text to
 * the matching app. Every button gets a ShapeListener that holds a sign from 1 to 4. On click, the
 * listener calls isHave to check that some ACTION_SEND text/plain activity matches the app's
 * package string. If one does, it shares through shape, or for WeChat through an explicit
 * component. If none does, it shows a not-installed toast.
 */
package com.veldelor.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactUsDialog extends Dialog {
	private TextView tvShareWechatWord;
	private TextView tvShareMicroBlogWord;
	private TextView tvShareSpaceWord;
	private TextView tvShareShortMessageWord;
	private ImageButton ibShareWechat;
	private ImageButton ibShareMicroBlog;
	private ImageButton ibShareSpace;
	private ImageButton ibShareShortMessage;
	private Context context;
	
	public ContactUsDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_us_dialog);
		// Must run after setContentView and before the listeners are attached, because it assigns
		// the button fields that the next lines use.
		getId();
		ibShareWechat.setOnClickListener(new ShapeListener(1));
		ibShareMicroBlog.setOnClickListener(new ShapeListener(2));
		ibShareSpace.setOnClickListener(new ShapeListener(3));
		ibShareShortMessage.setOnClickListener(new ShapeListener(4));
	}

	//获取id
	public void getId(){
		tvShareWechatWord = (TextView) findViewById(R.id.share_wechat_word_tv);
		tvShareMicroBlogWord = (TextView) findViewById(R.id.share_micro_blog_word_tv);
		tvShareSpaceWord = (TextView) findViewById(R.id.share_space_word_tv);
		tvShareShortMessageWord = (TextView) findViewById(R.id.share_short_message_word_tv);
		
		
		// Html.fromHtml colours each label #555555 through a font tag instead of a text colour on
		// the view.
		tvShareWechatWord.setText(Html.fromHtml("<font color=#555555>微信</font>"));
		tvShareMicroBlogWord.setText(Html.fromHtml("<font color=#555555>微博</font>"));
		tvShareSpaceWord.setText(Html.fromHtml("<font color=#555555>空间</font>"));
		tvShareShortMessageWord.setText(Html.fromHtml("<font color=#555555>短信</font>"));
		
		ibShareWechat = (ImageButton) findViewById(R.id.share_wechat_ib);
		ibShareMicroBlog = (ImageButton) findViewById(R.id.share_micro_blog_ib);
		ibShareSpace = (ImageButton) findViewById(R.id.share_space_ib);
		ibShareShortMessage = (ImageButton) findViewById(R.id.share_short_message_ib);
	}

	//分享
	public void shape(String shapeMethod){
		String shareContentUrl = "欢迎使用易趣家教";
		Intent share = new Intent(Intent.ACTION_SEND);
		 share.setType("text/plain");
		 PackageManager pm = context.getPackageManager();
		 List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
		 List<Intent> targetedShareIntents = null;

		 if (!activityList.isEmpty()) {
			 targetedShareIntents = new ArrayList<Intent>();
			 for (ResolveInfo info : activityList) {
				 Intent targeted = new Intent(Intent.ACTION_SEND);
				 targeted.setType("text/plain");
				 ActivityInfo activityInfo = info.activityInfo;
				 if (activityInfo.name.contains(shapeMethod) || activityInfo.packageName.contains(shapeMethod)) {
					 targeted.putExtra(Intent.EXTRA_TEXT, shareContentUrl);
					 targeted.setPackage(activityInfo.packageName);
					 targetedShareIntents.add(targeted);
				 }
			 }
			 
			 try {
				 // remove(0) needs at least one match. Both callers run isHave with the same
				 // string and query first, so the list is not empty on those paths.
				 Intent chooserIntent = Intent.createChooser(
				 targetedShareIntents.remove(0), "Select app to share");
				 if (chooserIntent == null) {
					 return;
				 }
				 chooserIntent.putExtra(
				 Intent.EXTRA_INITIAL_INTENTS,targetedShareIntents.toArray(new Parcelable[] {}));
				 context.startActivity(chooserIntent);
			 } catch (ActivityNotFoundException ex) {
			 }
		 }
	}
	
	
	//判断有无应用
	public boolean isHave(String appPackageName){
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
		if (!activityList.isEmpty()) {
			Iterator<ResolveInfo> iterator = activityList.iterator();
			for (; iterator.hasNext();) {
				ResolveInfo resolveInfo = iterator.next();
				Intent target = new Intent(Intent.ACTION_SEND);
				target.setType("text/plain");
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				if (activityInfo.name.contains(appPackageName)||activityInfo.packageName.contains(appPackageName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	//点击事件
	class ShapeListener implements View.OnClickListener{
		/**
		 * Selects the app in onClick: 1 WeChat, 2 Weibo, 3 QZone, 4 SMS. Any other value does
		 * nothing.
		 */
		int sign;
		public ShapeListener(int sign) {
			this.sign = sign;
		}
		@Override
		public void onClick(View v) {
			switch(sign){
				//微信
				case 1:
					if (isHave("com.tencent.mm")) {
						Intent intentWX = new Intent();
						ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
						intentWX.setComponent(comp);
						intentWX.setAction(Intent.ACTION_SEND);
						intentWX.setType("image/*");
						intentWX.putExtra(Intent.EXTRA_TEXT, "欢迎使用易趣家教");
						context.startActivity(intentWX);
						dismiss();
					} else {
						Toast.makeText(context, "您还没有安装此应用", Toast.LENGTH_SHORT).show();
					}
					
					break;
				//微博
				case 2:
					String path = "com.sina.weibo";
					
					if (isHave(path)) {
						shape(path);
						dismiss();
					} else {
						Toast.makeText(context, "您还没有安装此应用", Toast.LENGTH_SHORT).show();
					}
					
					break;
				//空间
				case 3:
					// For QZone the dialog stays open after sharing.
					if (isHave("com.qzone")) {
						shape("com.qzone");
					} else {
						Toast.makeText(context, "您还没有安装此应用", Toast.LENGTH_SHORT).show();
					}
					
					break;
				//短信
				case 4:
					String smsPath = "com.android.mms";
					if (isHave(smsPath)) {
						shape(smsPath); 
					} else {
						Toast.makeText(context, "您还没有安装此应用", Toast.LENGTH_SHORT).show();
					}
					// For SMS the dialog closes whether or not a matching app was found.
					dismiss();
					break;
			}
			
		}
		
	}

	
}
