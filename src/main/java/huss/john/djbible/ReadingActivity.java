/*
 * Shows one reading. The bookmark from the launching intent is wrapped in a ProgressTracker, and
 * its passage text is fetched on a single background thread and posted back to the UI thread.
 * There it is rendered into HTML with the page template and loaded into a WebView. The page
 * signals back by navigating to URLs ending in /readMore, /readPrevious, /completed or
 * /notCompleted, which become navigation or completion marking, while mp3 links go to an outside
 * player. Swipes jump to the next or previous unfinished reading, and a MediaPlayer streams the
 * passage audio, prepared on the first listen press. Navigation launches a new ReadingActivity and
 * pauses any playing audio.
 */
package huss.john.djbible;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.model.AppState;
import app.model.Bookmark;
import app.model.ProgressTracker;
import app.ui.BaseActivity;
import app.ui.PassageCache;

public class ReadingActivity extends BaseActivity implements ReadingGestureListener.GestureCallback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private ReadingGestureListener gestureDetector;
	private ProgressTracker readingState;
	private WebView webView;
	private MediaPlayer mediaPlayer;
	/**
	 * Becomes true once onPrepared has run. togglePlayback uses it to choose between setting a
	 * data source and toggling play or pause.
	 */
	private boolean prepared;
	private ImageButton listenButton;
	private Button nextButton;
	private int duration;
	private boolean completionShown = false;
	/**
	 * A single thread runs passage loads one at a time. loadTask is kept so onDestroy can cancel
	 * it, and onDestroy shuts the executor down.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	/**
	 * Handle to the submitted passage load, which onDestroy cancels if it is still running.
	 */
	private Future loadTask;
	
	/**
	 * The bookmark travels as the "bookmark" extra, which onCreate reads back through getExtra.
	 */
	public static void launch(Activity launchingActivity, Bookmark readingState) {
		//Launch the reading activity
		Intent i = new Intent(launchingActivity, ReadingActivity.class);
		i.putExtra("bookmark", readingState);
		launchingActivity.startActivity(i);
	}

	/**
	 * A null argument means the next unfinished reading after the current one. When the plan has
	 * none, nothing happens. Unlike goToNextReading, this does not finish the current screen.
	 */
	private void loadBookmark(Bookmark bookmark) {
		if (bookmark == null) {
			bookmark = getPlan().nextUnfinished(readingState.getBookmark());
		}

		if (bookmark != null) {
			launch(this, bookmark);
			pauseIfPlaying();
		}
	}
	
	/**
	 * Mirror of loadBookmark that uses the plan's previous unfinished reading.
	 */
	private void loadPreviousBookmark(Bookmark bookmark) {
		if (bookmark == null) {
			bookmark = getPlan().previousUnfinished(readingState.getBookmark());
		}
		
		if (bookmark != null) {
			launch(this, bookmark);
			pauseIfPlaying();
		}
	}

	@Override
	public void onDoubleTap() {
	}

	/**
	 * Moves within the section through Bookmark.next and finishes this screen so the back stack
	 * does not grow. A null result shows a centered toast instead.
	 */
	private void goToNextReading() {
		Bookmark newBookmark = readingState.getBookmark().next();
		if (newBookmark != null) {
			launch(this, newBookmark);
			pauseIfPlaying();
			finish();
		}
		else {
			Toast t = Toast.makeText(this, "There are no more readings in this section.", Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}

	private void goToPreviousReading() {
		Bookmark newBookmark = readingState.getBookmark().previous();
		if (newBookmark != null) {
			launch(this, newBookmark);
			pauseIfPlaying();
			finish();
		}
		else {
			Toast t = Toast.makeText(this, "There is no previous reading in this section.", Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}

	/**
	 * The tracker moves the bookmark according to the completed flag, and then the overall app
	 * progress is recomputed.
	 */
	private void markCompleted(boolean completed) {
		readingState.moveBookmark(completed);
		getApp().updateProgress();
	}

	@Override
	protected void close() {
		pauseIfPlaying();
		super.close();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch passes through the gesture listener first. It may rewrite the event's action
		// to cancel, down or up before super hands it to the views, so a handled swipe does not
		// also reach the WebView as a tap.
		gestureDetector.handleTouch(ev);
		
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The icon goes back to play when the audio ends. The page's completion div is shown only
		// when the tracker can move and the reading is not yet completed.
		listenButton.setImageResource(R.drawable.play);
		
		if (readingState.canMove() && !readingState.isCompleted() && !completionShown) {
			webView.loadUrl("javascript:completedDivPressed();");//Show completion div.
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reading);
		
		webView = findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		nextButton = findViewById(R.id.btnNextReading);
		readingState = new ProgressTracker((Bookmark)getExtra("bookmark"));
		final String passage = getApp().getPlan().getPassageRef(readingState.getBookmark());

		setTitle(getApp().getPlan().getPassageLabel(readingState.getBookmark()));
		
		//Enable Home button
		setBackLabel("Home");
		getBackButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	pauseIfPlaying();
		    	
		    	//Return to main screen
		    	BookmarkListActivity.start(ReadingActivity.this);
			}
		});
		
		// The button carries the book name of the next unfinished reading and is hidden when there
		// is none.
		final Bookmark nextBookmark = getPlan().nextUnfinished(readingState.getBookmark());
		if (nextBookmark == null) {
			nextButton.setVisibility(Button.GONE);
		}
		else {
			nextButton.setText(nextBookmark.getBook());
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openBookmarkFromButton(ReadingActivity.this, nextBookmark);
				}
			});
		}
		
		// The player starts idle, with no data source, until the first listen press.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		listenButton = findViewById(R.id.btnListen);
		listenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				togglePlayback();
			}
		});
	
		//Initialize gesture detector
		gestureDetector = new ReadingGestureListener(this, this);
		// A fling counts as a swipe only with at most 50 px of vertical travel, more than 150 px
		// of horizontal travel and a horizontal speed above 100. Example: 200 px across and 30 px
		// down triggers a swipe, but 200 px across and 60 px down does not.
		gestureDetector.setMaxSwipeY(50);
		gestureDetector.setMaxSwipeX(Integer.MAX_VALUE);
		gestureDetector.setMinSwipeX(150);

		//Show progress bar until content is loaded
		final ProgressBar progressBar = findViewById(R.id.progressBar);
		// The Handler is created on the UI thread here, so the runnables posted from the worker
		// run where views may be touched.
		final Handler handler = new Handler();
		loadTask = executor.submit(new Runnable() {
			public void run() {
				try {
					//Load the url
					final String bibleText = new PassageCache().getPassage(passage);
					
					handler.post(new Runnable() {
						public void run() {
							progressBar.setVisibility(ProgressBar.GONE);
							
							//Show the reading
							ReadingActivity.this.showReading(bibleText);
						}
					});
				}
				catch (final Exception ex) {
					Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
			
					handler.post(new Runnable() {
						public void run() {
							progressBar.setVisibility(ProgressBar.GONE);
							Toast.makeText(ReadingActivity.this, "Unable to retrieve bible reading. " + ex.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				initJavascript();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The endsWith checks come before the mp3 test, so a URL containing "mp3" anywhere
				// else opens in an outside app. Returning false lets the WebView load any other
				// URL itself.
				if (url.endsWith("/readMore")) {
					onReadMoreRequested(ReadingActivity.this);
					return true;
				}
				else if (url.endsWith("/readPrevious")) {
					onReadPreviousRequested(ReadingActivity.this);
					return true;
				}
				else if (url.endsWith("/completed")) {
					onCompletionMarked(ReadingActivity.this, true);
					return true;
				}
				else if (url.endsWith("/notCompleted")) {
					onCompletionMarked(ReadingActivity.this, false);
					return true;
				}
				else if (url.indexOf("mp3") != -1) {
					//Open a link that contains mp3
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "audio/mp3");					
					try {
						startActivity(intent);
					} 
					catch (ActivityNotFoundException ex) {
						Toast.makeText(ReadingActivity.this, "Unable to find an app to play mp3 files.", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				
				return false;
			}
		});
	}

	static void openBookmarkFromButton(
			ReadingActivity readingActivity, Bookmark bookmark) {
		readingActivity.loadBookmark(bookmark);
	}

	static void onReadMoreRequested(ReadingActivity readingActivity) {
		readingActivity.goToNextReading();
	}

	static void onReadPreviousRequested(ReadingActivity readingActivity) {
		readingActivity.goToPreviousReading();
	}

	static void onCompletionMarked(ReadingActivity readingActivity,
			boolean complete) {
		readingActivity.markCompleted(complete);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// cancel(true) interrupts the worker if the load is still in progress, and shutdown stops
		// the executor from accepting further tasks.
		if (loadTask != null && !loadTask.isDone() && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
		executor.shutdown();
		
		//Release audio file
		mediaPlayer.release();
		mediaPlayer = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// This is both the player's prepared callback and the play/pause toggle that
		// togglePlayback calls. It starts playback when the player is idle and pauses it when it
		// is playing.
		prepared = true;
		listenButton.setEnabled(true);
		
		duration = mediaPlayer.getDuration();

		if (!mediaPlayer.isPlaying()) {
			//Start playback and set Pause icon
			mediaPlayer.start();
			listenButton.setImageResource(R.drawable.pause);
		}
		else {
			//Pause and set Play icon
			mediaPlayer.pause();
			listenButton.setImageResource(R.drawable.play);
		}
	}

	@Override
	public void onSwipe(int direction) {
		// A left swipe opens the next unfinished reading, and a right swipe opens the previous
		// one.
		if (direction == ReadingGestureListener.SWIPE_LEFT) {
			loadBookmark(null);
		}
		else if (direction == ReadingGestureListener.SWIPE_RIGHT) {
			loadPreviousBookmark(null);
		}
	}

	public void showReading(String bibleContent) {
		final String pageHtml = readingState.renderPage(bibleContent, AppState.getInstance().getPageTemplate());
		
		//Load the page into the browser.
		// initAndroid is called from onPageFinished, once the page is loaded.
		webView.loadDataWithBaseURL("file:///android_asset/", pageHtml, "text/html", "utf-8", null);
		
		if (readingState.getBookmark().hasPrevious()) {
			// When the bookmark has a previous reading, the view is scrolled 20 px down.
			webView.scrollTo(0, 20);
		}
	}

	private void initJavascript() {
		webView.loadUrl("javascript:initAndroid();");
	}

	protected void togglePlayback() {
		if (!prepared) {
			// The button stays disabled while prepareAsync runs, which blocks a second
			// setDataSource call. onPrepared enables it again, and so does a failure, which also
			// shows a toast.
			listenButton.setEnabled(false);
			try {
				mediaPlayer.setDataSource(AppState.getAudioUrl(getApp().getPlan().getPassageRef(readingState.getBookmark())));
				mediaPlayer.prepareAsync();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				listenButton.setEnabled(true);
				Toast.makeText(this, "Unable to play the audio.", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			//This will either start or pause playback
			onPrepared(mediaPlayer);
		}
	}

	protected void pauseIfPlaying() {
		// This acts only while audio is playing, and the toggle then takes the pause branch in
		// onPrepared. Before preparation isPlaying is false, so nothing happens.
		if (mediaPlayer.isPlaying()) {
			togglePlayback();
		}
	}
}
