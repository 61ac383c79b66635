/*
 * Home screen that lists one row per bookmark of the shared ReadingPlan and opens the reading
 * screen for a tapped row or the settings screen. Rows are rebuilt on every resume, so progress
 * changed on other screens shows on return. Each rebuild also prunes cached passages that are no
 * longer any section's current reading.
 */
package huss.john.djbible;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.ids.ResourceIds;
import app.model.Bookmark;
import app.model.ReadingPlan;
import app.ui.BaseActivity;
import app.ui.PassageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen: each plan section with its current reading and how far behind or ahead it is.
 */
public class BookmarkListActivity extends BaseActivity {

	private ListView list;

	public static void start(Activity con) {
		Intent i = new Intent(con, BookmarkListActivity.class);
		// Returns to the home screen already on the stack, closing the screens above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		con.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layoutId);

		setTitle(getString(R.string.app_name));
		// A null label leaves no back button here; HomeScreenTest expects it to be GONE.
		setBackLabel(null);

		list = findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions count from 0 but getBookmark counts sections from 1, so row 0
				// opens section 1.
				ReadingActivity.launch(BookmarkListActivity.this, getPlan().getBookmark(position + 1));
			}
		});
		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreferencesActivity.start(BookmarkListActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt here rather than in onCreate so a reading marked completed elsewhere updates its
		// row when this screen returns.
		refresh();
	}

	private void refresh() {
		ReadingPlan plan = getPlan();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		List<String> current = new ArrayList<String>();
		for (Bookmark b : (List<Bookmark>) plan.getBookmarks()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("section", b.getBook());
			// The second line joins the passage label and the plan's behind/ahead text for the
			// section, for example "Genesis 1" followed by describeDelta(1).
			row.put("reading", plan.getPassageLabel(b) + plan.describeDelta(b.getSection()));
			rows.add(row);
			// Collects each section's current reference, such as "Gen 1", which names its cache
			// file "Gen 1.cache.html".
			current.add(plan.getPassageRef(b));
		}
		// The keys "section" and "reading" map, in order, to text1 and text2 of the two-line row.
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "section", "reading" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		// Passages outside the current list are removed, so a stale "Gen 9.cache.html" goes while
		// "Gen 1.cache.html" stays.
		new PassageCache().pruneCache(current);
	}
}
