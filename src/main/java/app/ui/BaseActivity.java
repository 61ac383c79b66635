/*
 * Base for the app's activities: mirrors titles into an optional title view and exposes the
 * application's plan and intent extras. It forces portrait on resume unless landscape is allowed,
 * and offers a pause hook and a back button that finishes the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.model.AppState;
import app.model.ReadingPlan;

import huss.john.djbible.DJApplication;
import huss.john.djbible.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class BaseActivity extends Activity {
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	public DJApplication getApp() {
		return DJApplication.getInstance();
	}

	protected void close() {
		finish();
	}
	
	public void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		TextView titleView = findViewById(R.id.title);
		// Layouts without a title view only get the window title.
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public Object getExtra(String key) {
		// Returns null when the intent has no extra for the key.
		return getIntent().getSerializableExtra(key);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AppState.getInstance().isReady();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppState.getInstance().isReady();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Subclasses override onPauseExtra instead of onPause; it runs after the platform pause.
		onPauseExtra();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (!AppState.getInstance().isLandscapeAllowed()) {
			// Only ever forces portrait; allowing landscape later does not undo an earlier request
			// in this activity.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	protected void onPauseExtra() {
	}
	
	public void onTextChanged(String text) {
		if (text != null) {
			AppState.getInstance().isReady();
		}
	}

	public Button getBackButton() {
		return findViewById(R.id.btnBack);
	}
	
	public ReadingPlan getPlan() {
		return getApp().getPlan();
	}
	
	public void setBackLabel(final String label) {
		if (getBackButton() != null) {
			// A null label hides the button, and layouts without btnBack make this a no-op; each
			// call replaces the click listener.
			if (label != null) {
				getBackButton().setVisibility(View.VISIBLE);
				getBackButton().setText(label);
				getBackButton().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						close();
					}
					
				});
			} else {
				getBackButton().setVisibility(View.GONE);
			}
		}
	}
	
}
