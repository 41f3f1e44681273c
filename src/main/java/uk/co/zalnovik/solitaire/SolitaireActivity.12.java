package uk.co.zalnovik.solitaire;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;

/**
 * Activity holding the solitaire game, its new-game dialog, settings screen and per-level
 * statistics.
 */
public class SolitaireActivity extends AIFBase_Paid {


    private SavedLibrary theSaveLibrary;


    /**
     * Indexed by mBackSelection, so every stored back choice must be in the range 0 to 3.
     */
    private static final int [] backButtons = {
            R.drawable.src_back1,
            R.drawable.src_back2,
            R.drawable.src_back3,
            R.drawable.src_back4
    };

    /**
     * Outer index is one of the four deal levels shown at once; inner index picks the field (0
     * attempts, 1 wins, 2 win percent, 3 current streak, 4 longest streak, 5 fastest time, 6
     * average time, 7 fewest moves, 8 average moves, 9 highest score, 10 average score). Each
     * inner array must hold at least 11 view ids.
     */
    private static final int [][] statsText = {SolitaireActivity.handPCTTextViews, SolitaireActivity.winTextViews,
            SolitaireActivity.lossTextViews, SolitaireActivity.winPCTTextViews};


    /**
     * Returns false to keep the player in the current game. Leaving is refused while a finished
     * match is showing or the view is mid-move. When leaving is allowed, drags and animations are
     * cleared first so none of them runs on after the screen changes.
     */
    public boolean testLeaveGame(int whichButton)
    {
        // app state 7: a game is in play
        if (mAppState == 7)
        {
            if (mSolitaireView.isMatchOver())
                return false;

            if (!mSolitaireView.IsGameInterruptibleNow())
                return false;

            // Runs only after both checks pass, so a refused leave never disturbs an animation in
            // progress.
            mSolitaireView.clearAllDraggingAndAnimation();
        }

        return true;
    }





    private int mDealSelection = 0;
    private boolean mDrawSelection = false;
    private int mScoreSelection = 0;
    private int mPieceSelection;
    private int mBackSelection;
    private int mBackgroundSelection;
    private boolean mDraw3Cards_options;


    private SolitaireGridView mSolitaireView;
    private int mAppState;



    /**
     * Redraws the new-game dialog from the current selections: the chosen button gets its full
     * image and the others their faded image.
     */
    public void updateNewGameDialog(Dialog dlg)
    {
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
     * Does nothing unless the settings screen is showing, since the views it looks up exist only
     * in that layout.
     */
    void updateSettingsScreenAfterThemeChange()
    {
        // app state 4: the settings screen is showing
        if (mAppState == 4)
        {
            ((ImageButton) findViewById(R.id.Pieces)).setImageResource(pieceButtons[mPieceSelection]);
            ((ImageButton) findViewById(R.id.Backs)).setImageResource(backButtons[mBackSelection]);
            ((ImageButton) findViewById(R.id.Background)).setImageResource(backgroundButtons_paid[mBackgroundSelection]);

            // The custom image views may be missing from some layouts, so each is checked before
            // use. When a custom image is loaded, the picker button shows a cover image and the
            // bitmap is drawn in the overlay view.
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

            setBackground();
        }
    }


    /**
     * Fills the four level columns of the statistics screen for the current draw mode.
     */
    public void updateStatsText()
    {
        for (int i = 0; i < 4; i ++)
        {

            int screenNumber = i;

            // draw-3 stats are stored after the four draw-1 levels
            int cardsPerDraw = 0;
            // Draw-1 levels use save slots 0 to 3 and draw-3 levels use slots 4 to 7. For example,
            // level 2 in draw-3 mode reads slot 6.
            if (mDraw3Cards_options)
                cardsPerDraw = 4;

            screenNumber += cardsPerDraw;


            String s;

            ((TextView)findViewById(statsText[i][0])).setText( String.valueOf( theSaveLibrary.getAttempts(screenNumber)));
            ((TextView)findViewById(statsText[i][1])).setText( String.valueOf( theSaveLibrary.getWins(screenNumber)));

            // All averages below divide by the win count, so they are computed only when there is
            // at least one win. Otherwise every derived field shows "-".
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

                // Scores are averaged over scored games only, which can be fewer than the wins, so
                // this needs its own zero check.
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


                int tTime =  theSaveLibrary.mOutrightStatsPerLevel_Legacy[screenNumber].mFastestTime;

                // Times are in seconds and shown as minutes:seconds, with seconds padded to two
                // digits. Minutes wrap at 60, so 3725 seconds (62:05) is shown as "2:05".
                int tMinutes = tTime / 60;
                int tRemains = tTime % 60;
                tMinutes = tMinutes % 60;

                s = String.valueOf(tRemains > 9 ? ":" : ":0") + tRemains;

                ((TextView) findViewById(statsText[i][5])).setText(tMinutes + s);


                // Average time per win, rounded down to whole seconds before formatting.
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
        // Opts this activity into the newer permission flow for external storage.
        return true;
    }




    /**
     * Marks the solution as viewed and saves the match and settings before rewinding the board.
     * The saved state therefore records the flag even if the automatic replay is interrupted.
     */
    protected void viewSolution()
    {
        mSolitaireView.m_solutionViewed = 1;

        saveMatch();

        saveSettings();

        mSolitaireView.rewindToStartForSolution();

        // Set before the first move is played, so playback continues on its own instead of
        // stopping after a single step.
        mSolitaireView.m_solutionAuto = true;
        mSolitaireView.playSolutionMove(false);

        ((ImageButton)findViewById(R.id.ButtonNav3)).setImageResource(R.drawable.src_nav4_2);

        // Reports the event to analytics with a blank label and a value of zero.
        trackerSend("Game Event", "Solution Viewed", " ", 0);
    }



    private Bitmap mCustomCardBack;


}
