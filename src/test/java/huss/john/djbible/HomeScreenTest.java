/*
 * Checks the home screen built from the bundled assets: its title, hidden back button, four rows
 * and the translation of book codes in passage labels. Expected rows call describeDelta on the
 * same plan, so they hold whatever today's date is.
 */
package huss.john.djbible;

import static org.junit.Assert.assertEquals;

import android.view.View;

import app.model.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void startListsEachSectionFromTheAssets() throws Exception {
		BookmarkListActivity home = AppRun.launchHome();

		assertEquals("Reading Plan", home.getTitle().toString());
		assertEquals(View.GONE, home.getBackButton().getVisibility());
		String[] rows = AppRun.homeRows(home);
		assertEquals(4, rows.length);
		// Book codes are translated, those with a leading number too ("1 Sam" is "1 Samuel").
		assertEquals("Law and History | Genesis 1" + home.getPlan().describeDelta(1), rows[0]);
		assertEquals("New Testament | Matthew 1" + home.getPlan().describeDelta(4), rows[3]);
		// Per the bundled plan, day 239 of section 1 falls on 1 Samuel 3.
		Bookmark day239 = new Bookmark("Law and History", 1);
		day239.setPosition(239);
		assertEquals("1 Samuel 3", home.getPlan().getPassageLabel(day239));
	}
}
