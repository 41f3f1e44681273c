package uk.co.zalnovik.solitaire;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;
import uk.co.zalnovik.fireballUI.HelperAPIs;

public class SolitaireActivity extends AIFBase_Paid {

	private SolitaireGridView mSolitaireView;

	public class Dictionary {
		
		Dictionary(int aInstallID) {
			mInstallID = aInstallID;
			// Every level slot is filled here, so readers can index any of the 8 levels without a
			// null check.
			for (int i1 = 0; i1 < 8; ++i1) {
				mTallyStatsPerLevel[i1] = new TallyStatsForLevel();
			}
		}

		public TallyStatsForLevel mTallyStatsPerLevel[] = new TallyStatsForLevel[8];
		public int mInstallID;
		public int mVegasScore = 0;
		
		public int mNeedToResetAll = 0;
		public int mNeedToResetVegas = 0;
	}

	private SavedLibrary theSaveLibrary;
	
	private SavedLibrary serverLibrary;
	private SavedLibrary tempLibrary;
	
	private boolean mShowScore;
	private int mDealMode;
	private int mDealNumberLevel1;
	private int mDealNumberLevel2;
	private int mDealNumberLevel3;
	private boolean mDraw3Cards;
	private int mDealSelection = 0;
	private boolean mDrawSelection = false;
	private int mScoreMode;
	private int mScoreSelection = 0;
	private int mRunCount;
	private int mInstallID;
	public int previousVegasScore = -1;
	
	private boolean mShowNewUIPopup;
	
	private Dialog mCurrentDialog;
	private int mDialogScrollTo;

	private Bitmap mCustomCardBack;

	private boolean mLastIntroSoundChoice;
	
	private boolean mDontShowIntroNewGame;
	private boolean mDontShowDeckDialog;

	private int mMoveToAfterDismissLayout;
	private SoundManager mSoundManager;
	private boolean windowHasFocus;
	private boolean mSnapshotSaveOrLoadInProgress;
	private int mAppState;
	private int mAppState_Previous;
	private boolean mRecommendDone;

