/*
 * Lets the user pick a grade, or a grade and a subject, from a cascading menu built from server
 * data. Each button click clears the old lists and starts getGradeInfo on a background thread,
 * which parses stages and their grades into the parallel stageBeans and classBeans lists and posts
 * a message to questionHandler. For the grade menu the handler builds the menu at once. For the
 * subject menu it first calls getSubjectInfo to load courses and builds the menu on the next
 * message. showFragmentMenu toggles the menu fragment, and a selection stores the picked ids and
 * closes it.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.ClassBean;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.StageBean;
import com.veldelor.cascadingmenu.entity.MenuItem;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.fragment.CascadingMenuFragment;
import com.veldelor.listener.CascadingMenuViewOnSelectListener;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class QuestionBankActivity extends FragmentActivity {
	/**
	 * Menu tree handed to the fragment: top-level items with children, rebuilt by questionHandler
	 * after each load.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	@ViewInject(R.id.qusetion_bank_back_btn)
	private ImageView ivQusetionBankBack;
	private CascadingMenuFragment cascadingMenuFragment = null;
	private List<StageBean> stageBeans = new ArrayList<StageBean>();
	/**
	 * Index i holds the grades of the stage at index i in stageBeans.
	 */
	private List<List<ClassBean>> classBeans = new ArrayList<List<ClassBean>>();
	private Button btnBankChoiceClass;
	private Button btnBankChoiceSubject;
	private JudgeNetworkIsAvailable available;
	private CommonLoading commonLoading;
	private UserInfoApplication application;
	/**
	 * classId, phaseId and courseId start from the user's stored values and are replaced by the
	 * ids of the item picked in the menu.
	 */
	private String classId;
	private String phaseId;
	private String courseId;
	/**
	 * Set by the subject button so that the grade load continues with the course load;
	 * getGradeInfo clears it when it sends message 3.
	 */
	private boolean isLoadSubject = false;
	/**
	 * Acts as a busy flag: it is true from a button click until the menu is shown or hidden, or a
	 * load fails, and while it is true both menu buttons ignore clicks.
	 */
	private boolean isLoadingFinish = false;
	@SuppressLint({ "HandlerLeak", "ShowToast" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.questions_bank);
		ViewUtils.inject(this);
		// 获取年级选择和科目选择按钮
		bankGetId();
		application = (UserInfoApplication) getApplicationContext();
		ivQusetionBankBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		classId = application.getUserClassId();
		phaseId = application.getUserPhaseId();
		courseId = application.getUserCourseId();
		// 设置点击事件
		btnBankChoiceClass.setOnClickListener(new QuestionBankListener());
		btnBankChoiceSubject.setOnClickListener(new QuestionBankListener());
		ivQusetionBankBack.setOnClickListener(new QuestionBankListener());
	}
	/**
	 * 功能
	 * 获取点击控件id
	 */
	private void bankGetId() {
		btnBankChoiceClass = (Button) findViewById(R.id.bank_choice_class_btn);
		btnBankChoiceSubject = (Button) findViewById(R.id.bank_choice_subject_btn);
	}
	/**
	 * 功能
	 * 全部年级
	 */
	private void getGradeInfo() {
		commonLoading.createLoading(QuestionBankActivity.this, "获取信息中...");
		new Thread() {
			public void run() {
				// The request blocks, so it runs off the main thread; the literal "{}" is treated
				// as a failed request.
				String result = CommanHttpPostOrGet.doGet(getResources().getString(R.string.prefix) + "grade/getGradeAll");
				Message message = new Message();
				if ("{}".equals(result)) {
					message.what = -1;
					questionHandler.sendMessage(message);
				} else {
					try {
						JSONArray arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							// A grade list is added for every stage, even one with no grades;
							// because the button clears classBeans first, classBeans.get(i) is
							// this stage's list.
							classBeans.add(new ArrayList<ClassBean>());
							JSONObject temp = (JSONObject) arr.get(i);
							StageBean stageBean = new StageBean();
							stageBean.setStageName(temp.get("name").toString());
							stageBean.setStageId(temp.get("id").toString());
							stageBeans.add(stageBean);
							JSONArray grade = (JSONArray) temp.get("grades");
							for (int j = 0; j < grade.length(); j++) {
								JSONObject grades = (JSONObject) grade.get(j);
								ClassBean classBean = new ClassBean();
								classBean.setClassName(grades.get("name").toString());
								classBean.setClassId(grades.get("id").toString());
								classBeans.get(i).add(classBean);
							}
						}
						// Message 3 passes the subject flow on to the course load; message 2
						// builds the grade menu directly.
						Message msg = new Message();
						if (isLoadSubject) {
							msg.what = 3;
							isLoadSubject = false;
						} else {
							msg.what = 2;
						}
						questionHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing key or a wrong type ends the load, which is then reported like
						// a connection failure.
						questionHandler.sendEmptyMessage(-1);
					}
				}
			};
		}.start();
	}
	/**
	 * 功能
	 * 全部科目
	 */
	private List<CourseBean> courseBeans = new ArrayList<CourseBean>();
	private void getSubjectInfo() {
		new Thread() {
			public void run() {
				String url = getString(R.string.prefix);
				String result = CommanHttpPostOrGet.doGet(url + "course/courseAll");
				System.out.println(result);
				Message message = new Message();
				if ("{}".equals(result)) {
					message.what = -1;
					questionHandler.sendMessage(message);
				} else {
					try {
						JSONArray array = new JSONArray(result);
						for (int i = 0; i < array.length(); i++) {
							// Each element is parsed again from its text into a JSONObject before
							// name and id are read.
							JSONObject object = new JSONObject(array.get(i).toString());
							CourseBean courseBean = new CourseBean();
							courseBean.setCourseName(object.get("name").toString());
							courseBean.setCourseId(object.get("id").toString());
							courseBeans.add(courseBean);
						}
						Message message3 = new Message();
						message3.what = 4;
						questionHandler.sendMessage(message3);
					} catch (JSONException e) {
						e.printStackTrace();
						questionHandler.sendEmptyMessage(-1);
					}
				}
			};
		}.start();
	}
	/*
	 * 处理加载结果，生成菜单数据
	 */
	@SuppressLint("HandlerLeak")
	private Handler questionHandler = new Handler() {
		// Handled on the main thread, where the menu and the fragment can be touched; the loading
		// animation is dismissed for every message.
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			// Grade menu: one parent per stage, with that stage's grades as children. For example,
			// stages with 6 and 3 grades give two parents with 6 and 3 children. Each child gets
			// the grade id, the stage id and an empty string, in that order.
			case 2:
				for (int j = 0; j < stageBeans.size(); j++) {
					ArrayList<MenuItem> tempMenuItems = new ArrayList<MenuItem>();
					for (int i = 0; i < classBeans.get(j).size(); i++) {
						tempMenuItems.add(new MenuItem(false, classBeans
								.get(j).get(i).getClassName(), classBeans
								.get(j).get(i).getClassId(), stageBeans.get(j)
								.getStageId(), "", null));
					}
					menuItems.add(new MenuItem(true, stageBeans.get(j)
							.getStageName(), stageBeans.get(j).getStageId(),
							"", "", tempMenuItems));
				}
				showFragmentMenu();
				break;
			case -1:
				// Clearing both flags lets the user press either button again after a failure.
				isLoadingFinish = false;
				isLoadSubject = false;
				Toast.makeText(QuestionBankActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			// Grades are loaded but courses are not yet; the menu is built when message 4 arrives.
			case 3:
				getSubjectInfo();
				break;
			// Subject menu: one parent per stage and grade pair, named stage plus grade, each
			// holding every course. For example, two stages of 3 grades each and 5 courses give 6
			// parents of 5 children. Each child gets its grade id, stage id and course id, while
			// parents get empty ids.
			case 4:
				for (int i = 0; i < stageBeans.size(); i++) {
					for (int j = 0; j < classBeans.get(i).size(); j++) {
						ArrayList<MenuItem> menuItem = new ArrayList<MenuItem>();
						for (int k = 0; k < courseBeans.size(); k++) {
							menuItem.add(new MenuItem(false, courseBeans
									.get(k).getCourseName(), classBeans.get(i)
									.get(j).getClassId(), stageBeans.get(i)
									.getStageId(), courseBeans.get(k)
									.getCourseId(), null));
						}
						menuItems.add(new MenuItem(true, stageBeans.get(i)
								.getStageName()
								+ classBeans.get(i).get(j).getClassName(), "",
								"", "", menuItem));
					}
				}
				showFragmentMenu();
				break;
			}
		}
	};
	// 显示或隐藏菜单fragment
	private void showFragmentMenu() {
		// Toggles the menu. With no fragment it creates one from the current menuItems and places
		// it in R.id.liner. Otherwise it removes the fragment and drops the reference, so the next
		// button press reloads. Either way the busy flag is cleared.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.short_menu_pop_in,
				R.anim.short_menu_pop_out);
		if (cascadingMenuFragment == null) {
			cascadingMenuFragment = CascadingMenuFragment.getInstance();
			cascadingMenuFragment.setMenuItems(menuItems);
			cascadingMenuFragment
					.setMenuViewOnSelectListener(new NMCascadingMenuViewOnSelectListener());
			fragmentTransaction.replace(R.id.liner, cascadingMenuFragment);
		} else {
			fragmentTransaction.remove(cascadingMenuFragment);
			cascadingMenuFragment = null;
		}
		isLoadingFinish = false;
		fragmentTransaction.commit();
	}
	// 回调结果
	class NMCascadingMenuViewOnSelectListener implements
			CascadingMenuViewOnSelectListener {
		@Override
		public void getValue(MenuItem menuItem) {
			classId = menuItem.getClassId();
			phaseId = menuItem.getPhaseId();
			courseId = menuItem.getCourseId();
			showFragmentMenu();
		}
	}
	/**
	 * 功能
	 * 点击事件监听
	 */
	private class QuestionBankListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.qusetion_bank_back_btn://返回按钮点击事件
				finish();
				break;
			case R.id.bank_choice_class_btn:
				// 全部年级点击事件
				if (!isLoadingFinish) {
					isLoadingFinish = true;
					if (cascadingMenuFragment == null) {
						if (available
								.isNetworkAvailable(QuestionBankActivity.this)) {
							// The lists are cleared before loading because getGradeInfo and the
							// handler only append to them.
							stageBeans.clear();
							classBeans.clear();
							menuItems.clear();
							getGradeInfo();
						} else {
							isLoadingFinish = false;
							Toast.makeText(QuestionBankActivity.this, "当前没有网络",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						showFragmentMenu();
					}
				}
				break;
			case R.id.bank_choice_subject_btn:
				// 全部科目点击事件
				if (!isLoadingFinish) {
					isLoadingFinish = true;
					if (cascadingMenuFragment == null) {
						if (available
								.isNetworkAvailable(QuestionBankActivity.this)) {
							stageBeans.clear();
							classBeans.clear();
							courseBeans.clear();
							menuItems.clear();
							// Also clears courseBeans and sets isLoadSubject, so the grade load is
							// followed by the course load.
							isLoadSubject = true;
							getGradeInfo();
						} else {
							isLoadingFinish = false;
							Toast.makeText(QuestionBankActivity.this, "当前没有网络",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						showFragmentMenu();
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
