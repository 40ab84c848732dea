/*
 * Drives one launch of the app under Robolectric and leaves numbered PNGs of what it shows, with
 * preferences carried between runs. start() clears old shots, starts the stub server and restores
 * preferences. open() then builds the launcher activity, run() advances the main looper alongside
 * real time, and shot() draws views to files. If the guide pager is showing, the test steps
 * through its pages and clicks the visible start button, then follow() opens the queued activities
 * and services. The shot counter is shared by every capture, so file names follow capture order,
 * and preferences are saved and the server stopped even when a step throws.
 */
package com.elvevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The start command (mvn -Pstart test): Robolectric plays the phone. It starts the stub server,
 * opens the app through its launcher intent, runs the main looper and the background work, follows
 * the screens and services the app starts, and saves what each shows to target/screens. The app's
 * preferences are kept in target/start-state between runs, as a phone keeps an installed app's
 * data. On the first-run guide the user pages to the last page and taps its start button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final File STATE = new File("target/start-state");
	private static final File SCREENS = new File("target/screens");
	/**
	 * Shared by both shot overloads and only ever incremented, so the numbers in the file names
	 * give the order of capture across the whole run.
	 */
	private int shots;

	@Test
	public void start() throws Exception {
		// Old images are removed first, so target/screens holds only this run's numbered shots;
		// listFiles gives null when the directory does not exist yet.
		File[] old = SCREENS.listFiles();
		for (File file : old == null ? new File[0] : old) {
			file.delete();
		}
		StubServer server = StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		try {
			// Preferences must be restored before the launch so the app's first reads already see
			// the last run's values; on the first run the file is absent and the app starts empty.
			restorePreferences(app);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// The phone's media player plays whatever the app hands it.
			ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
				@Override
				public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
					// Every data source reports a 60000 ms duration and a zero preparation delay,
					// so prepare completes without waiting.
					return new ShadowMediaPlayer.MediaInfo(60000, 0);
				}
			});
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = open(launch);
			ViewPager guide = (ViewPager) activity.findViewById(R.id.guide_viewpager);
			if (!activity.isFinishing() && guide != null && guide.isShown()) {
				// Page 0 was already captured by open(), so paging starts at 1; with a count of 3
				// this shows pages 1 and 2 and adds two guide shots.
				for (int page = 1; page < guide.getAdapter().getCount(); page++) {
					guide.setCurrentItem(page);
					run(1000);
					shot(activity, "guide");
				}
				// The ViewPager keeps several page views as children at once, so the loop below
				// keeps the last child whose start button is VISIBLE as the one to click.
				View start = guide.findViewWithTag(null);
				for (int i = 0; i < guide.getChildCount(); i++) {
					View button = guide.getChildAt(i).findViewById(R.id.start_app);
					if (button.getVisibility() == View.VISIBLE) {
						start = button;
					}
				}
				start.performClick();
				run(2000);
			}
			// Runs after the guide so that the screens and services started by the click are also
			// picked up.
			follow(app);
		} finally {
			// Saving in finally keeps the app's preferences even when a step above throws, so the
			// next run resumes from them.
			savePreferences(app);
			server.stop();
		}
	}

	private Activity open(Intent intent) throws Exception {
		// The launcher intent and the intents the app starts name an explicit component, whose
		// class is loaded here to build the controller.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and making it visible, as a
		// launcher start would.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		run(3000);
		// Activities that finish at once, such as ones that only route onward, are not captured.
		if (!activity.isFinishing()) {
			shot(activity, type.getSimpleName());
		}
		return activity;
	}

	/** Opens each screen and then each service the app started, as the phone would. */
	private void follow(Application app) throws Exception {
		Intent next;
		// Activities are drained before services, and the loop repeats until none is queued, so a
		// screen that starts another is opened in turn.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			open(next);
		}
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
			// Builds and creates the service, then delivers one start command with flags 0 and
			// start id 1.
			Robolectric.buildService(type, next).create().startCommand(0, 1);
			run(3000);
			// The service's window is the newest one.
			List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
			// shot(View) skips the window if it has not been laid out to a non-zero size.
			shot(windows.get(windows.size() - 1), type.getSimpleName());
		}
	}

	/**
	 * Advances the main looper in 50 ms steps while also sleeping 50 ms of real time, so
	 * background threads can deliver results that the looper then handles; run(3000) makes 60
	 * steps, about three seconds.
	 */
	private void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private void shot(Activity activity, String name) throws Exception {
		shot(activity.getWindow().getDecorView(), name);
	}

	private void shot(View view, String name) throws Exception {
		// Bitmap.createBitmap rejects a zero width or height, so views that are not laid out yet
		// are skipped without a file or a count.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		SCREENS.mkdirs();
		// The counter is incremented before use, so the first file is numbered 01 and, for
		// example, the third is 03-guide.png.
		File file = new File(SCREENS, String.format("%02d-%s.png", ++shots, name));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file.getPath());
	}

	/**
	 * Writes each saved preference file back through its own editor, choosing the put method by
	 * the value's runtime type; anything that is not a String, Boolean, Integer, Long or Float is
	 * put as a string set, and each file is committed synchronously before the launch.
	 */
	@SuppressWarnings("unchecked")
	private void restorePreferences(Application app) throws Exception {
		File file = new File(STATE, "preferences");
		if (!file.exists()) {
			return;
		}
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		HashMap<String, HashMap<String, Object>> all = (HashMap<String, HashMap<String, Object>>) in.readObject();
		in.close();
		for (Map.Entry<String, HashMap<String, Object>> prefs : all.entrySet()) {
			SharedPreferences.Editor editor = app.getSharedPreferences(prefs.getKey(), Context.MODE_PRIVATE).edit();
			for (Map.Entry<String, Object> entry : prefs.getValue().entrySet()) {
				Object value = entry.getValue();
				if (value instanceof String) {
					editor.putString(entry.getKey(), (String) value);
				} else if (value instanceof Boolean) {
					editor.putBoolean(entry.getKey(), (Boolean) value);
				} else if (value instanceof Integer) {
					editor.putInt(entry.getKey(), (Integer) value);
				} else if (value instanceof Long) {
					editor.putLong(entry.getKey(), (Long) value);
				} else if (value instanceof Float) {
					editor.putFloat(entry.getKey(), (Float) value);
				} else {
					editor.putStringSet(entry.getKey(), (Set<String>) value);
				}
			}
			editor.commit();
		}
	}

	/**
	 * Takes each file name in the app's shared_prefs directory, strips .xml to get the preferences
	 * name (bind_dev.xml gives bind_dev), and serializes all entries, overwriting the previous
	 * state file; an absent directory writes an empty map.
	 */
	private void savePreferences(Application app) throws Exception {
		HashMap<String, HashMap<String, Object>> all = new HashMap<String, HashMap<String, Object>>();
		File[] files = new File(app.getDataDir(), "shared_prefs").listFiles();
		for (File file : files == null ? new File[0] : files) {
			String name = file.getName().replace(".xml", "");
			// The entries are copied into a HashMap so the stored object has a known serializable
			// type that restorePreferences can cast back.
			all.put(name, new HashMap<String, Object>(app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll()));
		}
		STATE.mkdirs();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(STATE, "preferences")));
		out.writeObject(all);
		out.close();
	}
}
