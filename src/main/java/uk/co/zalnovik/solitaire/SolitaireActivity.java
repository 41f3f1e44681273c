/*
 * Runs a solitaire game as one activity. changeCurrentStage_Request leaves the current screen,
 * saving a game in play first and optionally letting the tiled layout animate out, and
 * changeCurrentStage_Final builds the next screen (splash, cross-promotion, settings, help,
 * statistics or gameplay) while a small view stack records where Back returns to. The game view is
 * given mActivityHandler, and handleMessage reacts to its events by saving, playing sounds,
 * advancing AI, hint or solution moves, and queuing delayed popups such as the game-over dialog.
 * Statistics live in SavedLibrary, one Dictionary of running totals per install plus two
 * best-result tables, and saveGameToByteStream and loadGameFromByteStream turn them into and out
 * of a versioned byte layout. saveEverything writes those bytes to an internal file, to an
 * external copy when storage is writable and to a Play Games snapshot, where
 * resolveLibraryConflict merges the local and server copies so several installs can share one
 * record.
 */
package uk.co.zalnovik.solitaire;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.buongiorno.wrapper.StartActivity;
import com.buongiorno.wrapper.util.Utils;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.tornelor.fast.utils.StaticHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;
import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;
import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * Supplies the base activity's hooks (salt, licensing key, font, dialog styles, cloud-save and
 * advert identifiers) and holds every screen, dialog and saved statistic of the game, plus the
 * inner classes that store those statistics and play its sounds.
 */
public class SolitaireActivity extends AIFBase_Paid {

    /**
     * Folder under the external storage root that holds a second copy of the statistics bytes;
     * saveEverything writes into it, and restoreStats and checkIfExternalStatsFileExists look in
     * it.
     */
    private static final String AIF_FOLDER = "AI Factory Stats";
	private static final boolean VERSION_FOR_AMAZON = false;		
	private static final boolean VERSION_PAID = true;
	private static final boolean PRIVACY_POLICY = true;	
	/**
	 * Statistics file names inside AIF_FOLDER. saveEverything only ever writes the paid name,
	 * while restoreStats and checkIfExternalStatsFileExists try the paid name first and then fall
	 * back to the free one.
	 */
	private static final String GAME_FILE_PAID = "Solitaire.stats";
	private static final String GAME_FILE_FREE = "SolitaireFree.stats";	
	/**
	 * When the persisted mVersionDialogDoneUpTo is below this value, the splash screen posts the
	 * new-feature popup after one second (only when getAndroidVersion() is above 7). Pressing the
	 * popup's Continue button, or skipping it, raises the field to this value, so each install
	 * sees the popup once for each increase of this constant.
	 */
	private static final int CURRENT_VERSION_DIALOG_ID = 4;	
	/**
	 * Crop output files in the app's external cache directory. runPhotoPicker asks the cropper to
	 * write into them, and onActivityResult reads the picture back from the same name whenever
	 * cropping was used.
	 */
	private static final String TEMP_PHOTO_FILE_CARD = "temporary_card.jpg";
	private static final String TEMP_PHOTO_FILE_BACKGROUND = "temporary_background.jpg";	
	private static final int APP_STATE_KEY  = 0;
	public static final boolean SHOW_SNAPSHOT_DEBUG = false;
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	// MoPub ad unit ids
	private static final String MOPUB_ID = "YOUR_MOPUB_ID";
	private static final String MOPUB_ID_LARGE = "YOUR_MOPUB_ID_LARGE";
	
	/**
	 * Format byte written first by saveGameToByteStream, which always uses the version-4 layout.
	 * loadGameFromByteStream reads 1 as the old single-install tally layout and 2 or more as the
	 * dictionary layout, adds the second best-result table from 3 and the removed-ID ring from 4,
	 * and leaves the library untouched for any byte above 4.
	 */
	public static final byte SAVE_VERSION_NUMBER_RECORDS = 4;

	//dialog ids
	private static final int SOLITAIRE_DIALOG_GAME_OVER = 0;
	/**
	 * Dialog IDs are passed to showDialog and removeDialog and built in onCreateDialog.
	 * onCreateDialog_Base is asked first, so an ID it answers for never reaches the switches
	 * there. Most buttons call removeDialog after closing a dialog, so the next showDialog builds
	 * it again from the current state.
	 */
	private static final int SOLITAIRE_DIALOG_RECOMMEND_WARNING = 1;
	
	private static final int SOLITAIRE_DIALOG_RATING = 3;
	private static final int SOLITAIRE_DIALOG_GAME = 4;
	private static final int SOLITAIRE_DIALOG_NEWGAME = 5;	
	private static final int SOLITAIRE_DIALOG_SOLUTION_BREAK = 8;	
	private static final int SOLITAIRE_DIALOG_SOLUTION_QUESTION = 9;
	private static final int SOLITAIRE_DIALOG_REPLAY_NOT_ALLOWED = 10;
	private static final int SOLITAIRE_DIALOG_SOLUTION_NOT_ALLOWED = 11;
	private static final int SOLITAIRE_DIALOG_VERSION_POPUP_INTRO = 12;
	private static final int SOLITAIRE_DIALOG_RESET_STATS = 13;
	private static final int SOLITAIRE_DIALOG_DECK_PROMPT = 14;
	
	private static final int SOLITAIRE_DIALOG_SIGNIN = 15;
	private static final int SOLITAIRE_DIALOG_LEADERBOARDS = 16;
	private static final int SOLITAIRE_DIALOG_PROGRESS = 17;
	private static final int SOLITAIRE_DIALOG_NEW_UI = 18;
	private static final int SOLITAIRE_DIALOG_RESET_VEGAS_CONFIRM = 19;
	
	/**
	 * Request codes for the image chooser started by runPhotoPicker; onActivityResult uses them to
	 * tell a background pick from a card-back pick and to choose which temporary file to read.
	 */
	private static final int SELECT_BACKGROUND = 6000;
	private static final int SELECT_CARDBACK = 6001;
	
	// Handler message ids
	public static final int MESSAGE_SHOW_NEW_UI_POPUP = 990;	
	
	/**
	 * Queued 200 ms after the gameplay screen finishes entering from the splash or cross-promotion
	 * screen on the very first run (mRunCount of -1), while mDontShowIntroNewGame is still false
	 * and the window has focus. It opens the New Game dialog and sets that flag, so this happens
	 * only once per install.
	 */
	public static final int MESSAGE_SHOW_NEW_GAME_ON_STARTUP = 991;
	
	/**
	 * Opens the card-deck prompt. It is queued on entering gameplay only when neither the
	 * first-run dialog nor the new-menu notice took priority, the prompt has not been turned off,
	 * the window has focus and the game is not already over.
	 */
	public static final int MESSAGE_SHOW_DECK_DIALOG = 992;	
	
	/**
	 * Opens the new-feature popup; the splash screen setup posts it with a one-second delay.
	 */
	public static final int MESSAGE_SHOW_NEW_FEATURE_INTRO = 993;	
	
	/**
	 * Sent after a non-demo game ends with event 101, delayed 4000 ms when getAndroidVersion() is
	 * 11 or more and 1800 ms otherwise, so the star animation plays before the leaderboard toast
	 * and the game-over dialog appear.
	 */
	public static final int MESSAGE_DELAY_GAMEOVER_DIALOG = 994;	
			
	/**
	 * Scrolls the ScrollView inside mCurrentDialog to mDialogScrollTo; nothing happens when there
	 * is no current dialog or it has no ScrollView.
	 */
	public static final int MESSAGE_SCROLL_DIALOG = 997;	
	
	/**
	 * Accepted and ignored by handleMessage; onStop removes any copies still waiting in the queue.
	 */
	public static final int MESSAGE_POPUP_STARTUP = 900;
	
	/**
	 * Persisted under the ratingCounter key; the rating dialog's Yes button sets it to 10000 * 10
	 * = 100000.
	 */
	private int mRatingMessageCounter;
		
	//Sound related constants
	private static final int SFX_SELECT = 0;
	/**
	 * Sound indices follow the order of sfxResourceIDs, because onCreate loads sound i from
	 * sfxResourceIDs[i]; reordering one list means reordering the other to keep each sound on its
	 * constant.
	 */
	private static final int SFX_PIECEDROP = 1;
	private static final int SFX_PIECEDROP2 = 2;
	private static final int SFX_PIECEDROP3 = 3;
	private static final int SFX_PIECESLIDE = 4;
	private static final int SFX_REWARD = 5;
	
	/**
	 * Eight statistic levels: deal mode 0-3 for draw one, and the same four modes plus 4 for draw
	 * three. For example a medium deal (mode 2) played drawing three cards is level 2 + 4 = 6, the
	 * index used for tallies, best results, leaderboards and achievements.
	 */
	private static final int STAT_COMBINATIONS = 8;
	
	//Solitaire application states
	private static final int SOLITAIRE_STATE_SPLASH = 0;
	private static final int SOLITAIRE_STATE_CROSSPROM = 1;
	
	private static final int SOLITAIRE_STATE_SETTINGS = 4;
	private static final int SOLITAIRE_STATE_HELP = 5;
	private static final int SOLITAIRE_STATE_GAMEPLAY = 7;
	private static final int SOLITAIRE_STATE_STATS = 9;
	
	//Constants for deal and score modes:
	private static final int MAX_DEALS = 1000;
	
	//Constants for save dictionaries:
	private static final int MAX_DICTIONARIES = 200; //max dictionaries allowed
	/**
	 * After a cloud merge the server library is compressed once it holds 180 or more dictionaries,
	 * 20 short of the 200-slot array, so the next sync still has room to append records from other
	 * installs.
	 */
	private static final int DICTIONARIES_CLEAR_CUTOFF = MAX_DICTIONARIES-20; //how many left after clear
		
	//Saved game constants
	private static final String SOLITAIRE_PREFS_NAME = "solitaire-prefs";
	/**
	 * Internal files: SAVED_GAME_NAME holds the game in progress written by the game view, and
	 * SAVED_RECORDS_NAME the statistics bytes from saveGameToByteStream. Only the presence of the
	 * records file decides whether onCreate restores statistics.
	 */
	private static final String SAVED_GAME_NAME = "solitaire-savegame.save";
	private static final String SAVED_RECORDS_NAME = "solitaire-saverecords.save";

	/**
	 * Millisecond baselines for getGameTime's lower bound: at 76 moves on a draw-one deal or 60
	 * moves on a draw-three deal the estimate starts from 18000 or 14000 ms, before the per-move,
	 * undo and hint charges are added.
	 */
	private static final int BEST_POSSIBLE_1_CARD = 18000;
	private static final int BEST_POSSIBLE_3_CARD = 14000;
	
	// Placeholder salt; supply the real value
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };	
	
	/**
	 * pushViewStack silently drops pushes beyond 20 entries, and onSaveInstanceState keeps only
	 * the first 10 slots, so deeper stacks lose their bottom entries across recreation.
	 */
	private static final int MAX_STACK_ENTRIES = 20; //max entries in stack
	/**
	 * Selection 0 in backgroundButtons_paid means a background chosen from the run count in
	 * setBackground rather than a fixed picture.
	 */
	private static final int RANDOM_BACKGROUNDS_OPTION = 0;
	/**
	 * Selection 14 is the festive cycle: setBackground picks one of backgrounds 14-16 from the run
	 * count, and switchToFestiveMode selects it.
	 */
	private static final int RANDOM_XMAS_BACKGROUNDS_OPTION_PAID = 14;
	private static final int RANDOM_XMAS_BACKGROUNDS_OPTION_FREE = 11;
	
	/**
	 * processSnapshotOpenResult increments its counter before the check, so a chain that starts at
	 * 0 calls resolveConflict at most five times.
	 */
	private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 5;	
	
	//various text views button text and background images
	private static final int[] dealButtonText = {R.string.deal1,
		R.string.deal2,
		R.string.deal3,
		R.string.deal4};
	private static final int[] drawButtonText = {R.string.draw1,
		R.string.draw2};
	private static final int[] scoreButtonText = {R.string.score1,
		R.string.score2,
		R.string.score3};
		
	// Google Play Leaderboards				
	public final int[] google_LeaderboardQuickestTime_IDs_Legacy = {
						R.string.leaderboard_quickest_random_1_leg,
		R.string.leaderboard_quickest_easy_1_leg,
		R.string.leaderboard_quickest_medium_1_leg,
		R.string.leaderboard_quickest_hard_1_leg,
		R.string.leaderboard_quickest_random_3_leg,
		R.string.leaderboard_quickest_easy_3_leg,
		R.string.leaderboard_quickest_medium_3_leg,
		R.string.leaderboard_quickest_hard_3_leg};	
	
	/**
	 * Same level order as the quickest-time list; only levels with at least one win and a positive
	 * legacy high score are submitted here.
	 */
	public final int[] google_LeaderboardTopScore_IDs_Legacy = {
						R.string.leaderboard_topscore_random_1_leg,
		R.string.leaderboard_topscore_easy_1_leg,
		R.string.leaderboard_topscore_medium_1_leg,
		R.string.leaderboard_topscore_hard_1_leg,				
		R.string.leaderboard_topscore_random_3_leg,
		R.string.leaderboard_topscore_easy_3_leg,
		R.string.leaderboard_topscore_medium_3_leg,
		R.string.leaderboard_topscore_hard_3_leg};
	
	/**
	 * One label per level 0-7, shown in the leaderboard dialog; its left and right arrows wrap the
	 * selected index through this array's length.
	 */
	private static final int[] levelText = {R.string.leaderboard_level1,
		R.string.leaderboard_level2,
		R.string.leaderboard_level3,
		R.string.leaderboard_level4,
		R.string.leaderboard_level5,
		R.string.leaderboard_level6,
		R.string.leaderboard_level7,
		R.string.leaderboard_level8};	
	
	//sound resource constants
	private static final int[] sfxResourceIDs = {R.raw.select,
		R.raw.piecedrop,R.raw.piecedrop2,R.raw.piecedrop3, R.raw.move, R.raw.reward};	
	private static final int[] ratingMessageThresholds = {2,6,15,30};
	
	//various view button text and background images
	private static final int[] pieceButtons = {
		R.drawable.src_piece1, 
		R.drawable.src_piece5, 
		R.drawable.src_piece4, 
		R.drawable.src_piece2, 
		R.drawable.src_piece3, 
		R.drawable.src_piece6};
	
	// Card back selection images.
	private static final int[] backButtons = {
		R.drawable.src_back1,
		R.drawable.src_back2,
		R.drawable.src_back3,
		R.drawable.src_back4};	
	
	/**
	 * Settings previews for mBackgroundSelection: index 0 is the random option, 1-13 the fixed
	 * standard backgrounds, 14 the festive cycle and 15-17 the fixed festive backgrounds.
	 * setBackground turns these into 1-based entries of backgrounds_paid, and the settings arrows
	 * step through all 18 entries.
	 */
	private static final int[] backgroundButtons_paid = {
		R.drawable.src_background1, 
		R.drawable.src_background2, 
		R.drawable.src_background3, 
		R.drawable.src_background4, 
		R.drawable.src_background5,
		R.drawable.src_background6,
		R.drawable.src_background7,
		R.drawable.src_background8,
		R.drawable.src_background9,
		R.drawable.src_background10,
		R.drawable.src_background11,	
		R.drawable.src_background12,
		R.drawable.src_background13,
		R.drawable.src_background14,
		R.drawable.src_background_xmas_cycle,
		R.drawable.src_background1_xmas,
		R.drawable.src_background2_xmas,
		R.drawable.src_background3_xmas,
		};
	
	private static final int[] backgroundButtons_free = {
			R.drawable.src_background1, 
			R.drawable.src_background2, 
			R.drawable.src_background3, 
			R.drawable.src_background4, 
			R.drawable.src_background5,
			R.drawable.src_background6,
			R.drawable.src_background7,
			R.drawable.src_background8,
			R.drawable.src_background9,
			R.drawable.src_background10,
			R.drawable.src_background11,	
			R.drawable.src_background_xmas_cycle,
			R.drawable.src_background1_xmas,
			R.drawable.src_background2_xmas,
			R.drawable.src_background3_xmas,
			};
	
	private static final int[] backgrounds_free = {
			R.drawable.bg_001, R.drawable.bg_002, 
			R.drawable.bg_003, R.drawable.bg_004, 
			R.drawable.bg_005, R.drawable.bg_006, 
			R.drawable.bg_007, R.drawable.bg_008, 
			R.drawable.bg_009, R.drawable.bg_010,
			R.drawable.bg_014, R.drawable.bg_015, R.drawable.bg_016 
		};
	
	private static final int[] backgrounds_land_free = {
			R.drawable.bg_001_l, R.drawable.bg_002_l, 
			R.drawable.bg_003_l, R.drawable.bg_004_l, 
			R.drawable.bg_005_l, R.drawable.bg_006_l, 
			R.drawable.bg_007_l, R.drawable.bg_008_l, 
			R.drawable.bg_009_l, R.drawable.bg_010_l,
			R.drawable.bg_014_l, R.drawable.bg_015_l,R.drawable.bg_016_l
	};
	
	/**
	 * Full-screen backgrounds used by setBackground through mBackground - 1, so mBackground runs
	 * from 1 to 16; entries 14-16 are the ones the festive choices reach.
	 */
	private static final int[] backgrounds_paid = {
			R.drawable.bg_001, R.drawable.bg_002, 
			R.drawable.bg_003, R.drawable.bg_004, 
			R.drawable.bg_005, R.drawable.bg_006,
			R.drawable.bg_007, R.drawable.bg_008, 
			R.drawable.bg_009, R.drawable.bg_010,
			R.drawable.bg_011, R.drawable.bg_012, 
			R.drawable.bg_013, R.drawable.bg_014, 
			R.drawable.bg_015, R.drawable.bg_016 
		};
	
	/**
	 * Landscape versions in the same order as backgrounds_paid, picked instead when mInLandscape
	 * is set.
	 */
	private static final int[] backgrounds_land_paid = {
			R.drawable.bg_001_l, R.drawable.bg_002_l, 
			R.drawable.bg_003_l, R.drawable.bg_004_l, 
			R.drawable.bg_005_l, R.drawable.bg_006_l, 
			R.drawable.bg_007_l, R.drawable.bg_008_l, 
			R.drawable.bg_009_l, R.drawable.bg_010_l,
			R.drawable.bg_011_l, R.drawable.bg_012_l, 
			R.drawable.bg_013_l, R.drawable.bg_014_l, 
			R.drawable.bg_015_l, R.drawable.bg_016_l
	};
	
	/**
	 * Row label views of the statistics table; only their background shading is set here,
	 * alternating between two shades by row.
	 */
	private static final int[] nameTextViews = {
		R.id.TextView01, R.id.TextView02, R.id.TextView03,
		R.id.TextView04, R.id.TextView05, R.id.TextView06,
		R.id.TextView07,R.id.TextView08, R.id.TextView09,
		R.id.TextView10, R.id.TextView11};
	
	private static final int[] handPCTTextViews = {
		R.id.HandPCTText01, R.id.HandPCTText02, R.id.HandPCTText03, 
		R.id.HandPCTText04, R.id.HandPCTText05, R.id.HandPCTText06, 
		R.id.HandPCTText07, R.id.HandPCTText08, R.id.HandPCTText09, 
		R.id.HandPCTText10, R.id.HandPCTText11
		};
	
	private static final int[] winTextViews = {
		R.id.WinText01, R.id.WinText02, R.id.WinText03, R.id.WinText04, 
		R.id.WinText05, R.id.WinText06, R.id.WinText07, R.id.WinText08, 
		R.id.WinText09, R.id.WinText10, R.id.WinText11
		};
	
	private static final int[] lossTextViews = {
		R.id.LossText01, R.id.LossText02, R.id.LossText03, R.id.LossText04,
		R.id.LossText05, R.id.LossText06, R.id.LossText07, R.id.LossText08, 
		R.id.LossText09, R.id.LossText10, R.id.LossText11
		};
	
	private static final int[] winPCTTextViews = {
		R.id.WinPCTText01, R.id.WinPCTText02, R.id.WinPCTText03, 
		R.id.WinPCTText04, R.id.WinPCTText05, R.id.WinPCTText06, 
		R.id.WinPCTText07, R.id.WinPCTText08, R.id.WinPCTText09, 
		R.id.WinPCTText10, R.id.WinPCTText11
		};
	
    /**
     * Each inner array is one column of the statistics table, used for deal mode i (0-3) of the
     * chosen draw option. Its 11 entries are rows that updateStatsText fills with attempts, wins,
     * win percentage, current streak, longest streak, fastest time, average time, fewest moves,
     * average moves, highest score and average score.
     */
    private static final int [][] statsText = {SolitaireActivity.handPCTTextViews, SolitaireActivity.winTextViews,
            SolitaireActivity.lossTextViews, SolitaireActivity.winPCTTextViews};
	
	// Used to control sound effects.
	private SoundManager mSoundManager;

	/**
	 * Target state stored when a transition starts; the AIF layout's exit-animation message later
	 * hands it to changeCurrentStage_Final once the old tiles have gone.
	 */
	private int mMoveToAfterDismissLayout;
	/**
	 * Persisted under the versionDialog key and compared with CURRENT_VERSION_DIALOG_ID when the
	 * splash screen is built.
	 */
	private int mVersionDialogDoneUpTo;
	
	//gameplay flags, counts and options
	private int mPieceSelection;
	/**
	 * 1-based background number resolved by setBackground; backgrounds_paid[mBackground - 1] or
	 * its landscape twin is the picture shown.
	 */
	private int mBackground;
	/**
	 * Indexes backButtons (0-3) and is passed to the game view when it is set up; festive mode
	 * sets 3 and switchOffFestiveMode restores the earlier value.
	 */
	private int mBackSelection;
	/**
	 * Index into backgroundButtons_paid (0-17); setBackground explains how each value maps to a
	 * picture.
	 */
	private int mBackgroundSelection;	
	private boolean mTapToMove; // TAP to move
	/**
	 * Draw rule of the current game; together with mDealMode it selects the statistics and
	 * leaderboard level.
	 */
	private boolean mDraw3Cards;
	/**
	 * Draw option shown on the statistics screen; it starts from mDraw3Cards when the screen opens
	 * and then follows the draw buttons there.
	 */
	private boolean mDraw3Cards_options;
	private boolean mFastAnimation; // Fast Animations
	/**
	 * Defaults to false on a fresh install (runCount still -2) and true otherwise, so only
	 * installs that ran before see the new-menu notice; the notice's Continue button clears it.
	 */
	private boolean mShowNewUIPopup;
	private boolean mScreenTransitions; // Allow Screen Transitions
	/**
	 * Set when the pieces or card back are changed in settings and persisted; while it is set,
	 * processStatsAtEndOfGame reports the current choices as extra analytics events.
	 */
	private boolean mChangedBoardorPieces;
	/**
	 * Random integer chosen on the first run and persisted. It names this install's Dictionary in
	 * the statistics library, which lets cloud data merged from several installs keep each
	 * install's totals apart.
	 */
	private int mInstallID;
	/**
	 * Persisted counter starting from a default of -2 and incremented in every onCreate that is
	 * not a recreation, so it reads -1 on the very first launch; setBackground also uses it to
	 * vary the random background from run to run.
	 */
	private int mRunCount;
	/**
	 * True suppresses the deck prompt; entering settings or answering the prompt with Yes sets it,
	 * while No stores the prompt's don't-ask-again checkbox.
	 */
	private boolean mDontShowDeckDialog;
	/**
	 * Set once the first-run New Game dialog has been shown, so it is not shown again.
	 */
	private boolean mDontShowIntroNewGame;
	private boolean mShowTime; // Show the time
	private boolean mShowScore;	
	/**
	 * 0 random, 1 easy, 2 medium, 3 hard; Vegas scoring forces 0 in newDeal.
	 */
	private int mDealMode;
	/**
	 * 0 no score, 1 standard score with time bonus, 2 Vegas. The game-over layout, the statistics
	 * recorded and the arguments newDeal passes to the game view all depend on it.
	 */
	private int mScoreMode;
	/**
	 * Per-difficulty deal counters; each starts at a random value from 0 to 999 on the first run
	 * and moves on by one per new deal through incrementDeal.
	 */
	private int mDealNumberLevel1;
	private int mDealNumberLevel2;
	private int mDealNumberLevel3;
	/**
	 * Best Vegas balance seen; processGoogleLogging raises it, the statistics reset clears it, and
	 * it is submitted to its leaderboard multiplied by 1000000.
	 */
	private int mBestVegas;
	/**
	 * Vegas balance at the previous move event; it starts at -1, so the first event's comparison
	 * treats every badge threshold from 0 up to the current balance as newly crossed.
	 */
	public int previousVegasScore = -1;
	/**
	 * Last state of the splash screen's sound checkbox, persisted so the checkbox starts the same
	 * way next time.
	 */
	private boolean mLastIntroSoundChoice;
	// Whether back is allowed.
	private boolean mBackIsAllowed;
	/**
	 * Persisted; true sets FLAG_FULLSCREEN on the window in onCreate and whenever the settings
	 * checkbox changes.
	 */
	private boolean mHideStatusBar;
	private boolean mChangedBackground;
	private int mHumanPlayers;
	private boolean mLeftHanded;
	
	private int mGamesCompleted_Analytics; // number of completed games, for analytics
	
	// For a custom card back
	private Uri mCustomCardBackPath;

	/**
	 * All the per-mode ID and threshold arrays share one index order (random, easy, medium, hard,
	 * first with 1 then with 3), so one mode index selects the matching leaderboard, achievement and
	 * threshold; reordering one array means reordering all of them.
	 */
	//leaderboards quickest time
	public final int google_LeaderboardQuickestTime_IDs_New[] =
			{

					R.string.leaderboard_quickest_random_1_new,
					R.string.leaderboard_quickest_easy_1_new,
					R.string.leaderboard_quickest_medium_1_new,
					R.string.leaderboard_quickest_hard_1_new,
					R.string.leaderboard_quickest_random_3_new,
					R.string.leaderboard_quickest_easy_3_new,
					R.string.leaderboard_quickest_medium_3_new,
					R.string.leaderboard_quickest_hard_3_new

			};

	//leaderboards top score
	public final int google_LeaderboardTopScore_IDs_New[] =

			{

					R.string.leaderboard_topscore_random_1_new,
					R.string.leaderboard_topscore_easy_1_new,
					R.string.leaderboard_topscore_medium_1_new,
					R.string.leaderboard_topscore_hard_1_new,
					R.string.leaderboard_topscore_random_3_new,
					R.string.leaderboard_topscore_easy_3_new,
					R.string.leaderboard_topscore_medium_3_new,
					R.string.leaderboard_topscore_hard_3_new

			};

