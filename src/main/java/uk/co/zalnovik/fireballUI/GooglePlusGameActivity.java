package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.example.games.basegameutils.HelperAPIs;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared Google+ Games handling (sign-in UI, real-time multiplayer rooms)
 * for the Activities that need it.
 * <p>
 * Need to provide in Activity:
 * - loadFromCloud()
 * - processGoogleLogging()
 * - saveGameBeforeLogin()
 * - getOnInvitationReceivedListener: after sign in this is registered with registerInvitationListener(getOnInvitationReceivedListener());
 * - Override makeBasicRoomConfigBuilder() to add your player auto matching etc
 */
public class GooglePlusGameActivity extends BaseGameActivity
{
  // Can we use Google Plus (API level 8 or later)?
  protected boolean googlePlusCompatible = false;

  // Set for Amazon builds
  protected static final boolean VERSION_FOR_AMAZON = false;
  
  public GooglePlusGameActivity(int requestedClients) 
  {
    super(requestedClients);
  }

  /**
   * Return if Google+ is compatible (API level 8 or later)
   * @return Google+ capability.
   */
  @Override
  protected boolean isGooglePlusCompatible()
  {
    // Amazon builds never report Google+ as compatible, whatever the API level.
    if (!VERSION_FOR_AMAZON)
    {
      if (!googlePlusCompatible) 
      {
        // Only a true result is cached. A false result is recomputed on every call.
        googlePlusCompatible = (HelperAPIs.getAndroidVersion() >= 8);
      }
      return googlePlusCompatible;
    }
    return false;
  }
  
  /**
   * Called when enough players are connected to start a multiplayer game.
   */
  public void startGame()
  {  
    
  }

  /**
   * Called after signing in; override to load data from the cloud.
   * <p>
   * s.a. getOnInvitationReceivedListener()
   */
  public void loadFromCloud()
  {
    
  }
  
  /**
   * Called after signing in, before loadFromCloud(); override to save
   * the local game/data.
   */
  public void saveGameBeforeLogin()
  {

  }

  /******************************************************************
  ****   MULTIPLAYER
  ******************************************************************/  
  
  /* Constants */
  final static String TAG = "FIAL Multiplayer";

  /* Request codes for the UIs that we show with startActivityForResult: */
  public static final int RC_RESOLVE = 5000;
  /**
   * Results for this code are not handled in onActivityResult(); it is used only to show
   * achievements and leaderboards.
   */
  public static final int RC_UNUSED = 5001;
  final static int RC_SELECT_PLAYERS = 10000;
  final static int RC_INVITATION_INBOX = 10001;
  final static int RC_WAITING_ROOM = 10002;

  /** Are we playing in multiplayer mode? */
  protected boolean mMultiplayer = false;
  /** MP network message. */
  protected String mNetworkMessage = null;

  /** Room ID where the currently active game is taking place; null if we're
   *  not playing. */
  protected String mRoomID = null;//Should be reset(null) when disconnecting from a room.
  
  /** The local player. */
  protected Player mPlayer_Me = null;  
  /** For a 2-player game, this is the player who makes the first move. */
  protected Player mPlayer1 = null;  
  /** For a 2-player game, this is the player who makes the second move. */
  protected Player mPlayer2 = null;
  /** For a 2-player game, this is the PlayerID of the player who makes the first move. */
  protected String mPlayerID_1 = null;
  /** For a 2-player game, this is the PlayerID of the player who makes the second move. */
  protected String mPlayerID_2 = null;

  /** The participants of the current room. */
  protected ArrayList<Participant> mParticipants = null;
  /** For a 2-player game, this is the player who makes the first move. */
  protected Participant mParticipant1 = null;
  /** For a 2-player game, this is the player who makes the second move. */
  protected Participant mParticipant2 = null;
  /** For a 2-player game, this is the participant ID of the player who makes the first move. */
  protected String mParticipantID_1 = null;
  /** For a 2-player game, this is the participant ID of the player who makes the second move. */
  protected String mParticipantID_2 = null;

  /** Which side am I in a 2-player game (or -1 for n/a)? */
  protected int mMySide = -1;
  /** Which side are they in a 2-player game (or -1 for n/a)? */
  protected int mTheirSide = -1;
  
