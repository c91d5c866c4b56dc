/*
 * Launches the app through the launcher activity that the package manager resolves for this
 * package. It pages through each first-run guide page and saves every screen as a PNG using native
 * graphics. It then follows the app on to the log-in screen and saves that too. Activity classes
 * are loaded by name from the resolved ResolveInfo, and save writes into DIR, which launch creates
 * before the first save.
 */
package com.e9111.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app as Android does, through the manifest's launcher
 * intent, against the stand-ins of its servers, and saves a PNG of each screen it reaches under
 * target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	/**
	 * Relative path, so it resolves against the test's working directory.
	 */
	static final File DIR = new File("target/screens");

	@Test
	public void launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first matching launcher activity; get(0) throws if the manifest declares none.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		Activity splash = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		DIR.mkdirs();
		save(splash, "1-welcome");
		final ViewPager pages = (ViewPager) splash.findViewById(R.id.guidePages);
		waitFor(() -> pages.getAdapter() != null && pages.isShown());
		for (int i = 0; i < pages.getAdapter().getCount(); i++) {
			pages.setCurrentItem(i, false);
			Thread.sleep(1000); // the image loader's threads fetch the page's image
			// A condition that is already true gives exactly one 50 ms pass of the main looper, so
			// posted image results reach the page before it is captured.
			waitFor(() -> true);
			save(splash, "2-guide" + (i + 1));
		}
		// The loop leaves the last guide page showing, and this touch-up is dispatched there
		// before next() waits for the log-in screen.
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// The log-in class is named from the resolved package, so this file needs no import of it.
		Activity login = next(splash, Class.forName(ri.activityInfo.packageName + ".activity.LoginActivity").asSubclass(Activity.class));
		save(login, "3-login");
		System.out.println("Screens saved in " + DIR.getAbsolutePath());
	}

	static void save(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// Each side is floored at 1 because createBitmap rejects a zero size, which a window with
		// no layout yet would give.
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(new File(DIR, name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