//achievements fast
	public final int google_AchievementFast_IDs[] =
			{
					R.string.achievement_fast1_random_1,
					R.string.achievement_fast1_easy_1,
					R.string.achievement_fast1_medium_1,
					R.string.achievement_fast1_hard_1,
					R.string.achievement_fast1_random_3,
					R.string.achievement_fast1_easy_3,
					R.string.achievement_fast1_medium_3,
					R.string.achievement_fast1_hard_3

			};

	//achievements fast2
	public final int google_AchievementFast2_IDs[] =
			{
					R.string.achievement_fast2_random_1,
					R.string.achievement_fast2_easy_1,
					R.string.achievement_fast2_medium_1,
					R.string.achievement_fast2_hard_1,
					R.string.achievement_fast2_random_3,
					R.string.achievement_fast2_easy_3,
					R.string.achievement_fast2_medium_3,
					R.string.achievement_fast2_hard_3

			};


//achievements moves
	public final int google_AchievementMoves_IDs[] =
			{
					R.string.achievement_moves_random_1,
					R.string.achievement_moves_easy_1,
					R.string.achievement_moves_medium_1,
					R.string.achievement_moves_hard_1,
					R.string.achievement_moves_random_3,
					R.string.achievement_moves_easy_3,
					R.string.achievement_moves_medium_3,
					R.string.achievement_moves_hard_3

			};

	//thresholds for the fast achievements, one per entry of google_AchievementFast_IDs
	public final int google_AchievementFast_Values[] =
			{
					110,
					100,
					110,
					120,
					120,
					110,
					130,
					150

			};

	//thresholds for the moves achievements, one per entry of google_AchievementMoves_IDs
	public final int google_AchievementMoves_Values[] =
			{
					120,
					120,
					120,
					120,
					110,
					110,
					110,
					110

			};

	//vegas achievements

	public final int google_AchievementVegas_Values[] =
			{
					0,
					100,
					250,
					500


			};


	/**
	 * Parallel to google_AchievementVegas_Values: entry i is unlocked when the Vegas balance rises
	 * from below value i to at least value i.
	 */
	public final int google_AchievementVegas_IDs[] =
			{
					R.string.achievement_vegasincredit,
					R.string.achievement_vegas1,
					R.string.achievement_vegas2,
					R.string.achievement_vegas3

			};

	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; only
	 * mUpdateTimeTask is posted to it.
	 */
	private Handler mScrollTimerHandler = new Handler();
	// slowly scrolls the ScrollView down, rescheduling itself every 100 ms
	private Runnable mUpdateTimeTask = new Runnable()
	{
		// Moves the ScrollView down 2 pixels per 100 ms tick, about 20 pixels a second, and
		// reschedules itself even when no ScrollView is found; only stopScrollingTimer ends the
		// loop.
		public void run()

		{
			final ScrollView the_ScrollView = (ScrollView) findViewById(R.id.ScrollView);

			if (the_ScrollView!=null)
			{
				the_ScrollView.smoothScrollTo(0, (int) (the_ScrollView.getScrollY() + 2.0));
			}

			mScrollTimerHandler.postDelayed(this, 100);
		}
	};

	// will be set to TRUE if any of the new records are set during an individual game
	private boolean bestTime = false;
	private boolean bestScore = false;
	private boolean bestMoves = false;
	private boolean bestStreak = false;

	/**
	 * Score, time and moves shown in the last game-over dialog, set in onPrepareDialog.
	 */
	public int m_lastScore = 0;
	public int m_lastTime = 0;
	public int m_lastMoves = 0;

	/**
	 * Pending New Game choices: copied from mDealMode, mDraw3Cards and mScoreMode when the dialog
	 * is built, changed by its buttons, and applied only by newDeal(1).
	 */
	private int mDealSelection = 0;
	private boolean mDrawSelection = false;

	private int mScoreSelection = 0;
	/**
	 * Level index 0-7 shown in the leaderboard dialog; it starts at the current game's level each
	 * time the dialog is built.
	 */
	private int mLeaderboardSelection_Time = 0;

	/**
	 * Card width to height, the same 0.72 ratio as the custom card-back crop in runPhotoPicker.
	 */
	public final float KCardAspectRatio = 0.72f;

	// Listeners.
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		// Every click plays the select sound first, including clicks on buttons that then do
		// nothing because of a guard.
		public void onClick(View v)
		{
			mSoundManager.playSound(SFX_SELECT);

			switch (v.getId())
			{
			case R.id.ButtonPlay:
				// The festive offer, when shown, leaves the intro screen itself once closed
				if (!showXMasModeDialog(true)) { leaveIntroScreen(false); }
				break;
			// Sign-in and sign-out are handled by the base class.
			case R.id.sign_in_button:
				beginUserInitiatedSignIn();
				break;
			case R.id.sign_out_button:
				signOut();
				break;
			case R.id.CrossProm_ViewAll:
				StaticHelper.openUrl();
				break;
			// Each exit button pops the view stack with bAutoGen true, so the screen changes
			// immediately without the tile transition.
			case R.id.CrossProm_ExitButton:
			case R.id.Stats_ExitButton:
			case R.id.Settings_ExitButton:
			case R.id.Help_ExitButton:
				changeCurrentStage_Request(-1, true);
				break;
			case R.id.Stats_ResetButton:
				showDialog(SOLITAIRE_DIALOG_RESET_STATS);
				break;
			case R.id.Settings_RecommendButton:
				showDialog(SOLITAIRE_DIALOG_RECOMMEND_WARNING);
				break;
			case R.id.Pieces_Left:
			case R.id.Pieces:
			case R.id.Pieces_Right:
				// Left adds length - 1, which steps back one modulo the array length; with 6
				// pieces, 0 becomes (0 + 5) % 6 = 5, while the centre and right buttons add 1, so
				// 5 becomes 0.
				mPieceSelection = (mPieceSelection + ((v.getId() == R.id.Pieces_Left) ? pieceButtons.length - 1 : 1)) % pieceButtons.length;
				mChangedBoardorPieces = true;
				break;
			case R.id.Backs_Left:
			case R.id.Backs:
			case R.id.Backs_Right:
				// A chosen back replaces the custom one
				mBackSelection = (mBackSelection + ((v.getId() == R.id.Backs_Left) ? backButtons.length - 1 : 1)) % backButtons.length;
				// Dropping both the path and the bitmap makes saveSettings store no custom back
				// and lets the chosen stock back be used from now on.
				mCustomCardBackPath = null;
				mCustomCardBack = null;
				((ImageView)findViewById(R.id.Backs_custom)).setImageBitmap(null);
				mChangedBoardorPieces = true;
				break;
			case R.id.BackgroundArrowLeft:
			case R.id.Background:
			case R.id.BackgroundArrowRight:
				// Steps through every entry, the random and festive-cycle ones included
				mBackgroundSelection = (mBackgroundSelection + ((v.getId() == R.id.BackgroundArrowLeft) ? backgroundButtons_paid.length - 1 : 1)) % backgroundButtons_paid.length;
				// The custom background is cleared in the same way, so setBackground falls back to
				// the newly selected entry.
				mCustomBackgroundPath = null;
				mCustomBackground = null;
				((ImageView)findViewById(R.id.Background_custom)).setImageBitmap(null);
				mChangedBackground = true;
				break;
			case R.id.Backs_Custom:
				// true asks for a card-back crop here; the Backgrounds_Custom case below passes
				// false for a full-screen background crop.
				runPhotoPicker(true);
				break;
			case R.id.Backgrounds_Custom:
				runPhotoPicker(false);
				break;
			case R.id.Settings_CheckBox01:
				// The splash screen's remembered sound choice follows the settings checkbox.
				mLastIntroSoundChoice = mSoundManager.mSfxOn = ((CheckBox)v).isChecked();
				break;
			case R.id.Settings_CheckBox02:
				mHideStatusBar = ((CheckBox)v).isChecked();
				// setFlags with FLAG_FULLSCREEN as the mask sets or clears only that flag, taking
				// effect at once.
				getWindow().setFlags(mHideStatusBar ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;
			case R.id.Settings_CheckBox03:
				mScreenTransitions = ((CheckBox)v).isChecked();
				break;
			case R.id.Settings_CheckBox06:
				mFastAnimation = ((CheckBox)v).isChecked();
				break;
			case R.id.Settings_CheckBox07:
				mShowTime = ((CheckBox)v).isChecked();
				break;
			case R.id.Settings_CheckBox08:
				mLeftHanded = ((CheckBox)v).isChecked();
				break;
			case R.id.Settings_CheckBox09:
				mTapToMove = ((CheckBox)v).isChecked();
				break;
			case R.id.Settings_CheckBox10:
				mFestiveMode = ((CheckBox)v).isChecked();
				// Festive mode swaps the pieces, back and background, keeping the previous choices
				// so switching it off can restore them.
				if (mFestiveMode) { switchToFestiveMode(); } else { switchOffFestiveMode(); }
				break;
			case R.id.ButtonUndo:
				mSolitaireView.undoMove();
				break;
			case R.id.ButtonHint:
				mSolitaireView.showHint();
				break;
			case R.id.autocomplete:
				mSolitaireView.startAutoComplete();
				break;
			case R.id.ButtonGame:
			case R.id.ButtonOptions:
				// Same guards as the MENU key
				if (((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE) { break; }
				// ButtonGame opens the New Game dialog and ButtonOptions the game menu, both only
				// while the game can be interrupted, is not over and is not playing a solution.
				if (mSolitaireView.IsGameInterruptibleNow() && !mSolitaireView.isMatchOver() && !mSolitaireView.m_inSolutionMode)
				{
					showDialog((v.getId() == R.id.ButtonGame) ? SOLITAIRE_DIALOG_NEWGAME : SOLITAIRE_DIALOG_GAME);
				}
				break;
			case R.id.ButtonNav1:
				// Solution playback controls: Nav1 rewinds to the start, Nav2 and Nav4 each play
				// one solution move with different arguments, and Nav3 toggles automatic play and
				// its icon.
				mSolitaireView.rewindToStartForSolution();
				break;
			case R.id.ButtonNav2:
				mSolitaireView.playSolutionMove(true);
				break;
			case R.id.ButtonNav3:
				mSolitaireView.m_solutionAuto = !mSolitaireView.m_solutionAuto;
				((ImageButton)v).setImageResource(mSolitaireView.m_solutionAuto ? R.drawable.src_nav4_2 : R.drawable.src_nav4);
				// Turning auto-play on plays its first move at once; later moves follow through
				// processNextGameStage after each move event.
				if (mSolitaireView.m_solutionAuto) { mSolitaireView.playSolutionMove(false); }
				break;
			case R.id.ButtonNav4:
				mSolitaireView.playSolutionMove(false);
				break;
			default:
				// The cross-promotion icons
				processMoreGamesIconClick(v.getId());
				break;
			}

			// Settings changes show at once and are kept
			if (mAppState == SOLITAIRE_STATE_SETTINGS)
			{
				// Refreshes the preview images and background before saving, so the screen matches
				// what is stored.
				updateSettingsScreenAfterThemeChange();
				saveSettings();
			}
		}
	};

	/**
	 * Attached to the game view only while the action bar is active and not always shown.
	 */
	private View.OnTouchListener mActionBarClearOnTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
			// Returning false lets the game view still receive and handle the touch.
			return false;
		}
	};

	// Draw 1 / Draw 3 on the stats screen: shows that table and greys the other button
	private View.OnTouchListener statsTouch = new View.OnTouchListener()
	{
		// Works on ACTION_DOWN so the tables change as soon as a draw button is pressed, and
		// returns false so the button keeps its normal touch handling.
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				mSoundManager.playSound(SFX_SELECT);
				mDraw3Cards_options = (v.getId() == R.id.Stats_Draw3);
				// A zero-length alpha animation with fillAfter leaves the other draw button at
				// half opacity until its own animation is cleared by pressing it.
				Animation newAlpha = new AlphaAnimation(1.0f, 0.5f);
				newAlpha.setDuration(0);
				newAlpha.setFillAfter(true);
				// Clearing the pressed button's animation removes any dimming it had, making it
				// look selected.
				v.clearAnimation();
				findViewById(mDraw3Cards_options ? R.id.Stats_Draw1 : R.id.Stats_Draw3).startAnimation(newAlpha);
				updateStatsText();
			}
			return false;
		}
	};

	// Action bar state.
	public boolean mActionBarCompatible;
	public boolean mActionBarActive;
	public boolean mActionBarAlwaysShown;

	/**
	 * Kept from onWindowFocusChanged; startup popups, the game timer and the snow only start while
	 * the window has focus.
	 */
	private boolean windowHasFocus;

	//saved games
	private boolean mSnapshotSaveOrLoadInProgress = false;
	private String mCurrentSaveName;
	/**
	 * Snapshot chosen by processSnapshotOpenResult for the running background update, or null when
	 * opening or conflict resolution failed.
	 */
	Snapshot mSnapshotToUse = null;
	/**
	 * Latest open result, kept so processSnapshotOpenResult can pass its conflict ID to
	 * resolveConflict.
	 */
	public Snapshots.OpenSnapshotResult overallOpenResult;

	// Current depth of the view stack.
	private int mViewStackCurrent;
	/**
	 * Screens to return to, pushed by changeCurrentStage_Final on each forward change and popped
	 * when leaving with -1.
	 */
	private int mViewStackContents[] = new int[MAX_STACK_ENTRIES];

	/**
	 * Scratch library that holds the decoded local bytes while mergeLibraryBytes resolves a
	 * snapshot conflict.
	 */
	private SavedLibrary tempLibrary = new SavedLibrary();
	// The saved data library.
	private SavedLibrary theSaveLibrary = new SavedLibrary();

	/**
	 * Holds the decoded server bytes during a merge; resolveLibraryConflict writes the merged
	 * result into it, after which it is handed on and replaced by an empty library for the next
	 * merge.
	 */
	private SavedLibrary serverLibrary = new SavedLibrary();

	// Used to hold the custom backs.
	private Bitmap mCustomCardBack;

	//dialog
	private Dialog mCurrentDialog;
	/**
	 * Scroll offset applied by the MESSAGE_SCROLL_DIALOG message.
	 */
	private int mDialogScrollTo;

	// The game view.
	private SolitaireGridView mSolitaireView;

	// The font.
	private Typeface mChessFont;
	/**
	 * newDeal type (1 from the New Game dialog, 2 or 3 from the game-over dialog) held while the
	 * Vegas reset confirmation is showing, so its Yes button can finish the same request.
	 */
	private int mNewDealModeTemp;
	// Current and previous app states.
	private int mAppState = -1;
	/**
	 * State that was current before the last change; handleMessage uses it to decide which popups
	 * follow a transition into gameplay.
	 */
	private int mAppState_Previous;

	private int mOtherCardGamesInstalled;
	// Screen transition interpolators.
	private Interpolator mInterp_in;
	/**
	 * Loaded in onCreate only when getAndroidVersion() is 7 or more and handed to each AIF layout;
	 * otherwise both stay null.
	 */
	private Interpolator mInterp_out;

	/**
	 * Set in onPause; onResume uses it once to restart the game's automatic moves, then clears it.
	 */
	private boolean mIsPaused;
	/**
	 * Set after the recommend chooser is started; each later layout entry then tries to unlock the
	 * recommend achievement.
	 */
	private boolean mRecommendDone;

	/**
	 * Returns null when external storage is not mounted read-write; getTempUri then gives null too.
	 */
	private File getTempFile(String fileName)
	{
		// Base-class helper called before any external storage is touched.
		giveWritePermissionIfReadGranted();

		File file = null;

		String externalStorageState = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		// Only a read-write mount yields a file; a read-only mount or any other state leaves file
		// null.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
		     // We can read and write the media
		     mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
		{
		     // We can only read the media, which is no use for a temp file
		     mExternalStorageAvailable = false;
		}

		if (mExternalStorageAvailable)
		{
			// The file goes in the app's external cache directory; a failure to create it is
			// ignored and the File is still returned.
			file = new File(getExternalCacheDir(), fileName);

			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				// nothing
			}
	    }

		return(file);
	}

	private Uri getTempUri(String fileName)
	{
		File file = getTempFile(fileName);
		// A null File becomes a null Uri, which runPhotoPicker passes to the cropper as its output
		// target.
		return((file == null) ? null : Uri.fromFile(file));
	}


	@Override
	protected byte[] Get_Salt() {
		return SALT;
	}

	/**
	 * Big-endian encoding: 258 becomes {0, 0, 1, 2}, and -2 becomes {0xFF, 0xFF, 0xFF, 0xFE}.
	 */
	public static final byte[] intToByteArray(int value)
	{
		return new byte[] {(byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
	}


	/**
	 * Reverses intToByteArray using the first four bytes; only the first byte keeps its sign, so
	 * {0xFF, 0xFF, 0xFF, 0xFE} gives -2 and {0, 0, 1, 2} gives 258.
	 */
	public static final int byteArrayToInt(byte [] b)
	{
		return (b[0] << 24)
				+ ((b[1] & 0xFF) << 16)
				+ ((b[2] & 0xFF) << 8)
				+ (b[3] & 0xFF);
	}

	// absolute_size false: the uri is our own stored card back, just decode it
	private void loadCardBackCustomImage(Uri aURI, boolean absolute_size) throws FileNotFoundException
	{
	    // The previous bitmap is recycled before it is replaced, so any view still showing it has
	    // to be given the new bitmap or null.
	    if (mCustomCardBack != null)
	    {
	        mCustomCardBack.recycle();
	    }
		mCustomCardBack = null;
		// A null Uri leaves no custom back at all.
		if (aURI == null)
		{
			return;
		}

		// A Uri outside the app's external files directory is not the stored copy, so it goes
		// through the sampled decode and gets stored again.
		if (!absolute_size)
		{
			File appFilesDir = getExternalFilesDir(null);

			String filename = aURI.toString();
			String ref = appFilesDir.toString();;
			if (!filename.contains(ref))
			{
				absolute_size = true;
			}
		}

		if (!absolute_size)
		{
		    // The stored copy was already shrunk by storeCardBackImage, so it is decoded at full
		    // size without measuring.
		    mCustomCardBack = decodeUri(aURI, null);
		}
		else
		{
		    BitmapFactory.Options details = new BitmapFactory.Options();
		    // First pass reads only the dimensions into details, without allocating pixels.
		    details.inJustDecodeBounds = true;
		    // A failed bounds decode leaves mCustomCardBack null and stores nothing.
		    try  {decodeUri(aURI, details);}
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }

            // w ends up as the longer side of the image.
            int w = details.outHeight;
            if (details.outWidth > w)
            {
                w = details.outWidth;
            }

            int target = w;

	  		// Load a smaller resolution into memory, so we dont blow up the heap!!
			int target_screen = mScreenSize[0] / 3;
			// The third of the screen is taken from whichever screen dimension is larger.
			if (mScreenSize[1] / 3 > target_screen)
			{
				// target_screen is a third of the larger screen dimension.
				target_screen = mScreenSize[1] / 3;
			}
			// Integer ratio of the image's longer side to that target; for a 3000-pixel image on a
			// 1080 by 1920 screen the target is 640 and the ratio is 3000 / 640 = 4.
			details.inSampleSize = target / target_screen;

			// Images smaller than the target decode at full size.
			if (details.inSampleSize < 1)
			{
				details.inSampleSize = 1;
			}

			  // Round the sample size up to a power of two
			  if (details.inSampleSize > 2)
			  {
				// Checks the ranges (2,4], (4,8], (8,16], (16,32] and (32,64] and raises the
				// sample size to the top of its range; 5 becomes 8, 4 stays 4, and values above 64
				// are left as they are.
				int powerratio = 2;
				int powerup = 4;
				for (int c = 0; c < 5; ++c)
				{
					if ((details.inSampleSize > powerratio) && (details.inSampleSize <= powerup))
					{
						details.inSampleSize = powerup;
						break;
					}
					powerratio *=2;
					powerup *=2;
				}
			}

			// Second pass decodes the pixels with the chosen sample size.
			details.inJustDecodeBounds = false;
			mCustomCardBack  = decodeUri(aURI, details);

			// Without cropping, correct the orientation ourselves from the EXIF data
			int turnAmount = 0;
			if (!allowCropping())
			{
				// getRealPathFromURI may return null, and then no rotation is applied.
				String filePath = getRealPathFromURI(this, aURI);
				if (filePath != null)
				{
					turnAmount = AIFBase_Paid.getExifRotation(filePath);
				}
				if ((turnAmount != 0) && (filePath != null))
				{
					Matrix m = new Matrix();
					m.postRotate(turnAmount);
					// Rotates the decoded bitmap by the EXIF angle so the picture appears upright.
					mCustomCardBack = Bitmap.createBitmap(mCustomCardBack, 0, 0, mCustomCardBack.getWidth(), mCustomCardBack.getHeight(), m, true);
				}
			}

			if (mCustomCardBack != null) // misdirected uri will produce a null bitmap
			{
			    // Keeps a screen-sized copy so later starts can decode it directly without
			    // sampling.
			    storeCardBackImage(mCustomCardBack);
			}
		}
	 }


	/**
	 * Scales the bitmap with scaleToScreen, writes it as PNG to customcardback.tmp in the app's
	 * external files directory and points mCustomCardBackPath at that file; the 90 quality
	 * argument has no effect for PNG. If writing fails, the path keeps its previous value and only
	 * a log line records it.
	 */
	private void storeCardBackImage(Bitmap aBitmap)
    {
        File appFilesDir = getExternalFilesDir(null);
        File lTarget = new File(appFilesDir,"customcardback.tmp");

        try
        {
            Bitmap shrunk = scaleToScreen(aBitmap, true);
            FileOutputStream lOut = new FileOutputStream(lTarget);
            shrunk.compress(Bitmap.CompressFormat.PNG, 90, lOut);
            lOut.close();
            mCustomCardBackPath = Uri.fromFile(lTarget);
          }
          catch (FileNotFoundException e)
          {
            Log.d("AI", "File not found: " + e.getMessage());
          }
          catch (IOException e)
          {
            Log.d("AI", "Error accessing file: " + e.getMessage());
          }
    }

	private void runPhotoPicker(boolean aIsCardBack)
	{
	    // Card-back crops are a quarter of the screen height tall and 0.72 of that wide; on a
	    // 1920-pixel-high screen that is 480 by 345 pixels, 345.6 being truncated.
	    float scr = (float)mScreenSize[1] / 4;
	    float scr2 = scr * (float)0.72;

	    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    photoPickerIntent.setType("image/*");

	    // Crop extras are added only when allowCropping() allows them; otherwise the chooser
	    // returns the picked picture's Uri in its result data.
	    if (allowCropping())
	    {
	        photoPickerIntent.putExtra("crop", "true");
			if (aIsCardBack)
			{
			    photoPickerIntent.putExtra("aspectX", (int)scr2);
	            photoPickerIntent.putExtra("aspectY", (int)scr);
	            photoPickerIntent.putExtra("outputX", (int)scr2);
			}
			else
			{
	            // Background crops use the whole screen size for both the aspect ratio and the
	            // output size.
	            photoPickerIntent.putExtra("aspectX", mScreenSize[0]);
	            photoPickerIntent.putExtra("aspectY", mScreenSize[1]);
	            photoPickerIntent.putExtra("outputX", mScreenSize[0]);
			}

			if (aIsCardBack)
			{
	        	photoPickerIntent.putExtra("outputY", (int)scr);
			}
			else
			{
				photoPickerIntent.putExtra("outputY", mScreenSize[1]);
			}
	        photoPickerIntent.putExtra("scale", true);
	        photoPickerIntent.putExtra("scaleUpIfNeeded", true);

	        if (aIsCardBack)
	        {
	        	// Output goes to the temporary file named above; getTempUri gives null when
	        	// external storage is not writable.
	        	photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri(TEMP_PHOTO_FILE_CARD));
	        }
	        else
	        {
	        	photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri(TEMP_PHOTO_FILE_BACKGROUND));
	        }
	        photoPickerIntent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
	    }

	    // The request code tells onActivityResult which kind of image came back.
	    startActivityForResult(Intent.createChooser(photoPickerIntent, "Choose image in..."), aIsCardBack ? SELECT_CARDBACK : SELECT_BACKGROUND);
	}

	/**
	 * A custom background bitmap takes priority; otherwise the selection is turned into a 1-based
	 * background number, and the portrait or landscape picture for it is shown.
	 */
	private void setBackground()
	{
		if (mCustomBackground != null)
		{
			if (findViewById(R.id.backimage) != null)
			{
				((ImageView)findViewById(R.id.backimage)).setImageBitmap(mCustomBackground);
			}
		}
		else
		{
			// With mRunCount 5 the random option gives (5 + 101) % 13 + 1 = 3, so bg_003; the
			// result steps by one each run and stays within 1-13.
			if (mBackgroundSelection == RANDOM_BACKGROUNDS_OPTION)
			{
				// cycle through the standard backgrounds from run to run
				mBackground = (mRunCount + 101) % 13 + 1;
			}
			else if (mBackgroundSelection == RANDOM_XMAS_BACKGROUNDS_OPTION_PAID)
			{
				// Festive cycle: with mRunCount 5, (5 + 98) % 3 + 14 = 15, giving bg_015; results
				// stay within 14-16.
				mBackground = (mRunCount + 98) % 3 + 14;
			}
			else
			{
				mBackground = mBackgroundSelection;
				// Selections 15-17 sit after the cycle entry at 14, so they step down by one to
				// backgrounds 14-16; selections 1-13 map to themselves.
				if (mBackgroundSelection > RANDOM_XMAS_BACKGROUNDS_OPTION_PAID)
				{
					mBackground--;
				}
			}

			int resID = mInLandscape ? backgrounds_land_paid[mBackground - 1] : backgrounds_paid[mBackground - 1];
			// Screens without a backimage view are left alone.
			if (findViewById(R.id.backimage) != null)
			{
				((ImageView)findViewById(R.id.backimage)).setImageResource(resID);
			}
		}
	}

	@Override
	public int GetDialogStyle() { return(R.style.PlaqueTheme); }

	@Override
	public boolean Get_ScreenTransitions()
	{
	  return(mScreenTransitions);
	}

	/**
	 * Stack of previous states; once it holds 20 entries a further push is silently dropped.
	 */
	private void pushViewStack(int aID)
	{
		if (mViewStackCurrent < MAX_STACK_ENTRIES)
		{
			mViewStackContents[mViewStackCurrent] = aID;
			++mViewStackCurrent;
		}
	}

	/**
	 * Returns -1 for an empty stack. mAppState starts at -1 and that value is pushed on the first
	 * screen change, so going back from the first screen also pops -1; changeCurrentStage_Final
	 * treats -1 as leaving the app.
	 */
	private int popViewStack()
	{
		int _rv = -1;
		if (mViewStackCurrent > 0)
		{
			--mViewStackCurrent ;
			_rv = mViewStackContents[mViewStackCurrent];
		}
		return(_rv);
	}

	public int GetAIFNET_Default_Pop() { return(50); }
	public int GetAIFNET_Default_StartPop() { return(50); }

	@Override
	public Typeface GetFont()
	{
		return(mChessFont);
	}

	@Override
	public boolean DoPrivacyPolicy()
	{
		return(true);
	}

	// to override by platform
	@Override
	public boolean IsVersionPaid()
	{
		return(true);
	}

	@Override
	public boolean IsAmazonVersion()
	{
		return(false);
	}

	@Override
	public String Get_AppName()
	{
		return("solitairefree");
	}

	@Override
	public long GetPKID()
	{
		return(2147483629L);
	}

	@Override
	protected String Get_PublicKey_PaidVersion()
	{
		return("YOUR_LICENSING_PUBLIC_KEY");
	}

	/**
	 * Sums attempts over all eight levels and every dictionary; any attempt at all counts as
	 * existing statistics.
	 */
	@Override
	protected boolean areThereExistingInternalStatsLogged()
	{
		int checksum_equals_statcarrier = 0;
		int i;
		for(i = 0;i < STAT_COMBINATIONS; ++i)
		{
			 checksum_equals_statcarrier += theSaveLibrary.getAttempts(i);
		}

		return(checksum_equals_statcarrier > 0);
	}

	@Override
	protected boolean attemptInternalStatsLoad()
	{
		String fileName = SAVED_RECORDS_NAME;
		FileInputStream fis = null;
		try
		{
			// Only the presence of the save file is checked here; the stream is closed unread. When
			// it is absent, everything is restored and false is returned.
			fis = openFileInput(fileName);
			fis.close();
		}
		catch (FileNotFoundException e)
		{ 
			restoreEverything(true, true);
			return(false);
		}
		catch (IOException e)
		{
		}

		// A failure while closing still counts as the file being present.
		return(true);

	}

	@Override
	public int Get_AdContainerID()
	{
		return (R.id.adcontainer);
	}

	public String Get_MoPubBannerID_Large() { return("YOUR_MOPUB_BANNER_ID_LARGE"); }
	public String Get_MoPubBannerID_Regular() { return("YOUR_MOPUB_BANNER_ID_REGULAR"); }
	public String Get_MoPubInterstitialID_Amazon() { return("YOUR_MOPUB_INTERSTITIAL_ID_AMAZON"); }
	public String Get_MoPubInterstitialID_GooglePlay() { return("YOUR_MOPUB_INTERSTITIAL_ID_GOOGLEPLAY"); }

	public String Get_Analytics_SampleRate() { return(getString(R.string.ga_sampleFrequency)); }
	public String Get_Analytics_TrackingID() { return(getString(R.string.ga_trackingId)); }

	public String Get_InMobiBannerID() { return("YOUR_INMOBI_BANNER_ID"); }
	public String Get_InMobiInterstitialID() { return("YOUR_INMOBI_INTERSTITIAL_ID"); }
	public String Get_MMTrackingID() { return("YOUR_MM_TRACKING_ID"); }

	public String Get_AdmobBannerID() { return("YOUR_ADMOB_BANNER_ID"); }

	@Override
	public boolean UsesCloudSave() { return(true); }
	@Override
	public boolean UsesMultiplayer() { return(false); }

	/**
	 * Large banners need a width of at least 1280 density-independent pixels in landscape or 728
	 * in portrait; at density 2.0 in portrait that is 1456 physical pixels.
	 */
	public boolean GetLargeAdsOk()
	{
		if (mInLandscape)
		{
			return(mScreenSize[0] >= (int)(mDensityScale * 1280.0f));
		}
		return(mScreenSize[0] >= (int)(mDensityScale * 728.0f));
	}

	/**
	 * Every caller here passes 0, so all saves and loads share the one snapshot named Snapshot-0.
	 */
	private String makeSnapshotName(int aIndex)
	{
		return("Snapshot-" + String.valueOf(aIndex));
	}


	public void DebugShowSnapshotContents(Snapshot aSnapshot, String aLabel)
	{
	}

	/**
	 * Runs on savedGamesUpdate's background thread: decodes the server bytes into serverLibrary,
	 * merges the live theSaveLibrary into it with merge mode -1, then makes the merged library the
	 * live one and starts a fresh serverLibrary for the next merge.
	 */
	private void mergeStatsLibrary(byte [] server_data, boolean aPerformStatsReset)
	{
		Log.w("CLOUD","mergeStatsLibrary");
		ByteArrayInputStream streamOfByteArray = new ByteArrayInputStream(server_data);
		loadGameFromByteStream(streamOfByteArray, serverLibrary) ;
		// aPerformStatsReset is passed as syncVegas, so the local Vegas balances and reset flags
		// replace the server's during this merge.
		resolveLibraryConflict(false, theSaveLibrary, -1, aPerformStatsReset);
		theSaveLibrary = serverLibrary;
		serverLibrary = new SavedLibrary();
		try
		{
			streamOfByteArray.close();
		}
		catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * Opens the named snapshot on a background thread, creating it if absent, resolves any
	 * conflict, and then either merges the server data into the local library (load) or merges and
	 * writes the local library back and commits it (save). aSkipPreSaveMerge makes the save write
	 * the local data over the server copy without merging first.
	 */
	private void savedGamesUpdate(final String snapshotName, final boolean aSave, final boolean aSkipPreSaveMerge, final boolean aPerformStatsReset)
	{


		// Checked again inside the task, since sign-in can change before the task runs.
		if (!isSignedIn())
		{
			return;
		}


		// Open, merge and (when saving) commit the snapshot off the UI thread

		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{


				if (!isSignedIn())
				{
					return(0);
				}

				// Open the saved game using its name.
				mSnapshotSaveOrLoadInProgress = true;
				// await() blocks until the open finishes, which is why this runs in doInBackground
				// rather than on the UI thread.
				Snapshots.OpenSnapshotResult snapshotOpenResult = Games.Snapshots.open(getApiClient(), snapshotName, true).await();
				overallOpenResult = snapshotOpenResult;

				DebugShowSnapshotContents(overallOpenResult.getSnapshot(), "LOADED FROM SERVER: ");
				// Resolves conflicts and may return null, which both the save and the load branch
				// check.
				mSnapshotToUse = processSnapshotOpenResult(snapshotOpenResult, 0);
				
				DebugShowSnapshotContents(mSnapshotToUse, "AFTER processSnapshotOpenResult: ");

				if (aSave)
				{
					try
					{
						if (mSnapshotToUse != null)
						{
							// After a statistics reset, saveEverything passes dontMerge here, so
							// the cleared data replaces the server copy instead of merging the old
							// totals back in.
							if (!aSkipPreSaveMerge)
							{
								byte[] data = null;
								try
								{
									data = mSnapshotToUse.getSnapshotContents().readFully();
								}
								catch (IOException e)
								{
									Log.e("CLOUD", "savedGamesLoad: Exception reading snapshot: " + e.getMessage());
									// A read failure returns early, skipping the write and the
									// commit.
									return (snapshotOpenResult.getStatus().getStatusCode());
								}

								mergeStatsLibrary(data, aPerformStatsReset);
							}

							ByteArrayOutputStream streamOfByteArrayOut = new ByteArrayOutputStream();
							saveGameToByteStream(streamOfByteArrayOut,theSaveLibrary);
							// Writes the whole library in the current save format as the snapshot
							// contents.
							mSnapshotToUse.getSnapshotContents().writeBytes(streamOfByteArrayOut.toByteArray());

							// Save (commit) the snapshot.
							Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(getApiClient(), mSnapshotToUse,SnapshotMetadataChange.EMPTY_CHANGE).await();

							// A failed commit is only logged.
							if (!commitResult.getStatus().isSuccess())
							{
								Log.e("CLOUD", "savedGamesLoad: Failed to commit Snapshot.");
							}

							try
							{
								streamOfByteArrayOut.close();
							} catch (IOException e) {e.printStackTrace();}
						}
						else
						{
							Log.e("CLOUD", "savedGamesLoad: " + "Save - " + "No Snapshot in use.");
						}
					}
					catch (Exception e)
					{
						// silent fail, almost certainly because we are not logged in...
						Log.i("CLOUD","savedGamesLoad ******** NO save - not logged in (1) *********");
					}
				}
				else
				{
					if (mSnapshotToUse != null)
					{
						byte[] data = null;
						try
						{
							data = mSnapshotToUse.getSnapshotContents().readFully();
						} catch (IOException e)
						{
							Log.e("CLOUD", "savedGamesLoad: Exception reading snapshot: " + e.getMessage());
							return (snapshotOpenResult.getStatus().getStatusCode());
						}

						// Loading merges with syncVegas false.
						mergeStatsLibrary(data, false);
					}
					else
					{
						Log.e("SaveGames", "No Snapshot!!");
					}
				}

				// The returned status code is not read by onPostExecute.
				return ( snapshotOpenResult.getStatus().getStatusCode() );
			}


			@Override
			protected void onPostExecute(Integer result)
			{
				// onPostExecute runs on the UI thread and clears the busy flag, letting the next
				// save or load start.
				mSnapshotSaveOrLoadInProgress = false;
			}
		}.execute();
	}


	@Override
	public void PlayButtonSFX()
	{
		mSoundManager.playSound(SFX_SELECT);
	}


	/**
	 * Restarts the settings auto-scroll once the festive dialog closes, since the layout entry did
	 * not start it while that dialog was showing.
	 */
	@Override
	public void PostCloseXmasDialog()
	{
		if (mAppState == SOLITAIRE_STATE_SETTINGS)
		{
			startScrollingTimer();
		}
	}

	@Override
	public int GetDialogBackground() { return(R.drawable.dialog_bg); }
	@Override
	public int GetDialogBackgroundXmas() { return(R.drawable.dialog_bg_xmas); }
	@Override
	public int GetDialogImageXmas() { return(R.drawable.xmas_popup); }
	@Override
	public int GetDialogImageXmas_Settings() { return(R.drawable.options_icon_xmas_01); }

	@Override
	public void HideActionBar()
	{
	}

	@Override
	public void ShowActionBar()
	{
	}

    /**
     * Sets mAppState, updates the view stack, cleans up the old screen and builds the new layout.
     * parameter -1 pops the stack and finishes when it is empty; any other value becomes the state
     * and the old one is pushed. allowExceptions is true only when onCreate restores after
     * recreation: it then always pushes, skips cleanUpStage and turns the layout animations off.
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
    			
				// Nothing is left to go back to, so the activity ends.
				finish();
				return;
						
			}
			
		} else {

			// Switch.
	    	mAppState = parameter;
	    	
	    	// Remember the previous screen, unless it was the cross-promotion screen.
	    	if ((mAppState_Previous != SOLITAIRE_STATE_CROSSPROM) || allowExceptions) { pushViewStack(mAppState_Previous); }
			
		}

    	// Perform some clean-up because we are now leaving the screen.
    	if (allowExceptions == false) { cleanUpStage(mAppState_Previous); }
    	
		// Get the screen size.
		HelperAPIs.getScreenSize(mActivityContext);
    	
	    // End with switch.
		switch(mAppState) {

			// Splash screen.
			case SOLITAIRE_STATE_SPLASH:
			{

				// Grab our layout.
		    	setContentView(mInLandscape ? (isGooglePlusCompatible() ? R.layout.layout_splash_land : R.layout.layout_splash_land_2pt1) : (isGooglePlusCompatible() ? R.layout.layout_splash : R.layout.layout_splash_2pt1));

		        // Grab the view.
		        mSolitaireView = (SolitaireGridView)findViewById(R.id.solitaire);

				// Re-setup.
		        mSolitaireView.initView(mActivityHandler, null, null, null, null, null, null, false, null, null, 0, mPieceSelection, mBackSelection, false, false, false, mCustomCardBack, null, null, null, mShowTime, mShowScore, false, 0, 0);
				// The splash screen shows a game dealt from a random number in 1000-1049, above
				// the 0-999 range of the player deal counters.
				Random seedGenerator = new Random();
				int selection = seedGenerator.nextInt(50) + 1000;
		        // The first argument -1 is the same one the demo deals in handleMessage pass.
		        mSolitaireView.setUpNewMatch(-1, 3, 3, 3, false, 0, false, selection);
		        
				// Remember to auto-focus.
		        findViewById(R.id.ButtonPlay).requestFocus();
		        
		        // Bind the sound checkbox.
		        ((CheckBox)findViewById(R.id.Intro_CheckBox)).setChecked(mLastIntroSoundChoice);
		        ((CheckBox)findViewById(R.id.Intro_CheckBox)).setTypeface(mChessFont, Typeface.BOLD);
		        		        
		        // Bind the play button.
		        ((Button)findViewById(R.id.ButtonPlay)).setTypeface(mChessFont, Typeface.BOLD);
		        // Other touches on the splash screen are forwarded to this button by
		        // dispatchTouchEvent.
		        findViewById(R.id.ButtonPlay).setOnClickListener(mClickListener);
		        
		        // Prepare sign-in.
            	prepareSignInButtons(mClickListener, mChessFont, Typeface.BOLD);

		        // Run the version alert?
		    	if ((mVersionDialogDoneUpTo < CURRENT_VERSION_DIALOG_ID) && (mRunCount >= 0) && (HelperAPIs.getAndroidVersion() > 7)) {
		    		
		    		// Post the version message after a second.
		    		mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_NEW_FEATURE_INTRO), 1000);
			    	
		    	} else {

		    		// Don't bother.
		    		mVersionDialogDoneUpTo = CURRENT_VERSION_DIALOG_ID;
			    	
		    	}
		    	
			}
			break;

			// Cross-promotion screen.
			case SOLITAIRE_STATE_CROSSPROM:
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
				// These four arrays are parallel by slot (image button, text, tick and holder);
				// cleanUpStage walks the first mTotalCrossPromAds entries of each.
				crossPromText = new int[] { R.id.CrossPromText01, R.id.CrossPromText02, R.id.CrossPromText03, R.id.CrossPromText04, R.id.CrossPromText05, R.id.CrossPromText06, R.id.CrossPromText07, R.id.CrossPromText08, R.id.CrossPromText09, R.id.CrossPromText10, R.id.CrossPromText11, R.id.CrossPromText12 };
				crossPromTick = new int[] { R.id.CrossPromTick01, R.id.CrossPromTick02, R.id.CrossPromTick03, R.id.CrossPromTick04, R.id.CrossPromTick05, R.id.CrossPromTick06, R.id.CrossPromTick07, R.id.CrossPromTick08, R.id.CrossPromTick09, R.id.CrossPromTick10, R.id.CrossPromTick11, R.id.CrossPromTick12 };
				crossPromSlots = new int[] { R.id.CrossPromImage01_holder, R.id.CrossPromImage02_holder, R.id.CrossPromImage03_holder, R.id.CrossPromImage04_holder, R.id.CrossPromImage05_holder, R.id.CrossPromImage06_holder, R.id.CrossPromImage07_holder, R.id.CrossPromImage08_holder, R.id.CrossPromImage09_holder, R.id.CrossPromImage10_holder, R.id.CrossPromImage11_holder, R.id.CrossPromImage12_holder };

				// Fill in the layout.
				prepareMoreGamesLayout();

				// Typeface over.
				if (findViewById(R.id.TextView02) != null) { ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD); }
				if (findViewById(R.id.CrossProm_ViewAll) != null) {
					((TextView)findViewById(R.id.CrossProm_ViewAll)).setTypeface(mChessFont, Typeface.BOLD);
					// The view-all link is optional in the layout, hence the null check.
					findViewById(R.id.CrossProm_ViewAll).setOnClickListener(mClickListener);
				}

				// Bind the exit button.
				((TextView)findViewById(R.id.CrossProm_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
				findViewById(R.id.CrossProm_ExitButton).setOnClickListener(mClickListener);
				// Focus starts on the exit button so key navigation has a starting point.
				findViewById(R.id.CrossProm_ExitButton).requestFocus();

			}
			break;
			
			// Place for statistics.
			case SOLITAIRE_STATE_STATS:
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
            	// otherIndex names the draw button to dim, the one not matching
            	// mDraw3Cards_options; both branches build the same half-opacity animation and
            	// differ only in the target.
            	int otherIndex;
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
				// Shades a four-tone checkerboard: even columns use alpha 0x29 and 0x44 by row
				// parity, odd columns 0x00 and 0x19, over all 11 rows of each column.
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
 				// The name column uses the lighter pair of shades, alternating by row.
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
			case SOLITAIRE_STATE_SETTINGS:
			{

				// Once settings have been visited, the deck prompt is no longer offered.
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

    			// On screens reporting a configuration size of 3 or more, the full-screen checkbox
    			// is hidden but still takes its space.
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
    			// The title view is optional in this layout.
    			if (findViewById(R.id.TextView01) != null) { ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD); }
    			((Button)findViewById(R.id.Backs_Custom)).setTypeface(mChessFont, Typeface.BOLD);
    			((Button)findViewById(R.id.Backgrounds_Custom)).setTypeface(mChessFont, Typeface.BOLD);

    		}
    		break;
    		
    		// Place for help.
    		case SOLITAIRE_STATE_HELP:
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
    		case SOLITAIRE_STATE_GAMEPLAY:
    		{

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

                	// Every touch on the board then hides the action bar.
                	mSolitaireView.setOnTouchListener(mActionBarClearOnTouchListener);
                	
                }
                
                // Maybe load the game?
	    		if (restoreGameplay() == false) {
	    			
	    			// Otherwise start a new deal.
	            	mSolitaireView.setUpNewMatch(0, mDealMode, (mDraw3Cards ? 3 : 1), (mScoreMode == 2) ? (mDraw3Cards ? 2 : 0) : -1, mScoreMode == 2, theSaveLibrary.getVegasScore(), true, getDealNumber());
	            	// A fresh deal resets the game timer; a restored game keeps its own elapsed
	            	// time.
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
			// Screens rebuilt after recreation appear without the tile animation; otherwise the
			// user's transition setting decides.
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
			
			// The action bar is hidden again after every screen change.
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
			
        }
    }

	/**
	 * Deal number for the current difficulty; random mode (0) and any other value give 0.
	 */
	public int getDealNumber(){if(mDealMode == 1)return mDealNumberLevel1;else if(mDealMode == 2)return mDealNumberLevel2;else if(mDealMode == 3)return  mDealNumberLevel3;else return 0;}

	//========================================================================
	//					Core Handler Link
	//========================================================================
	
	public void changeCurrentStage_Request(int newState, boolean bAutoGen)
	{
		// Leaving a screen closes the options menu and hides the action bar first.
		closeOptionsMenu();
	if(	mActionBarActive){ActionBarAPIWrapper.hideActionBar(this.mActivityContext);}	

    	// Lets the game view drop its pending handler work before the screen changes.
    	if(mSolitaireView != null)
		 mSolitaireView.handlerCleanUp();
    	if(mAppState == SOLITAIRE_STATE_GAMEPLAY)
    	{
       	 if(findViewById(uk.co.zalnovik.solitaire.R.id.adcontainer) != null)
         ((LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.adcontainer)).setVisibility(View.INVISIBLE);	
    		//Save the game before leaving the game screen
    		if(newState == -1)
    		{
    			// Going back always saves and carries on, whatever the save returns.
    			saveEverything(false, true, false, false);
    		}
    		else
    		{
        		// Going elsewhere saves only when the game can be interrupted; a failed save
        		// deletes the saved game and cancels the change. A game that cannot be interrupted
        		// is left unsaved and the change goes ahead.
        		if(mSolitaireView.IsGameInterruptibleNow() == true)
        			if(!saveEverything(false, true, false, false))  //Force save now if game is in an interruptible state
        			{
        				deleteFile(SAVED_GAME_NAME);  //Saving failed - kill the saved game
        				return;                                                
        			}
    		}

    		// The game clock must not run while another screen is shown.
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
    		if(mAppState == SOLITAIRE_STATE_SPLASH)
    		{
            	// On the splash screen the logo also fades out over 500 ms; fillAfter keeps it
            	// hidden while the tiles close.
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
	

    /**
     * Reports whether either statistics file exists in AIF_FOLDER; storage that is not at least
     * readable gives false.
     */
    @Override
    public boolean checkIfExternalStatsFileExists()
    {
		String state = Environment.getExternalStorageState();
		boolean exists = false;

		//Only look for the stats file if external storage can at least be read
		if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			File arndirectory = Environment.getExternalStorageDirectory();
			exists = new File(arndirectory, AIF_FOLDER + "//" + GAME_FILE_PAID).exists();
			if(!exists && new File(arndirectory, AIF_FOLDER + "//" + GAME_FILE_FREE).exists())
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
		// Digit keys move focus to the game view, so the keypress that follows reaches it.
		if(mAppState == SOLITAIRE_STATE_GAMEPLAY)
    	 if(event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9)
    	 {
    		         mSolitaireView.requestFocus();		
    	 }
		
		// Also catches keys whose character is a digit even when their key code is outside
		// KEYCODE_0 to KEYCODE_9.
		if(mAppState == SOLITAIRE_STATE_GAMEPLAY)
     	 if(event.getUnicodeChar() >= '0' && event.getUnicodeChar() <= '9')
     	 {
     		         mSolitaireView.requestFocus();		
     	 }
     	
	    	//Menu button opens the in-game dialog
	        if(event.getKeyCode() == KeyEvent.KEYCODE_MENU)
	        {
	           // Acts on key-down and repeats but consumes the key-up too, so the system never
	           // handles the MENU key here.
	           if(event.getAction() != KeyEvent.ACTION_UP) 
	           {      
	        	
                       if(mAppState == SOLITAIRE_STATE_GAMEPLAY)
                       {
                    	    //Don't interrupt an in-progress dismissal
                    	    if(findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null)
                    	    if(((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE)
                    	    	 return true;

                       		    //Remove possible hint overlay
                    	       if((mSolitaireView.viewAccessMode == SolitaireGridView.MODE_ANIMATING)&&(mSolitaireView.m_animateMoveType == 3))
                        	        {
                        	            // Move type 3 is the hint animation; it is stopped before
                        	            // the dialog opens.
                        	            mSolitaireView.cancelHintAnimation();
             	                    }   

                       		// No menu while a move cannot be interrupted, the match is over or a
                       		// solution is playing.
                       		if((mSolitaireView.IsGameInterruptibleNow() == false)||(mSolitaireView.isMatchOver() == true)||(mSolitaireView.m_inSolutionMode == true))
     	                     {
                       			return true;
     	                     }		
                       		
		                	showDialog(SOLITAIRE_DIALOG_GAME);
                       }
	           }
	           return true;
	        }
	        
	    	//Back button leaves the current screen
	       if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
	        {
	           // Back acts on key-down and is consumed on both edges, so the system never finishes
	           // the activity by itself.
	           if(event.getAction() != KeyEvent.ACTION_UP)
	           {
	        	   //Don't interrupt an in-progress dismissal
      	    	    if(findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null)
         	    	    if(((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE)
                         return true;
	        	   
	        	   // testLeaveGame refuses during uninterruptible moves or after the match ends,
	        	   // and otherwise clears any drag or animation.
	        	   if(testLeaveGame(-1) == true)
		           {	
			             // bAutoGen true skips the tile transition, and -1 returns to the previous
			             // screen.
			             changeCurrentStage_Request(-1, true);
		           }
	           }
	           return true;
	        }
  	        
	    	//Volume keys control the game's sound volume
	       if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
	        {
	           // Volume keys adjust the music stream through SoundManager and are consumed, even
	           // while the sound manager is still null.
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
    	// While the layout is animating, touches go through normally without being forwarded.
    	case SOLITAIRE_STATE_SPLASH:  //Title screen - a touch that isn't handled is passed to the play button
    		if(findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null)
                 if(((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE)
                  return super.dispatchTouchEvent(event);
    		
    		// A touch no child used is forwarded to the play button on down and up, so a tap
    		// anywhere on the splash screen presses it; the event is always reported as handled.
    		if(!super.dispatchTouchEvent(event))
    		if(findViewById(uk.co.zalnovik.solitaire.R.id.ButtonPlay) != null)
    		if((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP))
    		findViewById(uk.co.zalnovik.solitaire.R.id.ButtonPlay).dispatchTouchEvent(event);
    		
    		return true;

    	case SOLITAIRE_STATE_SETTINGS:
    		     if(findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout) != null)
                      if(((AIF_LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE)
                       return super.dispatchTouchEvent(event);
    		  
    	    	// Any touch on settings stops the auto-scroll.
    	    	stopScrollingTimer();
    	    	
    		 return super.dispatchTouchEvent(event);

    	case SOLITAIRE_STATE_GAMEPLAY:  //In-Game State
   		// A press during the hint animation cancels it and is still dispatched to the views.
   		if((event.getAction() == MotionEvent.ACTION_DOWN)&&(mSolitaireView.viewAccessMode == SolitaireGridView.MODE_ANIMATING)&&(mSolitaireView.m_animateMoveType == 3))
   		{
             mSolitaireView.cancelHintAnimation();
             return super.dispatchTouchEvent(event);    	
   		}
     	// During automatic solution playback, a lifted touch that no view used stops the playback,
     	// resets the Nav3 icon and queues one message 109, which shows the play-from-here dialog;
     	// removeMessages first keeps at most one queued.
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
      // -1 means there was no previous screen to clean up.
      if(currentState == -1) {return;}

   	 // The game view is released and forgotten; the next screen that needs one looks it up again.
   	 if(mSolitaireView != null)
   	 {
   	 mSolitaireView.cleanUpGridBaseView();
   	 mSolitaireView = null;
   	 }

   	 stopScrollingTimer();
     
   	                
   	 switch(currentState)
   	 {
   	 case SOLITAIRE_STATE_SPLASH:   //Title Screen

	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonPlay).setOnClickListener(null);
	    	findViewById(uk.co.zalnovik.solitaire.R.id.ButtonPlay).clearFocus();
   		  	 break;

   	 case SOLITAIRE_STATE_CROSSPROM:   //Cross Promo Screen
   		  
    		 // Drops each promotion image and its listener, then empties every holder.
    		 for(int a = 0; a < mTotalCrossPromAds; a++)
    		 {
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
 
      case SOLITAIRE_STATE_SETTINGS:   //Options Screen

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
        	  	
   	 case SOLITAIRE_STATE_HELP:   //Help Screen
   		  
	    	findViewById(uk.co.zalnovik.solitaire.R.id.Help_ExitButton).setOnClickListener(null);
	     	findViewById(uk.co.zalnovik.solitaire.R.id.ScrollView).clearFocus();    	
		    findViewById(uk.co.zalnovik.solitaire.R.id.Help_ExitButton).clearFocus();

		  	break;

   	 case SOLITAIRE_STATE_STATS:   //Stats Summary Screen
   		  
   		    findViewById(uk.co.zalnovik.solitaire.R.id.Stats_ExitButton).setOnClickListener(null);
	   		findViewById(uk.co.zalnovik.solitaire.R.id.Stats_ExitButton).clearFocus();
	      	findViewById(uk.co.zalnovik.solitaire.R.id.Stats_ResetButton).setOnClickListener(null);
	   		findViewById(uk.co.zalnovik.solitaire.R.id.Stats_ResetButton).clearFocus();

		  	break;

   	 case SOLITAIRE_STATE_GAMEPLAY:  //Game State

	    	// Focus moves to the board before the buttons lose theirs.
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
	    	
	       	// Advert views are removed together with the game screen.
	       	if(findViewById(uk.co.zalnovik.solitaire.R.id.adcontainer) != null)
	        ((LinearLayout)findViewById(uk.co.zalnovik.solitaire.R.id.adcontainer)).removeAllViews();

	    	if(findViewById(uk.co.zalnovik.solitaire.R.id.animation) != null)
	    	((SnowLayout)findViewById(uk.co.zalnovik.solitaire.R.id.animation)).clearSnowAnimation();
	    	
	    	if(findViewById(uk.co.zalnovik.solitaire.R.id.animation_star) != null)
	    	((StarLayout)findViewById(uk.co.zalnovik.solitaire.R.id.animation_star)).clearStarAnimation();

		  	break;
   	 }

   	 
   	 // The old layout's handler and animation flag are cleared before the next layout replaces it.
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
	
	/**
	 * Returns 2 only when mConfigScreenSize is 1; every other path ends at 1.
	 */
	int getDefaultPieceSelection()
	{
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
		// Bonus of 700000 divided by the seconds taken, from 30 seconds on: 100 s gives 7000,
		// while 29 s gives no bonus. onPrepareDialog works out the same bonus for display.
		int ScoreMax = 1000 * 700;
		
		int GHTime = 0;
		if(onScreenTime >= 30) GHTime = ((ScoreMax / onScreenTime));

		return mSolitaireView.getScore() + GHTime ;
	}
	
	//Time in seconds, but never less than an estimate worked out from the moves, undos and hints used
	public int getGameTime()
	{
		  int[] PowerupArray;		
		  int Seconds;
		  // Milliseconds charged per move beyond the baseline, per undo, and once as a flat
		  // amount.
		  int UndoDeduction = 206;

		  // Index 4 of this array is the move count; index 3 is used elsewhere as the game's Vegas
		  // change.
		  PowerupArray = mSolitaireView.eng_getTableCards(5, 0);
		  // Rounds the elapsed milliseconds up to whole seconds, so 1 ms counts as 1 and 1000 ms
		  // as 1.
		  Seconds = (int)((mSolitaireView.mTimeIntoPuzzle + 999) / 1000L);
		  
		  int movesMade = PowerupArray[4] - mSolitaireView.m_autoCompleteMovesMade;   //Auto-complete moves are weighted separately below
		  // The estimate is built in milliseconds and turned into seconds at the end.
		  int BaseEst;
		  if(mDraw3Cards)
			  BaseEst = (movesMade - 60) * UndoDeduction + BEST_POSSIBLE_3_CARD;
		  else
			  BaseEst = (movesMade - 76) * UndoDeduction + BEST_POSSIBLE_1_CARD;

		  // Worked example, draw one, 100 moves of which 10 are auto-complete, 2 undos, 1 hint:
		  // (90 - 76) * 206 + 18000 = 20884; + 10 * 30 + 206 = 21390; + 2 * 206 + 1000 + 999 =
		  // 23801; / 1000 = 23, so a clock showing 20 s reports 23.
		  BaseEst += mSolitaireView.m_autoCompleteMovesMade * 30 + UndoDeduction;
		  BaseEst += mSolitaireView.m_undosDone * UndoDeduction + mSolitaireView.m_hintsDone * 1000 + 999;
		  // Adding 999 before this division rounds the estimate up to whole seconds.
		  BaseEst = BaseEst / 1000;
         
		  // The larger of the measured and estimated times is used.
		  if(Seconds >= BaseEst) return Seconds ; else return BaseEst;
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

	@Override
	public boolean handleMessage(Message message) {
		// The base class sees the message first; this switch then always reports it handled.
		super.handleMessage(message);
		switch (message.what) {
		// These six events share one path. Outside the demo they save the game and settings and
		// unlock any Vegas badges crossed since the previous event; then the board is unlocked and
		// play moves on unless the solution or the game is over.
		case 0:
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
			if (!mSolitaireView.isDemo()) {
				saveMatch();
				saveSettings();
				int currentVegasScore = mSolitaireView.getCurrentVegasScore();
				processGoogleLogging_Vegas(previousVegasScore, currentVegasScore);
				previousVegasScore = currentVegasScore;
			}
			mSolitaireView.unlockBoard();
			// When solution playback reaches its end, auto-play stops and the Nav3 icon returns to
			// play.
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
		// After a hint move the board is put back as it was.
		case 2:
			if (mSolitaireView.lastMoveWasAHint()) {
				mSolitaireView.resetAfterHint();
			}
			return true;
		// Outside the demo, the end of the game records statistics, starts the stars and queues
		// the game-over dialog.
		case 101:
			if (!mSolitaireView.isDemo()) {
				processStatsAtEndOfGame(false, true);
				startFlurryAnimation();
				// 4000 ms when getAndroidVersion() is 11 or more, 1800 ms otherwise.
				long delay = HelperAPIs.getAndroidVersion() >= 11 ? 4000L : 1800L;
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_DELAY_GAMEOVER_DIALOG), delay);
				return true;
			}
			// the demo just keeps dealing new games
			Random random = new Random();
			// The demo deals another game from 1000-1049 and carries on.
			mSolitaireView.setUpNewMatch(-1, 3, 3, 3, false, 0, false, random.nextInt(50) + 1000);
			mSolitaireView.refreshBoardState(false);
			processNextGameStage();
			return true;
		// Slide sound, outside the demo only.
		case 103:
			if (mSolitaireView != null && !mSolitaireView.isDemo()) {
				mSoundManager.playSound(SFX_PIECESLIDE);
			}
			return true;
		// Plays the next AI move.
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
					mSoundManager.playSound(SFX_PIECEDROP);
				} else if (choice == 1) {
					mSoundManager.playSound(SFX_PIECEDROP2);
				} else {
					mSoundManager.playSound(SFX_PIECEDROP3);
				}
			}
			return true;
		// Message 109 is queued by dispatchTouchEvent when a touch interrupts solution playback.
		case 109:
			if (mSolitaireView != null) {
				showDialog(SOLITAIRE_DIALOG_SOLUTION_BREAK);
			}
			return true;
		case MESSAGE_POPUP_STARTUP:
			return true;
		case MESSAGE_SCROLL_DIALOG:
			if (mCurrentDialog != null) {
				ScrollView scrollView = (ScrollView) mCurrentDialog.findViewById(R.id.ScrollView);
				if (scrollView != null) {
					scrollView.scrollTo(0, mDialogScrollTo);
				}
			}
			return true;
		// The new layout has finished entering.
		case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_ENTRY:
			if (findViewById(R.id.AIF_LinearLayout) != null) {
				((AIF_LinearLayout) findViewById(R.id.AIF_LinearLayout)).animationEndMessageReceived();
			}
			// On entering gameplay from the splash or cross-promotion screen, at most one popup is
			// queued: the New Game dialog on the first run, else the new-menu notice, else the
			// deck prompt.
			if (mAppState == SOLITAIRE_STATE_GAMEPLAY && (mAppState_Previous == SOLITAIRE_STATE_CROSSPROM || mAppState_Previous == SOLITAIRE_STATE_SPLASH)) {
				if (!mDontShowIntroNewGame && mRunCount == -1 && windowHasFocus) {
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_NEW_GAME_ON_STARTUP), 200L);
				} else if (mShowNewUIPopup) {
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_NEW_UI_POPUP), 200L);
				} else if (!mDontShowDeckDialog && windowHasFocus && !mSolitaireView.isGameOver()) {
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_DECK_DIALOG), 200L);
				}
			}
			// Gameplay and the splash demo both unlock the board and carry on.
			if (mAppState == SOLITAIRE_STATE_GAMEPLAY || mAppState == SOLITAIRE_STATE_SPLASH) {
				mSolitaireView.unlockBoard();
				mSolitaireView.refreshBoardState(false);
				processNextGameStage();
			}
			if (mAppState == SOLITAIRE_STATE_GAMEPLAY && windowHasFocus) {
				mSolitaireView.startTimer();
				startSnowAnimation();
			}
			// The settings auto-scroll starts unless the festive dialog is shown instead.
			if (mAppState == SOLITAIRE_STATE_SETTINGS && !showXMasModeDialog(false)) {
				startScrollingTimer();
			}
			// These achievement unlocks are sent again on every layout entry once their condition
			// holds.
			if (mRecommendDone) {
				processGoogleLogging_Recommend();
			}
			if (mCustomCardBack != null || mCustomBackground != null) {
				processGoogleLogging_Customise();
			}
			return true;
		// The old layout has finished leaving, so the stored target screen is built.
		case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_EXIT:
			changeCurrentStage_Final(mMoveToAfterDismissLayout, false);
			return true;
		case MESSAGE_SHOW_NEW_UI_POPUP:
			showDialog(SOLITAIRE_DIALOG_NEW_UI);
			return true;
		case MESSAGE_SHOW_NEW_GAME_ON_STARTUP:
			// Set before the dialog opens, so the startup New Game dialog is shown only once.
			mDontShowIntroNewGame = true;
			showDialog(SOLITAIRE_DIALOG_NEWGAME);
			return true;
		case MESSAGE_SHOW_DECK_DIALOG:
			showDialog(SOLITAIRE_DIALOG_DECK_PROMPT);
			return true;
		case MESSAGE_SHOW_NEW_FEATURE_INTRO:
			showDialog(SOLITAIRE_DIALOG_VERSION_POPUP_INTRO);
			return true;
		case MESSAGE_DELAY_GAMEOVER_DIALOG:
			// The toast appears only when signed in.
			showGoogleLoggingToast();
			showDialog(SOLITAIRE_DIALOG_GAME_OVER);
			return true;
		default:
			return true;
		}
	}

	/**
	 * Random mode (0) has no counter and stays unchanged; an easy counter at 999 becomes 0.
	 */
	public void incrementDeal() {
		// each level's deal number wraps round after 1000 deals
		if (mDealMode == 1) {
			mDealNumberLevel1++;
			if (mDealNumberLevel1 >= MAX_DEALS) {
				mDealNumberLevel1 = 0;
			}
		} else if (mDealMode == 2) {
			mDealNumberLevel2++;
			if (mDealNumberLevel2 >= MAX_DEALS) {
				mDealNumberLevel2 = 0;
			}
		} else if (mDealMode == 3) {
			mDealNumberLevel3++;
			if (mDealNumberLevel3 >= MAX_DEALS) {
				mDealNumberLevel3 = 0;
			}
		}
	}

	/**
	 * Small means a configuration size of 1, or up to 2 with fewer than 400 pixels on the short
	 * side: the height in landscape, the width in portrait. A 360-pixel-wide portrait phone of
	 * size 2 counts as small.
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

	/**
	 * Banner adverts are skipped only for configuration size 1.
	 */
	protected boolean isTooSmallForBannerAds() {
		return mConfigScreenSize == 1;
	}

	@Override
	public void leaveIntroScreen(boolean aFlag) {
		if (mAppState == SOLITAIRE_STATE_SPLASH) {
			// The splash checkbox decides whether sound is on for the session and is remembered.
			mSoundManager.mSfxOn = ((CheckBox) findViewById(R.id.Intro_CheckBox)).isChecked();
			mLastIntroSoundChoice = mSoundManager.mSfxOn;
			try {
				// Both a present and a missing saved game lead to the gameplay screen, which
				// restores the game if it can.
				openFileInput(SAVED_GAME_NAME).close();
				changeCurrentStage_Request(SOLITAIRE_STATE_GAMEPLAY, false);
			} catch (IOException e) {
				changeCurrentStage_Request(SOLITAIRE_STATE_GAMEPLAY, false);
			}
		}
	}
	
	/**
	 * Reads statistics bytes into library. Version 1 is eleven ints per level (six tallies, three
	 * legacy bests, streak, longest streak) for this install, then its Vegas score. Version 2 on:
	 * four legacy-best ints per level, the new bests from 3, a dictionary count, each dictionary
	 * (ID, two reset flags, seven tallies per level, Vegas score), and from 4 the ring position
	 * and 200 IDs. One dictionary in version 4 makes 1065 + 240 = 1305 bytes.
	 */
	public void loadGameFromByteStream(ByteArrayInputStream bais, SavedLibrary library) {
		if (bais != null && library != null) {
			try {
				byte[] byteBuffer = new byte[4];
				byte[] byteBuffer1 = new byte[1];
				bais.read(byteBuffer1);
				// A format byte newer than SAVE_VERSION_NUMBER_RECORDS leaves the library as it
				// was.
				if (byteBuffer1[0] > SAVE_VERSION_NUMBER_RECORDS) {
					// newer store formats are left unread
				} else if (byteBuffer1[0] == 1) {
					// getOurDictionary finds or adds this install's record, so single-install data
					// is assigned to the current install.
					for (int level = 0; level < STAT_COMBINATIONS; ++level) {
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[level].mAttempts = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[level].mWins = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[level].mTotalPoints = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[level].mTotalScoredGames = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[level].mTotalTime = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[level].mTotalMoves = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[level].mHighestScore = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[level].mFastestTime = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[level].mFewestMoves = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.getOurDictionary().mTallyStatsPerLevel[level].mWinningStreak = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[level].mLongestStreak = byteArrayToInt(byteBuffer);
					}
					bais.read(byteBuffer);
					library.getOurDictionary().mVegasScore = byteArrayToInt(byteBuffer);
				} else if (byteBuffer1[0] >= 2) {
				
					// Cleared so that only a record read below whose ID matches mInstallID becomes
					// ours; if none matches it stays null and callers add one.
					library.ourDictionary = null;
					
					for (int level = 0; level < STAT_COMBINATIONS; ++level) {
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[level].mHighestScore = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[level].mFastestTime = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[level].mFewestMoves = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.mOutrightStatsPerLevel_Legacy[level].mLongestStreak = byteArrayToInt(byteBuffer);					
					}
					
					if (byteBuffer1[0] >= 3) {
						for (int level = 0; level < STAT_COMBINATIONS; ++level) {
							bais.read(byteBuffer);
							library.mOutrightStatsPerLevel_New[level].mHighestScore = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.mOutrightStatsPerLevel_New[level].mFastestTime = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.mOutrightStatsPerLevel_New[level].mFewestMoves = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.mOutrightStatsPerLevel_New[level].mLongestStreak = byteArrayToInt(byteBuffer);					
						}
					}
					
					bais.read(byteBuffer);
					library.totalDictionaries = byteArrayToInt(byteBuffer);
					// Counts above the 200-slot array are capped, and the remaining records in the
					// stream are not read.
					if (library.totalDictionaries > library.allSavedDictionaries.length) {
						// too many!
						// can only handle what we have arrays for
						library.totalDictionaries = library.allSavedDictionaries.length;
					}
					
					for (int i = 0; i < library.totalDictionaries; ++i) {
						bais.read(byteBuffer);
						int installID = byteArrayToInt(byteBuffer);
						// Each record gets a fresh Dictionary, replacing whatever was in that
						// slot.
						library.allSavedDictionaries[i] = new Dictionary(installID);
						
						bais.read(byteBuffer);
						library.allSavedDictionaries[i].mNeedToResetAll = byteArrayToInt(byteBuffer);
						bais.read(byteBuffer);
						library.allSavedDictionaries[i].mNeedToResetVegas = byteArrayToInt(byteBuffer);

						for (int level = 0; level < STAT_COMBINATIONS; ++level) {
							bais.read(byteBuffer);
							library.allSavedDictionaries[i].mTallyStatsPerLevel[level].mAttempts = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i].mTallyStatsPerLevel[level].mWins = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalPoints = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalScoredGames = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalTime = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalMoves = byteArrayToInt(byteBuffer);
							bais.read(byteBuffer);
							library.allSavedDictionaries[i].mTallyStatsPerLevel[level].mWinningStreak = byteArrayToInt(byteBuffer);
						}
						bais.read(byteBuffer);
						library.allSavedDictionaries[i].mVegasScore = byteArrayToInt(byteBuffer);
						
						if (library.allSavedDictionaries[i].mInstallID == mInstallID) {
							library.ourDictionary = library.allSavedDictionaries[i];
						}
					}
					
					// Versions 2 and 3 keep the library's current removed list.
					if (byteBuffer1[0] >= 4) {
						bais.read(byteBuffer);
						library.nextRemoved = byteArrayToInt(byteBuffer);
						for (int i = 0; i < 200; ++i) {
							bais.read(byteBuffer);
							library.removedList[i] = byteArrayToInt(byteBuffer);
						}
					}
				}
				
				bais.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				// On a read error the library restarts with a single empty record for this
				// install.
				library.initialise(mInstallID);
			}
		}
	}	
	
	@Override
	public void loadFromCloud() {
		// Skipped while another snapshot update is running.
		if (isSignedIn() && !mSnapshotSaveOrLoadInProgress) {
			savedGamesUpdate(makeSnapshotName(0), false, false, false);
		}
	}

	/**
	 * Merges two serialized libraries while resolving a snapshot conflict and returns the merged
	 * bytes: localLibraryBytes is decoded into tempLibrary and merged into the decoded
	 * serverLibraryBytes. mergeMode 0 takes winning streaks and Vegas scores from the local side,
	 * while 1 keeps the server side's.
	 */
	public byte[] mergeLibraryBytes(byte[] localLibraryBytes, byte[] serverLibraryBytes, int mergeMode) {
		Log.w("CLOUD", "mergeLibraryBytes");
		
		loadGameFromByteStream(new ByteArrayInputStream(localLibraryBytes), tempLibrary);
		loadGameFromByteStream(new ByteArrayInputStream(serverLibraryBytes), serverLibrary);
		
		// syncVegas false: reset flags are not copied between the sides here.
		resolveLibraryConflict(true, tempLibrary, mergeMode, false);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		// write server library so that we don't have to notify it separately
		tempLibrary = serverLibrary;
		serverLibrary = new SavedLibrary();
		
		// Serialized in the current format, whatever format the inputs used.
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
	 * Starts the next game. Type 1 applies the New Game dialog's choices, with Vegas forcing a
	 * random deal; type 2 keeps the current rules; type 3 keeps the draw rule but switches to a
	 * random deal with standard scoring. aResetVegas zeroes the shared Vegas balance first. Any
	 * other type does nothing.
	 */
	void newDeal(int aDealType, boolean aResetVegas) {
		if (aDealType == 1) {
			// rules changed: take the choices from the Options screen
			processStatsAtEndOfGame(false, false);
			mScoreMode = mScoreSelection;
			boolean forceLocalVegas = false;
			if (mScoreMode == 2) {
				mDealMode = 0;
				mDraw3Cards = mDrawSelection;
				if (aResetVegas) {
					// Zeroes every record's balance and flags the other installs to zero theirs at
					// their next merge.
					theSaveLibrary.resetVegasScore();
					// forceLocalVegas reaches the cloud merge as syncVegas, so the local balances
					// and flags replace the server's.
					forceLocalVegas = true;
				}
			} else {
				mDealMode = mDealSelection;
				mDraw3Cards = mDrawSelection;
			}
			// Saves settings and records, including the cloud snapshot, but not the game in
			// progress.
			saveEverything(true, true, false, forceLocalVegas);
			mShowScore = mScoreSelection != 0;
			mSolitaireView.m_scoreShown = mShowScore;
			// The counter moves on before dealing, so each new game gets the next deal number.
			incrementDeal();
			// Arguments: 3 or 1 cards per draw; 2 or 0 for Vegas with draw three or draw one and
			// -1 without Vegas; the Vegas flag; and the shared Vegas balance.
			mSolitaireView.setUpNewMatch(0, mDealMode, mDraw3Cards ? 3 : 1,
					mScoreMode == 2 ? (mDraw3Cards ? 2 : 0) : -1, mScoreMode == 2, theSaveLibrary.getVegasScore(), true,
					getDealNumber());
			mSolitaireView.resetTimer();
			mSolitaireView.refreshBoardState(false);
			trackerSend("Game Event", "New Game (rules changed)", " ", 0);
		} else if (aDealType == 2 || aDealType == 3) {
			// May offer the rating dialog after a finished game of more than ten moves.
			processPossiblePopups(false);
			incrementDeal();
			boolean forceLocalVegas = false;
			if (aResetVegas) {
				theSaveLibrary.resetVegasScore();
				forceLocalVegas = true;
			}
			saveEverything(true, true, false, forceLocalVegas);
			if (aDealType == 3) {
				// Type 3 leaves Vegas for a random deal with standard scoring.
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
	
	@Override
	public void onActivityResult ( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// custom background image picked
		case SELECT_BACKGROUND:
		{
			try {
				if ( resultCode == RESULT_OK && data != null) {
					// With cropping the picture is in the temporary file; otherwise the picker's
					// own Uri is used. loadBackgroundCustomImage gets true, asking for the sampled
					// decode.
					mCustomBackgroundPath = (allowCropping()) ? getTempUri(TEMP_PHOTO_FILE_BACKGROUND) : data.getData();
					loadBackgroundCustomImage(mCustomBackgroundPath,true);
					
					// The preview and the board change only when the settings views exist and the
					// decode produced a bitmap.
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
		case SELECT_CARDBACK:
		{
			try {
				if ( resultCode == RESULT_OK && data != null ) {
	
					// Same choice of source for the card back; the sampled decode also stores a
					// copy and points mCustomCardBackPath at it.
					mCustomCardBackPath = (allowCropping()) ? getTempUri(TEMP_PHOTO_FILE_CARD) : data.getData();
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
		// requestWindowFeature must run before any content view is set, so it precedes
		// super.onCreate here.
		if ( !mActionBarActive )
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Super
		super.onCreate(savedInstanceState);
		mActivityContext = this;
		StaticHelper.setup(this);

		if ( mActionBarActive )
		{
			// The holo theme only when the action bar is in use.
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
			// A missing package record leaves the version name as Not Set for analytics.
			mVersionName = "Not Set";
	    }
	    

		// Otherwise the interpolators stay null.
		if ( HelperAPIs.getAndroidVersion() >= 7 )
		{
			mInterp_in = AnimationUtils.loadInterpolator(this,R.anim.interp_in);
			mInterp_out = AnimationUtils.loadInterpolator(this,R.anim.interp_out);
		}

		mScreenSize = HelperAPIs.getScreenSize(mActivityContext);
		mDensityScale = getResources().getDisplayMetrics().density ;
		mConfigScreenSize = HelperAPIs.getConfigScreenSize(mActivityContext);
		// Small configurations are locked to portrait.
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
        
        // Sound i is loaded from sfxResourceIDs[i], matching the SFX_ constants.
        mSoundManager.initSounds(this, sfxResourceIDs.length);
        for ( int i=0; i < sfxResourceIDs.length; i++ )
        {
        	mSoundManager.addSound(i,sfxResourceIDs[i]);
        }
        
        
		// local settings
		Random r = new Random();
		SharedPreferences settings = getSharedPreferences(SOLITAIRE_PREFS_NAME, 0);
		


		// Read Settings
		mHideStatusBar = settings.getBoolean("statusBar", mConfigScreenSize < 3);
		// These defaults apply only when a key is absent, as on the first run.
		mScreenTransitions = settings.getBoolean("screenTransitions", true);		
		mFastAnimation = settings.getBoolean("fastAnimation", true);
		mSoundManager.mSfxOn = settings.getBoolean("sfx", true);
		mLastIntroSoundChoice = settings.getBoolean("lastSoundChoice", true);



		// Read Settings
		final int defaultPieces = settings.getInt("pieceSelection",0);
		// getDefaultPieceSelection gives 2 or 1 by screen size, but an old pieceSelection of 1 or
		// 2 overrides it with 3 or 4; the result is used only while pieceSelectionNew has never
		// been stored.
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
		// The default -2 becomes -1 after the increment below on the first run.
		mRunCount = settings.getInt("runCount", -2);
		mRatingMessageCounter = settings.getInt("ratingCounter", 0);		
		mTapToMove = settings.getBoolean("tapToMove",true);
		mDraw3Cards = settings.getBoolean("draw3Cards", false);
		mShowScore = settings.getBoolean("showScore",true);
		mShowTime = settings.getBoolean("showTime",true);
		mScoreMode = settings.getInt("scoreMode",1);
		mDealMode = settings.getInt("dealMode",0);
		// Random starting deals are chosen only the first time; later runs read the stored
		// numbers.
		mDealNumberLevel1 = settings.getInt("dealNumberLevel1",r.nextInt(MAX_DEALS));
		mDealNumberLevel2 = settings.getInt("dealNumberLevel2",r.nextInt(MAX_DEALS));
		mDealNumberLevel3 = settings.getInt("dealNumberLevel3",r.nextInt(MAX_DEALS));
		// A fresh random install ID unless one is stored.
		mInstallID = settings.getInt("mInstallID",r.nextInt());
		mLeftHanded= settings.getBoolean("leftHanded",false);
		mChangedBoardorPieces= settings.getBoolean("changedBoardorPieces4",false);
		mChangedBackground = settings.getBoolean("changedBackground4",false);
		mVersionDialogDoneUpTo = settings.getInt("versionDialog",0);
		mDontShowDeckDialog = settings.getBoolean("mDontShowDeckDialog",true);
		mDontShowIntroNewGame = settings.getBoolean("mDontShowIntroNewGame",false);
		mGamesCompleted_Analytics = settings.getInt("mGamesCompleted_Analytics3", 0);
		mBestVegas = settings.getInt("mBestVegas",0);
		// A fresh install (runCount still -2) defaults to not showing the new-menu notice.
		mShowNewUIPopup = settings.getBoolean("mShowNewUIPopup",(mRunCount==-2) ? false : true );
		
		loadSettings_Base(settings);


		// Starts with one empty record for this install, so statistics can be recorded even if no
		// file is read.
		theSaveLibrary.initialise(mInstallID);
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
		
		// Counts this run; the recreation path below undoes it.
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
			// false: stored copies are decoded directly unless their Uri lies outside the app's
			// external files directory.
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
			// A recreation is not a new run.
			mRunCount--;

			// we were already running, so restore everything
			mAppState = savedInstanceState.getInt("mAppState_Previous");
			// Only slots 0-9 were saved and are restored.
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
			
			int newState = savedInstanceState.getInt("mAppState");			
			// Pops the top entry and loads it as mAppState, so changeCurrentStage_Final records it
			// as the previous state and, with allowExceptions true, pushes it back, leaving the
			// stack as it was.
			popViewStack();
			mAppState = mViewStackContents[mViewStackCurrent];
			loadingNewScreen = true;
			
			// only restore when a save file exists
			try {
				// The stream is opened only to check that the save file exists, and closed. A
				// missing file means there is nothing to restore and play starts fresh.
				openFileInput(SAVED_RECORDS_NAME).close();
				// Restores statistics from the internal file only; the gameplay screen loads its
				// own saved game when it is built.
				restoreEverything(true,false);
			}
			catch (IOException e )
			{			
				
			}

			
			// Rebuilds the screen that was showing, without animation.
			changeCurrentStage_Final(newState,true);			

			// The clock waits for window focus or the layout entry message to start again.
			if ( mSolitaireView != null )
				mSolitaireView.stopTimer();
		}
		else
		{
			// only restore when a save file exists
			try {
				openFileInput(SAVED_RECORDS_NAME).close();
				restoreEverything(true,false);
			}
			catch (IOException e )
			{			
				
			}
			
			// A normal start always opens the splash screen.
			changeCurrentStage_Final(SOLITAIRE_STATE_SPLASH,false);			
		}
		

		// The first argument marks the very first launch.
		AfterOnCreate(((mRunCount==-1) ? true : false),loadingNewScreen);
	}	

	/**
	 * Activity for the solitaire game; onCreateDialog builds every numbered dialog it shows, and the
	 * base class gets the first chance at each ID.
	 */
	// Builds and styles each dialog's views first, then wires up its buttons.
	@Override
	protected Dialog onCreateDialog(final int dialogID) 
	{
		// The base class gets the first chance at every ID.
		Dialog dialog = onCreateDialog_Base(dialogID);
		if(dialog != null)
			return dialog;
		
		switch (dialogID)
		{
		case SOLITAIRE_DIALOG_RECOMMEND_WARNING:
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
	        
		case SOLITAIRE_DIALOG_SOLUTION_BREAK:
		case SOLITAIRE_DIALOG_SOLUTION_QUESTION:
		case SOLITAIRE_DIALOG_RESET_STATS:
		case SOLITAIRE_DIALOG_RESET_VEGAS_CONFIRM:
		{
			dialog = new Dialog(this,R.style.PlaqueTheme);				
			dialog.setContentView(R.layout.dialog_yesno);
			dialog.setCancelable(true);
			dialog.setOnKeyListener(new Dialog.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) 
				{					
					// The search key's first press is swallowed so it cannot act while the dialog
					// is up.
					if((keyCode == android.view.KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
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
			
		case SOLITAIRE_DIALOG_RATING:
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
			
			case SOLITAIRE_DIALOG_GAME_OVER:
			{
				dialog = new Dialog(this,R.style.PlaqueTheme);
				
				int mResourceID = 0;
																
				// Without Play Games support, or once the solution was viewed, the simpler layouts
				// are used, chosen by score mode: 1 standard, 0 none, anything else Vegas.
				if(!isGooglePlusCompatible() || mSolitaireView.m_solutionViewed != 0)
				{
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
				// The game-over dialog cannot be cancelled; one of its buttons must close it.
				dialog.setCancelable(false);
				dialog.setOnKeyListener(new Dialog.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
							KeyEvent event) 
					{					
						if((keyCode == android.view.KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
							return true;
						return false;
					}
				});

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

					CheckBox mCheckBox = (CheckBox) dialog.findViewById(R.id.CheckBox);
					mCheckBox.setTypeface(mChessFont, Typeface.BOLD);
					// The Vegas reset box always starts unticked.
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
		case SOLITAIRE_DIALOG_GAME:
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
				// Cancelling, including a touch outside, removes the dialog so it is rebuilt next
				// time.
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface) 
					{
						removeDialog(dialogID);
					}
				});
				
				TextView mReplayBtn = (TextView) dialog.findViewById(R.id.Replay_Text);
				mReplayBtn.setTypeface(mChessFont, Typeface.BOLD);
				
				Button mViewSolutionBtn = (Button) dialog.findViewById(R.id.Solution);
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
					mReplayBtn.setTextColor(0xFF481000);
				}
				else
				{
					mReplayBtn = (TextView) dialog.findViewById(R.id.Solution_Text);
					mReplayBtn.setTextColor(0x66481000);
				}
	
			}
			break;
			
		case SOLITAIRE_DIALOG_NEWGAME:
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
				
				// The dialog starts from the current rules.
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
				
				// Balance shown: the saved total plus the running game's Vegas change when it is a
				// Vegas game; -52 saved and +15 in play shows Balance: -$37.
				int displayedBalance = theSaveLibrary.getVegasScore();
				
				if(mSolitaireView != null)
				{
					int [] temp = mSolitaireView.eng_getTableCards(5, 0);
					
					if(mSolitaireView.m_vegas > 0)
					{
						displayedBalance += temp[3];
					}
				}
				
				String score_decoder = "Balance: $";
				if(displayedBalance >= 0)
					mScoreText = (TextView) dialog.findViewById(R.id.Balance);
				else
				{
					mScoreText = (TextView) dialog.findViewById(R.id.Balance);
					// The minus sign goes before the dollar sign and the number is made positive.
					score_decoder = "Balance: -$";
					displayedBalance = -displayedBalance;
				}
				
				String endresultValue = String.valueOf(displayedBalance);
				
				mScoreText.setText(score_decoder+endresultValue);
				
				updateNewGameDialog(dialog);					
			}
			break;
		
		case SOLITAIRE_DIALOG_DECK_PROMPT:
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
		case SOLITAIRE_DIALOG_SIGNIN:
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
			
		case SOLITAIRE_DIALOG_LEADERBOARDS:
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
					public void onCancel(DialogInterface dialogInterface) 
					{
						removeDialog(dialogID);							
					}
				});
				
				// Starts at the current game's level: deal mode plus 4 for draw three.
				mLeaderboardSelection_Time = (mDealMode + ((mDraw3Cards) ? 4:0));
				
				TextView mDetails_leaderboards = (TextView) dialog.findViewById(R.id.Level);
				mDetails_leaderboards.setText(levelText[mLeaderboardSelection_Time]);
				
				if(dialog.findViewById(R.id.Text1) != null)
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
			
		case SOLITAIRE_DIALOG_REPLAY_NOT_ALLOWED:
		case SOLITAIRE_DIALOG_SOLUTION_NOT_ALLOWED:
		case SOLITAIRE_DIALOG_VERSION_POPUP_INTRO:
		case SOLITAIRE_DIALOG_NEW_UI:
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
		case SOLITAIRE_DIALOG_PROGRESS:
		{
			dialog = new Dialog(this,R.style.PlaqueTheme);
			dialog.setContentView(R.layout.dialog_progress);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface) 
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
		
		// Festive backgrounds for the remaining dialogs, on whichever root view the layout has.
		if(dialogID != SOLITAIRE_DIALOG_GAME_OVER && dialogID != SOLITAIRE_DIALOG_GAME && dialogID != SOLITAIRE_DIALOG_NEWGAME && mFestiveMode)
		{
			if(dialog.findViewById(R.id.BackgroundView) != null)
				((LinearLayout)dialog.findViewById(R.id.BackgroundView)).setBackgroundResource(R.drawable.dialog_bg_xmas);
			else if(dialog.findViewById(R.id.RootView) != null)
				((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(R.drawable.dialog_bg_xmas);
		}

		// Set for every dialog; it replaces the identical cancel listeners set above.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface) 
			{
				removeDialog(dialogID);
			}
		});
		
		// Final copy so the button listeners can reach the dialog's views.
		final Dialog final_dialog = dialog;
		Button mNoButton;
		Button mYesButton;
		
		switch (dialogID)
		{			
		// Yes leaves solution mode at the current position and continues play from there.
		case SOLITAIRE_DIALOG_SOLUTION_BREAK:	
		{
			TextView mText = (TextView) dialog.findViewById(R.id.Text);
			mText.setText(getString(R.string.play_from_here));
			
			mYesButton = (Button) dialog.findViewById(R.id.YesButton);
			mYesButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                	mSoundManager.playSound(SFX_SELECT);
                	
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
                    mSoundManager.playSound(SFX_SELECT);
                    removeDialog(dialogID);
                }
            });
		}
			break;
			
		case SOLITAIRE_DIALOG_REPLAY_NOT_ALLOWED:
		{
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.replay_not_allowed));
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(SFX_SELECT);
                    removeDialog(dialogID);
                }
            });
		}
			break;
		case SOLITAIRE_DIALOG_SOLUTION_NOT_ALLOWED:
		{
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.solution_not_allowed));
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(SFX_SELECT);
                    removeDialog(dialogID);
                }
            });
		}
			break;
		case SOLITAIRE_DIALOG_VERSION_POPUP_INTRO:
		{
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.new_feature_intro));
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(SFX_SELECT);
                    
                    // Dismissing the new-feature popup marks it seen.
                    mVersionDialogDoneUpTo = CURRENT_VERSION_DIALOG_ID;
                    removeDialog(dialogID);
                }
            });
		}
			break;
		case SOLITAIRE_DIALOG_SOLUTION_QUESTION:
			
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.solution_question)); 	
			
			mYesButton = (Button) dialog.findViewById(R.id.YesButton);
			
			mYesButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mSoundManager.playSound(SFX_SELECT);
                    
                    // The dialog is removed before playback starts.
                    removeDialog(dialogID);
                    viewSolution();                    
                }
            });

			mNoButton = (Button) dialog.findViewById(R.id.NoButton);
			mNoButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(SFX_SELECT);
                    removeDialog(dialogID);
                }
            });
			break;
			
		case SOLITAIRE_DIALOG_GAME_OVER:
		{
			// Built outside gameplay, the dialog only gets a Continue that closes it; this break
			// leaves the whole switch.
			if(mAppState != SOLITAIRE_STATE_GAMEPLAY)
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
						mSoundManager.playSound(SFX_SELECT);
						
						// The level index of the finished game picks its leaderboard.
						int levelIndex = mDealMode + (mDraw3Cards ? 4:0);
						mMoveToAfterSignIn_specific = getString(google_LeaderboardQuickestTime_IDs_New[levelIndex]);

						// Opens the leaderboard when signed in; otherwise the sign-in dialog is
						// shown with mMoveToAfterSignIn set to 3 and the leaderboard name kept in
						// mMoveToAfterSignIn_specific.
						if (isSignedIn()) 
					        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(SOLITAIRE_DIALOG_SIGNIN);
					    }
					}
				});
			
			Button mLeaderboardButton2 = (Button) dialog.findViewById(R.id.LeaderboardScore);
			if(mLeaderboardButton2 != null)
				mLeaderboardButton2.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mSoundManager.playSound(SFX_SELECT);
						
						int levelIndex = mDealMode + (mDraw3Cards ? 4:0);
						mMoveToAfterSignIn_specific = getString(google_LeaderboardTopScore_IDs_New[levelIndex]);

						if (isSignedIn()) 
					        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(SOLITAIRE_DIALOG_SIGNIN);
					    }
					}
				});
			
			Button mLeaderboardButton3 = (Button) dialog.findViewById(R.id.LeaderboardVegas);
			if(mLeaderboardButton3 != null)
				mLeaderboardButton3.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mSoundManager.playSound(SFX_SELECT);
						
						mMoveToAfterSignIn_specific = getString(R.string.leaderboard_highestvegas);

						if (isSignedIn()) 
					        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(SOLITAIRE_DIALOG_SIGNIN);
					    }
					}
				});
			
			Button mSure = (Button) dialog.findViewById(R.id.Continue);
			mSure.setOnClickListener(new Button.OnClickListener() 
			{
                public void onClick(View v) 
                {
                	mSoundManager.playSound(SFX_SELECT);
              
                	CheckBox mNewGameWithSameDeck = (CheckBox) final_dialog.findViewById(R.id.CheckBox);
                	
    				// A ticked Vegas reset box asks for confirmation first, remembering type 2;
    				// otherwise the next game follows at once.
    				if(mNewGameWithSameDeck != null && mNewGameWithSameDeck.isChecked())
    				{
    					mNewDealModeTemp = 2;
    					showDialog(SOLITAIRE_DIALOG_RESET_VEGAS_CONFIRM);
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
	                	mSoundManager.playSound(SFX_SELECT);
	              
	                	CheckBox mNewGameWithSameDeck = (CheckBox) final_dialog.findViewById(R.id.CheckBox);
	                	
	    				// Continue_Off does the same with type 3, which leaves Vegas scoring.
	    				if(mNewGameWithSameDeck != null && mNewGameWithSameDeck.isChecked())
	    				{
	    					mNewDealModeTemp = 3;
	    					showDialog(SOLITAIRE_DIALOG_RESET_VEGAS_CONFIRM);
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
			
		case SOLITAIRE_DIALOG_GAME:			
			{
				Button mNewGame = (Button) dialog.findViewById(R.id.Replay);
				mNewGame.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(SFX_SELECT);
	                	
	                	// Replaying a deal is refused under Vegas scoring.
	                	if(mScoreMode == 2)
	                	{
	                		removeDialog(dialogID);
		        			showDialog(SOLITAIRE_DIALOG_REPLAY_NOT_ALLOWED);
		        			return;
	                	}
	                	
	        			// The current attempt is recorded before the deal is restarted.
	        			processStatsAtEndOfGame(true, false);
	        			saveEverything(true,true,false,false);	        		
	                	         	
	                	// The solution-viewed flag is carried into the replay, so a replay after
	                	// viewing still counts as viewed.
	                	int m_solutionViewed = mSolitaireView.m_solutionViewed;   		
	                    // Same deal number without incrementDeal; the seventh argument is false
	                    // here, unlike a new deal.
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
						// Random deals have no stored solution.
						if(mSolitaireView.m_dealType == 0)
						{
							mSoundManager.playSound(SFX_SELECT);
							removeDialog(dialogID);
							showDialog(SOLITAIRE_DIALOG_SOLUTION_NOT_ALLOWED);
							return;
						}
						
						// An already viewed solution goes straight to playback; otherwise the
						// player is asked first.
						if(mSolitaireView.m_solutionViewed != 0)
						{
							if(mSolitaireView.m_dealType != 0)
							{
								mSoundManager.playSound(SFX_SELECT);
								removeDialog(dialogID);
								viewSolution();
							}                                    
						}
						else                                
						{
							if(mSolitaireView.m_dealType != 0)
							{
								mSoundManager.playSound(SFX_SELECT);
								removeDialog(dialogID);
								showDialog(SOLITAIRE_DIALOG_SOLUTION_QUESTION);
							}                                   
						}                              
					}
				});

				Button mSettings = (Button) dialog.findViewById(R.id.Preferences);
				mSettings.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(SFX_SELECT);
	                	
	                    removeDialog(dialogID);
	                    changeCurrentStage_Request(SOLITAIRE_STATE_SETTINGS,false);                    
	                }
	            });
				
				Button mProgress = (Button) dialog.findViewById(R.id.Progress);
				mProgress.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(SFX_SELECT);
	                	
	                    removeDialog(dialogID);
	                    // With Play Games support the progress dialog opens, otherwise the
	                    // statistics screen.
	                    if(isGooglePlusCompatible())
	                    	showDialog(SOLITAIRE_DIALOG_PROGRESS);
	                    else
	                    	changeCurrentStage_Request(SOLITAIRE_STATE_STATS,false);
	                    
	                }
	            });
				
				Button mHowToPlay = (Button) dialog.findViewById(R.id.Howtoplay);
				mHowToPlay.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(SFX_SELECT);
	                	
	                    removeDialog(dialogID);
	                    changeCurrentStage_Request(SOLITAIRE_STATE_HELP,false);
	                }
	            });
				
				Button mMoreGames = (Button) dialog.findViewById(R.id.Moregames);
				mMoreGames.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(SFX_SELECT);
	                	
	                    removeDialog(dialogID);
	                    
	                    StaticHelper.openUrl();
	                }
	            });

				Button mNotSure_stats = (Button) dialog.findViewById(R.id.Saveandquit);
				mNotSure_stats.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) 
	                {
	                	mSoundManager.playSound(SFX_SELECT);
	                	
	                    removeDialog(dialogID);
	                    
					// finish() leads to onPause, which saves the game and records.
					finish();
	                }
	            });
			}
			break;
		
		case SOLITAIRE_DIALOG_NEWGAME:			
		{
			ImageButton Deal1 = (ImageButton) dialog.findViewById(R.id.Draw1);
			Deal1.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // Each option button only updates the pending selection and redraws the
                    // dialog; nothing is applied until Start.
                    mDrawSelection = false;
                    mSoundManager.playSound(SFX_SELECT);
                    updateNewGameDialog(final_dialog);                                        
                }
            });			

			ImageButton Deal2 = (ImageButton) dialog.findViewById(R.id.Draw2);
			Deal2.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mDrawSelection = true;
                	mSoundManager.playSound(SFX_SELECT);
                	updateNewGameDialog(final_dialog);                    
                }
            });
			
			ImageButton Difficulty1 = (ImageButton) dialog.findViewById(R.id.Difficulty1);
			Difficulty1.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mDealSelection = 0;
                    mSoundManager.playSound(SFX_SELECT);
                    updateNewGameDialog(final_dialog);                                        
                }
            });			

			ImageButton Difficulty2 = (ImageButton) dialog.findViewById(R.id.Difficulty2);
			Difficulty2.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mDealSelection = 1;
                	mSoundManager.playSound(SFX_SELECT);
                	updateNewGameDialog(final_dialog);                    
                }
            });

			ImageButton Difficulty3 = (ImageButton) dialog.findViewById(R.id.Difficulty3);
			Difficulty3.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mDealSelection = 2;
                	mSoundManager.playSound(SFX_SELECT);
                	updateNewGameDialog(final_dialog);                    
                }
            });

			ImageButton Difficulty4 = (ImageButton) dialog.findViewById(R.id.Difficulty4);
			Difficulty4.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mDealSelection = 3;
                	mSoundManager.playSound(SFX_SELECT);
                	updateNewGameDialog(final_dialog);                    
                }
            });
			
			ImageButton Score1 = (ImageButton) dialog.findViewById(R.id.Score1);
			Score1.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mScoreSelection = 1;
                    mSoundManager.playSound(SFX_SELECT);
                    updateNewGameDialog(final_dialog);
                }
            });			

			ImageButton Score2 = (ImageButton) dialog.findViewById(R.id.Score2);
			Score2.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mScoreSelection = 0;
                	mSoundManager.playSound(SFX_SELECT);
                	updateNewGameDialog(final_dialog);
                }
            });

			ImageButton Score3 = (ImageButton) dialog.findViewById(R.id.Score3);
			Score3.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {                    
                	mScoreSelection = 2;
                	mSoundManager.playSound(SFX_SELECT);
                	updateNewGameDialog(final_dialog);
                }
            });						
			
			Button mStartButton = (Button) dialog.findViewById(R.id.Continue);
			mStartButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {				
					mSoundManager.playSound(SFX_SELECT);
								
					CheckBox mNewGameWithSameDeck = (CheckBox) final_dialog.findViewById(R.id.CheckBox);
						
					// Without the Vegas reset box ticked, the new rules apply at once; otherwise
					// confirmation is asked with type 1.
					if(!mNewGameWithSameDeck.isChecked())
					{
						newDeal(1,false);
						removeDialog(dialogID);
					}
					else
					{
						mNewDealModeTemp = 1;
						showDialog(SOLITAIRE_DIALOG_RESET_VEGAS_CONFIRM);
					}
                }
            });
		}
			break;
		
		case SOLITAIRE_DIALOG_DECK_PROMPT:
		{
			Button mNotSure = (Button) dialog.findViewById(R.id.NoButton);
			mNotSure.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	
                	// No keeps the prompt enabled unless its don't-ask-again box is ticked.
                	mDontShowDeckDialog = ((CheckBox) final_dialog.findViewById(R.id.dontaskagain)).isChecked();
                	
                	mSoundManager.playSound(SFX_SELECT);                	
                	
                    removeDialog(dialogID);
                }
            });
			
			Button mSure = (Button) dialog.findViewById(R.id.YesButton);
			mSure.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mSoundManager.playSound(SFX_SELECT);
                    
                    // Yes turns the prompt off and opens settings.
                    mDontShowDeckDialog = true;
                    
                    removeDialog(dialogID);
                    
                    changeCurrentStage_Request(SOLITAIRE_STATE_SETTINGS,false);
                }
            });             
			
			ImageButton mDeckImage = (ImageButton) dialog.findViewById(R.id.ImageButton1);
			mDeckImage.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mSoundManager.playSound(SFX_SELECT);
                    
                    mDontShowDeckDialog = true;
                    
                    removeDialog(dialogID);
                    
                    changeCurrentStage_Request(SOLITAIRE_STATE_SETTINGS,false);
                }
            }); 
		}
			break;
		case SOLITAIRE_DIALOG_SIGNIN:			
			dialog.findViewById(R.id.sign_in_button).setOnClickListener(new Button.OnClickListener() 
			{public void onClick(View v) 
			{
				mSoundManager.playSound(SFX_SELECT);
				// Sign-in starts and the dialog closes at once.
				beginUserInitiatedSignIn();
				removeDialog(dialogID);}});
			
			mNoButton = (Button) dialog.findViewById(R.id.NoButton);
			mNoButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(SFX_SELECT);
                    removeDialog(dialogID);
                }
            });
			break;
		case SOLITAIRE_DIALOG_LEADERBOARDS:
			{
				Button mCompleteButton = (Button) dialog.findViewById(R.id.TotalGames);
				mCompleteButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mMoveToAfterSignIn_specific = getString(R.string.leaderboard_totalwins);

						if (isSignedIn()) 
					        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(SOLITAIRE_DIALOG_SIGNIN);
					    }
						
						mSoundManager.playSound(SFX_SELECT);		
					}
				});
				
				Button mScoreButton = (Button) dialog.findViewById(R.id.TotalPoints);
				mScoreButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mMoveToAfterSignIn_specific = getString(R.string.leaderboard_totalscore);

						if (isSignedIn()) 
					        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(SOLITAIRE_DIALOG_SIGNIN);
					    }
						
						mSoundManager.playSound(SFX_SELECT);
					}
				});
				
				Button mVegasButton = (Button) dialog.findViewById(R.id.HighestVegas);
				mVegasButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mMoveToAfterSignIn_specific = getString(R.string.leaderboard_highestvegas);

						if (isSignedIn()) 
					        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(SOLITAIRE_DIALOG_SIGNIN);
					    }
						
						mSoundManager.playSound(SFX_SELECT);
					}
				});
				
				ImageButton mLeft = (ImageButton) dialog.findViewById(R.id.Deal_Left);
				mLeft.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mSoundManager.playSound(SFX_SELECT);
						// Steps back through the eight levels, wrapping from 0 to 7.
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
						mSoundManager.playSound(SFX_SELECT);
						// Steps forward, wrapping from 7 to 0.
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
						// Uses the level currently chosen with the arrows.
						mMoveToAfterSignIn_specific = getString(google_LeaderboardQuickestTime_IDs_New[mLeaderboardSelection_Time]); 						

						if (isSignedIn()) 
					        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(SOLITAIRE_DIALOG_SIGNIN);
					    }
						
						mSoundManager.playSound(SFX_SELECT);
					}
				});
				
				Button mTopButton = (Button) dialog.findViewById(R.id.TopScore);
				mTopButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) 
					{
						mMoveToAfterSignIn_specific = getString(google_LeaderboardTopScore_IDs_New[mLeaderboardSelection_Time]); 	

						if (isSignedIn()) 
					        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),mMoveToAfterSignIn_specific), 5001);
					    else 
					    {
					        mMoveToAfterSignIn = 3;
					        showDialog(SOLITAIRE_DIALOG_SIGNIN);
					    }
						
						mSoundManager.playSound(SFX_SELECT);
					}
				});
				
				Button mBack_1 = (Button) dialog.findViewById(R.id.Back);
				mBack_1.setOnClickListener(new Button.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						mSoundManager.playSound(SFX_SELECT);
						removeDialog(dialogID);
						// Back returns to the progress dialog.
						showDialog(SOLITAIRE_DIALOG_PROGRESS);						
					}
				});
			}
			break;
		case SOLITAIRE_DIALOG_PROGRESS:			
		{
			Button mAchieve_Button = (Button) dialog.findViewById(R.id.Stats);
			mAchieve_Button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) 
				{
					mSoundManager.playSound(SFX_SELECT);
					removeDialog(dialogID);
					changeCurrentStage_Request(SOLITAIRE_STATE_STATS,false);
				}
			});
			
			mAchieve_Button = (Button) dialog.findViewById(R.id.Achievements);
			mAchieve_Button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) 
				{
					mSoundManager.playSound(SFX_SELECT);
					
					if (isSignedIn()) 
				        startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 5001);
				    else 
				    {
				        // Achievements wait for sign-in with mMoveToAfterSignIn set to 1.
				        mMoveToAfterSignIn = 1;
				        showDialog(SOLITAIRE_DIALOG_SIGNIN);
				    }
				}
			});
			
			mAchieve_Button = (Button) dialog.findViewById(R.id.Leaderboards);
			mAchieve_Button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) 
				{
					mSoundManager.playSound(SFX_SELECT);
					
					// The leaderboard dialog opens before this one is removed.
					showDialog(SOLITAIRE_DIALOG_LEADERBOARDS);
					removeDialog(dialogID);
				}
			});
			
			Button mBackButton = (Button) dialog.findViewById(R.id.Back);
			mBackButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) 
				{
					mSoundManager.playSound(SFX_SELECT);
					
					removeDialog(dialogID);
					// Back returns to the game menu.
					showDialog(SOLITAIRE_DIALOG_GAME);
				}
			});
		}
			break;
		
		case SOLITAIRE_DIALOG_NEW_UI:
		{
			TextView mText = (TextView) dialog.findViewById(R.id.Text);
			mText.setText("New Menus!\n\nThis update has reorganised the menu system slightly. Rest assured no options or settings have been removed.");
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mShowNewUIPopup = false;
                    mSoundManager.playSound(SFX_SELECT);
                    
                    removeDialog(dialogID);                    
                }
            }); 
		}
			break;
		case SOLITAIRE_DIALOG_RECOMMEND_WARNING:
		{
			TextView mDetails__e = (TextView) dialog.findViewById(R.id.Text);
			mDetails__e.setText(getString(R.string.recommend_warning)); 	
			
			Button mContinue = (Button) dialog.findViewById(R.id.ContinueButton);
			mContinue.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {                                        
                	mSoundManager.playSound(SFX_SELECT);
                	
                	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, SolitaireActivity.this.getString(R.string.mail_subject));
                	intent.putExtra(android.content.Intent.EXTRA_TEXT, SolitaireActivity.this.getString(R.string.mail_body));
                	intent.setType("text/plain");

                	StartActivity.startActivity(SolitaireActivity.this, Intent.createChooser(intent, SolitaireActivity.this.getString(R.string.mail_prompt)));
                	// The recommend achievement is attempted at the next layout entry.
                	mRecommendDone = true;
                    
                    removeDialog(dialogID);                    
                }
            });
		}
			break;

		case SOLITAIRE_DIALOG_RATING:								
		{
			Button mtyoubutton = (Button) dialog.findViewById(R.id.YesButton);
			mtyoubutton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
                 String myattemptfallback = "market://details?id=uk.co.zalnovik."+Get_AppName();

                 String myamazonfallback = myattemptfallback;

                 if (IsAmazonVersion())
                     myamazonfallback = "amzn://apps/android?p=uk.co.zalnovik." + Get_AppName();

                 Intent intent = new Intent("uk.co.zalnovik.solitaire.intent.action.VIEW");
                 intent.setData(Uri.parse(myamazonfallback));

                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                 try
                 {
                     StartActivity.startActivity(SolitaireActivity.this, intent);
                 } catch (Exception d) {
                 }

                 // Set whether or not the launch above worked.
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
	
		case SOLITAIRE_DIALOG_RESET_STATS:
			
			if(isGooglePlusCompatible())
				((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.reset_question_gpg)); 
			else
				((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.reset_question_normal)); 
			
			mYesButton = (Button) dialog.findViewById(R.id.YesButton);
			
			mYesButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	
                	mSoundManager.playSound(SFX_SELECT);
                	
                	// Reset clears the best Vegas record, the tallies and best results, deletes
                	// the internal records file, then saves with dontMerge true so the cleared
                	// library replaces the cloud copy rather than merging the old totals back.
                	mBestVegas = 0;
                	
                	theSaveLibrary.ResetStats();
                	deleteFile(SAVED_RECORDS_NAME);
                	
                	saveEverything(true, true, true, false);
                	
                	// Leaves the statistics screen.
                	changeCurrentStage_Request(-1,false); 
                	
                    removeDialog(dialogID);                    
                }
            });

			mNoButton = (Button) dialog.findViewById(R.id.NoButton);
			mNoButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(SFX_SELECT);
                    removeDialog(dialogID);
                }
            });
			break;
			
		case SOLITAIRE_DIALOG_RESET_VEGAS_CONFIRM:
			((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.reset_question_vegas)); 

			mYesButton = (Button) dialog.findViewById(R.id.YesButton);

			mYesButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {

                	mSoundManager.playSound(SFX_SELECT);		       		 

                	// Completes the request that opened this dialog, with the Vegas reset.
                	newDeal(mNewDealModeTemp,true);                	

                	removeDialog(dialogID);                	
                	
                	// Also close the dialog that asked for the reset
                	removeDialog((mNewDealModeTemp==1) ? SOLITAIRE_DIALOG_NEWGAME : SOLITAIRE_DIALOG_GAME_OVER);
                }
            });

			mNoButton = (Button) dialog.findViewById(R.id.NoButton);
			mNoButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) 
                {
                    mSoundManager.playSound(SFX_SELECT);
                    removeDialog(dialogID);
                }
            });
			break;
		}
		
		return dialog;		
	}		

	@Override
	protected void onDestroy() {
		// Unbinds the current screen before freeing the bitmaps and the sound pool.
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
		// The sound pool is released; no sound can play afterwards.
		mSoundManager.mSoundPool.release();
		
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item 99 is the exit entry added in onPrepareOptionsMenu.
		if (itemId == 99) {
			mSoundManager.playSound(SFX_SELECT);
			finish();
			return true;
		}
		return false;
	}
	protected void onPause() {
	    super.onPause();
	    stopScrollingTimer();
	    // Saves settings, both statistics files and the game in progress, but skips the cloud
	    // snapshot.
	    saveEverything(false,false,false,false);
	    mIsPaused = true;
    }
	/**
	 * Runs before each showing of a dialog, so the game-over figures are refreshed every time it
	 * appears.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == SOLITAIRE_DIALOG_GAME_OVER) {
			// We're going to make it less confusing, by clearly stating whether or not it's a win or a loss.
			switch (mSolitaireView.getGameOverState()) {
			// State 1 titles a win, 0 and 5 a loss; other states keep the layout's text.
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
			// getGameTime may raise the time to its estimate.
			int timeScore = getGameTime();
			int moveScore = aiMoveData[4];

			// The on-screen clock is set to the reported time so the two agree.
			mSolitaireView.mTimeIntoPuzzle = timeScore * 1000;
			mSolitaireView.updateTimerText();
			
			// 3725 s shows as 1:02:05 and 125 s as 2:05.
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
			// Same bonus as getOverallScore: 140 s gives 700000 / 140 = 5000.
			if (timeScore >= 30) {
				timeBonus = (70 * 10000) / timeScore;
				finalScore = baseScore + timeBonus;
			} else {
				finalScore = baseScore;
			}
			m_lastScore = finalScore;
			m_lastTime = timeScore;
			m_lastMoves = aiMoveData[4];

			// Level index for the streak shown.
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
			if (dialog.findViewById(R.id.basescore_X)!=null) ((ImageView) dialog.findViewById(R.id.basescore_X)).setVisibility(View.INVISIBLE);
			if (dialog.findViewById(R.id.timebonus_X)!=null) ((ImageView) dialog.findViewById(R.id.timebonus_X)).setVisibility(View.INVISIBLE);
			if (dialog.findViewById(R.id.totalscore_X)!=null) ((ImageView) dialog.findViewById(R.id.totalscore_X)).setVisibility(View.INVISIBLE);
			if (dialog.findViewById(R.id.balance_X)!=null) ((ImageView) dialog.findViewById(R.id.balance_X)).setVisibility(View.INVISIBLE);
			
			// Streak and record markers appear only when the solution was not viewed; otherwise
			// they stay hidden.
			if (mSolitaireView.m_solutionViewed==0) {
				((TextView) dialog.findViewById(R.id.winstreak_1)).setVisibility(View.VISIBLE);
				((TextView) dialog.findViewById(R.id.winstreak_2)).setVisibility(View.VISIBLE);
				if (bestTime) ((ImageView) dialog.findViewById(R.id.time_X)).setVisibility(View.VISIBLE);
				if (bestMoves) ((ImageView) dialog.findViewById(R.id.moves_X)).setVisibility(View.VISIBLE);
				if (bestStreak) ((ImageView) dialog.findViewById(R.id.winstreak_X)).setVisibility(View.VISIBLE);
		    	if (dialog.findViewById(R.id.totalscore_X)!=null && bestScore) ((ImageView) dialog.findViewById(R.id.totalscore_X)).setVisibility(View.VISIBLE);
			}
			
		} else if (id == SOLITAIRE_DIALOG_DECK_PROMPT) {
			// Landscape uses a different don't-ask-again text.
			if (mInLandscape) {
				((CheckBox) dialog.findViewById(R.id.dontaskagain)).setText(R.string.dontaskagain2);
			} else {
				((CheckBox) dialog.findViewById(R.id.dontaskagain)).setText(R.string.dontaskagain);
			}
		}
	}
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// No menu at all while the game cannot be interrupted.
		if ((mAppState == SOLITAIRE_STATE_GAMEPLAY) && (mSolitaireView!=null) && !mSolitaireView.IsGameInterruptibleNow()) {
			return false;
		} else {
			// The exit entry is only added while the AIF layout is not in its active state.
			if ((findViewById(R.id.AIF_LinearLayout)!=null) && (((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE)) {
				menu.add(0, 99, 0, R.string.exit_2);
			}
			return true;
		}
	}
	protected void onRestoreInstanceState(Bundle myIcicle) {
		super.onRestoreInstanceState(myIcicle);
	}
	protected void onResume() {
		
		// Back on the start screen, so clear out any dialogs left over from before
		if (mAppState == SOLITAIRE_STATE_SPLASH) {
			removeDialog(SOLITAIRE_DIALOG_GAME_OVER);
			removeDialog(SOLITAIRE_DIALOG_RECOMMEND_WARNING);
			removeDialog(SOLITAIRE_DIALOG_GAME);
			removeDialog(SOLITAIRE_DIALOG_NEWGAME);
			removeDialog(SOLITAIRE_DIALOG_RESET_STATS);
			removeDialog(SOLITAIRE_DIALOG_SOLUTION_BREAK);
			removeDialog(SOLITAIRE_DIALOG_SOLUTION_QUESTION);
			removeDialog(SOLITAIRE_DIALOG_REPLAY_NOT_ALLOWED);
			removeDialog(SOLITAIRE_DIALOG_SOLUTION_NOT_ALLOWED);
			removeDialog(SOLITAIRE_DIALOG_VERSION_POPUP_INTRO);
			removeDialog(SOLITAIRE_DIALOG_DECK_PROMPT);
			removeDialog(SOLITAIRE_DIALOG_SIGNIN);
			removeDialog(SOLITAIRE_DIALOG_LEADERBOARDS);
		}
		
		// After a pause the game's automatic moves resume once, unless an AI move is running or
		// the game is over.
		if (mSolitaireView!=null && mIsPaused && mAppState == SOLITAIRE_STATE_GAMEPLAY && !mSolitaireView.isAIMove() && !mSolitaireView.isGameOver()) {
			mIsPaused = false;
			processNextGameStage();
		}
		mIsPaused = false;
		super.onResume();
	}
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// onCreate rebuilds mAppState and the stack from these values.
		savedInstanceState.putInt("mAppState",mAppState);
		savedInstanceState.putInt("mAppState_Previous",mAppState_Previous);
		savedInstanceState.putInt("mViewStackCurrent",mViewStackCurrent);
		// Only the first ten stack slots are kept.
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
		// Pending startup popups are dropped and the snow is cleared when the activity stops.
		mActivityHandler.removeMessages(MESSAGE_POPUP_STARTUP);
		
		super.onStop();
		if (findViewById(R.id.animation)!=null) ((SnowLayout)findViewById(R.id.animation)).clearSnowAnimation();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		windowHasFocus = hasFocus;
		// The timer runs only while the window has focus, and not during AI moves or after the
		// game ends.
		if (mSolitaireView!=null && mAppState == SOLITAIRE_STATE_GAMEPLAY && !mSolitaireView.isAIMove() && !mSolitaireView.isGameOver()) {
			if (hasFocus)
				mSolitaireView.startTimer();
			else
				mSolitaireView.stopTimer();
		}
	}
	
	void outputSnapshotLogging(SavedLibrary savedLib, String preamble) {
		// Logs attempt totals for levels 0, 1, 2 and 4 only.
		Log.w("CLOUD", preamble + String.valueOf(savedLib.getAttempts(0)) + "," + String.valueOf(savedLib.getAttempts(1)) + "," + String.valueOf(savedLib.getAttempts(2)) + "," + String.valueOf(savedLib.getAttempts(4)));
		savedLib.outputResetVegasData();
	}

	@Override
	public void processGoogleLogging() {
		long tempScore;
        int tempBest;
        
        // The best Vegas record is raised even when not signed in.
        if (theSaveLibrary.getVegasScore()>mBestVegas) mBestVegas = theSaveLibrary.getVegasScore();

		if (isSignedIn()) {
			
			int totalWins=0;
			int totalPoints=0;
			
			for (int i=0; i<STAT_COMBINATIONS; i++) {
				int numWins = theSaveLibrary.getWins(i);
				totalWins += numWins;
				totalPoints += theSaveLibrary.getTotalPoints(i);
				
				// Log to the old leaderboards
				if (numWins > 0) {
					// Legacy times are submitted in milliseconds for any level with a win.
					Games.Leaderboards.submitScore(getApiClient(), getString(google_LeaderboardQuickestTime_IDs_Legacy[i]),theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime * 1000);
				}
				if (numWins > 0 && theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore>0)
					Games.Leaderboards.submitScore(getApiClient(), getString(google_LeaderboardTopScore_IDs_Legacy[i]),theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore);
				
				// Also log to the new leaderboards; the shortest accepted time depends on the level
				int minTime = 18;
				// Levels 4-7 (draw three) accept times from 14 s and levels 0-3 from 18 s; the
				// 999999 value of an empty record is never sent.
				if (i >= 4) minTime = 14;
				tempBest = theSaveLibrary.mOutrightStatsPerLevel_New[i].mFastestTime;
				if (tempBest >= minTime && tempBest < 999999) {
					Games.Leaderboards.submitScore(getApiClient(), getString(google_LeaderboardQuickestTime_IDs_New[i]),tempBest * 1000);
				}
				tempBest = theSaveLibrary.mOutrightStatsPerLevel_New[i].mHighestScore;
				// Scores from 1 to 24999 are sent.
				if (tempBest>0 && tempBest < 25000) {
					Games.Leaderboards.submitScore(getApiClient(), getString(google_LeaderboardTopScore_IDs_New[i]),tempBest);
				}
					
				// Check and give badges
					
				if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime <= google_AchievementFast_Values[i]) {
					// Fast2 at the threshold, Fast within 60 s of it: with the random draw-one
					// threshold of 110, 105 s unlocks both and 150 s only Fast.
					Games.Achievements.unlock(getApiClient(), getString(google_AchievementFast2_IDs[i]));
				}
				if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime <= google_AchievementFast_Values[i]+60) {
					Games.Achievements.unlock(getApiClient(), getString(google_AchievementFast_IDs[i]));
				}
				// The moves badge needs a fewest-moves record at or below the level's threshold.
				if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFewestMoves <= google_AchievementMoves_Values[i]) {
					Games.Achievements.unlock(getApiClient(), getString(google_AchievementMoves_IDs[i]));
				}
			}
			
			Games.Leaderboards.submitScore(getApiClient(),getString(R.string.leaderboard_totalwins), totalWins);
			Games.Leaderboards.submitScore(getApiClient(),getString(R.string.leaderboard_totalscore), totalPoints);
			// The best balance is submitted multiplied by 1000000; 250 is sent as 250000000.
			tempScore=(long) 1E6 * (long) mBestVegas;
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_highestvegas), tempScore);
			
			// Win-count badges at 1, 10, 100 and 1000 total wins across every level and install.
			if (totalWins > 0) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_1game));
			if (totalWins >= 10) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_10games));
			if (totalWins >= 100) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_100games));
			if (totalWins >= 1000) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_1000games));

			// The check starts below 0, so every Vegas badge the best balance reaches, the 0 one
			// too, is granted again. These grants repeat on each call.
			processGoogleLogging_Vegas(-1, mBestVegas);
		}
	}

	public void processGoogleLogging_Customise() {
		if (isSignedIn()) {
			Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_customimages));
		}
	}
	public void processGoogleLogging_Recommend() {
		if (isSignedIn()) {
			Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_recommend));
		}
	}
	/**
	 * Unlocks each Vegas badge whose value lies above vegasBefore and at or below vegasAfter;
	 * moving from -10 to 120 unlocks the 0 and 100 badges.
	 */
	public void processGoogleLogging_Vegas(int vegasBefore, int vegasAfter) {
		if (isSignedIn()) {
			for (int i=0; i<google_AchievementVegas_Values.length; i++) {
				if (vegasBefore < google_AchievementVegas_Values[i] && vegasAfter >= google_AchievementVegas_Values[i]) {
					Games.Achievements.unlock(getApiClient(), getString(google_AchievementVegas_IDs[i]));
				}
			}
		}
	}

	/**
	 * Continues automatic play after a move: nothing while the board is inactive; otherwise the
	 * next solution step, AI move or auto-complete move, or the game-over dialog when a real game
	 * has ended.
	 */
	protected void processNextGameStage() {
		if (mSolitaireView==null) return;
		if (mSolitaireView.isBoardInactive()) return;
		
		if (mAppState == SOLITAIRE_STATE_GAMEPLAY && mActionBarActive) {
			ActionBarAPIWrapper.invalidateOptionsMenu(mActivityContext);
			if (mActionBarAlwaysShown) ActionBarAPIWrapper.showActionBar(mActivityContext, false);
		}
		
		if (!mSolitaireView.isGameOver()) {
			// A demo game does not carry on while the activity is stopped
			if (mIsStopped && mSolitaireView.isDemo()) return;
			
			// Solution auto-play advances one move per call.
			if (mSolitaireView.m_inSolutionMode && mSolitaireView.m_solutionAuto) {
				mSolitaireView.playSolutionMove(false);
			}
			if (mSolitaireView.isAIMove() || mSolitaireView.isAutoComplete()) {
				mSolitaireView.findAIMove(false, false);
			}
		} else if (!mSolitaireView.isDemo()) {
			// Demos never show the game-over dialog.
			showDialog(SOLITAIRE_DIALOG_GAME_OVER);
		}
	}

	protected void processPossiblePopups(boolean flag) {
		if (mSolitaireView==null) return;
		if (!mSolitaireView.isSinglePlayerGame()) return;
		
		int moveCount = mSolitaireView.eng_getTableCards(5,0)[4];
		// The rating prompt is only considered after a finished game with more than ten moves and
		// no solution viewed.
		if (mSolitaireView.isGameOver() && mSolitaireView.m_solutionViewed==0 && moveCount > 10) {
			testShowRatingDialog();
		}
	}
    
    /**
     * Turns an open result into a snapshot: status 0 and 4002 return the snapshot as it is; 4004,
     * treated as a conflict between two snapshots, merges both, resolves the conflict with the
     * merged data and processes the new result again. Other failures return null.
     */
    Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {
    	
    	// This is needed for handling any recursive handling via resolving conflicts
    	retryCount++; 
    	// The newest result is kept so its conflict ID is the one used.
    	overallOpenResult = result;

    	int status = result.getStatus().getStatusCode();
    	if (status == 0) {
    		return result.getSnapshot();
		} else if (status==4002) {
	        // Just return the result as-is and dispatchRequest will eventually see it.
			return result.getSnapshot();
	    } else if (status == 4004) {
	        // We've returned 2 snapshots, which we'll supply for a 2-way merge.
	        Snapshot conflictSnap1 = result.getSnapshot();
	        Snapshot conflictSnap2 = result.getConflictingSnapshot();
	        
	        DebugShowSnapshotContents(conflictSnap1, "CONFLICT 1: ");
	        DebugShowSnapshotContents(conflictSnap2, "CONFLICT 2: ");
	        
	        // Both snapshots are needed for the merge.
	        if (conflictSnap1 != null && conflictSnap2 != null) {
	    		byte[] snapshot_bytes = null;
	    		try {
					snapshot_bytes = conflictSnap1.getSnapshotContents().readFully();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("CLOUD", "processSnapshotOpenResult: Conflict: snapshot_bytes can't be read");
					return null;
				}

		        byte[] snapshot_bytes_1 = null;
	    		try {
					snapshot_bytes_1 = conflictSnap2.getSnapshotContents().readFully();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("CLOUD", "processSnapshotOpenResult: Conflict: Snapshot_bytes can't be read");
					return null;
				}
                
                int prefer = 0;
                // prefer is 1 when the first snapshot's getLastModifiedTimestamp() is at least the
                // second's, so a tie goes to the first. The same comparison below picks which
                // snapshot to submit, so the two must stay in step.
                if (conflictSnap1.getMetadata().getLastModifiedTimestamp() >= conflictSnap2.getMetadata().getLastModifiedTimestamp()) {
	               prefer = 1;
	            }

                // time to decode both
                byte[] finalBytes = mergeLibraryBytes(snapshot_bytes_1, snapshot_bytes, prefer);
                
                // Both copies carry the merged bytes, so whichever is submitted holds them.
                conflictSnap1.getSnapshotContents().writeBytes(finalBytes);
				conflictSnap2.getSnapshotContents().writeBytes(finalBytes);
				
				// Pick which of the two snapshots to submit
				Snapshot submitSnap;
				if (conflictSnap1.getMetadata().getLastModifiedTimestamp() >= conflictSnap2.getMetadata().getLastModifiedTimestamp()) {
					submitSnap = conflictSnap1;
				} else {
					submitSnap = conflictSnap2;
				}
				
				DebugShowSnapshotContents(submitSnap, "SUBMITTING: ");
				
				// await() blocks this background thread until the resolution returns.
				Snapshots.OpenSnapshotResult cx = Games.Snapshots.resolveConflict(getApiClient(), overallOpenResult.getConflictId(), submitSnap).await();
	        
				// The chain stops after five resolutions; the fifth result is not processed and
				// null is returned.
				if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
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


    /**
     * Records the finished or abandoned game: adds its Vegas change, counts an attempt, updates
     * wins, totals and best results for a win, clears the streak otherwise, deletes the saved
     * game, pushes results to Play Games and sends analytics. The record flags read by the
     * game-over dialog are set here.
     */
    protected void processStatsAtEndOfGame( boolean winnerwinner, boolean alwaysSaveFile ) {
        if ( mSolitaireView == null )
        {
            return;
        }
        if ( !mSolitaireView.isSinglePlayerGame() )
        {
            return;
        }

        int stats [];
        stats = mSolitaireView.eng_getTableCards(5,0);

        if ( mSolitaireView.m_vegas > 0 )
        {
            // The Vegas balance changes even for games of ten moves or fewer.
            theSaveLibrary.updateVegasScore(stats[3]);
        }

        // Time and score are worked out the same way the game-over dialog shows them.
        int totalTime = getGameTime();

        int score = getOverallScore(totalTime);

        int totalMoves = stats[4];
        // Deal mode plus 4 for draw three selects the level.
        int tallyForLevel = mDealMode + (mDraw3Cards ? 4 : 0);

        // Games of ten moves or fewer are not counted as attempts.
        if ( totalMoves > 10 )
        {
            theSaveLibrary.addAttempts( tallyForLevel,1);
        }

        for ( int i = 0; i < STAT_COMBINATIONS; i++ )
        {
            theSaveLibrary.getAttempts( i );
        }


        // Cleared each time so the markers only reflect this game.
        bestTime = false;
        bestScore = false;
        bestMoves = false;
        bestStreak = false;

        // only count a win if the solution was not viewed
        if ( mSolitaireView.isGameOver() && mSolitaireView.m_solutionViewed == 0 )
        {
            // must actually have some play in it

            if ( totalMoves > 10 )
            {
                theSaveLibrary.addWins(tallyForLevel, 1);
                theSaveLibrary.addWinningStreak(tallyForLevel, 1);
                theSaveLibrary.addTotalMoves(tallyForLevel, totalMoves);
                theSaveLibrary.addTotalTime(tallyForLevel, totalTime);

                // Points and high scores are kept only in standard scoring.
                if (mScoreMode == 1) {
                    theSaveLibrary.addTotalScoredGames(tallyForLevel, 1);
                    theSaveLibrary.addTotalPoints(tallyForLevel, score);

                    if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mHighestScore < score) {
                        theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mHighestScore = score;
                        bestScore = true;
                    }
                    // The new table is updated without setting a marker flag; only the legacy
                    // table sets them.
                    if (theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mHighestScore < score) {
                        theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mHighestScore = score;
                    }
                }

                if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mFastestTime > totalTime) {
                    theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mFastestTime = totalTime;
                    bestTime = true;
                }

                if (theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mFastestTime > totalTime) {
                    theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mFastestTime = totalTime;
                }

                if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mFewestMoves > totalMoves) {
                    theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mFewestMoves = totalMoves;
                    bestMoves = true;
                }

                if (theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mFewestMoves > totalMoves) {
                    theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mFewestMoves = totalMoves;
                }

                if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mLongestStreak < theSaveLibrary.getWinningStreak(tallyForLevel)) {
                    theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mLongestStreak = theSaveLibrary.getWinningStreak(tallyForLevel);
                    bestStreak = true;
                }

                if (theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mLongestStreak < theSaveLibrary.getWinningStreak(tallyForLevel)) {
                    theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mLongestStreak = theSaveLibrary.getWinningStreak(tallyForLevel);
                }

                testShowRatingDialog();
            }
            else
            {
                // A win in ten moves or fewer does not count and breaks the streak.
                theSaveLibrary.clearWinningStreak( tallyForLevel );

            }
        }
        else
        {
            // A loss, or a win after viewing the solution, breaks the streak.
            theSaveLibrary.clearWinningStreak( tallyForLevel );
        }

        // The finished game's save is removed so it is not restored.
        deleteFile(SAVED_GAME_NAME);

        processGoogleLogging();


        mGamesCompleted_Analytics++;


        if (mSolitaireView.isGameOver())
        {
            // Wins also send one time bucket: the first of 10, 20, and so on up to 80 seconds that
            // totalTime does not exceed; slower wins send none.
            trackerSend(mVersionName + " GameOver", "Win", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);

            if ( totalTime <= 10 )
            {
                trackerSend(mVersionName + " GameOver", "Win Under 10", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);
            }
            else if (totalTime <= 20)
            {
                trackerSend(mVersionName + " GameOver", "Win Under 20", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);
            }
            else if (totalTime <= 30)
            {
                trackerSend(mVersionName + " GameOver", "Win Under 30", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);
            }
            else if (totalTime <= 40)
            {
                trackerSend(mVersionName + " GameOver", "Win Under 40", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);
            }
            else if (totalTime <= 50)
            {
                trackerSend(mVersionName + " GameOver", "Win Under 50", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);
            }
            else if (totalTime <= 60)
            {
                trackerSend(mVersionName + " GameOver", "Win Under 60", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);
            }
            else if (totalTime <= 70)
            {
                trackerSend(mVersionName + " GameOver", "Win Under 70", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);
            }
            else if ( totalTime <= 80 )
            {
                trackerSend(mVersionName + " GameOver", "Win Under 80", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);
            }



        }
        else
        {
            // lost
            trackerSend(mVersionName + " GameOver", "Loss", String.valueOf(mDealMode) + "_" + String.valueOf(mDraw3Cards), totalTime);
        }

        // done once per game over here
        trackerSend( mVersionName + " GameOver", "Pieces", String.valueOf(mPieceSelection), mPieceSelection);
        trackerSend( mVersionName + " GameOver", "Backs", String.valueOf(mBackSelection), mBackSelection);
        if ( mCustomBackground != null )
        {
            trackerSend( mVersionName + " GameOver", "Background", "Custom", 0);
        }
        else
        {
            trackerSend( mVersionName + " GameOver", "Background", String.valueOf(mBackgroundSelection), mBackgroundSelection);
        }

        // Extra events while the user has changed the pieces, back or background.
        if ( mChangedBoardorPieces )
        {
            trackerSend( mVersionName + " GameOver", "Pieces Changed", String.valueOf(mPieceSelection), mPieceSelection);
            trackerSend( mVersionName + " GameOver", "Back Changed", String.valueOf(mBackSelection), mBackSelection);


        }
        if ( mChangedBackground )
        {
            if ( mCustomBackground != null )
            {
                trackerSend( mVersionName + " GameOver", "Background changed", "Custom", 0);
            }
            else
            {
                trackerSend( mVersionName + " GameOver", "Background changed", String.valueOf(mBackgroundSelection), mBackgroundSelection);
            }

        }

        // extra events once at least 10 games have been completed
        if ( mGamesCompleted_Analytics >= 10 )
        {
            if ( mChangedBoardorPieces )
            {
                trackerSend( mVersionName + " GameOver", "Pieces Changed 10 games", String.valueOf(mPieceSelection), mPieceSelection);
                trackerSend( mVersionName + " GameOver", "Back Changed 10 games", String.valueOf(mBackSelection), mBackSelection);


            }
            if ( mChangedBackground )
            {
                if ( mCustomBackground != null )
                {
                    trackerSend( mVersionName + " GameOver", "Background changed 10 games", "Custom", 0);
                }
                else
                {
                    trackerSend( mVersionName + " GameOver", "Background changed 10 games", String.valueOf(mBackgroundSelection), mBackgroundSelection);
                }

            }
        }

        // Draw 3 cards
        trackerSend( mVersionName + " GameOver", "Draw 3 cards", String.valueOf(mDraw3Cards), mDraw3Cards ? 1 : 0 );
        // Score mode
        trackerSend( mVersionName + " GameOver", "Score mode", String.valueOf(mScoreMode), mScoreMode);
        // Deal mode
        trackerSend( mVersionName + " GameOver", "Deal mode", String.valueOf(mDealMode), mDealMode);

        // Sound options
        trackerSend( mVersionName + " GameOver", "SFX On", String.valueOf(mSoundManager.mSfxOn), mSoundManager.mSfxOn ? 1 : 0 );

        // Basic options
        trackerSend( mVersionName + " GameOver", "Tap to move", String.valueOf(mTapToMove), mTapToMove ? 1 : 0 );
        trackerSend( mVersionName + " GameOver", "Show time", String.valueOf(mShowTime), mShowTime ? 1 : 0 );
        trackerSend( mVersionName + " GameOver", "Left handed", String.valueOf(mLeftHanded), mLeftHanded ? 1 : 0 );
        trackerSend( mVersionName + " GameOver", "Fast Animation", String.valueOf(mFastAnimation), mFastAnimation ? 1 : 0 );
        trackerSend( mVersionName + " GameOver", "Screen Transitions", String.valueOf(mScreenTransitions), mScreenTransitions ? 1 : 0 );

        // Snow mode
        trackerSend( mVersionName + " GameOver", "Snow Mode", String.valueOf(mFestiveMode), mFestiveMode? 1 : 0 );
    }



    // mergeMode: -1 merges the streaks and vegas scores, 0 takes them from loadedLibrary
    public void resolveLibraryConflict(boolean resolveFlag, SavedLibrary loadedLibrary, int mergeMode, boolean syncVegas)
    {
        // we have loaded serverLibrary and loadedLibrary and all the dictionary data from both
        Log.w("CLOUD", "resolveLibraryConflict");

        // These record requests left on the server for this install by another install's reset.
        boolean resetMyVegas = false;
        boolean resetMyAll = false;

        // search for our dictionary and update any vegas stats immediately
        for ( int i = 0; i < serverLibrary.totalDictionaries; i++ )
        {
            // This install's own record on the server.
            if ( serverLibrary.allSavedDictionaries[i].mInstallID == mInstallID )
            {
                // A full reset request is consumed here and stops the merge below.
                if ( serverLibrary.allSavedDictionaries[i].mNeedToResetAll > 0 )
                {
                    resetMyAll = true;
                    serverLibrary.allSavedDictionaries[i].mNeedToResetAll = 0;
                }
                // A Vegas reset request is consumed the same way.
                if ( serverLibrary.allSavedDictionaries[i].mNeedToResetVegas > 0 )
                {
                    resetMyVegas = true;
                    serverLibrary.allSavedDictionaries[i].mNeedToResetVegas = 0;
                }

                // our local game can be cleared as it is now resetVegas
                if (loadedLibrary.getOurDictionary() != null)
                {
                    // After a Vegas reset the local balance is zeroed; otherwise the local balance
                    // replaces the server's.
                    if ( resetMyVegas )
                    {
                        loadedLibrary.getOurDictionary().mVegasScore = 0;
                    }
                    else
                    {
                        // take our local vegas score
                        serverLibrary.allSavedDictionaries[i].mVegasScore = loadedLibrary.getOurDictionary().mVegasScore;
                    }
                }
            }
            else if (syncVegas)
            {
                // keep SYNCING; an install the local library has never seen keeps the server's flag
                Dictionary local = loadedLibrary.getDictionary(serverLibrary.allSavedDictionaries[i].mInstallID);
                if (local != null)
                    serverLibrary.allSavedDictionaries[i].mNeedToResetVegas = local.mNeedToResetVegas;
            }
        }

        // With a full reset the server data is kept without the local totals being merged back,
        // and ourDictionary is looked up again.
        if ( resetMyAll )
        {
            // a full reset was requested: keep the server data as it is
            serverLibrary.resetOurDictionary();
            return;
        }



        // update fastest times, etc
        for ( int i = 0; i < STAT_COMBINATIONS; i++ )
        {
            // Best results merge field by field: the lower fastest time and fewest moves, the
            // higher score and longest streak.
            if ( loadedLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime < serverLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime )
            {
                serverLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime = loadedLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime;
            }

            if ( loadedLibrary.mOutrightStatsPerLevel_Legacy[i].mFewestMoves < serverLibrary.mOutrightStatsPerLevel_Legacy[i].mFewestMoves )
            {
                serverLibrary.mOutrightStatsPerLevel_Legacy[i].mFewestMoves = loadedLibrary.mOutrightStatsPerLevel_Legacy[i].mFewestMoves;
            }
            if ( loadedLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore > serverLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore )
            {
                serverLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore = loadedLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore;
            }
            if ( loadedLibrary.mOutrightStatsPerLevel_Legacy[i].mLongestStreak > serverLibrary.mOutrightStatsPerLevel_Legacy[i].mLongestStreak )
            {
                serverLibrary.mOutrightStatsPerLevel_Legacy[i].mLongestStreak = loadedLibrary.mOutrightStatsPerLevel_Legacy[i].mLongestStreak;
            }

            if ( loadedLibrary.mOutrightStatsPerLevel_New[i].mFastestTime < serverLibrary.mOutrightStatsPerLevel_New[i].mFastestTime )
            {
                serverLibrary.mOutrightStatsPerLevel_New[i].mFastestTime = loadedLibrary.mOutrightStatsPerLevel_New[i].mFastestTime;
            }

            if ( loadedLibrary.mOutrightStatsPerLevel_New[i].mFewestMoves < serverLibrary.mOutrightStatsPerLevel_New[i].mFewestMoves )
            {
                serverLibrary.mOutrightStatsPerLevel_New[i].mFewestMoves = loadedLibrary.mOutrightStatsPerLevel_New[i].mFewestMoves;
            }
            if ( loadedLibrary.mOutrightStatsPerLevel_New[i].mHighestScore > serverLibrary.mOutrightStatsPerLevel_New[i].mHighestScore )
            {
                serverLibrary.mOutrightStatsPerLevel_New[i].mHighestScore = loadedLibrary.mOutrightStatsPerLevel_New[i].mHighestScore;
            }
            if ( loadedLibrary.mOutrightStatsPerLevel_New[i].mLongestStreak > serverLibrary.mOutrightStatsPerLevel_New[i].mLongestStreak )
            {
                serverLibrary.mOutrightStatsPerLevel_New[i].mLongestStreak = loadedLibrary.mOutrightStatsPerLevel_New[i].mLongestStreak;
            }

        }


        // merge the tallies of every dictionary found in both libraries

        for ( int i = 0; i < serverLibrary.totalDictionaries; i++ )
        {
            // Records for the same install are paired by ID; each tally takes the larger of the
            // two values, keeping whichever copy has counted more rather than adding the shared
            // part twice.
            Dictionary searchDic = serverLibrary.allSavedDictionaries[i];

            for ( int j = 0; j < loadedLibrary.totalDictionaries; j++ )
            {
                Dictionary loadedDic = loadedLibrary.allSavedDictionaries[j];

                if ( searchDic.mInstallID == loadedDic.mInstallID )
                {
                    // The inner match on mInstallID is required before merging, so dictionaries
                    // are paired by install ID and never by position.
                    // isUs marks the dictionary belonging to the loaded library's own install.
                    boolean isUs = false;

                    if ( loadedLibrary.getOurDictionary() != null )
                    {
                        if ( (searchDic.mInstallID == loadedLibrary.getOurDictionary().mInstallID) )
                        {
                            isUs = true;
                        }
                    }

                    for ( int ia = 0; ia < STAT_COMBINATIONS; ia++ )                                                     // for every level
                    {
                        if ( loadedDic.mTallyStatsPerLevel[ia].mAttempts > searchDic.mTallyStatsPerLevel[ia].mAttempts )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mAttempts = loadedDic.mTallyStatsPerLevel[ia].mAttempts;
                        }

                        if ( loadedDic.mTallyStatsPerLevel[ia].mTotalMoves > searchDic.mTallyStatsPerLevel[ia].mTotalMoves )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mTotalMoves = loadedDic.mTallyStatsPerLevel[ia].mTotalMoves;
                        }

                        if ( loadedDic.mTallyStatsPerLevel[ia].mTotalPoints > searchDic.mTallyStatsPerLevel[ia].mTotalPoints )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mTotalPoints = loadedDic.mTallyStatsPerLevel[ia].mTotalPoints;
                        }

                        if ( loadedDic.mTallyStatsPerLevel[ia].mTotalScoredGames > searchDic.mTallyStatsPerLevel[ia].mTotalScoredGames )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mTotalScoredGames = loadedDic.mTallyStatsPerLevel[ia].mTotalScoredGames;
                        }

                        if ( loadedDic.mTallyStatsPerLevel[ia].mTotalTime > searchDic.mTallyStatsPerLevel[ia].mTotalTime )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mTotalTime = loadedDic.mTallyStatsPerLevel[ia].mTotalTime;
                        }

                        // Winning streak: merge mode -1 copies the local value for this install
                        // and takes the larger for others; 0 copies the local value; any other
                        // mode keeps the server's.
                        if (mergeMode == -1)
                        {
                            if (!isUs)
                            {
                                // NOT US, MERGE MERGE MERGE

                                if (loadedDic.mTallyStatsPerLevel[ia].mWinningStreak > searchDic.mTallyStatsPerLevel[ia].mWinningStreak)
                                {
                                    searchDic.mTallyStatsPerLevel[ia].mWinningStreak = loadedDic.mTallyStatsPerLevel[ia].mWinningStreak;
                                }
                            }
                            else
                            {
                                searchDic.mTallyStatsPerLevel[ia].mWinningStreak = loadedDic.mTallyStatsPerLevel[ia].mWinningStreak;
                            }
                        }
                        else if (mergeMode == 0)
                        {
                            searchDic.mTallyStatsPerLevel[ia].mWinningStreak = loadedDic.mTallyStatsPerLevel[ia].mWinningStreak;
                        }

                        if ( loadedDic.mTallyStatsPerLevel[ia].mWins > searchDic.mTallyStatsPerLevel[ia].mWins )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mWins = loadedDic.mTallyStatsPerLevel[ia].mWins;
                        }
                    }



                    // Vegas score: mode -1 copies the local value for this install or when
                    // syncVegas is set; mode 0 always copies it; other modes keep the server's.
                    if ( mergeMode == -1 ? (isUs || syncVegas) : mergeMode == 0 )
                    {
                        searchDic.mVegasScore = loadedDic.mVegasScore;
                    }

                    break;
                }
            }
        }

        // dictionaries are all merged for dupes;
        // now all local dictionaries that are not on the server are appended to the server list
        boolean found;

        // local to server
        for ( int i = 0; i < loadedLibrary.totalDictionaries; i++ )
        {
            // Local records the server lacks are appended, unless the server compressed that ID
            // away recently or is full.
            Dictionary loadedDic = loadedLibrary.allSavedDictionaries[i];
            found = false;

            for ( int j = 0; j < serverLibrary.totalDictionaries; j++ )
            {
                if ( loadedDic.mInstallID == serverLibrary.allSavedDictionaries[j].mInstallID )
                {
                    found = true;
                    break;
                }
            }

            if ( found == false )
            {
                // An ID in the removed ring was folded into slot 0 by compression; adding it again
                // would count its totals twice.
                if ( !serverLibrary.checkRecentlyRemoved( loadedDic.mInstallID ) )
                {
                    // record isn't found anywhere in the server, hasn't been recently removed;
                    if ( serverLibrary.totalDictionaries < serverLibrary.allSavedDictionaries.length )
                    {
                        serverLibrary.allSavedDictionaries[serverLibrary.totalDictionaries] = loadedDic;
                        serverLibrary.totalDictionaries++;
                    }
                }
            }
        }

        // create a limit to the number of dictionaries we might need
        if ( serverLibrary.totalDictionaries == serverLibrary.allSavedDictionaries.length )
        {
            // A full array is compressed at once.
            serverLibrary.compressAllDictionaries();
        }


        // Rebinds ourDictionary to this install's record in the merged library.
        serverLibrary.resetOurDictionary();

        // our dictionary is missing from the server, so add a fresh one
        if ( serverLibrary.ourDictionary == null )
        {
            // If this install has no record, a fresh one is added at the end.
            serverLibrary.allSavedDictionaries[serverLibrary.totalDictionaries] = new Dictionary(mInstallID);
            serverLibrary.ourDictionary = serverLibrary.allSavedDictionaries[serverLibrary.totalDictionaries];
            serverLibrary.totalDictionaries++;
        }

        // At 180 or more records the library is compressed before the next sync.
        if ( serverLibrary.totalDictionaries >= DICTIONARIES_CLEAR_CUTOFF )
        {
            // compress records to prepare for next sync
            serverLibrary.compressAllDictionaries();
        }





    }
	
	/**
	 * Writes the library in the version-4 layout that loadGameFromByteStream reads; a null
	 * argument writes nothing.
	 */
	public void saveGameToByteStream(ByteArrayOutputStream bArray, SavedLibrary mSaveLibrary) {
		if (bArray == null || mSaveLibrary == null)
			return;
		try {
			// save format version
			bArray.write(SAVE_VERSION_NUMBER_RECORDS);
			for (int i=0; i<STAT_COMBINATIONS; ++i) {
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mHighestScore));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFastestTime));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mFewestMoves));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_Legacy[i].mLongestStreak));
			}
			for (int i=0; i<STAT_COMBINATIONS; ++i) {
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_New[i].mHighestScore));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_New[i].mFastestTime));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_New[i].mFewestMoves));
				bArray.write(intToByteArray(mSaveLibrary.mOutrightStatsPerLevel_New[i].mLongestStreak));
			}
			bArray.write(intToByteArray(mSaveLibrary.totalDictionaries));
			// Only the first totalDictionaries slots are written, matching the count just written.
			for (int i=0; i<mSaveLibrary.totalDictionaries; ++i) {
				Dictionary d = mSaveLibrary.allSavedDictionaries[i];

				bArray.write(intToByteArray(d.mInstallID));
				bArray.write(intToByteArray(d.mNeedToResetAll));
				bArray.write(intToByteArray(d.mNeedToResetVegas));

				for (int k=0; k<STAT_COMBINATIONS; ++k) {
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
			// All 200 ring entries, matching removedList's length.
			for (int i=0; i<200; ++i) {
				bArray.write(intToByteArray(mSaveLibrary.removedList[i]));
			}			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void responseToRestoreOldStats(boolean restoreOld) {
		// Loads the external statistics file when the user chose to restore, then rewrites
		// settings and the local files without touching the cloud.
		if (restoreOld)
			restoreEverything(true, true);
		saveEverything(true, false, false, false);
	}
	
	/**
	 * Always restores statistics; the saved game only when mNoLoadSaved is false, returning
	 * whether it was restored.
	 */
	public boolean restoreEverything(boolean mNoLoadSaved, boolean mHaveRestoredStats) {
		restoreStats(mHaveRestoredStats);
		if (!mNoLoadSaved) {
			 return restoreGameplay();
		}
		else
			return true;
	}

	/**
	 * Returns true outside gameplay, since there is nothing to restore; a save the game view
	 * cannot read is deleted and false returned, so the caller deals a new game.
	 */
	public boolean restoreGameplay() {
		// 7: a game is running
		if (mAppState == SOLITAIRE_STATE_GAMEPLAY && mSolitaireView != null) {
		    try {
		        FileInputStream fis = openFileInput(SAVED_GAME_NAME);
				if (mSolitaireView.RestoreSavedGame(fis)) {
					return true;
				}
				else
					deleteFile(SAVED_GAME_NAME);
		    }
		    catch (FileNotFoundException e) {
		    	
		    }
			return false;
		}
		else
			return true;
	}

	/**
	 * With mHaveRestoredStats and readable storage, reads the external paid file or else the free
	 * one; otherwise reads the internal records file. A missing internal file is caught below and
	 * leaves the library unchanged. Returns true in every case.
	 */
	public boolean restoreStats(boolean mHaveRestoredStats) {
		try {
		    FileInputStream fis = null;
		    
		    // Asks for read permission before the external files are tried.
		    if (mHaveRestoredStats) 			
		    	checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_LOAD_STATS); 		    
		    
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
			if (mHaveRestoredStats && mExternalStorageAvailable) {
				File sdcard = Environment.getExternalStorageDirectory();
				File file = new File(sdcard,AIF_FOLDER + "//" + GAME_FILE_PAID);

				try {
					fis = new FileInputStream(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (fis == null) {
					File file_day = new File(sdcard,AIF_FOLDER + "//" + GAME_FILE_FREE);
					try {
						fis = new FileInputStream(file_day);
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}
			}
			else
	        	fis = openFileInput(SAVED_RECORDS_NAME);
	        
	        try {
	    		ByteArrayOutputStream bUnwrapperStream = new ByteArrayOutputStream();
	        	// No stream means nothing is loaded.
	        	if (fis != null) {
	            // Reads the whole file in 1 KB chunks before decoding it.
	            byte[] buf = new byte[1024]; int n;
	            while( (n = fis.read(buf)) != -1) bUnwrapperStream.write(buf, 0, n);
				byte[] bResult = bUnwrapperStream.toByteArray();
				ByteArrayInputStream bArray = new ByteArrayInputStream(bResult);
				loadGameFromByteStream(bArray, theSaveLibrary);
				// Guarantees a record for this install after loading data that lacked one.
				if (theSaveLibrary.ourDictionary == null && theSaveLibrary.totalDictionaries < theSaveLibrary.allSavedDictionaries.length) {
					theSaveLibrary.allSavedDictionaries[theSaveLibrary.totalDictionaries] = new Dictionary(mInstallID);
					theSaveLibrary.ourDictionary = theSaveLibrary.allSavedDictionaries[theSaveLibrary.totalDictionaries];
					++theSaveLibrary.totalDictionaries;
				}
				if (theSaveLibrary.getOurDictionary() == null)
					theSaveLibrary.initialise(mInstallID);
				bUnwrapperStream.close();
				fis.close();
	        	}
	            
	        }
		    catch (IOException e) {
		    	e.printStackTrace();
		    	if (theSaveLibrary.getOurDictionary() == null)
					theSaveLibrary.initialise(mInstallID);
		    }
		}
	    catch (FileNotFoundException e) {
	    	
	    }
		return true;
	}
	
	/**
	 * Saves settings, writes the statistics bytes to the internal file and, when external storage
	 * is writable, to AIF_FOLDER, optionally starts a cloud save, and finally saves the game
	 * unless mNoSaveMatch. Returns saveMatch's result, or true when the game is not saved.
	 */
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
			// Serialized once and reused for every destination.
			saveGameToByteStream(bOutputStream, theSaveLibrary);
			// The cloud save is skipped while another snapshot update is running.
			if (mSaveRecords && !mSnapshotSaveOrLoadInProgress) 
				savedGamesUpdate(makeSnapshotName(0), true, dontMerge, forceLegacy);

			// Internal always; an external second copy only with a writable mount.
			int numToWrite = 1;
			if (mExternalStorageAvailable)
				numToWrite = 2;

			for (int i=0; i<numToWrite; ++i) {
				fos = null;
				if (i == 0)
					fos = openFileOutput(SAVED_RECORDS_NAME, MODE_PRIVATE);
				else  {
					File sdcard = Environment.getExternalStorageDirectory();
					File folder = new File(sdcard, AIF_FOLDER);
					// mkdir returns false and changes nothing when the folder already exists.
					folder.mkdir();
					File ourFile = new File(folder, GAME_FILE_PAID);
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
		if (!mNoSaveMatch) 
			 return saveMatch();
		else
			return true;
	}

	public boolean saveMatch() {
		// Saves only during gameplay when the game view reports a savable moment; otherwise
		// returns true, as there is nothing to save.
		if (mAppState == SOLITAIRE_STATE_GAMEPLAY && mSolitaireView != null && mSolitaireView.IsGameSavableNow()) {
			try {
		        FileOutputStream fos = openFileOutput(SAVED_GAME_NAME, MODE_PRIVATE);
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
		// MODE_PRIVATE is 0, so this is the same preferences file onCreate opens with mode 0.
		SharedPreferences mPrefs = getSharedPreferences(SOLITAIRE_PREFS_NAME, MODE_PRIVATE);

		SharedPreferences.Editor ed = mPrefs.edit();

		ed.putBoolean("statusBar", mHideStatusBar);
		ed.putBoolean("fastAnimation", mFastAnimation);
		ed.putBoolean("sfx", mSoundManager.mSfxOn);
		ed.putBoolean("lastSoundChoice", mLastIntroSoundChoice);	
		ed.putBoolean("screenTransitions", mScreenTransitions);	

		// Only the new piece key is written; the old pieceSelection key is only read for
		// migration.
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

		// Storing null removes the key, so a cleared custom image stays cleared next start.
		if (mCustomBackgroundPath != null)
			ed.putString("customBackground", mCustomBackgroundPath.toString());
		else
			ed.putString("customBackground", null);

		if (mCustomCardBackPath != null)
			ed.putString("customCardBack", mCustomCardBackPath.toString());
		else
			ed.putString("customCardBack", null);
		
		// commit writes synchronously before returning.
		ed.commit();	
	}	
	public void saveToCloud(byte[] snapshotData) {
		if (isSignedIn()) {
			// Skipped while another snapshot update runs; the library is serialized inside
			// savedGamesUpdate.
			if (!mSnapshotSaveOrLoadInProgress)
				savedGamesUpdate(makeSnapshotName(0), true, false, false);
		}
	}

	@Override
	public void saveGameBeforeLogin() {
		// Saves the current records to the snapshot, merging with the server copy first.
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
		// No stars for demo games or layouts without the animation views.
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
			maxHeight = aF.getMeasuredHeight();
		}

		int androidVersion = HelperAPIs.getAndroidVersion();

		int[] xPoints;
		int[] yPoints;
		// Ten burst points when getAndroidVersion() is 11 or more, six otherwise.
		if (androidVersion >= 11) {
			xPoints = new int[10];
			yPoints = new int[10];
		} else {
			xPoints = new int[6];
			yPoints = new int[6];			
		}

		// Points spread over two columns and one row per pair inside a border; on a 1080 by 1920
		// portrait screen at version 11, border is 135, xMax 405, yBorder 240 and yMax 240, so the
		// point made at i = 3 falls in x 540-944, y 480-719.
		int border = mScreenSize[0] / 8;
		int yBorder = mScreenSize[1] / 8;
		
		int xMax = (mScreenSize[0] - border*2)/2;
		int yMax = (mScreenSize[1] - yBorder*2)/6;
		if (androidVersion < 11) {
			// Older versions pack the rows into bands a twentieth of the inner height tall.
			yMax = (mScreenSize[1] - yBorder*2)/20;
		}

		// Landscape uses a quarter-width border instead.
		if (mInLandscape) {
			border = mScreenSize[0] / 4;
			xMax = (mScreenSize[0] - border*2)/2;
		}

		for (int i=0; i<xPoints.length; ++i) {
			if (androidVersion >= 11) {
				// Filled from the end of the arrays on newer versions.
				xPoints[xPoints.length - i - 1] = mRandy.nextInt(xMax) + border + (i%2)*xMax;
				yPoints[xPoints.length - i - 1] = mRandy.nextInt(yMax) + yBorder + (i/2)*yMax;
			} else {
				xPoints[i] = mRandy.nextInt(xMax) + border + (i%2)*xMax;
				yPoints[i] = mRandy.nextInt(yMax) + yBorder + (i/2)*yMax;
			}
		}
		StarLayout anim = (StarLayout)findViewById(R.id.animation_star);

		anim.startStarAnimation(xPoints, yPoints, mScreenSize[0]/2, mScreenSize[1]);
		
		// firework sound
		mSoundManager.playSound(SFX_REWARD);
	}

	protected void startSnowAnimation()
	{
		// Snow only in festive gameplay.
		if (!mFestiveMode || mAppState != SOLITAIRE_STATE_GAMEPLAY)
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

		// 120 flakes at random screen positions.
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

	/**
	 * Removing before posting keeps a single pending tick; nothing starts without a ScrollView.
	 */
	public void startScrollingTimer() {
		ScrollView aV = (ScrollView) findViewById(R.id.ScrollView);
		if (aV == null)
			return;
		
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
		
		// The current choices and custom image paths are kept in the base-class revert fields for
		// switchOffFestiveMode.
		mRevertTo1 = mPieceSelection;
		mRevertTo2 = mBackSelection;
		mRevertTo3 = mBackgroundSelection;
		mRevert_CustomBackgroundPath = mCustomBackgroundPath;
		mRevert_Path2 = mCustomCardBackPath;

		mCustomCardBackPath = null;
		// The custom bitmaps are recycled and dropped so the festive theme replaces them and their
		// memory is freed.
		// The settings screen's previews of them go first.
		((ImageView)findViewById(R.id.Backs_custom)).setImageBitmap(null);
		((ImageView)findViewById(R.id.Background_custom)).setImageBitmap(null);
		if (mCustomCardBack != null)
			mCustomCardBack.recycle();
		mCustomCardBack = null;
		mCustomBackgroundPath = null;
		if (mCustomBackground != null)
			mCustomBackground.recycle();
		mCustomBackground = null;
		
		// Festive theme: piece 5, back 3 and the festive background cycle.
		mPieceSelection = 5;
		mBackSelection = 3;
		mBackgroundSelection = RANDOM_XMAS_BACKGROUNDS_OPTION_PAID;

		updateSettingsScreenAfterThemeChange();	
	}

	@Override
	public void switchOffFestiveMode() {
		
		// Restores the kept choices and reloads the custom images from their stored paths.
		mPieceSelection = mRevertTo1;
		mBackSelection = mRevertTo2;
		mBackgroundSelection = mRevertTo3;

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


    public boolean testLeaveGame(int whichButton)
    {
        // app state 7: a game is in play
        if (mAppState == SOLITAIRE_STATE_GAMEPLAY)
        {
            // No leaving once the match is over or during an uninterruptible move; otherwise drags
            // and animations are cleared first.
            if (mSolitaireView.isMatchOver())
                return false;

            if (!mSolitaireView.IsGameInterruptibleNow())
                return false;

            mSolitaireView.clearAllDraggingAndAnimation();
        }

        return true;
    }



    public void updateNewGameDialog(Dialog dlg)
    {
        // Redraws the dialog's buttons from the pending selections, showing the chosen option
        // bright and the others faded.
        if (!mDrawSelection)
        {
            // draw1 option
            ((ImageButton) dlg.findViewById(R.id.Draw1)).setImageResource(R.drawable.button_draw1);
            ((ImageButton) dlg.findViewById(R.id.Draw2)).setImageResource(R.drawable.button_draw3_faded);
        }
        else
        {
            // draw3 option
            ((ImageButton) dlg.findViewById(R.id.Draw1)).setImageResource(R.drawable.button_draw1_faded);
            ((ImageButton) dlg.findViewById(R.id.Draw2)).setImageResource(R.drawable.button_draw3);
        }

        ((ImageButton) dlg.findViewById(R.id.Difficulty2)).setEnabled(true);
        ((ImageButton) dlg.findViewById(R.id.Difficulty3)).setEnabled(true);
        ((ImageButton) dlg.findViewById(R.id.Difficulty4)).setEnabled(true);

        ((ImageButton) dlg.findViewById(R.id.Difficulty2)).setAlpha(255);
        ((ImageButton) dlg.findViewById(R.id.Difficulty3)).setAlpha(255);
        ((ImageButton) dlg.findViewById(R.id.Difficulty4)).setAlpha(255);

        ((TextView) dlg.findViewById(R.id.Text4)).setText(R.string.guaranteed);



        // The deal images follow mDealSelection here; when Vegas is chosen, the block below shows
        // random instead without changing mDealSelection, and newDeal forces a random deal anyway.
        if (mDealSelection == 0)
        {
            // random option
            ((ImageButton) dlg.findViewById(R.id.Difficulty1)).setImageResource(R.drawable.button_deal_random);
            ((ImageButton) dlg.findViewById(R.id.Difficulty2)).setImageResource(R.drawable.button_deal_easy_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty3)).setImageResource(R.drawable.button_deal_medium_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty4)).setImageResource(R.drawable.button_deal_hard_faded);
        }
        else if (mDealSelection == 1)
        {
            // easy option
            ((ImageButton) dlg.findViewById(R.id.Difficulty1)).setImageResource(R.drawable.button_deal_random_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty2)).setImageResource(R.drawable.button_deal_easy);
            ((ImageButton) dlg.findViewById(R.id.Difficulty3)).setImageResource(R.drawable.button_deal_medium_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty4)).setImageResource(R.drawable.button_deal_hard_faded);
        }
        else if (mDealSelection == 2)
        {
            // medium option
            ((ImageButton) dlg.findViewById(R.id.Difficulty1)).setImageResource(R.drawable.button_deal_random_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty2)).setImageResource(R.drawable.button_deal_easy_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty3)).setImageResource(R.drawable.button_deal_medium);
            ((ImageButton) dlg.findViewById(R.id.Difficulty4)).setImageResource(R.drawable.button_deal_hard_faded);
        }
        else if (mDealSelection == 3)
        {
            // hard option
            ((ImageButton) dlg.findViewById(R.id.Difficulty1)).setImageResource(R.drawable.button_deal_random_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty2)).setImageResource(R.drawable.button_deal_easy_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty3)).setImageResource(R.drawable.button_deal_medium_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty4)).setImageResource(R.drawable.button_deal_hard);
        }


        // Score options

        if (mScoreSelection == 0)
        {
            // no score option
            ((ImageButton) dlg.findViewById(R.id.Score1)).setImageResource(R.drawable.button_score_standard_faded);
            ((ImageButton) dlg.findViewById(R.id.Score2)).setImageResource(R.drawable.button_score_none);

            ((ImageButton) dlg.findViewById(R.id.Score3)).setImageResource(R.drawable.button_score_vegas_faded);
        }
        else
        if (mScoreSelection == 1)
        {
            // standard option
            ((ImageButton) dlg.findViewById(R.id.Score1)).setImageResource(R.drawable.button_score_standard);
            ((ImageButton) dlg.findViewById(R.id.Score2)).setImageResource(R.drawable.button_score_none_faded);

            ((ImageButton) dlg.findViewById(R.id.Score3)).setImageResource(R.drawable.button_score_vegas_faded);
        }
        // A separate if after the chain above; only value 2 matches here.
        if (mScoreSelection == 2)
        {
            // vegas option
            ((ImageButton) dlg.findViewById(R.id.Score1)).setImageResource(R.drawable.button_score_standard_faded);
            ((ImageButton) dlg.findViewById(R.id.Score2)).setImageResource(R.drawable.button_score_none_faded);

            ((ImageButton) dlg.findViewById(R.id.Score3)).setImageResource(R.drawable.button_score_vegas);
        }

        // vegas scoring only allows random deals:
        if (mScoreSelection == 2)
        {
            ((LinearLayout)dlg.findViewById(R.id.VegasOptions)).setVisibility(View.VISIBLE);

            ((ImageButton) dlg.findViewById(R.id.Difficulty1)).setImageResource(R.drawable.button_deal_random);
            ((ImageButton) dlg.findViewById(R.id.Difficulty2)).setImageResource(R.drawable.button_deal_easy_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty3)).setImageResource(R.drawable.button_deal_medium_faded);
            ((ImageButton) dlg.findViewById(R.id.Difficulty4)).setImageResource(R.drawable.button_deal_hard_faded);

            ((ImageButton) dlg.findViewById(R.id.Difficulty2)).setEnabled(false);
            ((ImageButton) dlg.findViewById(R.id.Difficulty3)).setEnabled(false);
            ((ImageButton) dlg.findViewById(R.id.Difficulty4)).setEnabled(false);

            ((ImageButton) dlg.findViewById(R.id.Difficulty2)).setAlpha(90);
            ((ImageButton) dlg.findViewById(R.id.Difficulty3)).setAlpha(90);
            ((ImageButton) dlg.findViewById(R.id.Difficulty4)).setAlpha(90);

            ((TextView) dlg.findViewById(R.id.Text4)).setText(R.string.randomonly);
        }
        else
        {
            ((LinearLayout)dlg.findViewById(R.id.VegasOptions)).setVisibility(View.GONE);
        }
    }



    /**
     * Only redraws when the settings screen is showing.
     */
    void updateSettingsScreenAfterThemeChange()
    {
        // app state 4: the settings screen is showing
        if (mAppState == SOLITAIRE_STATE_SETTINGS)
        {
            ((ImageButton) findViewById(R.id.Pieces)).setImageResource(pieceButtons[mPieceSelection]);
            ((ImageButton) findViewById(R.id.Backs)).setImageResource(backButtons[mBackSelection]);
            ((ImageButton) findViewById(R.id.Background)).setImageResource(backgroundButtons_paid[mBackgroundSelection]);

            if (findViewById(R.id.Background_custom) != null)
            {
                if (mCustomBackground != null)
                {
                    ((ImageView) findViewById(R.id.Background_custom)).setImageBitmap(mCustomBackground);
                    ((ImageButton) findViewById(R.id.Background)).setImageResource(R.drawable.src_custom_cover);
                }
            }

            if (findViewById(R.id.Backs_custom) != null)
            {
                if (mCustomCardBack != null)
                {
                    ((ImageView) findViewById(R.id.Backs_custom)).setImageBitmap(mCustomCardBack);
                    ((ImageButton) findViewById(R.id.Backs)).setImageResource(R.drawable.src_custom_cover);
                }
            }

            ((CheckBox)findViewById(R.id.Settings_CheckBox10)).setChecked(mFestiveMode);

            // Also applies the background to the settings screen.
            setBackground();
        }
    }


    /**
     * Fills the four columns for the chosen draw option; levels 4-7 hold the draw-three figures.
     */
    public void updateStatsText()
    {
        for (int i = 0; i < 4; i ++)
        {

            int screenNumber = i;

            // draw-3 stats are stored after the four draw-1 levels
            int cardsPerDraw = 0;
            if (mDraw3Cards_options)
                cardsPerDraw = 4;

            screenNumber += cardsPerDraw;


            String s;

            ((TextView)findViewById(statsText[i][0])).setText( String.valueOf( theSaveLibrary.getAttempts(screenNumber)));
            ((TextView)findViewById(statsText[i][1])).setText( String.valueOf( theSaveLibrary.getWins(screenNumber)));

            // Columns with no wins show dashes. Percentages use integer division: 7 wins in 9
            // attempts shows 77.
            if (theSaveLibrary.getWins(screenNumber) > 0)
            {
                if (theSaveLibrary.getAttempts(screenNumber) > 0)
                {
                    ((TextView) findViewById(statsText[i][2])).setText(String.valueOf(theSaveLibrary.getWins(screenNumber) * 100 / theSaveLibrary.getAttempts(screenNumber)));
                }
                else
                    ((TextView)findViewById(statsText[i][2])).setText("-");

                ((TextView)findViewById(statsText[i][3])).setText( String.valueOf( theSaveLibrary.getWinningStreak(screenNumber)));
                ((TextView)findViewById(statsText[i][4])).setText( String.valueOf( theSaveLibrary.mOutrightStatsPerLevel_Legacy[screenNumber].mLongestStreak));
                ((TextView)findViewById(statsText[i][7])).setText( String.valueOf( theSaveLibrary.mOutrightStatsPerLevel_Legacy[screenNumber].mFewestMoves));
                ((TextView)findViewById(statsText[i][8])).setText( String.valueOf( theSaveLibrary.getTotalMoves(screenNumber) / theSaveLibrary.getWins(screenNumber)));

                if (theSaveLibrary.getTotalScoredGames(screenNumber) > 0)
                {
                    ((TextView) findViewById(statsText[i][9])).setText(String.valueOf(theSaveLibrary.mOutrightStatsPerLevel_Legacy[screenNumber].mHighestScore));
                    ((TextView) findViewById(statsText[i][10])).setText(String.valueOf(theSaveLibrary.getTotalPoints(screenNumber) / theSaveLibrary.getTotalScoredGames(screenNumber)));
                }
                else
                {
                    // no data
                    ((TextView) findViewById(statsText[i][9])).setText("-");
                    ((TextView) findViewById(statsText[i][10])).setText("-");
                }


                // Shown as minutes:seconds with minutes taken modulo 60: 754 s shows 12:34 and
                // 3700 s shows 1:40.
                int tTime =  theSaveLibrary.mOutrightStatsPerLevel_Legacy[screenNumber].mFastestTime;

                int tMinutes = tTime / 60;
                int tRemains = tTime % 60;
                tMinutes = tMinutes % 60;

                s = String.valueOf(tRemains > 9 ? ":" : ":0") + tRemains;

                ((TextView) findViewById(statsText[i][5])).setText(tMinutes + s);


                // Average time per win.
                tTime = theSaveLibrary.getTotalTime(screenNumber) / theSaveLibrary.getWins(screenNumber) ;

                tMinutes = tTime / 60;
                tRemains = tTime % 60;
                tMinutes = tMinutes % 60;

                s = String.valueOf(tRemains > 9 ? ":" : ":0") + tRemains;

                ((TextView)findViewById(statsText[i][6])).setText(tMinutes + s);
            }
            else
            {
                ((TextView)findViewById(statsText[i][2])).setText("-");
                ((TextView)findViewById(statsText[i][3])).setText("-");
                ((TextView)findViewById(statsText[i][4])).setText("-");
                ((TextView)findViewById(statsText[i][5])).setText("-");
                ((TextView)findViewById(statsText[i][6])).setText("-");
                ((TextView)findViewById(statsText[i][7])).setText("-");
                ((TextView)findViewById(statsText[i][8])).setText("-");
                ((TextView)findViewById(statsText[i][9])).setText("-");
                ((TextView)findViewById(statsText[i][10])).setText("-");
            }
        }
    }



    @Override
    protected boolean usingNewPermissionSystemForExternalStorage()
    {
        return true;
    }




    protected void viewSolution()
    {
        // Marks the solution viewed before saving, so the saved game keeps the mark, then rewinds
        // and starts auto-play.
        mSolitaireView.m_solutionViewed = 1;

        saveMatch();

        saveSettings();

        mSolitaireView.rewindToStartForSolution();

        mSolitaireView.m_solutionAuto = true;
        mSolitaireView.playSolutionMove(false);

        ((ImageButton)findViewById(R.id.ButtonNav3)).setImageResource(R.drawable.src_nav4_2);

        trackerSend("Game Event", "Solution Viewed", " ", 0);
    }


	/**
	 * Wraps a SoundPool of effects on the music stream, played at the stream's current volume
	 * whenever mSfxOn is set.
	 */
	public class SoundManager
	{
		public boolean mSfxOn;
		
		private Context						mContext;
		private SoundPool  					mSoundPool;
		private int[]						mLoadedSFXIDs;
		private AudioManager				mAudioManager;
	
	   	public void initSounds(Context theContext, int howManySounds)
	   	{
	   		mContext = theContext;
	   		// Up to four effects play at once on the music stream.
	   		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC , 0);
	   		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	   		
	   		mLoadedSFXIDs = new int[howManySounds];
	   	} // initSounds 
	   
	   	
	   	public void addSound(int SFXIndex, int SFXID)
	   	{
	   		// Slot SFXIndex keeps the pool ID returned for the resource.
	   		mLoadedSFXIDs[SFXIndex] = mSoundPool.load(mContext, SFXID, 1);
	   	} // addSound 
	   
	   	
	   	public void playSound(int sound)
	   	{
	   	   	if(mSfxOn)
	   	   	{
	   	   		float streamVolumeCurrent = mAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
	   	   		float streamVolumeMax     = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);  
		   		// Volume is the music stream's fraction of its maximum: 7 of 15 gives about 0.47.
		   		float volume = streamVolumeCurrent/streamVolumeMax;  			
	   	   		mSoundPool.play(mLoadedSFXIDs[sound], volume, volume, 1, 0, 1f);
	   	   	}	
	   	} // playSound


	   	public void playLoopedSound(int sound)
	   	{
	   	   	if(mSfxOn)
	   	   	{
	   	   		float streamVolumeCurrent = mAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
	   	   		float streamVolumeMax     = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);  
		   		float volume = streamVolumeCurrent/streamVolumeMax;  			
	   	   		// Loop count -1 repeats until stopped.
	   	   		mSoundPool.play(mLoadedSFXIDs[sound], volume, volume, 1, -1, 1f);
	   	   	}	
	   	} // playLoopedSound
	   	

		public void increaseVolume()
	   	{
	   		// Raises the music stream by one step and shows the system volume control.
	   		if(mAudioManager != null)
	   			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	   	}
	   	

		public void decreaseVolume()
	   	{
	   		if(mAudioManager != null)
	   			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	   	}
	} // class SoundManager


	// Running totals for one level; each dictionary holds 8 of these (levels 0-7).
	public class TallyStatsForLevel
	{
		public int		mWins;
		public int		mAttempts;
		public int		mTotalPoints;
		public int		mTotalScoredGames;
		public int		mTotalTime;
		public int		mTotalMoves;
		public int		mWinningStreak;
		
		TallyStatsForLevel()
		{
			mWins = 0;
			mAttempts = 0;
			mTotalPoints = 0;
			mTotalScoredGames = 0;
			mTotalTime = 0;
			mTotalMoves = 0;
			mWinningStreak = 0;
		} // TallyStatsForLevel
	} // class TallyStatsForLevel

	
	// Best results for one level; fewest moves and fastest time start high
	// so that any real result beats them.
	public class OutrightStatsForLevel
	{
		public int		mHighestScore;
		public int		mFewestMoves;
		public int		mFastestTime;
		public int		mLongestStreak;
		
		OutrightStatsForLevel()
		{
			mHighestScore = 0;
			// Fewest moves and fastest time start at 999999 so any real result is lower.
			mFewestMoves = 999999;
			mFastestTime = 999999;
			mLongestStreak = 0;
		} // OutrightStatsForLevel
		
	} // class OutrightStatsForLevel


	/**
	 * Statistics of one install, keyed by mInstallID. The reset flags are set on other installs'
	 * records when one install resets, and cleared when that install next merges.
	 */
	public class Dictionary
	{
		public int						mVegasScore;
		public TallyStatsForLevel[] 	mTallyStatsPerLevel; // id = deal mode (+4 if 3 cards)
		/**
		 * Set to 1 by ResetStats on every other install's record.
		 */
		public int						mNeedToResetAll;
		/**
		 * Set to 1 by resetVegasScore on every other install's record.
		 */
		public int						mNeedToResetVegas;
		public int						mInstallID;
		
		Dictionary(int installID)
		{
			mTallyStatsPerLevel = new TallyStatsForLevel[STAT_COMBINATIONS];
			mVegasScore = 0;
			mNeedToResetAll = 0;
			mNeedToResetVegas = 0;
			mInstallID = installID;
			
			for(int i = 0; i < STAT_COMBINATIONS; i++)
				mTallyStatsPerLevel[i] = new TallyStatsForLevel();
		} // Dictionary
	} // class Dictionary


	// Holds one dictionary of statistics per install; the getters add them up across all dictionaries.
	public class SavedLibrary
	{
		/**
		 * Two best-result tables per level: legacy and new are updated together after a win but go
		 * to separate leaderboards with different limits.
		 */
		private OutrightStatsForLevel[] mOutrightStatsPerLevel_Legacy;
		private OutrightStatsForLevel[] mOutrightStatsPerLevel_New;
		/**
		 * Slots 0 to totalDictionaries - 1 are filled; setTotalDictionaries counts up to the first
		 * empty slot.
		 */
		private Dictionary[]			allSavedDictionaries;
		
		// Ring buffer of install IDs that were removed recently.
		private int[] 					removedList; 
		/**
		 * Next ring position; wraps from 199 to 0.
		 */
		private int						nextRemoved;
		/**
		 * Cached record for this install; resetOurDictionary rebinds it by ID.
		 */
		private Dictionary				ourDictionary;
		private int						totalDictionaries;
		
		
		SavedLibrary()
		{
			mOutrightStatsPerLevel_Legacy = new OutrightStatsForLevel[STAT_COMBINATIONS];
			mOutrightStatsPerLevel_New = new OutrightStatsForLevel[STAT_COMBINATIONS];
			totalDictionaries = 0;
			allSavedDictionaries = new Dictionary[MAX_DICTIONARIES];
			nextRemoved  = 0;
			removedList = new int[200];
			ourDictionary = null;
			
			for(int i = 0; i < STAT_COMBINATIONS; i++)
			{
				mOutrightStatsPerLevel_Legacy[i] = new OutrightStatsForLevel();
				mOutrightStatsPerLevel_New[i] = new OutrightStatsForLevel();
			}
			
			nextRemoved = 0;
			for(int i = 0; i < removedList.length; i++)
				removedList[i] = 0;
		} // SavedLibrary


		/**
		 * Each add goes to this install's record, created if needed.
		 */
		public void addAttempts(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mAttempts += howMany;
		}

		/**
		 * Overwrites the oldest entry once the ring has wrapped.
		 */
		void addRemovedID(int id)
		{
			removedList[nextRemoved] = id;
			nextRemoved++;
			if(nextRemoved >= removedList.length)
				nextRemoved = 0;
		}
		
		public void addTotalMoves(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mTotalMoves += howMany;
		}
		
		public void addTotalPoints(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mTotalPoints += howMany;
		}
		
		public void addTotalScoredGames(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mTotalScoredGames += howMany;
		}
		
		public void addTotalTime(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mTotalTime += howMany;
		}
		
		public void addWinningStreak(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mWinningStreak += howMany;
		}
		
		public void addWins(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mWins += howMany;
		}
		
		/**
		 * Linear scan of all 200 ring entries.
		 */
		boolean checkRecentlyRemoved(int id)
		{
			for(int i = 0; i < removedList.length; i++)
				if(id == removedList[i])
						return(true);
			
			return(false);
		} // checkRecentlyRemoved 
		
		
		
		public void clearWinningStreak(int level)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mWinningStreak = 0;
		}
		
		/**
		 * Folds records 1-99 into record 0 (Vegas and tallies, not streaks), notes their IDs in
		 * the removed ring, and moves records 100-198 down into slots 1-99 and record 199 into
		 * slot 100. From a full array 101 records remain; from 180 records 81 remain. If this
		 * install's record was folded, it is no longer found and a fresh one is added later.
		 */
		public void compressAllDictionaries()
		{
			int i = 1;
			allSavedDictionaries[0].mNeedToResetAll = 0;
			allSavedDictionaries[0].mNeedToResetVegas = 0;

			for(i = 1; i < 100; i++)
			{
				if(allSavedDictionaries[i] != null)
				{
					allSavedDictionaries[0].mVegasScore += allSavedDictionaries[i].mVegasScore;
					for(int j = 0; j < STAT_COMBINATIONS; j++)
					{
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mAttempts += allSavedDictionaries[i].mTallyStatsPerLevel[j].mAttempts;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mTotalMoves += allSavedDictionaries[i].mTallyStatsPerLevel[j].mTotalMoves;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mTotalPoints += allSavedDictionaries[i].mTallyStatsPerLevel[j].mTotalPoints;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mTotalScoredGames += allSavedDictionaries[i].mTallyStatsPerLevel[j].mTotalScoredGames;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mTotalTime += allSavedDictionaries[i].mTallyStatsPerLevel[j].mTotalTime;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mWins += allSavedDictionaries[i].mTallyStatsPerLevel[j].mWins;
					} // for(j) 
				} // if{} 
				
				addRemovedID(allSavedDictionaries[i].mInstallID);
				allSavedDictionaries[i] = null;
				allSavedDictionaries[i] = allSavedDictionaries[i+100-1];
				allSavedDictionaries[i+100-1] = null;				
			} // for(i) 
			
			// force this one out at the end...
			allSavedDictionaries[i] = allSavedDictionaries[i+100-1];
			allSavedDictionaries[i+100-1] = null;				

			setTotalDictionaries();
			resetOurDictionary();
		} // compressAllDictionaries 

		
		/**
		 * Totals over every install's record.
		 */
		public int getAttempts(int level)
		{
			int tempAttempts = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempAttempts += allSavedDictionaries[i].mTallyStatsPerLevel[level].mAttempts;
			return(tempAttempts);
		} // getAttempts 
		

		/**
		 * Linear search by install ID; null when absent.
		 */
		public Dictionary getDictionary(int installID)
		{
			for(int j = 0; j < totalDictionaries; j++)
				if(allSavedDictionaries[j].mInstallID == installID)
					return(allSavedDictionaries[j]);
			
			return(null);
		}
		
		
		/**
		 * Looks up this install's dictionary by mInstallID. If none exists, a fresh one is added at
		 * the end; only a full array has initialise overwrite slot 0.
		 */
		public Dictionary getOurDictionary()
		{
			if(ourDictionary!= null)  
				return(ourDictionary);
			
			resetOurDictionary();
			
			if(ourDictionary != null)
				return(ourDictionary);
			
			// If this install is missing, a fresh record is appended while there is room.
			if(totalDictionaries < allSavedDictionaries.length)
			{
				allSavedDictionaries[totalDictionaries] = new Dictionary(mInstallID);
				ourDictionary = allSavedDictionaries[totalDictionaries++];
			}
			else
				initialise(mInstallID);
			
			return(ourDictionary);
		}
		
		
		public int getTotalMoves(int level)
		{
			int tempTotalMoves = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalMoves += allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalMoves;
			return(tempTotalMoves);
		} // getTotalMoves
		

		public int getTotalPoints(int level)
		{
			int tempTotalPoints = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalPoints += allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalPoints;
			return(tempTotalPoints);
		}

		
		public int getTotalScoredGames(int level)
		{
			int tempTotalScoredGames = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalScoredGames += allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalScoredGames;
			return(tempTotalScoredGames);
		}

		
		public int getTotalTime(int level)
		{
			int tempTotalTime = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalTime += allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalTime;
			return(tempTotalTime);
		}
		
		
		public int getVegasScore()
		{
			int tempVegasScore = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempVegasScore += allSavedDictionaries[i].mVegasScore;
			return(tempVegasScore);
		}
		
		
		/**
		 * Unlike the other getters, the streak comes from this install's record only.
		 */
		public int getWinningStreak(int level)
		{
			return(getOurDictionary().mTallyStatsPerLevel[level].mWinningStreak);
		}
		
		public int getWins(int level)
		{
			int tempTotalWins = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalWins += allSavedDictionaries[i].mTallyStatsPerLevel[level].mWins;
			return(tempTotalWins);
		}
		/**
		 * Replaces slot 0 with a fresh record for this install; setTotalDictionaries then counts
		 * every filled slot from 0, so later records stay.
		 */
		public void initialise(int ourInstallID)
		{
			allSavedDictionaries[0] = new Dictionary(ourInstallID);
			ourDictionary = allSavedDictionaries[0];
			setTotalDictionaries();
		} // initialise 
		
		public void outputResetVegasData()
		{
			for(int i = 0; i < totalDictionaries; i++)
			{
				Log.w("CLOUD", "Reset Vegas " + String.valueOf(i) + ": " + String.valueOf (allSavedDictionaries[i].mNeedToResetVegas));
				Log.w("CLOUD", "Vegas Value " + String.valueOf(i) + ": " + String.valueOf (allSavedDictionaries[i].mVegasScore));
			}
		} // outputResetVegasData 


		/**
		 * Searches for the outer activity's mInstallID; leaves ourDictionary null when absent.
		 */
		public void resetOurDictionary()
		{
			ourDictionary = null;
			for(int i = 0; i < totalDictionaries; i++)
				if(allSavedDictionaries[i].mInstallID == mInstallID)
				{
					ourDictionary = allSavedDictionaries[i];
					return;
				}
		} // resetOurDictionary 
		
		
		/**
		 * Zeroes every record's balance and flags the others so those installs also zero theirs
		 * when they next merge.
		 */
		public void resetVegasScore()
		{
			for(int i = 0; i < totalDictionaries; i++)
			{
				allSavedDictionaries[i].mVegasScore = 0;
				
				if(ourDictionary != allSavedDictionaries[i])
					allSavedDictionaries[i].mNeedToResetVegas = 1;
			}
		} // resetVegasScore 

		
		/**
		 * Counts filled slots up to the first null.
		 */
		public void setTotalDictionaries()
		{
			totalDictionaries = 0;
			for(int i = 0; i < allSavedDictionaries.length; i++)
				if(allSavedDictionaries[i]==null)
					return;
				else
					totalDictionaries++;
		}
		
		
		/**
		 * Replaces every record's tallies, flags other installs for a full reset, and starts both
		 * best-result tables afresh; Vegas balances are untouched.
		 */
		void ResetStats()
		{
				
			for(int i = 0; i < totalDictionaries; i++)
			{
				allSavedDictionaries[i].mTallyStatsPerLevel = new TallyStatsForLevel[STAT_COMBINATIONS];
		
				// Initialise each level to a nice shiny object;
				for(int j = 0; j < STAT_COMBINATIONS; j++)
					allSavedDictionaries[i].mTallyStatsPerLevel[j] = new TallyStatsForLevel();
				
				if(ourDictionary != allSavedDictionaries[i])
					allSavedDictionaries[i].mNeedToResetAll = 1;
			}
			
			mOutrightStatsPerLevel_Legacy = new OutrightStatsForLevel[STAT_COMBINATIONS];
			mOutrightStatsPerLevel_New = new OutrightStatsForLevel[STAT_COMBINATIONS];
			for(int i = 0; i < STAT_COMBINATIONS; i++)
			{
				mOutrightStatsPerLevel_Legacy[i] = new OutrightStatsForLevel();
				mOutrightStatsPerLevel_New[i] = new OutrightStatsForLevel();
			}
		} // ResetStats 
		
		
		/**
		 * Adds a game's Vegas change to this install's balance.
		 */
		public void updateVegasScore(int value)
		{
			getOurDictionary().mVegasScore += value;
		}
	} // class SavedLibrary
} // class SolitaireActivity
