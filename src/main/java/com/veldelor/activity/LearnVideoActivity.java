/*
 * Shows a paged list of learning videos from a server, filtered by a phase, grade and course
 * chosen in a cascading menu. Worker threads do the HTTP GETs and JSON parsing, fill the shared
 * lists, then post numbered messages to videoHandler, which updates the list or menu on the main
 * thread. The grade button goes getGradeInfo, then message 2, then showFragmentMenu; the subject
 * button goes getGradeInfo, then 3, getSubjectInfo, then 4. A menu choice updates the filter ids,
 * resets to page 1 and refetches, while pulling up loads the next page. downLoadVideo plays a
 * stored copy if one exists, else opens a download dialog.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.LearnVideoAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.ClassBean;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.StageBean;
import com.veldelor.bean.VideoInfoBean;
import com.veldelor.cascadingmenu.entity.MenuItem;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.DownLoadDialog;
import com.veldelor.fragment.CascadingMenuFragment;
import com.veldelor.listener.CascadingMenuViewOnSelectListener;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.utils.GetAllMp4FileUtil;
import com.veldelor.utils.PlayVideoUtil;
import com.veldelor.utils.URLAvailability;
import com.veldelor.xview.XListView;
import com.veldelor.yiquatutor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：学习视频的Act
 */
