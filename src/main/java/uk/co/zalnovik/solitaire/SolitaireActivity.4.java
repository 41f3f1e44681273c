package uk.co.zalnovik.solitaire;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Random;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;
import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;
import uk.co.zalnovik.fireballUI.HelperAPIs;

public class SolitaireActivity extends AIFBase_Paid {

	// Card back selection images.
	private static final int[]											backButtons = { R.drawable.src_back1, R.drawable.src_back2, R.drawable.src_back3, R.drawable.src_back4 };

	// The stats columns.
	private static final int[][]										statsText = { handPCTTextViews, winTextViews, lossTextViews, winPCTTextViews };

	// Whether back is allowed.
	private boolean													mBackIsAllowed;

	// Pieces and backs selections.
	private int															mPieceSelection;
	private int															mBackSelection;
	private int															mBackgroundSelection;

	// Game settings.
	private int														mDealMode;
	private int														mScoreMode;
	private boolean													mDontShowDeckDialog;
	private boolean													mDraw3Cards;
	private boolean													mDraw3Cards_options;
	private boolean													mShowTime;
	private boolean													mShowScore;
	private boolean													mLeftHanded;
	private boolean													mTapToMove;
	private int														mRunCount;
	private boolean													mFastAnimation;
	private boolean													mLastIntroSoundChoice;
	private boolean													mScreenTransitions;

    // Various settings stored in the preferences.
    private boolean													mHideStatusBar;
    private int														mVersionDialogDoneUpTo;

	// Used to control sound effects.
	private SoundManager													mSoundManager;

	// Listeners.
	private View.OnClickListener										mClickListener;
	private View.OnTouchListener										mActionBarClearOnTouchListener;
	private View.OnTouchListener										statsTouch;

	// Action bar state.
	public boolean														mActionBarActive;
	public boolean														mActionBarAlwaysShown;

	// Current depth of the view stack.
	private int														mViewStackCurrent;

	// The saved data library.
	private SavedLibrary												theSaveLibrary;

	// Used to hold the custom backs.
	private Bitmap														mCustomCardBack;

	// The game view.
	private SolitaireGridView											mSolitaireView;

	// The font.
	private Typeface													mChessFont;

	// Current and previous app states.
	private int														mAppState;
	private int														mAppState_Previous;

	// Screen transition interpolators.
	private Interpolator												mInterp_in;
	private Interpolator												mInterp_out;

