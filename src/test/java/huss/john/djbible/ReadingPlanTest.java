/*
 * Tests start-date handling, progress reset and the completed-through date on the application's
 * shared ReadingPlan. loadPlan pins the start to 1 January 2026 before each test, so the day
 * counts below are fixed.
 */
package huss.john.djbible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.model.Bookmark;
import app.model.ReadingPlan;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingPlanTest {

	private ReadingPlan plan;

	@Before
	public void loadPlan() {
		plan = DJApplication.getInstance().getPlan();
		plan.setStartDate(day(2026, Calendar.JANUARY, 1));
	}

	private static Date day(int year, int month, int dayOfMonth) {
		return new GregorianCalendar(year, month, dayOfMonth).getTime();
	}

	@Test
	public void aNewStartDateResetsProgressAndTheSameOneKeepsIt() {
		plan.getBookmark(1).setPosition(30);
		plan.setStartDate(day(2026, Calendar.JANUARY, 1));
		// Setting the same start date again keeps position 30.
		assertEquals(30, plan.getBookmark(1).getPosition());

		plan.setStartDate(day(2026, Calendar.FEBRUARY, 1));
		assertEquals(1, plan.getBookmark(1).getPosition());
		assertEquals("2026-02-01", plan.getStartDateText());
	}

	@Test
	public void completedThruRoundTripsOnOrBeforeThe25thAndFollowsTheLeastAdvancedSection() {
		plan.markCompletedThru(day(2026, Calendar.MAY, 25));
		// The values fit 25 readings a month: four whole months (4×25) plus 25 days gives 125.
		assertEquals(125, plan.getBookmark(4).getPosition());
		assertEquals(day(2026, Calendar.MAY, 25), plan.getCompletedThruDate());
		plan.getBookmark(3).setPosition(2);
		// The least advanced section sets the date, so position 2 in section 3 maps back to 2
		// January.
		assertEquals(day(2026, Calendar.JANUARY, 2), plan.getCompletedThruDate());
	}

	@Test
	public void completedThruBeforeTheStartIsRejectedAndLeavesProgress() {
		Bookmark first = plan.getBookmark(1);
		first.setPosition(12);
		assertThrows(IllegalArgumentException.class, () -> plan.markCompletedThru(day(2025, Calendar.DECEMBER, 31)));
		// The rejected date leaves position 12 as it was.
		assertEquals(12, first.getPosition());
	}
}