public class LearnVideoActivity extends FragmentActivity implements
		XListView.IXListViewListener {

	/**
	 * Filled by ViewUtils.inject in onCreate; its click closes the activity.
	 */
	@ViewInject(R.id.learn_video_back_btn)
	private ImageButton learn_video_back_btn;

	private Button btnChoiceClass;// 选择年级
	private Button btnChoiceSubject;// 选择科目
	private UserInfoApplication app;
	private XListView videoListView;
	private Handler videoListHandler;
	private LearnVideoAdapter learnVideoAdapter;
	/**
	 * Last page parsed by getLearnVideoInfo; videoHandler case 1 reads its length to detect the
	 * end of the list.
	 */
	private JSONArray array;
	/**
	 * Current page number, starting at 1. onLoadMore raises it before fetching, and a failed or
	 * empty page lowers it again, so the next pull retries the same page: an empty page 3 sets it
	 * back to 2, and the next pull asks for 3 again.
	 */
	private int index = 1;
	private boolean isLoading = false;// 是否已经在加载
	private CommonLoading commonLoading;
	private JudgeNetworkIsAvailable available;
	/**
	 * The list the adapter holds; it is refilled in place from videoInfoBeans, so the adapter
	 * keeps the same list instance.
	 */
	private List<VideoInfoBean> newVideoInfoBeans;
	/**
	 * While true, the next message reaching videoHandler dismisses the loading dialog and clears
	 * the flag.
	 */
	private boolean isLoad = true;// 是否需要关闭加载框
	/**
	 * Accumulates every loaded page; cleared when the filter changes.
	 */
	private List<VideoInfoBean> videoInfoBeans = new ArrayList<VideoInfoBean>();// 视频资源集合
	/**
	 * Both scroll values are recorded by the scroll listener and restored after each page load, so
	 * appending items does not jump the list to the top.
	 */
	private int scrollPos;// 列表第一个可见项的索引
	private int scrollTop;// 代表刷新时顶端控件的相对高度（像素）
	private TextView class_tv;// 年级标题
	private TextView subject_tv;// 科目标题
	/**
	 * Top-level menu entries, passed by reference to the fragment and rebuilt by videoHandler
	 * cases 2 and 4.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>(); // 保存菜单的list
	private CascadingMenuFragment cascadingMenuFragment = null; // 级联菜单容器
	/**
	 * stageBeans.get(i) and classBeans.get(i) describe the same stage; getGradeInfo builds both in
	 * step.
	 */
	private List<StageBean> stageBeans = new ArrayList<StageBean>();// 用来存放获取的数据
	private List<List<ClassBean>> classBeans = new ArrayList<List<ClassBean>>();
	private List<CourseBean> courseBeans = new ArrayList<CourseBean>();
	/**
	 * Filter ids; null until chosen, then sent as URL parameters.
	 */
	private String classId;
	private String phaseId;
	private String courseId;
	/**
	 * Marks that the grade request came from the subject button, so videoHandler continues with
	 * the course list.
	 */
	private boolean isLoadSubject = false;
	/**
	 * True from a menu button click until showFragmentMenu runs or the request fails; further
	 * clicks are ignored meanwhile, and case -1 uses it to tell a menu failure from a video
	 * failure.
	 */
	private boolean isLoadingFinish = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android rejects the window feature.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.learning_video);
		// Fills the @ViewInject fields; learn_video_back_btn is null before this.
		ViewUtils.inject(this);
		// Registered here and popped again in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		learnVideoGetId();
		learn_video_back_btn.setImageDrawable(getResources().getDrawable(
				R.drawable.back_bg));
		videoListHandler = new Handler();
		commonLoading = new CommonLoading();
		app = (UserInfoApplication) getApplicationContext();
		available = new JudgeNetworkIsAvailable();
		class_tv = (TextView) findViewById(R.id.class_tv);
		subject_tv = (TextView) findViewById(R.id.subject_tv);
		videoListView = (XListView) findViewById(android.R.id.list);
		// Pull-up loading calls onLoadMore and pull-down calls onRefresh on this activity.
		videoListView.setPullLoadEnable(true);
		videoListView.setXListViewListener(this);
		// The first page is fetched only when a network is present; the dialog is dismissed by
		// videoHandler because isLoad starts true.
		if (available.isNetworkAvailable(LearnVideoActivity.this)) {
			commonLoading.createLoading(LearnVideoActivity.this, "获取视频中...");
			// Null ids become empty strings, since concatenating null would put the text "null"
			// into the URL.
			courseId = courseId == null ? "" : courseId;
			classId = classId == null ? "" : classId;
			phaseId = phaseId == null ? "" : phaseId;
			getLearnVideoInfo(index, courseId, classId, phaseId);
		} else {
			Toast.makeText(LearnVideoActivity.this, "当前没有可用网络",
					Toast.LENGTH_SHORT).show();
		}
		videoListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first visible index is saved only when scrolling stops, but the top offset
				// on every state change; with no children the offset is 0.
				if (scrollState == SCROLL_STATE_IDLE) {// 滚动停止
					scrollPos = videoListView.getFirstVisiblePosition();
				}
				View v = videoListView.getChildAt(0);
				scrollTop = (v == null) ? 0 : v.getTop();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// 设置监听listener
		btnChoiceClass.setOnClickListener(new LearnVideoListener());
		// One listener class serves all three buttons, switching on the view id.
		btnChoiceSubject.setOnClickListener(new LearnVideoListener());
		learn_video_back_btn.setOnClickListener(new LearnVideoListener());
	}

	/**
	 * 功能描述：获取布局中的ID
	 */
	private void learnVideoGetId() {
		btnChoiceClass = (Button) findViewById(R.id.learn_video_choice_class_btn);
		btnChoiceSubject = (Button) findViewById(R.id.learn_video_choice_subject_btn);
	}

	/**
	 * 功能描述：监听器
	 */
	private class LearnVideoListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// 返回键
			case R.id.learn_video_back_btn:
				finish();
				break;
			// 选择年级
			case R.id.learn_video_choice_class_btn:
				// If the menu is already shown, the click closes it through showFragmentMenu
				// instead of fetching again.
				if (!isLoadingFinish) {
					isLoadingFinish = true;
					if (cascadingMenuFragment == null) {
						if (available
								.isNetworkAvailable(LearnVideoActivity.this)) {
							// The lists are cleared so the stage and grade lists restart at index
							// 0 and stay aligned.
							stageBeans.clear();
							classBeans.clear();
							menuItems.clear();
							getGradeInfo();
						} else {
							// Cleared so the next click can try again.
							isLoadingFinish = false;
							Toast.makeText(LearnVideoActivity.this, "当前没有网络",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						showFragmentMenu();
					}
				}
				break;
			// 选择科目
			case R.id.learn_video_choice_subject_btn:
				if (!isLoadingFinish) {
					isLoadingFinish = true;
					if (cascadingMenuFragment == null) {
						if (available
								.isNetworkAvailable(LearnVideoActivity.this)) {
							stageBeans.clear();
							classBeans.clear();
							courseBeans.clear();
							menuItems.clear();
							// Makes the grade result go on to build the course menu.
							isLoadSubject = true;
							getGradeInfo();
						} else {
							isLoadingFinish = false;
							Toast.makeText(LearnVideoActivity.this, "当前没有网络",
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

	/**
	 * 功能描述：获取当前所有的学段
	 */
	private void getGradeInfo() {
		// isLoad is set so whichever message this request produces dismisses the dialog.
		commonLoading.createLoading(LearnVideoActivity.this, "获取信息中...");
		isLoad = true;
		new Thread() {

			@Override
			public void run() {
				String url = getResources().getString(R.string.prefix)
						+ "grade/getGradeAll";
				String result = CommanHttpPostOrGet.doGet(url);
				// A "{}" reply is treated as a failure and reported with code -1.
				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = -1;
					videoHandler.sendMessage(message);
				} else {
					try {
						// Expects an array of stages with name, id and a grades array of {name,
						// id}. A new sublist is added at index i for each stage, so
						// classBeans.get(i) lines up with stageBeans.get(i).
						JSONArray arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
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
								classBean.setClassName(grades.get("name")
										.toString());
								classBean.setClassId(grades.get("id")
										.toString());
								classBeans.get(i).add(classBean);
							}
						}

						Message msg = new Message();
						// Subject path: code 3, and the flag is cleared for the next request;
						// grade path: code 2.
						if (isLoadSubject) {
							msg.what = 3;
							isLoadSubject = false;
						} else {
							msg.what = 2;
						}
						if (!isLoadSubject) {
							isLoad = true;
						}
						videoHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						videoHandler.sendEmptyMessage(-1);
					}
				}
			}
		}.start();
	}

	/**
	 * 功能描述：获取科目信息
	 */
	private void getSubjectInfo() {
		// Builds nine fixed courses with ids "1" to "9" without any network call, then posts code
		// 4.
		new Thread() {

			@Override
			public void run() {
				CourseBean courseBean = new CourseBean();
				courseBean.setCourseName("语文");
				courseBean.setCourseId("1");
				courseBeans.add(courseBean);
				CourseBean courseBean1 = new CourseBean();
				courseBean1.setCourseName("数学");
				courseBean1.setCourseId("2");
				courseBeans.add(courseBean1);
				CourseBean courseBean2 = new CourseBean();
				courseBean2.setCourseName("外语");
				courseBean2.setCourseId("3");
				courseBeans.add(courseBean2);
				CourseBean courseBean3 = new CourseBean();
				courseBean3.setCourseName("物理");
				courseBean3.setCourseId("4");
				courseBeans.add(courseBean3);
				CourseBean courseBean4 = new CourseBean();
				courseBean4.setCourseName("化学");
				courseBean4.setCourseId("5");
				courseBeans.add(courseBean4);
				CourseBean courseBean5 = new CourseBean();
				courseBean5.setCourseName("生物");
				courseBean5.setCourseId("6");
				courseBeans.add(courseBean5);
				CourseBean courseBean6 = new CourseBean();
				courseBean6.setCourseName("政治");
				courseBean6.setCourseId("7");
				courseBeans.add(courseBean6);
				CourseBean courseBean7 = new CourseBean();
				courseBean7.setCourseName("历史");
				courseBean7.setCourseId("8");
				courseBeans.add(courseBean7);
				CourseBean courseBean8 = new CourseBean();
				courseBean8.setCourseName("地理");
				courseBean8.setCourseId("9");
				courseBeans.add(courseBean8);
				Message message = new Message();
				message.what = 4;
				videoHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * 功能描述：获取视频的信息
	 */
	private void getLearnVideoInfo(final int size, final String courseId,
			final String classId, final String phaseId) {
		// The size parameter is the page number, with 10 items per page. Each object needs
		// videoname, videoDate, videourl and imgUrl, or JSONException leads to code -1. Thumbnails
		// are downloaded on this worker thread; an empty or "null" imgUrl gives a null bitmap.
		new Thread() {

			@Override
			public void run() {
				String url = getString(R.string.prefix);
				String result = CommanHttpPostOrGet.doGet(url
						+ "video/serchVideo?courseId=" + courseId + "&phaseId="
						+ phaseId + "&classId=" + classId + "&pageNumber="
						+ size + "&pageSize=" + 10);
				Message message = new Message();
				if ("{}".equals(result)) {
					message.what = -1;
					videoHandler.sendMessage(message);
				} else {
					try {
						// Kept in the field so case 1 can test for an empty page; items are
						// appended to videoInfoBeans.
						array = new JSONArray(result);
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = (JSONObject) array.get(i);
							VideoInfoBean bean = new VideoInfoBean();
							bean.setVideoName(jsonObject.get("videoname")
									.toString());
							bean.setVideoCreateDate(jsonObject.get("videoDate")
									.toString());
							bean.setVideoUrl(jsonObject.get("videourl")
									.toString());
							if (!"".equals(jsonObject.get("imgUrl").toString())
									&& !"null".equals(jsonObject.get("imgUrl")
											.toString())
									&& jsonObject.get("imgUrl").toString() != null) {
								bean.setVideoBitmap(ChangeBitmapUtil
										.getBitmap(jsonObject.get("imgUrl")
												.toString()));
							} else {
								bean.setVideoBitmap(null);
							}
							videoInfoBeans.add(bean);
						}
						isLoad = true;
						message.what = 1;
						videoHandler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						videoHandler.sendEmptyMessage(-1);
					}
				}
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread. Codes
	 * are -1 failure, 1 page loaded, 2 grades ready, 3 grades ready for subjects, 4 courses ready.
	 */
	@SuppressLint({ "HandlerLeak", "ShowToast" })
	private Handler videoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (isLoad) {
				isLoad = false;
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				Toast.makeText(LearnVideoActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
				// On a video failure the page increment is undone: if the first request fails,
				// index drops to 0, and the next pull asks for page 1 again.
				if (isLoadingFinish) {// 年级信息获取失败
					isLoadingFinish = false;
					isLoadSubject = false;
				} else {// 视频信息获取失败
					index--;
					onLoad();
				}
				break;
			case 1:
				// An empty page means the previous page was the last.
				if (array.length() == 0) {
					index--;
					Toast.makeText(LearnVideoActivity.this, "已是最后一页", 2 * 1000)
							.show();
					onLoad();
				} else {
					if (newVideoInfoBeans != null) {
						newVideoInfoBeans.clear();
					} else {
						newVideoInfoBeans = new ArrayList<VideoInfoBean>();
					}
					// All pages so far are copied into the adapter's list, so notifyDataSetChanged
					// shows the full list.
					for (int i = 0; i < videoInfoBeans.size(); i++) {
						newVideoInfoBeans.add(videoInfoBeans.get(i));
					}
					if (learnVideoAdapter == null) {
						learnVideoAdapter = new LearnVideoAdapter(
								LearnVideoActivity.this, newVideoInfoBeans);
						videoListView.setAdapter(learnVideoAdapter);
					} else {
						learnVideoAdapter.notifyDataSetChanged();
					}
					videoListView.setSelectionFromTop(scrollPos, scrollTop);
					onLoad();
				}
				break;
			case 2:
				// Builds a two-level menu with one parent per stage holding the stage id, and
				// child grades carrying the class id, the stage id as phase id, and both names for
				// the title.
				for (int i = 0; i < stageBeans.size(); i++) {
					ArrayList<MenuItem> tempMenuItems = new ArrayList<MenuItem>();
					for (int j = 0; j < classBeans.get(i).size(); j++) {
						MenuItem mi = new MenuItem(false, classBeans.get(i)
								.get(j).getClassName(), classBeans.get(i).get(j)
								.getClassId(), stageBeans.get(i).getStageId(),
								"", null);
						mi.setPhaseName(stageBeans.get(i).getStageName());
						mi.setClassName(classBeans.get(i).get(j).getClassName());
						tempMenuItems.add(mi);
					}
					menuItems.add(new MenuItem(true, stageBeans.get(i)
							.getStageName(), stageBeans.get(i).getStageId(), "",
							"", tempMenuItems));
				}
				showFragmentMenu();
				break;
			case 3:
				getSubjectInfo();
				break;
			case 4:
				// Builds one parent per grade, across all stages, each holding every course, e.g.
				// 3 stages with 3, 3 and 6 grades give 12 parents of 9 courses. The parents have
				// empty ids, so a choice yields only a course id.
				for (int i = 0; i < stageBeans.size(); i++) {
					for (int j = 0; j < classBeans.get(i).size(); j++) {
						ArrayList<MenuItem> menuItem = new ArrayList<MenuItem>();
						for (int k = 0; k < courseBeans.size(); k++) {
							MenuItem mi = new MenuItem(false, courseBeans
									.get(k).getCourseName(), "", "", courseBeans
									.get(k).getCourseId(), null);
							mi.setCourseName(courseBeans.get(k).getCourseName());
							menuItem.add(mi);
						}
						menuItems.add(new MenuItem(true, "", "", "", "",
								menuItem));
					}
				}
				// 显示菜单选项
				showFragmentMenu();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 功能描述：显示或关闭级联菜单
	 */
	private void showFragmentMenu() {
		// Toggles the menu: with no fragment it creates one, gives it menuItems and the select
		// listener and puts it in R.id.liner; otherwise it removes the fragment and nulls the
		// field. Either way the buttons are unlocked again.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// FragmentTransaction 切换动画
		fragmentTransaction.setCustomAnimations(
				R.anim.short_menu_pop_in,
				R.anim.short_menu_pop_out);
		if (cascadingMenuFragment == null) {
			cascadingMenuFragment = CascadingMenuFragment
					.getInstance();
			cascadingMenuFragment.setMenuItems(menuItems); // 给级联菜单赋值
			cascadingMenuFragment
					.setMenuViewOnSelectListener(new NMCascadingMenuViewOnSelectListener());
			fragmentTransaction.replace(R.id.liner,
					cascadingMenuFragment);
		} else {
			fragmentTransaction.remove(cascadingMenuFragment);
			cascadingMenuFragment = null;
		}
		isLoadingFinish = false;
		fragmentTransaction.commit();
	}

	class NMCascadingMenuViewOnSelectListener implements
			CascadingMenuViewOnSelectListener {

		@SuppressLint("ShowToast")
		@Override
		public void getValue(MenuItem menuItem) {
			// Only non-empty ids replace the filters, so choosing a course keeps the earlier grade
			// and phase, and choosing a grade keeps the course.
			String cId = menuItem.getClassId();
			String pId = menuItem.getPhaseId();
			String coId = menuItem.getCourseId();
			if (cId != null && cId.length() > 0) {
				classId = cId;
			}
			if (pId != null && pId.length() > 0) {
				phaseId = pId;
			}
			if (coId != null && coId.length() > 0) {
				courseId = coId;
			}
			// The fragment is non-null here, so this closes the menu.
			showFragmentMenu();
			if (menuItem.getPhaseName() != null
					&& menuItem.getPhaseName().length() > 0
					&& menuItem.getClassName() != null
					&& menuItem.getClassName().length() > 0) {
				class_tv.setText(menuItem.getPhaseName()
						+ menuItem.getClassName());
			}
			if (menuItem.getCourseName() != null
					&& menuItem.getCourseName().length() > 0) {
				subject_tv.setText(menuItem.getCourseName());
			}
			// A new filter restarts at page 1 and drops the accumulated items before fetching.
			index = 1;
			videoInfoBeans.clear();
			getLearnVideoInfo(index, courseId, classId, phaseId);
		}
	}

	/**
	 * 功能描述：停止刷新和加载更多
	 */
	private void onLoad() {
		// Ends both the header and footer indicators and releases isLoading so another load-more
		// can start.
		videoListView.stopRefresh();
		videoListView.stopLoadMore();
		videoListView.setRefreshTime("");
		isLoading = false;
	}

	@Override
	public void onRefresh() {
		// Pull-down does not refetch; it only ends the indicators.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// Ignored while a load is pending; the fetch starts on the main thread after a 2-second
		// delay, and only then is the page number raised.
		if (!isLoading) {
			isLoading = true;
			videoListHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					index++;
					getLearnVideoInfo(index, courseId, classId, phaseId);
				}
			}, 2 * 1000);
		}
	}

	/**
	 * 功能描述：下载视频
	 */
	public void downLoadVideo(final Activity context, final String url) {
		// On a worker thread, checks that the URL is reachable and takes the name after the last
		// '/', e.g. ".../v/b.mp4" gives "b.mp4". It plays a copy from the YiQu folder, else a path
		// from getAllMp4File, else posts code 2 to show the download dialog; an unreachable URL
		// posts code 1.
		new Thread() {

			@Override
			public void run() {
				// 判断视频地址是否可用
				if (URLAvailability.isConnect(url)) {
					String fileName = url.substring(url.lastIndexOf('/') + 1);
					// 第一步判断这个视频是否是下载过的
					String videoUrl = GetAllMp4FileUtil.getAllMp4File(context,
							fileName);
					// 确保SD卡上的下载目录存在
					File dir = new File(Environment
							.getExternalStorageDirectory() + "/YiQu/");
					// Creates the YiQu download folder on external storage if missing.
					if (!dir.isDirectory()) {
						dir.mkdirs();
					}
					if ("".equals(url)) {
						Toast.makeText(context, "该视频已不存在", Toast.LENGTH_SHORT).show();
					} else {
						// 判断这个视频手机是否已经存储过了（防止重复下载）
						if (GetAllMp4FileUtil.IsHaveVideo(Environment
								.getExternalStorageDirectory() + "/YiQu",
								fileName)) {
							File file = new File(dir + "/" + fileName);
							Intent intent = PlayVideoUtil
									.getVideoFileIntent(file);
							context.startActivity(intent);
						} else {
							if (!"".equals(videoUrl)) {
								File file = new File(videoUrl);
								Intent intent = PlayVideoUtil
										.getVideoFileIntent(file);
								context.startActivity(intent);
							} else {
								// 弹出下载对话框
								Message msg = Message.obtain();
								msg.what = 2;
								Bundle data = msg.getData();
								data.putString("url", url);
								msg.setData(data);
								downLoadVideoHandler.sendMessage(msg);
							}
						}
					}
				} else {
					Message msg = Message.obtain();
					msg.what = 1;
					downLoadVideoHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 功能描述：下载视频的handler
	 */
	private Handler downLoadVideoHandler = new Handler() {

		// Runs on the main thread, where toasts and dialogs may be shown.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(LearnVideoActivity.this, "视频地址不正确", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				String url = msg.getData().getString("url");
				Dialog downloadDialod = new DownLoadDialog(
						LearnVideoActivity.this, url);
				downloadDialod.show();
				break;
			default:
				break;
			}
		};
	};

	protected void onDestroy() {
		// Undoes the pushActivity from onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
