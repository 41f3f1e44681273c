package uk.co.zalnovik.solitaire;
import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;
import uk.co.zalnovik.fireballUI.HelperAPIs;

public class SolitaireActivity extends AIFBase_Paid {
	private boolean mFastAnimation;

	private boolean mLastIntroSoundChoice;

	private SoundManager mSoundManager;
	private int mRunCount;
	private int mRatingMessageCounter;
	private boolean mHideStatusBar;
	private boolean mTapToMove;
	private boolean mDraw3Cards;
	private boolean mShowScore;
	private boolean mShowTime;
	private boolean mScreenTransitions;
	private int mScoreMode;
	private int mDealMode;
	private boolean mChangedBoardorPieces;
	private boolean mChangedBackground;
	private int mDealNumberLevel1;
	private int mDealNumberLevel2;
	private int mDealNumberLevel3;
	private int mVersionDialogDoneUpTo;
	private boolean mLeftHanded;
	private boolean mDontShowDeckDialog;
	private boolean mShowNewUIPopup;
	private int mGamesCompleted_Analytics;
	private int mBestVegas;
	private boolean mDontShowIntroNewGame;
	private Handler mScrollTimerHandler = new Handler();
	
	private int mAppState;
	private int mPieceSelection;
	private int mBackSelection;
	private int mBackgroundSelection;
	private int mHumanPlayers;
	private int mInstallID;
	private boolean mSnapshotSaveOrLoadInProgress;
	private SavedLibrary theSaveLibrary;
	private SolitaireGridView mSolitaireView;
	
	public class Dictionary {
		Dictionary(int installID) {
			for (int i=0; i<8; ++i)
				mTallyStatsPerLevel[i] = new TallyStatsForLevel();
			mInstallID = installID;
			mVegasScore = 0;

			mNeedToResetAll = 0;
			mNeedToResetVegas = 0;
		}
		
		public TallyStatsForLevel[] mTallyStatsPerLevel = new TallyStatsForLevel[8];
		public int mVegasScore;
		
		public int mInstallID;
		public int mNeedToResetAll;
		public int mNeedToResetVegas;
	}
	
