package uk.co.zalnovik.solitaire;

import android.net.Uri;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;

public class SolitaireActivity extends AIFBase_Paid {

    private static final String AIF_FOLDER = "AI Factory Stats";
	private static final boolean VERSION_FOR_AMAZON = false;		
	private static final boolean VERSION_PAID = true;
	private static final boolean PRIVACY_POLICY = true;	
	private static final String GAME_FILE_PAID = "Solitaire.stats";
	private static final String GAME_FILE_FREE = "SolitaireFree.stats";	
	private static final int CURRENT_VERSION_DIALOG_ID = 4;	
	private static final String TEMP_PHOTO_FILE_CARD = "temporary_card.jpg";
	private static final String TEMP_PHOTO_FILE_BACKGROUND = "temporary_background.jpg";	
	private static final int APP_STATE_KEY  = 0;
	public static final boolean SHOW_SNAPSHOT_DEBUG = false;
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	// MoPub ad unit ids
	private static final String MOPUB_ID = "YOUR_MOPUB_ID";
	private static final String MOPUB_ID_LARGE = "YOUR_MOPUB_ID_LARGE";
	
	/**
	 * Version byte for the saved records file; raising it changes what a load of an older file
	 * sees.
	 */
	public static final byte SAVE_VERSION_NUMBER_RECORDS = 4;

	//dialog ids
	private static final int SOLITAIRE_DIALOG_GAME_OVER = 0;
	private static final int SOLITAIRE_DIALOG_RECOMMEND_WARNING = 1;
	
	/**
	 * Ids 2, 6 and 7 are not defined here; new ids must not collide with any dialog id used
	 * elsewhere in this activity.
	 */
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
	 * Request codes for picking a background or card back image; kept far from the dialog ids so
	 * results can be told apart.
	 */
	private static final int SELECT_BACKGROUND = 6000;
	private static final int SELECT_CARDBACK = 6001;
	
	// Handler message ids
	public static final int MESSAGE_SHOW_NEW_UI_POPUP = 990;	
	
	public static final int MESSAGE_SHOW_NEW_GAME_ON_STARTUP = 991;
	
	public static final int MESSAGE_SHOW_DECK_DIALOG = 992;	
	
	public static final int MESSAGE_SHOW_NEW_FEATURE_INTRO = 993;	
	
	public static final int MESSAGE_DELAY_GAMEOVER_DIALOG = 994;	
			
	public static final int MESSAGE_SCROLL_DIALOG = 997;	
	
	public static final int MESSAGE_POPUP_STARTUP = 900;
	
	private int mRatingMessageCounter;
		
	//Sound related constants
	private static final int SFX_SELECT = 0;
	private static final int SFX_PIECEDROP = 1;
	private static final int SFX_PIECEDROP2 = 2;
	private static final int SFX_PIECEDROP3 = 3;
	private static final int SFX_PIECESLIDE = 4;
	private static final int SFX_REWARD = 5;
	
	/**
	 * Number of deal/draw combinations tracked for stats and leaderboards; the leaderboard and
	 * level arrays each hold this many entries.
	 */
	private static final int STAT_COMBINATIONS = 8;
	
	//Solitaire application states
	private static final int SOLITAIRE_STATE_SPLASH = 0;
	private static final int SOLITAIRE_STATE_CROSSPROM = 1;
	
	/**
	 * States 2, 3, 6 and 8 are not defined here; reuse only a value not taken elsewhere.
	 */
	private static final int SOLITAIRE_STATE_SETTINGS = 4;
	private static final int SOLITAIRE_STATE_HELP = 5;
	private static final int SOLITAIRE_STATE_GAMEPLAY = 7;
	private static final int SOLITAIRE_STATE_STATS = 9;
	
	//Constants for deal and score modes:
	private static final int MAX_DEALS = 1000;
	
	//Constants for save dictionaries:
	private static final int MAX_DICTIONARIES = 200; //max dictionaries allowed
	/**
	 * Clearing keeps 180 dictionaries: 200 - 20 = 180, so each clear frees room for 20 more saves
	 * before the 200 cap is reached again.
	 */
	private static final int DICTIONARIES_CLEAR_CUTOFF = MAX_DICTIONARIES-20; //how many left after clear
		
	//Saved game constants
	private static final String SOLITAIRE_PREFS_NAME = "solitaire-prefs";
	private static final String SAVED_GAME_NAME = "solitaire-savegame.save";
	private static final String SAVED_RECORDS_NAME = "solitaire-saverecords.save";

