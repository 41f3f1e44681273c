package uk.co.zalnovik.solitaire;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buongiorno.wrapper.StartActivity;
import com.google.android.gms.games.c_2;
import com.tornelor.fast.utils.StaticHelper;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;

/**
 * Activity for the solitaire game; onCreateDialog builds every numbered dialog it shows, and the
 * base class gets the first chance at each ID.
 */
public class SolitaireActivity extends AIFBase_Paid 
{
	private int mBestVegas;
	private int mDealMode;
	private boolean mDontShowDeckDialog;
	private boolean mDraw3Cards;
	private int mRatingMessageCounter;
	private int mScoreMode;
	private boolean mShowNewUIPopup;
	private SoundManager mSoundManager;	
	private int mVersionDialogDoneUpTo;
	private int mDealSelection = 0;
	private boolean mDrawSelection = false;
	private int mScoreSelection = 0;
	private int mLeaderboardSelection_Time = 0;
	private SavedLibrary theSaveLibrary;
	private SolitaireGridView mSolitaireView;
	private Typeface mChessFont;
	private int mNewDealModeTemp;
	private int mAppState;

	// Builds and styles each dialog's views first, then wires up its buttons.
	@Override
	protected Dialog onCreateDialog(final int dialogID) 
	{
		// The base class handles its own dialog IDs first, so an ID it recognises never reaches
		// the switches below.
		Dialog dialog = onCreateDialog_Base(dialogID);
		if(dialog != null)
			return dialog;
		
		// First pass: choose the layout, cancel behaviour and fonts for each ID. Click listeners
		// are attached in the second switch, after the shared background and cancel handling.
		switch (dialogID)
		{
		case 1:
		{
			dialog = new Dialog(this,R.style.PlaqueTheme);				
			dialog.setContentView(R.layout.dialog_prompt);
			dialog.setCancelable(false);					
			
			TextView mDetails = (TextView) dialog.findViewById(R.id.Text);
			mDetails.setTypeface(mChessFont, Typeface.BOLD);
			
			Button mSure = (Button) dialog.findViewById(R.id.ContinueButton);
			mSure.setTypeface(mChessFont, Typeface.BOLD);
		}
		break;
	        
		case 8:
		case 9:
		case 13:
		case 19:
		{
			dialog = new Dialog(this,R.style.PlaqueTheme);				
			dialog.setContentView(R.layout.dialog_yesno);
			dialog.setCancelable(true);
			dialog.setOnKeyListener(new Dialog.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface arg0, int arg1,
						KeyEvent arg2) 
				{					
					// Consumes only the first SEARCH key event so it cannot act on this dialog;
					// every other key, including BACK, passes on as usual.
					if((arg1 == android.view.KeyEvent.KEYCODE_SEARCH) && (arg2.getRepeatCount() == 0))
						return true;
					return false;
				}
			});

			TextView mDetails = (TextView) dialog.findViewById(R.id.Text);
			mDetails.setTypeface(mChessFont, Typeface.BOLD);
			
			Button mSure = (Button) dialog.findViewById(R.id.YesButton);
			Button mNotSure = (Button) dialog.findViewById(R.id.NoButton);
			mSure.setTypeface(mChessFont, Typeface.BOLD);
			mNotSure.setTypeface(mChessFont, Typeface.BOLD);
		}
			break;
			
		case 3:
		{
			dialog = new Dialog(this,R.style.PlaqueTheme);				
			dialog.setContentView(R.layout.dialog_rating);
			dialog.setCancelable(true);
			TextView mDetails_rateme = (TextView) dialog.findViewById(R.id.Text);
			mDetails_rateme.setTypeface(mChessFont, Typeface.BOLD);
			Button mtyoubutton = (Button) dialog.findViewById(R.id.YesButton);
			mtyoubutton.setTypeface(mChessFont, Typeface.BOLD);
			
			Button mNotSure_rateme = (Button) dialog.findViewById(R.id.NoButton);
			mNotSure_rateme.setTypeface(mChessFont, Typeface.BOLD);
		}
			break;
			
