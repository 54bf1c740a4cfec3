/*
 * Hands the search-result screen two bitmaps through the application object before it starts. It
 * then checks which one the screen shows, and which one the zoom screen opened by a tap receives.
 * Both checks use assertSame, so the screens must pass on the same objects rather than copies.
 */
package com.veldelor.screens;

import static com.veldelor.TestSupport.follow;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.veldelor.activity.SearchResultActivity;
import com.veldelor.activity.TouchImageActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.view.TouchImageView;
import com.veldelor.yiquatutor.R;

/** K6: the search-result screen shows the searched picture; a tap opens it full size to zoom (K5). */
@RunWith(RobolectricTestRunner.class)
public class SearchResultTest {

	@Test
	public void showsTheSearchedPictureAndATapZoomsIt() {
		// the pictures the search screen leaves behind: a scaled one and the original
		UserInfoApplication application = (UserInfoApplication) RuntimeEnvironment.getApplication();
		// The sizes differ, 40×30 against 400×300, so the two pictures can be told apart.
		Bitmap shown = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		Bitmap original = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// Both bitmaps must be set before the activity is built, because the first assertion
		// checks the picture right after setup.
		application.setSearchProblemBitmap(shown);
		application.setSearchProblemOriginalBitmap(original);

		SearchResultActivity screen = Robolectric.buildActivity(SearchResultActivity.class).setup().visible().get();
		ImageView picture = (ImageView) screen.findViewById(R.id.searchProlbem);
		assertSame(shown, ((BitmapDrawable) picture.getDrawable()).getBitmap());

		picture.performClick();
		TouchImageActivity zoom = follow(screen, TouchImageActivity.class);
		TouchImageView view = (TouchImageView) shadowOf(zoom).getContentView();
		// The zoom screen gets the original, not the scaled picture shown on the result screen.
		assertSame(original, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
