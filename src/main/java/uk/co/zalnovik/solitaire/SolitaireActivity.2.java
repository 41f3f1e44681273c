package uk.co.zalnovik.solitaire;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ScrollView;
import com.google.android.gms.games.g.k;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;

/**
 * All the per-mode ID and threshold arrays share one index order (random, easy, medium, hard,
 * first with 1 then with 3), so one mode index selects the matching leaderboard, achievement and
 * threshold; reordering one array means reordering all of them.
 */
public class SolitaireActivity extends AIFBase_Paid
{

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
	 * Parallel to google_AchievementVegas_Values: entry i unlocks at threshold i, so both arrays
	 * must stay the same length and order.
	 */
	public final int google_AchievementVegas_IDs[] =
			{
					R.string.achievement_vegasincredit,
					R.string.achievement_vegas1,
					R.string.achievement_vegas2,
					R.string.achievement_vegas3

			};

	private Handler mScrollTimerHandler = new Handler();
	// slowly scrolls the ScrollView down, rescheduling itself every 100 ms
	private Runnable mUpdateTimeTask = new Runnable()
	{
		// Runs on the main thread via a Handler created at field initialisation, so it may touch
		// views directly; findViewById is repeated on each tick rather than cached.
		public void run()

		{
			final ScrollView the_ScrollView = (ScrollView) findViewById(R.id.ScrollView);

			if (the_ScrollView!=null)
			{
				// Advances by 2 pixels per tick, about 20 pixels a second at the 100 ms period;
				// smoothScrollTo clamps at the bottom, so the loop keeps running there without
				// moving.
				the_ScrollView.smoothScrollTo(0, (int) (the_ScrollView.getScrollY() + 2.0));
			}

			// Reposts unconditionally, even when the ScrollView is absent, so the loop only ends
			// when this Runnable is removed from mScrollTimerHandler.
			mScrollTimerHandler.postDelayed(this, 100);
		}
	};

	private boolean bestTime = false;
	private boolean bestScore = false;
	private boolean bestMoves = false;
	private boolean bestStreak = false;

	/**
	 * Public, so other classes can read the figures of the last finished game.
	 */
	public int m_lastScore = 0;
	public int m_lastTime = 0;
	public int m_lastMoves = 0;

	private int mDealSelection = 0;
	private boolean mDrawSelection = false;

	private int mScoreSelection = 0;
	private int mLeaderboardSelection_Time = 0;

	/**
	 * Final but not initialised here, so every constructor must assign it exactly once.
	 */
	public final float KCardAspectRatio;

	private View.OnClickListener mClickListener;
	private View.OnTouchListener mActionBarClearOnTouchListener;
	private View.OnTouchListener statsTouch;

	public boolean mActionBarCompatible;
	public boolean mActionBarActive;
	public boolean mActionBarAlwaysShown;

	private boolean windowHasFocus;

	//saved games
	private boolean mSnapshotSaveOrLoadInProgress;
	private String mCurrentSaveName;
	com.google.android.gms.games.g.a_2 mSnapshotToUse;
	public k.b_2 overallOpenResult;

	private int mViewStackCurrent;
	/**
	 * Used together with mViewStackCurrent as the current position in this array.
	 */
	private int mViewStackContents[];

	private SavedLibrary tempLibrary;
	private SavedLibrary theSaveLibrary;

	private SavedLibrary serverLibrary;

	private String mVersionName;
	private Bitmap mCustomCardBack;

	//dialog
	private Dialog mCurrentDialog;
	private int mDialogScrollTo;

	private SolitaireGridView mSolitaireView;

	private Typeface mChessFont;
	private int mNewDealModeTemp;
	private int mAppState;
	private int mAppState_Previous;

	private int mOtherCardGamesInstalled;
	private Interpolator mInterp_in;
	private Interpolator mInterp_out;

	private boolean mIsPaused;
	private boolean mRecommendDone;

}
