package uk.co.zalnovik.fireballUI;

import android.view.MotionEvent;

// wrappers for multi-pointer MotionEvent functions
public class PointerAPIWrapper {

	// get action type
	static int getActionType(MotionEvent event){
		// mask lowest 8 bits of action code
		return event.getAction() & MotionEvent.ACTION_MASK;
	}
	

	static int getPointerCount(MotionEvent event){
	    // read number of inputs
    	return event.getPointerCount();
	}

	/**
	 * Returns -1 when no pointer with this id is in the event; callers must check before using the
	 * index.
	 */
	static int findPointerIndex(MotionEvent event, int pointerID){
		// find index of input with this pointer id (may have changed as events pass)
		return event.findPointerIndex(pointerID);
	}

	static int getPointerId(MotionEvent event, int index){
		// pointer id of the input at this index
		return event.getPointerId(index);
	}
	
	/**
	 * The cast truncates toward zero, dropping the fractional pixel.
	 */
	static int getXFromIndex(MotionEvent event, int index){
		// return virtual PIXEL aligned coordinates
		return (int) event.getX(index);
	}
	
	static int getYFromIndex(MotionEvent event, int index){
		// return virtual PIXEL aligned coordinates
		return (int) event.getY(index);
	}
	
	static boolean isACTION_POINTER_UP_event(MotionEvent event){
		// true when a secondary pointer has been lifted
		return getActionType(event) == MotionEvent.ACTION_POINTER_UP;
	}
}
