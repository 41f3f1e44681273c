package uk.co.zalnovik.solitaire;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.buongiorno.wrapper.util.Utils;
import java.io.FileNotFoundException;
import java.util.Random;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;
import uk.co.zalnovik.fireballUI.HelperAPIs;

public class SolitaireActivity extends AIFBase_Paid {

// Android Resources and values
	private SavedLibrary theSaveLibrary;
	private SolitaireGridView mSolitaireView;
	private Uri mCustomCardBackPath;
	private Bitmap mCustomCardBack;
	private Typeface mChessFont;
	private String mVersionName;
	private SoundManager mSoundManager;
	private int mAppState;

// Preferences and Settings for Solitare
	private boolean mChangedBackground;
	private boolean mChangedBoardorPieces;
	private boolean mDraw3Cards;
	private int mDealNumberLevel1;
	private int mDealNumberLevel2;
	private int mDealNumberLevel3;
	private boolean mDontShowDeckDialog;
	private boolean mDontShowIntroNewGame;
	private int mDealMode;
	private boolean mLeftHanded;
	private int mBestVegas;
	
	private int mBackSelection;
	private int mBackgroundSelection;
	private int mHumanPlayers;
	private int mInstallID;
	private int mPieceSelection;
	private int mRatingMessageCounter;
	private int mRunCount;
	private int mVersionDialogDoneUpTo;
	private int mGamesCompleted_Analytics;
	private boolean mFastAnimation;
	private boolean mHideStatusBar;
	private boolean mLastIntroSoundChoice;
	private boolean mScreenTransitions;
	private boolean mShowNewUIPopup;
	private boolean mShowScore;
	private boolean mShowTime;
	private boolean mTapToMove;
	private int mScoreMode;

	public boolean		mActionBarActive;
	private Interpolator	mInterp_in;
	private Interpolator	mInterp_out;
	
	private int[]		mViewStackContents;
	private int 		mViewStackCurrent;
	
