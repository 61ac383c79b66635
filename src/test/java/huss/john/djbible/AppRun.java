package huss.john.djbible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.model.Bookmark;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as a device would: the application from the manifest, then the launcher, with the
 * passage service's stand-in (stubs/service) on 127.0.0.1.
 */
final class AppRun {

	private AppRun() {
	}

	/** Starts the stand-in once for this JVM and points AppState's service address at it. */
	static synchronized void startPassageService() throws IOException {
		if (System.getProperty("passage.service") != null) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process service = new ProcessBuilder(java, "stubs/service/PassageService.java", "0")
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
		String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
		if (line == null || !line.contains("http://")) {
			throw new IOException("The passage service did not start: " + line);
		}
		System.setProperty("passage.service", line.substring(line.indexOf("http://")).trim());
	}

	/** The launcher activity that the manifest names, created and resumed. */
	static BookmarkListActivity launchHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		return (BookmarkListActivity) Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();
	}

	/** The text of each home row: the section, then its reading. */
	static String[] homeRows(Activity home) {
		ListView list = home.findViewById(R.id.list);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText();
		}
		return rows;
	}

	/** The intent that the given activity started last, which must be for the given type. */
	static Intent nextStarted(Activity from, Class<? extends Activity> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("Expected " + type.getSimpleName() + " to start, was " + next);
		}
		return next;
	}

	/** Starts the activity that the given one started last. */
	static <T extends Activity> T startNext(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, nextStarted(from, type)).setup().get();
	}

	/** Opens the reading screen for the bookmark from the given screen and waits for its page. */
	static ReadingActivity openReading(Activity from, Bookmark bookmark) throws InterruptedException {
		ReadingActivity.launch(from, bookmark);
		ReadingActivity reading = startNext(from, ReadingActivity.class);
		waitForPage(reading);
		return reading;
	}

	/** The HTML that the reading screen's page was loaded with. */
	static String page(ReadingActivity reading) {
		return shadowOf((WebView) reading.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	/** Runs the main looper until the passage's load has ended, shown or failed. */
	static void waitForPage(ReadingActivity reading) throws InterruptedException {
		View progressBar = reading.findViewById(R.id.progressBar);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (progressBar.getVisibility() == View.GONE) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("The reading page did not load");
	}
}