	@Override
	public boolean handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.what) {
		case 0:
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
			// Demo games never save, and never touch settings or the Vegas logging baseline.
			if (!mSolitaireView.isDemo()) {
				saveMatch();
				saveSettings();
				int currentVegasScore = mSolitaireView.getCurrentVegasScore();
				// The previous score starts at -1 until the first real move sets it, so the first
				// logging call gets no earlier score.
				processGoogleLogging_Vegas(previousVegasScore, currentVegasScore);
				previousVegasScore = currentVegasScore;
			}
			mSolitaireView.unlockBoard();
			// When an auto-solution finishes, auto-play is switched off and the nav button icon is
			// restored. The game stage does not advance.
			if (mSolitaireView.isSolutionOver()) {
				mSolitaireView.m_solutionAuto = false;
				((ImageButton) findViewById(R.id.ButtonNav3)).setImageResource(R.drawable.src_nav4);
				return true;
			}
			if (mSolitaireView.isGameOver()) {
				return true;
			}
			processNextGameStage();
			return true;
		case 2:
			if (mSolitaireView.lastMoveWasAHint()) {
				mSolitaireView.resetAfterHint();
			}
			return true;
		case 101:
			if (!mSolitaireView.isDemo()) {
				processStatsAtEndOfGame(false, true);
				startFlurryAnimation();
				// The delay before the end-of-game dialog is 4000 ms on Android 11 and above and
				// 1800 ms below it, covering the celebration animation.
				long delay = HelperAPIs.getAndroidVersion() >= 11 ? 4000L : 1800L;
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(994), delay);
				return true;
			}
			// the demo just keeps dealing new games
			Random random = new Random();
			// Demo deal numbers fall in 1000 to 1049, one of 50 fixed deals.
			mSolitaireView.setUpNewMatch(-1, 3, 3, 3, false, 0, false, random.nextInt(50) + 1000);
			mSolitaireView.refreshBoardState(false);
			processNextGameStage();
			return true;
		case 103:
			if (mSolitaireView != null && !mSolitaireView.isDemo()) {
				mSoundManager.playSound(4);
			}
			return true;
		case 105:
			if (mSolitaireView != null) {
				mSolitaireView.playAIMove(false);
			}
			return true;
		case 106:
			if (mSolitaireView != null && !mSolitaireView.isDemo()) {
				// pick one of three sounds at random
				int choice = mRandy.nextInt(3);
				if (choice == 0) {
					mSoundManager.playSound(1);
				} else if (choice == 1) {
					mSoundManager.playSound(2);
				} else {
					mSoundManager.playSound(3);
				}
			}
			return true;
		case 109:
			if (mSolitaireView != null) {
				showDialog(8);
			}
			return true;
		case 900:
			return true;
		case 997:
			if (mCurrentDialog != null) {
				ScrollView scrollView = (ScrollView) mCurrentDialog.findViewById(R.id.ScrollView);
				if (scrollView != null) {
					scrollView.scrollTo(0, mDialogScrollTo);
				}
			}
			return true;
		// Runs when the layout animation ends. At most one of the intro, new-UI or deck dialogs is
		// queued, in that order of priority, and only on the move into state 7 from state 0 or 1.
		case 10998:
			if (findViewById(R.id.AIF_LinearLayout) != null) {
				((AIF_LinearLayout) findViewById(R.id.AIF_LinearLayout)).animationEndMessageReceived();
			}
			if (mAppState == 7 && (mAppState_Previous == 1 || mAppState_Previous == 0)) {
				// A run count of -1 together with the flag not yet set means the intro dialog has
				// not been shown. Message 991 sets the flag, so it is shown once.
				if (!mDontShowIntroNewGame && mRunCount == -1 && windowHasFocus) {
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(991), 200L);
				} else if (mShowNewUIPopup) {
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(990), 200L);
				} else if (!mDontShowDeckDialog && windowHasFocus && !mSolitaireView.isGameOver()) {
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(992), 200L);
				}
			}
			// The board is unlocked and refreshed before the game stage advances, so queued AI or
			// auto moves can act on it.
			if (mAppState == 7 || mAppState == 0) {
				mSolitaireView.unlockBoard();
				mSolitaireView.refreshBoardState(false);
				processNextGameStage();
			}
			// The timer and snow only start while the window has focus.
			if (mAppState == 7 && windowHasFocus) {
				mSolitaireView.startTimer();
				startSnowAnimation();
			}
			if (mAppState == 4 && !showXMasModeDialog(false)) {
				startScrollingTimer();
			}
			if (mRecommendDone) {
				processGoogleLogging_Recommend();
			}
			if (mCustomCardBack != null || mCustomBackground != null) {
				processGoogleLogging_Customise();
			}
			return true;
		case 10999:
			changeCurrentStage_Final(mMoveToAfterDismissLayout, false);
			return true;
		case 990:
			showDialog(18);
			return true;
		case 991:
			mDontShowIntroNewGame = true;
			showDialog(5);
			return true;
		case 992:
			showDialog(14);
			return true;
		case 993:
			showDialog(12);
			return true;
		case 994:
			showGoogleLoggingToast();
			showDialog(0);
			return true;
		default:
			return true;
		}
	}

	/**
	 * Only deal modes 1 to 3 keep a deal counter. Mode 0 leaves all counters unchanged. For
	 * example, 999 becomes 0.
	 */
	public void incrementDeal() {
		// each level's deal number wraps round after 1000 deals
		if (mDealMode == 1) {
			mDealNumberLevel1++;
			if (mDealNumberLevel1 >= 1000) {
				mDealNumberLevel1 = 0;
			}
		} else if (mDealMode == 2) {
			mDealNumberLevel2++;
			if (mDealNumberLevel2 >= 1000) {
				mDealNumberLevel2 = 0;
			}
		} else if (mDealMode == 3) {
			mDealNumberLevel3++;
			if (mDealNumberLevel3 >= 1000) {
				mDealNumberLevel3 = 0;
			}
		}
	}

	/**
	 * Screen size class 1 is always small. Class 2 or below is small when the dimension checked
	 * for the current orientation is under 400, and larger classes are never small.
	 */
	boolean isConsideredSmallForLayout() {
		if (mConfigScreenSize == 1) {
			return true;
		}
		if (mConfigScreenSize <= 2) {
			if (mInLandscape && mScreenSize[1] < 400) {
				return true;
			}
			if (!mInLandscape && mScreenSize[0] < 400) {
				return true;
			}
		}
		return false;
	}

	protected boolean isTooSmallForBannerAds() {
		return mConfigScreenSize == 1;
	}

	@Override
	public void leaveIntroScreen(boolean aFlag) {
		// Only acts from the intro state, and records the intro sound checkbox as the sound
		// effects choice. Both paths enter state 7, whether or not a saved game exists.
		if (mAppState == 0) {
			mSoundManager.mSfxOn = ((CheckBox) findViewById(R.id.Intro_CheckBox)).isChecked();
			mLastIntroSoundChoice = mSoundManager.mSfxOn;
			int runCountSlot = mRunCount % 5;
			try {
				openFileInput("solitaire-savegame.save");
				changeCurrentStage_Request(7, false);
			} catch (FileNotFoundException e) {
				changeCurrentStage_Request(7, false);
			}
		}
	}
	
	/**
	 * Reads a stored library whose first byte is the format version, and every value after it is a
	 * 4-byte int decoded by byteArrayToInt. For example, a version 1 store is 1 + 8 levels × 11
	 * ints × 4 + 4 = 357 bytes. Versions 2 to 4 change the layout, not only append to it, so the
	 * fields must be read in exactly the order they were written.
	 */
	public void loadGameFromByteStream(ByteArrayInputStream bais, SavedLibrary library) {
		if (bais != null && library != null) {
			try {
				byte[] byteBuffer = new byte[4];
				byte[] byteBuffer1 = new byte[1];
				bais.read(byteBuffer1);
				if (byteBuffer1[0] > 4) {
					// newer store formats are left unread
				} else if (byteBuffer1[0] == 1) {
					for (int i1 = 0; i1 < 8; ++i1) {
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[i1].mAttempts = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[i1].mWins = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[i1].mTotalPoints = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[i1].mTotalScoredGames = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[i1].mTotalTime = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[i1].mTotalMoves = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[i1].mHighestScore = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[i1].mFastestTime = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[i1].mFewestMoves = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[i1].mWinningStreak = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[i1].mLongestStreak = byteArrayToInt(byteBuffer);
					}
					bais.read(byteBuffer);
					library.getOurDictionary().mVegasScore = byteArrayToInt(byteBuffer);
				} else if (byteBuffer1[0] >= 2) {
				
					// From version 2 on, our own dictionary is found by matching install ID. It
					// stays null if no stored dictionary carries mInstallID.
					library.ourDictionary = null;
					
					for (int i1 = 0; i1 < 8; ++i1) {
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[i1].mHighestScore = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[i1].mFastestTime = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[i1].mFewestMoves = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[i1].mLongestStreak = byteArrayToInt(byteBuffer);					
					}
					
					if (byteBuffer1[0] >= 3) {
						for (int i1 = 0; i1 < 8; ++i1) {
							bais.read(byteBuffer);
							library.mOutrightStatsPerLevel_New[i1].mHighestScore = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.mOutrightStatsPerLevel_New[i1].mFastestTime = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.mOutrightStatsPerLevel_New[i1].mFewestMoves = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.mOutrightStatsPerLevel_New[i1].mLongestStreak = byteArrayToInt(byteBuffer);					
						}
					}
					
					// Each dictionary entry that follows is 4 (install ID) + 8 (two reset flags) +
					// 8 levels × 7 ints × 4 + 4 (Vegas) = 240 bytes.
					bais.read(byteBuffer);
					library.totalDictionaries = byteArrayToInt(byteBuffer);
					// Extra entries past the array length are not read. Any bytes after them, such
					// as the version 4 removed list, would then be read out of step.
					if (library.totalDictionaries > library.allSavedDictionaries.length) {
						// too many!
						// can only handle what we have arrays for
						library.totalDictionaries = library.allSavedDictionaries.length;
					}
					
					for (int i1 = 0; i1 < library.totalDictionaries; ++i1) {
						bais.read(byteBuffer);
						int installID = byteArrayToInt(byteBuffer);
						library.allSavedDictionaries[i1] = new Dictionary(installID);
						
						bais.read(byteBuffer);
						library.allSavedDictionaries[i1].mNeedToResetAll = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.allSavedDictionaries[i1].mNeedToResetVegas = byteArrayToInt(byteBuffer);

						for (int i2 = 0; i2 < 8; ++i2) {
							bais.read(byteBuffer);
							library.allSavedDictionaries[i1].mTallyStatsPerLevel[i2].mAttempts = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i1].mTallyStatsPerLevel[i2].mWins = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i1].mTallyStatsPerLevel[i2].mTotalPoints = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i1].mTallyStatsPerLevel[i2].mTotalScoredGames = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i1].mTallyStatsPerLevel[i2].mTotalTime = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i1].mTallyStatsPerLevel[i2].mTotalMoves = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i1].mTallyStatsPerLevel[i2].mWinningStreak = byteArrayToInt(byteBuffer);
						}
						bais.read(byteBuffer);
						library.allSavedDictionaries[i1].mVegasScore = byteArrayToInt(byteBuffer);
						
						if (library.allSavedDictionaries[i1].mInstallID == mInstallID) {
							library.ourDictionary = library.allSavedDictionaries[i1];
						}
					}
					
					// Version 4 appends nextRemoved and exactly 200 removed-list ints, which must
					// match the size of removedList.
					if (byteBuffer1[0] >= 4) {
						bais.read(byteBuffer);
						library.nextRemoved = byteArrayToInt(byteBuffer);
						for (int i1 = 0; i1 < 200; ++i1) {
							bais.read(byteBuffer);
							library.removedList[i1] = byteArrayToInt(byteBuffer);
						}
					}
				}
				
				bais.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				library.initialise(mInstallID);
			}
		}
	}	
	
	@Override
	public void loadFromCloud() {
		// A cloud load is skipped while another snapshot save or load is running, and when the
		// user is not signed in.
		if (isSignedIn() && !mSnapshotSaveOrLoadInProgress) {
			savedGamesUpdate(makeSnapshotName(0), false, false, false);
		}
	}

	/**
	 * Both inputs are parsed into the scratch libraries, and the conflict is resolved between
	 * them. The serialized server library is what gets returned.
	 */
	public byte[] mergeLibraryBytes(byte[] localLibraryBytes, byte[] serverLibraryBytes, int testing) {
		Log.w("CLOUD", "mergeLibraryBytes");
		
		loadGameFromByteStream(new ByteArrayInputStream(localLibraryBytes), tempLibrary);
		loadGameFromByteStream(new ByteArrayInputStream(serverLibraryBytes), serverLibrary);
		
		resolveLibraryConflict(true, tempLibrary, testing, false);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		// write server library so that we don't have to notify it separately
		tempLibrary = serverLibrary;
		serverLibrary = new SavedLibrary();
		
		saveGameToByteStream(stream, tempLibrary);
		byte[] byteArray = stream.toByteArray();
		
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return byteArray;
	}	

	/**
	 * aDealType 1 applies the Options choices, 2 and 3 redeal with the current rules, and 3 also
	 * switches to deal mode 0 and score mode 1. Any other value returns without dealing or
	 * advancing the game stage.
	 */
	void newDeal(int aDealType, boolean aResetVegas) {
		if (aDealType == 1) {
			// rules changed: take the choices from the Options screen
			processStatsAtEndOfGame(false, false);
			mScoreMode = mScoreSelection;
			boolean forceLocalVegas = false;
			// Score mode 2 always uses deal mode 0 and ignores the deal selection.
			if (mScoreMode == 2) {
				mDealMode = 0;
				mDraw3Cards = mDrawSelection;
				if (aResetVegas) {
					theSaveLibrary.resetVegasScore();
					forceLocalVegas = true;
				}
			} else {
				mDealMode = mDealSelection;
				mDraw3Cards = mDrawSelection;
			}
			// Settings are saved before the deal counter is used for the new match. A reset Vegas
			// score is forced into the local save.
			saveEverything(true, true, false, forceLocalVegas);
			mShowScore = mScoreSelection != 0;
			mSolitaireView.m_scoreShown = mShowScore;
			incrementDeal();
			// Vegas scoring passes 2 for draw-3 and 0 for draw-1, and every other score mode
			// passes -1. The running Vegas score carries over from the library.
			mSolitaireView.setUpNewMatch(0, mDealMode, mDraw3Cards ? 3 : 1,
					mScoreMode == 2 ? (mDraw3Cards ? 2 : 0) : -1, mScoreMode == 2, theSaveLibrary.getVegasScore(), true,
					getDealNumber());
			mSolitaireView.resetTimer();
			mSolitaireView.refreshBoardState(false);
			trackerSend("Game Event", "New Game (rules changed)", " ", 0);
		} else if (aDealType == 2 || aDealType == 3) {
			processPossiblePopups(false);
			incrementDeal();
			boolean forceLocalVegas = false;
			if (aResetVegas) {
				theSaveLibrary.resetVegasScore();
				forceLocalVegas = true;
			}
			saveEverything(true, true, false, forceLocalVegas);
			// This is applied after saveEverything, so the saved settings still hold the modes in
			// use before this deal.
			if (aDealType == 3) {
				mDealMode = 0;
				mScoreMode = 1;
			}
			mSolitaireView.setUpNewMatch(0, mDealMode, mDraw3Cards ? 3 : 1,
					mScoreMode == 2 ? (mDraw3Cards ? 2 : 0) : -1, mScoreMode == 2, theSaveLibrary.getVegasScore(), true,
					getDealNumber());
			mSolitaireView.resetTimer();
			mSolitaireView.refreshBoardState(false);
		} else {
			return;
		}
		processNextGameStage();
	}
}
