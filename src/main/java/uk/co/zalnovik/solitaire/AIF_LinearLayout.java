package uk.co.zalnovik.solitaire;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.Random;

/**
 * A {@link LinearLayout} which can be animated when it gets put on/off screen
 * 
 * Styled attributes read:
 * 
 * 	index 0	- how much to stagger animations (ms)
 * 	index 1	- the animation to perform when being hidden
 * 	index 2	- the animation to perform when becoming visible
 * 
 */
public class AIF_LinearLayout extends LinearLayout{
	// Messages sent by this view
	public static final int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_ENTRY			= 10998;	// Entry animation is over
	public static final int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_EXIT			= 10999;	// exit animation is over
	
	// Animation types
	public static final int ANIMATION_NONE			= 0;				// no animation. just appears where it is
	public static final int ANIMATION_FADE				= 1;				// fades in/out
	public static final int ANIMATION_CASCADE			= 2;				// raggy cascade
	public static final int ANIMATION_SLIDE				= 3;				// There and back again!
	public static final int ANIMATION_EXPAND			= 4;				// Zoom in and out
	public static final int ANIMATION_RANDOM			= 20;				// A different random animation type each time
	
	// Layout states
	public static final int STATE_STARTING					= 0;				// Starting up; entry animation not yet finished
	public static final int STATE_ACTIVE					= 1;				// layout up and running
	public static final int STATE_ENDING					= 2;				// starting closing animation
	public static final int STATE_DEAD						= 3;				// completely closed
	
	private int mCurrentLayoutState							= STATE_STARTING;
	
	// Animation flags and metrics
	private boolean mAnimationsActive						= true;				// User setting
	private int mAnimationStart								= ANIMATION_NONE;	// Entry type
	private int mAnimationEnd								= ANIMATION_NONE;	// Exit type
	private int mAnimationElementLag						= 100;				// ms to stagger elements on animate by
		
	private Handler mActivityHandler;		// Used for sending messages to the activity
	
	public Interpolator mInterp_in							= null;
	public Interpolator mInterp_out						= null;
	
	/**
	 * Constructor, called from layout inflater
	 * 
	 * @param context The activity context
	 * @param attrs The layout attributes
	 */
	public AIF_LinearLayout (Context context, AttributeSet attrs) {
		// Call to view
		super (context, attrs);
		
		// Starting
		mCurrentLayoutState=STATE_STARTING;
		
		TypedArray attributeArray = 
				getContext ().obtainStyledAttributes (attrs, R.styleable.AIF_AnimatedLayout);

		// Entry animation type
		String animPromptvalue=attributeArray.getString (R.styleable.AIF_AnimatedLayout_animationStart);
		// Each check is independent; an unknown or missing value leaves the NONE default.
		if (animPromptvalue==null) animPromptvalue="";
		if (animPromptvalue.contentEquals ("none"))		mAnimationStart=ANIMATION_NONE;
		if (animPromptvalue.contentEquals ("fade"))	mAnimationStart=ANIMATION_FADE;
		if (animPromptvalue.contentEquals ("cascade"))	mAnimationStart=ANIMATION_CASCADE;
		if (animPromptvalue.contentEquals ("slide"))		mAnimationStart=ANIMATION_SLIDE;
		if (animPromptvalue.contentEquals ("expand"))		mAnimationStart=ANIMATION_EXPAND;
		if (animPromptvalue.contentEquals ("random"))		mAnimationStart=ANIMATION_RANDOM;
		// Exit animation type
		animPromptvalue=attributeArray.getString (R.styleable.AIF_AnimatedLayout_animationEnd);
		if (animPromptvalue==null) animPromptvalue="";
		if (animPromptvalue.contentEquals ("none"))		mAnimationEnd=ANIMATION_NONE;
		if (animPromptvalue.contentEquals ("fade"))	 	mAnimationEnd=ANIMATION_FADE;
		if (animPromptvalue.contentEquals ("cascade"))	mAnimationEnd=ANIMATION_CASCADE;
		if (animPromptvalue.contentEquals ("slide"))		mAnimationEnd=ANIMATION_SLIDE;
		if (animPromptvalue.contentEquals ("expand"))		mAnimationEnd=ANIMATION_EXPAND;
		if (animPromptvalue.contentEquals ("random"))		mAnimationEnd=ANIMATION_RANDOM;	
		// Random animations only on SDK 7 to 10; elsewhere use expand both ways
		if (mAnimationStart==ANIMATION_RANDOM)			if ((!Build.VERSION.SDK.contentEquals ("7")) && 
																															(!Build.VERSION.SDK.contentEquals ("8")) &&
																															(!Build.VERSION.SDK.contentEquals ("9")) &&
																															(!Build.VERSION.SDK.contentEquals ("10"))) {
			mAnimationStart=ANIMATION_EXPAND;
			mAnimationEnd=ANIMATION_EXPAND;
		}
		animPromptvalue=attributeArray.getString (R.styleable.AIF_AnimatedLayout_animationElementLag);
		// The stagger is parsed as an integer of milliseconds; text that is not a number throws
		// here.
		if (animPromptvalue!=null) mAnimationElementLag=Integer.parseInt (animPromptvalue.trim ()); 
		attributeArray.recycle ();
	}
	
