/*
 * Runs the app's main screen, where five bottom buttons each swap one fragment into the
 * contactContent container, and the field select records which button's tab is showing. Every
 * switch greys all buttons through resetHomeBtn, highlights the chosen one, then calls
 * changeTabFragment to replace the container's content. On creation the activity stores itself in
 * a static field and an activity stack; on destruction it undoes both, sends an offline-status
 * request and stops a shared service. Leaving with the back key takes two presses within two
 * seconds, unless a pending answer request hands the key to a teacher fragment.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.fragment.DiscoverFragment;
import com.veldelor.fragment.HomeFragment;
import com.veldelor.fragment.InteractFragment;
import com.veldelor.fragment.MeFragment;
import com.veldelor.fragment.MyTeacherFragment;
import com.veldelor.fragment.RechargeFragment;
import com.veldelor.yiquatutor.R;

/**
 * 主界面，底部导航栏，用Fragment加载主要的功能块
 */
@SuppressLint("NewApi")
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * 互动按钮
	 */
	@ViewInject(R.id.home_bottom_interact_btn)
	private Button interactBtn;
	/**
	 * 发现按钮
	 */
	@ViewInject(R.id.home_bottom_discover_btn)
	private Button discoverBtn;
	
	/**
	 * 我按钮
	 */
	@ViewInject(R.id.home_bottom_me_btn)
	private Button meBtn;
	/**
	 * 首页按钮
	 */
	@ViewInject(R.id.home_bottom_home_btn)
	private Button homeBtn;
	
	/**
	 * 充值按钮
	 */
	@ViewInject(R.id.home_bottom_recharge_btn)
	private Button rechargeBtn;

	
	/**
	 * Created on first use and kept, so returning to the home tab reuses the same instance.
	 */
	private HomeFragment homeFragment;
	
	/**
	 * Kept across tab switches; on every later selection its reset method runs before it is shown
	 * again.
	 */
	private InteractFragment interac;
	
	/**
	 * Holds the resource id of the selected bottom button; onClick compares against it so tapping
	 * the current tab does nothing.
	 */
	public int select;

	private UserInfoApplication application;
	
	/**
	 * Replaced by a new instance on every call to toRechargeFragment, unlike the other tabs.
	 */
	private RechargeFragment rechargeFragment;
	
	private DiscoverFragment discoverFragment;
	

	private MeFragment meFragment;
	
	/**
	 * 判断网络是否可用
	 */
	private JudgeNetworkIsAvailable available;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.home_layout);
		// Fills the ViewInject fields and binds the OnClick handler from the layout just set, so
		// it has to follow setContentView.
		ViewUtils.inject(this); 
		

		// 把当前Activity加入堆栈管理
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		
		// 把当前Activity赋值到全局变量中
		UserInfoApplication.homeActivity = this;
		
		application = (UserInfoApplication) getApplicationContext();
		
		available = new JudgeNetworkIsAvailable();

		// 第一次进入程序默认显示首页
		select = R.id.home_bottom_home_btn;
		// select already holds the home id here, so this call bypasses onClick's check and draws
		// the initial home state directly.
		changeTabFragmentHome();
	}

	@OnClick({R.id.home_bottom_interact_btn, R.id.home_bottom_discover_btn,
		 R.id.home_bottom_recharge_btn,R.id.home_bottom_home_btn, R.id.home_bottom_me_btn })
	@Override
	public void onClick(View v) {
		// Each case acts only when the tapped button differs from select; for example, a second
		// tap on the Me button changes nothing.
		switch (v.getId()) {
		case R.id.home_bottom_interact_btn:
			if (select != R.id.home_bottom_interact_btn) {
				select = R.id.home_bottom_interact_btn;
				resetHomeBtn();
				interactBtn.setTextColor(Color.parseColor("#137DA5"));
				setDrawablesTop(interactBtn, R.drawable.home_interact_1);

				if (interac == null) {
					interac = new InteractFragment();
				} else {
					interac.reset();
				}
				changeTabFragment(interac);
			}
			break;
		case R.id.home_bottom_me_btn:
			if (select != R.id.home_bottom_me_btn) {
				select = R.id.home_bottom_me_btn;
				resetHomeBtn();
				meBtn.setTextColor(Color.parseColor("#137DA5"));
				setDrawablesTop(meBtn, R.drawable.home_me_1);
				if (meFragment == null) {
					meFragment = new MeFragment();
				}
				changeTabFragment(meFragment);
			}
			break;
		case R.id.home_bottom_home_btn:
			if (select != R.id.home_bottom_home_btn) {
				select = R.id.home_bottom_home_btn;
				changeTabFragmentHome();
			}
			break;
		case R.id.home_bottom_recharge_btn:
			if (select != R.id.home_bottom_recharge_btn) {
				// select is assigned inside toRechargeFragment, which is public so other code can
				// also jump straight to this tab.
				toRechargeFragment();
			}
			break;
		case R.id.home_bottom_discover_btn:
			if (select != R.id.home_bottom_discover_btn) {
				select = R.id.home_bottom_discover_btn;
				resetHomeBtn();
				discoverBtn.setTextColor(Color.parseColor("#137DA5"));
				setDrawablesTop(discoverBtn, R.drawable.home_discover_1);
				if (discoverFragment == null) {
					discoverFragment = new DiscoverFragment();
				}
				changeTabFragment(discoverFragment);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 去到充值Fragment界面
	 */
	public void toRechargeFragment() {
		select = R.id.home_bottom_recharge_btn;
		resetHomeBtn();
		rechargeBtn.setTextColor(Color.parseColor("#137DA5"));
		setDrawablesTop(rechargeBtn, R.drawable.home_recharge_1);
		// A fresh fragment on each visit, so no recharge screen state survives between visits.
		rechargeFragment = new RechargeFragment();
		changeTabFragment(rechargeFragment);
	}
	
	/**
	 * 重置底部所有按钮为未选中状态
	 */
	public void resetHomeBtn() {
		interactBtn.setTextColor(Color.parseColor("#999999"));
		meBtn.setTextColor(Color.parseColor("#999999"));
		homeBtn.setTextColor(Color.parseColor("#999999"));
		rechargeBtn.setTextColor(Color.parseColor("#999999"));
		discoverBtn.setTextColor(Color.parseColor("#999999"));
		setDrawablesTop(interactBtn, R.drawable.home_interact_0);
		setDrawablesTop(meBtn, R.drawable.home_me_0);
		setDrawablesTop(homeBtn, R.drawable.home_home_0);
		setDrawablesTop(rechargeBtn, R.drawable.home_recharge_0);
		setDrawablesTop(discoverBtn, R.drawable.home_discover_0);
	}

	/**
	 * 用Fragment加载主要功能块
	 * 
	 * @param fragment
	 *            要加载的Fragment
	 */
	public void changeTabFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.contactContent, fragment);
		// Commits even after the activity has saved its state, so a switch made then may be lost
		// on restore instead of throwing.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 切换到首页Fragment，已创建过则复用
	 */
	public void changeTabFragmentHome() {
		resetHomeBtn();
		homeBtn.setTextColor(Color.parseColor("#137DA5"));
		setDrawablesTop(homeBtn, R.drawable.home_home_1);

		if (homeFragment == null) {
			homeFragment = new HomeFragment();
		}
		changeTabFragment(homeFragment);

	}

	/**
	 * 给Button加Icon
	 * 
	 * @param button
	 * @param drawableId
	 */
	public void setDrawablesTop(Button button, int drawableId) {
		// Places the icon above the text at its intrinsic size and clears the other three sides.
		button.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
				getResources().getDrawable(drawableId), null, null);
	}

	
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
	 * the first press always show it.
	 */
	private long firstTime = 0;  
	   
	  @Override  
	    public boolean onKeyDown(int keyCode, KeyEvent event) {  
	        switch (keyCode) {  
	        case KeyEvent.KEYCODE_BACK:  
	            // Looks in the me_fragment_content container, which only exists while the Me tab's
	            // layout is showing; otherwise the result is null and the check fails.
	            Fragment teacher = getSupportFragmentManager().findFragmentById(R.id.me_fragment_content);
	            if (UserInfoApplication.isRequestAnswer && teacher instanceof MyTeacherFragment) {//答疑请求中：交给我的老师页询问取消
	                return ((MyTeacherFragment) teacher).onKeyUp(keyCode, event);
	            }
	            long secondTime = System.currentTimeMillis();     
	            // Example: a press at 10000 ms gives 10000 − 0 > 2000, so the hint shows and
	            // firstTime becomes 10000; a press at 11500 gives 1500 and takes the exit branch.
	            if (secondTime - firstTime > 2000) {                                         //如果两次按键时间间隔大于2秒，则不退出  
	                Toast.makeText(HomeActivity.this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f",
	                        Toast.LENGTH_SHORT).show();
	                firstTime = secondTime;                                                //更新firstTime  
	                return true;  
	            } else {                                                                                    //两次按键小于2秒时，退出应用  
	            	// No return here, so after the pop control falls through to super.onKeyDown,
	            	// which also applies the default back handling.
	            	ScreenStopManager.getScreenStopManager().popAllActivityExceptOne2(LoadingActivity.class);
	            }  
	        }
	        return super.onKeyDown(keyCode, event);
	    
	    } 
    
    /**
     * Runs its cleanup before super.onDestroy, while the application reference and resources are
     * still usable.
     */
    @Override
    protected void onDestroy() {
    	/**
    	 * 网络可用的话
    	 */
    	if (available.isNetworkAvailable(HomeActivity.this)) {
    		/**
    		 * 调用离线的接口
    		 */
			new Thread() {
				@Override
				public void run() {
					String prefix = getString(R.string.prefix);
					// Done on a separate thread because the request blocks; it reports status 0
					// for the current user id, and the activity does not wait for it.
					CommanHttpPostOrGet.doGet(prefix + "user/updateOnLineStatus?userId=" + application.getsUserId() + "&onLineStatusNum=0");
				}
			}.start();
		}
    	
    	// 把当前全局变量HomeActivity赋值null
		UserInfoApplication.homeActivity = null;
		// 停掉当前服务
		if (UserInfoApplication.connectService != null) {
			// Stops the shared service only when one is set, so destroying the screen without a
			// running service is harmless.
			UserInfoApplication.connectService.stopSelf();
		}
		// 把当前Activity从堆栈移除
		ScreenStopManager.getScreenStopManager().popActivity(HomeActivity.this);
		
    	super.onDestroy();
    }

}
