/*
 * Keeps a static handle to the running Application and, at startup, fills the shared AppState from
 * assets, preferences and the progress file. Progress is stored as one int per bookmark in plan
 * order, with no header, so its meaning depends on the bookmark order of the loaded plan. Writes
 * and reads hold DJBackup.backupLock so they do not overlap a backup pass.
 */
package huss.john.djbible;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;

import app.model.AppState;
import app.model.Bookmark;
import app.model.ReadingPlan;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Loads the plan, the book names and the reading page's template from the assets, then the saved
 * settings ("app" preferences) and progress (state.bin, one position per section).
 */
public class DJApplication extends Application {

	private static DJApplication instance;

	public static DJApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line runs.
		instance = this;
		AppState state = AppState.getInstance();
		state.loadPlan(readAsset("plan.csv"));
		state.loadBookNames(readAsset("booknames.csv"));
		state.setPageTemplate(readAsset("reading.html"));

		SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
		// The start date goes first: setting it resets the progress restored below.
		getPlan().setStartDateFromText(prefs.getString("startDate", null));
		state.setFontSize(prefs.getString("fontSize", null));
		state.setLandscapeAllowed(prefs.getBoolean("landscapeAllowed", false));
		readProgress();
	}

	public ReadingPlan getPlan() {
		return AppState.getInstance().getPlan();
	}

	/**
	 * Saves the settings and each section's position, then tells the backup service.
	 */
	public void updateProgress() {
		// The lock is shared with the backup agent, so it never copies a half-written state.bin.
		synchronized (DJBackup.backupLock) {
			AppState state = AppState.getInstance();
			// commit writes synchronously, so the preferences are on disk before the backup
			// service is told below.
			getSharedPreferences("app", MODE_PRIVATE).edit()
					.putString("startDate", getPlan().getStartDateText())
					.putString("fontSize", state.getFontSize())
					.putBoolean("landscapeAllowed", state.isLandscapeAllowed())
					.commit();
			try (DataOutputStream out = new DataOutputStream(openFileOutput("state.bin", MODE_PRIVATE))) {
				for (Bookmark b : (List<Bookmark>) getPlan().getBookmarks()) {
					// Each int takes 4 bytes, so the four sections give a 16-byte file.
					out.writeInt(b.getPosition());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Called outside the lock; it only flags the data for a later backup pass.
		new BackupManager(this).dataChanged();
	}

	private void readProgress() {
		File file = new File(getFilesDir(), "state.bin");
		// On first run there is no file, and the positions set by the start date stay.
		if (!file.exists()) {
			return;
		}
		synchronized (DJBackup.backupLock) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				for (Bookmark b : (List<Bookmark>) getPlan().getBookmarks()) {
					// A file shorter than the plan makes readInt throw EOFException, which is
					// caught; sections already read keep their values and the rest keep theirs.
					b.setPosition(in.readInt());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String readAsset(String name) {
		try (InputStream in = getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the asset; each chunk of up to 8192 bytes is appended
			// in order.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			// A missing asset stops startup with an unchecked exception, since the app cannot run
			// without it.
			throw new IllegalStateException("Missing asset " + name, e);
		}
	}
}
