/*
 * Replaces PackageMonitor's register and unregister with empty bodies under Robolectric, so
 * ShowResult's share provider can be set up in the tests.
 */
package fr.quavedor.speedface;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fills a host gap: Robolectric at sdk 35 refuses the package-monitor callback that
 * ShareActionProvider.setShareIntent registers. Here no package changes are watched.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor
{
	/**
	 * All three arguments are ignored, so unregister has nothing to undo.
	 */
	@Implementation
	protected void register(Context context, UserHandle user, Handler handler)
	{
	}

	@Implementation
	protected void unregister()
	{
	}
}
