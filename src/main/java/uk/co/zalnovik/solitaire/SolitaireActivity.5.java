package uk.co.zalnovik.solitaire;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.io.File;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;
import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;

public class SolitaireActivity extends AIFBase_Paid {
   
	private SolitaireGridView  mSolitaireView;
	private SoundManager mSoundManager;
	private boolean mDraw3Cards;
	public boolean mActionBarActive;
	
	private int mDealMode;
	private int mDealNumberLevel1;
	private int mDealNumberLevel2;
	private int mDealNumberLevel3;
	
	private int mMoveToAfterDismissLayout;

	private boolean mScreenTransitions;
	/**
	 * Deal modes 1 to 3 each keep their own deal number; any other mode gives 0.
	 */
	public int getDealNumber(){if(mDealMode == 1)return mDealNumberLevel1;else if(mDealMode == 2)return mDealNumberLevel2;else if(mDealMode == 3)return  mDealNumberLevel3;else return 0;}
	private View.OnClickListener mClickListener;
	
	private int mAppState;

	//========================================================================
	//					Core Handler Link
	//========================================================================
	
	public void changeCurrentStage_Request(int newState, boolean bAutoGen)
	{
		// The menu and action bar are closed before the screen changes so that neither is left
		// over the next layout.
		closeOptionsMenu();
	if(	mActionBarActive){ActionBarAPIWrapper.hideActionBar(this.mActivityContext);}	

    	if(mSolitaireView != null)
		 mSolitaireView.handlerCleanUp();
    	// State 7 is the game screen; the game is saved and its timer stopped before leaving it.
    	if(mAppState == 7)
    	{
       	 if(findViewById(uk.co.zalnovik.solitaire.R.id.adcontainer) != null)
         ((LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.adcontainer)).setVisibility(View.INVISIBLE);	
    		//Save the game before leaving the game screen
    		if(newState == -1)
    		{
    			// On back (-1) a save is tried whatever the game is doing, and its result is not
    			// checked.
    			saveEverything(false, true, false, false);
    		}
    		else
    		{
        		// Otherwise a save is forced only when the game can be interrupted now; if that
        		// save fails the saved game is deleted and the screen change is abandoned.
        		if(mSolitaireView.IsGameInterruptibleNow() == true)
        			if(!saveEverything(false, true, false, false))  //Force save now if game is in an interruptible state
        			{
        				// Deleting the file keeps a partly written save from being loaded later.
        				deleteFile("solitaire-savegame.save");  //Saving failed - kill the saved game
        				return;                                                
        			}
    		}

    		mSolitaireView.stopTimer();
    	}
		
        //==============================================================================================================
        //  Do we need a transition?
        //==============================================================================================================

    	if(bAutoGen == false && mScreenTransitions == true && (findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null))
    	{
    		//Remember where to go once the current layout has been dismissed
    		mMoveToAfterDismissLayout = newState;

     		 //For title screen, fade out quickly in addition to closing the tiles
    		if(mAppState == 0)
    		{
            	// Fade from fully opaque to transparent over 500 ms; fill-after keeps the image
            	// hidden once the fade ends.
            	Animation alphaAnimation = new AlphaAnimation(1, 0);
            	alphaAnimation.setDuration(500);
                alphaAnimation.setStartTime(0);
                alphaAnimation.setStartOffset(0);
                alphaAnimation.setFillBefore(false);
                alphaAnimation.setFillAfter(true);
       		    ((ImageView)findViewById(uk.co.zalnovik.solitaire.R.id.ImageView01)).startAnimation(alphaAnimation);    			
    		}
    		
        	//Dismiss the current layout - the next one is set once it has gone
            ((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).dismissLayout();
    	}
    	else    	
      	{
      		//No transition - switch immediately
            changeCurrentStage_Final(newState, false);
      	}
	}
	

    @Override
    public boolean checkIfExternalStatsFileExists()
    {
		// Either mounted state lets the stats files be read, so the read-only state counts as
		// well.
		String state = Environment.getExternalStorageState();
		boolean exists = false;

		//Only look for the stats file if external storage can at least be read
		if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			File arndirectory = Environment.getExternalStorageDirectory();
			// The stats file of either the paid or the free build counts as present.
			exists = new File(arndirectory, "AI Factory Stats//" + "Solitaire.stats").exists();
			if(!exists && new File(arndirectory, "AI Factory Stats//" + "SolitaireFree.stats").exists())
				exists = true;
		}
		return exists;
    }
    