  /*******************
  Respond to REALTIME events and control the MultiPlayer.
   *******************/
  protected RoomUpdateListener roomUpdateListener = new RoomUpdateListener() {
      @Override
      public void onRoomCreated(int statusCode, Room room) {
          // The room ID is stored only on success, as the room may be null on failure. On failure,
          // only the screen flag is cleared.
          Log.d(TAG, "onRoomCreated(" + statusCode + ", " + room + ")");
          if (statusCode != GamesClient.STATUS_OK) 
          {
            stopKeepingScreenOn();
          } 
          else 
          {
              mRoomID = room.getRoomId();
              // get waiting room intent
              Intent i = getGamesClient().getRealTimeWaitingRoomIntent(room, Integer.MAX_VALUE);
              startActivityForResult(i, RC_WAITING_ROOM);
          }
      }
 
      @Override
      public void onJoinedRoom(int statusCode, Room room) {
          Log.d(TAG, "onJoinedRoom(" + statusCode + ", " + room + ")");
          if (statusCode != GamesClient.STATUS_OK) 
          {
            stopKeepingScreenOn();
          } 
          else // get waiting room intent
          {
              mRoomID = room.getRoomId();
              Intent i = getGamesClient().getRealTimeWaitingRoomIntent(room, Integer.MAX_VALUE);
              startActivityForResult(i, RC_WAITING_ROOM);
          }
      }
 
      // No clearing is needed here because leaveRoom() has already reset mRoomID before asking to
      // leave.
      @Override
      public void onLeftRoom(int statusCode, String roomId) {
          // mRoomID is reset in leaveRoom().
      }
 
      @Override
      public void onRoomConnected(int statusCode, Room room) {
          mRoomID = room.getRoomId();
          Log.d(TAG, "onRoomConnected(" + statusCode + ", " + room + ")");
          if (statusCode != GamesClient.STATUS_OK) 
          {
              stopKeepingScreenOn();
          }
      }
  };
  
