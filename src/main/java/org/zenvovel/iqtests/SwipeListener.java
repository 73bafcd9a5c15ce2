/*
 * Turns a view's touch events into left and right swipe callbacks by feeding them to a
 * GestureDetector whose fling handler classifies the gesture.
 */
package org.zenvovel.iqtests;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {
	private final GestureDetector detector;
	public SwipeListener(Context ctx) {
		detector = new GestureDetector(ctx, new FlingListener()); 
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event); 
	}
	/**
	 * These hooks do nothing here; a subclass overrides them to react to swipes.
	 */
	public void onSwipeLeft() {
		
	}
	public void onSwipeRight() {
		
	}
	private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
		
		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_MIN_VELOCITY = 100;
		@Override
		public boolean onDown(MotionEvent e) {
			
			// Returning true on the down event lets the detector keep tracking the gesture, so
			// onFling can be reached.
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float distanceX = e2.getX() - e1.getX();
	        float distanceY = e2.getY() - e1.getY();
	        // A fling counts as a swipe only if it is mostly horizontal, covers more than 100px
	        // and moves faster than 100 px/s. For example, dx=-150 and dy=40 at -300 px/s triggers
	        // onSwipeLeft.
	        if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
	            if (distanceX > 0) {
	            	onSwipeRight();
	            } else {
	            	onSwipeLeft();
	            }
	            return true;
	        }
	        return false;
		}
		
	}

}
