/*
 * Animates falling snowflake images across this FrameLayout. startSnowAnimation needs the view
 * already laid out, since it reads the width and height. It creates one ImageView per start
 * position and posts a Runnable that calls runSnowAnimation every FRAME_TIME ms and reposts
 * itself. Each frame moves the flakes, wraps them sideways, and respawns those that fall past the
 * bottom. Two shifting wind buffers drive sideways drift, and a random-walk quantity sets how many
 * respawned flakes show. clearSnowAnimation breaks the post chain and removes every flake view.
 */
package uk.co.zalnovik.solitaire;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Random;

public class SnowLayout extends FrameLayout {
	
	public int animToUse = 0;
	public int month = 0;
	public int dayOfMonth = 0;
	
	/**
	 * Holds one flake's view, position in pixels, velocity per 40 ms step and its size factor,
	 * which scales both speed and drawn size.
	 */
	public class SnowObject {
		public ImageView mSnowImage;
		public float mPositionX;
		public float mPositionY;
		public float mVelocityX;
		public float mVelocityY;
		public float mVelocityXRandomisedExtra;
		public float mVelocityYRandomisedExtra;
		public int mStartTime;
		public int mSize;
		public float mSizeFloat; // 0.3  -  about 0.98
		
		/**
		 * The random extras fall in (-0.5, 0.5) × size × 3, so a 0.5 flake gets up to ±0.75. The
		 * position is centred on (aX, aY).
		 */
		public void InitSnow(int aX, int aY, boolean aFirstInit) {
			mVelocityXRandomisedExtra = (mRandom.nextFloat() - 0.5f) * mSizeFloat * RANDOM_VELOCITY_SCALER;
			mVelocityYRandomisedExtra = (mRandom.nextFloat() - 0.5f) * mSizeFloat * RANDOM_VELOCITY_SCALER;
			
			mPositionX = aX - mSize/2;
			mPositionY = aY - mSize/2;
			
			if (aFirstInit) {
				// On the first start the flake is moved one view height up, so flakes enter from
				// above instead of appearing mid-screen.
				mPositionY = mPositionY - mViewSizeY;
			}			

			mVelocityX = 0.0f;
			// Bigger flakes fall faster: size 0.5 gives 2.5 + 4 = 6.5 plus the random extra.
			mVelocityY = 2.5f + (mSizeFloat - 0.1f) * 10.f + mVelocityYRandomisedExtra;
		}
	}
	
	private int[] anim_items = null;
	

	
	private Handler mSnowHandler;
	public static final int MESSAGE_ANIM_REFRESH_SNOW = 20001;
	/**
	 * Reposting itself after each frame keeps the loop alive; removing this callback from the
	 * handler ends it.
	 */
	private Runnable mSnowRunnable = new Runnable() {
	    public void run() {
			runSnowAnimation();
			mSnowHandler.postDelayed(this, FRAME_TIME);
	    }
	
	};

	public void clearSnowAnimation() {

		this.stopSnowRunnable();
		
		this.removeAllViews();

		mSnow = null;
		
		mSnowAnimRunning = false;

		Log.i("SNOW", "******** SNOW ANIM STOPPED ***********");		
		
	}	
	
	public Random mRandom = new Random();
	public boolean mSnowAnimRunning = false;
	
	public int mViewSizeX = -1;
	public int mViewSizeY = -1;
	
	public long mStartTime = 0;
	public long mLastFrameTime = 0;
	
	public SnowObject mSnow[] = null;
	
	
	public int mStartPosX = 0;
	public int mStartPosY = 0;
	
	public static final float FLOAT_SIZE_MIN = 0.3f;
	public static final float FLOAT_SIZE_MIDDLE = 0.45f;
	public static final float FLOAT_SIZE_MAX = 0.65f;
	public static final float FLOAT_SIZE_MAX_WITH_RANDOM = 0.98333335f;
	/**
	 * Equals FLOAT_SIZE_MAX_WITH_RANDOM minus FLOAT_SIZE_MIN, the full span of flake sizes. Size
	 * 0.3 maps to 0 in the wind blend and 0.9833 maps to 1.
	 */
	public static final float FLOAT_SIZE_DIFF = 0.68333334f;
	public static final float FLOAT_SIZE_RANDOM_MIN = 0.25f;
	public static final float FLOAT_SIZE_RANDOM_MIDDLE = 0.25f;
	public static final float FLOAT_SIZE_RANDOM_MAX = 0.333333333f;
	
