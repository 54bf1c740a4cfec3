/*
 * Shows the replies to a problem from a JSONArray, one row per element. Each row has the reply
 * text, a relative time, the replier's name, an avatar and an optional image. Images load
 * asynchronously through an xUtils BitmapUtils instance. Tapping the reply image copies the bitmap
 * it currently shows into the application object and opens TouchImageActivity.
 */
package com.veldelor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.TouchImageActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;
import com.veldelor.yiquatutor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class problemReplyAdapter extends BaseAdapter {

	private JSONArray reply;
	private Context context;
	private BitmapUtils bitmapUtils;
	private UserInfoApplication application;
	public problemReplyAdapter(Context context,JSONArray reply){
		this.reply=reply;
		this.context=context;
		this.bitmapUtils=BitmapHelp.getBitmapUtils(context);
		application=(UserInfoApplication) context.getApplicationContext();
	}
	@Override
	public int getCount() {
		// The row count follows the array's current length, so the JSONArray must not change
		// without a notifyDataSetChanged call.
		return reply.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ProblemReply{
		public TextView  reply_context;
		public TextView  reply_date;
		public TextView  reply_name;
		public ImageView reply_img;
		public ImageView reply_user_img;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject jsonObj = reply.getJSONObject(position);
			// A new row is inflated on every call, so a recycled convertView is discarded rather
			// than reused.
			convertView=LinearLayout.inflate(context, R.layout.problem_reply_item, null);
			ProblemReply problemReply=new ProblemReply();
			problemReply.reply_context=(TextView) convertView.findViewById(R.id.reply_context);
			problemReply.reply_date=(TextView) convertView.findViewById(R.id.reply_date);
			problemReply.reply_name=(TextView) convertView.findViewById(R.id.reply_name);
			problemReply.reply_img=(ImageView) convertView.findViewById(R.id.reply_img);
			problemReply.reply_user_img=(ImageView) convertView.findViewById(R.id.reply_user_img);
			convertView.setTag(problemReply);
			
			problemReply.reply_context.setText(jsonObj.getString("content"));
			// replyDate must match "yyyy-MM-dd HH:mm:ss". It is parsed to epoch milliseconds and
			// passed to DateUtil for display.
			long createDate=DateUtil.getDate(jsonObj.getString("replyDate"),"yyyy-MM-dd HH:mm:ss").getTime();
			problemReply.reply_date.setText(DateUtil.timeToMinOrHourOrDay(createDate));
			problemReply.reply_name.setText(jsonObj.getJSONObject("user").getString("uname"));
			String headUrl=jsonObj.getJSONObject("user").getString("headUrl");
			String url=jsonObj.getString("url");
			// The literal "null" is rejected along with empty strings, because Android's org.json
			// getString returns "null" for JSON null. The avatar path is relative and gets the
			// server prefix.
			if(headUrl!=null&&!"".equals(headUrl)&&!"null".equals(headUrl)){
				bitmapUtils.display(problemReply.reply_user_img, context.getString(R.string.prefix)+headUrl);
			}
			if(url!=null&&!"".equals(url)&&!"null".equals(url)){
			    // The reply image URL is used as given, with no prefix added.
			    bitmapUtils.display(problemReply.reply_img, url); 
			    problemReply.reply_img.setTag(url);
			}
			
			// The drawing cache is enabled so the click handler can take the image's current
			// pixels as a Bitmap.
			problemReply.reply_img.setDrawingCacheEnabled(true);
			problemReply.reply_img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView imageView = (ImageView) v; 
					// Passes whatever the view is currently drawing, which may be the default
					// image if loading has not finished.
					application.setSearchProblemOriginalBitmap(imageView.getDrawingCache());
					Intent intent = new Intent(context,TouchImageActivity.class);
					context.startActivity(intent);
				}
			});
		} catch (JSONException e) {
			// If a key is missing, the exception is only printed, and the row is returned with the
			// fields that were filled before the failure.
			e.printStackTrace();
		}
		return convertView ;
	}

}
