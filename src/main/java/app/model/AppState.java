/*
 * Keeps app-wide settings and parsed data in one lazily created instance: book names, the reading
 * plan, zoom levels, font size, start date, page template and display flags. Raw comma-separated
 * text goes through parseKeyValues or parseReadingPlan and is stored by loadBookNames or loadPlan.
 * So getBookName needs loadBookNames first, and getPlan returns null until loadPlan runs. The
 * static URL builders encode a passage and append it to the service address.
 */
package app.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppState {

	private static AppState instance;

	/**
	 * Creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}
	
	/**
	 * The passage service's base address; the system property "passage.service" points it at
	 * another server, such as a stand-in on this machine.
	 */
	private static String getServiceUrl() {
		return System.getProperty("passage.service", "https://passage-service.example");
	}
	
	/**
	 * Encodes the passage as UTF-8 form text, so "John 3:16" is appended as "John+3%3A16"; an
	 * encoding failure is only printed, leaving the query empty.
	 */
	public static String getAudioUrl(String passage) {
		String ret = getServiceUrl() + "/audio?key=YOUR_API_KEY&q=";
		try {
			ret +=URLEncoder.encode(passage, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String getHtmlUrl(String passage) {
		try {
			// On an encoding failure the raw passage text is used unchanged.
			passage = URLEncoder.encode(passage, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return getServiceUrl() + "/html?include-surrounding-chapters=false&key=YOUR_API_KEY&q=" + passage.replace("%20", "+");
	}
	
	public String getBookName(String code) {
		String ret = (String) bookNames.get(code);
		// Unmapped codes fall back to the code itself, so an unknown "Xyz" is returned as "Xyz".
		if (ret == null) {
			ret = code;
		}
		return ret;
	}
	
	public String formatZoomLevels() {
		StringBuilder sb = new StringBuilder();
		// Joins the levels with commas and no trailing comma, e.g. {1.0, 1.5, 2.0, 3.0} gives
		// "1.0,1.5,2.0,3.0".
		for (int i = 0; i < zoomLevels.length; i++) {
			sb.append(zoomLevels[i]);
			if (i < (zoomLevels.length - 1)) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	public String getFontSize() {
		// Defaults to "Medium" on first read and stores it.
		if (fontSize == null) {
			fontSize = "Medium";
		}
		return fontSize;
	}

	public Date getStartDate() {
		return startDate;
	}

    public String getPageTemplate() {
        return pageTemplate;
    }

	public boolean isShowCompleted() {
		return showCompleted;
	}
	
	public boolean isLandscapeAllowed() {
		return landscapeAllowed;
	}
	
	// Parses lines of "key","value" pairs.
	public Map parseKeyValues(String bookNames) {
		// Later lines with a repeated key overwrite earlier ones.
		Map m = new HashMap(66);
		String[] lines = bookNames.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] parts = lines[i].split(",");
			// The key is the text before the first comma and the value the text up to the next
			// comma. Quotes are stripped anywhere, so "GEN","Genesis" maps GEN to Genesis. A line
			// without a comma throws ArrayIndexOutOfBoundsException.
			m.put(parts[0].trim().replace("\"", ""), parts[1].trim().replace("\"", ""));
		}
		return m;
	}
	
	public ReadingPlan parseReadingPlan(String plan) {
		String[] lines = plan.split("\n");
		String[] firstLine = lines[0].split(",");
		// Every row is sized to the first line's column count; shorter rows leave null cells.
		String[][] sections = new String[lines.length][firstLine.length];
		for (int i = 0; i < lines.length; i++) {
			String[] parts = lines[i].split(",");
			for (int j = 0; j < parts.length; j++) {
				sections[i][j] = parts[j].trim().replace("\"", "");
			}
		}
		return new ReadingPlan(sections);
	}
	
	public ReadingPlan getPlan() {
		return plan;
	}
	
	public boolean isReady() {
		// Always reports ready; it does no checking.
		return true;
	}
	
	public void parseZoomLevels(String zoom) {
		String[] levelIds = zoom.split(",");
		for (int i = 0; i < levelIds.length; i++) {
			// Fills levels from index 0 in order; fewer than four values leave the rest at their
			// previous values, and more than four throw.
			zoomLevels[i] = Double.parseDouble(levelIds[i]);
		}
	}
	
	public void loadBookNames(String bookNameMaps) {
		// The stored map is read-only, so changes need another loadBookNames call.
		bookNames = Collections.unmodifiableMap(parseKeyValues(bookNameMaps));
	}
	
	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}
	
	public void setShowCompleted(boolean showCompleted) {
		this.showCompleted = showCompleted;
	}
	
	public void setLandscapeAllowed(boolean landscapeAllowed) {
		this.landscapeAllowed = landscapeAllowed;
	}
	
	public void setStartDate(Date date) {
		this.startDate = date;
	}
	
	public void loadPlan(String plan) {
		this.plan = parseReadingPlan(plan);
	}
	
	public void setPageTemplate(String pageTemplate) {
		this.pageTemplate = pageTemplate;
	}
	
	private Map bookNames;
	private String fontSize;
	/**
	 * Holds the epoch until setStartDate is called.
	 */
	private Date startDate = new Date(0);
	private ReadingPlan plan;
	private double[] zoomLevels = {0, 0, 0, 0};
	private String pageTemplate;
	private boolean showCompleted;
	private boolean landscapeAllowed;
	
}