	@Override
	public void onActivityResult ( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// custom background image picked
		case 6000:
		{
			try {
				if ( resultCode == RESULT_OK && data != null) {
					// With cropping allowed, the cropped result is read from the temp file and the
					// URI returned by the picker is ignored.
					mCustomBackgroundPath = (allowCropping()) ? Uri.fromFile(getTempFile("temporary_background.jpg")) : data.getData();
					loadBackgroundCustomImage(mCustomBackgroundPath,true);
					
					// The preview views are only updated when they exist in the current layout and
					// the image loaded successfully; otherwise only the stored path changes.
					if ( findViewById(R.id.Background_custom) != null && findViewById(R.id.Background) != null && mCustomBackground != null) {
						((ImageView)findViewById(R.id.Background_custom)).setImageBitmap(mCustomBackground);
			    		((ImageButton)findViewById(R.id.Background)).setImageResource(R.drawable.src_custom_cover);
			    		
			    		// Enable Solitaire background
			    		setBackground();
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
		break;

	    
		// custom card back image picked
		case 6001:
		{
			try {
				if ( resultCode == RESULT_OK && data != null ) {
	
					// Same rule as the background: when cropping is allowed the cropped temp file
					// replaces the picked URI.
					mCustomCardBackPath = (allowCropping()) ? Uri.fromFile(getTempFile("temporary_card.jpg")) : data.getData();
					loadCardBackCustomImage(mCustomCardBackPath,true);
					
					if ( findViewById(R.id.Backs_custom) != null && findViewById(R.id.Backs) != null && mCustomCardBack != null) {
						((ImageView)findViewById(R.id.Backs_custom)).setImageBitmap(mCustomCardBack);
			    		((ImageButton)findViewById(R.id.Backs)).setImageResource(R.drawable.src_custom_cover);
					}
				}	    
			}
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
		break;
		}
	}

	/*
	** Called when the solitaire activity is first created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {


		// Set up the action bar
		setActionBarCompatable();
		// The title feature must be requested before super.onCreate sets up the window; requesting
		// it later throws, so this stays above the super call.
		if ( !mActionBarActive )
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Super
		super.onCreate(savedInstanceState);
		mActivityContext = this;

		if ( mActionBarActive )
		{
			this.setTheme(R.style.ParchmentTheme_Holo);
		}
		
	    try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			Utils.filterPackageInfo(packageInfo); 
			mVersionName = packageInfo.versionName;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
			e.printStackTrace();
			mVersionName = "Not Set";
	    }
	    

		// Below version 7 the interpolators stay null, so any code using them must allow for that.
		if ( HelperAPIs.getAndroidVersion() >= 7 )
		{
			mInterp_in = AnimationUtils.loadInterpolator(this,R.anim.interp_in);
			mInterp_out = AnimationUtils.loadInterpolator(this,R.anim.interp_out);
		}

		mScreenSize = HelperAPIs.getScreenSize(mActivityContext);
		mDensityScale = getResources().getDisplayMetrics().density ;
		mConfigScreenSize = HelperAPIs.getConfigScreenSize(mActivityContext);
		// Config sizes of 1 or less are locked to portrait.
		if ( mConfigScreenSize <= 1 )	
		{
		    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		

		mInLandscape = false;
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
			mInLandscape = true;
		

		// sound manager
        mSoundManager = new SoundManager();
        if ( mSoundManager == null ) {
        	finish();
        	return;
        }
        
        mSoundManager.initSounds(this, sfxResourceIDs.length);
        for ( int i=0; i < sfxResourceIDs.length; i++ )
        {
        	mSoundManager.addSound(i,sfxResourceIDs[i]);
        }
        
        
		// local settings
		Random r = new Random();
		SharedPreferences settings = getSharedPreferences("solitaire-prefs", 0);
		


		// Read Settings
		mHideStatusBar = settings.getBoolean("statusBar", mConfigScreenSize < 3);
		mScreenTransitions = settings.getBoolean("screenTransitions", true);		
		mFastAnimation = settings.getBoolean("fastAnimation", true);
		mSoundManager.mSfxOn = settings.getBoolean("sfx", true);
		mLastIntroSoundChoice = settings.getBoolean("lastSoundChoice", true);



		// Read Settings
		final int defaultPieces = settings.getInt("pieceSelection",0);
		// An old "pieceSelection" of 1 or 2 becomes 3 or 4 as the default for the new key, so 2
		// maps to 4. Any stored "pieceSelectionNew" still wins over this.
		int finalPieceSelection = getDefaultPieceSelection();

    	// Change UI Pieces; any other old value keeps the supplied default
    	if ( defaultPieces == 1 || defaultPieces == 2) {

    		// UI Pieces were UIType 1 or 2 so using those as default Card pieces instead 
    		finalPieceSelection = defaultPieces + 2;		
    	}

    	// Read Pieces
    	final int newPieceSelection = settings.getInt("pieceSelectionNew", finalPieceSelection);
    	mPieceSelection = newPieceSelection;
		mBackSelection = settings.getInt("backSelection", 0);
		mBackgroundSelection = settings.getInt("backgroundSelection", 0);
		mHumanPlayers = settings.getInt("humanPlayers", 1);
		// A fresh install starts at -2. The increment below makes it -1 on the first launch, which
		// is what AfterOnCreate treats as the first run.
		mRunCount = settings.getInt("runCount", -2);
		mRatingMessageCounter = settings.getInt("ratingCounter", 0);		
		mTapToMove = settings.getBoolean("tapToMove",true);
		mDraw3Cards = settings.getBoolean("draw3Cards", false);
		mShowScore = settings.getBoolean("showScore",true);
		mShowTime = settings.getBoolean("showTime",true);
		mScoreMode = settings.getInt("scoreMode",1);
		mDealMode = settings.getInt("dealMode",0);
		// When no deal number is stored, each level gets a random default from 0 to 999.
		mDealNumberLevel1 = settings.getInt("dealNumberLevel1",r.nextInt(1000));
		mDealNumberLevel2 = settings.getInt("dealNumberLevel2",r.nextInt(1000));
		mDealNumberLevel3 = settings.getInt("dealNumberLevel3",r.nextInt(1000));
		// The install ID is random when none is stored, and it seeds the save library below.
		mInstallID = settings.getInt("mInstallID",r.nextInt());
		mLeftHanded= settings.getBoolean("leftHanded",false);
		mChangedBoardorPieces= settings.getBoolean("changedBoardorPieces4",false);
		mChangedBackground = settings.getBoolean("changedBackground4",false);
		mVersionDialogDoneUpTo = settings.getInt("versionDialog",0);
		mDontShowDeckDialog = settings.getBoolean("mDontShowDeckDialog",true);
		mDontShowIntroNewGame = settings.getBoolean("mDontShowIntroNewGame",false);
		mGamesCompleted_Analytics = settings.getInt("mGamesCompleted_Analytics3", 0);
		mBestVegas = settings.getInt("mBestVegas",0);
		// A fresh install (run count still -2) never shows the new UI popup. Users carried over
		// from an earlier run see it by default.
		mShowNewUIPopup = settings.getBoolean("mShowNewUIPopup",(mRunCount==-2) ? false : true );
		
		loadSettings_Base(settings);


		theSaveLibrary.initialise(mInstallID);
		// If parsing throws, the remaining paths stay as they were set before the throw.
		try {
			mCustomBackgroundPath = null;
			String CCPV = settings.getString("customBackground", null);
			if ( CCPV != null )	mCustomBackgroundPath = Uri.parse(CCPV);
			
			mCustomCardBackPath = null;
			CCPV = settings.getString("customCardBack", null);
			if ( CCPV != null )	mCustomCardBackPath = Uri.parse(CCPV);
		}
		catch ( IllegalArgumentException e )
		{
			e.printStackTrace();
		}
		
		// This counts one launch. A recreation with saved state undoes it below.
		mRunCount++;

		// load the custom font
		mChessFont = Typeface.createFromAsset(getAssets(), "Chantelli_Antiqua.ttf");		
		
		
		if ( mHideStatusBar == true )
		{
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		}
		else
		{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}

		// load the custom images
		try {
			loadBackgroundCustomImage(mCustomBackgroundPath,false);
			loadCardBackCustomImage(mCustomCardBackPath,false);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		
		boolean loadingNewScreen = false;
		if ( savedInstanceState != null )
		{
			// Recreating the activity, for example on rotation, is not a new run, so the earlier
			// increment is taken back.
			mRunCount--;

			// we were already running, so restore everything
			mAppState = savedInstanceState.getInt("mAppState_Previous");
			// All ten view stack slots are restored; popViewStack then drops the top entry and the
			// new top becomes the current state.
			mViewStackCurrent = savedInstanceState.getInt("mViewStackCurrent");
			mViewStackContents[0] = savedInstanceState.getInt("mViewStackContents0");
			mViewStackContents[1] = savedInstanceState.getInt("mViewStackContents1");
			mViewStackContents[2] = savedInstanceState.getInt("mViewStackContents2");
			mViewStackContents[3] = savedInstanceState.getInt("mViewStackContents3");
			mViewStackContents[4] = savedInstanceState.getInt("mViewStackContents4");			
			mViewStackContents[5] = savedInstanceState.getInt("mViewStackContents5");
			mViewStackContents[6] = savedInstanceState.getInt("mViewStackContents6");					
			mViewStackContents[7] = savedInstanceState.getInt("mViewStackContents7");
			mViewStackContents[8] = savedInstanceState.getInt("mViewStackContents8");					
			mViewStackContents[9] = savedInstanceState.getInt("mViewStackContents9");
			
			// The saved stage is applied only after the stack is popped and the save file is
			// restored, so the stage change pushes it back onto the stack.
			int newState = savedInstanceState.getInt("mAppState");			
			popViewStack();
			mAppState = mViewStackContents[mViewStackCurrent];
			loadingNewScreen = true;
			
			// only restore when a save file exists
			try {
				// The stream is opened only to check that the save file exists. A missing file
				// means there is nothing to restore and play starts fresh.
				openFileInput("solitaire-saverecords.save");
				restoreEverything(true,false);
			}
			catch (FileNotFoundException e )
			{			
				
			}

			
			changeCurrentStage_Final(newState,true);			

			// Restoring starts the game timer, so it is stopped again after a recreation.
			if ( mSolitaireView != null )
				mSolitaireView.stopTimer();
		}
		else
		{
			// only restore when a save file exists
			try {
				openFileInput("solitaire-saverecords.save");
				restoreEverything(true,false);
			}
			catch (FileNotFoundException e )
			{			
				
			}
			
			// A fresh start always goes to stage 0 after any saved game is restored.
			changeCurrentStage_Final(0,false);			
		}
		

		// The first-run flag is true only when the run count is -1, which happens only on the very
		// first launch.
		AfterOnCreate(((mRunCount==-1) ? true : false),loadingNewScreen);
	}	
}
