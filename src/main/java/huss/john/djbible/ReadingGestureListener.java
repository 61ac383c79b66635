package huss.john.djbible;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ReadingGestureListener extends GestureDetector.SimpleOnGestureListener {

	interface GestureCallback {
		void onSwipe(int direction);
		void onDoubleTap();
	}

	/**
	 * SWIPE_LEFT means the finger moved toward smaller X; SWIPE_RIGHT means toward larger X.
	 */
	public static final int SWIPE_LEFT = 3;

	public static final int SWIPE_RIGHT = 4;

	//Custom action that marks a confirmed single tap when it is dispatched again
	private static final int ACTION_SINGLE_TAP = -13;
	
	private GestureDetector detector;
	private GestureCallback callback;
	private Activity activity;
	
	private int minSwipeX = 100;
	private int maxSwipeX = 350;
	private int minSwipeY = 100;
	private int maxSwipeY = 350;
	private int minFlingVelocity = 100;
	/**
	 * Mode 1 cancels every event, mode 2 uses the tap handling below, and any other value passes
	 * events through unchanged.
	 */
	private int touchMode = 2;
	private boolean enabled = true;
	private boolean tapPending = false;
	
	public ReadingGestureListener(Activity activity, GestureCallback callback) {
		this.activity = activity;
		detector = new GestureDetector(activity, this);
		this.callback = callback;
	}
	
	/**
	 * This rewrites ev's action in place for the caller's later dispatch. When disabled, ev is
	 * left untouched.
	 */
	public void handleTouch(MotionEvent ev) {
		if (!enabled) {
			return;//Gestures are disabled
		}
		
		//Give the gesture detector an opportunity to handle the event
		boolean handled = detector.onTouchEvent(ev);

		//Determine what to pass on
		switch (touchMode)
		{
			//Drop all gestures
			case 1: { ev.setAction(MotionEvent.ACTION_CANCEL); break; }
			//onSingleTapConfirmed is needed to cancel double-clicks
			//But onSingleTapConfirmed does not fire until the queue is empty of other events
			//onSingleTapConfirmed will modify the action to ACTION_SINGLE_TAP
			//As a result, we are using the 'PENDING' flag
			case 2: {
				//A confirmed single tap is passed on as ACTION_UP
				if (ev.getAction() == ACTION_SINGLE_TAP) {
					ev.setAction(MotionEvent.ACTION_UP);
				}
				else if (!handled) {
					//This was a clean tap that we haven't handled
					if (tapPending) {
						//This was the up after a tap. So make the down
						ev.setAction(MotionEvent.ACTION_DOWN);
						tapPending = false;//Clear the pending flag
					}
				}
				else {
					//Cancel gestures that we've handled
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
				break;
			}
		}
	}

	public void setMaxSwipeX(int maxSwipeX) {
		this.maxSwipeX = maxSwipeX;
	}

	public void setMaxSwipeY(int maxSwipeY) {
		this.maxSwipeY = maxSwipeY;
	}

	public void setMinSwipeX(int minSwipe) {
		this.minSwipeX = minSwipe;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		//Let the callback handle the double tap
		callback.onDoubleTap();
		
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Returning true marks the events inside a double tap as handled, so mode 2 turns them
		// into ACTION_CANCEL.
		return true;// Do nothing
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		//Determine the parameters of the swipe
		boolean swiped = false;
		float dx = Math.abs(e1.getX() - e2.getX());
		float dy = Math.abs(e1.getY() - e2.getY());

		// Example with the reading screen's settings: a 200 px horizontal fling faster than 100
		// px/s with 30 px vertical drift is a swipe. The same fling with 60 px drift is ignored.
		if (dx <= maxSwipeX && dy <= maxSwipeY) {
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(velocityY);

			//Check the swipe rules
			if (absVelocityX > minFlingVelocity && dx > minSwipeX) {
				//Tell the callback that the fling has occurred.
				
				callback.onSwipe(e1.getX() > e2.getX() ? SWIPE_LEFT : SWIPE_RIGHT);
				
				swiped = true;
			}
		}

		return swiped;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (touchMode == 2) {
			//Mark the event as a confirmed single tap and dispatch it again
			e.setAction(ACTION_SINGLE_TAP);
			// The re-dispatch goes through the activity's dispatchTouchEvent, so handleTouch sees
			// this event a second time with the custom action.
			activity.dispatchTouchEvent(e);
		}
		return false;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		//Set Tap Pending flag.
		//Later onSingleTapConfirmed will only happen if this is really a single tap
		tapPending = true;

		return false;
	}
}