  protected RoomStatusUpdateListener roomStatusUpdateListener = new RoomStatusUpdateListener() {
      // at least 2 players required for our game
      final static int MIN_PLAYERS = 2;
 
      // returns whether there are enough players to start the game

      boolean shouldStartGame(Room room) {
          int connectedPlayers = 0;
          for (Participant p : room.getParticipants()) {
              if (p.isConnectedToRoom()) ++connectedPlayers;
          }
          // Only participants actually connected to the room are counted. Invited or joining peers
          // don't count towards MIN_PLAYERS.
          return connectedPlayers >= MIN_PLAYERS;
      }

      
      // returns whether the room is in a state where the game should be canceled.
      boolean shouldCancelGame(Room room) {
          return true;
      }

      @Override
      public void onPeerDeclined(Room room, List<String> peers) {
          // The room ID is recorded before leaving so leaveRoom() has a room to leave, even if no
          // earlier callback stored it.
          mRoomID = room.getRoomId();
          Log.d(TAG, "onPeerDeclined(" + room + ")");
          leaveRoom(LEAVE_ROOM_OPPONENT_DECLINED);
      }

      @Override
      public void onPeerInvitedToRoom(Room room, List<String> peers) {
          Log.d(TAG, "onPeerInvitedToRoom(" + room + ")");
          updateRoom(room);
      }

      @Override
      public void onPeerJoined(Room room, List<String> peers) {
          Log.d(TAG, "onPeerJoined(" + room + ")");
          updateRoom(room);
      }

      @Override
      public void onPeerLeft(Room room, List<String> peersWhoLeft) {
          // The room ID is recorded here for the same reason, so that leaveRoom() acts on this
          // room.
          mRoomID = room.getRoomId();
          Log.d(TAG, "onPeerLeft(" + room + ")");
          leaveRoom(LEAVE_ROOM_OPPONENT_DISCONNECT);
      }

      @Override
      public void onRoomAutoMatching(Room room) {
          Log.d(TAG, "onRoomAutoMatching(" + room + ")");
          updateRoom(room);
      }

      @Override
      public void onRoomConnecting(Room room) {
          Log.d(TAG, "onRoomConnecting(" + room + ")");
          updateRoom(room);
      }

      @Override
      public void onPeersConnected(Room room, List<String> peers) {
          mRoomID = room.getRoomId();  
          Log.d(TAG, "onPeersConnected(" + room + ")");
          if (shouldStartGame(room)) {
            
            /*safe to start the game.*/
            mPlayer_Me = getGamesClient().getCurrentPlayer();

            mParticipants = room.getParticipants();
            // Indexes 0 and 1 are safe here because shouldStartGame() has already seen at least
            // two participants. Any participants past the second are ignored.
            mParticipant1 = room.getParticipants().get(0);
            mParticipant2 = room.getParticipants().get(1);
            mParticipantID_1 = room.getParticipantIds().get(0);
            mParticipantID_2 = room.getParticipantIds().get(1);
            // The ID is cleared first so that a value left over from an earlier game can't survive
            // when getPlayer() returns null.
            mPlayerID_1 = null;
            mPlayer1 = mParticipant1.getPlayer();
            if (mPlayer1 != null)
            {
              mPlayerID_1 = mParticipant1.getPlayer().getPlayerId();
            }
            mPlayerID_2 = null;
            mPlayer2 = mParticipant2.getPlayer();
            if (mPlayer2 != null)
            {
              mPlayerID_2 = mParticipant2.getPlayer().getPlayerId();
            }
            Log.d(TAG, "mParticipantID_1 = " + mParticipantID_1);
            Log.d(TAG, "mParticipantID_2 = " + mParticipantID_2);
            if (mPlayerID_1 == null)
            {
              Log.d(TAG, "mPlayerID_1 = NULL");              
            }
            if (mPlayerID_2 == null)
            {
              Log.d(TAG, "mPlayerID_2 = NULL");              
            }
            if ((mPlayerID_1 != null) && (mPlayerID_2 != null))
            {
              if (mPlayer_Me.getPlayerId().contentEquals(mPlayerID_1))
              {
                mMySide = 0;//me - move first = "I"
                mTheirSide = 1;
              }
              else
              {
                mMySide = 1;//me - move 2nd = "I"
                mTheirSide = 0;
              }
            }
            else
            {
              if (mPlayerID_1 == null)
              {
                mMySide = 1;
                mTheirSide = 0;
              }
              else
              {
                mMySide = 0;
                mTheirSide = 1;
              }
            }
            mMultiplayer = true;
            startGame();
          }
      }
      
      @Override
      public void onPeersDisconnected(Room room, List<String> peers) {
          // Recorded before leaveRoom() so the disconnect is reported even if the ID was not yet
          // stored.
          mRoomID = room.getRoomId();
          Log.d(TAG, "onPeersDisconnected(" + room + ")");
          leaveRoom(LEAVE_ROOM_OPPONENT_DISCONNECT);
      }

      @Override
      public void onConnectedToRoom(Room room) {
          Log.d(TAG, "onConnectedToRoom(" + room + ")");
      }

      @Override
      public void onDisconnectedFromRoom(Room room) {
          // Recorded before leaveRoom() so that losing our own connection is reported with
          // LEAVE_ROOM_YOU_DISCONNECT.
          mRoomID = room.getRoomId();  
          Log.d(TAG, "onDisconnectedFromRoom(" + room + ")");
          leaveRoom(LEAVE_ROOM_YOU_DISCONNECT);
      }
      
      // Keep track of the room ID and participants.
      void updateRoom(Room room) {
          // The participant list is replaced on each status change. The player fields are only
          // filled once the game starts.
          mRoomID = room.getRoomId();
          mParticipants = room.getParticipants();
      }

    @Override
    public void onP2PConnected(String participantId)
    {
    }

    @Override
    public void onP2PDisconnected(String participantId)
    {
    }
};

  
/** Can be used if Player #2 has declined. */
public static final int LEAVE_ROOM_OPPONENT_DECLINED = 4;
/** Means Player #2 has dis-connected for some reason. */
public static final int LEAVE_ROOM_OPPONENT_DISCONNECT = 1;
/** Means You have dis-connected for some reason. */
public static final int LEAVE_ROOM_YOU_DISCONNECT = 2;
/** Means You have left for some reason. */
public static final int LEAVE_ROOM_YOU_LEFT = 3;

/** 
 * Called after leaving a room; override to report to the player what happened.
 * s.a. LEAVE_ROOM_ */
public void needToLeaveRoom(int aReason)
{
}

  public void processGoogleLogging()
  {}


  
  /**
   * @return Listener for invitations to play, to handle in main Activity.
   */
  public OnInvitationReceivedListener getOnInvitationReceivedListener()
  {return null;}

  
  /**
   * Override to return a RoomConfig Builder prepared to handle invitations and 
   * messages coming FROM the MP room, with its listeners set.
   */
  public RoomConfig.Builder makeBasicRoomConfigBuilder()
  {
    return null;
  }  
  
    // start a game with someone - invites a single player to play using quick-match.
    public void startQuickGame() {
        // quick-match = 1 opponent.
        final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
        // One opponent exactly, with an exclusive-role bitmask of 0, meaning no role filtering.
        Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(MIN_OPPONENTS,
                MAX_OPPONENTS, 0);
        // The default makeBasicRoomConfigBuilder() returns null. A subclass must override it
        // before quick-match, invitations or the select-players result are used.
        RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
        roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        RoomConfig roomConfig = roomConfigBuilder.build();
        getGamesClient().createRoom(roomConfig);
 
        // prevent screen from sleeping during handshake
        keepScreenOn();
    }
 
