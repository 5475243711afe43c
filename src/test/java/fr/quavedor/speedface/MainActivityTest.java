/*
 * Drives MainActivity under Robolectric against a local server process that streams random bytes
 * at RATE bytes per second, reached through the JVM's HTTP proxy settings. startServer runs once
 * before all tests. Each speed test calls startTest to set the proxy port and tap the start
 * button. idleUntil then steps the paused main looper while the download runs on its own thread.
 * Outcomes are read as the started ShowResult intent, the showing ProgressDialog or the latest
 * toast.
 */
package fr.quavedor.speedface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The speed test accepts a measured speed within a factor of three of this, so between 33333
	 * and 300000 bytes per second.
	 */
	static final int RATE = 100000;
	static int serverPort;
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		serverPort = freePort();
		// Runs the server source file in a separate JVM. The relative path only resolves when the
		// working directory is the project root.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SpeedTestServer.java",
			"" + serverPort, "" + RATE).inheritIO().start();
		// Waits up to 10 s for the server to listen.
		for (int tries = 0; tries < 200; tries++)
		{
			// A connection that opens means the server is listening. After 200 failed tries the
			// loop ends with no error and the tests run anyway.
			try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), serverPort)) { break; }
			catch (Exception e) { Thread.sleep(50); }
		}
		// The app's URL reaches the stand-in server through the JVM's proxy settings.
		System.setProperty("http.proxyHost", "127.0.0.1");
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	static int freePort() throws Exception
	{
		// Binds port 0 so the system picks a free port, then closes the socket, leaving nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
	}

	static Menu optionsMenu(Activity activity)
	{
		// Fills a detached menu through onCreateOptionsMenu, so items can be looked up without
		// opening the action bar.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Every 100 ms of real time, advances the paused clock by step ms, until done or 15 s of it pass. */
	static void idleUntil(long step, BooleanSupplier done) throws InterruptedException
	{
		// time counts paused-clock milliseconds. With step 100 there are at most 150 rounds, about
		// 15 s of real time. With step 1000 there are only 15 rounds, about 1.5 s real for 15 s of
		// clock.
		for (long time = 0; time < 15000 && !done.getAsBoolean(); time += step)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ProgressDialog showingDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null once the latest dialog is dismissed or cancelled. The cast expects every
		// dialog shown to be a ProgressDialog.
		return dialog != null && dialog.isShowing() ? (ProgressDialog) dialog : null;
	}

	static ActivityController<MainActivity> startTest(int proxyPort)
	{
		// Set before the activity starts, so the app's connection goes to this port through the
		// proxy host set in startServer.
		System.setProperty("http.proxyPort", "" + proxyPort);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.btn_start_test).performClick();
		return controller;
	}

	@Test
	public void launchShowsButtonMenuAndRetainedFragment()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Start test", text(activity, R.id.btn_start_test));
		assertNotNull(activity.getSupportActionBar());
		assertNotNull(optionsMenu(activity).findItem(R.id.show_scale));
		assertTrue(activity.getFragmentManager().findFragmentByTag("DL_TASK_FRAG") instanceof DownloadTaskFragment);
	}

	@Test
	public void speedTestShowsProgressThenResult() throws Exception
	{
		MainActivity activity = startTest(serverPort).get();
		// A second tap while connecting, before the dialog covers the button, leaves the test running.
		activity.findViewById(R.id.btn_start_test).performClick();
		List<Integer> progress = new ArrayList<>();
		idleUntil(100, () -> {
			ProgressDialog dialog = showingDialog();
			if (dialog != null) progress.add(dialog.getProgress());
			// peek leaves the intent queued, so getNextStartedActivity below still returns it.
			return shadowOf(activity).peekNextStartedActivity() != null;
		});

		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowResult.class.getName(), result.getComponent().getClassName());
		long speed = result.getLongExtra("fr.quavedor.speedface.EXTRA_SPEED", -1);
		assertTrue("speed " + speed, speed > RATE / 3 && speed < RATE * 3);
		// Checks that the dialog climbed: its first sampled value is under 50 and its last is over
		// 80.
		assertTrue("progress " + progress, progress.get(0) < 50 && progress.get(progress.size() - 1) > 80);
	}

	@Test
	public void unreachableServerShowsErrorAndNoResult() throws Exception
	{
		// The port is free, so the proxied connection is refused.
		MainActivity activity = startTest(freePort()).get();
		idleUntil(100, () -> ShadowToast.getLatestToast() != null);

		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cancelledDialogStopsTestWithoutResult() throws Exception
	{
		MainActivity activity = startTest(serverPort).get();
		idleUntil(100, () -> showingDialog() != null);
		showingDialog().cancel();
		// Well past the 5 s window: a task still running would have reported by now.
		idleUntil(1000, () -> false);

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void rotationKeepsTaskAndReportsToNewActivity() throws Exception
	{
		ActivityController<MainActivity> controller = startTest(serverPort);
		idleUntil(100, () -> showingDialog() != null);
		// Taken before recreate, so assertSame can prove that the same fragment instance survives.
		Fragment fragment = controller.get().getFragmentManager().findFragmentByTag("DL_TASK_FRAG");
		MainActivity recreated = controller.recreate().get();
		idleUntil(1000, () -> shadowOf(recreated).peekNextStartedActivity() != null);

		assertSame(fragment, recreated.getFragmentManager().findFragmentByTag("DL_TASK_FRAG"));
		Intent result = shadowOf(recreated).getNextStartedActivity();
		assertEquals(ShowResult.class.getName(), result.getComponent().getClassName());
	}
}