	public static final float RANDOM_VELOCITY_SCALER = 3.0f;	// 0 = none, 1 = 1 pixel.

	private static final int[] anim_items_dec = {
		R.drawable.anim_snowflake_clump_01,
		R.drawable.anim_snowflake_clump_02,
		R.drawable.anim_snowflake_clump_03,
		R.drawable.anim_snowflake_clump_04,
	};
	
	private final int FRAME_TIME = 35;
	public static final int QUANTITY_PERIOD_MIN = 200;
	public static final int QUANTITY_PERIOD_MAX = 1000;
	public static final int QUANTITY_MAX = 10;
	public static final int QUANTITY_MIN = 2;
	public static final int QUANTITY_CHANGE = 6;

	public static final int WIND_PERIOD_MIN = 10;
	public static final int WIND_PERIOD_MAX = 20;
	public static final int WIND_TIMER = 50;
	public static final int WIND_INTENSITY = 180;
	public static final int WIND_LENGTH = 15;
	public static final float WIND_CALC = 45.0f;

	/**
	 * Triangular weights, so a gust sample has no effect at index 0, peaks at index 7 and fades
	 * out again by index 14.
	 */
	public static final int[] WIND_WEIGHT = new int[] {0,1,2,4,6,7,8,9,8,7,6,4,2,1,0};
	
	private Context		mContext;	

	/**
	 * Each buffer holds a single gust value that slides one slot per wind step. Small flakes
	 * follow mWind_2 and large ones mWind_1.
	 */
	private int[] mWind_1 = new int[WIND_LENGTH];
	private int[] mWind_2 = new int[WIND_LENGTH];
	private int[] mSnowVolume = new int[WIND_LENGTH];
	
	public static final int halfLength = (WIND_LENGTH/2);
	
	private int mWindUpdateTimer;
	private int mCurrentWindTimer;
	private int mLastUpdate;	
	private int mQuantitiyUpdateTimer;
	private int mQuantity;
	
	public SnowLayout(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		this.mContext = context;
		mSnowHandler = new Handler();
		
		Calendar aCal = Calendar.getInstance();		
		
		month = aCal.get(Calendar.MONTH);
		dayOfMonth = aCal.get(Calendar.DAY_OF_MONTH);
	}


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
	
	public void runSnowAnimation() {
		

		long	aNow = SystemClock.uptimeMillis();
		// Elapsed time is divided by 40 ms, so an 80 ms frame moves flakes twice as far as one
		// step.
		long	aTimeFrame = aNow - mLastFrameTime;
		mLastFrameTime = aNow;

		// Match the desired fps.
		float aTimeScaler = (float)aTimeFrame / 40.0f;
		
		
		float windA = getWind(1);
		float windB = getWind(2);
		// windB plus windC times the size fraction blends from windB for the smallest flakes to
		// windA for the largest.
		float windC = windA - windB;
		float windAmount = windB;		
		
		for (int i = 0; i < mSnow.length; i++) {
		
			
			SnowObject aDot = mSnow[i];

			// A flake fully off one side reappears at the other side.
			if (aDot.mPositionX < -aDot.mSize) {
				aDot.mPositionX = mViewSizeX;
			}
			else if (aDot.mPositionX > mViewSizeX) {
				aDot.mPositionX = -aDot.mSize;
			}

			if (aDot.mPositionY > mViewSizeY) {
							
				// aTest is 1..10, so a respawned flake shows with probability mQuantity/10;
				// quantity 4 gives 40 %. Its new position reaches the layout on the next frame.
				int aTest = mRandom.nextInt(QUANTITY_MAX) + 1;
				if (aTest <= mQuantity) {
					aDot.mSnowImage.setVisibility(View.VISIBLE);
				}
				else {
					aDot.mSnowImage.setVisibility(View.INVISIBLE);
				}				
							
				// Reset anim.
				
				aDot.InitSnow(mRandom.nextInt(mViewSizeX),0, false);
			}
			else {
			
				

				// The height factor runs from 0.3 at the top to 1.3 at the bottom, so drift grows
				// as flakes fall. Example: windB 2, windC 0, size 0.5, halfway down gives 2 × 0.5
				// × 0.8 = 0.8 px plus the random extra.
				aDot.mVelocityX = (windAmount + windC * ((aDot.mSizeFloat - 0.3f )/ FLOAT_SIZE_DIFF)) * aDot.mSizeFloat * (aDot.mPositionY / (float) (mViewSizeY) + 0.3f) + aDot.mVelocityXRandomisedExtra;

				aDot.mPositionX = aDot.mPositionX + aDot.mVelocityX * aTimeScaler;
				aDot.mPositionY = aDot.mPositionY + aDot.mVelocityY * aTimeScaler;
	
	
				// Left/top margins act as absolute x/y offsets because the params use LEFT|TOP
				// gravity.
				FrameLayout.LayoutParams aT = (FrameLayout.LayoutParams) aDot.mSnowImage.getLayoutParams();
				aT.setMargins((int)aDot.mPositionX, (int)aDot.mPositionY, 0, 0);
				aDot.mSnowImage.setLayoutParams(aT);
			}
			
		}		
		

		updateWind();
		updateQuantity();

	}
	
