package uk.co.zalnovik.solitaire;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.games.c_2;
import com.google.android.gms.games.g.k;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;
import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;

public class SolitaireActivity extends AIFBase_Paid {

	private SolitaireGridView mSolitaireView;
	private int mAppState;
	private int mAppState_Previous;

	private int mScoreMode;
	private int mDealMode;
	private boolean mDraw3Cards;

	private SavedLibrary theSaveLibrary;
	
	private Bitmap mCustomCardBack;
	
	private SoundManager mSoundManager;
	
	public final int[] google_AchievementFast_Values = {110, 100, 110, 120, 120, 110, 130, 150 };
	
	public final int[] google_AchievementMoves_Values = {80+40,  60+60, 80+40,  100+20, 110, 110, 110, 110 };
	public final int[] google_AchievementVegas_Values = {0, 100, 250, 500 };
	public final int[] google_AchievementVegas_IDs = {			R.string.achievement_vegasincredit,
			R.string.achievement_vegas1, R.string.achievement_vegas2, R.string.achievement_vegas3 };
	private int mBestVegas;
	
	private boolean bestTime = false;
	private boolean bestScore = false;
	private boolean bestMoves = false;
	private boolean bestStreak = false;
	
	public int m_lastScore=0;
	public int m_lastTime=0;
	public int m_lastMoves=0;

