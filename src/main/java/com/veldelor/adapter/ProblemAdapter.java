/*
 * Shows the answers to a question as a list. Each row holds the answerer's name, time, text,
 * avatar, an optional answer image and a button to accept that answer. Tapping the image stores
 * its bitmap in the application object and opens TouchImageActivity. Accepting runs up to two GET
 * requests on a worker thread: the first marks the reply as accepted, and only errcode 1 triggers
 * the second, which updates the problem's state. The worker reports back through registerHandler,
 * which closes the loading dialog and shows a toast; the toast text travels in the shared errMsg
 * field, which is written before each message is sent.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelor.activity.TouchImageActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.yiquatutor.R;

import java.util.List;
import java.util.Map;

public class ProblemAdapter extends BaseAdapter {
	private Activity activity;
	private List<AnswerBean> answerList;
	private UserInfoApplication application;
	private CommonLoading commonLoading;
	/**
	 * Holds the server message last parsed by the worker thread. It is written before the message
	 * is sent and read by registerHandler when it builds the toast.
	 */
	private String errMsg;

	public ProblemAdapter(Activity activity, List<AnswerBean> answerList) {
		this.activity = activity;
		this.answerList = answerList;
		this.commonLoading = new CommonLoading();
		// The cast needs the app's Application class to be UserInfoApplication, or construction
		// fails with ClassCastException.
		this.application = (UserInfoApplication) activity
				.getApplicationContext();
	}

	public int getCount() {
		return answerList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		AnswerHotel answerHotel;
		// A row is inflated only when no view is recycled, and its child views are cached in an
		// AnswerHotel tag so a reused convertView skips the findViewById lookups.
		if (convertView == null) {
			convertView = LinearLayout.inflate(activity, R.layout.item, null);
			answerHotel = new AnswerHotel();
			answerHotel.answerName = (TextView) convertView
					.findViewById(R.id.answerName);
			answerHotel.tvDate = (TextView) convertView
					.findViewById(R.id.tvDate);
			answerHotel.tvContextProblec = (TextView) convertView
					.findViewById(R.id.tvContextProblec);
			answerHotel.answerHead = (ImageView) convertView
					.findViewById(R.id.answerHead);
			answerHotel.imgViewAnswer = (ImageView) convertView
					.findViewById(R.id.imgViewAnswer);
			answerHotel.btnAnswer = (Button) convertView
					.findViewById(R.id.btnAnswer);
			convertView.setTag(answerHotel);
		} else {
			answerHotel = (AnswerHotel) (convertView.getTag());
		}

		answerHotel.answerName.setText(answerList.get(position)
				.getAnswerName());
		answerHotel.tvDate.setText(answerList.get(position).getTime());
		answerHotel.tvContextProblec.setText(answerList.get(position)
				.getContext());

		// Both branches set a bitmap, null included, so a recycled row never keeps the previous
		// item's avatar.
		if (answerList.get(position).getAnswerUserBitmap() != null) {
			answerHotel.answerHead.setImageBitmap(answerList.get(position)
					.getAnswerUserBitmap());
		} else {
			answerHotel.answerHead.setImageBitmap(null);
		}

		if (answerList.get(position).getAnswerBitmap() != null) {
			answerHotel.imgViewAnswer.setImageBitmap(answerList.get(position)
					.getAnswerBitmap());

			// position is final, so this listener opens the image of the item the row was bound
			// to, even after later scrolling.
			answerHotel.imgViewAnswer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					application.setSearchProblemOriginalBitmap(answerList.get(
							position).getAnswerBitmap());
					Intent intent = new Intent(activity,
							TouchImageActivity.class);
					activity.startActivity(intent);
				}
			});

		} else {
			answerHotel.imgViewAnswer.setImageBitmap(null);
		}
		// 点击采纳答案
		answerHotel.btnAnswer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog opens on the UI thread before the request starts; each branch below
				// sends a message, and the handler dismisses the dialog.
				commonLoading.createLoading(activity, "更改状态中...");
				new Thread() {

					@Override
					public void run() {
						String urlString = activity.getString(R.string.prefix);
						String updateAnswerUrl = urlString
								+ "problemReply/updateProblemAccept?id="
								+ answerList.get(position).getId();
						String answerJsonStr = CommanHttpPostOrGet
								.doGet(updateAnswerUrl);
						// The literal response "{}" is treated as a failed connection and sent as
						// what = -1.
						if ("{}".equals(answerJsonStr)) {
							Message msg = new Message();
							msg.what = -1;
							registerHandler.sendMessage(msg);
						} else {
							System.out.println(answerJsonStr);
							Map<String, String> map = CommomJson
									.jsonToMap(answerJsonStr);
							// The response must contain both errmsg and errcode, and errcode must
							// parse as an integer.
							errMsg = map.get("errmsg").toString();
							int errcode = Integer.valueOf(map.get("errcode")
									.toString());
							Message msg = new Message();
							// Only errcode 1 leads to the state update. Any other code sends an
							// empty Message (what 0), so the handler shows the first response's
							// errmsg.
							switch (errcode) {
							case 1:
								updateAnswerUrl = urlString
										+ "problem/updateProblemState?id="
										+ answerList.get(position).getId();
								String stateJsonStr = CommanHttpPostOrGet
										.doGet(updateAnswerUrl);
								// An empty "{}" reply to the second request is reported the same
								// way as a failed connection.
								if ("{}".equals(stateJsonStr)) {
									msg.what = -1;
									registerHandler.sendMessage(msg);
								} else {
									System.out.println(answerJsonStr);
									Map<String, String> map1 = CommomJson
											.jsonToMap(stateJsonStr);
									// Overwrites errMsg with the second response's message, so the
									// toast shows the state update's result.
									errMsg = map1.get("errmsg").toString();
									msg.what = 2;
									registerHandler.sendMessage(msg);
								}

								break;
							default:
								registerHandler.sendMessage(msg);
								break;
							}
						}

					};
				}.start();

			}
		});
		return convertView;
	}

	/**
	 * Caches a row's child views; it is stored as the row's tag.
	 */
	class AnswerHotel {
		TextView answerName;
		TextView tvDate;
		TextView tvContextProblec;
		ImageView answerHead;
		ImageView imgViewAnswer;
		Button btnAnswer;
	}

	// 点击事件完成的handle
	@SuppressLint("HandlerLeak")
	Handler registerHandler = new Handler() {
		// Dismissing first closes the dialog for every what code. Code -1 shows a fixed message,
		// while 2 and every other code show errMsg.
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				Toast.makeText(activity, "无法连接服务器", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