    /**
     * Switches the visible screen and rebuilds its layout. A parameter of -1 means go back: the
     * previous screen is popped from the view stack, and the activity finishes once the stack
     * returns -1. Any other value is the new state, and the screen being left is pushed onto the
     * stack. When allowExceptions is true, even the cross-promotion screen is pushed, the clean-up
     * of the old screen is skipped and the screen transition is turned off.
     */
    public void changeCurrentStage_Final(int parameter, boolean allowExceptions) {

    	// Store the stage.
    	mAppState_Previous = mAppState;
    	
    	// Check this mode.
    	if (parameter == -1) {

			// Grab the most recent screen on the stack.
    		mAppState = popViewStack();
    		
    		// Nothing left, so finish.
    		if (mAppState == -1) {
    			
				// The view stack is empty, so going back has nowhere to land. The method returns
				// here, so no layout is set and no clean-up runs for the screen being left.
				finish();
				return;
						
			}
			
		} else {

			// Switch.
	    	mAppState = parameter;
	    	
	    	// Remember the previous screen, unless it was the cross-promotion screen.
	    	if ((mAppState_Previous != 1) || allowExceptions) { pushViewStack(mAppState_Previous); }
			
		}

    	// Perform some clean-up because we are now leaving the screen.
    	if (allowExceptions == false) { cleanUpStage(mAppState_Previous); }
    	
		// Get the screen size.
		HelperAPIs.getScreenSize(mActivityContext);
    	
	    // End with switch.
		switch(mAppState) {

			// Splash screen.
			case 0:
			{

				// Grab our layout.
		    	setContentView(mInLandscape ? (isGooglePlusCompatible() ? R.layout.layout_splash_land : R.layout.layout_splash_land_2pt1) : (isGooglePlusCompatible() ? R.layout.layout_splash : R.layout.layout_splash_2pt1));

		        // Grab the view.
		        mSolitaireView = (SolitaireGridView)findViewById(R.id.solitaire);

				// Re-setup.
		        mSolitaireView.initView(mActivityHandler, null, null, null, null, null, null, false, null, null, 0, mPieceSelection, mBackSelection, false, false, false, mCustomCardBack, null, null, null, mShowTime, mShowScore, false, 0, 0);
				// The splash board is seeded with a value from 1000 to 1049 inclusive, since
				// nextInt(50) returns 0..49. So each visit shows one of fifty fixed deals rather
				// than the player's own sequence.
				Random seedGenerator = new Random();
				// For example, nextInt returning 7 gives deal 1007.
				int selection = seedGenerator.nextInt(50) + 1000;
		        // The first argument of -1 here differs from the 0 used for a real game in state
		        // 7. The splash view also has no buttons, no timer and no score views, so those
		        // arguments are null or false.
		        mSolitaireView.setUpNewMatch(-1, 3, 3, 3, false, 0, false, selection);
		        
				// Remember to auto-focus.
		        findViewById(R.id.ButtonPlay).requestFocus();
		        
		        // Bind the sound checkbox.
		        ((CheckBox)findViewById(R.id.Intro_CheckBox)).setChecked(mLastIntroSoundChoice);
		        ((CheckBox)findViewById(R.id.Intro_CheckBox)).setTypeface(mChessFont, Typeface.BOLD);
		        		        
		        // Bind the play button.
		        ((Button)findViewById(R.id.ButtonPlay)).setTypeface(mChessFont, Typeface.BOLD);
		        findViewById(R.id.ButtonPlay).setOnClickListener(mClickListener);
		        
		        // Prepare sign-in.
            	prepareSignInButtons(mClickListener, mChessFont, Typeface.BOLD);

		        // Run the version alert?
		    	if ((mVersionDialogDoneUpTo < 4) && (mRunCount >= 0) && (HelperAPIs.getAndroidVersion() > 7)) {
		    		
		    		// Post the version message after a second.
		    		mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(993), 1000);
			    	
		    	} else {

		    		// Don't bother.
		    		mVersionDialogDoneUpTo = 4;
			    	
		    	}
		    	
			}
			// The version check runs only while mVersionDialogDoneUpTo is below 4, the run count
			// is not negative and the Android version is above 7. Message 993 is posted on the
			// activity handler one second later. In every other case the counter is set straight
			// to 4, so this screen never tries again.
			break;

			// Cross-promotion screen.
			case 1:
			{

				// Grab our layout.
				setContentView(mInLandscape ? R.layout.layout_crossprom_dynamic_land : R.layout.layout_crossprom_dynamic);

				// Exit button reads "continue" near the bottom of the stack, "back" otherwise.
				if (mViewStackCurrent <= 2) {
					((TextView)findViewById(R.id.CrossProm_ExitButton)).setText(R.string.continue_message);
				} else {
					((TextView)findViewById(R.id.CrossProm_ExitButton)).setText(R.string.back);
				}

				// Set up the slot ids.
				crossPromButtons = new int[] { R.id.CrossPromImage01, R.id.CrossPromImage02, R.id.CrossPromImage03, R.id.CrossPromImage04, R.id.CrossPromImage05, R.id.CrossPromImage06, R.id.CrossPromImage07, R.id.CrossPromImage08, R.id.CrossPromImage09, R.id.CrossPromImage10, R.id.CrossPromImage11, R.id.CrossPromImage12 };
				crossPromText = new int[] { R.id.CrossPromText01, R.id.CrossPromText02, R.id.CrossPromText03, R.id.CrossPromText04, R.id.CrossPromText05, R.id.CrossPromText06, R.id.CrossPromText07, R.id.CrossPromText08, R.id.CrossPromText09, R.id.CrossPromText10, R.id.CrossPromText11, R.id.CrossPromText12 };
				crossPromTick = new int[] { R.id.CrossPromTick01, R.id.CrossPromTick02, R.id.CrossPromTick03, R.id.CrossPromTick04, R.id.CrossPromTick05, R.id.CrossPromTick06, R.id.CrossPromTick07, R.id.CrossPromTick08, R.id.CrossPromTick09, R.id.CrossPromTick10, R.id.CrossPromTick11, R.id.CrossPromTick12 };
				crossPromSlots = new int[] { R.id.CrossPromImage01_holder, R.id.CrossPromImage02_holder, R.id.CrossPromImage03_holder, R.id.CrossPromImage04_holder, R.id.CrossPromImage05_holder, R.id.CrossPromImage06_holder, R.id.CrossPromImage07_holder, R.id.CrossPromImage08_holder, R.id.CrossPromImage09_holder, R.id.CrossPromImage10_holder, R.id.CrossPromImage11_holder, R.id.CrossPromImage12_holder };

				// Fill in the layout.
				prepareMoreGamesLayout();

				// Typeface over.
				if (findViewById(R.id.TextView02) != null) { ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD); }
				// This view and TextView02 may be missing from one of the two orientation layouts,
				// so both are null-checked before use.
				if (findViewById(R.id.CrossProm_ViewAll) != null) {
					((TextView)findViewById(R.id.CrossProm_ViewAll)).setTypeface(mChessFont, Typeface.BOLD);
					findViewById(R.id.CrossProm_ViewAll).setOnClickListener(mClickListener);
				}

				// Bind the exit button.
				((TextView)findViewById(R.id.CrossProm_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
				findViewById(R.id.CrossProm_ExitButton).setOnClickListener(mClickListener);
				findViewById(R.id.CrossProm_ExitButton).requestFocus();

			}
			break;
			
			// Place for statistics.
			case 9:
			{
					
				// Grab our layout.
                setContentView(mInLandscape ? R.layout.layout_stats_land : R.layout.layout_stats);
				
				// Bind the draw buttons.
				((Button)findViewById(R.id.Stats_Draw1)).setOnTouchListener(statsTouch);
				((Button)findViewById(R.id.Stats_Draw3)).setOnTouchListener(statsTouch);
				
				// Bind the reset and exit.
				findViewById(R.id.Stats_ExitButton).setOnClickListener(mClickListener);
				findViewById(R.id.Stats_ResetButton).setOnClickListener(mClickListener);
				
				// Bind the title.
				((TextView)findViewById(R.id.TextViewTitle01)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView03)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView04)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView05)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView06)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView07)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView08)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView09)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView10)).setTypeface(mChessFont, Typeface.BOLD);
				((TextView)findViewById(R.id.TextView11)).setTypeface(mChessFont, Typeface.BOLD);
				
                // Bind each textview...
                ((TextView)findViewById(R.id.WinTextTitle)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText03)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText04)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText05)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText06)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText07)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText08)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText09)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText10)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText11)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossTextTitle)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText03)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText04)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText05)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText06)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText07)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText08)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText09)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText10)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText11)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTTextTitle)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText03)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText04)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText05)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText06)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText07)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText08)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText09)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText10)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText11)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTTextTitle)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText03)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText04)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText05)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText06)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText07)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText08)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText09)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText10)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.HandPCTText11)).setTypeface(mChessFont, Typeface.BOLD);
                
				// Get this.
				mDraw3Cards_options = mDraw3Cards;
				
		        // Bind the buttons.
		        ((Button)findViewById(R.id.Stats_Draw1)).setTypeface(mChessFont, Typeface.BOLD);
		        ((Button)findViewById(R.id.Stats_Draw3)).setTypeface(mChessFont, Typeface.BOLD);
		        ((Button)findViewById(R.id.Stats_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
		        ((Button)findViewById(R.id.Stats_ResetButton)).setTypeface(mChessFont, Typeface.BOLD);
		        
            	// Set the unselected draw button to be greyed out.
				Animation newAlpha;
            	int otherIndex;
            	// Only the draw mode not in use is dimmed, to half alpha. A zero-length animation
            	// with fill before and after holds the 0.5 alpha at once. mDraw3Cards_options is a
            	// copy of mDraw3Cards, so the touch listener can toggle the shown stats without
            	// changing the game setting.
            	if (mDraw3Cards_options) {
            		
                	// This one greyed.
                	newAlpha = new AlphaAnimation(1.0f, 0.5f);
    				newAlpha.setDuration(0);
    				newAlpha.setStartTime(0);
    				newAlpha.setStartOffset(0);
    				newAlpha.setFillBefore(true);
    				newAlpha.setFillAfter(true);
                	otherIndex = R.id.Stats_Draw1;
                	
            	} else {
            		
                	// This one greyed.
                	newAlpha = new AlphaAnimation(1.0f, 0.5f);
    				newAlpha.setDuration(0);
    				newAlpha.setStartTime(0);
    				newAlpha.setStartOffset(0);
    				newAlpha.setFillBefore(true);
    				newAlpha.setFillAfter(true);
                	otherIndex = R.id.Stats_Draw3;
                	
            	}

            	// Set the animation.
				((Button)findViewById(otherIndex)).startAnimation(newAlpha);
				
				// Focus the exit button.
 				findViewById(R.id.Stats_ExitButton).requestFocus();
		        
 				// Set the first text on screen.
 				updateStatsText();
 				
				// Set the row colours.
				int count = statsText.length;
				for (int n = 0; n < count; n++) {
					for (int subN = 0; subN < 11; subN++) {
						if ((n % 2) == 0) {
							if ((subN % 2) == 0) {
								((TextView)findViewById(statsText[n][subN])).setBackgroundColor(0x29000000);
							} else {
								((TextView)findViewById(statsText[n][subN])).setBackgroundColor(0x44000000);
							}
						} else {
							if ((subN % 2) == 0) {
								((TextView)findViewById(statsText[n][subN])).setBackgroundColor(0x00000000);
							} else {
								((TextView)findViewById(statsText[n][subN])).setBackgroundColor(0x19000000);
							}
						}
					}	
    			}

 				// Format the name column.
 				count = 11;
 				for (int n = 0; n < count; n++) {
 					if ((n % 2) == 0) {
 						((TextView)findViewById(nameTextViews[n])).setBackgroundColor(0x00000000);
 					} else {
 						((TextView)findViewById(nameTextViews[n])).setBackgroundColor(0x19000000);
 					}
 				}					
			
			}
			break;
			
			// Place for settings.
			case 4:
			{

				// While on settings, mDontShowDeckDialog is held true. It is not reset to false
				// anywhere in this method.
				mDontShowDeckDialog = true;
				
				// Grab our layout.
                setContentView((mInLandscape) ? R.layout.layout_settings_land : R.layout.layout_settings);

				// Focus the first checkbox.
                findViewById(R.id.Settings_CheckBox01).requestFocus();

				// Bind the selection buttons.
    			findViewById(R.id.Pieces_Left).setOnClickListener(mClickListener);
    			findViewById(R.id.Pieces).setOnClickListener(mClickListener);
    			findViewById(R.id.Pieces_Right).setOnClickListener(mClickListener);
    			
    			findViewById(R.id.Backs_Left).setOnClickListener(mClickListener);
    			findViewById(R.id.Backs).setOnClickListener(mClickListener);
    			findViewById(R.id.Backs_Right).setOnClickListener(mClickListener);
       			findViewById(R.id.Background).setOnClickListener(mClickListener);
    			findViewById(R.id.BackgroundArrowLeft).setOnClickListener(mClickListener);
    			findViewById(R.id.BackgroundArrowRight).setOnClickListener(mClickListener);

    			findViewById(R.id.Backs_Custom).setOnClickListener(mClickListener);
    			findViewById(R.id.Backgrounds_Custom).setOnClickListener(mClickListener);
    			
    			// Regular checkbox interact.
    			findViewById(R.id.Settings_CheckBox01).setOnClickListener(mClickListener);
    			findViewById(R.id.Settings_CheckBox02).setOnClickListener(mClickListener);
    			findViewById(R.id.Settings_CheckBox03).setOnClickListener(mClickListener);
    			findViewById(R.id.Settings_CheckBox06).setOnClickListener(mClickListener);
    			findViewById(R.id.Settings_CheckBox07).setOnClickListener(mClickListener);
    			findViewById(R.id.Settings_CheckBox08).setOnClickListener(mClickListener);
    			findViewById(R.id.Settings_CheckBox09).setOnClickListener(mClickListener);
    			findViewById(R.id.Settings_CheckBox10).setOnClickListener(mClickListener);
    			
    			// Bind the exit buttons.
    			findViewById(R.id.Settings_ExitButton).setOnClickListener(mClickListener);
    			findViewById(R.id.Settings_RecommendButton).setOnClickListener(mClickListener);
    			
				// Set the selection image.
    			((ImageButton)findViewById(R.id.Pieces)).setImageResource(pieceButtons[mPieceSelection]);
    			((ImageButton)findViewById(R.id.Backs)).setImageResource(backButtons[mBackSelection]);
    			((ImageButton)findViewById(R.id.Background)).setImageResource(backgroundButtons_paid[mBackgroundSelection]);
    			
    			// Show the custom background if there is one.
    			if ((findViewById(R.id.Background_custom) != null) && (mCustomBackground != null)) {

    				((ImageView)findViewById(R.id.Background_custom)).setImageBitmap(mCustomBackground);
    				((ImageButton)findViewById(R.id.Background)).setImageResource(R.drawable.src_custom_cover);
    				
    			}

    			// And the backs as well.
    			if ((findViewById(R.id.Backs_custom) != null) && (mCustomCardBack != null)) {

    				((ImageView)findViewById(R.id.Backs_custom)).setImageBitmap(mCustomCardBack);
    				((ImageButton)findViewById(R.id.Backs)).setImageResource(R.drawable.src_custom_cover);
    				
    			}
    			
    			// Load the checkboxes.
    			((CheckBox)findViewById(R.id.Settings_CheckBox01)).setChecked((mSoundManager.mSfxOn));
    			((CheckBox)findViewById(R.id.Settings_CheckBox02)).setChecked(mHideStatusBar);
    			((CheckBox)findViewById(R.id.Settings_CheckBox03)).setChecked(mScreenTransitions);
    			((CheckBox)findViewById(R.id.Settings_CheckBox06)).setChecked(mFastAnimation);
    			((CheckBox)findViewById(R.id.Settings_CheckBox07)).setChecked(mShowTime);
    			((CheckBox)findViewById(R.id.Settings_CheckBox08)).setChecked(mLeftHanded);
    			((CheckBox)findViewById(R.id.Settings_CheckBox09)).setChecked(mTapToMove);
                ((CheckBox)findViewById(R.id.Settings_CheckBox10)).setChecked(mFestiveMode);

    			// When mConfigScreenSize is 3 or above, the status bar checkbox is made invisible
    			// rather than gone. It keeps its space in the layout, and its listener and checked
    			// state are still set.
    			if (mConfigScreenSize >= 3) {
    				
    				// Hide this box then.
    				((CheckBox)findViewById(R.id.Settings_CheckBox02)).setVisibility(View.INVISIBLE);
    				
    			}
    			
    			// Typeface over.
    			((Button)findViewById(R.id.Settings_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
    			((Button)findViewById(R.id.Settings_RecommendButton)).setTypeface(mChessFont, Typeface.BOLD);
    			((CheckBox)findViewById(R.id.Settings_CheckBox01)).setTypeface(mChessFont, Typeface.BOLD);
   				((CheckBox)findViewById(R.id.Settings_CheckBox02)).setTypeface(mChessFont, Typeface.BOLD);
    			((CheckBox)findViewById(R.id.Settings_CheckBox03)).setTypeface(mChessFont, Typeface.BOLD);
    			((CheckBox)findViewById(R.id.Settings_CheckBox06)).setTypeface(mChessFont, Typeface.BOLD);
    			((CheckBox)findViewById(R.id.Settings_CheckBox07)).setTypeface(mChessFont, Typeface.BOLD);
    			((CheckBox)findViewById(R.id.Settings_CheckBox08)).setTypeface(mChessFont, Typeface.BOLD);
    			((CheckBox)findViewById(R.id.Settings_CheckBox09)).setTypeface(mChessFont, Typeface.BOLD);
   				((CheckBox)findViewById(R.id.Settings_CheckBox10)).setTypeface(mChessFont, Typeface.BOLD);
    			// TextView01 is null-checked because not every settings layout contains it.
    			if (findViewById(R.id.TextView01) != null) { ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD); }
    			((Button)findViewById(R.id.Backs_Custom)).setTypeface(mChessFont, Typeface.BOLD);
    			((Button)findViewById(R.id.Backgrounds_Custom)).setTypeface(mChessFont, Typeface.BOLD);

    		}
    		break;
    		
    		// Place for help.
    		case 5:
    		{

				// Grab our layout.
                setContentView(R.layout.layout_help);

                // Auto-focus scrollview.
                findViewById(R.id.ScrollView).requestFocus();

                // Bind the exit button.
    			findViewById(R.id.Help_ExitButton).setOnClickListener(mClickListener);
    			((Button)findViewById(R.id.Help_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
    			
    			// Bind the URL to the string now...
        		Linkify.addLinks((TextView)findViewById(R.id.TextView02), Linkify.ALL);
        	
    		}
    		break;
    		
    		// Place for during game.
    		case 7:
    		{

    			// Back is turned off when a game screen is entered. Other code is expected to turn
    			// it on again.
    			mBackIsAllowed = false;

				// Grab our layout.
                setContentView((mInLandscape) ? (mLeftHanded ? R.layout.layout_main_medium_land_left : R.layout.layout_main_medium_land) : R.layout.layout_main_medium_paid);

				// Remember to auto-focus.
                findViewById(R.id.solitaire).requestFocus();
				
                // Grab UI controls and tell the View to start the game.
                mSolitaireView = (SolitaireGridView)findViewById(R.id.solitaire);
                
                // Re-setup.
                mSolitaireView.initView(mActivityHandler, (ImageButton)findViewById(R.id.ButtonUndo), (ImageButton)findViewById(R.id.ButtonGame), (Button)findViewById(R.id.autocomplete), (LinearLayout)findViewById(R.id.adcontainer), null, null, false, (LinearLayout)findViewById(R.id.Controls1), (LinearLayout)findViewById(R.id.Controls2), 0, mPieceSelection, mBackSelection, mFastAnimation, !mTapToMove, mLeftHanded, mCustomCardBack, (TextView)findViewById(R.id.time), (TextView)findViewById(R.id.score), (TextView)findViewById(R.id.other), mShowTime, mShowScore, isConsideredSmallForLayout(), 1, theSaveLibrary.getVegasScore());
                
				// Festive button images.
    			if (mFestiveMode) {
    				
        			((ImageButton)findViewById(R.id.ButtonUndo)).setImageResource(R.drawable.src_ingame2_xmas);
        			((ImageButton)findViewById(R.id.ButtonHint)).setImageResource(R.drawable.src_ingame1_xmas);
        			((ImageButton)findViewById(R.id.ButtonGame)).setImageResource(R.drawable.src_ingame3_xmas);
        			((ImageButton)findViewById(R.id.ButtonOptions)).setImageResource(R.drawable.src_ingame4_xmas);
    				
    			}
                findViewById(R.id.ButtonUndo).setOnClickListener(mClickListener);
                findViewById(R.id.ButtonHint).setOnClickListener(mClickListener);
                findViewById(R.id.ButtonGame).setOnClickListener(mClickListener);
                findViewById(R.id.ButtonOptions).setOnClickListener(mClickListener);

                findViewById(R.id.autocomplete).setOnClickListener(mClickListener);
                ((Button)findViewById(R.id.autocomplete)).setTypeface(mChessFont, Typeface.BOLD);
                
                // Bind navigators.
                findViewById(R.id.ButtonNav1).setOnClickListener(mClickListener);
                findViewById(R.id.ButtonNav2).setOnClickListener(mClickListener);
                findViewById(R.id.ButtonNav3).setOnClickListener(mClickListener);
                findViewById(R.id.ButtonNav4).setOnClickListener(mClickListener);

                // If we use action bar, but shouldn't always show it, then grab all touches from the panel.
                mActionBarAlwaysShown = false;
                
                // Hold onto the action bar.
                if (mActionBarActive && (!mActionBarAlwaysShown)) {

                	// mActionBarAlwaysShown is set false just above, so the clear-on-touch
                	// listener is installed whenever the action bar is active.
                	mSolitaireView.setOnTouchListener(mActionBarClearOnTouchListener);
                	
                }
                
                // Maybe load the game?
	    		if (restoreGameplay() == false) {
	    			
	    			// Otherwise start a new deal.
	            	mSolitaireView.setUpNewMatch(0, mDealMode, (mDraw3Cards ? 3 : 1), (mScoreMode == 2) ? (mDraw3Cards ? 2 : 0) : -1, mScoreMode == 2, theSaveLibrary.getVegasScore(), true, getDealNumber());
	            	mSolitaireView.resetTimer();
	            	
	    		}

	    		// Always stop the timer.
	    		mSolitaireView.stopTimer();
                
	    	}
    		break;

    		default:
    			break;
    	}
    	
		// If we have an AIF layout, set it up.
		if (findViewById(R.id.AIF_LinearLayout) != null) {
			
            // Set listener and whether or not to transition at all.
			((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setActivityHandler(mActivityHandler);
			// When allowExceptions is true, the transition animation is forced off whatever
			// mScreenTransitions says.
			if (allowExceptions) {
				
            	((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(false);
				
			} else {
	        	
            	((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(mScreenTransitions);
		    	
            }
			
			// Pass down the interpolators.
			((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setInterpolators(mInterp_in, mInterp_out);

			// Run background.
			setBackground();
			
		}
        
        // Do we need to toggle-off the bar again?
		if (mActionBarActive) {
			
			// Every setContentView above can bring the action bar back, so it is hidden again
			// after any switch when it is active.
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
			
        }
    }
    
}
