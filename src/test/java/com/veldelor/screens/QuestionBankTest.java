/*
 * Drives the question bank's two popup menus. Each menu shows a first list, and a pick there fills
 * a second list. A pick in the second list closes the menu and sets the screen's private id
 * fields, which are read back through reflection. A second test hands back a malformed list and
 * checks that the menus still open afterwards.
 */
package com.veldelor.screens;

import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.waitFor;
import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.activity.QuestionBankActivity;
import com.veldelor.yiquatutor.R;

/** G4: the question bank only has its grade and subject menus; a pick stores the ids and closes the menu. */
@RunWith(RobolectricTestRunner.class)
public class QuestionBankTest {

	@Test
	public void gradeAndSubjectMenusStoreThePick() throws Exception {
		QuestionBankActivity screen = Robolectric.buildActivity(QuestionBankActivity.class).setup().visible().get();

		screen.findViewById(R.id.bank_choice_class_btn).performClick(); // 全部年级
		// The menu helper waits until R.id.listView exists and has rows, because the items load
		// from the server.
		ListView stages = menu(screen, R.id.listView);
		assertEquals("小学", stages.getAdapter().getItem(0));
		shadowOf(stages).performItemClick(1); // 初中
		ListView grades = menu(screen, R.id.listView2);
		// The second list holds the grades of the stage picked first; item 1 is 初二.
		assertEquals("初二", grades.getAdapter().getItem(1));
		shadowOf(grades).performItemClick(1);
		waitFor("the menu to close", menuClosed(screen));
		// Picking 初中 › 初二 leaves classId 8 and phaseId 2.
		assertEquals("8 2", field(screen, "classId") + " " + field(screen, "phaseId"));

		screen.findViewById(R.id.bank_choice_subject_btn).performClick(); // 全部科目
		ListView classes = menu(screen, R.id.listView);
		// In the subject menu the first list holds the grades; item 9 is 高中高一.
		assertEquals("高中高一", classes.getAdapter().getItem(9));
		shadowOf(classes).performItemClick(9);
		ListView courses = menu(screen, R.id.listView2);
		assertEquals("高中", courses.getAdapter().getItem(2));
		shadowOf(courses).performItemClick(2);
		waitFor("the menu to close", menuClosed(screen));
		// 高中高一 and course item 2 give classId 10, phaseId 3 and courseId 3.
		assertEquals("10 3 3", field(screen, "classId") + " " + field(screen, "phaseId") + " " + field(screen, "courseId"));
	}

	/** A grade or subject list that comes back malformed: the dialog closes and the menus can be opened again. */
	@Test
	public void aMalformedListLeavesTheMenusUsable() {
		QuestionBankActivity screen = Robolectric.buildActivity(QuestionBankActivity.class).setup().visible().get();
		// This is set after setup, so only the grade list that the menu asks for comes back
		// malformed.
		host("/_stub/next?path=grade/getGradeAll&body=oops");
		screen.findViewById(R.id.bank_choice_class_btn).performClick();
		waitForToast("连接服务器失败");
		// The progress dialog must close even when the list cannot be read.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
		host("/_stub/next?path=course/courseAll&body=oops");
		screen.findViewById(R.id.bank_choice_subject_btn).performClick();
		waitForToast("连接服务器失败");
		screen.findViewById(R.id.bank_choice_class_btn).performClick();
		// After both failures, the grade menu opens again and shows its first stage.
		assertEquals("小学", menu(screen, R.id.listView).getAdapter().getItem(0));
	}

	/**
	 * Polls for a non-empty list, then looks the view up again and returns it.
	 */
	private static ListView menu(final QuestionBankActivity screen, final int id) {
		waitFor("the menu", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) screen.findViewById(id);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return (ListView) screen.findViewById(id);
	}

	private static Callable<Boolean> menuClosed(final QuestionBankActivity screen) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A closed menu takes its lists off the screen, so the lookup returns null.
				return screen.findViewById(R.id.listView) == null;
			}
		};
	}

	/**
	 * getDeclaredField only finds fields declared on QuestionBankActivity itself, not inherited
	 * ones; setAccessible lets private fields be read.
	 */
	private static Object field(QuestionBankActivity screen, String name) throws Exception {
		Field f = QuestionBankActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}
}
