package huss.john.djbible;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README, ./start), not part of the test run: the application and the launcher
 * inside Robolectric, with the passage service's stand-in, printing what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppRun.startPassageService();
		BookmarkListActivity home = AppRun.launchHome();
		System.out.println("Passage service: " + System.getProperty("passage.service"));
		System.out.println("== " + home.getTitle() + " ==");
		for (String row : AppRun.homeRows(home)) {
			System.out.println(row);
		}
	}
}
