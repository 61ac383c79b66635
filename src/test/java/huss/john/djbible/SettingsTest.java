/*
 * Robolectric tests for PreferencesActivity, opened in openSettings from the home screen's
 * settings button. They cover the start-date list, the completed-through picker, font size, the
 * landscape toggle and settings that persist across a new DJApplication. Dialogs are driven
 * through Robolectric's shadows, and results are read from the value labels and the shared plan.
 * Start dates come from today's clock through monthStart, so the list test holds whenever it runs.
 */
package huss.john.djbible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import app.model.AppState;
import app.model.Bookmark;
import app.model.ReadingPlan;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private BookmarkListActivity home;
	/**
	 * Kept so a test can pause the screen before the restart check.
	 */
	private ActivityController<PreferencesActivity> controller;
	private PreferencesActivity settings;

	@Before
	public void openSettings() throws Exception {
		home = AppRun.launchHome();
		home.findViewById(R.id.btnSettings).performClick();
		controller = Robolectric.buildActivity(PreferencesActivity.class,
				AppRun.nextStarted(home, PreferencesActivity.class)).setup();
		settings = controller.get();
	}

	private String label(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/** The first of the month, as the "app" preferences hold a start date. */
	private static String monthStart(int monthsFromNow) {
		// Counts from today, so the month shifts with the run date while the pattern pins the day
		// to 01.
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.MONTH, monthsFromNow);
		return new SimpleDateFormat("yyyy-MM-01").format(cal.getTime());
	}

	private static String format(Date date) {
		return new SimpleDateFormat("MMM d, yyyy").format(date);
	}

	@Test
	public void theStartingDateDialogListsThirteenMonthStartsAndPickingOneResetsProgress() {
		ReadingPlan plan = settings.getPlan();
		plan.setStartDateFromText(monthStart(-2));
		plan.getBookmark(1).setPosition(5);

		settings.findViewById(R.id.btnStartingDate).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// 13 months are listed, and two months back is checked at 9, so the index is monthsFromNow
		// plus 11: -2 gives 9 and +1 gives 12.
		assertEquals(13, dialog.getListView().getCount());
		assertEquals(9, dialog.getListView().getCheckedItemPosition());

		// Item 12 is next month; picking it resets section 1 from 5 to 1.
		shadowOf(dialog).clickOnItem(12);
		assertEquals(monthStart(1), plan.getStartDateText());
		assertEquals(1, plan.getBookmark(1).getPosition());
		// Both labels are refreshed from the plan after the pick.
		assertEquals(format(plan.getStartDate()), label(R.id.lblStartingDateValue));
		assertEquals(format(plan.getCompletedThruDate()), label(R.id.lblCompletedThruDateValue));
	}

	@Test
	public void theCompletedThruPickerSetsEverySectionAndRejectsADateBeforeTheStart() {
		ReadingPlan plan = settings.getPlan();
		plan.setStartDate(new GregorianCalendar(2026, Calendar.JANUARY, 1).getTime());
		settings.findViewById(R.id.btnCompletedThruDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();

		// March 10 gives 2×25+10 = 60 for every section.
		shadowOf(picker).getOnDateSetListenerCallback().onDateSet(null, 2026, Calendar.MARCH, 10);
		for (Bookmark b : (List<Bookmark>) plan.getBookmarks()) {
			assertEquals(60, b.getPosition());
		}
		assertEquals("Mar 10, 2026", label(R.id.lblCompletedThruDateValue));

		// A date before the start shows a toast and changes neither the label nor the positions.
		shadowOf(picker).getOnDateSetListenerCallback().onDateSet(null, 2025, Calendar.DECEMBER, 31);
		assertEquals("The completed date cannot be before the starting date", ShadowToast.getTextOfLatestToast());
		assertEquals("Mar 10, 2026", label(R.id.lblCompletedThruDateValue));
		assertEquals(60, plan.getBookmark(1).getPosition());
	}

	@Test
	public void theFontSizeDialogSetsTheReadingPageSize() throws Exception {
		AppRun.startPassageService();
		settings.findViewById(R.id.btnFontSize).performClick();
		// Item 3 is Extra Large, which the reading page uses as x-large.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("Extra Large", label(R.id.lblFontSizeValue));

		String page = AppRun.page(AppRun.openReading(home, settings.getPlan().getBookmark(1)));
		assertTrue(page.contains(".mainContent {font-size: x-large}"));
	}

	@Test
	public void landscapeTogglesAndPortraitIsLockedWhileItIsOff() throws Exception {
		assertEquals("No", label(R.id.lblLandscapeValue));
		// While landscape is off, the screen is locked to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getRequestedOrientation());

		settings.findViewById(R.id.btnLandscape).performClick();
		assertEquals("Yes", label(R.id.lblLandscapeValue));
		// A home screen created after the toggle is no longer locked to portrait.
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AppRun.launchHome().getRequestedOrientation());

		settings.findViewById(R.id.btnLandscape).performClick();
		assertEquals("No", label(R.id.lblLandscapeValue));
		assertFalse(AppState.getInstance().isLandscapeAllowed());
	}

	@Test
	public void settingsAndProgressSurviveARestart() throws Exception {
		settings.getPlan().setStartDate(new GregorianCalendar(2026, Calendar.JANUARY, 1).getTime());
		// February 3 gives 25+3 = 28 for each section, before section 2 is set to 40.
		settings.getPlan().markCompletedThru(new GregorianCalendar(2026, Calendar.FEBRUARY, 3).getTime());
		settings.getPlan().getBookmark(2).setPosition(40);
		AppState.getInstance().setFontSize("Small");
		settings.findViewById(R.id.btnLandscape).performClick();
		// Pausing is the last step before the restart, so the values read back must have been
		// saved by then.
		controller.pause();

		// These in-memory values differ from the saved ones, so the asserts below pass only if the
		// restart reads them back from storage.
		AppState.getInstance().setFontSize("Large");
		AppState.getInstance().setLandscapeAllowed(false);
		DJApplication restarted = new DJApplication();
		// attachBaseContext is protected; calling it gives the new Application a base context, so
		// getSharedPreferences and getFilesDir work in onCreate.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(restarted, RuntimeEnvironment.getApplication().getBaseContext());
		// onCreate reloads the plan, the preferences and state.bin, and also replaces the static
		// instance.
		restarted.onCreate();

		ReadingPlan plan = restarted.getPlan();
		assertEquals("2026-01-01", plan.getStartDateText());
		// 28 comes from the completed-through date of February 3.
		assertEquals(28, plan.getBookmark(1).getPosition());
		assertEquals(40, plan.getBookmark(2).getPosition());
		assertEquals("Small", AppState.getInstance().getFontSize());
		assertTrue(AppState.getInstance().isLandscapeAllowed());
	}
}
