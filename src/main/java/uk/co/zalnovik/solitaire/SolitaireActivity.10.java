package uk.co.zalnovik.solitaire;

import android.util.Log;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;

public class SolitaireActivity extends AIFBase_Paid {
    private int mDealMode;
    private boolean mDraw3Cards;
	private int mBackSelection;
	private int mPieceSelection;
	private int mBackgroundSelection;
    private boolean mLeftHanded;
    private int mInstallID;
    private int mScoreMode;
    private boolean mTapToMove; // TAP to move
    private boolean mShowTime; // Show the time
    private boolean mFastAnimation; // Fast Animations
    private boolean mScreenTransitions; // Allow Screen Transitions

    private SolitaireGridView mSolitaireView;

    // will be set to TRUE if any of the new records are set during an individual game
    private boolean bestTime = false;
    private boolean bestScore = false;
    private boolean bestMoves = false;
    private boolean bestStreak = false;

    private SavedLibrary theSaveLibrary;
    private SavedLibrary serverLibrary;

    private SoundManager mSoundManager;

    private int mGamesCompleted_Analytics; // number of completed games, for analytics

    private boolean mChangedBoardorPieces;
    private boolean mChangedBackground;

    private String mVersionName;




    public class Dictionary {
        public int mInstallID;
        public int mVegasScore;
        public int mNeedToResetAll;
        public int mNeedToResetVegas;

        public TallyStatsForLevel [] mTallyStatsPerLevel = new TallyStatsForLevel[8];           // id = deal mode (+4 if 3 cards)

        Dictionary( int id )
        {
            mVegasScore = 0;
            mNeedToResetAll = 0;
            mNeedToResetVegas = 0;
            mInstallID = id;

            for ( int i = 0; i < 8; i++ )
            {
                mTallyStatsPerLevel[i] = new TallyStatsForLevel();
            }
        }
    }

    public class TallyStatsForLevel      // all the tally stats for a single level
    {
        public int mWins;
        public int mAttempts;
        public int mTotalPoints;
        public int mTotalScoredGames;
        public int mTotalTime;
        public int mTotalMoves;
        public int mWinningStreak; // current winning streak

        TallyStatsForLevel()
        {
            mWins = 0;
            mAttempts = 0;
            mTotalPoints = 0;
            mTotalScoredGames = 0;
            mTotalTime = 0;
            mTotalMoves = 0;
            mWinningStreak = 0;
        }

    }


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
        // Row 5 of the table cards carries the game totals: index 3 is read as the Vegas score and
        // index 4 as the move count.
        stats = mSolitaireView.eng_getTableCards(5,0);

        // The Vegas running score is only pushed when the view is in Vegas scoring.
        if ( mSolitaireView.m_vegas > 0 )
        {
            theSaveLibrary.updateVegasScore(stats[3]);
        }

        int totalTime = getGameTime();

        int score = getOverallScore(totalTime);

        int totalMoves = stats[4];
        // Tally slot per level: deal mode in the low range, plus 4 for draw-3. For example, deal
        // mode 2 with draw-3 gives slot 6. This assumes mDealMode is 0..3, since every per-level
        // array here has 8 entries.
        int tallyForLevel = mDealMode + (mDraw3Cards ? 4 : 0);

        // Games of 10 moves or fewer are not counted as attempts. The same threshold gates wins
        // below, so a quick abandoned deal never touches the tallies.
        if ( totalMoves > 10 )
        {
            theSaveLibrary.addAttempts( tallyForLevel,1);
        }

        // This reads every level's attempt count and discards the result, so it has no effect here
        // beyond whatever the getter itself does.
        for ( int i = 0; i < 8; i++ )
        {
            theSaveLibrary.getAttempts( i );
        }


        // The record flags are per game and must be cleared before the checks below. Otherwise a
        // record from an earlier game would still show as new.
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
                // The win counts toward the streak before the longest-streak checks further down.
                // That order lets the current win extend the record in the same call.
                theSaveLibrary.addWins(tallyForLevel, 1);
                theSaveLibrary.addWinningStreak(tallyForLevel, 1);
                theSaveLibrary.addTotalMoves(tallyForLevel, totalMoves);
                theSaveLibrary.addTotalTime(tallyForLevel, totalTime);

                // Score totals and the highest score are only tracked in score mode 1. Other score
                // modes still record time, moves and streak.
                if (mScoreMode == 1) {
                    theSaveLibrary.addTotalScoredGames(tallyForLevel, 1);
                    theSaveLibrary.addTotalPoints(tallyForLevel, score);

                    // Both the legacy and new outright records are updated, but only the legacy
                    // comparison raises the "new best" flags shown to the player.
                    if (theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mHighestScore < score) {
                        theSaveLibrary.mOutrightStatsPerLevel_Legacy[tallyForLevel].mHighestScore = score;
                        bestScore = true;
                    }
                    if (theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mHighestScore < score) {
                        theSaveLibrary.mOutrightStatsPerLevel_New[tallyForLevel].mHighestScore = score;
                    }
                }