	/**
	 * aStartPosX sets the flake count, and aStartPosY must be at least as long. aPosX/aPosY are
	 * only stored.
	 */
	public void startSnowAnimation(int[] aStartPosX, int[] aStartPosY, int aPosX, int aPosY) {
	
		Log.i("SNOW", "******** SNOW ANIM STARTED ***********");			

		mSnowAnimRunning = true;

		removeAllViews();

		initWind();
		initQuantity();
		
		mViewSizeX = getWidth();
		mViewSizeY = getHeight();
		
		// If the view has no size yet, it returns before building flakes or posting the runnable.
		if (mViewSizeX <= 0)
			return;
		if (mViewSizeY <= 0)
			return;		

		anim_items = anim_items_dec;
		
		mSnow = new SnowObject[aStartPosX.length];
		
		mStartTime = SystemClock.uptimeMillis();
		mLastFrameTime = SystemClock.uptimeMillis();	
		
		int mGenericViewSize = mViewSizeX;
		if (mViewSizeY < mViewSizeX)
			mGenericViewSize = mViewSizeY;		
		
		mStartPosX = aPosX;
		mStartPosY = aPosY;
		
		

		for (int i = 0; i < mSnow.length; i++) {
			
			mSnow[i] = new SnowObject();
			
			// Dice 0–2 gives small flakes half the time, 3–4 medium a third, and 5 large a sixth.
			// The ranges are 0.3–0.55, 0.45–0.7 and 0.65–0.983.
			int aDice = mRandom.nextInt(6);
			
			if (aDice <= 2) {
				// Small dots.
				mSnow[i].mSizeFloat = FLOAT_SIZE_MIN + mRandom.nextFloat() * FLOAT_SIZE_RANDOM_MIN;
			}
			else if (aDice > 4){
				// Large dots.
				mSnow[i].mSizeFloat = FLOAT_SIZE_MAX + mRandom.nextFloat() * FLOAT_SIZE_RANDOM_MAX;
			}
			else {
				// Medium dots.
				mSnow[i].mSizeFloat = FLOAT_SIZE_MIDDLE + mRandom.nextFloat() * FLOAT_SIZE_RANDOM_MIDDLE;
			}
			
			
			// The shorter side is divided by 30 in integers first: 1080 gives 36, and × 0.5 gives
			// an 18 px flake.
			mSnow[i].mSize = (int)(mGenericViewSize / 30 * mSnow[i].mSizeFloat);


			mSnow[i].InitSnow(aStartPosX[i], aStartPosY[i], true);


			// Create animation.
			mSnow[i].mSnowImage = new ImageView(mContext);			
			mSnow[i].mStartTime = 0;			
			
			// Position.
			
			FrameLayout.LayoutParams aT = new FrameLayout.LayoutParams( mSnow[i].mSize, mSnow[i].mSize, Gravity.LEFT+Gravity.TOP);					
			aT.setMargins((int)mSnow[i].mPositionX, (int)mSnow[i].mPositionY, 0, 0);
			mSnow[i].mSnowImage.setLayoutParams(aT);		
			
			// Set frame.
			mSnow[i].mSnowImage.setImageResource(anim_items[i % anim_items.length]);
			
			addView(mSnow[i].mSnowImage);

			// Make visible.
			mSnow[i].mSnowImage.setVisibility(View.VISIBLE);			
		}
		

		startSnowRunnable();
		
	}
	
	/**
	 * Sums each sample times its weight and divides by 45. A gust of 90 at index 1 gives 2; at
	 * index 7 it gives 18.
	 */
	float getWind(int aWhich) {
		
		int[] aSource = mWind_1; 
	
		if (aWhich >= 2)
			aSource = mWind_2;
	
		int aSum = 0;
		
		for (int i = 0; i < aSource.length; i++) {
			aSum += (aSource[i] * WIND_WEIGHT[i]);
		}
		
		float aFloat = (float)aSum / WIND_CALC; // Weighted average
		
		return aFloat;
	}	

