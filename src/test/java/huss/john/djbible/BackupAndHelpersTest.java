/*
 * Robolectric tests for the backup wiring, WebViewActivity and HandlerCompat. The backup test
 * saves progress through updateProgress, then reads private framework fields by reflection to see
 * which preference group and file the agent's helpers cover. It also checks that the file the app
 * wrote has the expected size. Other tests drive the web page's link handling and the handlers'
 * loopers and async flags.
 */
package huss.john.djbible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import app.handler.HandlerCompat;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackupAndHelpersTest {

	/**
	 * Robolectric runs the agent but not the platform's native file copy behind its helpers, so
	 * this follows the joins: the manifest's agent, its helpers' files, and the files the app writes.
	 */
	@Test
	public void theBackupAgentCoversThePreferencesAndTheStateFileThatTheAppWrites() throws Exception {
		BookmarkListActivity home = AppRun.launchHome();
		// Gives section 1 a position other than its start, so there is progress to save.
		home.getPlan().getBookmark(1).setPosition(7);
		DJApplication.getInstance().updateProgress();
		// The shadow records the dataChanged call that updateProgress makes after writing.
		assertTrue(shadowOf(new BackupManager(home)).isDataChanged());
		assertEquals(DJBackup.class.getName(),
				home.getPackageManager().getApplicationInfo(home.getPackageName(), 0).backupAgentName);

		DJBackup agent = BackupAgentController.of(new DJBackup()).create().get();
		// mDispatcher and mHelpers are private platform fields; the map is keyed by the names
		// DJBackup gives its helpers, here "prefs" and "state".
		Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
		String[] prefs = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
		assertArrayEquals(new String[] { "app" }, prefs);
		assertTrue(home.getSharedPreferences("app", 0).contains("startDate"));
		String[] files = ReflectionHelpers.getField(helpers.get("state"), "mFiles");
		File filesDir = ReflectionHelpers.getField(helpers.get("state"), "mFilesDir");
		assertArrayEquals(new String[] { "state.bin" }, files);
		// Four sections at 4 bytes each give 16 bytes.
		assertEquals(16, new File(filesDir, "state.bin").length());
	}

	@Test
	public void webViewActivityShowsTheHtmlUnderItsTitleAndSendsOtherLinksOut() throws Exception {
		BookmarkListActivity home = AppRun.launchHome();
		WebViewActivity.open(home, "<p>About the plan</p>", "About", "Back");
		WebViewActivity page = AppRun.startNext(home, WebViewActivity.class);

		assertEquals("About", page.getTitle().toString());
		assertEquals("Back", page.getBackButton().getText().toString());
		WebView webView = page.findViewById(R.id.webview);
		assertEquals("<p>About the plan</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

		// A true result means the WebView does not load the link itself; the page sends an
		// ACTION_VIEW intent instead.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/plan"));
		Intent out = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://127.0.0.1/plan", out.getDataString());
		// With this on, starting an activity that nothing resolves fails, so the mailto link takes
		// the toast path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:plan@example.com"));
		assertEquals("Unable to find an app to open this link.", ShadowToast.getTextOfLatestToast());

		page.getBackButton().performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void handlerCompatGivesAsyncHandlersOnTheGivenLooperAndTheMainOne() {
		HandlerThread thread = new HandlerThread("worker");
		thread.start();
		Handler async = HandlerCompat.createHandler(thread.getLooper(), true);
		assertSame(thread.getLooper(), async.getLooper());
		// mAsynchronous is Handler's private flag for messages that skip sync barriers.
		assertTrue((Boolean) ReflectionHelpers.getField(async, "mAsynchronous"));
		assertFalse((Boolean) ReflectionHelpers.getField(HandlerCompat.createHandler(thread.getLooper(), false), "mAsynchronous"));
		thread.quit();

		// HandlerCompat.main holds a handler on the main looper.
		assertSame(Looper.getMainLooper(), HandlerCompat.main.getHandler().getLooper());
	}
}
