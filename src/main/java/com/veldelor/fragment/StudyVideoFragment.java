/*
 * Shows a paged list of learning videos fetched from the server, filtered by stage, class and
 * course picked in a cascading menu, and opens or offers to download a chosen video. Network calls
 * run on worker threads that parse JSON and post codes to videoHandler on the main thread: -1
 * failure, 1 a video page, 2 or 3 grade data ready, 4 course list ready. The class button builds a
 * stage-and-class menu through code 2. The subject button goes through 3 and getSubjectInfo to 4
 * for a course menu. Choosing an item resets paging to page 1 and refetches. The flags isLoad,
 * isLoading and isLoadingFinish hold the loading dialog, load-more and menu-click state shared by
 * these paths.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.veldelor.dialog.DownLoadDialog;
import com.veldelor.listener.CascadingMenuViewOnSelectListener;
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
 * 
 * @Description: 视屏学习
 */
public class StudyVideoFragment extends Fragment implements XListView.IXListViewListener {
	
	/**
	 * Injected by ViewUtils.inject in onCreateView and null until then.
	 */
	@ViewInject(R.id.learn_video_back_btn)
	private ImageButton learn_video_back_btn;
	
	private Button btnChoiceClass,btnChoiceSubject;
	private TextView class_tv, subject_tv;			// 显示的年级，课程
	/**
	 * Current 1-based page sent as pageNumber with pageSize 10. onLoadMore raises it, and an empty
	 * or failed page lowers it again, so it tracks the last page that loaded.
	 */
	private int index = 1;
	/**
	 * isLoading keeps onLoadMore to one pending request until onLoad clears it. isLoad tells the
	 * next videoHandler message to dismiss commonLoading; it starts true because onCreateView may
	 * open that dialog.
	 */
	private boolean isLoading = false, isLoad = true;
	private Handler videoListHandler;
	private XListView videoListView;
	private LearnVideoAdapter learnVideoAdapter;
	private CommonLoading commonLoading;

	/**
	 * Cleared before each menu fetch, rebuilt by handler case 2 or 4 and handed to
	 * CascadingMenuFragment.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();			// 级联菜单所有信息
	private CascadingMenuFragment cascadingMenuFragment = null;
	private JudgeNetworkIsAvailable available;
	private List<StageBean> stageBeans = new ArrayList<StageBean>();			// 年级信息
	/**
	 * Parallel to stageBeans: classBeans.get(i) holds the classes of stageBeans.get(i);
	 * getGradeInfo fills both in one pass.
	 */
	private List<List<ClassBean>> classBeans = new ArrayList<List<ClassBean>>();  // 年级对应班级信息
	private List<CourseBean> courseBeans = new ArrayList<CourseBean>();			 // 课程信息
	/**
	 * Set by the subject button so getGradeInfo sends code 3 instead of 2; reset as soon as that
	 * code is chosen.
	 */
	private boolean isLoadSubject = false;

	/**
	 * Filter ids sent with each video query; an empty string means no filter on that field.
	 */
	private String classId,phaseId,courseId;
	private String prefix;