	//========================================================================
	//                Process Event Filters
	//========================================================================
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// A digit key typed while in a game moves focus to the game view, so that the view
		// receives the keystroke. Both the key code and the Unicode character are checked.
		if(mAppState == 7)
    	 if(event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9)
    	 {
    		         mSolitaireView.requestFocus();		
    	 }
		
		if(mAppState == 7)
     	 if(event.getUnicodeChar() >= '0' && event.getUnicodeChar() <= '9')
     	 {
     		         mSolitaireView.requestFocus();		
     	 }
     	
	    	//Menu button opens the in-game dialog
	        if(event.getKeyCode() == KeyEvent.KEYCODE_MENU)
	        {
	           // Menu, back and volume keys act on key-down only, but they are always consumed, so
	           // the key-up never reaches the superclass.
	           if(event.getAction() != KeyEvent.ACTION_UP) 
	           {      
	        	
                       if(mAppState == 7)
                       {
                    	    //Don't interrupt an in-progress dismissal
                    	    if(findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null)
                    	    if(((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).getLayoutState() != 1)
                    	    	 return true;

                       		    //Remove possible hint overlay
                    	       if((mSolitaireView.viewAccessMode == 1)&&(mSolitaireView.m_animateMoveType == 3))
                        	        {
                        	            mSolitaireView.cancelHintAnimation();
             	                    }   

                       		// The in-game dialog is not shown while a move cannot be interrupted,
                       		// once the match is over, or while a solution is being shown.
                       		if((mSolitaireView.IsGameInterruptibleNow() == false)||(mSolitaireView.isMatchOver() == true)||(mSolitaireView.m_inSolutionMode == true))
     	                     {
                       			return true;
     	                     }		
                       		
		                	showDialog(4);
                       }
	           }
	           return true;
	        }
	        
	    	//Back button leaves the current screen
	       if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
	        {
	           if(event.getAction() != KeyEvent.ACTION_UP)
	           {
	        	   //Don't interrupt an in-progress dismissal
      	    	    if(findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null)
         	    	    if(((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).getLayoutState() != 1)
                         return true;
	        	   
	        	   // testLeaveGame decides whether back may leave the screen; the request skips
	        	   // the transition because bAutoGen is true.
	        	   if(testLeaveGame(-1) == true)
		           {	
			             changeCurrentStage_Request(-1, true);
		           }
	           }
	           return true;
	        }
  	        
	    	//Volume keys control the game's sound volume
	       if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
	        {
	           if(event.getAction() != KeyEvent.ACTION_UP)
	           {
	        	   if(mSoundManager != null)
	               mSoundManager.increaseVolume();
	           }
	           return true;
	        }
	        
	       if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
	        {
	           if(event.getAction() != KeyEvent.ACTION_UP)
	           {
	        	   if(mSoundManager != null)
		           mSoundManager.decreaseVolume();
	           }
	           return true;
	        }

	   
    	return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
    	switch(mAppState)
    	{
    	// Touches are passed on normally until the layout reaches state 1. After that, a down or
    	// up that no child handles is sent to the play button, so that a tap anywhere starts the
    	// game.
    	case 0:  //Title screen - a touch that isn't handled is passed to the play button
    		if(findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null)
                 if(((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).getLayoutState() != 1)
                  return super.dispatchTouchEvent(event);
    		
    		if(!super.dispatchTouchEvent(event))
    		if(findViewById(uk.co.zalnovik.solitaire.R.id.ButtonPlay) != null)
    		if((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP))
    		findViewById(uk.co.zalnovik.solitaire.R.id.ButtonPlay).dispatchTouchEvent(event);
    		
    		return true;

    	case 4:
    		     if(findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null)
                      if(((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).getLayoutState() != 1)
                       return super.dispatchTouchEvent(event);
    		  
    	    	// State 4 stops the scrolling timer on every touch once its layout is in state 1.
    	    	stopScrollingTimer();
    	    	
    		 return super.dispatchTouchEvent(event);

    	case 7:  //In-Game State
   		// A touch-down during a hint animation cancels the hint and is still passed on.
   		if((event.getAction() == MotionEvent.ACTION_DOWN)&&(mSolitaireView.viewAccessMode == 1)&&(mSolitaireView.m_animateMoveType == 3))
   		{
             mSolitaireView.cancelHintAnimation();
             return super.dispatchTouchEvent(event);    	
   		}
     	// During an automatic solution, a lift that no view handles stops the solution. It also
     	// turns the nav button back to its other image and posts message 109 once, after clearing
     	// any copy already queued.
     	if((event.getAction() == MotionEvent.ACTION_UP)&&(mSolitaireView.m_inSolutionMode == true)&&(mSolitaireView.m_solutionAuto == true)&&(mSolitaireView.isSolutionOver() == false))
    	{
            boolean toPassBack = super.dispatchTouchEvent(event);
            if(toPassBack == false)  //An unhandled touch stops the automatic solution
            {
               mSolitaireView.stopAutoSolution();
               ((ImageButton)findViewById(uk.co.zalnovik.solitaire.R.id.ButtonNav3)).setImageResource(uk.co.zalnovik.solitaire.R.drawable.src_nav4);
               mActivityHandler.removeMessages(109);
               mActivityHandler.sendMessage(mActivityHandler.obtainMessage(109));
            }
            return toPassBack;
    	}
    	
   		return super.dispatchTouchEvent(event);
    	}
    	
    	return super.dispatchTouchEvent(event);    
	}
    
	@Override
	public int getGameSpecificHardcodedPushes(String in)
	{
		return 0;	
	}
	
	//========================================================================
	//						 Formulas Section
	//========================================================================
	
    public void cleanUpStage(int currentState)
    {
      // State -1 has no views to clean up.
      if(currentState == -1) {return;}

   	 if(mSolitaireView != null)
   	 {
   	 mSolitaireView.cleanUpGridBaseView();
   	 // The grid view is cleaned up and its reference dropped on every screen change, whichever
   	 // screen is being left.
   	 mSolitaireView = null;
   	 }

   	 stopScrollingTimer();
     
   	                
   	 switch(currentState)
   	 {
   	 case 0:   //Title Screen

	    	// Listeners and focus are cleared for each screen's controls. The views are assumed to
	    	// exist apart from those that are null-checked.
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonPlay).setOnClickListener(null);
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonPlay).clearFocus();
   		  	 break;

   	 case 1:   //Cross Promo Screen
   		  
    		 for(int a = 0; a < mTotalCrossPromAds; a++)
    		 {
    			 // A null check guards the promo buttons, but each slot layout is cast and emptied
    			 // without one.
    			 if(findViewById(crossPromButtons[a]) != null)
    			 {
    		    	 ImageButton imageButton = ((ImageButton)findViewById(crossPromButtons[a]));
    					imageButton.setImageDrawable(null);
    	 		    	imageButton.setOnClickListener(null);
    	 		    	imageButton.clearFocus();
    			 }
    			 ((LinearLayout)findViewById(crossPromSlots[a])).removeAllViews();

    		 }
	    	 findViewById(uk.co.zalnovik.solitaire.R.id.CrossProm_ExitButton).setOnClickListener(null);
       	     findViewById(uk.co.zalnovik.solitaire.R.id.CrossProm_ExitButton).clearFocus();
       	     
       	     if(findViewById(uk.co.zalnovik.solitaire.R.id.CrossProm_ViewAll) != null)
       	     {
       	    	 findViewById(uk.co.zalnovik.solitaire.R.id.CrossProm_ViewAll).setOnClickListener(null);
           	  	 findViewById(uk.co.zalnovik.solitaire.R.id.CrossProm_ViewAll).clearFocus();
       	     }
    		  	break;
 
      case 4:   //Options Screen

	    findViewById(uk.co.zalnovik.solitaire.R.id.Pieces_Left).setOnClickListener(null);
	    findViewById(uk.co.zalnovik.solitaire.R.id.Pieces).setOnClickListener(null);
	    findViewById(uk.co.zalnovik.solitaire.R.id.Pieces_Right).setOnClickListener(null);	    
	    
    	  	findViewById(uk.co.zalnovik.solitaire.R.id.Background).setOnClickListener(null);
    	  	findViewById(uk.co.zalnovik.solitaire.R.id.BackgroundArrowLeft).setOnClickListener(null);
    	  	findViewById(uk.co.zalnovik.solitaire.R.id.BackgroundArrowRight).setOnClickListener(null);	    
	
    	  	findViewById(uk.co.zalnovik.solitaire.R.id.Settings_CheckBox01).setOnClickListener(null);
    	  	findViewById(uk.co.zalnovik.solitaire.R.id.Settings_CheckBox02).setOnClickListener(null);
    	  	findViewById(uk.co.zalnovik.solitaire.R.id.Settings_CheckBox03).setOnClickListener(null);
    	  	findViewById(uk.co.zalnovik.solitaire.R.id.Settings_CheckBox06).setOnClickListener(null);
    	 
	   	    findViewById(uk.co.zalnovik.solitaire.R.id.Settings_ExitButton).setOnClickListener(null);
	  	    findViewById(uk.co.zalnovik.solitaire.R.id.Settings_RecommendButton).setOnClickListener(null);
	
	        findViewById(uk.co.zalnovik.solitaire.R.id.Pieces_Left).clearFocus();
	        findViewById(uk.co.zalnovik.solitaire.R.id.Pieces).clearFocus();
	        findViewById(uk.co.zalnovik.solitaire.R.id.Pieces_Right).clearFocus();	    
	        
	     	findViewById(uk.co.zalnovik.solitaire.R.id.Background).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.BackgroundArrowLeft).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.BackgroundArrowRight).clearFocus();	    
	    	
	    	findViewById(uk.co.zalnovik.solitaire.R.id.Settings_CheckBox01).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.Settings_CheckBox02).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.Settings_CheckBox03).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.Settings_CheckBox06).clearFocus();
	       
	    	findViewById(uk.co.zalnovik.solitaire.R.id.Settings_ExitButton).clearFocus();
	       findViewById(uk.co.zalnovik.solitaire.R.id.Settings_RecommendButton).clearFocus();
	    	
        	  	break;
        	  	
   	 case 5:   //Help Screen
   		  
	    	findViewById(uk.co.zalnovik.solitaire.R.id.Help_ExitButton).setOnClickListener(null);
	     	findViewById(uk.co.zalnovik.solitaire.R.id.ScrollView).clearFocus();    	
		    findViewById(uk.co.zalnovik.solitaire.R.id.Help_ExitButton).clearFocus();

		  	break;

   	 case 9:   //Stats Summary Screen
   		  
   		    findViewById(uk.co.zalnovik.solitaire.R.id.Stats_ExitButton).setOnClickListener(null);
	   		findViewById(uk.co.zalnovik.solitaire.R.id.Stats_ExitButton).clearFocus();
	      	findViewById(uk.co.zalnovik.solitaire.R.id.Stats_ResetButton).setOnClickListener(null);
	   		findViewById(uk.co.zalnovik.solitaire.R.id.Stats_ResetButton).clearFocus();

		  	break;

   	 case 7:  //Game State

	    	findViewById(uk.co.zalnovik.solitaire.R.id.solitaire).requestFocus();

	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonUndo).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonHint).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonGame).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonOptions).clearFocus();
            findViewById(uk.co.zalnovik.solitaire.R.id.autocomplete).clearFocus();

	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonNav1).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonNav2).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonNav3).clearFocus();
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonNav4).clearFocus();

	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonUndo).setOnClickListener(null);
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonHint).setOnClickListener(null);
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonGame).setOnClickListener(null);
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonOptions).setOnClickListener(null);
	        findViewById(uk.co.zalnovik.solitaire.R.id.autocomplete).setOnClickListener(null);

	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonNav1).setOnClickListener(null);
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonNav2).setOnClickListener(null);
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonNav3).setOnClickListener(null);
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonNav4).setOnClickListener(null);
	    	
	       	if(findViewById(uk.co.zalnovik.solitaire.R.id.adcontainer) != null)
	        ((LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.adcontainer)).removeAllViews();

	    	if(findViewById(uk.co.zalnovik.solitaire.R.id.animation) != null)
	    	((SnowLayout)findViewById(uk.co.zalnovik.solitaire.R.id.animation)).clearSnowAnimation();
	    	
	    	if(findViewById(uk.co.zalnovik.solitaire.R.id.animation_star) != null)
	    	((StarLayout)findViewById(uk.co.zalnovik.solitaire.R.id.animation_star)).clearStarAnimation();

		  	break;
   	 }

   	 
   	 // Unhooking the handler and turning off animations stops a late callback from reaching the
   	 // activity after the stage has gone.
   	 if(findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null)
   	 {
   	 ((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).setActivityHandler(null);
   	 ((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).setAnimationsActive(false);
   	 }
    }
    
	@Override
	protected String getRateMeText()
	{
		 return getString(uk.co.zalnovik.solitaire.R.string.rate_body);
	}
	
	int getDefaultPieceSelection()
	{
		 // Screen size config 1 gives piece set 2. Every other case gives 1, so the landscape and
		 // portrait checks against 400 px do not change the result.
		 if(this.mConfigScreenSize == 1)
		 return 2;
		 else
		 {
			 if(mConfigScreenSize <= 2)
			 	{
				 if(mInLandscape == true)
				 {
					 if(mScreenSize[1] < 400)
					 return 1;
				 }
				 else
				 {
					 if(mScreenSize[0] < 400)
					     return 1;		 
				 }
			 }
		 }
		 return 1;
	}
	
	//Game score plus a bonus that shrinks as the time taken grows
	public int getOverallScore(int onScreenTime)
	{
		// The time bonus is ScoreMax divided by the seconds taken, so 700000 / 100 s gives 7000;
		// anything under 30 s gets no bonus at all, which also keeps a zero time from dividing by
		// zero.
		int ScoreMax = 1000 * 700;
		
		int GHTime = 0;
		if(onScreenTime >= 30) GHTime = ((ScoreMax / onScreenTime));

		return mSolitaireView.getScore() + GHTime ;
	}
	
	//Time in seconds, but never less than an estimate worked out from the moves, undos and hints used
	public int getGameTime()
	{
		  int[] PowerupArray;		
		  int Milliseconds;
		  int UndoDeduction = 206;

		  PowerupArray = mSolitaireView.eng_getTableCards(5, 0);
		  // Rounds the elapsed milliseconds up to whole seconds, so 1 ms counts as 1 and 1000 ms
		  // as 1; despite its name the variable holds seconds.
		  Milliseconds = (int)((mSolitaireView.mTimeIntoPuzzle + 999) / 1000L);
		  
		  // Index 4 of the array returned for query (5, 0) is taken as the total move count;
		  // auto-complete moves are subtracted here and added back at a lighter weight further
		  // down.
		  int movesMade = PowerupArray[4] - mSolitaireView.m_autoCompleteMovesMade;   //Auto-complete moves are weighted separately below
		  int BaseEst;
		  // The base estimate is in milliseconds: each move counts UndoDeduction (206) above or
		  // below a par of 60 moves and 14 s for draw-3 games, or 76 moves and 18 s for draw-1
		  // games, so it can go negative for a short game.
		  if(mDraw3Cards)
			  BaseEst = (movesMade - 60) * UndoDeduction + 14000;
		  else
			  BaseEst = (movesMade - 76) * UndoDeduction + 18000;

		  // Each auto-complete move adds only 30 ms, and one extra UndoDeduction is always added.
		  BaseEst += mSolitaireView.m_autoCompleteMovesMade * 30 + UndoDeduction;
		  // Undos add 206 ms each and hints add 1000 ms each; the trailing 999 makes the division
		  // below round up. Example: draw-1, 80 moves, no auto-complete, 2 undos and 1 hint gives
		  // 824 + 18000 + 206 + 412 + 1000 + 999 = 21441, which becomes 21 s.
		  BaseEst += mSolitaireView.m_undosDone * UndoDeduction + mSolitaireView.m_hintsDone * 1000 + 999;
		  BaseEst = BaseEst / 1000;
         
		  // The reported time is never less than the estimate, so a game finished faster than the
		  // estimate allows is scored as the estimate.
		  if(Milliseconds >= BaseEst) return Milliseconds ; else return BaseEst;
	}
	
	@Override
	public View.OnClickListener getOnClickListener()
	{
		return mClickListener;
	}
	
	@Override
	public int getSignInButton_ViewID() {return uk.co.zalnovik.solitaire.R.id.sign_in_button;}
	
	@Override
	public int getSignOutButton_ViewID(){return uk.co.zalnovik.solitaire.R.id.sign_out_button;}

	@Override
	public int getGooglePlusText_ViewID() {return uk.co.zalnovik.solitaire.R.id.TextViewGoogle;}

	@Override
	public int getGooglePlusText1_StringID() {return uk.co.zalnovik.solitaire.R.string.google1;}

	@Override
	public int getGooglePlusText2_StringID() {return uk.co.zalnovik.solitaire.R.string.google2;}
    
}
