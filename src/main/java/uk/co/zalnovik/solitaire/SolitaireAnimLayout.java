/*
 * Plays a short fireworks-style burst of card-suit images over a frame layout. startStarAnimation
 * reads the current view size. It launches one rocket image per preferred point from a shared
 * start point, and builds a pool of stars that burst from those points as their rocket arrives. A
 * RefreshHandler message calls runStarAnimation about every 30 ms, moving rockets along an eased
 * path and stars under velocity, gravity, sway and fade, placing each image by its layout margins.
 * When nothing is active any more the animation clears itself; in December or January a coin flip
 * may swap in seasonal images.
 */
package uk.co.zalnovik.solitaire;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Random;

import uk.co.zalnovik.fireballUI.HelperAPIs;

public class SolitaireAnimLayout extends FrameLayout {
	
	private Context mContext;
	/**
	 * Base times in milliseconds; Init adds a random extra of up to the same amount, so each star
	 * lives 800 to 1599 ms and fades over 800 to 1599 ms.
	 */
	public static final int STAR_LIFE_TIME = 800;
	public static final int STAR_FADE_TIME = 800;
	
	/**
	 * Init picks a sway half-width of 2 to 6 frames from this bound.
	 */
	public static  final int STAR_SWAY_FRAMES = 5;
	public static  final int STAR_XSLOWDOWNS_BEFORE_SWAY = 20;
	
	/**
	 * Selects the motion model used by Init and runStarAnimation (0, 1 or 2); startStarAnimation
	 * always sets it to 2.
	 */
	public int animToUse = 0;
	public int month = 0;
	public int dayOfMonth = 0;
	private static final int[] anim_items_normal = 
		{R.drawable.anim_hearts, R.drawable.anim_diamonds,
		 R.drawable.anim_spades, R.drawable.anim_clubs};

	private static final int[] anim_items_dec = 
		{R.drawable.anim_christmas_snowflake_01, R.drawable.anim_christmas_snowflake_02,
		 R.drawable.anim_christmas_snowflake_03, R.drawable.anim_christmas_snowflake_04};
	
	private static final int[] anim_items_jan = 
		{R.drawable.anim_star_orange, R.drawable.anim_star_purple,
		 R.drawable.anim_star_turquoise, R.drawable.anim_star_yellow};
	
	private int[] anim_items = null;
	
	public static final int MESSAGE_ANIM_REFRESH = 20000;
	
    protected RefreshHandler mRedrawHandler = new RefreshHandler();
    
    public Random mRandom = new Random();
    
    public int mViewSizeX = -1;
    public int mViewSizeY = -1;
    
    public long mStartTime = 0;
    public long mLastFrameTime = 0;
    
    
    /**
     * One rocket per preferred position, only built when the version check passes; null otherwise,
     * and runStarAnimation then skips rockets.
     */
    public StarObject [] mRockets = null;
    
    public StarObject [] mStars = null;
    
    public int mStartPosX = 0;
    public int mStartPosY = 0;
    
	/**
	 * Per-image motion state; rockets use the start positions and timing, stars use velocity, sway
	 * and fade as well.
	 */
	public class StarObject
	{
		public float mVelocityX;
		public float mVelocityY;
		public float mPositionX;
		public float mPositionY;
		public float mPositionX_start;
		public float mPositionY_start;
		public int   mSize;
		public int   mStartTime;
		public int   mLifeTime;
		public int   mFadeTime;
		
		public int   mXSlowdowns;
		public int   mSways;
		public int   mSwaysIterator;
		public int   mSwayFrames;
		public float mSwayExtent;
		
		public ImageView mStarImage;

