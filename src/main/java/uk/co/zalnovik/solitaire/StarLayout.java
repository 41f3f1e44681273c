/*
 * Plays a short burst of small suit, snowflake or star images over a FrameLayout: one rocket per
 * target point flies from a shared origin to that point, then stars spawn there and fall under
 * gravity while swaying and fading. startStarAnimation reads the view size, builds each ImageView
 * child and schedules the first frame. RefreshHandler then calls runStarAnimation every 30 ms,
 * which moves each image by rewriting its top-left margins and reschedules itself while anything
 * is still alive; otherwise it clears everything. All per-object start times are offsets in
 * milliseconds from the shared mStartTime uptime.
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

public class StarLayout extends FrameLayout
{
	public  static final int	STAR_XSLOWDOWNS_BEFORE_SWAY		= 20;
	public  static final int	STAR_SWAY_FRAMES				= 5;
	
	/**
	 * Images are picked by index modulo 4, so each set must keep exactly four entries.
	 */
	private static final int	anim_items_normal[]				= {R.drawable.anim_hearts, 
																	R.drawable.anim_diamonds, 
																	R.drawable.anim_spades, 
																	R.drawable.anim_clubs};
	/**
	 * Used instead of the normal set half the time when the captured month is 11; Calendar months
	 * are zero-based, so this is December.
	 */
	private static final int	anim_items_dec[]				= {R.drawable.anim_christmas_snowflake_01, 
																	R.drawable.anim_christmas_snowflake_02, 
																	R.drawable.anim_christmas_snowflake_03, 
																	R.drawable.anim_christmas_snowflake_04};
	private static final int	anim_items_jan[]				= {R.drawable.anim_star_orange, 
																	R.drawable.anim_star_purple, 
																	R.drawable.anim_star_turquoise, 
																	R.drawable.anim_star_yellow};

	/**
	 * Init draws lifetimes and fade times in the range [800, 1600) ms.
	 */
	public  static final int	STAR_LIFE_TIME					= 800;
	public  static final int	STAR_FADE_TIME					= 800;

	/**
	 * Built with the no-argument Handler constructor, so frames run on the looper of the thread
	 * that created this layout.
	 */
	class RefreshHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			runStarAnimation();
		}

		public void sleep(long delayMillis, boolean darkening)
		{
            // Dropping any queued refresh first keeps at most one frame pending, so repeated calls
            // cannot speed up the animation.
            removeMessages(StarLayout.MESSAGE_ANIM_REFRESH_STAR);

            sendMessageDelayed(obtainMessage(StarLayout.MESSAGE_ANIM_REFRESH_STAR), delayMillis);
		}
	};

	/**
	 * 1 gives no gravity and radial drift, 2 gives falling with sway, and any other value gives an
	 * upward fountain; startStarAnimation always sets 2.
	 */
	public int animToUse = 0;

	public int month = 0;
	public int dayOfMonth = 0;
	private int [] anim_items = null;
	
	public  static final int MESSAGE_ANIM_REFRESH_STAR			= 20000;
    private final int FRAME_TIME = 30;
    private int count = 0;
    private Context mContext = null;
	protected RefreshHandler mRedrawHandler = new RefreshHandler();

	/**
	 * Positions are top-left margins in pixels, and velocities are in pixels per frame.
	 */
	public class StarObject
	{
		public ImageView mStarImage;
		
		public int mStartTime;
		public int mLifeTime;
		public int mFadeTime;

		public int mSize;
		public float mPositionX;
		public float mPositionY;
		public float mPositionX_start;
		public float mPositionY_start;
		public float mVelocityX;
		public float mVelocityY;

		public int mSways;
		public int mSwaysIterator;
		public int mSwayFrames;
		public float mSwayExtent;

		public int mXSlowdowns;
			
		/**
		 * mSize must already be set, because the centring below subtracts half of it.
		 */
		public void Init(int startXPos, int startYPos)
		{
			mXSlowdowns = 0;
			// mSwayFrames is 2..6, and mSways starts at one end with the iterator pointing toward
			// the other, so it swings between -mSwayFrames and +mSwayFrames.
			mSwayFrames = mRandom.nextInt(STAR_SWAY_FRAMES)+2;
			if (mRandom.nextInt(20) < 10)
			{
				mSways = 0 - mSwayFrames;
				mSwaysIterator = 1;
			} else
			{
				mSways = mSwayFrames;
				mSwaysIterator = -1;
			}
			mSwayExtent = mRandom.nextFloat() * 0.5f + 0.5f;

			mLifeTime = mRandom.nextInt(STAR_LIFE_TIME) + STAR_LIFE_TIME;
			mFadeTime = mRandom.nextInt(STAR_FADE_TIME) + STAR_FADE_TIME;

			// position so that starting x,y is center of object
			mPositionX = startXPos - mSize/2;
			mPositionY = startYPos - mSize/2; 
			mPositionX_start = mPositionX;
			mPositionY_start = mPositionY;

			if (animToUse != 1)
			{
				// Random.nextInt throws when the bound is not positive, so this needs a width of
				// at least 60 and a height of at least 120. At 480x800 it gives vX -4..3 and vY
				// -3..-8 (upward).
				mVelocityX = mRandom.nextInt(mViewSizeX/60) - mViewSizeX/120;
				mVelocityY = -(mViewSizeY/240 + mRandom.nextInt(mViewSizeY/120));
			} else
			{
				// Each axis gets up to ±1.5 px per frame, scaled by width/480.
				mVelocityX = (mRandom.nextFloat() - 0.5f) * 3 * (mViewSizeX / 480f); 
				mVelocityY = (mRandom.nextFloat() - 0.5f) * 3 * (mViewSizeX / 480f);
			}
		}
	};

	public Random mRandom = new Random();

	public int mViewSizeX = -1;
	public int mViewSizeY = -1;
    public long mStartTime = 0;
    public long mLastFrameTime = 0;
	
	public StarObject mRockets[] = null;
	public StarObject mStars[] = null;
	public int mStartPosX = 0;
	public int mStartPosY = 0;
	
	/**
	 * The month is captured once here, so the seasonal choice follows construction time, not start
	 * time.
	 */
	public StarLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;

		Calendar now = Calendar.getInstance();
		month = now.get(Calendar.MONTH);
		dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
	}
	
	public void clearStarAnimation()
	{
    	// Pending frames are cancelled before mStars is nulled, so no queued frame reaches the
    	// null array.
    	if (mRedrawHandler != null)
    		mRedrawHandler.removeCallbacksAndMessages(null);
    	removeAllViews();
    	mStars = null;
	}
    
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    public void runStarAnimation()
	{
        int starsLeft =	0;

        // Integer division, e.g. 800/60 = 13. This is used as the terminal fall speed.
        float verticalPixelsPerFrame = mViewSizeY / 60;

        long nowTime = SystemClock.uptimeMillis();
        long timeSinceStart = nowTime - mStartTime;
        mLastFrameTime = nowTime;
    	
    	// ROCKETS
    	if (mRockets != null)
        	for (int i = 0; i < mRockets.length; i++)
        	{
				FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mRockets[i].mStarImage.getLayoutParams();

				// A rocket is drawn only inside (start, start + life], and it counts as alive only
				// there.
				if (timeSinceStart > mRockets[i].mStartTime && timeSinceStart <= mRockets[i].mStartTime + mRockets[i].mLifeTime)
				{
					starsLeft++;
		        	mRockets[i].mStarImage.setVisibility(View.VISIBLE);
					
					// linear for time being
		        	double normPos = ((float)(timeSinceStart - mRockets[i].mStartTime)) / ((float)mRockets[i].mLifeTime);
		        	// speed up at start
		        	normPos = Math.sin(normPos * (Math.PI/2.0f));
		        	// mPositionX_start holds the target point set by Init, so the rocket moves
		        	// from the shared origin toward its target.
		        	mRockets[i].mPositionX = (float) (mStartPosX + normPos*(mRockets[i].mPositionX_start - mStartPosX));
		        	mRockets[i].mPositionY = (float) (mStartPosY + normPos*(mRockets[i].mPositionY_start - mStartPosY));
		        	
		        	// update
					params.setMargins((int)(mRockets[i].mPositionX), (int)(mRockets[i].mPositionY), 0, 0);
					mRockets[i].mStarImage.setLayoutParams(params);
        		} else
        		{
		        	mRockets[i].mStarImage.setVisibility(View.INVISIBLE);
        		}
        	}
    	
        // STARS
		for (int i = 0; i < mStars.length; i++)
		{
			FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mStars[i].mStarImage.getLayoutParams();

			// A star whose top has passed the bottom edge is detached and not counted, but it
			// stays in the array.
			if (mStars[i].mPositionY > mViewSizeY)
			{
				removeView(mStars[i].mStarImage);
			} else 
			{
				if (timeSinceStart > mStars[i].mStartTime)
				{
		        	mStars[i].mStarImage.setVisibility(View.VISIBLE);

		        	// gravity
		        	float accel_magnitude = mViewSizeY/5000.0f;

					if (animToUse == 1)
						accel_magnitude = 0.0f;
					else if (animToUse == 2)
						accel_magnitude = mViewSizeY / 1600.0f;

					
					// The unbraced outer if governs the inner one, so this block only runs for
					// falling stars moving downward. With a height of 800, the cap is 13: vY 6.5
					// gives xslowdown 0.5 and accel 0.25, and at 13 or above accel is 0, holding
					// the speed there.
					if (animToUse == 2)	// falling: less gravity the faster it drops, and sway
					if (mStars[i].mVelocityY > 0)
					{
						float vert_speed = mStars[i].mVelocityY;
						if (mStars[i].mVelocityY > verticalPixelsPerFrame)
							vert_speed = verticalPixelsPerFrame;
						float xslowdown = 1f * (vert_speed / verticalPixelsPerFrame);
						
						accel_magnitude = mViewSizeY/1600.0f - xslowdown*(mViewSizeY/1600.0f);
							
						// sway left/right x pixels
						if (mStars[i].mSways < 0)
							mStars[i].mVelocityX -= (((float)mViewSizeX)/1000.0f) * mStars[i].mSwayExtent;
						else if (mStars[i].mSways > 0)
							mStars[i].mVelocityX += (((float)mViewSizeX)/1000.0f) * mStars[i].mSwayExtent;
						
						mStars[i].mSways += mStars[i].mSwaysIterator;
						
						// The iterator reverses at either end, giving a back-and-forth sway.
						if (mStars[i].mSways == mStars[i].mSwayFrames)
							mStars[i].mSwaysIterator = -1;
						else if (mStars[i].mSways == -mStars[i].mSwayFrames)
							mStars[i].mSwaysIterator = 1;
					}
						
					mStars[i].mPositionX += mStars[i].mVelocityX;
					mStars[i].mPositionY += mStars[i].mVelocityY;
					// Horizontal damping applies only with gravity, so in mode 1 stars drift at a
					// constant velocity.
					if (accel_magnitude != 0)
					{
						mStars[i].mVelocityX *= 0.95f;
						mStars[i].mVelocityY += accel_magnitude;
					}
					
					// update
					params.setMargins((int)(mStars[i].mPositionX), (int)(mStars[i].mPositionY), 0, 0);
					mStars[i].mStarImage.setLayoutParams(params);

					// alpha (fade some)
					if (timeSinceStart > mStars[i].mLifeTime + mStars[i].mStartTime)
					{
						// Once the lifetime has passed, alpha falls linearly over the fade time:
						// with a fade of 1000, 250 ms past gives 0.75, or 191 out of 255.
						float alpha = timeSinceStart - (mStars[i].mLifeTime + mStars[i].mStartTime);
						alpha = 1.0f - (alpha / ((float)mStars[i].mFadeTime));
						// A star counts as alive only while some alpha remains.
						if (alpha < 0.0f)
							alpha = 0.0f;
						else
							starsLeft++;
		
		                mStars[i].mStarImage.setAlpha((int)(alpha * 255));
						
						if (alpha == 0)
							mStars[i].mStarImage.setVisibility(View.INVISIBLE);
					} else
					{
						starsLeft++;
					}
	        	} else
	        	{
		        	mStars[i].mStarImage.setVisibility(View.INVISIBLE);
	        	}
			}
		}
		
		count++;
		// starsLeft counts rockets in flight and started stars that have not faded; stars still
		// waiting for their start time are not counted.
		if (starsLeft != 0)
		{
			if (mRedrawHandler != null)
				mRedrawHandler.sleep(FRAME_TIME, false);
		} else 
		{
			// cull all stuff
			clearStarAnimation();
		}
	}
	
	/**
	 * x_pos and y_pos are target points of equal, non-empty length, and (x_start, y_start) is the
	 * rocket origin. y_start must be non-zero because rocket lifetimes divide by it.
	 */
	public void startStarAnimation(int x_pos[], int y_pos[], int x_start, int y_start)
	{
		mRedrawHandler.removeCallbacksAndMessages(null);
    	removeAllViews();

    	mViewSizeX = getWidth();
    	mViewSizeY = getHeight();
    	// Before layout the size is zero, and the call does nothing.
    	if (mViewSizeX <= 0 || mViewSizeY <= 0)
    		return;
    	
    	count = 0;
    	// Stars get sizes in [d/30, 2d/30) and rockets get 2d/30, where d is the smaller view
    	// side; d = 480 gives stars 16..31 and rockets 32.
    	int star_sizefactor = 30;

    	animToUse = 2;
    	anim_items = anim_items_normal;
    	if (month == 11)
    	{
    		if (mRandom.nextInt(2) > 0)
    	    	anim_items = anim_items_dec;
    	} else if (month == 0)
    	{
    		if (mRandom.nextInt(2) > 0)
    	    	anim_items = anim_items_jan;
    	}

    	int androidVersion = HelperAPIs.getAndroidVersion();
    	// Rockets are used only from Honeycomb on; without them fewer stars are made and all start
    	// at once.
    	boolean use_rockets = androidVersion >= android.os.Build.VERSION_CODES.HONEYCOMB; 
        if (use_rockets)
        	mRockets = new StarObject[x_pos.length];
        else
        	mRockets = null;

    	int starTotal = 200;
        if (!use_rockets)
        	starTotal = 60;
        mStars = new StarObject[starTotal];
        
        mStartTime = SystemClock.uptimeMillis();
        mLastFrameTime = SystemClock.uptimeMillis();

        int starInitPositionsCount = x_pos.length;
		int minViewDim = mViewSizeX < mViewSizeY ? mViewSizeX : mViewSizeY;
        
        mStartPosX = x_start;
        mStartPosY = y_start;
        
       	if (mRockets != null)
       	{
            for (int i = 0; i < mRockets.length; i++)
            {
            	mRockets[i] = new StarObject();
        		// The size is set before Init because Init centres on it.
        		mRockets[i].mSize = 2*(minViewDim/star_sizefactor);
            	mRockets[i].Init(x_pos[i], y_pos[i]);

            	mRockets[i].mStarImage = new ImageView(mContext);
            	if (use_rockets)
            	{
                	// Rockets launch 50 ms apart, and the lifetime Init drew is replaced by one
                	// proportional to the height climbed. y_start 800 to y_pos 200 gives 1125 ms,
                	// and a target below the origin gives a negative life and never shows.
                	mRockets[i].mStartTime = i * 50;
                	mRockets[i].mLifeTime = (int) (1500 * ((float)(y_start - y_pos[i]) / (float)y_start));  
            	} else
                	mRockets[i].mStartTime = 0;
                    		           
            	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mRockets[i].mSize, mRockets[i].mSize, Gravity.TOP | Gravity.LEFT);
            	params.setMargins(x_start, y_start, 0, 0);
            	mRockets[i].mStarImage.setLayoutParams(params);

            	// With exactly three points, images cycle by object index; otherwise they follow
            	// the point index.
            	if (x_pos.length == 3)
                	mRockets[i].mStarImage.setImageResource(anim_items[i % 4]);
            	else
                	mRockets[i].mStarImage.setImageResource(anim_items[ (i % starInitPositionsCount) % 4]);
            	
            	addView(mRockets[i].mStarImage);
                mRockets[i].mStarImage.setVisibility(View.INVISIBLE);
            }
       	}
        
        for (int i = 0; i < mStars.length; i++)
        {
    		mStars[i] = new StarObject();

        	mStars[i].mSize = minViewDim/star_sizefactor + mRandom.nextInt(minViewDim/star_sizefactor);
        	// Stars are spread round-robin across the target points.
        	mStars[i].Init(x_pos[i % starInitPositionsCount], y_pos[i % starInitPositionsCount]);

        	mStars[i].mStarImage = new ImageView(mContext);
        	if (use_rockets)
            	mStars[i].mStartTime = mRockets[i % starInitPositionsCount].mLifeTime - 50 + (i % starInitPositionsCount) * 50;
        	else
            	mStars[i].mStartTime = 0;
            	
        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mStars[i].mSize, mStars[i].mSize, Gravity.TOP | Gravity.LEFT);
			params.setMargins((int)(mStars[i].mPositionX), (int)(mStars[i].mPositionY), 0, 0);
            mStars[i].mStarImage.setLayoutParams(params);

        	if (x_pos.length == 3)
                mStars[i].mStarImage.setImageResource(anim_items[i % 4]);
        	else
                mStars[i].mStarImage.setImageResource(anim_items[(i % starInitPositionsCount) % 4]);
        	
            addView(mStars[i].mStarImage);
            // Each image stays hidden until runStarAnimation reaches its start time.
            mStars[i].mStarImage.setVisibility(View.INVISIBLE);
        }

		if (mRedrawHandler != null)
			mRedrawHandler.sleep(FRAME_TIME, false);
	}
}
