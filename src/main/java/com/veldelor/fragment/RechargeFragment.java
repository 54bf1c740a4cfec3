/*
 * Recharge screen. The user picks an e-coin amount through a dialog that writes into this class's
 * static fields, then the pay button builds an order, signs it and runs PayTask on a background
 * thread. After a successful payment, the thread adds the price to the cached balance and posts
 * the total to the server's user/updateMoney endpoint. The outcome goes to the handler, which
 * updates the UI on the main thread. The static views and priceCount link this fragment to the
 * picker dialogs, so they are valid only while its view exists, and priceCount is reset to null
 * each time the view is built.
 */
package com.veldelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.veldelor.activity.ConfirmationOfPayment;
import com.veldelor.activity.ZhiFuBaoXieYi;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.dialog.ChoiceEBDialog;
import com.veldelor.zhifubao.Keys;
import com.veldelor.yiquatutor.R;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 充值页面：选择e币数量，支付宝支付，支付成功后更新余额
 */
public class RechargeFragment extends Fragment implements View.OnClickListener {

	/** 选择的e币数量 */
	public static TextView tvSurplusTime;
	/** 总价格 */
	public static TextView tvPriceNum;
	/** 要支付的金额（元，1元=1e币） */
	public static String priceCount;
	/** 选择的分钟数（ChoiceTimeDialog） */
	public static double time;

	private TextView tvBalance;
	private UserInfoApplication application;

	/**
	 * Runs on the main thread. In msg.what, 0 means payment not completed, -1 means a '{}' server
	 * reply, 1 means success with the new balance string in obj, and 2 means a server error
	 * message in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The fragment may have detached while the payment thread ran. getActivity is then
			// null and the result is dropped.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				Toast.makeText(getActivity(), "支付未完成", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(getActivity(), "链接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Updates the application's cached balance to the value that was sent to the
				// server, then opens the confirmation screen.
				application.setUserSurplusTime((String) msg.obj);
				tvBalance.setText("余额：" + msg.obj + "e币");
				startActivity(new Intent(getActivity(), ConfirmationOfPayment.class));
				break;
			default:
				Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_recharge, null);
		application = (UserInfoApplication) getActivity().getApplicationContext();
		tvSurplusTime = (TextView) view.findViewById(R.id.surplus_time_tv);
		tvPriceNum = (TextView) view.findViewById(R.id.priceNum);
		tvBalance = (TextView) view.findViewById(R.id.time_tv);
		// Forces a fresh choice each time the view is built, so an amount from a previous visit
		// isn't reused.
		priceCount = null;
		tvBalance.setText("余额：" + application.getUserSurplusTime() + "e币");
		view.findViewById(R.id.choice_time_ll).setOnClickListener(this);
		view.findViewById(R.id.agreement_name_tv).setOnClickListener(this);
		view.findViewById(R.id.online_recharge_next_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choice_time_ll:
			new ChoiceEBDialog(getActivity()).show();
			break;
		case R.id.agreement_name_tv:
			startActivity(new Intent(getActivity(), ZhiFuBaoXieYi.class));
			break;
		case R.id.online_recharge_next_btn:
			// priceCount is set only by the amount pickers, so null means nothing has been chosen
			// yet.
			if (priceCount == null) {
				Toast.makeText(getActivity(), "请选择充值金额", Toast.LENGTH_SHORT).show();
			} else {
				pay(priceCount);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 支付宝支付，成功后把新的余额提交到服务器
	 */
	private void pay(final String price) {
		final PayTask payTask = new PayTask(getActivity());
		// Read on the main thread before the worker starts, while the fragment is still attached.
		final String prefix = getString(R.string.prefix);
		new Thread() {
			public void run() {
				// The trade number is the current time in milliseconds, and total_fee is the
				// chosen price, for example "12.0".
				String order = "partner=\"" + Keys.DEFAULT_PARTNER + "\"&seller_id=\"" + Keys.DEFAULT_SELLER
						+ "\"&out_trade_no=\"" + System.currentTimeMillis() + "\"&subject=\"易趣家教e币充值\"&total_fee=\"" + price + "\"";
				// The signature fields are appended after the order fields. sign returns an empty
				// string when signing fails, and the order is then sent unsigned.
				String result = payTask.pay(order + sign(order), true);
				// Any result without the success status string is reported as an incomplete
				// payment, and nothing is sent to the server.
				if (!result.contains("resultStatus={9000}")) {
					handler.sendEmptyMessage(0);
					return;
				}
				// BigDecimal keeps the sum exact. For example, balance 10.1 plus price "12.0"
				// gives 22.1, which becomes 22.10 at two places and is sent as "22.1".
				BigDecimal money = new BigDecimal(application.getUserSurplusTime()).add(new BigDecimal(price));
				String newMoney = String.valueOf(money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
				List<NameValuePair> parame = new ArrayList<NameValuePair>();
				parame.add(new BasicNameValuePair("uid", application.getsUserId()));
				parame.add(new BasicNameValuePair("money", newMoney));
				// The full new balance is posted, not the amount paid.
				String back = CommanHttpPostOrGet.doPost(prefix + "user/updateMoney", parame);
				Message msg = new Message();
				// A literal '{}' reply counts as a connection failure. Otherwise errcode "1" means
				// success, and any other value shows errmsg to the user.
				if ("{}".equals(back)) {
					msg.what = -1;
				} else {
					Map<String, String> map = CommomJson.jsonToMap(back);
					if ("1".equals(map.get("errcode"))) {
						msg.what = 1;
						msg.obj = newMoney;
					} else {
						msg.what = 2;
						msg.obj = map.get("errmsg");
					}
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 用商户私钥签名订单（RSA SHA1），私钥不可用时订单不签名
	 */
	private static String sign(String order) {
		try {
			// Keys.PRIVATE is Base64-decoded into a PKCS#8 key. The Base64 signature is then
			// URL-encoded before being quoted into the sign field.
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(Keys.PRIVATE, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(order.getBytes("UTF-8"));
			String sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
			return "&sign=\"" + URLEncoder.encode(sign, "UTF-8") + "\"&sign_type=\"RSA\"";
		} catch (Exception e) {
			return "";
		}
	}
}
