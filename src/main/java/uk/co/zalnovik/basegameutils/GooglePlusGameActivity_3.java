/*
 * Connects a game activity to Google Play Games turn-based multiplayer: it switches the sign-in
 * and sign-out controls, starts, loads, leaves, cancels, finishes and rematches matches, and sends
 * every asynchronous result to an overloaded processResult. Each result goes through
 * checkStatusCode, and for update, leave and load results also through testMatchNeedsToBeUpdated,
 * before mMatch and isDoingTurn change and the subclass hooks run
 * (updateMultiplayerMatch_Specific, updateBoardLockMultiplayer, startMultiplayerMatch,
 * testForEndOfMatch_Specific). mMatch is shared state that the participant helpers read directly,
 * so a match must be stored before they are called. onSignInSucceeded registers the listeners and
 * replays the action queued in mMoveToAfterSignIn, and onActivityResult turns the opponent picker
 * and inbox results into new or resumed matches.
 */
package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.Participatable;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.ArrayList;

import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * Subclasses must supply IsAmazonVersion, UsesMultiplayer and UsesCloudSave; every other hook has
 * an empty or default body, so a subclass overrides only what its screens need.
 */
abstract public class GooglePlusGameActivity_3 extends BaseGameActivity 
  implements OnInvitationReceivedListener, 
			 OnTurnBasedMatchUpdateReceivedListener {

    /**
     * Shared log tag for every Log.d call in this class.
     */
    final static String TAG = "Multiplayer";

    // Request codes for the UIs that we show with startActivityForResult:
    final static int RC_SELECT_PLAYERS = 10000;
    /**
     * onActivityResult handles only these two codes itself; any other code is left to the
     * superclass call made first in that method.
     */
    final static int RC_LOOK_AT_MATCHES = 10001;

    public static final int RC_RESOLVE = 5000;
    /**
     * onSignInSucceeded passes the literal 5001, the same value, when it opens the achievements
     * and leaderboard screens, and onActivityResult has no case for it, so those results get no
     * handling here.
     */
    public static final int RC_UNUSED = 5001;

    /**
     * Passed as the duration argument of every Toast.makeText call in this class.
     */
    static final int TOAST_DELAY = 2000;
    /**
     * Holds the dialog from the latest showWarning call; each call replaces it.
     */
    private AlertDialog mAlertDialog;
    protected String mNetworkMessage = null;
    protected boolean mRecapMoveInProgress = false;

    /**
     * Caches a positive check only; once true, isGooglePlusCompatible skips the version test, but
     * IsAmazonVersion() is still tested first on every call.
     */
    protected boolean googlePlusCompatible = false;
    /**
     * Read only by isGooglePlusSwitchedOn, and only while the player is not signed in.
     */
    protected boolean googlePlusSwitchedOff = false;
    
    /**
     * True only while the held match reports turn status 1; it is recomputed from each match
     * result and cleared right after any request that ends or hands over the turn.
     */
    public boolean isDoingTurn = false; //(turn-based)
    
    /**
     * Action to replay once sign-in succeeds: 1 achievements, 2 all leaderboards, 3 the one
     * leaderboard named by mMoveToAfterSignIn_specific, 4 opponent picker, 5 quick match, 6 match
     * inbox; -1 means none, and onSignInSucceeded resets it to -1.
     */
    public int mMoveToAfterSignIn = -1;
    public String mMoveToAfterSignIn_specific;
    
    /**
     * Current match; the participant helpers and several result paths dereference it without a
     * null check, so it must be set first by updateMultiplayerMatch or a processResult branch.
     */
    public TurnBasedMatch mMatch;

    /**
     * Loaded once from assets on first use by prepareSignInButtons and reused afterwards.
     */
    public Typeface mGoogleFont = null;

    /**
     * Passes 1 to the superclass constructor, the value the other constructor takes as
     * requestedClients.
     */
    public GooglePlusGameActivity_3() {
        super(1);
    }

    public GooglePlusGameActivity_3(int requestedClients) {
        super(requestedClients);
    }
    
    // Amazon
    abstract public boolean IsAmazonVersion();

    /**
     * When true, onSignInSucceeded registers this activity as invitation and match-update listener
     * and then calls multiplayerResume.
     */
    abstract public boolean UsesMultiplayer();

    //
	// Buttons, optional
	//
	/* (optional) */ public int getGooglePlusText_ViewID() {
    	// Returning -1 leaves that element out: the plus-one and switch-off ids are compared with
    	// -1 before lookup, the other ids are guarded only by the null check on findViewById.
    	return -1; 

    }
	/* (optional) */ public int getGooglePlusText1_StringID() {
		return -1; 

    }
	/* (optional) */ public int getGooglePlusText2_StringID() {
		return -1; 

    }
    /* (optional) */ public int getSignInButton_ViewID() {
    	return -1; 

    }
    /* (optional) */ public int getSignOutButton_ViewID() {
    	return -1; 

    }
    /* (optional) */ public int getPlusOneButton_ViewID() {
    	return -1; 

    }
    /* (optional) */ public int getSwitchOffButton_ViewID() {
    	return -1; 

    }
    /**
     * Does nothing unless isGooglePlusCompatible() is true; otherwise it wires the listener to
     * both buttons and shows either the signed-in or signed-out layout, with the sign-in button in
     * the bundled Roboto font and the sign-out button and text in the caller's tf and tfStyle.
     */
    public void prepareSignInButtons(View.OnClickListener googlePlusListener, Typeface tf, int tfStyle) {
    	if (isGooglePlusCompatible()) {
    		// Lazy load keeps the asset read to the first call only.
    		if (mGoogleFont == null)
                mGoogleFont = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
    		
    		// Each view is looked up again instead of cached, so a missing id simply skips that
    		// step.
    		if (findViewById(getSignInButton_ViewID()) != null)
    		    ((Button)findViewById(getSignInButton_ViewID())).setTypeface(mGoogleFont, Typeface.NORMAL);  
    		
    		if (findViewById(getSignInButton_ViewID()) != null)
    		    findViewById(getSignInButton_ViewID()).setOnClickListener(googlePlusListener);
    		
    		if (findViewById(getSignOutButton_ViewID()) != null) {
    		    findViewById(getSignOutButton_ViewID()).setOnClickListener(googlePlusListener); 
 		   	    ((Button)findViewById(getSignOutButton_ViewID())).setTypeface(tf, tfStyle);             
    		}
    		
    		// Signed-in branch matches the layout onSignInSucceeded sets, except that the
    		// switch-off checkbox is not touched here.
    		if (isSignedIn()) {
    			if (findViewById(getGooglePlusText_ViewID()) != null) {
    			    ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());    
    			    ((TextView)findViewById(getGooglePlusText_ViewID())).setTypeface(tf, tfStyle); 
    			}
    			
    			if (findViewById(getSignInButton_ViewID()) != null)
    			    findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);  
    			if (findViewById(getSignOutButton_ViewID()) != null)
    			    findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);   
    			if (getPlusOneButton_ViewID() != -1 && (findViewById(getPlusOneButton_ViewID()) != null)) {
    			    findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
    			}

    						
    		} else {
    			// Signed-out branch matches onSignInFailed, plus the typeface change.
    			if (findViewById(getGooglePlusText_ViewID()) != null) {
    			    ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());  
    			    ((TextView)findViewById(getGooglePlusText_ViewID())).setTypeface(tf, tfStyle); 
    			}
    			
    			if (findViewById(getSignInButton_ViewID()) != null)
    			    findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);  
    			if (findViewById(getSignOutButton_ViewID()) != null)
    			    findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
    			if (getPlusOneButton_ViewID() != -1 && (findViewById(getPlusOneButton_ViewID()) != null)) {
    				findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
    			}

    			  			
    		}
    	 }
    }
	
	//
	// GP/Cloud/Multiplayer functions
	//
	// Cloud save
	/* (required) */ abstract public boolean UsesCloudSave();
	/**
	 * Hook for cloud-save loads; empty unless a subclass overrides it.
	 */
	public void onStateLoaded(int statusCode, int key, byte[] data) {}
	
	public void startGame() {}
    /* (optional) */ public byte[] onStateConflict(byte[] local, byte[] server) {return null;}
	
    /**
     * Hook with an empty body; nothing in this class calls it.
     */
    public void saveGameBeforeLogin() {}


	/**
	 * Overridable entry point; leaveMatch calls getNextParticipantId_AddOne directly, so an
	 * override here does not change who receives the turn when leaving.
	 */
	public String getNextParticipantId() {
		
		return getNextParticipantId_AddOne();
		
	}
	// Returns the participant id of the player to have the next turn.
    public String getNextParticipantId_AddOne() {
    	
    	Log.d(TAG,"getNextParticipantId ORIGINAL");
        String myID = Games.Players.getCurrentPlayerId(getApiClient());
        String participantID = mMatch.getParticipantId(myID);
        ArrayList<String> participantIDs = mMatch.getParticipantIds();
        int desiredIndex = -1;
        // The loop does not break, so desiredIndex ends as one past the last position equal to
        // this player's participant id; it stays -1 if no id matches.
        for (int i = 0; i < participantIDs.size(); ++i) {
            if (participantIDs.get(i).equals(participantID)) {
                desiredIndex = i + 1;
            }
        }
        String res;
        // Example with ids [p1, p2, p3]: for p2, desiredIndex is 2 and p3 is returned; for p3,
        // desiredIndex is 3, equal to the size, so the wrap branch below runs.
        if (desiredIndex < participantIDs.size()) {
            res = participantIDs.get(desiredIndex);
        } else {
            // looped
            if (mMatch.getAvailableAutoMatchSlots() > 0) {
            	// With open auto-match slots the wrap yields null instead of the first id, and
            	// leaveMatch passes that null on as the next participant.
            	res = null;
            } else {
            	res = participantIDs.get(0);
            }

        }

        return res;
    }
	
    /**
     * Same search as getNextParticipantId_AddOne, but it always wraps to index 0 and ignores
     * mMatch.getAvailableAutoMatchSlots(). Example: two participants with own index 1 gives 2,
     * which becomes 0.
     */
    public int getNextParticipantIndex() {
    	
    	Log.d(TAG,"getNextParticipantIndex");
        String myID = Games.Players.getCurrentPlayerId(getApiClient());
        String participantID = mMatch.getParticipantId(myID);
        ArrayList<String> participantIDs = mMatch.getParticipantIds();
        int desiredIndex = -1;
        for (int i = 0; i < participantIDs.size(); i++) {
            if (participantIDs.get(i).equals(participantID)) {
                desiredIndex = i + 1;
            }
        }
        int res;
        if (desiredIndex < participantIDs.size()) {
            res = desiredIndex;
        } else {
            // looped back
 
            res = 0;

        }

        return res;
    }
	
	
	//
	// Multiplayer game
	//
    public int getMultiplayerParticipantCount() {
    	// Counts every participant id in mMatch, this player's own included.
    	return  mMatch.getParticipantIds().size();
    }
    
    /**
     * Variant passed to setVariant for both quick matches and picker-created matches; 0 unless
     * overridden.
     */
    public int getMultiplayerVariant_Specific() {return 0;}

    /**
     * Returns this player's zero-based position in mMatch.getParticipantIds(), or -1 when the id
     * is not in the list; with ids [p1, p2] and own id p2 the result is 1.
     */
    public int getMultiplayerMyParticipantSlot() {
    	
        String myID = Games.Players.getCurrentPlayerId(getApiClient());
        String participantID = mMatch.getParticipantId(myID);
        ArrayList<String> participantIDs = mMatch.getParticipantIds();
        int myParticipantIndex = -1;
        for (int i = 0; i < participantIDs.size(); i++) {
            if (participantIDs.get(i).equals(participantID)) {
            	myParticipantIndex = i;
                break;
            }
        }
        

        return myParticipantIndex;
    }
	
    /**
     * Reads from getParticipants(), not getParticipantIds(); returns null when mMatch is null or
     * index is past the last participant.
     */
    public Uri getMultiplayerPlayerSmallAvatar(int index) {
    	Uri res = null;
    	Participatable notifyMatch = mMatch;
    	if (notifyMatch != null) {	
	        ArrayList<Participant> participants = notifyMatch.getParticipants();
	        // Only the upper bound is tested here.
	        if (index <= (participants.size() - 1)) {
	            Participant p = participants.get(index);
	            res = p.getIconImageUri();	       
	        }
    	}
        
        return res;    	
    }
    /**
     * Returns "You" only when meExists is true and the participant's getParticipantId() equals
     * this player's participant id; otherwise it returns the display name.
     */
    public String getMultiplayerPlayerName(int index, boolean meExists) {
    	String res = null;
        Participatable notifyMatch = mMatch;
        
    	if (notifyMatch != null) {
    		String myID = Games.Players.getCurrentPlayerId(getApiClient());
            String participantID = mMatch.getParticipantId(myID);
    		ArrayList<Participant> participants = notifyMatch.getParticipants();
	        if (index <= (participants.size() - 1)) {
	            Participant p = participants.get(index);
	            if (participantID != null && participantID.equals(p.getParticipantId()) && meExists)
	            	res = "You";
	            else
	            	res = p.getDisplayName();
	        }
    	}
    	
        return res;    	
    }
    /**
     * Returns 0 when there is no match or the index is past the end, otherwise the participant's
     * getStatus() value.
     */
    public int getMultiplayerPlayerStatus(int index) {
    	int res = 0;
    	Participatable notifyMatch = mMatch;
    	if (notifyMatch != null) {	
	        ArrayList<Participant> participants = notifyMatch.getParticipants();
	        if (index <= (participants.size() - 1)) {
	            Participant p = participants.get(index);
	            res = p.getStatus();
	        }
    	}
        return res;    	
    }    
    /* (optional) */ public OnInvitationReceivedListener getOnInvitationReceivedListener() {return null;    
    }    

	/**
	 * Returns false only for statuses 3 and 4, which makes updateMultiplayerMatch stop and call
	 * testForEndOfMatch_Specific; every listed status clears isDoingTurn.
	 */
	public boolean checkMatchStatus(TurnBasedMatch match) {
		Log.d(TAG, "----checkMatchStatus");
		switch (match.getStatus()) {
		  case 0: // auto-matching
			 Log.d(TAG,"----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING");
			 isDoingTurn = false; // not our turn yet
			 return true;
		  case 2: // complete
			 Log.d(TAG,"----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_COMPLETE");
			 isDoingTurn = false; // match is done
			 return true;
		    
		  case 3: // expired
			 Log.d(TAG,"----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_EXPIRED");
		     isDoingTurn = false;
		     return false;
		  case 4: // canceled
			 Log.d(TAG,"----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_CANCELED");
		     isDoingTurn = false; // canceled
		     return false;
		}

		// Any status not listed, such as 1, leaves isDoingTurn unchanged and is accepted.
		return true;
	}    
    
	
    /**
     * No request is made when mMatch is null; otherwise the cancel result ends in
     * processResult(CancelMatchResult).
     */
    public void cancelMatch() {
		Log.d(TAG,"cancelMatch");
    	if (mMatch != null) {

    		
            // OK to cancel
    		Games.TurnBasedMultiplayer.cancelMatch(getApiClient(),
    				mMatch.getMatchId()).setResultCallback(
    				new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
    					@Override
    					public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
    						processResult(result);
    					}
    				});
            
            // Cleared immediately; the result is handled later by processResult(CancelMatchResult).
            isDoingTurn = false;
        }
    }
	
    /**
     * Its result is handled by the public processResult(UpdateMatchResult), which is gated by
     * testMatchNeedsToBeUpdated.
     */
    public void finishMatch() {
		Log.d(TAG,"finishMatch");
        if (mMatch != null) {
        	
        	// isDoingTurn is recomputed from the match here, and the request is sent only when
        	// getTurnStatus() is 1.
        	isDoingTurn = (mMatch.getTurnStatus() == 1); // my turn
            if (isDoingTurn) {
        		Games.TurnBasedMultiplayer.finishMatch(getApiClient(),
        				mMatch.getMatchId()).setResultCallback(
        				new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
        					@Override
        					public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
        						processResult(result);
        					}
        				});
                isDoingTurn = false;    //stop them making any more moves
                
        		Log.d(TAG,"finishMatch done, as it was your turn");

            } else {
            	Log.d(TAG,"finishMatch not done - wasn't your turn");
            }
        }
    }
    
    /**
     * Both branches report to processResult(LeaveMatchResult); nothing is sent when mMatch is
     * null.
     */
    public void leaveMatch() {
		Log.d(TAG,"leaveMatch");
		if (mMatch != null) {
	        // Leaving during one's own turn must name who plays next, so the id comes from
	        // getNextParticipantId_AddOne and can be null when auto-match slots are open.
	        if (mMatch.getTurnStatus() == 1) { // my turn
	            // pass on turn to next participant and leave
	            String nextParticipantId = getNextParticipantId_AddOne();
	            Games.TurnBasedMultiplayer.leaveMatchDuringTurn(getApiClient(),
	                    mMatch.getMatchId(), nextParticipantId).setResultCallback(
	                    new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
	                        @Override
	                        public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
	                            processResult(result);
	                        }
	                    });

	        } else {
	            Games.TurnBasedMultiplayer.leaveMatch(getApiClient(),
	                    mMatch.getMatchId()).setResultCallback(
	                    new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
	                        @Override
	                        public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
	                            processResult(result);
	                        }
	                    });

	        }
	        // Cleared on both branches as soon as the request is sent, before any result arrives.
	        isDoingTurn = false;
		}
    }

    /**
     * The loaded match is applied only if testMatchNeedsToBeUpdated accepts it; see
     * processResult(LoadMatchResult).
     */
    public void loadMatch(String matchId) {
		Log.d(TAG,"loadMatch");
        Games.TurnBasedMultiplayer.loadMatch(getApiClient(), matchId).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.LoadMatchResult result) {
                        processResult(result);
                    }
                });
    }
    
    /**
     * Uses the id of the match passed in, not mMatch; the new match comes back through
     * processResult(InitiateMatchResult).
     */
    public void rematch(TurnBasedMatch match) {
		Log.d(TAG,"REMATCH");
        Games.TurnBasedMultiplayer.rematch(getApiClient(), match.getMatchId())
                .setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                        processResult(result);
                    }
                });
        isDoingTurn = false;
        
		Log.d(TAG,"rematch");
    }
    
    /**
     * Returns false without any request when signed out; true means only that the create request
     * was sent, not that a match exists yet.
     */
    public boolean onQuickMatchClicked() {
		Log.d(TAG,"onQuickMatchClicked");
		if (isSignedIn() == false) {
			Log.d(TAG,"onQuickMatchClicked NOT SIGNED IN");
    		return false;
    	}

        Bundle autoMatchCriteria = null;
        int minOpponents = 1;
        int maxOpponents = 1;
        // Exactly one auto-matched opponent, since min and max are both 1; the third argument 0
        // sets no exclusive bit mask.
        autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minOpponents, maxOpponents, 0);
        

        TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.builder();
        builder.setVariant(getMultiplayerVariant_Specific());
        builder.setAutoMatchCriteria(autoMatchCriteria);
        TurnBasedMatchConfig request = builder.build();

        ResultCallback callback = new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
            // Handle the result of the create match request.
            @Override
            public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                processResult(result);
            }
        };

        Games.TurnBasedMultiplayer
                .createMatch(getApiClient(), request)
                .setResultCallback(callback);
        return true;
    }
    
    //check if any games need my turn
    public void onCheckGamesClicked() {
		Log.d(TAG,"onCheckGamesClicked");
		if (isSignedIn() == false) {
			Log.d(TAG,"onCheckGamesClicked NOT SIGNED IN");
    		return;
    	}
        // The chosen match returns to onActivityResult under RC_LOOK_AT_MATCHES.
        startActivityForResult(Games.TurnBasedMultiplayer.getInboxIntent(getApiClient()), RC_LOOK_AT_MATCHES);
    }
    

    
    
    public void loadFromCloud() {}

    
    public void multiplayerResume() {
    }

    /**
     * Starts an asynchronous ImageManager load and returns true only when an avatar uri exists and
     * the view is empty or remove is true; for example, a view that already shows a drawable with
     * remove false gives false and keeps its image.
     */
    public boolean showPlayerProfileIcon(ImageView iv, int i_player, boolean remove) {

        ImageManager imageManager = ImageManager.create(this);
        

        Drawable drawable = iv.getDrawable();
        boolean sshow = false;
        
        Uri uri = getMultiplayerPlayerSmallAvatar(i_player);
        
        // getMultiplayerPlayerSmallAvatar returns null without a match or for an index past the
        // end, so no load happens then.
        if ((uri != null) &&
        	((drawable == null) || (remove == true))	)  {
        	
        	imageManager.loadImage(iv, uri);
            
            sshow = true;
        }
        return sshow;
    }

    
    //
    // UI
    //

    public void showUIPleaseWait_Specific() {

    }
    
    /**
     * Dialog is not cancelable, so only the OK button closes it; the empty click listener adds no
     * other action.
     */
    public void showWarning(String title, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(title).setMessage(
                message);
        bld.setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // click listener on the alert box
                    }
                });
        mAlertDialog = bld.create();
        mAlertDialog.show();
    }
    
    /* (optional) */ public boolean testMatchNeedsToBeUpdated(TurnBasedMatch match) { return false;}
    
    /**
     * Handles finishMatch results; with the default testMatchNeedsToBeUpdated, which returns
     * false, it returns at once, so a subclass must override that hook to see any update here.
     */
    public void processResult(TurnBasedMultiplayer.UpdateMatchResult result) {
		Log.d(TAG,"TurnBasedMultiplayer.UpdateMatchResult");
    	
        TurnBasedMatch match = result.getMatch();

		if (this.testMatchNeedsToBeUpdated(match) == false)
		   return;

        // Status 5 (deferred) also passes checkStatusCode, so the state is applied from the
        // returned match even when the request is queued.
        if (checkStatusCode(match, result.getStatus().getStatusCode())) {
            isDoingTurn = (match.getTurnStatus() == 1); // my turn
            if (isDoingTurn) {
                updateMultiplayerMatch(match, false);
            } else {
            	// When it is not this player's turn the match is stored directly and only the
            	// board lock is refreshed, without the per-game update hook.
            	mMatch = match;
                updateBoardLockMultiplayer();
            }
        }
    }
    
    /**
     * A cancel result carries no match, so checkStatusCode and showErrorMessage get null for it.
     */
    private void processResult(TurnBasedMultiplayer.CancelMatchResult result) {
		Log.d(TAG,"TurnBasedMultiplayer.CancelMatchResult");
        if (!checkStatusCode(null, result.getStatus().getStatusCode())) {
            return;
        }
        // Runs only when the status passed; the cancelled match stays in mMatch.
        isDoingTurn = false;
        
        updateBoardLockMultiplayer();
        testForEndOfMatch_Specific();
    } 
    
    /**
     * Order matters: a null match, then the update gate, then the status code each end processing
     * before the board is relocked.
     */
    private void processResult(TurnBasedMultiplayer.LeaveMatchResult result) {
		Log.d(TAG,"TurnBasedMultiplayer.LeaveMatchResult");
        TurnBasedMatch match = result.getMatch();

        if (match == null)
        	return;
        
		if (this.testMatchNeedsToBeUpdated(match) == false)
		   return;        

        if (!checkStatusCode(match, result.getStatus().getStatusCode())) {
            return;
        }

        isDoingTurn = false;
        updateBoardLockMultiplayer();
    }
    
    /**
     * Called after a successful cancel and whenever checkMatchStatus rejects a match; empty unless
     * overridden.
     */
    public void testForEndOfMatch_Specific() {
    	
    }
    
    /**
     * Result of loadMatch; the gate runs on the loaded match before the status check, so a
     * rejected match never reaches showErrorMessage.
     */
    private void processResult(TurnBasedMultiplayer.LoadMatchResult result) {
		Log.d(TAG,"TurnBasedMultiplayer.LoadMatchResult");
        TurnBasedMatch match = result.getMatch();

		if (this.testMatchNeedsToBeUpdated(match) == false)
		   return;
        if (!checkStatusCode(null, result.getStatus().getStatusCode())) {
            return;
        }

        isDoingTurn = (match.getTurnStatus() == 1); // my turn
        if (isDoingTurn) {
            updateMultiplayerMatch(match, false);
        } else {
        	mMatch = match;
            updateBoardLockMultiplayer() ;
        }
    }
    
    /**
     * Handles results from quick match, the opponent picker and rematch, and unlike the update and
     * load paths it is not gated by testMatchNeedsToBeUpdated.
     */
    private void processResult(TurnBasedMultiplayer.InitiateMatchResult result) {
		Log.d(TAG,"TurnBasedMultiplayer.InitiateMatchResult");

        TurnBasedMatch match = result.getMatch();

        if (!checkStatusCode(match, result.getStatus().getStatusCode())) {
            return;
        }

        isDoingTurn = (match.getTurnStatus() == 1); // my turn
        // A match that already carries data is resumed with startup true; one with no data is new,
        // so it is started and the board lock refreshed.
        if (match.getData() != null) 
            updateMultiplayerMatch(match, true);       
        else {
            startMultiplayerMatch(match);
            updateBoardLockMultiplayer();
        }
    } 
    
    /**
     * Only statuses 0 and 5 return true; every other code, known or not, calls showErrorMessage
     * with a message and returns false. match may be null.
     */
    protected boolean checkStatusCode(TurnBasedMatch match, int statusCode) {
		Log.d(TAG,"checkStatusCode");
        switch (statusCode) {
            case 2: // client reconnect required
				Log.d(TAG,"checkStatusCode, STATUS_CLIENT_RECONNECT_REQUIRED");
            	showErrorMessage(match, statusCode, "Games client reconnect required");
                return false;
            case 6501: // inactive match
				Log.d(TAG,"checkStatusCode, STATUS_MATCH_ERROR_INACTIVE_MATCH");
            	showErrorMessage(match, statusCode, "This match is inactive.");
                return false;
            case 6500: // invalid participant state
				Log.d(TAG,"checkStatusCode, STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE");
            	showErrorMessage(match, statusCode, "Invalid participant - move possibly made out of turn");
                return false;
            case 6507: // locally modified
				Log.d(TAG,"checkStatusCode, STATUS_MATCH_ERROR_LOCALLY_MODIFIED");
            	showErrorMessage(match, statusCode, "This match has locally-modified data.  This operation cannot be performed until the match is sent to the server.");
                return false;
            case 6505: // already rematched
				Log.d(TAG,"checkStatusCode, STATUS_MATCH_ERROR_ALREADY_REMATCHED");
            	showErrorMessage(match, statusCode, "This rematch has already been started!");
                return false;
            // Deferred operations are accepted without any message.
            case 5: // operation deferred
				Log.d(TAG,"checkStatusCode, STATUS_NETWORK_ERROR_OPERATION_DEFERRED");
                return true;
            case 6: // operation failed
				Log.d(TAG,"checkStatusCode, STATUS_NETWORK_ERROR_OPERATION_FAILED");
            	showErrorMessage(match, statusCode, "Network error: Operation failed");
                return false;
            
            case 6001: // not a trusted tester
				Log.d(TAG,"checkStatusCode, STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER");
            	showErrorMessage(match, statusCode, "Anyone you invite must be a trusted tester");
                return false;
            case 0: // OK
				Log.d(TAG,"checkStatusCode, STATUS_OK");
                return true;
            case 1: // internal error
				Log.d(TAG,"checkStatusCode, STATUS_INTERNAL_ERROR");
            	showErrorMessage(match, statusCode, "Internal error");
                return false;
            default:
				Log.d(TAG,"checkStatusCode, default");

            	showErrorMessage(match, statusCode, "Unexpected status");
            	Log.d(TAG,"Did not have warning or string to deal with: "
                        + statusCode);
                return false;
        }
    }    
  
    /**
     * Empty by default, so failed statuses are only logged unless a subclass shows errorString.
     */
    public void showErrorMessage(TurnBasedMatch match,
            int statusCode, String errorString) {
    }
    
	/* (optional) */ public void updateBoardLockMultiplayer() {}
	/* (optional) */ public void updateMultiplayerMatch_Specific(
			TurnBasedMatch match, boolean IsMyTurn,
			boolean startup) {
	}

	/**
	 * Stores match in mMatch first so that finishMatch and the hooks below all see the new match.
	 */
	public void updateMultiplayerMatch(TurnBasedMatch match,
			boolean startup) {
		mMatch = match;
		Log.d(TAG, "--updateMultiplayerMatch");

        // match status 2 = complete, turn status 3 = complete
        if ((match.getStatus() == 2) && (match.getTurnStatus() != 3) ) {
        	// Example: match status 2 with turn status 1 makes finishMatch send the request and
        	// clear isDoingTurn; checkMatchStatus then accepts status 2, and case 1 below sets
        	// isDoingTurn true again and calls the hook with IsMyTurn true.
        	finishMatch();    //tie up those remaining ends!
        }
        // Expired or cancelled matches end here, after testForEndOfMatch_Specific, without the
        // turn switch below.
        if (checkMatchStatus(match) == false) {
        	testForEndOfMatch_Specific();

    		Log.d(TAG, "--updateMultiplayerMatch returned early");
        	return;
        }
        
		// Turn statuses not listed fall to default and leave isDoingTurn and the hooks untouched.
		switch (match.getTurnStatus()) {
		case 1: // my turn
			Log.d(TAG,
					"--updateMultiplayerMatch, MATCH_TURN_STATUS_MY_TURN");
			isDoingTurn = (match.getTurnStatus() == 1);
			updateMultiplayerMatch_Specific(match, true, startup);

			Log.d(TAG,
					"--updateMultiplayerMatch: TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN");
			break;
		// An invitation only relocks the board; updateMultiplayerMatch_Specific is not called for
		// it.
		case 0: // invited
			Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_INVITED");
			updateBoardLockMultiplayer();
			isDoingTurn = false;
			break;
		case 2: // their turn
			Log.d(TAG,
					"--updateMultiplayerMatch, MATCH_TURN_STATUS_THEIR_TURN");
			updateMultiplayerMatch_Specific(match, false, startup);
			isDoingTurn = false;
			break;
		case 3: // complete
			Log.d(TAG,
					"--updateMultiplayerMatch, MATCH_TURN_STATUS_COMPLETE");
			updateMultiplayerMatch_Specific(match, false, startup);
			isDoingTurn = false;
			break;
		default:
			break;
		}
	}

	
	/**
	 * Hook for matches that arrive with no data, from a new match result or the inbox; empty
	 * unless overridden.
	 */
	public void startMultiplayerMatch(TurnBasedMatch match) {}


	/**
	 * Shows a toast at the top centre naming the inviter; no other action is taken, and
	 * getOnInvitationReceivedListener is not consulted.
	 */
	@Override
    public void onInvitationReceived(Invitation invitation) {
		Log.d(TAG,"onInvitationReceived");
    	
        Toast toast = Toast.makeText(
                this,
                "An invitation has arrived from "
                        + invitation.getInviter().getDisplayName(), TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
    
    @Override
    public void onInvitationRemoved(String invitationId) {
		Log.d(TAG,"onInvitationRemoved");
        Toast toast = Toast.makeText(this, "An invitation was removed.", TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }    

    /**
     * Only a toast is shown; mMatch is kept even when it is the removed match.
     */
    @Override
    public void onTurnBasedMatchRemoved(String mMatchId) {
		Log.d(TAG,"onTurnBasedMatchRemoved");
        Toast toast = Toast.makeText(this, "A match was removed.", TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
    
    /**
     * The toast appears before the gate, so it is shown even when testMatchNeedsToBeUpdated
     * rejects the match and nothing else changes.
     */
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
		Log.d(TAG,"onTurnBasedMatchReceived ----------------------------------------------------------------");

        Toast toast = Toast.makeText(this, "A match was updated.", TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();

        if (this.testMatchNeedsToBeUpdated(match) == false)
		   return;
        updateMultiplayerMatch(match, false);
    } 
    
    /**
     * Returns null unless a subclass overrides it.
     */
    public RoomConfig.Builder makeBasicRoomConfigBuilder() {return null;} 
    
    /**
     * Does nothing when signed out; the picker's result returns to onActivityResult under
     * RC_SELECT_PLAYERS.
     */
    public void onStartMatchClicked() {
		Log.d(TAG,"onStartMatchClicked");
    	if (isSignedIn() == false) {
			Log.d(TAG,"onStartMatchClicked NOT SIGNED IN");
    		return;
    	}

		// Request match selection from Google
		int minOpponents = 1, maxOpponents = 1;

        // One to one opponent, with the final true allowing auto-match slots in the picker.
        Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(getApiClient(), minOpponents, maxOpponents, true);
		startActivityForResult(intent, RC_SELECT_PLAYERS);
    }

    
    /**
     * IsAmazonVersion() is tested before the cached flag, so a true result always wins over an
     * earlier positive check.
     */
    @Override
    protected boolean isGooglePlusCompatible() {
    	
    	//Android ver 2.3 or above
    	
    	if (IsAmazonVersion())
    		return false;
    	
    	if (googlePlusCompatible)
    		return true;
    	
    	// Only a positive result is cached; a lower version is tested again on each call.
    	if (HelperAPIs.getAndroidVersion()>=9) {
			googlePlusCompatible = true;
    		return true;
    	} 
    		
    	return false;

    }  
    
    /**
     * Signed in counts as on regardless of googlePlusSwitchedOff; when not signed in, the flag
     * decides, and an incompatible device is always off.
     */
    protected boolean isGooglePlusSwitchedOn() {
    	if (isGooglePlusCompatible()) {
    		if (isSignedIn())
    			return true;
    		else
    			return !googlePlusSwitchedOff;
    	} else
    		return false;
    }

    
    /**
     * Restores the signed-out layout without the isGooglePlusCompatible check or typeface changes
     * that prepareSignInButtons makes; the switch-off checkbox is left as it is.
     */
    @Override
    public void onSignInFailed()    
	  {
		if (findViewById(getGooglePlusText_ViewID()) != null)
		    ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());  					
		if (findViewById(getSignInButton_ViewID()) != null)
		    findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);	
		if (findViewById(getSignOutButton_ViewID()) != null)
			findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE); 
		
		if (getPlusOneButton_ViewID() != -1 && (findViewById(getPlusOneButton_ViewID()) != null)) 
			findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE); 

	  }
	
    
    /**
     * Order: signed-in layout, logging hook, queued action, reset of that action, listener
     * registration, then cloud load.
     */
    @Override
    public void onSignInSucceeded() {
    	
		if (findViewById(getGooglePlusText_ViewID()) != null)
			((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());  
		if (findViewById(getSignInButton_ViewID()) != null)
		    findViewById(getSignInButton_ViewID()).setVisibility(View.GONE); 
		if (findViewById(getSignOutButton_ViewID()) != null)
		    findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);  
		if (getPlusOneButton_ViewID() != -1 && (findViewById(getPlusOneButton_ViewID()) != null)) { 
			findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE); 
		}
		// Once signed in, the switch-off checkbox is greyed and disabled, and nothing in this
		// class enables it again.
		if (getSwitchOffButton_ViewID()!= -1 && (findViewById(getSwitchOffButton_ViewID()) != null)) {
			((CheckBox)findViewById(getSwitchOffButton_ViewID())).setTextColor(Color.GRAY);
			((CheckBox)findViewById(getSwitchOffButton_ViewID())).setEnabled(false);
			
		}

        // Hook with an empty body unless a subclass overrides it.
        processGoogleLogging();  

        // Each branch checks isSignedIn() again before opening its screen or request.
        if (mMoveToAfterSignIn == 1) {
        	if (isSignedIn()) {
        		Intent intent = Games.Achievements.getAchievementsIntent(getApiClient());
        		// Request code 5001, so the result passes through onActivityResult without a
        		// matching case.
        		startActivityForResult(intent, 5001);
        	}
        } else if (mMoveToAfterSignIn == 2) {
        	if (isSignedIn()) {
        		startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 5001);
        	}
        } else if (mMoveToAfterSignIn == 3) {
        	if (isSignedIn()) {
        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),
					  	   mMoveToAfterSignIn_specific), 5001);
        	}
        } else if (mMoveToAfterSignIn == 4) {
        	if (isSignedIn()) {
        			onStartMatchClicked();
        	}
        } else if (mMoveToAfterSignIn == 5) {
        	if (isSignedIn()) {
        		onQuickMatchClicked();
        	}
        } else if (mMoveToAfterSignIn == 6) {
        	if (isSignedIn()) {
        		onCheckGamesClicked();
        	}
        } 
        // Reset on every success, so a queued action runs at most once.
        mMoveToAfterSignIn = -1;    

        // Registration runs on every sign-in success, with this activity as both listener objects.
        if (this.UsesMultiplayer()) {
        	Games.Invitations.registerInvitationListener(getApiClient(), this);       
        	Games.TurnBasedMultiplayer.registerMatchUpdateListener(getApiClient(), this);
  	
    	    multiplayerResume();
        }
        
        // Cloud data is loaded last, after the multiplayer listeners are in place.
        if (this.UsesCloudSave())
           loadFromCloud();
    }
    
    public void processGoogleLogging() {}
    
    /**
     * The superclass sees every result first; only the two multiplayer codes are then handled
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG,"onActivityResult Start");
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // A cancelled picker returns before any match request.
            case RC_SELECT_PLAYERS:
                // we got the result from the "select players" UI -- ready to create the match
                if (resultCode != Activity.RESULT_OK) {
                	// player canceled the dialog
            		Log.d(TAG,"onActivityResult RC_SELECT_PLAYERS, USER CANCELLED ");
                	
                    return;
                }

                // get the invitee list
                ArrayList<String> invitees = intent.getStringArrayListExtra("players"); // get automatch criteria
                // The result intent supplies invitee ids and auto-match bounds; a missing bound
                // reads as 0.
                int minAutoMatchPlayers = intent.getIntExtra("min_automatch_players", 0);
                int maxAutoMatchPlayers = intent.getIntExtra("max_automatch_players", 0);
                Bundle autoMatchCriteria;
                
                // Example: one invitee and no auto-match gives a minimum of 0, so the criteria
                // stay null and the match holds only the invited player.
                if (minAutoMatchPlayers > 0) {
                    autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
                } else {
                	autoMatchCriteria = null;
                }

                // create the match
                
                TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.builder();
                builder.addInvitedPlayers(invitees);
                builder.setVariant(getMultiplayerVariant_Specific());
                builder.setAutoMatchCriteria(autoMatchCriteria);
                TurnBasedMatchConfig request = builder.build();

                // kick off the match
                Games.TurnBasedMultiplayer.createMatch(getApiClient(), request).setResultCallback(
                        new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                                processResult(result);
                            }
                        });
        		Log.d(TAG,"onActivityResult RC_SELECT_PLAYERS");
                
                // Shown after the request is sent; the match itself arrives in
                // processResult(InitiateMatchResult).
                showUIPleaseWait_Specific();
                return;
                
            case RC_LOOK_AT_MATCHES:
                //
                // look at turn-based matches
                //

                if (resultCode != Activity.RESULT_OK) {
                    // player canceled the dialog
            		Log.d(TAG,"onActivityResult RC_LOOK_AT_MATCHES, USER CANCELLED ");
                    return;
                }

                // The inbox selection comes back as a parcelable match; when it is null only the
                // log line below runs.
                TurnBasedMatch match = intent.getParcelableExtra("turn_based_match");

                if (match != null) {
                    
                	// Same split as processResult(InitiateMatchResult): no data means a new match
                	// to start, otherwise the match is resumed with startup true.
                	if (match.getData() == null) {
                		isDoingTurn = (match.getTurnStatus() == 1); // my turn
                        startMultiplayerMatch(match);
                        updateBoardLockMultiplayer();
                	} else {
                        updateMultiplayerMatch(match, true);
                	}
                }              

        		Log.d(TAG,"onActivityResult RC_LOOK_AT_MATCHES = " + match);
                return;
        }
    }

}