	public void saveGameToByteStream(ByteArrayOutputStream bArray, SavedLibrary mSaveLibrary) {
		// A null stream or library writes nothing at all, which gives an empty record rather than
		// a partial one.
		if (bArray == null || mSaveLibrary == null)
			return;
		try {
			// save format version
			bArray.write(4);
			// Legacy and new outright stats are both written, each as 8 levels of 4 ints, which is
			// 32 ints per set.
			for (int i=0; i<8; ++i) {
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFewestMoves));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mLongestStreak));
			}
			for (int i=0; i<8; ++i) {
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_New[i].mHighestScore));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_New[i].mFastestTime));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_New[i].mFewestMoves));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_New[i].mLongestStreak));
			}
			// The dictionary count is written before the dictionaries so the reader knows how many
			// blocks follow; each block is 3 ints, then 8 levels of 7 ints, then the Vegas score,
			// which is 60 ints.
			bArray.write(intToByteArray(mSaveLibrary.totalDictionaries));
			for (int i=0; i<mSaveLibrary.totalDictionaries; ++i) {
				Dictionary d = mSaveLibrary.allSavedDictionaries[i];

				bArray.write(intToByteArray(d.mInstallID));
				bArray.write(intToByteArray(d.mNeedToResetAll));
				bArray.write(intToByteArray(d.mNeedToResetVegas));

				for (int k=0; k<8; ++k) {
					bArray.write(intToByteArray(d.mTallyStatsPerLevel[k].mAttempts));
					bArray.write(intToByteArray(d.mTallyStatsPerLevel[k].mWins));
					bArray.write(intToByteArray(d.mTallyStatsPerLevel[k].mTotalPoints));
					bArray.write(intToByteArray(d.mTallyStatsPerLevel[k].mTotalScoredGames));
					bArray.write(intToByteArray(d.mTallyStatsPerLevel[k].mTotalTime));
					bArray.write(intToByteArray(d.mTallyStatsPerLevel[k].mTotalMoves));
					bArray.write(intToByteArray(d.mTallyStatsPerLevel[k].mWinningStreak));
				}
				bArray.write(intToByteArray(d.mVegasScore));
			}			
			bArray.write(intToByteArray(mSaveLibrary.nextRemoved));
			// The removed list is always written as exactly 200 entries whatever nextRemoved
			// holds, so the record has a fixed length of 200 ints here.
			for (int i=0; i<200; ++i) {
				bArray.write(intToByteArray(mSaveLibrary.removedList[i]));
			}			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private Uri mCustomCardBackPath;
	private Bitmap mCustomCardBack;
	
	@Override
	public void responseToRestoreOldStats(boolean restoreOld) {
		// The saved stats are loaded only when the player chose to restore them, and the records
		// are saved either way so the choice is kept.
		if (restoreOld)
			restoreEverything(true, true);
		saveEverything(true, false, false, false);
	}
	
	public boolean restoreEverything(boolean mNoLoadSaved, boolean mHaveRestoredStats) {
		restoreStats(mHaveRestoredStats);
		if (!mNoLoadSaved) {
			 return restoreGameplay();
		}
		else
			return true;
	}

	public boolean restoreGameplay() {
		// 7: a game is running
		if (mAppState == 7 && mSolitaireView != null) {
		    try {
		        FileInputStream fis = openFileInput("solitaire-savegame.save");
				if (mSolitaireView.RestoreSavedGame(fis)) {
					return true;
				}
				else
					deleteFile("solitaire-savegame.save");
		    }
		    catch (FileNotFoundException e) {
		    	
		    }
			return false;
		}
		else
			return true;
	}

	public boolean restoreStats(boolean mHaveRestoredStats) {
		try {
		    FileInputStream fis = null;
		    
		    if (mHaveRestoredStats) 			
		    	checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 402); 		    
		    
			String extState = Environment.getExternalStorageState();
			boolean mExternalStorageAvailable = false;
			
			if (Environment.MEDIA_MOUNTED.equals(extState)) {
			    mExternalStorageAvailable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
			    // Can only read the media
			    mExternalStorageAvailable = true;
			} else {
			    // Something else is wrong. It may be one of many other states, but all we need
			    //  to know is we can neither read nor write
			    mExternalStorageAvailable = false;
			}
			// External stats are read only when restoring old stats was asked for and storage is
			// mounted; otherwise the private records file is read.
			if (mHaveRestoredStats && mExternalStorageAvailable) {
				File sdcard = Environment.getExternalStorageDirectory();
				File file = new File(sdcard,"AI Factory Stats//" + "Solitaire" + ".stats");

				try {
					fis = new FileInputStream(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The external file for this app is tried first, then the one for the free
				// edition, so stats can carry over between the two.
				if (fis == null) {
					File file_day = new File(sdcard,"AI Factory Stats//" + "SolitaireFree" + ".stats");
					try {
						fis = new FileInputStream(file_day);
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}
			}
			else
	        	fis = openFileInput("solitaire-saverecords.save");
	        
	        try {
	    		ByteArrayOutputStream bUnwrapperStream = new ByteArrayOutputStream();
	        	// With no stream opened nothing is loaded, and the library keeps whatever it
	        	// already held.
	        	if (fis != null) {
	            byte[] buf = new byte[1024]; int n;
	            while( (n = fis.read(buf)) != -1) bUnwrapperStream.write(buf, 0, n);
				byte[] bResult = bUnwrapperStream.toByteArray();
				ByteArrayInputStream bArray = new ByteArrayInputStream(bResult);
				loadGameFromByteStream(bArray, theSaveLibrary);
				// A stats file that held no dictionary for this install gets a fresh one added at
				// the end, but only while the fixed array still has a free slot.
				if (theSaveLibrary.ourDictionary == null && theSaveLibrary.totalDictionaries < theSaveLibrary.allSavedDictionaries.length) {
					theSaveLibrary.allSavedDictionaries[theSaveLibrary.totalDictionaries] = new Dictionary(mInstallID);
					theSaveLibrary.ourDictionary = theSaveLibrary.allSavedDictionaries[theSaveLibrary.totalDictionaries];
					++theSaveLibrary.totalDictionaries;
				}
				// If the array was full and no dictionary could be added, the library is
				// reinitialised for this install instead.
				if (theSaveLibrary.getOurDictionary() == null)
					theSaveLibrary.initialise(mInstallID);
				bUnwrapperStream.close();
				fis.close();
	        	}
	            
	        }
		    catch (IOException e) {
		    	e.printStackTrace();
		    	// A read error still leaves the library with a dictionary for this install, so
		    	// later saves have one to write to.
		    	if (theSaveLibrary.getOurDictionary() == null)
					theSaveLibrary.initialise(mInstallID);
		    }
		}
	    catch (FileNotFoundException e) {
	    	
	    }
		return true;
	}
	
	public boolean saveEverything(boolean mNoSaveMatch, boolean mSaveRecords, boolean dontMerge, boolean forceLegacy) {
		saveSettings();
		giveWritePermissionIfReadGranted();
		String extState = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
		    mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
		} else {
		}
		try {
			FileOutputStream fos;
			
			ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
			saveGameToByteStream(bOutputStream, theSaveLibrary);
			// The cloud snapshot is skipped while a snapshot save or load is already running, so
			// two transfers never overlap.
			if (mSaveRecords && !mSnapshotSaveOrLoadInProgress) 
				savedGamesUpdate(makeSnapshotName(0), true, dontMerge, forceLegacy);

			// The private copy is always written; the external copy is added only when storage is
			// mounted writable, giving 2 writes.
			int numToWrite = 1;
			if (mExternalStorageAvailable)
				numToWrite = 2;

			for (int i=0; i<numToWrite; ++i) {
				fos = null;
				if (i == 0)
					fos = openFileOutput("solitaire-saverecords.save", MODE_PRIVATE);
				else  {
					File sdcard = Environment.getExternalStorageDirectory();
					File folder = new File(sdcard, "AI Factory Stats");
					// mkdir and createNewFile results are ignored; when the folder already exists
					// the write still goes ahead.
					folder.mkdir();
					File ourFile = new File(folder, "Solitaire" + ".stats");
					try {
						ourFile.createNewFile();
						fos = new FileOutputStream(ourFile);
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}
				if (fos != null) {
					try {
					    fos.write(bOutputStream.toByteArray());
					    fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		    try {
				bOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			
		}
		// The match itself is saved last, after settings and stats, and its result becomes the
		// return value.
		if (!mNoSaveMatch) 
			 return saveMatch();
		else
			return true;
	}

	public boolean saveMatch() {
		// A game that is not in a savable state at this moment is reported as success and the
		// previous save file is left alone.
		if (mAppState == 7 && mSolitaireView != null && mSolitaireView.IsGameSavableNow()) {
			try {
		        FileOutputStream fos = openFileOutput("solitaire-savegame.save", MODE_PRIVATE);
				if (mSolitaireView.SaveCurrentGame(fos)) {
					return true;
				}
		    }
		    catch (FileNotFoundException e) {
		    	
		    }
			return false;
		}
		else
			return true;
	}
	
	public void saveSettings() {
		SharedPreferences mPrefs = getSharedPreferences("solitaire-prefs", MODE_PRIVATE);

		SharedPreferences.Editor ed = mPrefs.edit();

		ed.putBoolean("statusBar", mHideStatusBar);
		ed.putBoolean("fastAnimation", mFastAnimation);
		ed.putBoolean("sfx", mSoundManager.mSfxOn);
		ed.putBoolean("lastSoundChoice", mLastIntroSoundChoice);	
		ed.putBoolean("screenTransitions", mScreenTransitions);	

		ed.putInt("pieceSelectionNew", mPieceSelection);
		ed.putInt("backSelection", mBackSelection);
		ed.putInt("backgroundSelection", mBackgroundSelection);

		ed.putInt("humanPlayers", mHumanPlayers);
		
		ed.putInt("runCount", mRunCount);
		ed.putInt("ratingCounter", mRatingMessageCounter);
		
		ed.putBoolean("tapToMove", mTapToMove);
		ed.putBoolean("draw3Cards", mDraw3Cards);
		ed.putBoolean("showScore", mShowScore);
		ed.putBoolean("showTime", mShowTime);
		
		ed.putInt("scoreMode", mScoreMode);
		ed.putInt("dealMode", mDealMode);
		ed.putInt("dealNumberLevel1", mDealNumberLevel1);
		ed.putInt("dealNumberLevel2", mDealNumberLevel2);
		ed.putInt("dealNumberLevel3", mDealNumberLevel3);

		ed.putInt("mInstallID", mInstallID);
		ed.putBoolean("leftHanded", mLeftHanded);
		
		ed.putBoolean("changedBoardorPieces4", mChangedBoardorPieces);
		ed.putBoolean("changedBackground4", mChangedBackground);
		ed.putInt("versionDialog", mVersionDialogDoneUpTo);
	
		ed.putBoolean("mDontShowDeckDialog", mDontShowDeckDialog);
		ed.putBoolean("mShowNewUIPopup", mShowNewUIPopup);
		ed.putBoolean("mDontShowIntroNewGame", mDontShowIntroNewGame);
		ed.putInt("mGamesCompleted_Analytics3", mGamesCompleted_Analytics);
		ed.putInt("mBestVegas", mBestVegas);

		saveSettings_Base(ed);

		// A null path stores null, so a custom image that was cleared does not come back on the
		// next load.
		if (mCustomBackgroundPath != null)
			ed.putString("customBackground", mCustomBackgroundPath.toString());
		else
			ed.putString("customBackground", null);

		if (mCustomCardBackPath != null)
			ed.putString("customCardBack", mCustomCardBackPath.toString());
		else
			ed.putString("customCardBack", null);
		
		// commit writes the preferences synchronously, so they are on disk before any later save
		// step runs.
		ed.commit();	
	}	
	public void saveToCloud(byte[] snapshotData) {
		if (isSignedIn()) {
			if (!mSnapshotSaveOrLoadInProgress)
				savedGamesUpdate(makeSnapshotName(0), true, false, false);
		}
	}

	@Override
	public void saveGameBeforeLogin() {
		if (!mSnapshotSaveOrLoadInProgress)
			savedGamesUpdate(makeSnapshotName(0), true, false, false);
	}

	public void showGoogleLoggingToast() {
		if (isSignedIn()) {
			Toast toast = Toast.makeText(mActivityContext, "Updating Google+ Leaderboards...", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
		}
	}

	protected void startFlurryAnimation()
	{
		if (mSolitaireView.isDemo())
			return;
		if (findViewById(R.id.animation) == null)
			return;
		
		int[] aLoc = new int[2];
		mSolitaireView.getLocationInWindow(aLoc);
		int maxHeight = 1000;
		
		if (findViewById(R.id.MainLayout) != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( metrics );
			maxHeight = metrics.heightPixels;
			FrameLayout aF = (FrameLayout)findViewById(R.id.MainLayout);
			// The measured layout height replaces the display height, so it applies whenever the
			// main layout exists.
			maxHeight = aF.getMeasuredHeight();
		}

		int androidVersion = HelperAPIs.getAndroidVersion();

		int[] xPoints;
		int[] yPoints;
		// Android 11 and above get 10 burst points and older versions 6; older versions also use a
		// much smaller vertical step (height/20 against height/6).
		if (androidVersion >= 11) {
			xPoints = new int[10];
			yPoints = new int[10];
		} else {
			xPoints = new int[6];
			yPoints = new int[6];			
		}

		int border = mScreenSize[0] / 8;
		int yBorder = mScreenSize[1] / 8;
		
		// With a width of 800 the border is 100 and xMax is 300, so even points fall in 100 to 399
		// and odd points in 400 to 699.
		int xMax = (mScreenSize[0] - border*2)/2;
		int yMax = (mScreenSize[1] - yBorder*2)/6;
		if (androidVersion < 11) {
			yMax = (mScreenSize[1] - yBorder*2)/20;
		}

		if (mInLandscape) {
			// Landscape widens the side borders to a quarter of the width, which keeps the bursts
			// nearer the middle.
			border = mScreenSize[0] / 4;
			xMax = (mScreenSize[0] - border*2)/2;
		}

		for (int i=0; i<xPoints.length; ++i) {
			if (androidVersion >= 11) {
				// Points are filled in reverse order, so the top row of bursts comes last in the
				// arrays.
				xPoints[xPoints.length - i - 1] = mRandy.nextInt(xMax) + border + (i%2)*xMax;
				// Each pair of points moves down one yMax band, so ten points fill five bands
				// below the top border.
				yPoints[xPoints.length - i - 1] = mRandy.nextInt(yMax) + yBorder + (i/2)*yMax;
			} else {
				xPoints[i] = mRandy.nextInt(xMax) + border + (i%2)*xMax;
				yPoints[i] = mRandy.nextInt(yMax) + yBorder + (i/2)*yMax;
			}
		}
		StarLayout anim = (StarLayout)findViewById(R.id.animation_star);

		anim.startStarAnimation(xPoints, yPoints, mScreenSize[0]/2, mScreenSize[1]);
		
		// firework sound
		mSoundManager.playSound(5);
	}

	protected void startSnowAnimation()
	{
		// Snow only falls in festive mode and while a game is running.
		if (!mFestiveMode || mAppState != 7)
			return;
		if (findViewById(R.id.animation) == null)
			return;
		
		int[] aLoc = new int[2];
		mSolitaireView.getLocationInWindow(aLoc);
		int maxHeight = 1000;
		
		if (findViewById(R.id.MainLayout) != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( metrics );
			maxHeight = metrics.heightPixels;
			FrameLayout aF = (FrameLayout)findViewById(R.id.MainLayout);
			maxHeight = aF.getMeasuredHeight();
		}

		int androidVersion = HelperAPIs.getAndroidVersion();

		// Each of the 120 flakes starts at a random spot anywhere on the screen.
		final int numFlakes = 120;
		
		int[] xStart = new int[numFlakes];
		int[] yStart = new int[numFlakes];

		for (int i=0; i<xStart.length; ++i) {
				xStart[xStart.length - i - 1] = mRandy.nextInt(mScreenSize[0]);
				yStart[xStart.length - i - 1] = mRandy.nextInt(mScreenSize[1]);
		}
		SnowLayout anim = (SnowLayout)findViewById(R.id.animation);

		anim.startSnowAnimation(xStart, yStart, mScreenSize[0]/2, mScreenSize[1]);
	}
	
	public void setActionBarCompatable() {
	}

	public void startScrollingTimer() {
		ScrollView aV = (ScrollView) findViewById(R.id.ScrollView);
		if (aV == null)
			return;
		
		// Any pending scroll tick is removed before the new one is posted, so only one tick is
		// ever queued at a time.
		if (mScrollTimerHandler != null && mUpdateTimeTask != null) {
			mScrollTimerHandler.removeCallbacks(mUpdateTimeTask);
			mScrollTimerHandler.postDelayed(mUpdateTimeTask, 100);
		}	
	}

	public void stopScrollingTimer() {
		if (mScrollTimerHandler != null && mUpdateTimeTask != null) {
			mScrollTimerHandler.removeCallbacks(mUpdateTimeTask);
		}
	}
	
	@Override
	public void switchToFestiveMode() {
		
		// The current theme and custom image paths are kept so switching festive mode off can put
		// them back.
		mRevertTo1 = mPieceSelection;
		mRevertTo2 = mBackSelection;
		mRevertTo3 = mBackgroundSelection;
		mRevert_CustomBackgroundPath = mCustomBackgroundPath;
		mRevert_Path2 = mCustomCardBackPath;

		mCustomCardBackPath = null;
		// The custom bitmaps are recycled and dropped so the festive theme replaces them and their
		// memory is freed.
		if (mCustomCardBack != null)
			mCustomCardBack.recycle();
		mCustomCardBack = null;
		mCustomBackgroundPath = null;
		if (mCustomBackground != null)
			mCustomBackground.recycle();
		mCustomBackground = null;
		
		mPieceSelection = 5;
		mBackSelection = 3;
		mBackgroundSelection = 14;

		updateSettingsScreenAfterThemeChange();	
	}

	@Override
	public void switchOffFestiveMode() {
		
		mPieceSelection = mRevertTo1;
		mBackSelection = mRevertTo2;
		mBackgroundSelection = mRevertTo3;

		// The saved paths are restored and their images reloaded; a missing file only logs the
		// error and the theme still switches back.
		mCustomBackgroundPath = mRevert_CustomBackgroundPath;			
		mCustomCardBackPath = mRevert_Path2;
		
		try {
			loadBackgroundCustomImage(mCustomBackgroundPath, false);
			loadCardBackCustomImage(mCustomCardBackPath, false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		updateSettingsScreenAfterThemeChange();
	}

}