		public void Init(int xCenter, int yCenter)
		{
			mXSlowdowns = 0;
			// mSways walks between -mSwayFrames and +mSwayFrames, starting at one end chosen by a
			// 50/50 draw.
			mSwayFrames = mRandom.nextInt(STAR_SWAY_FRAMES)+2;
			if (mRandom.nextInt(STAR_XSLOWDOWNS_BEFORE_SWAY) < STAR_XSLOWDOWNS_BEFORE_SWAY/2)
			{
				mSways = -mSwayFrames;
				mSwaysIterator = 1;
			}
			else
			{
				mSways = mSwayFrames;
				mSwaysIterator = -1;
			}
			// Scales the sideways push between 0.5 and 1.0 of the base sway step.
			mSwayExtent = 0.5f  + mRandom.nextFloat()*0.5f;
			
			mLifeTime = STAR_LIFE_TIME + mRandom.nextInt(STAR_LIFE_TIME);
			mFadeTime = STAR_FADE_TIME + mRandom.nextInt(STAR_FADE_TIME);
			
			// Stores the top-left corner so the image of size mSize is centred on the given point.
			mPositionX = xCenter - mSize/2;
			mPositionY = yCenter - mSize/2;
			mPositionX_start = mPositionX;
			mPositionY_start = mPositionY;
			
			if( animToUse == 2 ) {
				// Upward launch: for a 480x800 view vx is -4..3 and vy is -3..-8 pixels per frame.
				mVelocityX = mRandom.nextInt(mViewSizeX/60) - mViewSizeX/120;
				mVelocityY = - mRandom.nextInt(mViewSizeY/120) - mViewSizeY/240;
			} else if( animToUse == 1 ) {
				// Scatter in any direction with speed scaled to view width; both axes use
				// mViewSizeX.
				mVelocityX = (mRandom.nextFloat()-0.5f) * 3.0f * (mViewSizeX/480.0f);
				mVelocityY = (mRandom.nextFloat()-0.5f) * 3.0f * (mViewSizeX/480.0f);
			} else {
				mVelocityX = mRandom.nextInt(mViewSizeX/60) - mViewSizeX/120;
				mVelocityY = - mRandom.nextInt(mViewSizeY/120) - mViewSizeY/240;
			}
		}
		
	}
	