    // start a game with someone - lets the user pick one opponent to invite.
    public void invitePlayer() {
        // The player picker asks for exactly one opponent (minimum 1, maximum 1).
        Intent intent = getGamesClient().getSelectPlayersIntent(1, 1);
        startActivityForResult(intent, RC_SELECT_PLAYERS);
    }
 
    public void showInvites() {
        Intent intent = getGamesClient().getInvitationInboxIntent();
        startActivityForResult(intent, RC_INVITATION_INBOX);
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // The base class gets the result first so it can handle its own sign-in resolution
        // requests. The codes handled below are separate from those.
        super.onActivityResult(request, response, data);
        if (request == RC_INVITATION_INBOX) {
            if (response != Activity.RESULT_OK) {
                // canceled
                return;
            }
 
            // retrieve the invite
            Invitation invite = data.getExtras().getParcelable(GamesClient.EXTRA_INVITATION);
 
            // accept the invite
            RoomConfig roomConfig = makeBasicRoomConfigBuilder()
                    .setInvitationIdToAccept(invite.getInvitationId())
                    .build();
            getGamesClient().joinRoom(roomConfig);
 
 
            // prevent screen from sleeping during handshake
            keepScreenOn();
 
        }
        else if (request == RC_SELECT_PLAYERS) {
            // On cancel, no room is created and the screen flag is left untouched.
            if (response != Activity.RESULT_OK) {
                // user canceled
                return;
            }
 
            // get the invitee list
            Bundle extras = data.getExtras();
            final ArrayList<String> invitees =
                    data.getStringArrayListExtra(GamesClient.EXTRA_PLAYERS);
 
            // get auto-match criteria
            Bundle autoMatchCriteria = null;
            int minAutoMatchPlayers =
                    data.getIntExtra(GamesClient.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
            int maxAutoMatchPlayers =
                    data.getIntExtra(GamesClient.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
            // Auto-match criteria are set only when the picker asked for at least one auto-matched
            // player. Otherwise only the named invitees are invited.
            if (minAutoMatchPlayers > 0) {
                autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                        minAutoMatchPlayers, maxAutoMatchPlayers, 0);
            } else {
                autoMatchCriteria = null;
            }
 
            // create the room
            RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
            roomConfigBuilder.addPlayersToInvite(invitees);
            if (autoMatchCriteria != null) {
                roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
            }
            RoomConfig roomConfig = roomConfigBuilder.build();
            getGamesClient().createRoom(roomConfig);

            // prevent screen from sleeping during handshake
            keepScreenOn();
        }
        else if (request == RC_WAITING_ROOM) {
            // we got the result from the "waiting room" UI.
            if (response == Activity.RESULT_OK) {
                // ready to start playing
            }
            else if (response == Activity.RESULT_CANCELED) {
                // Waiting room was dismissed with the back button; leave the room.
                leaveRoom(LEAVE_ROOM_YOU_LEFT);

            }
            else if (response == GamesClient.RESULT_LEFT_ROOM) {
              leaveRoom(LEAVE_ROOM_YOU_LEFT);
            }
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "**** got onStop");
 
        // if we're in a room, leave it.
        leaveRoom(LEAVE_ROOM_YOU_DISCONNECT);
 
        // The room is left before the Activity stops. The next sign-in or room callback starts
        // with mRoomID null.
        super.onStop();
    }

    // Sets the flag to keep this screen on. It's recommended to do that during
    // the handshake when setting up a game, because if the screen turns off, the
    // game can be interrupted.
    void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
 
    // clears the flag that keeps the screen on.
    void stopKeepingScreenOn() {
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
 
    // Leave the room.
    void leaveRoom(int aReason) 
    {
      // The keep-screen-on flag is cleared even when there is no room, because a failed handshake
      // may have set it without recording a room.
      stopKeepingScreenOn();
        // Many callbacks can lead here for the same room, such as peer left, disconnected, and
        // onStop. Clearing mRoomID makes needToLeaveRoom() fire at most once per room. Later calls
        // only clear the screen flag.
        if (mRoomID != null) {
            Log.d(TAG, "Leaving room.");
            getGamesClient().leaveRoom(roomUpdateListener, mRoomID);
            mRoomID = null;
            needToLeaveRoom(aReason);
        }
    }

  /*******************
  GooglePlus utility fns
  *******************/
    
    public int getGooglePlusText1_StringID() {
      return -1;
    }
    public int getGooglePlusText2_StringID() {
      return -1;
    }
    public int getGooglePlusText_ViewID() {
      return -1;
    }
    public int getSignInButton_ViewID() {
      return -1;
    }
    public int getSignOutButton_ViewID() {
      return -1;
    }
    
    /**
     * Call from layout code to prepare and control the GooglePlus stuff.
     * @param ocl click listener for the sign-in and sign-out buttons
     */
    public void prepareSignInButtons(View.OnClickListener ocl)
    {
      if (isGooglePlusCompatible())
      {
        // The view IDs default to -1. A subclass must override these getters when it is
        // compatible, since these two lookups are not null-checked.
        findViewById(getSignInButton_ViewID()).setOnClickListener(ocl);
        findViewById(getSignOutButton_ViewID()).setOnClickListener(ocl);
        //now make sure buttons are in right mode
        if (isSignedIn()) 
        {
          // Each view is optional here. A layout missing one of them is skipped rather than
          // failing.
          if (findViewById(getGooglePlusText_ViewID()) != null)
          {
            ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID()); 
          }
          if (findViewById(getSignInButton_ViewID()) != null)
          {
            findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
          }
          if (findViewById(getSignOutButton_ViewID()) != null)
          {
            findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
          }
        } 
        else 
        {
          if (findViewById(getGooglePlusText_ViewID()) != null)
          {
            ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
          }
          if (findViewById(getSignInButton_ViewID()) != null)
          {      
            findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
          }
          if (findViewById(getSignOutButton_ViewID()) != null)
          {      
            findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
          }
        }
      }
    }
    
    /**
     * Set for achieve menu etc, if have to do something else after signing in.
     */
    public int mMoveToAfterSignIn = -1;
    /**
     * Leaderboard ID to show after signing in, if any.
     */
    public String mMoveToAfterSignIn_specific;
    
    
    /**
     * Updates the sign-in UI, shows any screen requested before signing in,
     * registers the invitation listener and accepts a pending invitation.
     */
    @Override
    public void onSignInSucceeded() 
    {
      if (findViewById(getGooglePlusText_ViewID()) != null)
      {
        ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
      }
      if (findViewById(getSignInButton_ViewID()) != null)
      {      
        findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
      }
      if (findViewById(getSignOutButton_ViewID()) != null)
      {      
        findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
      }

      // Logging runs after the sign-in UI is updated and before any screen requested before
      // sign-in is opened.
      processGoogleLogging();

      // 1: achievements, 2: all leaderboards, 3: the leaderboard in mMoveToAfterSignIn_specific
      if (mMoveToAfterSignIn == 1)
      {        
        if (isSignedIn()) 
        {
          startActivityForResult(getGamesClient().getAchievementsIntent(), RC_UNUSED);
        }
      }
      else if (mMoveToAfterSignIn == 2)
      {
        if (isSignedIn()) 
        {
          startActivityForResult(getGamesClient().getAllLeaderboardsIntent(), RC_UNUSED);
        }        
      }
      else if (mMoveToAfterSignIn == 3)
      {
        if (isSignedIn()) 
        {
          startActivityForResult(getGamesClient().getLeaderboardIntent(mMoveToAfterSignIn_specific), RC_UNUSED);
        }        
      }
      // The request is cleared whether or not a screen was opened, so a later sign-in won't reopen
      // it.
      mMoveToAfterSignIn = -1;//Clear after all done

      // The listener is registered on every successful sign-in. By default it is null.
      getGamesClient().registerInvitationListener(getOnInvitationReceivedListener());
      
      // An invitation that arrived with the sign-in (for example, opened from a notification) is
      // accepted straight away.
      if (getInvitationId() != null) 
      {
        // accept invitation
        RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
        roomConfigBuilder.setInvitationIdToAccept(getInvitationId());
        getGamesClient().joinRoom(roomConfigBuilder.build());
        // prevent screen from sleep during handshake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      // Local data is saved before the cloud load so the load cannot overwrite unsaved local
      // progress first.
      saveGameBeforeLogin();
      loadFromCloud();
    }

    @Override
    public void onSignInFailed() 
    {
      // This puts the buttons back in the signed-out state, matching the not-signed-in branch of
      // prepareSignInButtons().
      if (findViewById(getGooglePlusText_ViewID()) != null)
      {
        ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
      }
      if (findViewById(getSignInButton_ViewID()) != null)
      {
        findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
      }
      if (findViewById(getSignOutButton_ViewID()) != null)
      {
        findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
      }
    }
}