	/**
	 * The 1-card draw bound is higher than the 3-card one: 18000 against 14000.
	 */
	private static final int BEST_POSSIBLE_1_CARD = 18000;
	private static final int BEST_POSSIBLE_3_CARD = 14000;
	
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };	
	
	/**
	 * Upper bound on entries kept in the stack.
	 */
	private static final int MAX_STACK_ENTRIES = 20; //max entries in stack
	/**
	 * Index 0 in the background picker is treated as the random option rather than a fixed image.
	 */
	private static final int RANDOM_BACKGROUNDS_OPTION = 0;
	private static final int RANDOM_XMAS_BACKGROUNDS_OPTION_PAID = 14;
	private static final int RANDOM_XMAS_BACKGROUNDS_OPTION_FREE = 11;
	
	/**
	 * Upper limit on repeated attempts when resolving a snapshot.
	 */
	private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 5;	
	
	//various text views button text and background images
	private static final int[] dealButtonText = {R.string.deal1,
		R.string.deal2,
		R.string.deal3,
		R.string.deal4};
	/**
	 * Two entries, one per draw mode, against four deal texts and three score texts.
	 */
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
	
	public final int[] google_LeaderboardTopScore_IDs_Legacy = {
						R.string.leaderboard_topscore_random_1_leg,
		R.string.leaderboard_topscore_easy_1_leg,
		R.string.leaderboard_topscore_medium_1_leg,
		R.string.leaderboard_topscore_hard_1_leg,				
		R.string.leaderboard_topscore_random_3_leg,
		R.string.leaderboard_topscore_easy_3_leg,
		R.string.leaderboard_topscore_medium_3_leg,
		R.string.leaderboard_topscore_hard_3_leg};
	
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
	/**
	 * Counts that trigger the rating prompt, in ascending order; mRatingMessageCounter is compared
	 * against these.
	 */
	private static final int[] ratingMessageThresholds = {2,6,15,30};
	
	//various view button text and background images
	private static final int[] pieceButtons = {
		R.drawable.src_piece1, 
		R.drawable.src_piece5, 
		R.drawable.src_piece4, 
		R.drawable.src_piece2, 
		R.drawable.src_piece3, 
		R.drawable.src_piece6};
	
	private static final int[] backButtons = {
		R.drawable.src_back1,
		R.drawable.src_back2,
		R.drawable.src_back3,
		R.drawable.src_back4};	
	
	/**
	 * The paid picker has 18 entries: 14 plain backgrounds, then the cycling entry at index 14,
	 * then three fixed entries. RANDOM_XMAS_BACKGROUNDS_OPTION_PAID is 14, so inserting an entry
	 * before that slot shifts the option onto the wrong image.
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
	
	/**
	 * The free picker has 15 entries: 11 plain backgrounds, then the cycling entry at index 11,
	 * matching RANDOM_XMAS_BACKGROUNDS_OPTION_FREE. Keep that constant in step with any reorder.
	 */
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
	
	/**
	 * Portrait and landscape lists are read by the same index, so backgrounds_free and
	 * backgrounds_land_free must hold the same 13 images in the same order.
	 */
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
	 * Same pairing rule as the free lists: backgrounds_paid and backgrounds_land_paid both hold 16
	 * entries in matching order.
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
	 * Eleven name slots; the index here picks the same row in every array of statsText.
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
	 * Rows are indexed by stat kind in this order: hand percentage, wins, losses, win percentage.
	 * Each row is indexed by the same 0..10 position, so all four arrays must stay 11 long and
	 * aligned with nameTextViews.
	 */
	private static final int[][] statsText = {
		handPCTTextViews, winTextViews, lossTextViews, winPCTTextViews};	
	
	private SoundManager mSoundManager;

	private int mMoveToAfterDismissLayout;
	private int mVersionDialogDoneUpTo;
	
	//gameplay flags, counts and options
	private int mPieceSelection;
	private int mBackground;
	private int mBackSelection;
	private int mBackgroundSelection;	
	private boolean mTapToMove;
	private boolean mDraw3Cards;
	private boolean mDraw3Cards_options;
	private boolean mFastAnimation;
	private boolean mShowNewUIPopup;
	private boolean mScreenTransitions;	
	private boolean mChangedBoardorPieces;
	private int mInstallID;
	private int mRunCount;
	private boolean mDontShowDeckDialog;
	private boolean mDontShowIntroNewGame;
	private boolean mShowTime;
	private boolean mShowScore;	
	private int mDealMode;
	private int mScoreMode;
	private int mDealNumberLevel1;
	private int mDealNumberLevel2;
	private int mDealNumberLevel3;
	private int mBestVegas;
	/**
	 * -1 means no previous Vegas score has been recorded yet.
	 */
	public int previousVegasScore = -1;
	private boolean mLastIntroSoundChoice;
	private boolean mBackIsAllowed;
	private boolean mHideStatusBar;
	private boolean mChangedBackground;
	private int mHumanPlayers;
	private boolean mLeftHanded;
	
	private int mGamesCompleted_Analytics;
	
	// For a custom card back
	private Uri mCustomCardBackPath;
	
}
