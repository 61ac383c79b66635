/*
 * Compares a viewed bookmark with the plan's own bookmark for the same section to decide
 * completion, whether the plan may move, and how the page is rendered. The viewed bookmark is a
 * copy, but planEntry is the plan's live bookmark, so moveBookmark changes the plan itself.
 * Constructing one requires AppState's plan to be loaded.
 */
package app.model;

public class ProgressTracker {
	
	private Bookmark bookmark;
	private Bookmark planEntry;
	
	public ProgressTracker(Bookmark b) {
		this.bookmark = b.clone();
		this.planEntry = AppState.getInstance().getPlan().getBookmark(b.getSection());
	}
	
	private boolean isSameDay() {
		return this.planEntry.getPosition() == this.bookmark.getPosition();
	}
	
	private boolean isDayBefore() {
		return (this.planEntry.getPosition() - 1) == this.bookmark.getPosition();
	}
	public Bookmark getBookmark() {
		return this.bookmark;
	}
	
	// Fills the page template and toggles its script flags.
	public String renderPage(String passage, String template) {
		if (!passage.endsWith("ESV")) {
			passage += "ESV";
		}
		// Each flag swap below only takes effect if the template contains that exact literal, such
		// as "var completed=false".
		String result = template.replace("%s", passage);
		if (isCompleted()) {
			result = result.replace("var completed=false", "var completed=true");
		}
		if (!canMove()) {
			result = result.replace("var showCompleted=true", "var showCompleted=false");
		}
		if (!this.bookmark.hasPrevious()) {
			result = result.replace("var hasPrevious=true", "var hasPrevious=false");
		}
		if (!this.bookmark.hasNext()) {
			result = result.replace("var hasMore=true", "var hasMore=false");
		}
		return result.replace(".mainContent {font-size: medium}", ".mainContent {font-size: " + AppState.getInstance().getPlan().toCssSize(AppState.getInstance().getFontSize()) + "}");
	}
	
	public boolean isCompleted() {
		// Completed once the plan has moved past the viewed reading or finished the section.
		return this.planEntry.getPosition() > this.bookmark.getPosition() || this.planEntry.isFinished();
	}

	public void moveBookmark(boolean forward) {
		// Forward only from the plan's current reading: with the plan at 10 and viewing 10, the
		// plan moves to 11. That marks reading 10 completed and allows stepping back.
		if (forward && !isSameDay()) {
			return;
		}
		if (!forward && !isDayBefore()) {
			return;
		}
		int adjustment = forward ? +1 : -1;
		this.planEntry.setPosition(this.planEntry.getPosition() + adjustment);
	}
	
	public boolean canMove() {
		return isSameDay() || isDayBefore();
	}
	
}
