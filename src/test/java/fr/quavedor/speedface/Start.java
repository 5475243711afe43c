/*
 * Launches whatever activity the package manager's launch intent names, takes it through create,
 * start and resume, and prints its class name, title and start button text. Nothing is asserted,
 * so it fails only if a step throws.
 */
package fr.quavedor.speedface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints its screen: mvn -B -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class named by the launch intent is loaded by name and must be an Activity subclass.
		Activity activity = Robolectric.buildActivity(
			Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		TextView button = (TextView) activity.findViewById(R.id.btn_start_test);
		System.out.println("Started " + activity.getLocalClassName() + ": action bar \"" + activity.getTitle()
			+ "\", button \"" + button.getText() + "\"");
	}
}
