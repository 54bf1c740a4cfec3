/*
 * Seeds two saved accounts in SharedPreferences, resolves the launcher activity from the manifest,
 * and checks that it starts LoadingActivity. That screen's account list must show both accounts
 * and fill the login fields from the row picked. printScreen writes the visible view tree to
 * standard output as a readable record of the screen.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.yiquatutor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the manifest's launcher hands over to the login screen with the saved accounts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherListsSavedAccountsAndPickingOneFillsTheFields() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Saved accounts are numbered usernameN/passwordN pairs; indices 0 and 1 give the list its
		// two rows.
		SharedPreferencesUtil.setValue(context, "username0", "13800000001");
		SharedPreferencesUtil.setValue(context, "password0", "pw1");
		SharedPreferencesUtil.setValue(context, "username1", "13800000002");
		SharedPreferencesUtil.setValue(context, "password1", "pw2");

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// Asks the package manager for the MAIN/LAUNCHER activities of this package and takes the
		// first, so the test follows whatever the manifest declares.
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<?> launcherClass = Class.forName(launcher.activityInfo.name);
		android.app.Activity start = Robolectric.buildActivity(launcherClass.asSubclass(android.app.Activity.class)).setup().get();
		// Robolectric records the started Intent without launching it, and the login screen below
		// is built from that same Intent.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
		System.out.println(launcher.activityInfo.name + " -> " + next.getComponent().getClassName());

		LoadingActivity login = Robolectric.buildActivity(LoadingActivity.class, next).setup().visible().get();
		ListView accounts = (ListView) login.findViewById(R.id.auto_login_lv);
		assertEquals(2, accounts.getAdapter().getCount());
		login.findViewById(R.id.auto_login_list_btn).performClick();
		printScreen(login.getWindow().getDecorView(), "");
		// Row 1 is the username1/password1 pair, so both fields must take exactly those values.
		shadowOf(accounts).performItemClick(1);
		assertEquals("13800000002", ((EditText) login.findViewById(R.id.user_name_et)).getText().toString());
		assertEquals("pw2", ((EditText) login.findViewById(R.id.user_pswd_et)).getText().toString());
	}

	/** Prints the shown views with their ids and texts: what a user sees on the screen. */
	static void printScreen(View view, String indent) {
		// Views that are invisible or gone are skipped together with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A view without an id has getId() of View.NO_ID (-1) and is printed without a #name.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
		// A ListView is not walked through its child views. Instead, each adapter position is
		// inflated with getView, so every row the adapter holds gets printed.
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printScreen(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				printScreen(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		}
	}
}