	/**
	 * An animation ended message received, check what the context was and update the state
	 */
	public void animationEndMessageReceived () {
		// Layout closing down
		if (mCurrentLayoutState==STATE_ENDING)  mCurrentLayoutState=STATE_DEAD;
		else if (mCurrentLayoutState==STATE_STARTING) {
			// Children are disabled while they animate in and are enabled again only here, once
			// the activity relays the entry-over message.
			mCurrentLayoutState=STATE_ACTIVE;
			// Enable children
			int children=getChildCount ();
			for (int child=0;child<children;child++) getChildAt (child).setEnabled (true);
		}
	}
	
	/**
	 * Animation listener (used to send finished message when the layout has animated open or closed)
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		// The listener
		public void onAnimationEnd (Animation animation) {
			// The listener only forwards a message; the state change happens when the activity
			// calls animationEndMessageReceived.
			if (mCurrentLayoutState==STATE_ENDING) {
				// Notify activity of changes
				if (mActivityHandler==null) return;
				mActivityHandler.sendMessage (mActivityHandler.obtainMessage (MESSAGE_AIFLINEARLAYOUT_ANIMOVER_EXIT));
			} else if (mCurrentLayoutState==STATE_STARTING) {
				// Notify activity
				if (mActivityHandler==null) return;
				mActivityHandler.sendMessage (mActivityHandler.obtainMessage (MESSAGE_AIFLINEARLAYOUT_ANIMOVER_ENTRY));
			}
		}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
	};
	
	/**
	 * Called when the view position is changed (which is basically when its just been added to the window)
	 */
	public void onLayout (boolean changed, int l, int t, int r, int b) {
		// Call to view
		super.onLayout (changed, l, t, r, b);
		
		// Is this content initialising	
		if (mCurrentLayoutState!=STATE_STARTING) return;
		// No entry animation, or animations suppressed by user
		if ((mAnimationStart==ANIMATION_NONE) || (!mAnimationsActive)) {
			// Send it on
			mActivityHandler.sendMessage (mActivityHandler.obtainMessage (MESSAGE_AIFLINEARLAYOUT_ANIMOVER_ENTRY));
			// Set state
			mCurrentLayoutState=STATE_ACTIVE;
			return;
		}
		
		// Animation type for this sequence
		int animtype=mAnimationStart;
		// nextInt(4) yields 0..3, so +1 picks one of FADE, CASCADE, SLIDE or EXPAND; RANDOM itself
		// is never chosen.
		if (mAnimationStart==ANIMATION_RANDOM) animtype=(new Random ()).nextInt (4) + 1;
		
		// Animate all children
		int children=getChildCount ();
		for (int child=0;child<children;child++) {
			Animation anim=null;
			// Child
			View view=getChildAt (child);

			View content=view;
			// Positions are narrowed to short, so any coordinate outside -32768..32767 wraps
			// before it is used as an offset.
			short left_x=(short)content.getLeft ();						// Left edge
			short top_y=(short)content.getTop ();							// Top edge
			short sizex=(short)content.getWidth ();	// Width
			short sizey=(short)content.getHeight (); 	// Height
			if (animtype==ANIMATION_SLIDE) {
				if (child==0) {
					// First slides down from above the screen
					anim=new TranslateAnimation (0, 0, -top_y-sizey,  0);
					anim.setDuration (400);
				} else if (child==children-1) {
					// Last goes up from screen bottom slowly
					anim=new TranslateAnimation (0, 0, top_y+sizey,  0);
					anim.setDuration (800);
				} else {
					// Slide in from either left or right, alternating
					if (child%2==1) {
						// Odd-indexed middle children enter from the left and even ones from the
						// right; each is offset by left+width so it starts fully outside.
						anim=new TranslateAnimation (-left_x-sizex, 0, 0,  0);
					} else {
						anim=new TranslateAnimation (left_x+sizex, 0, 0,  0);
					}
					anim.setDuration (800);
				}
				// Interpolator
				if (mInterp_in!=null) anim.setInterpolator (mInterp_in);
				int delay=child*mAnimationElementLag;
				// Each element animates after the previous
				anim.setStartOffset (delay);
			} else if (animtype==ANIMATION_CASCADE) {
				anim=new TranslateAnimation (0, 0, -top_y-sizey, 0);
				anim.setDuration (500);
				// Interpolator
				if (mInterp_in!=null) anim.setInterpolator (mInterp_in);
				// Cascade staggers in reverse: the last child starts at once and child 0 waits
				// (children-1)*lag, e.g. 4 children at 100ms gives 300, 200, 100, 0.
				int delay=(children-child-1)*mAnimationElementLag;
				anim.setStartOffset (delay);
			} else if (animtype==ANIMATION_FADE) {
				anim=new AlphaAnimation(0, 1);
				anim.setDuration (500);
				int delay=child*mAnimationElementLag;
				anim.setStartOffset (delay);
			} else if (animtype==ANIMATION_EXPAND) {
				// Zoom to full size
				anim=new ScaleAnimation (0, 1, 0, 1, sizex/2, sizey/2);
				anim.setDuration (500);
				// Interpolator
				if (mInterp_in!=null) anim.setInterpolator (mInterp_in);
				int delay=child*mAnimationElementLag;
				// Each element animates after the previous
				anim.setStartOffset (delay);
			}
			if (anim!=null) {
				// Listener on the element that animates last (cascade runs from the last element back)
				if (child==((animtype==ANIMATION_CASCADE) ? 0 : children-1)) anim.setAnimationListener (animationListener);
				// Disable while animating
				view.setEnabled (false);
				// Start animation
				view.startAnimation (anim);
			}
		}
	}
	
