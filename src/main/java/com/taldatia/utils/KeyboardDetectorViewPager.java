/*
 * A ViewPager that infers whether the soft keyboard is shown or hidden from changes in its own
 * height between measure passes, and notifies registered IKeyboardChanged listeners. onMeasure
 * compares the current laid-out height with the newly proposed height. A shrink or growth larger
 * than a third of the root view's height counts as the keyboard appearing or disappearing.
 */
package com.taldatia.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;

public class KeyboardDetectorViewPager extends ViewPager{

	public KeyboardDetectorViewPager(Context context) {
		super(context);
	}

	public KeyboardDetectorViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Listeners are called in the order they were added; adding the same listener twice calls it
	 * twice.
	 */
	private ArrayList<IKeyboardChanged> keyboardListener = new ArrayList<IKeyboardChanged>();
	
	public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
		keyboardListener.add(listener);
	}

	public void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
		keyboardListener.remove(listener);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
	    int actualHeight = getHeight();
	    int height = getRootView().getHeight();
	    // For example, with a root of 1800, an actual height of 1700 and a proposed height of 900,
	    // the difference is 800, which is more than 600, so shown is reported.
	    if (actualHeight > proposedheight) {
	        int diff = actualHeight - proposedheight;
	        if (diff > (float) height / 3){
	        	notifyKeyboardShown();
	        }
	    } else if (actualHeight != 0 && actualHeight < proposedheight) {
	        // A height of 0 is the first measure, before any layout, and no keyboard change.
	        int diff = proposedheight - actualHeight;
	        if (diff > (float) height / 3){
	        	notifyKeyboardHidden();
	        }
	    }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	private void notifyKeyboardHidden() {
		Log.d("HIDDEN", "SIM");
		// Callbacks run during measure on the UI thread. A listener must not add or remove
		// listeners inside them, or the loop over the ArrayList throws
		// ConcurrentModificationException.
		for (IKeyboardChanged listener : keyboardListener) {
			listener.onKeyboardHidden();
		}
	}

	private void notifyKeyboardShown() {
		Log.d("SHOW", "SIM");
		for (IKeyboardChanged listener : keyboardListener) {
			listener.onKeyboardShown();
		}
	}
	
	public interface IKeyboardChanged{
		public void onKeyboardShown();
		public void onKeyboardHidden();
		
	}

}