	@Override
	protected void onDestroy() {
		// The current stage is cleaned up before the bitmaps are recycled and the base class is
		// destroyed.
		cleanUpStage(mAppState);
		
		// Free up our allocated memory
		if (mCustomBackground!=null) {
			mCustomBackground.recycle();
			mCustomBackground=null;
		}
		if (mCustomCardBack!=null) {
			mCustomCardBack.recycle();
			mCustomCardBack=null;
		}
		
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == 99) {
			mSoundManager.playSound(0);
			finish();
			return true;
		}
		return false;
	}
	protected void onPause() {
	    super.onPause();
	    stopScrollingTimer();
	    saveEverything(false,false,false,false);
	    mIsPaused = true;
    }
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 0) {
			// We're going to make it less confusing, by clearly stating whether or not it's a win or a loss.
			switch (mSolitaireView.getGameOverState()) {
			case 1:
				((TextView) dialog.findViewById(R.id.Text1)).setText("Well done!");
				break;
			case 0:
			case 5:
				((TextView) dialog.findViewById(R.id.Text1)).setText("Game Over");
				break;
			}

			final int[] aiMoveData = mSolitaireView.eng_getTableCards(5,0);
			int baseScore = mSolitaireView.getScore();
			int timeScore = getGameTime();
			int moveScore = aiMoveData[4];

			// The view's timer is set to the final game time in milliseconds so the on-screen
			// clock matches the dialog.
			mSolitaireView.mTimeIntoPuzzle = timeScore * 1000;
			mSolitaireView.updateTimerText();
			
			// The time is shown as m:ss, or h:mm:ss from one hour up. For example, 3725 s shows as
			// 1:02:05.
			final int sec = timeScore % 60;
			final int totalMin = timeScore / 60;
			final int min = totalMin % 60;
			final int hrs = totalMin / 60;
			String timeStr = "";
			if (hrs>0) {
				timeStr += hrs + ((min > 9) ? ":" : ":0") + min + ((sec > 9) ? ":" : ":0") + sec;
			} else {
				timeStr += min + ((sec > 9) ? ":" : ":0") + sec;
			}

			int finalScore = 0;
			int timeBonus = 0;
			// The time bonus is 700000 / seconds and is only paid from 30 seconds up, which also
			// avoids dividing by zero. For example, 100 s gives 7000 and 30 s gives 23333.
			if (timeScore >= 30) {
				timeBonus = (70 * 10000) / timeScore;
				finalScore = baseScore + timeBonus;
			} else {
				finalScore = baseScore;
			}
			m_lastScore = finalScore;
			m_lastTime = timeScore;
			m_lastMoves = aiMoveData[4];

			// This uses the same 0-7 level index as the stats and badge arrays.
			int badgeId = mDealMode + (mDraw3Cards ? 4 : 0);

			String dealString = "Al\u00e9atoire";
			if (mDealMode == 1) dealString = "Facile";
			else if (mDealMode == 2) dealString = "Moyen";
			else if (mDealMode == 3) dealString = "Difficile";
			String drawString = "Piochez 1 carte";
			if (mDraw3Cards) drawString = "Piochez 3 cartes";
			((TextView) dialog.findViewById(R.id.details)).setText("("+dealString+", "+drawString+")");
			((TextView) dialog.findViewById(R.id.time_2)).setText(timeStr);
			((TextView) dialog.findViewById(R.id.moves_2)).setText(String.valueOf(moveScore));
			((TextView) dialog.findViewById(R.id.winstreak_2)).setText(String.valueOf(theSaveLibrary.getWinningStreak(badgeId)));
            if (mScoreMode==1) {
    			((TextView) dialog.findViewById(R.id.basescore_2)).setText(String.valueOf(baseScore));
    			((TextView) dialog.findViewById(R.id.timebonus_2)).setText(String.valueOf(timeBonus));
    			((TextView) dialog.findViewById(R.id.totalscore_2)).setText(String.valueOf(finalScore));
    		} else if (mScoreMode==2) {
    			((TextView) dialog.findViewById(R.id.balance_2)).setText(String.valueOf(theSaveLibrary.getVegasScore()));
    		}
            
            ((TextView) dialog.findViewById(R.id.winstreak_1)).setVisibility(View.INVISIBLE);
            ((TextView) dialog.findViewById(R.id.winstreak_2)).setVisibility(View.INVISIBLE);
	    	((ImageView) dialog.findViewById(R.id.time_X)).setVisibility(View.INVISIBLE);
			((ImageView) dialog.findViewById(R.id.moves_X)).setVisibility(View.INVISIBLE);
			((ImageView) dialog.findViewById(R.id.winstreak_X)).setVisibility(View.INVISIBLE);
			// These markers may be absent from some layouts, so each is null-checked first.
			if ((ImageView) dialog.findViewById(R.id.basescore_X)!=null) ((ImageView) dialog.findViewById(R.id.basescore_X)).setVisibility(View.INVISIBLE);
			if ((ImageView) dialog.findViewById(R.id.timebonus_X)!=null) ((ImageView) dialog.findViewById(R.id.timebonus_X)).setVisibility(View.INVISIBLE);
			if ((ImageView) dialog.findViewById(R.id.totalscore_X)!=null) ((ImageView) dialog.findViewById(R.id.totalscore_X)).setVisibility(View.INVISIBLE);
			if ((ImageView) dialog.findViewById(R.id.balance_X)!=null) ((ImageView) dialog.findViewById(R.id.balance_X)).setVisibility(View.INVISIBLE);
			
			// Best markers and the win streak are shown only when the solution was never viewed;
			// otherwise they stay hidden by the steps above.
			if (mSolitaireView.m_solutionViewed==0) {
				((TextView) dialog.findViewById(R.id.winstreak_1)).setVisibility(View.VISIBLE);
				((TextView) dialog.findViewById(R.id.winstreak_2)).setVisibility(View.VISIBLE);
				if (bestTime) ((ImageView) dialog.findViewById(R.id.time_X)).setVisibility(View.VISIBLE);
				if (bestMoves) ((ImageView) dialog.findViewById(R.id.moves_X)).setVisibility(View.VISIBLE);
				if (bestStreak) ((ImageView) dialog.findViewById(R.id.winstreak_X)).setVisibility(View.VISIBLE);
		    	if ((ImageView) dialog.findViewById(R.id.totalscore_X)!=null && bestScore) ((ImageView) dialog.findViewById(R.id.totalscore_X)).setVisibility(View.VISIBLE);
			}
			
		} else if (id == 14) {
			if (mInLandscape) {
				((CheckBox) dialog.findViewById(R.id.dontaskagain)).setText(R.string.dontaskagain2);
			} else {
				((CheckBox) dialog.findViewById(R.id.dontaskagain)).setText(R.string.dontaskagain);
			}
		}
	}
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Returning false hides the menu while a game move cannot be interrupted.
		if ((mAppState == 7) && (mSolitaireView!=null) && !mSolitaireView.IsGameInterruptibleNow()) {
			return false;
		} else {
			if ((findViewById(R.id.AIF_LinearLayout)!=null) && (((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != 1)) {
			}
			return true;
		}
	}
	protected void onRestoreInstanceState(Bundle myIcicle) {
		super.onRestoreInstanceState(myIcicle);
	}
	protected void onResume() {
		
		// Back on the start screen, so clear out any dialogs left over from before
		if (mAppState == 0) {
			removeDialog(0);
			removeDialog(1);
			removeDialog(4);
			removeDialog(5);
			removeDialog(13);
			removeDialog(8);
			removeDialog(9);
			removeDialog(10);
			removeDialog(11);
			removeDialog(12);
			removeDialog(14);
			removeDialog(15);
			removeDialog(16);
		}
		
		// A game only resumes if it was paused mid-play on the game screen and it is the player's
		// turn. Clearing mIsPaused first stops a second resume.
		if (mSolitaireView!=null && mIsPaused && mAppState == 7 && !mSolitaireView.isAIMove() && !mSolitaireView.isGameOver()) {
			mIsPaused = false;
			processNextGameStage();
		}
		mIsPaused = false;
		super.onResume();
	}
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("mAppState",mAppState);
		savedInstanceState.putInt("mAppState_Previous",mAppState_Previous);
		savedInstanceState.putInt("mViewStackCurrent",mViewStackCurrent);
		savedInstanceState.putInt("mViewStackContents0",mViewStackContents[0]);
		savedInstanceState.putInt("mViewStackContents1",mViewStackContents[1]);
		savedInstanceState.putInt("mViewStackContents2",mViewStackContents[2]);
		savedInstanceState.putInt("mViewStackContents3",mViewStackContents[3]);
		savedInstanceState.putInt("mViewStackContents4",mViewStackContents[4]);
		savedInstanceState.putInt("mViewStackContents5",mViewStackContents[5]);
		savedInstanceState.putInt("mViewStackContents6",mViewStackContents[6]);
		savedInstanceState.putInt("mViewStackContents7",mViewStackContents[7]);
		savedInstanceState.putInt("mViewStackContents8",mViewStackContents[8]);
		savedInstanceState.putInt("mViewStackContents9",mViewStackContents[9]);
	};
	protected void onStart() {
		super.onStart();
		
	     // Need it here as well, that way the snow starts falling immediately,
			// but must also clear it on onStop().
			startSnowAnimation();
	
	}
	protected void onStop() {
		// Pending messages with code 900 are dropped so nothing fires after stop; the snow is
		// cleared here because onStart restarts it.
		mActivityHandler.removeMessages(900);
		
		super.onStop();
		if (findViewById(R.id.animation)!=null) ((SnowLayout)findViewById(R.id.animation)).clearSnowAnimation();
	}

	private boolean windowHasFocus;
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		windowHasFocus = hasFocus;
		// The game clock runs only while the window has focus during a live human turn.
		if (mSolitaireView!=null && mAppState == 7 && !mSolitaireView.isAIMove() && !mSolitaireView.isGameOver()) {
			if (hasFocus)
				mSolitaireView.startTimer();
			else
				mSolitaireView.stopTimer();
		}
	}
	
	private boolean mIsPaused;
	
	void outputSnapshotLogging(SavedLibrary savedLib, String preamble) {
		Log.w("CLOUD", preamble + String.valueOf(savedLib.getAttempts(0)) + "," + String.valueOf(savedLib.getAttempts(1)) + "," + String.valueOf(savedLib.getAttempts(2)) + "," + String.valueOf(savedLib.getAttempts(4)));
		savedLib.outputResetVegasData();
	}

	@Override
	public void processGoogleLogging() {
		long tempScore;
        int tempBest;
        
        if (theSaveLibrary.getVegasScore()>mBestVegas) mBestVegas = theSaveLibrary.getVegasScore();

		if (isSignedIn()) {
			
			int totalWins=0;
			int totalPoints=0;
			
			// There are eight levels. The index is deal mode plus 4 when three cards are drawn,
			// which matches badgeId in onPrepareDialog.
			for (int i=0; i<8; i++) {
				int numWins = theSaveLibrary.getWins(i);
				totalWins += numWins;
				totalPoints += theSaveLibrary.getTotalPoints(i);
				
				// Log to the old leaderboards
				if (numWins > 0) {
					c_2.m.a(getApiClient(), getString(google_LeaderboardQuickestTime_IDs_Legacy[i]),theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime * 1000);
				}
				if (numWins > 0 && theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore>0)
					c_2.m.a(getApiClient(), getString(google_LeaderboardTopScore_IDs_Legacy[i]),theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore);
				
				// Also log to the new leaderboards; the shortest accepted time depends on the level
				int minTime = 18;
				if (i >= 4) minTime = 14;
				tempBest = theSaveLibrary.mOutrightStatsPerLevel_New[i].mFastestTime;
				// On the new boards a fastest time counts only from minTime (18, or 14 for levels
				// 4-7) up to below 999999. This keeps out unset sentinels and impossibly fast
				// times. For example, 20 is sent as 20000.
				if (tempBest >= minTime && tempBest < 999999) {
					c_2.m.a(getApiClient(), getString(google_LeaderboardQuickestTime_IDs_New[i]),tempBest * 1000);
				}
				tempBest = theSaveLibrary.mOutrightStatsPerLevel_New[i].mHighestScore;
				// Top scores are sent only when they are above 0 and below 25000.
				if (tempBest>0 && tempBest < 25000) {
					c_2.m.a(getApiClient(), getString(google_LeaderboardTopScore_IDs_New[i]),tempBest);
				}
					
				// Check and give badges
					
				if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime <= google_AchievementFast_Values[i]) {
					c_2.j.a(getApiClient(), getString(google_AchievementFast2_IDs[i]));
				}
				// The slower Fast badge allows 60 seconds more than the Fast2 threshold. For level
				// 0 that is 170 against 110.
				if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime <= google_AchievementFast_Values[i]+60) {
					c_2.j.a(getApiClient(), getString(google_AchievementFast_IDs[i]));
				}
				if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFewestMoves <= google_AchievementMoves_Values[i]) {
					c_2.j.a(getApiClient(), getString(google_AchievementMoves_IDs[i]));
				}
			}
			
			c_2.m.a(getApiClient(),getString(R.string.leaderboard_totalwins), totalWins);
			c_2.m.a(getApiClient(),getString(R.string.leaderboard_totalscore), totalPoints);
			// The best Vegas balance is scaled by 1E6 in a long, so a balance of 250 is sent as
			// 250,000,000. An int would overflow once the balance passes about 2147.
			tempScore=(long) 1E6 * (long) mBestVegas;
			c_2.m.a(getApiClient(), getString(R.string.leaderboard_highestvegas), tempScore);
			
			if (totalWins > 0) c_2.j.a(getApiClient(), getString(R.string.achievement_1game));
			if (totalWins >= 10) c_2.j.a(getApiClient(), getString(R.string.achievement_10games));
			if (totalWins >= 100) c_2.j.a(getApiClient(), getString(R.string.achievement_100games));
			if (totalWins >= 1000) c_2.j.a(getApiClient(), getString(R.string.achievement_1000games));

			// The check starts from 0, so every Vegas badge the best balance reaches is granted
			// again. These grants repeat on each call.
			processGoogleLogging_Vegas(0, mBestVegas);
		}
	}

	public void processGoogleLogging_Customise() {
		if (isSignedIn()) {
			c_2.j.a(getApiClient(), getString(R.string.achievement_customimages));
		}
	}
	public void processGoogleLogging_Recommend() {
		if (isSignedIn()) {
			c_2.j.a(getApiClient(), getString(R.string.achievement_recommend));
		}
	}
	public void processGoogleLogging_Vegas(int vegasBefore, int vegasAfter) {
		if (isSignedIn()) {
			for (int i=0; i<google_AchievementVegas_Values.length; i++) {
				// A Vegas badge is granted only when the balance crosses its threshold on the way
				// up, from below it to at or above it.
				if (vegasBefore < google_AchievementVegas_Values[i] && vegasAfter >= google_AchievementVegas_Values[i]) {
					c_2.j.a(getApiClient(), getString(google_AchievementVegas_IDs[i]));
				}
			}
		}
	}

	protected void processNextGameStage() {
		if (mSolitaireView==null) return;
		if (mSolitaireView.isBoardInactive()) return;
		
		if (mAppState == 7 && mActionBarActive) {
			ActionBarAPIWrapper.invalidateOptionsMenu(mActivityContext);
			if (mActionBarAlwaysShown) ActionBarAPIWrapper.showActionBar(mActivityContext, false);
		}
		
		if (!mSolitaireView.isGameOver()) {
			// A demo game does not carry on while the activity is stopped
			if (mIsStopped && mSolitaireView.isDemo()) return;
			
			if (mSolitaireView.m_inSolutionMode && mSolitaireView.m_solutionAuto) {
				mSolitaireView.playSolutionMove(false);
			}
			if (mSolitaireView.isAIMove() || mSolitaireView.isAutoComplete()) {
				mSolitaireView.findAIMove(false, false);
			}
		} else if (!mSolitaireView.isDemo()) {
			showDialog(0);
		}
	}

	protected void processPossiblePopups(boolean flag) {
		if (mSolitaireView==null) return;
		if (!mSolitaireView.isSinglePlayerGame()) return;
		
		int moveCount = mSolitaireView.eng_getTableCards(5,0)[4];
		// Rating is only asked for after a finished game with no solution viewed and more than 10
		// moves.
		if (mSolitaireView.isGameOver() && mSolitaireView.m_solutionViewed==0 && moveCount > 10) {
			testShowRatingDialog();
		}
	}
	
	private int mViewStackCurrent;
	private int[] mViewStackContents;
	public boolean mActionBarActive;
	public boolean mActionBarAlwaysShown;
    
	public k.b_2 overallOpenResult;
    
    com.google.android.gms.games.g.a_2 processSnapshotOpenResult(k.b_2 result, int retryCount) {
    	
    	// This is needed for handling any recursive handling via resolving conflicts
    	retryCount++; 
    	overallOpenResult = result;

    	int status = result.getStatus().Ea();
    	// Status 0 means the open succeeded and 4004 means a conflict; any other status falls
    	// through and returns null. 4002 also hands back the primary snapshot, so the caller has
    	// to cope with it.
    	if (status == 0) {
    		return result.xa();
		} else if (status==4002) {
	        // Just return the result as-is and dispatchRequest will eventually see it.
			return result.xa();
	    } else if (status == 4004) {
	        // We've returned 2 snapshots, which we'll supply for a 2-way merge.
	        com.google.android.gms.games.g.a_2 conflictSnap1 = result.xa();
	        com.google.android.gms.games.g.a_2 conflictSnap2 = result.ya();
	        
	        DebugShowSnapshotContents(conflictSnap1, "CONFLICT 1: ");
	        DebugShowSnapshotContents(conflictSnap2, "CONFLICT 2: ");
	        
	        if (conflictSnap1 != null && conflictSnap2 != null) {
	    		byte[] snapshot_bytes = null;
	    		try {
					snapshot_bytes = conflictSnap1.ua().va();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("CLOUD", "processSnapshotOpenResult: Conflict: snapshot_bytes can't be read");
					// One unreadable side stops the merge outright, since no half-merged data is
					// written back.
					return null;
				}

		        byte[] snapshot_bytes_1 = null;
	    		try {
					snapshot_bytes_1 = conflictSnap2.ua().va();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("CLOUD", "processSnapshotOpenResult: Conflict: Snapshot_bytes can't be read");
					return null;
				}
                
                int prefer = 0;
                // prefer is 1 when the first snapshot's value from ta().L() is at least the
                // second's, so a tie goes to the first. The same comparison below picks which
                // snapshot to submit, so the two must stay in step.
                if (conflictSnap1.ta().L() >= conflictSnap2.ta().L()) {
	               prefer = 1;
	            }

                // time to decode both
                byte[] finalBytes = mergeLibraryBytes(snapshot_bytes_1, snapshot_bytes, prefer);
                
                // Both snapshots get the same merged bytes, so whichever one is submitted carries
                // the full merge.
                conflictSnap1.ua().writeBytes((byte[]) finalBytes);
				conflictSnap2.ua().writeBytes((byte[]) finalBytes);
				
				// Pick which of the two snapshots to submit
				com.google.android.gms.games.g.a_2 submitSnap;
				if (conflictSnap1.ta().L() >= conflictSnap2.ta().L()) {
					submitSnap = conflictSnap1;
				} else {
					submitSnap = conflictSnap2;
				}
				
				DebugShowSnapshotContents(submitSnap, "SUBMITTING: ");
				
				// This blocks on a resolve call using the conflict id from the latest open result.
				// That result is fed back through this method because the resolve can report a new
				// conflict.
				k.b_2 cx = (k.b_2) c_2.v.a(getApiClient(), overallOpenResult.Aa(), submitSnap).a();
	        
				if (retryCount < 5) {
	            	return processSnapshotOpenResult(cx, retryCount);
	            } else {
	            	Log.e("CLOUD", "***Could not resolve snapshot conflicts");
	            }
	        } else {
	        	Log.e("CLOUD", "processSnapshotOpenResult: Conflict: cant obtain snapshots");
	            return null;
	        }
        }
    	// Fail, return null.
    	return null;
    }
  
}