	void initQuantity() {
		
		// A period of 200–999 frames before the quantity next changes. The quantity starts at the
		// maximum, so every early respawn is visible.
		mQuantitiyUpdateTimer = mRandom.nextInt(QUANTITY_PERIOD_MAX - QUANTITY_PERIOD_MIN) + QUANTITY_PERIOD_MIN;
		mQuantity = QUANTITY_MAX;
	}	

	
	void initWind() {
		
		for (int i = 0; i < WIND_LENGTH; i++) {
			mWind_1[i] = 0;
			mWind_2[i] = 0;
			mSnowVolume[i] = 0;
		}
		
		// Seeds one gust in −90..89 at index 0. Its weight there is 0, so the wind is zero until
		// the first shift.
		mWind_1[0] = mRandom.nextInt(WIND_INTENSITY) - WIND_INTENSITY / 2;
		mWind_2[0] = mRandom.nextInt(WIND_INTENSITY) - WIND_INTENSITY / 2;
		mSnowVolume[0] = mRandom.nextInt(WIND_INTENSITY);
				
		// Counts the remaining shifts; after 15 the gust has left the buffer and a new one is
		// seeded.
		mLastUpdate = WIND_LENGTH;	
		
		// Frames between shifts, 10–19, kept for the whole gust. At 12 frames a gust lasts 180
		// frames, about 6.3 s at 35 ms.
		mWindUpdateTimer = mRandom.nextInt(WIND_PERIOD_MAX - WIND_PERIOD_MIN) + WIND_PERIOD_MIN;
		mCurrentWindTimer = mWindUpdateTimer;
	}
	
	
	void updateQuantity() {
		
		mQuantitiyUpdateTimer--;
		
		// At the maximum the quantity drops by 3–5, and at the minimum it rises by 3–5. Otherwise
		// it moves by −6..5; the result is clamped to 2..10, so 5 − 6 becomes 2.
		if (mQuantitiyUpdateTimer == 0) {
			
			mQuantitiyUpdateTimer = mRandom.nextInt(QUANTITY_PERIOD_MAX - QUANTITY_PERIOD_MIN) + QUANTITY_PERIOD_MIN;

			if (mQuantity >= QUANTITY_MAX) {
				mQuantity -= (mRandom.nextInt(QUANTITY_CHANGE / 2) + QUANTITY_CHANGE / 2);
			}
			else if (mQuantity <= QUANTITY_MIN){
				mQuantity += (mRandom.nextInt(QUANTITY_CHANGE / 2) + QUANTITY_CHANGE / 2);
			}
			else
				mQuantity += (mRandom.nextInt(QUANTITY_CHANGE * 2) - QUANTITY_CHANGE);

			if (mQuantity > QUANTITY_MAX)
				mQuantity = QUANTITY_MAX;
			else if (mQuantity < QUANTITY_MIN)
				mQuantity = QUANTITY_MIN;


		}
		
	}
	
	void updateWind() {
		
		mWindUpdateTimer--;
		
		if (mWindUpdateTimer == 0) {
			
			mLastUpdate--;
			
			// Move up.
			for (int i = halfLength*2; i > 0; i--) {
				// halfLength*2 is 14, the last index. Copying from the top down moves each sample
				// one slot without overwriting values not yet copied.
				mWind_1[i] = mWind_1[i-1];
				mWind_2[i] = mWind_2[i-1];
			}
			
			// Make zero.
			mWind_1[0] = 0;
			mWind_2[0] = 0;
			
			// Re init.
			if (mLastUpdate == 0) {
				// Returning here keeps the fresh timer that initWind just chose.
				initWind();
				return;
			}
			mWindUpdateTimer = mCurrentWindTimer;
		}
	}
	
	
	public void startSnowRunnable() {
		
		if ( (mSnowHandler != null) && (mSnowRunnable != null) ) {
			// Removing first means repeated starts never stack two self-reposting loops.
			mSnowHandler.removeCallbacks(mSnowRunnable);
			mSnowHandler.postDelayed(mSnowRunnable, FRAME_TIME);  
		}
		
	}
	
	public void stopSnowRunnable() {
		
		if ( (mSnowHandler != null) && (mSnowRunnable != null) ) {
			mSnowHandler.removeCallbacks(mSnowRunnable);
		}
		
	}	
	
}
