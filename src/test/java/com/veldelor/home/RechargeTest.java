/*
 * Tests the recharge tab: rechargeTab logs in through ProfileTest.dashboard and switches tabs, and
 * amount picks a row from the amount dialog. PayTask.setPaidForTest decides whether payment
 * succeeds, and is reset in a finally block. The balance is checked both on screen and in the
 * host's stored money.
 */
package com.veldelor.home;

import static com.veldelor.TestSupport.*;
import static com.veldelor.home.ProfileTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alipay.sdk.app.PayTask;
import com.veldelor.activity.*;
import com.veldelor.yiquatutor.R;

/** J1: the 充值 tab: an amount, the price, the agreement, paying with Alipay. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

	@Test
	public void unpaidChangesNothingAndPaidRaisesTheBalance() throws Exception {
		String phone = newStudent("pw1");
		String id = ProfileTest.idOf(phone, "pw1");
		// Seeds a balance with a fraction so the later sum 12.5 + 25 = 37.5 is exact.
		host("/_stub/user?id=" + id + "&money=12.5");
		HomeActivity home = rechargeTab(phone);
		assertEquals("余额：12.5e币", text(home, R.id.time_tv));
		home.findViewById(R.id.agreement_name_tv).performClick();
		assertTrue(text(follow(home, ZhiFuBaoXieYi.class), R.id.zhifubaoxieyi).startsWith("支付协议\n\n一、用户通过支付宝购买答疑时间或包月服务"));

		// The price shown is one yuan for each e币, here 100 for 100.
		amount(home, 4); // 100
		assertEquals("100 e币 共100.0元", text(home, R.id.surplus_time_tv, R.id.priceNum));
		home.findViewById(R.id.online_recharge_next_btn).performClick();
		waitForToast("支付未完成");
		// An unfinished payment leaves the stored money unchanged.
		assertEquals("12.5", new JSONObject(host("/yiqu/user/findUserById?id=" + id)).getString("money"));

		// Paid stays on only inside try; the finally block puts it back so other tests pay
		// nothing.
		PayTask.setPaidForTest(true);
		try {
			amount(home, 7); // 手动输入
			Dialog input = ShadowDialog.getLatestDialog();
			((EditText) input.findViewById(R.id.input_EB_number_et)).setText("25");
			input.findViewById(R.id.sure_button).performClick();
			assertEquals("25 e币 共25.0元", text(home, R.id.surplus_time_tv, R.id.priceNum));
			home.findViewById(R.id.online_recharge_next_btn).performClick();
			follow(home, ConfirmationOfPayment.class);
		} finally {
			PayTask.setPaidForTest(false);
		}
		// The balance rises by the 25 paid: 12.5 + 25 = 37.5.
		assertEquals("余额：37.5e币", text(home, R.id.time_tv));
		assertEquals("37.5", new JSONObject(host("/yiqu/user/findUserById?id=" + id)).getString("money"));
	}

	@Test
	public void payNeedsAnAmountAndAManualAmountMustBeAPositiveWholeNumber() {
		HomeActivity home = rechargeTab(newStudent("pw1"));
		home.findViewById(R.id.online_recharge_next_btn).performClick();
		assertEquals("请选择充值金额", ShadowToast.getTextOfLatestToast());
		amount(home, 7);
		Dialog input = ShadowDialog.getLatestDialog();
		// An empty value, zero, a fraction and letters are all refused, and each time the dialog
		// stays open.
		for (String wrong : new String[] { "", "0", "2.5", "abc" }) {
			ShadowToast.reset();
			((EditText) input.findViewById(R.id.input_EB_number_et)).setText(wrong);
			input.findViewById(R.id.sure_button).performClick();
			assertEquals(wrong, "请输入正确的e币数量", ShadowToast.getTextOfLatestToast());
			assertTrue(input.isShowing());
		}
		// No amount was accepted, so the label still shows its prompt.
		assertEquals("选择充值e币数量", text(home, R.id.surplus_time_tv));
	}

	private static HomeActivity rechargeTab(String phone) {
		HomeActivity home = ProfileTest.dashboard(phone, "pw1");
		home.findViewById(R.id.home_bottom_recharge_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** Taps 选择充值e币数量 and a row of the list (10 20 30 50 100 200 500 手动输入). */
	private static void amount(HomeActivity home, int row) {
		home.findViewById(R.id.choice_time_ll).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		((ListView) choice.findViewById(R.id.choice_time_lv)).performItemClick(null, row, 0);
		// Picking a row closes the choice dialog.
		assertFalse(choice.isShowing());
	}
}
