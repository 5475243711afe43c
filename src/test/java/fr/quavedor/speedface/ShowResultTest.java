/*
 * Checks ShowResult and ShowScale under Robolectric by starting ShowResult with a speed in its
 * EXTRA_SPEED extra, then reading the face, texts, share intent and options menus. Expected faces
 * and texts come from ShowScale.FACES and TEXTS, so those arrays and ShowResult's thresholds must
 * agree.
 */
package fr.quavedor.speedface;

import static fr.quavedor.speedface.MainActivityTest.optionsMenu;
import static fr.quavedor.speedface.MainActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ActivityChooserModel;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShowResultTest
{
	static ActivityController<ShowResult> showResult(long speed)
	{
		Intent intent = new Intent().putExtra("fr.quavedor.speedface.EXTRA_SPEED", speed);
		return Robolectric.buildActivity(ShowResult.class, intent).setup();
	}

	@Test
	public void resultShowsFaceTextAndSpeedOfEachBand()
	{
		// 2999 and 3000 sit on either side of the first threshold, and each later speed is exactly
		// a band's lower bound, so bounds are inclusive.
		long[] speeds = {500, 2999, 3000, 20000, 100000, 500000, 5000000};
		int[] bands = {1, 1, 2, 3, 4, 5, 6};
		// Shown figures are truncated, not rounded: 2999 bytes is 2 KBytes. 500000/1024 = 488.28
		// gives 488 KBytes and 3904 Kbits. 5000000 bytes gives 4 MBytes.
		String[] shown = {"500 Bytes/s (4000 Bits/s)", "2 KBytes/s (16 Kbits/s)", "2 KBytes/s (16 Kbits/s)",
			"19 KBytes/s (152 Kbits/s)", "97 KBytes/s (776 Kbits/s)", "488 KBytes/s (3904 Kbits/s)",
			"4 MBytes/s (32 Mbits/s)"};
		for (int i = 0; i < speeds.length; i++)
		{
			ShowResult activity = showResult(speeds[i]).get();
			ImageView face = (ImageView) activity.findViewById(R.id.image_result);
			assertEquals(ShowScale.FACES[bands[i] - 1], shadowOf(face.getDrawable()).getCreatedFromResId());
			assertEquals(activity.getString(ShowScale.TEXTS[bands[i] - 1]), text(activity, R.id.text_result));
			assertEquals(shown[i], text(activity, R.id.text_speed_result));
		}
	}

	@Test
	public void shareCarriesResultImageUntilDestroyed()
	{
		// visible() lays the activity out, so the results layout has a real width to compare with.
		ActivityController<ShowResult> controller = showResult(100000).visible();
		ShowResult activity = controller.get();
		assertTrue(optionsMenu(activity).findItem(R.id.menu_item_share).getActionProvider() instanceof ShareActionProvider);

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "speedface.jpg");
		LinearLayout results = (LinearLayout) activity.findViewById(R.id.ll_show_results);
		// The saved image must be exactly as wide as ll_show_results.
		assertEquals(results.getWidth(), BitmapFactory.decodeFile(file.getPath()).getWidth());
		// The share intent is read from the chooser model under the default history file name,
		// where ShareActionProvider keeps the intent set on it.
		Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpg", share.getType());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

		controller.destroy();
		// Destroying the activity must delete the saved image.
		assertFalse(file.exists());
	}

	@Test
	public void bothMenusOpenScaleOfSixFacesInOrder()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.onOptionsItemSelected(optionsMenu(main).findItem(R.id.show_scale));
		// Speed 0 is enough here, since only the second menu is used.
		ShowResult result = showResult(0).visible().get();
		result.onOptionsItemSelected(optionsMenu(result).findItem(R.id.show_scale2));
		for (Activity from : new Activity[] {main, result})
			assertEquals(ShowScale.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());

		LinearLayout scale = (LinearLayout) Robolectric.setupActivity(ShowScale.class).findViewById(R.id.ll_scale);
		assertEquals(6, scale.getChildCount());
		for (int i = 0; i < 6; i++)
		{
			TextView row = (TextView) scale.getChildAt(i);
			assertEquals(ShowScale.FACES[i], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
			assertTrue(row.getText().toString().startsWith(main.getString(ShowScale.TEXTS[i])));
		}
		// The first band begins at 0, and the last has no upper bound.
		assertTrue(((TextView) scale.getChildAt(0)).getText().toString().endsWith("\n0 Bytes/s (0 Bits/s) to 2 KBytes/s (16 Kbits/s)"));
		assertTrue(((TextView) scale.getChildAt(5)).getText().toString().endsWith("\n4 MBytes/s (32 Mbits/s) and above"));
	}
}
