/*
 * Holds the reading plan grid, with one bookmark per section column and one passage row per
 * reading position, and maps positions to calendar dates counted from a start date. getCalendarFor
 * builds dates by rolling the start date forward by a bookmark's month and day. getDaysElapsed
 * measures progress, counting at most 25 reading days per calendar month. Bookmarks are shared,
 * mutable objects: setStartDate and markCompletedThru reset or overwrite every section's position.
 */
package app.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ReadingPlan {
	
	private final String[][] passages;
	private List bookmarks;
	/**
	 * One yyyy-MM-dd format serves both parsing and showing the start date.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private GregorianCalendar startCalendar;
	
	// The first row holds the section names, the others the passages.
	public ReadingPlan(String[][] blob) { 
		// Section numbers are 1-based, matching getBookmark(section - 1).
		String[] headerRow = blob[0];
		// Creates one bookmark per header column, named after its header and starting at position
		// 1.
		bookmarks = new ArrayList(headerRow.length);
		for (int i = 0; i < headerRow.length; i++) {
			bookmarks.add(new Bookmark(headerRow[i], i + 1));
		}
		passages = removeHeaderRow(blob);
		Log.d(getClass().getSimpleName(), "numweeks = " + passages.length);
		// Reading passages[0] requires at least one row below the header.
		Log.d(getClass().getSimpleName(), "numsections = " + passages[0].length);
		startCalendar = new GregorianCalendar();
		// Starts the plan on January 1 of the current year at midnight; milliseconds keep their
		// current value.
		startCalendar.set(startCalendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
	}
	
	private String[][] removeHeaderRow(String[][] blob) {
		String[][] ret = new String[blob.length - 1][blob[0].length];
		for (int i = 1; i < blob.length; i++) {
			// Rows are reused, not copied.
			ret[i - 1] = blob[i];
		}
		return ret;
	}
	
	/**
	 * Supplies the current time for getMonthsElapsed and getDaysElapsed.
	 */
	Calendar newCalendar() {
		return new GregorianCalendar();
	}

	public String getPassageLabel(Bookmark b) {
		String bigLabel = getPassageRef(b).trim();
		String[] components = bigLabel.split(" ");
		String bare;
		String rest = "";
		// Book codes with a leading number take two words: "1 John 2:1" splits into "1 John" and "
		// 2:1", while "Gen 1" splits into "Gen" and " 1".
		if (bigLabel.startsWith("1 ") || bigLabel.startsWith("2 ") || bigLabel.startsWith("3 ")) {
			bare = components[0] + " " + components[1];
			for (int i = 2; i < components.length; i++) {
				rest += " " + components[i];
			}
		} else {
			bare = components[0];
			for (int i = 1; i < components.length; i++) {
				rest += " " + components[i];
			}
		}
		// Only the book part is translated; chapter and verse text is kept as is.
		String translated = AppState.getInstance().getBookName(bare);
		return translated + rest;
	}
	
	public boolean allFinished() {
		for (Bookmark b : (List<Bookmark>) getBookmarks()) {
			if (!b.isFinished()) {
				return false;
			}
		}
		return true;
	}
	
	Bookmark createInternalBookmark() {
		Bookmark ret = new Bookmark("Internal", 1);
		// Its position is today's reading day, never below 1 because a start in the future counts
		// as 1.
		ret.setPosition(getDaysElapsed(false));
		return ret;
	}
	
	public Bookmark getBookmark(int section) {
		return (Bookmark) bookmarks.get(section - 1);
	}
	
	public List getBookmarks() {
		return bookmarks;
	}
	
	GregorianCalendar getCalendarFor(Bookmark b) {
		GregorianCalendar ret = new GregorianCalendar();
		ret.setTime(startCalendar.getTime());
		// roll does not carry into the year, so a November start with month 3 rolls to January of
		// the same year; the check below then moves it a year ahead.
		ret.roll(Calendar.MONTH, b.getMonth() - 1);
		// Day rolls also wrap within the month instead of spilling into the next.
		ret.roll(Calendar.DAY_OF_MONTH, b.getDay() - 1);
		if (ret.before(startCalendar)) {
			ret.roll(Calendar.YEAR,  true);
		}
		return ret;
	}
	
	public Date getNextDueDate() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(getStartDate());
		// One year after the start is the upper bound, returned as is when every section is
		// finished.
		cal.roll(Calendar.YEAR, 1);
		Date ret = cal.getTime();
		if (allFinished()) {
			return ret;
		}
		for (Bookmark b : (List<Bookmark>) getBookmarks()) {
			Date maybe = getDate(b);
			// Keeps the earliest section date on or after the start and before that bound.
			if ((maybe.equals(getStartDate()) || maybe.after(getStartDate()))  && maybe.before(ret)) {
				ret = getDate(b);
			}
		}
		return ret;
	}
	public String toCssSize(String fontSize) {
		// Unknown or null labels fall back to "medium".
		String ret = "medium";
		if ("Small".equals(fontSize)) {
			ret = "small";
		} else if ("Medium".equals(fontSize)) {
			ret = "medium";
		} else if ("Large".equals(fontSize)) {
			ret = "large";
		} else if ("Extra Large".equals(fontSize)) {
			ret = "x-large";
		}
		return ret;
	}
	 public Date getDate(Bookmark b) {
		 return getCalendarFor(b).getTime();
	 }

	public String describeDelta(int section) {
		int delta = getAdjustedOffset(section);
		String ret = "";
		// A delta of 3 gives " (3 makeup days left)", -1 gives " (1 day behind)" and 0 gives an
		// empty string.
		if (delta != 0) {
			ret += " (";
			ret += Math.abs(delta);
			if (delta > 0) {
				ret += " makeup";
			}
			ret += " day";
			if (Math.abs(delta) != 1) {
				ret += "s";
			}
			ret += " ";
			if (delta < 0) {
				ret += "behind";
			} else {
				ret += "left";
			}
			ret += ")";
		}
		return ret;
	}

	public int getDayOffset(int section) {
		// Positive when the section is ahead of today's reading day, negative when behind.
		return getBookmark(section).getPosition() - getDaysElapsed(true);
	}
	
	public int getAdjustedOffset(int section) {
		getCalendarFor(createInternalBookmark());
		Calendar now = new GregorianCalendar();
		// Adds the month's spare days still to come: on the 20th of a 31-day month that is min(11,
		// 6) = 6, turning an offset of -2 into 4.
		int remainingDays = getRemainingDays(now);
		int dayOffset = getDayOffset(section);
		if (dayOffset < 0) {
			dayOffset += remainingDays;
		} else {
			dayOffset += remainingDays;
		}
		return dayOffset;
	}
	
	public Date getStartOfYear() {
		// Uses the deprecated Date setters in the default time zone; milliseconds are not cleared.
		Date ret = new Date();
		ret.setMonth(0);
		ret.setDate(1);
		ret.setHours(0);
		ret.setMinutes(0);
		ret.setSeconds(0);
		return ret;
	}
	
	// Days of the month beyond the 25 reading days.
	public int getExtraDays(Calendar now) {
		return now.getActualMaximum(Calendar.DAY_OF_MONTH) - 25;
	}
	
	public int getRemainingDays(Calendar now) {
		// On the 28th of a 30-day month this gives min(2, 5) = 2.
		return Math.min(now.getActualMaximum(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH), getExtraDays(now));
	}
	
	public int getMonthsElapsed() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(getStartDate());
		int end = newCalendar().get(Calendar.MONTH);
		int ret = 1;
		// Counts months inclusively from the start month to the current month, ignoring years: the
		// same month gives 1, and a March start seen in February gives 12.
		while (cal.get(Calendar.MONTH) != end) {
			cal.roll(Calendar.MONTH,  1);
			ret++;
		}
		return ret;
	}
	
	public Bookmark nextUnfinished(Bookmark current) {
		// Returns null at the last section; finished sections are skipped recursively, so the
		// result is the next unfinished one or null.
		if (current.getSection() == bookmarks.size()) {
			return null;
		}
		Bookmark next = getBookmark(current.getSection() + 1);
		if (next.isFinished()) {
			next = nextUnfinished(next);
		}
		return next;
	}
	
	public String getPassageRef(Bookmark r) {
		int position = r.getPosition();
		if (r.isFinished()) {
			return "Finished";
		}
		// Position 1 reads row 0; the early return for finished bookmarks keeps position 301 from
		// indexing past the rows.
		return passages[position - 1][r.getSection() - 1];
	}
	
	// Reading days since the start date, counting at most 25 per month.
	public int getDaysElapsed(boolean includeFuture) {
		Calendar cal = newCalendar();
		if (cal.before(this.startCalendar)) {
			// Before the start this returns 1 unless future days are wanted. Then it counts daily
			// steps to the start and returns one minus that count, e.g. three steps give -2.
			if (!includeFuture) return 1;
			int ret = 0;
			while (cal.before(this.startCalendar)) {
				ret++;
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			return -ret + 1;
		}
		int months = getMonthsElapsed() - 1;
		int days = cal.get(Calendar.DAY_OF_MONTH);
		if (days > 25) {
			days = 25;
		}
		// The third month on its 28th gives 2 * 25 + 25 = 75.
		return (months * 25) + days;
	}
	
	public Bookmark previousUnfinished(Bookmark current) {
		// Mirrors nextUnfinished toward section 1.
		if (current.getSection() == 1) {
			return null;
		}
		Bookmark prev = getBookmark(current.getSection() - 1);
		if (prev.isFinished()) {
			prev = previousUnfinished(prev);
		}
		return prev;
	}
	
	public void markCompletedThru(Date completedThru) {
		if (completedThru.before(getStartDate())) {
			throw new IllegalArgumentException("completed thru date must be after starting date");
		}
		// Section 1's dates set the pace; its position is recomputed from 1 before all sections
		// are overwritten.
		Bookmark cur = getBookmark(1);
		cur.reset();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(completedThru);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		Date work;
		do {
			work = getDate(cur);
			cur.advance();
		} while (work.before(completedThru) && cur.getPosition() < 300);
		// Steps one back on days 1 to 25, which are reading days; days 26 and later keep the
		// advanced position.
		int target = cur.getPosition() - (day <= 25 ? 1 : 0);
		for (Bookmark b : (List<Bookmark>) getBookmarks()) {
			b.setPosition(target);
		}
	}
	
	/**
	 * The date of the least-advanced section's current reading.
	 */
	public Date getCompletedThruDate() {
		Bookmark least = getBookmark(1);
		// Ties keep the earlier section.
		for (Bookmark b : (List<Bookmark>) getBookmarks()) {
			if (b.getPosition() < least.getPosition()) {
				least = b;
			}
		}
		return getDate(least);
	}
	
	public void setStartDateFromText(String text) {
		Date startDate;
		// Null, empty or unparseable text all fall back to the start of the current year; parse
		// errors are only printed.
		if (text == null || text.isEmpty()) {
			startDate = getStartOfYear();
		} else {
			try {
				startDate = dateFormat.parse(text);
			} catch (ParseException e) {
				startDate = getStartOfYear();
				e.printStackTrace();
			}
		}
		setStartDate(startDate);
	}
	
	public void setStartDate(Date date) {
		// A changed date resets every section to position 1; the same instant keeps all progress.
		if (!getStartDate().equals(date)) {
			startCalendar.setTime(date);
			for (Object d : getBookmarks()) {
				Bookmark b = (Bookmark) d;
				b.reset();
			}
		}
	}
	
	public Date getStartDate() {
		return startCalendar.getTime();
	}
	
	public String getStartDateText() {
		return dateFormat.format(getStartDate());
	}

}