			case 0:
			{
				dialog = new Dialog(this,R.style.PlaqueTheme);
				
				int mResourceID = 0;
																
				// The compact layouts are used when Play Games is unavailable or a solution was
				// viewed. They seem to leave out the leaderboard buttons, which is why those
				// lookups below are null-checked.
				if(!isGooglePlusCompatible() || mSolitaireView.m_solutionViewed != 0)
				{
					// mScoreMode picks the variant: 1 gives the scored layout, 0 the plain one,
					// and any other value (2) the Vegas one with a balance and its own continue
					// button.
					if(mScoreMode == 1)
						mResourceID = R.layout.dialog_gameover_score_2pt1;
					else if(mScoreMode == 0)
						mResourceID = R.layout.dialog_gameover_2pt1;
					else
						mResourceID = R.layout.dialog_gameover_vegas_2pt1;
				}
				else					
				{
					if(mInLandscape)
					{
						if(mScoreMode == 1)
							mResourceID = R.layout.dialog_gameover_score_land;
						else if(mScoreMode == 0)
							mResourceID = R.layout.dialog_gameover_land;
						else
							mResourceID = R.layout.dialog_gameover_vegas_land;
					}
					else
					{
						if(mScoreMode == 1)
							mResourceID = R.layout.dialog_gameover_score;
						else if(mScoreMode == 0)
							mResourceID = R.layout.dialog_gameover;
						else
							mResourceID = R.layout.dialog_gameover_vegas;				
					}						
				}
				
				dialog.setContentView(mResourceID);
				dialog.setCancelable(false);
				dialog.setOnKeyListener(new Dialog.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface arg0, int arg1,
							KeyEvent arg2) 
					{					
						if((arg1 == android.view.KeyEvent.KEYCODE_SEARCH) && (arg2.getRepeatCount() == 0))
							return true;
						return false;
					}
				});

				// Dialogs 0, 4 and 5 choose the festive background by orientation here, so the
				// shared festive block after the switch skips them.
				if(mFestiveMode && dialog.findViewById(R.id.BackgroundView) != null)
				{
					if(mInLandscape)
						((LinearLayout)dialog.findViewById(R.id.BackgroundView)).setBackgroundResource(R.drawable.dialog_bg_xmas);
					else
						((LinearLayout)dialog.findViewById(R.id.BackgroundView)).setBackgroundResource(R.drawable.dialog_tall_xmas);
				}
				
				TextView mDetails1 = (TextView) dialog.findViewById(R.id.Text1);
				mDetails1.setTypeface(mChessFont, Typeface.BOLD);

				TextView mDetails5 = (TextView) dialog.findViewById(R.id.details);
				mDetails5.setTypeface(mChessFont, Typeface.BOLD);

				TextView mDetails6_1 = (TextView) dialog.findViewById(R.id.moves_1);
				mDetails6_1.setTypeface(mChessFont, Typeface.BOLD);
				TextView mDetails6_2 = (TextView) dialog.findViewById(R.id.moves_2);
				mDetails6_2.setTypeface(mChessFont, Typeface.BOLD);

				TextView mDetails7_1 = (TextView) dialog.findViewById(R.id.winstreak_1);
				mDetails7_1.setTypeface(mChessFont, Typeface.BOLD);
				TextView mDetails7_2 = (TextView) dialog.findViewById(R.id.winstreak_2);
				mDetails7_2.setTypeface(mChessFont, Typeface.BOLD);

				TextView mDetails8_1 = (TextView) dialog.findViewById(R.id.time_1);
				mDetails8_1.setTypeface(mChessFont, Typeface.BOLD);
				TextView mDetails8_2 = (TextView) dialog.findViewById(R.id.time_2);
				mDetails8_2.setTypeface(mChessFont, Typeface.BOLD);

				// These views exist only in the scored layouts, so a lookup outside mScoreMode 1
				// would return null and the setTypeface call would throw.
				if(mScoreMode == 1)
				{

					TextView mDetails9_1 = (TextView) dialog.findViewById(R.id.basescore_1);
					mDetails9_1.setTypeface(mChessFont, Typeface.BOLD);
					TextView mDetails9_2 = (TextView) dialog.findViewById(R.id.basescore_2);
					mDetails9_2.setTypeface(mChessFont, Typeface.BOLD);

					TextView mDetails10_1 = (TextView) dialog.findViewById(R.id.totalscore_1);
					mDetails10_1.setTypeface(mChessFont, Typeface.BOLD);					
					TextView mDetails10_2 = (TextView) dialog.findViewById(R.id.totalscore_2);
					mDetails10_2.setTypeface(mChessFont, Typeface.BOLD);

					TextView mDetails11_1 = (TextView) dialog.findViewById(R.id.timebonus_1);
					mDetails11_1.setTypeface(mChessFont, Typeface.BOLD);					
					TextView mDetails11_2 = (TextView) dialog.findViewById(R.id.timebonus_2);
					mDetails11_2.setTypeface(mChessFont, Typeface.BOLD);
				}
				else if(mScoreMode == 2)
				{
					TextView mDetails13_1 = (TextView) dialog.findViewById(R.id.balance_1);
					mDetails13_1.setTypeface(mChessFont, Typeface.BOLD);
					TextView mDetails13_2 = (TextView) dialog.findViewById(R.id.balance_2);
					mDetails13_2.setTypeface(mChessFont, Typeface.BOLD);

					Button mContinue = (Button) dialog.findViewById(R.id.Continue_Off);
					mContinue.setTypeface(mChessFont, Typeface.BOLD);

					// The same-deck box always starts unticked, so a Vegas reset never happens
					// unless the player asks for one on this dialog.
					CheckBox mCheckBox = (CheckBox) dialog.findViewById(R.id.CheckBox);
					mCheckBox.setTypeface(mChessFont, Typeface.BOLD);
					mCheckBox.setChecked(false);
				}				

				Button mLeaderboardButton1 = (Button) dialog.findViewById(R.id.LeaderboardTime);
				if(mLeaderboardButton1 != null)
					mLeaderboardButton1.setTypeface(mChessFont, Typeface.BOLD);

				Button mLeaderboardButton2 = (Button) dialog.findViewById(R.id.LeaderboardScore);
				if(mLeaderboardButton2 != null)					
					mLeaderboardButton2.setTypeface(mChessFont, Typeface.BOLD);

				Button mLeaderboardButton3 = (Button) dialog.findViewById(R.id.LeaderboardVegas);
				if(mLeaderboardButton3 != null)
					mLeaderboardButton3.setTypeface(mChessFont, Typeface.BOLD);

				Button mContinue = (Button) dialog.findViewById(R.id.Continue);
				mContinue.setTypeface(mChessFont, Typeface.BOLD);		
			}
			
			break;
		case 4:
			{
				dialog = new Dialog(SolitaireActivity.this,R.style.PlaqueTheme);

				if(mInLandscape)
					dialog.setContentView(R.layout.dialog_game_land);
				else
					dialog.setContentView(R.layout.dialog_game);
				
				if(mFestiveMode && dialog.findViewById(R.id.BackgroundView) != null)
				{
					if(mInLandscape)
						((LinearLayout)dialog.findViewById(R.id.BackgroundView)).setBackgroundResource(R.drawable.dialog_bg_xmas);
					else
						((LinearLayout)dialog.findViewById(R.id.BackgroundView)).setBackgroundResource(R.drawable.dialog_tall_xmas);
				}
				
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				// This cancel listener is replaced by the common one set after the switch; both
				// remove the dialog, so the behaviour is the same.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0) 
					{
						removeDialog(dialogID);
					}
				});
				
				TextView mReplayBtn = (TextView) dialog.findViewById(R.id.Replay_Text);
				mReplayBtn.setTypeface(mChessFont, Typeface.BOLD);
				
				Button mViewSolutionBtn = (Button) dialog.findViewById(R.id.Solution);
				// The Solution button is absent from some layouts; its label is styled only when
				// the button exists.
				if(mViewSolutionBtn != null)
				{
					mReplayBtn = (TextView) dialog.findViewById(R.id.Solution_Text);
					mReplayBtn.setTypeface(mChessFont, Typeface.BOLD);
				}	                
				
				mReplayBtn = (TextView) dialog.findViewById(R.id.Preferences_Text);
				mReplayBtn.setTypeface(mChessFont, Typeface.BOLD);
				
				mReplayBtn = (TextView) dialog.findViewById(R.id.Progress_Text);
				mReplayBtn.setTypeface(mChessFont, Typeface.BOLD);
				
				mReplayBtn = (TextView) dialog.findViewById(R.id.Howtoplay_Text);
				mReplayBtn.setTypeface(mChessFont, Typeface.BOLD);
				
				mReplayBtn = (TextView) dialog.findViewById(R.id.Moregames_Text);
				mReplayBtn.setTypeface(mChessFont, Typeface.BOLD);
				
				mReplayBtn = (TextView) dialog.findViewById(R.id.Saveandquit_Text);
				mReplayBtn.setTypeface(mChessFont, Typeface.BOLD);
				
				// With Play Games the menu entry opens the progress hub (dialog 17), otherwise it
				// goes straight to stats. The label follows the same rule as the click handler.
				if(isGooglePlusCompatible())
				{
					mReplayBtn = (TextView) dialog.findViewById(R.id.Progress_Text);
					mReplayBtn.setText(R.string.progress);
				}
				else
				{
					mReplayBtn = (TextView) dialog.findViewById(R.id.Progress_Text);
					mReplayBtn.setText(R.string.stats);
				}
				
				// Solutions exist only for non-random deals, so the option is dimmed otherwise
				if(mSolitaireView.m_dealType != 0)
				{
					mReplayBtn = (TextView) dialog.findViewById(R.id.Solution_Text);
					// Full alpha (0xFF) when a solution is available. The 0x66 alpha below dims
					// the label to about 40% opacity but leaves it clickable, and a click then
					// shows dialog 11.
					mReplayBtn.setTextColor(0xFF481000);
				}
				else
				{
					mReplayBtn = (TextView) dialog.findViewById(R.id.Solution_Text);
					mReplayBtn.setTextColor(0x66481000);
				}
	
			}
			break;
			
		case 5:
			{						
				dialog = new Dialog(SolitaireActivity.this,R.style.PlaqueTheme);
				
				if(mInLandscape)
					dialog.setContentView(R.layout.dialog_newgame_land);
				else
					dialog.setContentView(R.layout.dialog_newgame);
				
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);

				if(mFestiveMode && dialog.findViewById(R.id.RootView) != null)
				{
					if(mInLandscape)
						((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(R.drawable.dialog_bg_xmas);
					else
						((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(R.drawable.dialog_tall_xmas);
				}
				
				// The dialog edits working copies, so a change only reaches mDealMode and the rest
				// when a new deal is made, not when the dialog is dismissed.
				mDealSelection = mDealMode;
				mDrawSelection = mDraw3Cards;
				mScoreSelection = mScoreMode;
				
				TextView mScoreText = (TextView) dialog.findViewById(R.id.Text1);
				mScoreText.setTypeface(mChessFont, Typeface.BOLD);

				mScoreText = (TextView) dialog.findViewById(R.id.Text2);
				mScoreText.setTypeface(mChessFont, Typeface.BOLD);

				mScoreText = (TextView) dialog.findViewById(R.id.Text3);
				mScoreText.setTypeface(mChessFont, Typeface.BOLD);

				mScoreText = (TextView) dialog.findViewById(R.id.Text4);
				mScoreText.setTypeface(mChessFont, Typeface.BOLD);
				
				mScoreText = (TextView) dialog.findViewById(R.id.Text5);
				mScoreText.setTypeface(mChessFont, Typeface.BOLD);

				mScoreText = (TextView) dialog.findViewById(R.id.Balance);
				mScoreText.setTypeface(mChessFont, Typeface.BOLD);
				
				CheckBox mCheckBox = (CheckBox) dialog.findViewById(R.id.CheckBox);
				mCheckBox.setTypeface(mChessFont, Typeface.BOLD);
				
				Button mStartButton = (Button) dialog.findViewById(R.id.Continue);
				mStartButton.setTypeface(mChessFont, Typeface.BOLD);
				
				// Shows the saved Vegas balance plus the current game's running amount, which is
				// read from slot 3 of the engine's table data when a Vegas game is under way.
				int displayedBalance = theSaveLibrary.getVegasScore();
				
				if(mSolitaireView != null)
				{
					int [] temp = mSolitaireView.eng_getTableCards(5, 0);
					
					// For example, a saved balance of 100 and a current game at -52 shows
					// "Balance: $48". A saved balance of 0 and a game at -52 shows "Balance:
					// -$52".
					if(mSolitaireView.m_vegas > 0)
					{
						displayedBalance += temp[3];
					}
				}
				
				String score_decoder = "Balance: $";
				// The sign goes before the dollar symbol, so the amount is negated to print its
				// absolute value.
				if(displayedBalance >= 0)
					mScoreText = (TextView) dialog.findViewById(R.id.Balance);
				else
				{
					mScoreText = (TextView) dialog.findViewById(R.id.Balance);
					score_decoder = "Balance: -$";
					displayedBalance = -displayedBalance;
				}
				
				String endresultValue = String.valueOf(displayedBalance);
				
				mScoreText.setText(score_decoder+endresultValue);
				
				// Sets the highlighted choices from the working copies before the dialog is first
				// shown.
				updateNewGameDialog(dialog);					
			}
			break;
		
		case 14:
		{
			dialog = new Dialog(this,R.style.PlaqueTheme);
			if(mInLandscape)
				dialog.setContentView(R.layout.dialog_decks_land);
			else
				dialog.setContentView(R.layout.dialog_decks);
			dialog.setCancelable(true);					

			TextView mCongrats = (TextView) dialog.findViewById(R.id.Text1);
			mCongrats.setTypeface(mChessFont, Typeface.BOLD);
			
			TextView mDetails79 = (TextView) dialog.findViewById(R.id.Text2);
			mDetails79.setTypeface(mChessFont, Typeface.BOLD);
			
			Button mSure79 = (Button) dialog.findViewById(R.id.YesButton);
			mSure79.setTypeface(mChessFont, Typeface.BOLD);
			
			Button mNotSure79 = (Button) dialog.findViewById(R.id.NoButton);
			mNotSure79.setTypeface(mChessFont, Typeface.BOLD);

			CheckBox thisOne = (CheckBox) dialog.findViewById(R.id.dontaskagain);
			thisOne.setTypeface(mChessFont, Typeface.BOLD);
		}
			break;
		case 15:
		{
			dialog = new Dialog(this,R.style.PlaqueTheme);				
			dialog.setContentView(R.layout.dialog_signin);
			dialog.setCancelable(true);
			
			TextView mDetails_signin = (TextView) dialog.findViewById(R.id.Text);
			mDetails_signin.setTypeface(mChessFont, Typeface.BOLD);
			
			Button mNotSure_signin = (Button) dialog.findViewById(R.id.NoButton);
			mNotSure_signin.setTypeface(mChessFont, Typeface.BOLD);
		}
			break;
			
		case 16:
			{
				dialog = new Dialog(this,R.style.PlaqueTheme);
				
				if(mInLandscape)
					dialog.setContentView(R.layout.dialog_leaderboard_land);
				else
					dialog.setContentView(R.layout.dialog_leaderboard);

				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0) 
					{
						removeDialog(dialogID);							
					}
				});
				
				// Leaderboard index is deal mode plus 4 when drawing three cards. For example,
				// deal mode 2 with draw-3 gives 6. This only fits the levelText and leaderboard ID
				// arrays if mDealMode stays in 0 to 3.
				mLeaderboardSelection_Time = (mDealMode + ((mDraw3Cards) ? 4:0));
				
				TextView mDetails_leaderboards = (TextView) dialog.findViewById(R.id.Level);
				mDetails_leaderboards.setText(levelText[mLeaderboardSelection_Time]);
				
				// Text1 exists only in some of the leaderboard layouts.
				if((TextView) dialog.findViewById(R.id.Text1) != null)
				{
					mDetails_leaderboards = (TextView) dialog.findViewById(R.id.Text1);
					mDetails_leaderboards.setTypeface(mChessFont, Typeface.BOLD);
				}
								
				mDetails_leaderboards = (TextView) dialog.findViewById(R.id.Level);
				mDetails_leaderboards.setTypeface(mChessFont, Typeface.BOLD);
				
				mDetails_leaderboards = (TextView) dialog.findViewById(R.id.Explain);
				mDetails_leaderboards.setTypeface(mChessFont, Typeface.BOLD);

				Button mCompleteButton = (Button) dialog.findViewById(R.id.TotalGames);
				mCompleteButton.setTypeface(mChessFont, Typeface.BOLD);
				
				Button mScoreButton = (Button) dialog.findViewById(R.id.TotalPoints);
				mScoreButton.setTypeface(mChessFont, Typeface.BOLD);
				
				Button mVegasButton = (Button) dialog.findViewById(R.id.HighestVegas);
				mVegasButton.setTypeface(mChessFont, Typeface.BOLD);
				
				mCompleteButton = (Button) dialog.findViewById(R.id.FastestTime);
				mCompleteButton.setTypeface(mChessFont, Typeface.BOLD);
				
				mScoreButton = (Button) dialog.findViewById(R.id.TopScore);
				mScoreButton.setTypeface(mChessFont, Typeface.BOLD);
				
				Button mBackButton = (Button) dialog.findViewById(R.id.Back);
				mBackButton.setTypeface(mChessFont, Typeface.BOLD);
			}
			
			break;
			
		case 10:
		case 11:
		case 12:
		case 18:
		{
			dialog = new Dialog(this,R.style.PlaqueTheme);				
			dialog.setContentView(R.layout.dialog_prompt);
			dialog.setCancelable(true);					
			
			TextView mText = (TextView) dialog.findViewById(R.id.Text);
			mText.setTypeface(mChessFont, Typeface.BOLD);
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setTypeface(mChessFont, Typeface.BOLD);
		}
			break;
		case 17:
		{
			dialog = new Dialog(this,R.style.PlaqueTheme);
			dialog.setContentView(R.layout.dialog_progress);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0) 
				{
					removeDialog(dialogID);							
				}
			});
			
			TextView mDetails_stats = (TextView) dialog.findViewById(R.id.Stats_Text);
			mDetails_stats.setTypeface(mChessFont, Typeface.BOLD);
			
			mDetails_stats = (TextView) dialog.findViewById(R.id.Achievements_Text);
			mDetails_stats.setTypeface(mChessFont, Typeface.BOLD);
			
			mDetails_stats = (TextView) dialog.findViewById(R.id.Leaderboards_Text);
			mDetails_stats.setTypeface(mChessFont, Typeface.BOLD);
			
			Button mBackButton = (Button) dialog.findViewById(R.id.Back);
			mBackButton.setTypeface(mChessFont, Typeface.BOLD);
		}
			break;
		}
		
		// Festive background for every dialog except 0, 4 and 5, which chose theirs by orientation
		// above. BackgroundView is tried first, then RootView.
		if(dialogID != 0 && dialogID != 4 && dialogID != 5 && mFestiveMode)
		{
			if(dialog.findViewById(R.id.BackgroundView) != null)
				((LinearLayout)dialog.findViewById(R.id.BackgroundView)).setBackgroundResource(R.drawable.dialog_bg_xmas);
			else if(dialog.findViewById(R.id.RootView) != null)
				((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(R.drawable.dialog_bg_xmas);
		}

		// Every dialog is removed, not just dismissed, when cancelled. The next showDialog then
		// rebuilds it from fresh state, such as the current balance and selections.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0) 
			{
				removeDialog(dialogID);
			}
		});
		
		// A final copy so the click listeners can read views from this dialog.
		final Dialog final_dialog = dialog;
		Button mNoButton;
		Button mYesButton;
		
		// Second pass: set texts and attach click handlers for each ID. This relies on the first
		// switch having built a dialog, so an ID that neither switch nor the base class knows
		// would fail at the null dialog above.
		switch (dialogID)
		{			
		case 8:	
		{
			TextView mBackButton_fromnewgame = (TextView) dialog.findViewById(R.id.Text);
			mBackButton_fromnewgame.setText(getString(R.string.play_from_here));
			
			mYesButton = (Button) dialog.findViewById(R.id.YesButton);
			mYesButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                	mSoundManager.playSound(0);
                	
                	// Leaves solution playback and refreshes the board so play continues from the
                	// shown position.
                	mSolitaireView.m_solutionAuto = false;
                	mSolitaireView.m_inSolutionMode = false;
                    mSolitaireView.refreshBoardState(false);
                    
                    processNextGameStage();
                    
                    removeDialog(dialogID);
                }
            });

			mNoButton = (Button) dialog.findViewById(R.id.NoButton);
			mNoButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(0);
                    removeDialog(dialogID);
                }
            });
		}
			break;
			
		case 10:
		{
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.replay_not_allowed));
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(0);
                    removeDialog(dialogID);
                }
            });
		}
			break;
		case 11:
		{
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.solution_not_allowed));
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(0);
                    removeDialog(dialogID);
                }
            });
		}
			break;
		case 12:
		{
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.new_feature_intro));
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(0);
                    
                    // Records that this notice has been seen; the value is compared elsewhere.
                    mVersionDialogDoneUpTo = 4;
                    removeDialog(dialogID);
                }
            });
		}
			break;
		case 9:
			
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.solution_question)); 	
			
			mYesButton = (Button) dialog.findViewById(R.id.YesButton);
			
			mYesButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mSoundManager.playSound(0);
                    
                    // The dialog is removed before the solution starts, so it is no longer on
                    // screen when playback begins.
                    removeDialog(dialogID);
                    viewSolution();                    
                }
            });

			mNoButton = (Button) dialog.findViewById(R.id.NoButton);
			mNoButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(0);
                    removeDialog(dialogID);
                }
            });
			break;
			
		case 0:
		{
			// Outside app state 7 the game-over dialog offers only a plain Continue that closes
			// it. It makes no new deal and sets no leaderboard handlers, so the break returns
			// early from this case.
			if(mAppState != 7)
			{
				Button mSure = (Button) dialog.findViewById(R.id.Continue);
				mSure.setOnClickListener(new Button.OnClickListener() 
				{
	                public void onClick(View v) 
	                {
	                	removeDialog(dialogID);
	                }
	            }); 
				break;
			}
			
			Button mLeaderboardButton1 = (Button) dialog.findViewById(R.id.LeaderboardTime);
			if(mLeaderboardButton1 != null)
				mLeaderboardButton1.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mSoundManager.playSound(0);
						
						// Uses the current deal settings, not the leaderboard picker, so the board
						// shown is the one for the game just finished.
						int levelIndex = mDealMode + (mDraw3Cards ? 4:0);
						mMoveToAfterSignIn_specific = getString(google_LeaderboardQuickestTime_IDs_New[levelIndex]);

						if (isSignedIn()) 
					        startActivityForResult(c_2.m.a(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        // Not signed in: the wanted board is stored so it can be opened after
					        // sign-in, and the sign-in dialog is shown.
					        mMoveToAfterSignIn = 3;
					        showDialog(15);
					    }
					}
				});
			
			Button mLeaderboardButton2 = (Button) dialog.findViewById(R.id.LeaderboardScore);
			if(mLeaderboardButton2 != null)
				mLeaderboardButton2.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mSoundManager.playSound(0);
						
						int levelIndex = mDealMode + (mDraw3Cards ? 4:0);
						mMoveToAfterSignIn_specific = getString(google_LeaderboardTopScore_IDs_New[levelIndex]);

						if (isSignedIn()) 
					        startActivityForResult(c_2.m.a(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(15);
					    }
					}
				});
			
			Button mLeaderboardButton3 = (Button) dialog.findViewById(R.id.LeaderboardVegas);
			if(mLeaderboardButton3 != null)
				mLeaderboardButton3.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mSoundManager.playSound(0);
						
						mMoveToAfterSignIn_specific = getString(R.string.leaderboard_highestvegas);

						if (isSignedIn()) 
					        startActivityForResult(c_2.m.a(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(15);
					    }
					}
				});
			
			Button mSure = (Button) dialog.findViewById(R.id.Continue);
			mSure.setOnClickListener(new Button.OnClickListener() 
			{
                public void onClick(View v) 
                {
                	mSoundManager.playSound(0);
              
                	CheckBox mNewGameWithSameDeck = (CheckBox) final_dialog.findViewById(R.id.CheckBox);
                	
    				// Same deck with a Vegas reset needs confirming in dialog 19. mNewDealModeTemp
    				// records which button to repeat: 2 for Continue, 3 for Continue_Off.
    				if(mNewGameWithSameDeck != null && mNewGameWithSameDeck.isChecked())
    				{
    					mNewDealModeTemp = 2;
    					showDialog(19);
    				}
    				else
    				{
    					newDeal(2,false);
                        removeDialog(dialogID);
    				}
                }
            }); 
			
			Button mContinueOff = (Button) dialog.findViewById(R.id.Continue_Off);
			if(mContinueOff != null)
				mContinueOff.setOnClickListener(new Button.OnClickListener() 
				{
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(0);
	              
	                	CheckBox mNewGameWithSameDeck = (CheckBox) final_dialog.findViewById(R.id.CheckBox);
	                	
	    				if(mNewGameWithSameDeck != null && mNewGameWithSameDeck.isChecked())
	    				{
	    					mNewDealModeTemp = 3;
	    					showDialog(19);
	    				}
	    				else
	    				{
	    					newDeal(3,false);
	                        removeDialog(dialogID);
	    				}
	                }
	            }); 
		}
			break;
			
		case 4:			
			{
				Button mNewGame = (Button) dialog.findViewById(R.id.Replay);
				mNewGame.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(0);
	                	
	                	// A Vegas game cannot be replayed, because redealing the same cards would
	                	// let the player farm the balance. Dialog 10 explains this instead.
	                	if(mScoreMode == 2)
	                	{
	                		removeDialog(dialogID);
		        			showDialog(10);
		        			return;
	                	}
	                	
	        			// Statistics and saves are settled for the abandoned game before the board
	        			// is reset for the replay.
	        			processStatsAtEndOfGame(true, false);
	        			saveEverything(true,true,false,false);	        		
	                	         	
	                	// setUpNewMatch clears m_solutionViewed, so it is kept aside and restored.
	                	// Otherwise replaying would hide that a solution was seen, which affects
	                	// the game-over layout choice.
	                	int m_solutionViewed = mSolitaireView.m_solutionViewed;   		
	                    // The draw count is 3 or 1. The Vegas argument is 2 for draw-3, 0 for
	                    // draw-1, and -1 when not in Vegas mode.
	                    mSolitaireView.setUpNewMatch(0, mDealMode, (mDraw3Cards ? 3:1), ((mScoreMode == 2) ? ((mDraw3Cards) ? 2:0) : -1), (mScoreMode == 2), theSaveLibrary.getVegasScore(), false, getDealNumber());
	                	mSolitaireView.resetTimer();	
	                	mSolitaireView.refreshBoardState(false);
	                	mSolitaireView.m_solutionViewed = m_solutionViewed;
	                	
	            		trackerSend("Game Event", "Replay", " ", 0);
	                	
	                	processNextGameStage();
	                	
	                    removeDialog(dialogID);
	                }
	            });
	                
				Button mViewSolutionBtn = (Button) dialog.findViewById(R.id.Solution);
				if(mViewSolutionBtn != null)
					mViewSolutionBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A random deal (m_dealType 0) has no solution, so the player is told so
						// with dialog 11.
						if(mSolitaireView.m_dealType == 0)
						{
							mSoundManager.playSound(0);
							removeDialog(dialogID);
							showDialog(11);
							return;
						}
						
						// If the solution was already seen, it is shown again at once. Otherwise
						// the player must first confirm with dialog 9.
						if(mSolitaireView.m_solutionViewed != 0)
						{
							if(mSolitaireView.m_dealType != 0)
							{
								mSoundManager.playSound(0);
								removeDialog(dialogID);
								viewSolution();
							}                                    
						}
						else                                
						{
							if(mSolitaireView.m_dealType != 0)
							{
								mSoundManager.playSound(0);
								removeDialog(dialogID);
								showDialog(9);
							}                                   
						}                              
					}
				});

				Button mSettings = (Button) dialog.findViewById(R.id.Preferences);
				mSettings.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(0);
	                	
	                    removeDialog(dialogID);
	                    changeCurrentStage_Request(4,false);                    
	                }
	            });
				
				Button mProgress = (Button) dialog.findViewById(R.id.Progress);
				mProgress.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(0);
	                	
	                    removeDialog(dialogID);
	                    if(isGooglePlusCompatible())
	                    	showDialog(17);
	                    else
	                    	changeCurrentStage_Request(9,false);
	                    
	                }
	            });
				
				Button mHowToPlay = (Button) dialog.findViewById(R.id.Howtoplay);
				mHowToPlay.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(0);
	                	
	                    removeDialog(dialogID);
	                    changeCurrentStage_Request(5,false);
	                }
	            });
				
				Button mMoreGames = (Button) dialog.findViewById(R.id.Moregames);
				mMoreGames.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(0);
	                	
	                    removeDialog(dialogID);
	                    
	                    StaticHelper.openUrl();
	                }
	            });

				Button mNotSure_stats = (Button) dialog.findViewById(R.id.Saveandquit);
				mNotSure_stats.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(0);
	                	
	                    removeDialog(dialogID);
	                    
					finish();
	                }
	            });
			}
			break;
		
		case 5:			
		{
			ImageButton Deal1 = (ImageButton) dialog.findViewById(R.id.Draw1);
			Deal1.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mDrawSelection = false;
                    mSoundManager.playSound(0);
                    updateNewGameDialog(final_dialog);                                        
                }
            });			

			ImageButton Deal2 = (ImageButton) dialog.findViewById(R.id.Draw2);
			Deal2.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mDrawSelection = true;
                	mSoundManager.playSound(0);
                	updateNewGameDialog(final_dialog);                    
                }
            });
			
			ImageButton Difficulty1 = (ImageButton) dialog.findViewById(R.id.Difficulty1);
			Difficulty1.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mDealSelection = 0;
                    mSoundManager.playSound(0);
                    updateNewGameDialog(final_dialog);                                        
                }
            });			

			ImageButton Difficulty2 = (ImageButton) dialog.findViewById(R.id.Difficulty2);
			Difficulty2.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mDealSelection = 1;
                	mSoundManager.playSound(0);
                	updateNewGameDialog(final_dialog);                    
                }
            });

			ImageButton Difficulty3 = (ImageButton) dialog.findViewById(R.id.Difficulty3);
			Difficulty3.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mDealSelection = 2;
                	mSoundManager.playSound(0);
                	updateNewGameDialog(final_dialog);                    
                }
            });

			ImageButton Difficulty4 = (ImageButton) dialog.findViewById(R.id.Difficulty4);
			Difficulty4.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mDealSelection = 3;
                	mSoundManager.playSound(0);
                	updateNewGameDialog(final_dialog);                    
                }
            });
			
			ImageButton Score1 = (ImageButton) dialog.findViewById(R.id.Score1);
			Score1.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mScoreSelection = 1;
                    mSoundManager.playSound(0);
                    updateNewGameDialog(final_dialog);
                }
            });			

			ImageButton Score2 = (ImageButton) dialog.findViewById(R.id.Score2);
			Score2.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mScoreSelection = 0;
                	mSoundManager.playSound(0);
                	updateNewGameDialog(final_dialog);
                }
            });

			ImageButton Score3 = (ImageButton) dialog.findViewById(R.id.Score3);
			Score3.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mScoreSelection = 2;
                	mSoundManager.playSound(0);
                	updateNewGameDialog(final_dialog);
                }
            });						
			
			Button mStartButton = (Button) dialog.findViewById(R.id.Continue);
			mStartButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {				
					mSoundManager.playSound(0);
								
					CheckBox mNewGameWithSameDeck = (CheckBox) final_dialog.findViewById(R.id.CheckBox);
						
					// This dialog's layout always has the CheckBox, unlike the game-over dialog,
					// so no null check is done here.
					if(!mNewGameWithSameDeck.isChecked())
					{
						newDeal(1,false);
						removeDialog(dialogID);
					}
					else
					{
						// Mode 1 also tells dialog 19 to close this New Game dialog (ID 5) after
						// the reset.
						mNewDealModeTemp = 1;
						showDialog(19);
					}
                }
            });
		}
			break;
		
		case 14:
		{
			Button mSure = (Button) dialog.findViewById(R.id.NoButton);
			mSure.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	
                	// Closing with No keeps whatever the don't-ask-again box says. Both routes
                	// into settings below set the flag to true.
                	mDontShowDeckDialog = ((CheckBox) final_dialog.findViewById(R.id.dontaskagain)).isChecked();
                	
                	mSoundManager.playSound(0);                	
                	
                    removeDialog(dialogID);
                }
            });
			
			Button mNotSure = (Button) dialog.findViewById(R.id.YesButton);
			mNotSure.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mSoundManager.playSound(0);
                    
                    mDontShowDeckDialog = true;
                    
                    removeDialog(dialogID);
                    
                    changeCurrentStage_Request(4,false);
                }
            });             
			
			ImageButton mDeckImage = (ImageButton) dialog.findViewById(R.id.ImageButton1);
			mDeckImage.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mSoundManager.playSound(0);
                    
                    mDontShowDeckDialog = true;
                    
                    removeDialog(dialogID);
                    
                    changeCurrentStage_Request(4,false);
                }
            }); 
		}
			break;
		case 15:			
			dialog.findViewById(R.id.sign_in_button).setOnClickListener(new Button.OnClickListener() 
			{public void onClick(View v) 
			{
				mSoundManager.playSound(0);
				// The dialog is removed after starting sign-in. mMoveToAfterSignIn was set by the
				// caller to say where to go once sign-in succeeds.
				beginUserInitiatedSignIn();
				removeDialog(dialogID);}});
			
			mNoButton = (Button) dialog.findViewById(R.id.NoButton);
			mNoButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(0);
                    removeDialog(dialogID);
                }
            });
			break;
		case 16:
			{
				Button mCompleteButton = (Button) dialog.findViewById(R.id.TotalGames);
				mCompleteButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mMoveToAfterSignIn_specific = getString(R.string.leaderboard_totalwins);

						if (isSignedIn()) 
					        startActivityForResult(c_2.m.a(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(15);
					    }
						
						mSoundManager.playSound(0);		
					}
				});
				
				Button mScoreButton = (Button) dialog.findViewById(R.id.TotalPoints);
				mScoreButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mMoveToAfterSignIn_specific = getString(R.string.leaderboard_totalscore);

						if (isSignedIn()) 
					        startActivityForResult(c_2.m.a(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(15);
					    }
						
						mSoundManager.playSound(0);
					}
				});
				
				Button mVegasButton = (Button) dialog.findViewById(R.id.HighestVegas);
				mVegasButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mMoveToAfterSignIn_specific = getString(R.string.leaderboard_highestvegas);

						if (isSignedIn()) 
					        startActivityForResult(c_2.m.a(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(15);
					    }
						
						mSoundManager.playSound(0);
					}
				});
				
				ImageButton mLeft = (ImageButton) dialog.findViewById(R.id.Deal_Left);
				mLeft.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mSoundManager.playSound(0);
						// Wraps around in both directions, so the index always stays within
						// levelText.
						mLeaderboardSelection_Time--;
						
						if(mLeaderboardSelection_Time < 0)
							mLeaderboardSelection_Time = levelText.length-1;
						
						
						TextView mDetails_leaderboards = (TextView) final_dialog.findViewById(R.id.Level);
						mDetails_leaderboards.setText(levelText[mLeaderboardSelection_Time]);
						
					}
				});
				
				ImageButton mRight = (ImageButton) dialog.findViewById(R.id.Deal_Right);
				mRight.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mSoundManager.playSound(0);
						mLeaderboardSelection_Time++;
						
						if(mLeaderboardSelection_Time > levelText.length-1)
							mLeaderboardSelection_Time = 0;						
						
						TextView mDetails_leaderboards = (TextView) final_dialog.findViewById(R.id.Level);
						mDetails_leaderboards.setText(levelText[mLeaderboardSelection_Time]);
					}
				});
				
				Button mFastestButton = (Button) dialog.findViewById(R.id.FastestTime);
				mFastestButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						// The shared index assumes the two leaderboard ID arrays are at least as
						// long as levelText.
						mMoveToAfterSignIn_specific = getString(google_LeaderboardQuickestTime_IDs_New[mLeaderboardSelection_Time]); 						

						if (isSignedIn()) 
					        startActivityForResult(c_2.m.a(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(15);
					    }
						
						mSoundManager.playSound(0);
					}
				});
				
				Button mTopButton = (Button) dialog.findViewById(R.id.TopScore);
				mTopButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mMoveToAfterSignIn_specific = getString(google_LeaderboardTopScore_IDs_New[mLeaderboardSelection_Time]); 	

						if (isSignedIn()) 
					        startActivityForResult(c_2.m.a(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(15);
					    }
						
						mSoundManager.playSound(0);
					}
				});
				
				Button mBack_1 = (Button) dialog.findViewById(R.id.Back);
				mBack_1.setOnClickListener(new Button.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						mSoundManager.playSound(0);
						removeDialog(dialogID);
						showDialog(17);						
					}
				});
			}
			break;
		case 17:			
		{
			Button mAchieve_Button = (Button) dialog.findViewById(R.id.Stats);
			mAchieve_Button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) 
				{
					mSoundManager.playSound(0);
					removeDialog(dialogID);
					changeCurrentStage_Request(9,false);
				}
			});
			
			mAchieve_Button = (Button) dialog.findViewById(R.id.Achievements);
			mAchieve_Button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) 
				{
					mSoundManager.playSound(0);
					
					if (isSignedIn()) 
				        startActivityForResult(c_2.j.a(getApiClient()), 5001);
				    else 
				    {
				        mMoveToAfterSignIn = 1;
				        showDialog(15);
				    }
				}
			});
			
			mAchieve_Button = (Button) dialog.findViewById(R.id.Leaderboards);
			mAchieve_Button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) 
				{
					mSoundManager.playSound(0);
					
					// Dialog 16 is shown before this one is removed. The order does not matter,
					// because each dialog removes only its own ID.
					showDialog(16);
					removeDialog(dialogID);
				}
			});
			
			Button mBackButton = (Button) dialog.findViewById(R.id.Back);
			mBackButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) 
				{
					mSoundManager.playSound(0);
					
					removeDialog(dialogID);
					showDialog(4);
				}
			});
		}
			break;
		
		case 18:
		{
			TextView mText = (TextView) dialog.findViewById(R.id.Text);
			mText.setText("New Menus!\n\nThis update has reorganised the menu system slightly. Rest assured no options or settings have been removed.");
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mShowNewUIPopup = false;
                    mSoundManager.playSound(0);
                    
                    removeDialog(dialogID);                    
                }
            }); 
		}
			break;
		case 1:
		{
			TextView mDetails__e = (TextView) dialog.findViewById(R.id.Text);
			mDetails__e.setText(getString(R.string.recommend_warning)); 	
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {                                        
                	mSoundManager.playSound(0);
                	
                	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, SolitaireActivity.this.getString(R.string.mail_subject));
                	intent.putExtra(android.content.Intent.EXTRA_TEXT, SolitaireActivity.this.getString(R.string.mail_body));
                	intent.setType("text/plain");

                	StartActivity.startActivity(SolitaireActivity.this, Intent.createChooser(intent, SolitaireActivity.this.getString(R.string.mail_prompt)));
                    
                    removeDialog(dialogID);                    
                }
            });
		}
			break;

		case 3:								
		{
			Button mtyoubutton = (Button) dialog.findViewById(R.id.YesButton);
			mtyoubutton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
                 // The store URI is built from the package prefix plus the app name. The Amazon
                 // store URI replaces it only in the Amazon build.
                 String myattemptfallback = "market://details?id=uk.co.zalnovik."+Get_AppName();

                 String myamazonfallback = myattemptfallback;

                 if (IsAmazonVersion())
                     myamazonfallback = "amzn://apps/android?p=uk.co.zalnovik." + Get_AppName();

                 Intent i = new Intent("uk.co.zalnovik.solitaire.intent.action.VIEW");
                 i.setData(Uri.parse(myamazonfallback));

                 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                 // A launch failure, for example when no store app handles the intent, is ignored.
                 // The counter below is still set, so the prompt is treated as done either way.
                 try
                 {
                     StartActivity.startActivity(SolitaireActivity.this, i);
                 } catch (Exception d) {
                 }

                 // Sets the counter very high (100000), well clear of whatever value triggers the
                 // rating prompt.
                 mRatingMessageCounter = 10000 * 10;

                 // end the dialog
                 removeDialog(dialogID);}});

			Button mNotSure_rateme = (Button) dialog.findViewById(R.id.NoButton);
			mNotSure_rateme.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {                    
                	removeDialog(dialogID);
                }
            });			
		}
			break;
	
		case 13:
			
			if(isGooglePlusCompatible())
				((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.reset_question_gpg)); 
			else
				((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.reset_question_normal)); 
			
			mYesButton = (Button) dialog.findViewById(R.id.YesButton);
			
			mYesButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	
                	mSoundManager.playSound(0);
                	
                	// The in-memory best Vegas value, the save library and the records file are
                	// all cleared before saving, so the save writes the reset state rather than
                	// restoring the old records.
                	mBestVegas = 0;
                	
                	theSaveLibrary.ResetStats();
                	deleteFile("solitaire-saverecords.save");
                	
                	saveEverything(true, true, true, false);
                	
                	// Stage -1 is requested after the reset, presumably to refresh the screen from
                	// the cleared data.
                	changeCurrentStage_Request(-1,false); 
                	
                    removeDialog(dialogID);                    
                }
            });

			mNoButton = (Button) dialog.findViewById(R.id.NoButton);
			mNoButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(0);
                    removeDialog(dialogID);
                }
            });
			break;
			
		case 19:
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.reset_question_vegas)); 

			mYesButton = (Button) dialog.findViewById(R.id.YesButton);

			mYesButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {

                	mSoundManager.playSound(0);		       		 

                	// true asks newDeal to reset the Vegas balance. The mode says whether the
                	// request came from New Game (1) or game over (2 or 3).
                	newDeal(mNewDealModeTemp,true);                	

                	removeDialog(dialogID);                	
                	
                	// Also close the dialog that asked for the reset
                	removeDialog((mNewDealModeTemp==1) ? 5 : 0);
                }
            });

			mNoButton = (Button) dialog.findViewById(R.id.NoButton);
			mNoButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(0);
                    removeDialog(dialogID);
                }
            });
			break;
		}
		
		// Returns the built dialog.
		return dialog;		
	}		
}
