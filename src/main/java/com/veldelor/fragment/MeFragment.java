/*
 * Runs a three-tab screen whose content area swaps between child fragments for teachers, learning
 * record and personal info. The view is built with xUtils injection, and the teacher tab is shown
 * first. Each tab click calls resetTabBtn to clear every highlight and hide both title buttons,
 * then highlights its own tab, shows any button it needs, and calls changeTabFragment. The
 * learning-record and info fragments are created on first selection and reused afterwards.
 */
package com.veldelor.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.activity.SearchTeacherActivity;
import com.veldelor.yiquatutor.R;

public class MeFragment extends Fragment implements OnClickListener{
	
	@ViewInject(R.id.me_fragment_title_text)
	private TextView titleText;
	//个人信息页的更新按钮
	@ViewInject(R.id.me_fragment_title_right_btn)
	private Button rightBtn;
	//搜索按钮显示
	@ViewInject(R.id.me_fragment_title_right_imgbtn)
	private ImageButton rightImgBtn;
	@ViewInject(R.id.me_fragment_tab_teacher_btn)
	private Button teacherBtn;
	@ViewInject(R.id.me_fragment_tab_learning_record_btn)
	private Button learningRecordBtn;
	@ViewInject(R.id.me_fragment_tab_info_btn)
	private Button infoBtn;
	
	/**
	 * Only myTeacher is created up front in onCreateView; the other two stay null until their tab
	 * is first clicked.
	 */
	private MyTeacherFragment myTeacher; //我的老师
	private LearningRecordFragment learningRecord; //学习记录
	private PersonalInforFragment personalInfo; //个人信息

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.me_fragment_layout, null);
		ViewUtils.inject(this, view);
	
		myTeacher = new MyTeacherFragment();
		// The teacher fragment is built once here, so later teacher-tab clicks reuse this
		// instance.
		changeTabFragment(myTeacher);

		return view;
	}

	@Override
	@OnClick({R.id.me_fragment_title_right_imgbtn,
			R.id.me_fragment_title_right_btn,
			R.id.me_fragment_tab_teacher_btn,
			R.id.me_fragment_tab_learning_record_btn,
			R.id.me_fragment_tab_info_btn})
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.me_fragment_title_right_imgbtn:
			Intent intent=new Intent(getActivity(), SearchTeacherActivity.class);
			startActivity(intent);
			break;
		case R.id.me_fragment_title_right_btn:
			// The update button is shown only by the info-tab branch, which creates personalInfo
			// first, so the null check covers clicks before that.
			if (personalInfo != null) {
				personalInfo.updatepersonalInfo();
			}
			break;
		case R.id.me_fragment_tab_teacher_btn:
			resetTabBtn();
			teacherBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			teacherBtn.setTextColor(Color.WHITE);
			// The search image button belongs only to the teacher tab; resetTabBtn has just hidden
			// it.
			rightImgBtn.setVisibility(View.VISIBLE);
			changeTabFragment(myTeacher);
			break;
		case R.id.me_fragment_tab_learning_record_btn:
			resetTabBtn();
			learningRecordBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			learningRecordBtn.setTextColor(Color.WHITE);
			if (learningRecord == null) {
				learningRecord = new LearningRecordFragment();
			}
			changeTabFragment(learningRecord);
			break;
		case R.id.me_fragment_tab_info_btn:
			resetTabBtn();
			rightBtn.setVisibility(View.VISIBLE);
			infoBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			infoBtn.setTextColor(Color.WHITE);
			if (personalInfo == null) {
				personalInfo = new PersonalInforFragment();
			}
			changeTabFragment(personalInfo);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Replaces whatever sits in me_fragment_content with the given fragment, using the host
	 * activity's fragment manager.
	 */
	public void changeTabFragment(Fragment fragment){
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.me_fragment_content, fragment);
		ft.commit();
	}
	
	/**
	 * Callers must re-show the title button their tab needs after this, since both buttons are
	 * hidden here.
	 */
	public void resetTabBtn(){
		teacherBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
		teacherBtn.setTextColor(Color.BLACK);
		learningRecordBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
		learningRecordBtn.setTextColor(Color.BLACK);
		infoBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
		infoBtn.setTextColor(Color.BLACK);
		rightImgBtn.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
	}

}
