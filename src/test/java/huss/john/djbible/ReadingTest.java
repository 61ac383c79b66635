/*
 * Robolectric tests of the reading screen against the local passage service that AppRun starts.
 * They cover the passage load and its cache, the error case, completing a reading, moving within
 * and across sections, audio playback and cache pruning. Links the page would follow go straight
 * to the WebView client's shouldOverrideUrlLoading. The screen a tap would open is read back as
 * the last started intent, without running it.
 */
package huss.john.djbible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import app.model.AppState;
import app.model.Bookmark;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	private BookmarkListActivity home;

	@Before
	public void startApp() throws Exception {
		AppRun.startPassageService();
		home = AppRun.launchHome();
	}

	private ReadingActivity open(int section, int position) throws Exception {
		// A new Bookmark for the same section, so setting its position leaves the plan's own
		// bookmark unchanged.
		Bookmark b = new Bookmark(home.getPlan().getBookmark(section).getBook(), section);
		b.setPosition(position);
		return AppRun.openReading(home, b);
	}

	private static WebView webView(ReadingActivity reading) {
		return reading.findViewById(R.id.webview);
	}

	private static boolean click(ReadingActivity reading, String url) {
		WebView webView = webView(reading);
		// True means the reading screen handled the link itself instead of letting the WebView
		// load it.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	private static Bookmark nextBookmark(ReadingActivity reading) {
		// The next reading screen receives its bookmark as the serializable extra "bookmark".
		return (Bookmark) AppRun.nextStarted(reading, ReadingActivity.class).getSerializableExtra("bookmark");
	}

	@Test
	public void tappingASectionShowsItsPassageFromTheServiceThenFromTheCache() throws Exception {
		ListView list = home.findViewById(R.id.list);
		// Row 0 is section 1, as BookmarkListActivity adds 1 to the position.
		list.performItemClick(null, 0, 0);
		ActivityController<ReadingActivity> screen = Robolectric.buildActivity(ReadingActivity.class,
				AppRun.nextStarted(home, ReadingActivity.class)).setup();
		ReadingActivity reading = screen.get();
		AppRun.waitForPage(reading);

		assertEquals("Genesis 1", reading.getTitle().toString());
		String page = AppRun.page(reading);
		assertTrue(page, page.contains("In the beginning God created"));
		// The first reading of a section has nothing before it and more after it, and is not yet
		// completed.
		assertTrue(page.contains("var completed=false") && page.contains("var hasPrevious=false")
				&& page.contains("var hasMore=true") && page.contains("var showCompleted=true"));
		// With no font size saved, the page uses medium.
		assertTrue(page.contains(".mainContent {font-size: medium}"));
		// A successful load writes the passage to a file named by its reference plus
		// ".cache.html".
		File cache = new File(home.getFilesDir(), "Gen 1.cache.html");
		assertTrue(cache.exists());
		ExecutorService loads = ReflectionHelpers.getField(reading, "executor");
		screen.pause().stop().destroy();
		// The test expects the screen's executor to have been shut down, so any pending cache
		// write has ended before the file is overwritten below.
		assertTrue(loads.awaitTermination(5, TimeUnit.SECONDS));

		// New content in the cache file shows that the second open reads the file and not the
		// service.
		try (FileWriter w = new FileWriter(cache)) {
			w.write("<p>the cached copy</p>");
		}
		assertTrue(AppRun.page(open(1, 1)).contains("the cached copy"));
	}

	@Test
	public void aPassageThatTheServiceLacksShowsTheErrorToast() throws Exception {
		// The service has no passage for Genesis 3, so the load fails.
		ReadingActivity reading = open(1, 3);

		assertNull(shadowOf(webView(reading)).getLastLoadDataWithBaseURL());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to retrieve bible reading."));
		// A failed load writes no cache file.
		assertFalse(new File(home.getFilesDir(), "Gen 3.cache.html").exists());
	}

	@Test
	public void completedAndNotCompletedMoveThePlanByOneDayAndSave() throws Exception {
		ReadingActivity reading = open(1, 1);

		// Asset URLs such as completed act as commands; completed moves section 1 from 1 to 2 and
		// saves state.bin.
		assertTrue(click(reading, "file:///android_asset/completed"));
		assertEquals(2, home.getPlan().getBookmark(1).getPosition());
		assertTrue(new File(home.getFilesDir(), "state.bin").exists());
		// A freshly launched home reads the same shared plan and shows the new reading.
		assertTrue(AppRun.homeRows(AppRun.launchHome())[0].startsWith("Law and History | Genesis 2"));
		// A second tap does not move it further.
		click(reading, "file:///android_asset/completed");
		assertEquals(2, home.getPlan().getBookmark(1).getPosition());

		// notCompleted moves back from 2 to 1.
		assertTrue(click(reading, "file:///android_asset/notCompleted"));
		assertEquals(1, home.getPlan().getBookmark(1).getPosition());
	}

	@Test
	public void readMoreAndReadPreviousStayInTheSectionWithToastsAtTheEnds() throws Exception {
		ReadingActivity reading = open(1, 1);
		// At position 1, readPrevious only shows a toast and starts nothing.
		assertTrue(click(reading, "file:///android_asset/readPrevious"));
		assertEquals("There is no previous reading in this section.", ShadowToast.getTextOfLatestToast());

		assertTrue(click(reading, "file:///android_asset/readMore"));
		Bookmark next = nextBookmark(reading);
		assertEquals(1, next.getSection());
		assertEquals(2, next.getPosition());
		// readMore opens the next reading as a new screen and finishes this one.
		assertTrue(reading.isFinishing());

		ReadingActivity second = open(1, 2);
		click(second, "file:///android_asset/readPrevious");
		assertEquals(1, nextBookmark(second).getPosition());

		// At position 300 the test expects no further reading in section 1.
		ReadingActivity last = open(1, 300);
		click(last, "file:///android_asset/readMore");
		assertEquals("There are no more readings in this section.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(last).getNextStartedActivity());
	}

	/**
	 * DOWN, MOVE and UP over 100 ms; fromX greater than toX is a leftward swipe.
	 */
	private static void swipe(ReadingActivity reading, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		reading.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		reading.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 305, 0));
		reading.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 310, 0));
	}

	@Test
	public void swipesAndTheNextButtonOpenOtherSectionsAndHomeReturns() throws Exception {
		// Section 2 is put past the last reading, and the left swipe from section 1 lands on
		// section 3, skipping it.
		home.getPlan().getBookmark(2).setPosition(301);
		ReadingActivity reading = open(1, 1);

		swipe(reading, 600, 100);
		assertEquals(3, nextBookmark(reading).getSection());
		swipe(reading, 100, 600);
		// A rightward swipe from section 1 starts nothing.
		assertNull(shadowOf(reading).getNextStartedActivity());

		ReadingActivity third = open(3, 1);
		swipe(third, 100, 600);
		// Going right from section 3 skips the finished section 2 and lands on 1.
		assertEquals(1, nextBookmark(third).getSection());
		Button nextSection = third.findViewById(R.id.btnNextReading);
		// The button is labelled with the next section's name, here section 4.
		assertEquals("New Testament", nextSection.getText().toString());
		nextSection.performClick();
		assertEquals(4, nextBookmark(third).getSection());

		third.getBackButton().performClick();
		Intent back = AppRun.nextStarted(third, BookmarkListActivity.class);
		// Home is reached through BookmarkListActivity.start, which sets CLEAR_TOP.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void listenPlaysAndPausesTheAudioAndMp3LinksOpenAViewer() throws Exception {
		// Registers the Gen 1 audio URL with a 60000 ms duration and no preparation delay, so the
		// shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppState.getAudioUrl("Gen 1")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ReadingActivity reading = open(1, 1);
		ImageButton listen = reading.findViewById(R.id.btnListen);

		listen.performClick();
		// The button stays disabled while the player prepares; idling the main looper lets
		// preparation finish.
		assertFalse(listen.isEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(listen.isEnabled());
		assertEquals(R.drawable.pause, shadowOf(listen.getDrawable()).getCreatedFromResId());
		MediaPlayer player = ReflectionHelpers.getField(reading, "mediaPlayer");
		assertTrue(player.isPlaying());

		listen.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.play, shadowOf(listen.getDrawable()).getCreatedFromResId());

		listen.performClick();
		// When playback completes, the icon returns to play and the page's completedDivPressed
		// script runs.
		shadowOf(player).invokeCompletionListener();
		assertEquals(R.drawable.play, shadowOf(listen.getDrawable()).getCreatedFromResId());
		assertEquals("javascript:completedDivPressed();", shadowOf(webView(reading)).getLastLoadedUrl());

		// With no app able to play mp3, the link shows a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(click(reading, "http://127.0.0.1/audio/Gen1.mp3"));
		assertEquals("Unable to find an app to play mp3 files.", ShadowToast.getTextOfLatestToast());

		Intent viewer = new Intent(Intent.ACTION_VIEW);
		viewer.setDataAndType(Uri.parse("http://127.0.0.1/audio/Gen1.mp3"), "audio/mp3");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "audio.viewer";
		info.activityInfo.name = "audio.viewer.Player";
		// Once an activity resolves the intent, the mp3 link opens it with type audio/mp3.
		shadowOf(reading.getPackageManager()).addResolveInfoForIntent(viewer, info);
		click(reading, "http://127.0.0.1/audio/Gen1.mp3");
		assertEquals("audio/mp3", shadowOf(reading).getNextStartedActivity().getType());
	}

	@Test
	public void theHomeScreenPrunesTheCacheToItsCurrentReadings() throws Exception {
		File kept = new File(home.getFilesDir(), "Gen 1.cache.html");
		File stale = new File(home.getFilesDir(), "Gen 9.cache.html");
		assertTrue(kept.createNewFile() && stale.createNewFile());

		// Launching home runs refresh, whose prune keeps Gen 1 (section 1's current reading) and
		// deletes Gen 9.
		AppRun.launchHome();
		assertTrue(kept.exists());
		assertFalse(stale.exists());
	}
}