	/**
	 * First visible position and its pixel offset, restored after a page is appended so the list
	 * does not jump.
	 */
	private int scrollTop;
	private int scrollPos;
	private UserInfoApplication application;
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.learning_video, null);
		// Must run before learn_video_back_btn is used two lines below, because xUtils fills that
		// field here.
		ViewUtils.inject(this, view);						// 获取xUtils注解元素
		learnVideoGetId(view);
		learn_video_back_btn.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		prefix = getString(R.string.prefix);
		videoListHandler = new Handler();
		commonLoading = new CommonLoading();
		application = (UserInfoApplication) getActivity().getApplicationContext();
		
		available = new JudgeNetworkIsAvailable();
		class_tv = (TextView) view.findViewById(R.id.class_tv);
		subject_tv = (TextView) view.findViewById(R.id.subject_tv);
		videoListView = (XListView) view.findViewById(android.R.id.list);

		// Lets pulling the list footer call onLoadMore.
		videoListView.setPullLoadEnable(true);

		videoListView.setXListViewListener(this);

		// 判读手机网络是否可用并加载相应页面数据
		if (available.isNetworkAvailable(getActivity())) {

			commonLoading.createLoading(getActivity(), "获取视频中...");

			// phaseId,classId,courseId,可传空
			courseId = courseId == null ? "" : courseId;
			classId = classId == null ? "" : classId;
			phaseId = phaseId == null ? "" : phaseId;

			getLearnVideoInfo(index, courseId, classId, phaseId);

		} else {
			Toast.makeText(getActivity(), "当前没有可用网络", Toast.LENGTH_SHORT).show();
		}

		// ListView 的滚动监听器
		videoListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				// scrollPos is taken only once scrolling stops, but scrollTop on every state
				// change; a first row scrolled 30 px off the top gives -30.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = videoListView.getFirstVisiblePosition();
				}
				View v = videoListView.getChildAt(0);
				scrollTop = (v == null) ? 0 : v.getTop();
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});

		// The adapter shares newVideoInfoBeans, so later code clears and appends to that same list
		// instead of replacing it.
		learnVideoAdapter = new LearnVideoAdapter(getActivity(), this,
				newVideoInfoBeans);			// 初始化Adapter对象
		videoListView.setAdapter(learnVideoAdapter);

		// 按键响应。。
		btnChoiceClass.setOnClickListener(new LearnVideoListener());
		btnChoiceSubject.setOnClickListener(new LearnVideoListener());
		learn_video_back_btn.setOnClickListener(new LearnVideoListener());

		return view;
	}

	private void learnVideoGetId(View view) {
		btnChoiceClass = (Button) view.findViewById(R.id.learn_video_choice_class_btn);
		btnChoiceSubject = (Button) view.findViewById(R.id.learn_video_choice_subject_btn);
	}

	// 获取年级和对应的班级信息
	private void getGradeInfo() {

		// 判断Activity是否被销毁..
		if (getActivity() != null) {
			// 年级信息已加载过则直接使用
			if (stageBeans.size() > 0) {
				Message msg = new Message();

				if (isLoadSubject) {
					msg.what = 3;
					isLoadSubject = false;
				} else {
					msg.what = 2;
				}

				// 如果不是isLoadSubject 则证明请求年级和对应班级信息
				if (!isLoadSubject) {
					isLoad = true;
				}
				videoHandler.sendMessage(msg);
			} else {
				commonLoading.createLoading(getActivity(), "获取信息中...");
				isLoad = true;
				new Thread() {
					public void run() {
						String url = getActivity().getResources().getString(R.string.prefix);

						String result = CommanHttpPostOrGet.doGet(url
								+ "grade/getGradeAll");
						// The server's "{}" reply is treated as failure and reported as -1.
						if ("{}".equals(result)) {
							Message message = new Message();
							message.what = -1;
							videoHandler.sendMessage(message);
						} else {
							JSONArray arr;
							try {
								arr = new JSONArray(result);
								for (int i = 0; i < arr.length(); i++) {
									// The inner list is added before the stage so index i lines up
									// in both lists; a stage with two grades leaves
									// classBeans.get(0) holding two ClassBeans.
									classBeans
											.add(new ArrayList<ClassBean>());

									JSONObject temp = (JSONObject) arr.get(i);
									StageBean stageBean = new StageBean();
									stageBean.setStageName(temp.get("name")
											.toString());
									stageBean.setStageId(temp.get("id")
											.toString());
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
								Message msg = new Message();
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
								// With isLoadingFinish still true, handler case -1 releases the
								// menu buttons.
								videoHandler.sendEmptyMessage(-1);
							}
						}
					}
				}.start();
			}
		}
	}

	// 获取课程的信息
	private void getSubjectInfo() {
		// Builds a fixed list of nine courses with ids "1" to "9", then sends code 4. The list is
		// cleared first so repeated opens do not duplicate courses.
		new Thread() {
			public void run() {
				courseBeans.clear();
				CourseBean courseBean = new CourseBean();
				courseBean.setCourseName("语文");
				courseBean.setCourseId("1");
				courseBeans.add(courseBean);
				
				courseBean = new CourseBean();
				courseBean.setCourseName("数学");
				courseBean.setCourseId("2");
				courseBeans.add(courseBean);
				
				courseBean = new CourseBean();
				courseBean.setCourseName("外语");
				courseBean.setCourseId("3");
				courseBeans.add(courseBean);
				
				courseBean = new CourseBean();
				courseBean.setCourseName("物理");
				courseBean.setCourseId("4");
				courseBeans.add(courseBean);
				
				
				courseBean = new CourseBean();
				courseBean.setCourseName("化学");
				courseBean.setCourseId("5");
				courseBeans.add(courseBean);
				
				courseBean=new CourseBean();
				courseBean.setCourseName("生物");
				courseBean.setCourseId("6");
				courseBeans.add(courseBean);
				
				courseBean = new CourseBean();
				courseBean.setCourseName("政治");
				courseBean.setCourseId("7");
				courseBeans.add(courseBean);
				
				
				courseBean = new CourseBean();
				courseBean.setCourseName("历史");
				courseBean.setCourseId("8");
				courseBeans.add(courseBean);
				
				
				courseBean = new CourseBean();
				courseBean.setCourseName("地理");
				courseBean.setCourseId("9");
				courseBeans.add(courseBean);
				

						Message message = new Message();
						message.what = 4;
						videoHandler.sendMessage(message);
			}
		}.start();
	}

	// 请求视频学习列表数据
	private void getLearnVideoInfo(final int index, final String courseId,
			final String classId, final String phaseId) {
		new Thread() {
			public void run() {
				String url = prefix;

				// Example for page 2 with no filters: prefix +
				// "video/serchVideo?courseId=&phaseId=&classId=&pageNumber=2&pageSize=10".
				String result = CommanHttpPostOrGet.doGet(url
						+ "video/serchVideo?courseId=" + courseId
						+ "&phaseId=" + phaseId + "&classId=" + classId
						+ "&pageNumber=" + index + "&pageSize=10");

				Message message = new Message();
				if ("{}".equals(result)) {
					message.what = -1;
					videoHandler.sendMessage(message);
				} else {
					try {
						// Each item must have videoname, videoDate, videourl and imgUrl. A missing
						// key throws JSONException, and the whole page is reported as -1.
						JSONArray array = new JSONArray(result);
						// A fresh list per page is handed over in msg.obj, so this thread never
						// touches the adapter's list.
						List<VideoInfoBean> videoInfoBeans = new ArrayList<VideoInfoBean>();	// 本页视频，交给videoHandler
						if (array.length() > 0) {

							for (int i = 0; i < array.length(); i++) {

								JSONObject jsonObject = (JSONObject) array.get(i);

								VideoInfoBean bean = new VideoInfoBean();
								bean.setVideoName(jsonObject.get("videoname").toString());
								bean.setVideoCreateDate(jsonObject.get("videoDate").toString());
								bean.setVideoUrl(jsonObject.get("videourl").toString());
								// JSONObject turns a JSON null into the text "null", so that text
								// and an empty string both store "" as the image URL.
								if (!"".equals(jsonObject.get("imgUrl").toString()) && !"null".equals(jsonObject.get("imgUrl").toString()) && jsonObject.get("imgUrl").toString() != null) {
									bean.setVideoImgUrl(jsonObject.get("imgUrl").toString());
								} else {
									bean.setVideoImgUrl("");
								}

								videoInfoBeans.add(bean);
							}
						}
						// Set on every page, so the handler also calls dismiss after a load-more.
						isLoad = true;
						message.what = 1;
						message.obj = videoInfoBeans;
						videoHandler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						message.what = -1;
						videoHandler.sendMessage(message);
					}

				}

			}
		}.start();
	}

	// 显示联动操作
	private void showFragmentMenu() {
		
		// Toggles the menu: adds it to R.id.liner if absent, otherwise removes it and drops the
		// reference. Both paths clear isLoadingFinish so the buttons respond again.
		if (getActivity() != null) {
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.short_menu_pop_in,R.anim.short_menu_pop_out);
			if (cascadingMenuFragment == null) {
				cascadingMenuFragment = CascadingMenuFragment.getInstance();
				cascadingMenuFragment.setMenuItems(menuItems);
				cascadingMenuFragment.setMenuViewOnSelectListener(new NMCascadingMenuViewOnSelectListener());
				fragmentTransaction.replace(R.id.liner, cascadingMenuFragment);

			} else {
				fragmentTransaction.remove(cascadingMenuFragment);
				cascadingMenuFragment = null;
			}
			isLoadingFinish = false;
			fragmentTransaction.commit();
		}
	}

	// 选择属性
	@SuppressLint("ShowToast")
	class NMCascadingMenuViewOnSelectListener implements
			CascadingMenuViewOnSelectListener {

		/**
		 * Only non-empty ids overwrite the current filter, so a course pick keeps the class and
		 * phase filters and a class pick keeps the course. It then closes the menu, updates the
		 * labels and reloads from page 1 into the cleared shared list.
		 */
		@Override
		public void getValue(MenuItem menuItem) {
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
			showFragmentMenu();
			if (menuItem.getPhaseName() != null
					&& menuItem.getPhaseName().length() > 0
					&& menuItem.getClassName() != null
					&& menuItem.getClassName().length() > 0) {
				class_tv.setText(menuItem.getPhaseName()+ menuItem.getClassName());
			}
			if (menuItem.getCourseName() != null	&& menuItem.getCourseName().length() > 0) {
				subject_tv.setText(menuItem.getCourseName());
			}
			StudyVideoFragment.this.index = 1;
			newVideoInfoBeans.clear();
			getLearnVideoInfo(index, courseId, classId, phaseId);
		}

	}

	/**
	 * Backing list of the adapter; changed only on the main thread, in handler case 1 and in
	 * getValue.
	 */
	private List<VideoInfoBean> newVideoInfoBeans = new ArrayList<VideoInfoBean>();
	/**
	 * True from a menu-button tap until the menu is shown or hidden, or the request fails; blocks
	 * repeated taps meanwhile.
	 */
	private boolean isLoadingFinish = false;

	@SuppressLint({ "HandlerLeak", "ShowToast" })
	private Handler videoHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			// 如果isLoad为true 更改状态再取消网络加载动画
			if (isLoad) {
				isLoad = false;
				commonLoading.dismiss();
			}

			super.handleMessage(msg);
			// 判断Activity是否被销毁
			if (getActivity() != null) {
				switch (msg.what) {
				case -1:
					Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
					// isLoadingFinish tells a failed menu request apart from a failed video page.
					if (isLoadingFinish) {		// 年级信息获取失败：菜单按钮可再次点击
						isLoadingFinish = false;
						isLoadSubject = false;
					} else {					// 视频列表获取失败：停止加载，退回页数
						// Rolls back the page so the next load-more retries it; a failed first
						// load leaves index 0, and the next pull asks for page 1 again.
						index--;
						onLoad();
					}
					break;
				case 1:
					List<VideoInfoBean> videoInfoBeans = (List<VideoInfoBean>) msg.obj;
					// An empty page means the end was reached; the index goes back so a later pull
					// asks for the same page.
					if (videoInfoBeans.size() == 0) {
						index--;
						Toast.makeText(getActivity(), "已是最后一页", 2000).show();
						onLoad();
					} else {
						for (int i = 0; i < videoInfoBeans.size(); i++) {
							newVideoInfoBeans.add(videoInfoBeans.get(i));
						}

						if (learnVideoAdapter != null) {
							learnVideoAdapter.notifyDataSetChanged();
						}
						// Restores the position saved by the scroll listener after the new rows
						// are added.
						videoListView.setSelectionFromTop(scrollPos,scrollTop);
						onLoad();
					}
					break;
				case 2:
					// One parent item per stage wraps a child for each of its classes. Each child
					// gets phase and class names so getValue can show "stage+class" in class_tv.
					for (int j = 0; j < stageBeans.size(); j++) {
						ArrayList<MenuItem> tempMenuItems = new ArrayList<MenuItem>();
						for (int i = 0; i < classBeans.get(j).size(); i++) {
							MenuItem  mi = new MenuItem(false, classBeans.get(j).get(i).getClassName(), classBeans.get(j).get(i).getClassId(), stageBeans.get(j).getStageId(), "", null);
							mi.setPhaseName(stageBeans.get(j).getStageName());
							mi.setClassName(classBeans.get(j).get(i).getClassName());
							tempMenuItems.add(mi);
						}
						menuItems.add(new MenuItem(true, stageBeans.get(j).getStageName(), stageBeans.get(j).getStageId(), "", "", tempMenuItems));
					}
					showFragmentMenu();
					break;
				case 3:

					getSubjectInfo();

					break;
				case 4:

					// For every class of every stage, adds one untitled parent holding all nine
					// courses; three stages of six classes give 18 parents. Course children set
					// only a course id, so picking one leaves the class filter as it was.
					for (int i = 0; i < stageBeans.size(); i++) {
						for (int j = 0; j < classBeans.get(i).size(); j++) {
							ArrayList<MenuItem> menuItem = new ArrayList<MenuItem>();

							for (int k = 0; k < courseBeans.size(); k++) {
								
								MenuItem mi=new MenuItem(false, courseBeans.get(k).getCourseName(),"", "", courseBeans.get(k).getCourseId(), null);
								mi.setCourseName(courseBeans.get(k).getCourseName());
								menuItem.add(mi);
							}
							menuItems.add(new MenuItem(true,"","","","",menuItem));
						}
					}

					showFragmentMenu();

					break;
				}
				
				
			}
		}
	};

	// 视频操作点击响应处理
	private class LearnVideoListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {

			if (getActivity() != null) {

				// Both buttons follow the same pattern. Take the click lock; if no menu is open,
				// need the network, clear menuItems and fetch; if a menu is open, close it. With
				// no network the lock is released at once.
				switch (arg0.getId()) {

				case R.id.learn_video_choice_class_btn:

					// 判断是否可以多次点击 (当前进入是否可点击状态)
					if (!isLoadingFinish) {
						isLoadingFinish = true;
						if (cascadingMenuFragment == null) {
							if (available.isNetworkAvailable(getActivity())) {
								menuItems.clear();
								getGradeInfo();
							} else {
								Toast.makeText(getActivity(), "当前没有网络", Toast.LENGTH_SHORT).show();
								isLoadingFinish = false;
							}
						} else {
							showFragmentMenu();
						}
					}
					break;
				case R.id.learn_video_choice_subject_btn:

					// 判断是否可以多次点击 (当前进入是否可点击状态)
					if (!isLoadingFinish) {
						isLoadingFinish = true;
						if (cascadingMenuFragment == null) {
							if (available.isNetworkAvailable(getActivity())) {
								menuItems.clear();
								// Routes getGradeInfo to code 3, which leads to the course menu.
								isLoadSubject = true;
								getGradeInfo();
							} else {
								Toast.makeText(getActivity(), "当前没有网络", Toast.LENGTH_SHORT).show();
								isLoadingFinish = false;
							}
						} else {
							showFragmentMenu();
						}
					}
					break;
				}
			}
		}

	}

	/**
	 * Ends both the header refresh and footer load animations and frees onLoadMore for the next
	 * request.
	 */
	private void onLoad() {
		videoListView.stopRefresh();			// 停止刷新
		videoListView.stopLoadMore();			// 加载停止
		videoListView.setRefreshTime("");		// 刷新事时间
		isLoading = false;
	}

	@Override
	public void onRefresh() {
		onLoad();
	}

	@Override
	public void onLoadMore() {
		if (!isLoading) {
			isLoading = true;
			videoListHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					index++;
					getLearnVideoInfo(index, courseId, classId, phaseId);
				}
			}, 2000);
		}
	}

	/**
	 * Code 1 reports a bad video address; code 2 opens DownLoadDialog for the URL in the message
	 * bundle.
	 */
	private Handler downLoadVideoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(getActivity(), "视频地址不正确", Toast.LENGTH_SHORT).show();
				break;
			case 2:

				String url = msg.getData().getString("url");
				Dialog downloadDialod = new DownLoadDialog(getActivity(),url);
				downloadDialod.show();
				break;
			}
		};
	};
	
	// 文件下载
	public void downLoadVideo(final Activity context,final String url) {
            new Thread() {
			@Override
			public void run() {
				if (URLAvailability.isConnect(url)) {
					String fileName = url.substring(url.lastIndexOf('/') + 1);
					String videoUrl = GetAllMp4FileUtil.getAllMp4File(
							context, fileName);
					File dir = new File(Environment
							.getExternalStorageDirectory() + "/YiQu/");
					// Creates the YiQu folder when it is missing.
					if (!dir.isDirectory()) {
						dir.mkdirs();
					}
					if ("".equals(url)) {
						Toast.makeText(context, "该视频已不存在", Toast.LENGTH_SHORT).show();
					} else {
						// A copy already in the YiQu folder is played first through the intent
						// from PlayVideoUtil.
						if (GetAllMp4FileUtil.IsHaveVideo(
								Environment.getExternalStorageDirectory()
										+ "/YiQu", fileName)) {
							File file = new File(dir + "/" + fileName);
							Intent intent = PlayVideoUtil.getVideoFileIntent(file);
							context.startActivity(intent);
						} else {
							// A non-empty path from GetAllMp4FileUtil means the file exists
							// elsewhere, so it is played from there.
							if (!"".equals(videoUrl)) {
								File file = new File(videoUrl);
								Intent intent = PlayVideoUtil.getVideoFileIntent(file);
								context.startActivity(intent);
							} else {
								// The URL goes through the message bundle so the main-thread
								// handler can build the dialog.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