                // Fastest time and fewest moves are improved by a smaller value, so their stored
                // defaults must start high for a first win to register.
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

                // The rating prompt is only considered after a counted win.
                testShowRatingDialog();
            }
            else
            {
                // A finished game with 10 moves or fewer still breaks the streak, even though it
                // is not counted as an attempt.
                theSaveLibrary.clearWinningStreak( tallyForLevel );

            }
        }
        else
        {
            // A loss, or a win after the solution was viewed, ends the current winning streak.
            theSaveLibrary.clearWinningStreak( tallyForLevel );
        }

        // The save file is removed once stats are processed, so a finished game cannot be resumed
        // and counted twice.
        deleteFile("solitaire-savegame.save");

        processGoogleLogging();


        // This counter is only used to unlock the "10 games" analytics events below.
        mGamesCompleted_Analytics++;


        if (mSolitaireView.isGameOver())
        {
            // The "Win Under N" buckets are exclusive, so each win falls into at most one bucket.
            // For example, 25 gives "Win Under 30". Wins over 80 only send the plain "Win" event.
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
        // A custom background takes precedence over the numbered selection, which is then reported
        // as "Custom" with value 0.
        if ( mCustomBackground != null )
        {
            trackerSend( mVersionName + " GameOver", "Background", "Custom", 0);
        }
        else
        {
            trackerSend( mVersionName + " GameOver", "Background", String.valueOf(mBackgroundSelection), mBackgroundSelection);
        }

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

        // Reset requests are raised on the server copy of our dictionary and consumed here. Each
        // flag is zeroed as soon as it is read, so a request acts only once.
        boolean resetMyVegas = false;
        boolean resetMyAll = false;

        // search for our dictionary and update any vegas stats immediately
        for ( int i = 0; i < serverLibrary.totalDictionaries; i++ )
        {
            // Only the entry whose install ID matches ours gets its reset flags consumed and its
            // Vegas score set. Every other entry only gets the reset-Vegas flag copied when
            // syncVegas is true.
            if ( serverLibrary.allSavedDictionaries[i].mInstallID == mInstallID )
            {
                if ( serverLibrary.allSavedDictionaries[i].mNeedToResetAll > 0 )
                {
                    resetMyAll = true;
                    serverLibrary.allSavedDictionaries[i].mNeedToResetAll = 0;
                }
                if ( serverLibrary.allSavedDictionaries[i].mNeedToResetVegas > 0 )
                {
                    resetMyVegas = true;
                    serverLibrary.allSavedDictionaries[i].mNeedToResetVegas = 0;
                }

                // our local game can be cleared as it is now resetVegas
                if (loadedLibrary.getOurDictionary() != null)
                {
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
                // keep SYNCING
                serverLibrary.allSavedDictionaries[i].mNeedToResetVegas = loadedLibrary.allSavedDictionaries[i].mNeedToResetVegas;
            }
        }

        // A full reset skips every merge below. The server copy is kept as it is, and only our
        // dictionary reference is re-resolved.
        if ( resetMyAll )
        {
            // a full reset was requested: keep the server data as it is
            serverLibrary.resetOurDictionary();
            return;
        }



        // update fastest times, etc
        for ( int i = 0; i < 8; i++ )
        {
            // The outright records merge by taking the better value from either side: lower for
            // time and moves, higher for score and streak. The merge is therefore
            // order-independent and can be repeated safely.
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
            // Tallies only ever grow, so each field keeps the larger of the local and server
            // values rather than a sum. Re-syncing the same data cannot double-count.
            Dictionary searchDic = serverLibrary.allSavedDictionaries[i];

            for ( int j = 0; j < loadedLibrary.totalDictionaries; j++ )
            {
                Dictionary s = loadedLibrary.allSavedDictionaries[j];

                if ( searchDic.mInstallID == s.mInstallID )
                {
                    // The inner match on mInstallID is required before merging, so dictionaries
                    // are paired by install ID and never by position.
                    int unchecked = 0;

                    if ( loadedLibrary.getOurDictionary() != null )
                    {
                        if ( (searchDic.mInstallID == loadedLibrary.getOurDictionary().mInstallID) )
                        {
                            unchecked = 1;
                        }
                    }

                    // isUs marks the dictionary belonging to the loaded library's own install.
                    boolean isUs = unchecked == 1;

                    for ( int ia = 0; ia < 8; ia++ )                                                     // for every level
                    {
                        if ( s.mTallyStatsPerLevel[ia].mAttempts > searchDic.mTallyStatsPerLevel[ia].mAttempts )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mAttempts = s.mTallyStatsPerLevel[ia].mAttempts;
                        }

                        if ( s.mTallyStatsPerLevel[ia].mTotalMoves > searchDic.mTallyStatsPerLevel[ia].mTotalMoves )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mTotalMoves = s.mTallyStatsPerLevel[ia].mTotalMoves;
                        }

                        if ( s.mTallyStatsPerLevel[ia].mTotalPoints > searchDic.mTallyStatsPerLevel[ia].mTotalPoints )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mTotalPoints = s.mTallyStatsPerLevel[ia].mTotalPoints;
                        }

                        if ( s.mTallyStatsPerLevel[ia].mTotalScoredGames > searchDic.mTallyStatsPerLevel[ia].mTotalScoredGames )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mTotalScoredGames = s.mTallyStatsPerLevel[ia].mTotalScoredGames;
                        }

                        if ( s.mTallyStatsPerLevel[ia].mTotalTime > searchDic.mTallyStatsPerLevel[ia].mTotalTime )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mTotalTime = s.mTallyStatsPerLevel[ia].mTotalTime;
                        }

                        // Streaks can go down after a loss, so taking the maximum would be wrong
                        // for our own entry. With mode -1, other installs keep the larger streak,
                        // while ours takes the local value. With mode 0, every matched entry takes
                        // the local value.
                        if (mergeMode == -1)
                        {
                            if (!isUs)
                            {
                                // NOT US, MERGE MERGE MERGE

                                if (s.mTallyStatsPerLevel[ia].mWinningStreak > searchDic.mTallyStatsPerLevel[ia].mWinningStreak)
                                {
                                    searchDic.mTallyStatsPerLevel[ia].mWinningStreak = s.mTallyStatsPerLevel[ia].mWinningStreak;
                                }
                            }
                            else
                            {
                                searchDic.mTallyStatsPerLevel[ia].mWinningStreak = s.mTallyStatsPerLevel[ia].mWinningStreak;
                            }
                        }
                        else if (mergeMode == 0)
                        {
                            searchDic.mTallyStatsPerLevel[ia].mWinningStreak = s.mTallyStatsPerLevel[ia].mWinningStreak;
                        }

                        if ( s.mTallyStatsPerLevel[ia].mWins > searchDic.mTallyStatsPerLevel[ia].mWins )
                        {
                            searchDic.mTallyStatsPerLevel[ia].mWins = s.mTallyStatsPerLevel[ia].mWins;
                        }
                    }



                    // With mode -1, the Vegas score is copied from local for our entry, or for any
                    // entry when syncVegas is set. With mode 0 it is always copied. Any other mode
                    // leaves the server score alone.
                    if ( mergeMode == -1 ? (isUs || syncVegas) : mergeMode == 0 )
                    {
                        searchDic.mVegasScore = s.mVegasScore;
                    }

                    // Install IDs are treated as unique, so the first match ends the search.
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
            Dictionary s = loadedLibrary.allSavedDictionaries[i];
            found = false;

            for ( int j = 0; j < serverLibrary.totalDictionaries; j++ )
            {
                if ( s.mInstallID == serverLibrary.allSavedDictionaries[j].mInstallID )
                {
                    found = true;
                    break;
                }
            }

            if ( found == false )
            {
                // Local entries missing from the server are appended unless the server recently
                // removed that install. This keeps a deleted install from being restored by a
                // stale device.
                if ( !serverLibrary.checkRecentlyRemoved( s.mInstallID ) )
                {
                    // record isn't found anywhere in the server, hasn't been recently removed;
                    if ( serverLibrary.totalDictionaries < serverLibrary.allSavedDictionaries.length )
                    {
                        serverLibrary.allSavedDictionaries[serverLibrary.totalDictionaries] = s;
                        serverLibrary.totalDictionaries++;
                    }
                }
            }
        }

        // create a limit to the number of dictionaries we might need
        if ( serverLibrary.totalDictionaries == serverLibrary.allSavedDictionaries.length )
        {
            serverLibrary.compressAllDictionaries();
        }


        // This re-resolves ourDictionary after the appends and compression, since both can move or
        // replace entries.
        serverLibrary.resetOurDictionary();

        // our dictionary is missing from the server, so add a fresh one
        if ( serverLibrary.ourDictionary == null )
        {
            serverLibrary.allSavedDictionaries[serverLibrary.totalDictionaries] = new Dictionary(mInstallID);
            serverLibrary.ourDictionary = serverLibrary.allSavedDictionaries[serverLibrary.totalDictionaries];
            serverLibrary.totalDictionaries++;
        }

        // Past 180 entries the list is compressed early, leaving room for the next sync's appends.
        if ( serverLibrary.totalDictionaries >= 180 )
        {
            // compress records to prepare for next sync
            serverLibrary.compressAllDictionaries();
        }





    }


}
