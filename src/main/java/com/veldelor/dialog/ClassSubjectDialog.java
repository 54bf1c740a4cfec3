/*
 * Lets the user pick a stage tab and then a subject within it. It reports the choice through
 * ClassSubjectListener and closes. onCreate reads the course list from UserInfoApplication, labels
 * up to three tabs with course names and hides the unused ones. It then binds twelve subject slots
 * and shows the first stage. showSubject recolors the tabs and fills the slots with that course's
 * phases. Each slot's icon and label share one listener.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.CoursePhase;
import com.veldelor.listener.ClassSubjectListener;
import com.veldelor.yiquatutor.R;

import java.util.List;

//学段和科目的dialog
public class ClassSubjectDialog extends Dialog {

	/**
	 * Tab i shows course i, so a course at index 3 or higher gets no tab.
	 */
	private int[] tabIds = { R.id.xiaoxue, R.id.chuzhong, R.id.gaozhong };
	/**
	 * Index i pairs imgBtnIds[i] with tvIds[i], so the two arrays must keep the same length and
	 * order.
	 */
	private int[] imgBtnIds = { R.id.imgBtnOne, R.id.imgBtnTwo, R.id.imgBtnThree,
			R.id.imgBtnFour, R.id.imgBtnFive, R.id.imgBtnSix, R.id.imgBtnSeven,
			R.id.imgBtnEight, R.id.imgBtnNine, R.id.imgBtnTen,
			R.id.imgBtnEleven, R.id.imgBtnTwelve };
	private int[] tvIds = { R.id.tvOne, R.id.tvTwo, R.id.tvThree, R.id.tvFour,
			R.id.tvFive, R.id.tvSix, R.id.tvSeven, R.id.tvEight, R.id.tvNine,
			R.id.tvTen, R.id.tvEleven, R.id.tvTwelve };
	private Activity context;
	private ClassSubjectListener listener;
	private List<CourseBean> courseBeans;
	private TextView[] tabs = new TextView[tabIds.length];
	private ImageButton[] imgBtns = new ImageButton[imgBtnIds.length];
	private TextView[] tvs = new TextView[tvIds.length];

	public ClassSubjectDialog(Activity context, ClassSubjectListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.class_subject_dialog);

		// The course list comes from the application object, so it must be loaded before the
		// dialog opens.
		courseBeans = ((UserInfoApplication) context.getApplicationContext()).getCourseBeans();
		for (int i = 0; i < tabIds.length; i++) {
			tabs[i] = (TextView) findViewById(tabIds[i]);
			// For example, with two courses tabs 0 and 1 get names and tab 2 is hidden.
			if (i < courseBeans.size()) {
				tabs[i].setText(courseBeans.get(i).getCourseName());
				final int index = i;
				tabs[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSubject(index);
					}
				});
			} else {
				tabs[i].setVisibility(View.GONE);
			}
		}
		for (int i = 0; i < imgBtnIds.length; i++) {
			imgBtns[i] = (ImageButton) findViewById(imgBtnIds[i]);
			tvs[i] = (TextView) findViewById(tvIds[i]);
		}
		// Stage 0 is shown on open; if the course list is empty, every slot is hidden.
		showSubject(0);
	}

	// 显示选中学段的科目
	private void showSubject(int index) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(i == index ? Color.BLUE : Color.GRAY);
		}
		List<CoursePhase> phases = null;
		if (index < courseBeans.size()) {
			phases = courseBeans.get(index).getCoursePhases();
		}
		for (int i = 0; i < imgBtns.length; i++) {
			// Phases beyond the twelfth are not shown. Unused slots become INVISIBLE rather than
			// GONE, so the grid keeps its layout.
			if (phases != null && i < phases.size()) {
				imgBtns[i].setVisibility(View.VISIBLE);
				tvs[i].setVisibility(View.VISIBLE);
				tvs[i].setText(phases.get(i).getName());
				// A new listener is made for each slot and shared by the icon and the label, so
				// tapping either reports the same choice.
				View.OnClickListener click = new SubjectOnClickListener(
						courseBeans.get(index), phases.get(i));
				imgBtns[i].setOnClickListener(click);
				tvs[i].setOnClickListener(click);
			} else {
				imgBtns[i].setVisibility(View.INVISIBLE);
				tvs[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * It captures the course and phase when the slot is bound, so each slot reports its own pair.
	 */
	private class SubjectOnClickListener implements View.OnClickListener {
		private CourseBean courseBean;
		private CoursePhase coursePhase;

		public SubjectOnClickListener(CourseBean courseBean, CoursePhase coursePhase) {
			this.courseBean = courseBean;
			this.coursePhase = coursePhase;
		}

		@Override
		public void onClick(View v) {
			// The listener gets the course id and phase id, and then the dialog closes.
			listener.refreshActivity(courseBean.getCourseId(), coursePhase.getId());
			dismiss();
		}
	}

}