    public SolitaireAnimLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        
		Calendar rightNow = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 11 is December and 0 is January in startStarAnimation.
		month = rightNow.get(Calendar.MONTH);
		dayOfMonth = rightNow.get(Calendar.DAY_OF_MONTH);
    }

    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg)
        {
            if( msg.what == MESSAGE_ANIM_REFRESH )
            	runStarAnimation();
        }

        /**
         * Removing first keeps at most one refresh pending, so repeated calls never stack up frame
         * callbacks.
         */
        public void sleep(long delayMillis)
        {
            removeMessages(MESSAGE_ANIM_REFRESH);
            sendMessageDelayed(obtainMessage(MESSAGE_ANIM_REFRESH), delayMillis);
        }
    };

    int count = 0;
    
    final private int FRAME_TIME = 30;
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	super.onLayout(changed, left, top, right, bottom);
    }
    
    /**
     * The position arrays must be non-empty and of equal length; every star is assigned to point i
     * % count.
     */
    public void startStarAnimation(int[] preferredStarXPos, int[] preferredStarYPos, int astartPosX, int astartPosY)
    {
    	mRedrawHandler.removeCallbacksAndMessages(null);
        
        removeAllViews();
        
    	mViewSizeX = getWidth();
    	mViewSizeY = getHeight();
    	
    	// Before the view is laid out its size is zero, and the size divisions below would be
    	// meaningless, so nothing starts.
    	if( mViewSizeX <= 0 || mViewSizeY <= 0 )
    		return; // early exit
    	
    	
        count = 0;
        animToUse = 2;
        anim_items = anim_items_normal;
        if( month == 11 ) {
        	if( mRandom.nextInt(2) > 0 ) {
        		anim_items = anim_items_dec;
        	}
        } else
        if( month == 0 ) {
        	if( mRandom.nextInt(2) > 0 ) {
        		anim_items = anim_items_jan;
        	}
        }
        
        int version = HelperAPIs.getAndroidVersion();
        int iotherStars = 200;
        if( version >= 11 ) {
            mRockets = new StarObject[preferredStarXPos.length];
            mStars = new StarObject[iotherStars];
        } else {
        	mRockets = null;
            mStars = new StarObject[60];
        }

        mStartTime = SystemClock.uptimeMillis();
        mLastFrameTime = SystemClock.uptimeMillis();
        // Number of burst points, used for the i % count mapping; separate from the frame counter
        // field.
        int count = preferredStarXPos.length;
        
        int minsize = mViewSizeX;
        if( mViewSizeY < mViewSizeX )
        	minsize = mViewSizeY;
        
        mStartPosX = astartPosX;
        mStartPosY = astartPosY;
        if( version >= 11 ) {
	        for(int i=0; i < mRockets.length; i++)
	        {
	        	mRockets[i] = new StarObject();
	        	
	        	// Rockets are a fixed 2 * (minsize / 30); stars below get minsize / 30 plus a
	        	// random extra below that.
	        	mRockets[i].mSize = minsize/30 + minsize/30;
	        	
	        	mRockets[i].Init(preferredStarXPos[i], preferredStarYPos[i]);
	        	mRockets[i].mStarImage = new ImageView(mContext);
	        	
	        	if( version >= 11 ) {
	        		mRockets[i].mStartTime = i*50;
	        		// Flight time grows with the climb height relative to the start: start y 800
	        		// and target y 200 gives 1500 * 600 / 800 = 1125 ms.
	        		mRockets[i].mLifeTime = (int)((float)1500*((float)(astartPosY-preferredStarYPos[i])/(float)astartPosY));
	        	} else {
	        		mRockets[i].mStartTime = 0;
	        	}
	        	
	        	LayoutParams params = new LayoutParams(mRockets[i].mSize, mRockets[i].mSize, Gravity.TOP | Gravity.LEFT);
	        	params.setMargins(astartPosX, astartPosY, 0, 0);
	        	mRockets[i].mStarImage.setLayoutParams(params);
	        	// With three points the images cycle through all four suits; otherwise rocket i
	        	// shows image i % 4.
	        	if( preferredStarXPos.length == 3 ) {
	        		mRockets[i].mStarImage.setImageResource(anim_items[i%4]);
	        	} else {
	        		mRockets[i].mStarImage.setImageResource(anim_items[(i%count)%4]);
	        	}
	            addView(mRockets[i].mStarImage);
	            mRockets[i].mStarImage.setVisibility(View.INVISIBLE);
	        }
        } else
        	mRockets = null;
        
        for(int i=0; i < mStars.length; i++)
        {
        	mStars[i] = new StarObject();
        	
        	mStars[i].mSize = minsize/30 + mRandom.nextInt(minsize/30);
        	
        	mStars[i].Init(preferredStarXPos[i%count], preferredStarYPos[i%count]);
        	mStars[i].mStarImage = new ImageView(mContext);
        	
        	// A star's burst begins 50 ms before its rocket's flight ends, since rocket i runs
        	// from i*50 to i*50 + its lifetime.
        	if( version >= 11 )
        		mStars[i].mStartTime = (i%count)*50 + (mRockets[i%count].mLifeTime - 50);
        	else 
        		mStars[i].mStartTime = 0;
        	
        	LayoutParams params = new LayoutParams(mStars[i].mSize, mStars[i].mSize, Gravity.TOP | Gravity.LEFT);
        	params.setMargins((int)mStars[i].mPositionX, (int)mStars[i].mPositionY, 0, 0);
        	mStars[i].mStarImage.setLayoutParams(params);
        	// With three points stars cycle through all four images; otherwise each star shows the
        	// image of the rocket it bursts from.
        	if( preferredStarXPos.length == 3 ) {
        		mStars[i].mStarImage.setImageResource(anim_items[(i)%4]);
        	} else {
        		mStars[i].mStarImage.setImageResource(anim_items[(i%count)%4]);
        	}
            addView(mStars[i].mStarImage);
            mStars[i].mStarImage.setVisibility(View.INVISIBLE);
        }
        
        if (mRedrawHandler != null)
        	mRedrawHandler.sleep(FRAME_TIME);
    }

    /**
     * mStars is set to null, so startStarAnimation must run again before another frame.
     */
    public void clearStarAnimation()
    {
        if (mRedrawHandler != null)
            mRedrawHandler.removeCallbacksAndMessages(null);
        removeAllViews();
        mStars = null;
    }
	
    public void runStarAnimation()
    {
    	boolean bAnimRunning = false;
    	
    	// Integer division happens before the float conversion; this is the falling speed at which
    	// gravity in mode 2 reaches zero.
    	float yStartVel = mViewSizeY/60;
    	
    	long clock = SystemClock.uptimeMillis();
    	long elapsed = clock - mStartTime;
    	long timeElapsed = clock - mLastFrameTime;
    	mLastFrameTime = clock;
    	// timeScaler ends up 1, so each tick advances motion by exactly one velocity step whatever
    	// the real gap between frames.
    	float timeScaler = (float)timeElapsed/10.0f;
    	timeScaler = 1.0f;
    	
    	
    	if( mRockets != null )
    	{
    		for(int i=0; i < mRockets.length; i++)
            {
    			LayoutParams params = (LayoutParams)mRockets[i].mStarImage.getLayoutParams();
    			// A rocket is shown only inside its window (start, start + lifetime]; before and
    			// after it is hidden.
    			if( elapsed > mRockets[i].mStartTime && elapsed <= mRockets[i].mStartTime + mRockets[i].mLifeTime )
    			{
    				mRockets[i].mStarImage.setVisibility(View.VISIBLE);
    				
    				
    				
    				// sin of 0..pi/2 eases the rocket out: halfway through its lifetime it has
    				// covered about 0.707 of the distance.
    				double ang = (Math.PI/2.0f) * ((float)(elapsed-mRockets[i].mStartTime)/(float)mRockets[i].mLifeTime);
    				ang = Math.sin(ang);
    				
    				mRockets[i].mPositionX = (float)(mStartPosX + (mRockets[i].mPositionX_start - mStartPosX)*ang);
    				mRockets[i].mPositionY = (float)(mStartPosY + (mRockets[i].mPositionY_start - mStartPosY)*ang);
    				
    				params.setMargins((int)mRockets[i].mPositionX, (int)mRockets[i].mPositionY, 0, 0);
    				mRockets[i].mStarImage.setLayoutParams(params);
    				bAnimRunning = true;
    			} else {
    				mRockets[i].mStarImage.setVisibility(View.INVISIBLE);
    			}
    				
            }
    	}
    	
    	for(int i=0; i < mStars.length; i++)
        {
    		LayoutParams params = (LayoutParams)mStars[i].mStarImage.getLayoutParams();
    		// Stars below the bottom edge are taken out of the layout and do not keep the
    		// animation alive.
    		if( mStars[i].mPositionY > mViewSizeY )
    		{
    			// finished
    			removeView(mStars[i].mStarImage);
    		} else
    		if( elapsed > mStars[i].mStartTime )
    		{
    			mStars[i].mStarImage.setVisibility(View.VISIBLE);
    			// in flight
    			float ayaccel = (float)mViewSizeY/5000.0f; // accelerate down screen
    			if( animToUse == 1 )
    				ayaccel = 0.0f;
    			else if( animToUse == 2 )
    				ayaccel = (float)mViewSizeY/(1600.0f);
    				
    			
    			if( animToUse == 2 ) {
	    			// Once falling, gravity shrinks linearly with speed: for an 800-pixel view
	    			// yStartVel is 13, so at vy 6.5 the pull is 0.25 instead of 0.5, and at 13 or
	    			// more it is zero.
	    			if( mStars[i].mVelocityY > 0 )
	    			{
	    				float speed = mStars[i].mVelocityY;
	    				if( speed > yStartVel )
	    					speed = yStartVel;
	        			ayaccel = ((float)mViewSizeY/(1600.0f)) - speed / yStartVel * mViewSizeY / 1600.0f * timeScaler;
	    				// star not moving upwards, sway it from side to side
    					if( mStars[i].mSways < 0 )
    						mStars[i].mVelocityX -= (mViewSizeX/1000.0f)*mStars[i].mSwayExtent;
    					else if( mStars[i].mSways > 0 )
    						mStars[i].mVelocityX += (mViewSizeX/1000.0f)*mStars[i].mSwayExtent;
	    				// The counter bounces between the two ends, so the sideways push flips
	    				// sign every mSwayFrames steps.
	    				mStars[i].mSways += mStars[i].mSwaysIterator;
	    				if( mStars[i].mSways == mStars[i].mSwayFrames )
	    				{
	    					mStars[i].mSwaysIterator = -1;
	    				}
	    				else if( mStars[i].mSways == -mStars[i].mSwayFrames )
	    				{
	    					mStars[i].mSwaysIterator = 1;
	    				}
	    			}
    			}
    			mStars[i].mPositionX += mStars[i].mVelocityX * timeScaler;
    			mStars[i].mPositionY += mStars[i].mVelocityY * timeScaler;
    			
    			// Damping of vx is tied to gravity, so in mode 1 (zero gravity) stars drift at
    			// constant velocity.
    			if( ayaccel != 0 )
    			{
	    			mStars[i].mVelocityX = mStars[i].mVelocityX * 0.95f;
	    			mStars[i].mVelocityY += ayaccel*timeScaler;
    			}
    			
    			
    			params.setMargins((int)mStars[i].mPositionX, (int)mStars[i].mPositionY, 0, 0);
    			mStars[i].mStarImage.setLayoutParams(params);
    			
    			if( elapsed > mStars[i].mLifeTime + mStars[i].mStartTime )
    			{
    				// Linear fade after the lifetime: with a 1000 ms fade, 250 ms past gives alpha
    				// 0.75 and setAlpha(191).
    				float alpha = 1.0f - (float)(elapsed - (mStars[i].mLifeTime + mStars[i].mStartTime)) / (float)mStars[i].mFadeTime;
    				if( alpha < 0.0f )
    					alpha = 0.0f;
    				else
    					bAnimRunning = true;
    				
    				// setAlpha here takes an integer from 0 to 255.
    				mStars[i].mStarImage.setAlpha((int)(255.0f*alpha));
    				if( alpha == 0.0f )
    					mStars[i].mStarImage.setVisibility(View.INVISIBLE);
    			} else {
	    			bAnimRunning = true;
    			}
    			
    		} else {
    			mStars[i].mStarImage.setVisibility(View.INVISIBLE);
    		}
        }
    	
    	
    	++count;
    	// bAnimRunning is true while any rocket is in flight or any star is
    	// still visible or fading. When nothing set it this frame, the whole animation is torn
    	// down instead of rescheduled.
    	if( bAnimRunning ) {
	    	if (mRedrawHandler != null)
	        	mRedrawHandler.sleep(FRAME_TIME);
    	} else {
    		clearStarAnimation();
    	}
    }
    
}