	/**
	 * The layout is dismissing
	 */
	public void dismissLayout () {
		// Please do not do this while we're still animating
		if (mCurrentLayoutState!=STATE_ACTIVE) return;
		
		// Animation type
		int animtype=mAnimationEnd; 
		// No animation, or the user is suppressing animations
		if ((mAnimationEnd==ANIMATION_NONE) || (!mAnimationsActive)) {
			// As with entry, the no-animation path needs a non-null handler.
			mActivityHandler.sendMessage (mActivityHandler.obtainMessage (MESSAGE_AIFLINEARLAYOUT_ANIMOVER_EXIT));
			// Gone
			mCurrentLayoutState=STATE_DEAD;
			return;
		}
		// Changing
		mCurrentLayoutState=STATE_ENDING;
		// The random exit type is drawn independently of the entry type, so the two can differ.
		if (mAnimationEnd==ANIMATION_RANDOM) animtype=(new Random ()).nextInt (4)+1;
		// Animate all children
		int children=getChildCount ();
		for (int child=0;child<children;child++) {
			Animation anim=null;
			// Child
			View view=getChildAt (child);

			View content=view;
			short left_x=(short)content.getLeft ();						// Left edge
			short top_y=(short)content.getTop ();							// Top edge
			short sizex=(short)content.getWidth (); 	// Width
			short sizey=(short)content.getHeight ();	// Height
			int screeny=getHeight (); 										// Layout height
			if (animtype==ANIMATION_SLIDE) {
				if (child==0) {
					// First out of screen
					anim=new TranslateAnimation (0, 0, 0, -top_y-sizey);
					anim.setDuration (400);
				} else if (child==children-1) {
					// Last one slower!
					anim=new TranslateAnimation (0, 0, 0, +top_y+sizey);
					anim.setDuration (800);
				} else {
					// Strip of either left or right, alternating
					if (child%2==1) {
						anim=new TranslateAnimation (0, -left_x-sizex, 0, 0);
					} else {
						anim=new TranslateAnimation (0, left_x+sizex, 0, 0);
					}
					anim.setDuration (800);
				}
				// Interpolator
				if (mInterp_out!=null) anim.setInterpolator (mInterp_out);
			} else if (animtype==ANIMATION_CASCADE) {
				// Cascade exit drops every child by the full layout height, which is enough to
				// clear the bottom whatever its top.
				anim=new TranslateAnimation (0, 0, 0, screeny);
				anim.setDuration (500);
				// Interpolator
				if (mInterp_out!=null) anim.setInterpolator (mInterp_out);
			} else if (animtype==ANIMATION_FADE) {
				anim=new AlphaAnimation(1, 0);
				anim.setDuration (500);
			} else if (animtype==ANIMATION_EXPAND) {
				// Shrink to nothing
				anim=new ScaleAnimation (1, 0, 1, 0, sizex/2, sizey/2);
				anim.setDuration (500);
				// Interpolator
				if (mInterp_out!=null) anim.setInterpolator (mInterp_out);
			}
			if (anim!=null) {
				// Fill-after keeps each child at its end position (off screen, shrunk or
				// transparent) once the exit animation finishes, instead of snapping back.
				anim.setFillAfter (true);
				// Each element animates after the previous (cascade runs from the last element back)
				int delay=mAnimationElementLag*child; 
				if (animtype==ANIMATION_CASCADE) delay=(children-1-child)*mAnimationElementLag;
				anim.setStartOffset (delay);
				// Listener on the element that animates last
				int lastChild=(animtype==ANIMATION_CASCADE) ? 0 : children-1;
				if (child==lastChild) anim.setAnimationListener (animationListener);
				// Start
				view.startAnimation (anim);
				// Disabled
				view.setEnabled (false);
			}
		}
	}
	
	/**
	 * Get the current state of this layout
	 * 
	 * @return Integer representing current animation state of this layout
	 */
	public int getLayoutState () { return mCurrentLayoutState; }
	
	/**
	 * Set this view's activity handler, so it can send messages back to the calling activity
	 * 
	 * @param handler
	 */
	public void setActivityHandler (Handler handler) { mActivityHandler=handler; }
	
	/**
	 * Enable or disable animations
	 * 
	 * @param on
	 */
	public void setAnimationsActive (boolean on) { mAnimationsActive=on; }
	
	/**
	 * Use specific interpolators, instead of the default interpolator
	 * 
	 * @param in Interpolator to use when animating into view
	 * @param out Interpolator to use when animating out of view
	 */
	public void setInterpolators (Interpolator in, Interpolator out) {
		mInterp_in=in;
		mInterp_out=out;
	}
}
