/*
 * Tracks one plan section's reading position from 1 to 301, where 300 readings form 12 months of
 * 25 days and 301 means finished. next and previous return new bookmarks and leave this one alone,
 * while advance, reset and setPosition change it in place.
 */
package app.model;

import java.io.Serializable;

public class Bookmark implements Serializable {
	
	private final String book;
	private int position;
	private final int section;

	public Bookmark(String book, int section) {
		this.book = book;
		this.position = 1;
		this.section = section;
	}
	
	public void advance() {
		// Stops once past 300, so repeated calls cap the position at 301.
		if (position <= 300) {
			position++;
		}
	}
	
	@Override
	protected Bookmark clone() {
		Bookmark b = new Bookmark(this.book, this.section);
		b.setPosition(this.position);
		return b;
	}
	
	// Each month holds 25 reading days.
	public int getDay() {
		// Maps multiples of 25 to day 25, e.g. position 50 is day 25 and 51 is day 1.
		if ((position % 25) == 0) {
			return 25;
		}
		return position % 25;
	}
	
	public boolean hasNext() {
		return getPosition() < 300;
	}
	
	public boolean hasPrevious() {
		return getPosition() > 1;
	}
	
	public boolean isFinished() {
		return position > 300;
	}
	
	public String getBook() {
		return book;
	}

	public int getMonth() {
		int ret = position % 25;
		int fullMonths = position / 25;
		// Position 25 gives month 1 and 26 gives month 2.
		if (ret == 0) {
			return fullMonths;
		} else {
			return fullMonths + 1;
		}
	}
	
	public Bookmark next() {
		Bookmark ret = null;
		if (hasNext()) {
			ret = new Bookmark(getBook(), getSection());
			ret.setPosition(getPosition() + 1);
		}
		return ret;
	}
	
	public int getSection() {
		return section;
	}

	public int getPosition() {
		return position;
	}
	
	public Bookmark previous() {
		Bookmark ret = null;
		if (hasPrevious()) {
			ret = new Bookmark(getBook(), getSection());
			// A finished bookmark steps back to the last reading, 300.
			ret.setPosition(isFinished() ? 300 : (getPosition() - 1));
		}
		return ret;
	}
	
	public void reset() {
		position = 1;
	}
	
	// Position 301 marks a finished bookmark.
	public void setPosition(int position) {
		if (position < 1 || position > 301) {
			throw new IllegalArgumentException("Invalid bookmark position (" + position + ")");
		}
		this.position = position;
	}

	@Override
	public String toString() {
		return this.book + ", month=" + getMonth() + ", day=" + getDay();
	}
	
}
