package uk.co.zalnovik.fireballUI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A knockout table: 2^rounds - 1 matches, first round first and the final last.
 */
public class TournamentTable {

	// table of matches
	public TournamentMatch[] mMatches;
	// player ids per team
	public int[][] mAllTeams;
	// helper numbers to keep track of tournament
	public int mRoundsTotal;
	public int mTeamsPerMatch;

	// match status
	public final static int MATCH_NOT_DEFINED = 0;			// no contents
	public final static int MATCH_NOT_STARTED = 1;			// all teams defined
	public final static int MATCH_COMPLETE = 2;			// all teams have scores
	public final static int MATCH_PROCESSED = 3;			// progression complete.

	// match (round) types
	public final static int MATCH_ROUND_FINAL = 1;
	public final static int MATCH_ROUND_SEMIFINAL = 2;
	public final static int MATCH_ROUND_QUARTERFINAL = 3;

	public final static byte TOURNAMENT_SAVE_VERSION = 1;

	// a match
	public class TournamentMatch {
		public int mState;
		public int mRound;
		public int mMatchId;
		public int mNextRoundMatchId;
		public int mNextRoundMatchSlot;

		public int[] mTeams;
		public int[] mScores;

		// constructor
		public TournamentMatch(){

		}

		public TournamentMatch(int matchId, int nextRoundMatchId, int nextRoundMatchSlot, int roundId, int numTeamsPerMatch) {

			// store match details
			mRound = roundId;
			mTeams = new int[numTeamsPerMatch];
			mScores = new int[numTeamsPerMatch];
			mState = MATCH_NOT_DEFINED;
			mMatchId = matchId;
			mNextRoundMatchId = nextRoundMatchId;
			mNextRoundMatchSlot = nextRoundMatchSlot;

			// reset each team place
			for (int i=0;i<mTeams.length;i++)
			{
				// -1 marks an empty team slot; AddTeam relies on it to decide when the match is
				// fully defined.
				mTeams[i] = -1;
			}
		}

		/**
		 * The state is recomputed from every slot, so filling the last empty slot moves the match
		 * to MATCH_NOT_STARTED.
		 */
		public void AddTeam(int teamId, int teamMatchSlot){
			// add a team to the mTeams array
			mTeams[teamMatchSlot] = teamId;

			// check all teams defined
			boolean allTeamsDefined = true;
			for (int i=0;i<mTeams.length;i++)
			{
				if (mTeams[i] == -1) {
					allTeamsDefined = false;
					break;
				}
			}
			if (allTeamsDefined){
				mState = MATCH_NOT_STARTED;
			}else{
				mState = MATCH_NOT_DEFINED;
			}
		}

		public void setMatchResult(int[] scores){
			// store the scores in the match, set the state and call the progress manager to
			// process rankings and progress required.
			mScores = scores;
			mState = MATCH_COMPLETE;
			// Progress runs over the whole table, so any other completed match is advanced here
			// too.
			tournamentProgress();
		}
	}

	public TournamentTable(){
		mMatches = null;
		mAllTeams = null;
		mRoundsTotal = -1;
		mTeamsPerMatch = -1;
	}

	///////////////////////////////////////////////////////
	/// constants and functions for file save and restore of tournaments

	public static final int byteArrayToInt(byte[] b)
	{
		// The first byte is left unmasked so its sign carries into the top bits; the others are
		// masked to 0..255.
		return (b[0] << 24)
				+ ((b[1] & 0xFF) << 16)
				+ ((b[2] & 0xFF) << 8)
				+ (b[3] & 0xFF);
	}

	/**
	 * Big-endian: e.g. 258 becomes bytes 0, 0, 1, 2.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value};
	}

	// restore tournament from file
	public int RestoreSavedGame(FileInputStream fileToOpen){
		boolean isError = false;
		int tournamentError = 0;
		byte[] inputData;

		try {
			// read file version
			fileToOpen.read(new byte[1]);

			// read important constants
			int numTeams;
			int numPlayersPerTeam;

			// read a number
			inputData = new byte[4];

			// Fields are read in the same order SaveTournament writes them: rounds, teams per
			// match, team count, players per team.
			fileToOpen.read(inputData);
			mRoundsTotal = byteArrayToInt(inputData);

			fileToOpen.read(inputData);
			mTeamsPerMatch = byteArrayToInt(inputData);

			fileToOpen.read(inputData);
			numTeams = byteArrayToInt(inputData);

			fileToOpen.read(inputData);
			numPlayersPerTeam = byteArrayToInt(inputData);

			// reading all teams
			mAllTeams = new int[numTeams][];
			for (int teamLoop = 0; teamLoop < numTeams; teamLoop++) {
				mAllTeams[teamLoop] = new int[numPlayersPerTeam];
				for (int playerLoop = 0; playerLoop < numPlayersPerTeam; playerLoop++) {
					// read a number
					fileToOpen.read(inputData);
					mAllTeams[teamLoop][playerLoop] = byteArrayToInt(inputData);
				}
			}

			// now the matches. allocate array of matches
			mMatches = new TournamentMatch[( (int) Math.pow(2, mRoundsTotal) - 1) ];

			// Each match is five ints followed by a team and score pair per slot, matching the
			// save layout.
			for (int matchLoop=0; matchLoop < mMatches.length; matchLoop++)
			{
				// create a new match
				mMatches[matchLoop] = new TournamentMatch();

				// read the details
				fileToOpen.read(inputData);
				mMatches[matchLoop].mState = byteArrayToInt(inputData);
				fileToOpen.read(inputData);
				mMatches[matchLoop].mRound = byteArrayToInt(inputData);
				fileToOpen.read(inputData);
				mMatches[matchLoop].mMatchId = byteArrayToInt(inputData);
				fileToOpen.read(inputData);
				mMatches[matchLoop].mNextRoundMatchId = byteArrayToInt(inputData);
				fileToOpen.read(inputData);
				mMatches[matchLoop].mNextRoundMatchSlot = byteArrayToInt(inputData);

				// allocate team / score data for match
				mMatches[matchLoop].mTeams = new int[mTeamsPerMatch];
				mMatches[matchLoop].mScores = new int[mTeamsPerMatch];
				for (int slotLoop=0; slotLoop < mTeamsPerMatch; slotLoop++)
				{
					// read team and score
					fileToOpen.read(inputData);
					mMatches[matchLoop].mTeams[slotLoop] = byteArrayToInt(inputData);
					fileToOpen.read(inputData);
					mMatches[matchLoop].mScores[slotLoop] = byteArrayToInt(inputData);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			isError = true;
			tournamentError = -1;
		}

		if (!isError){
			return 1;
		}else{
			return tournamentError;
		}

	}

	// save tournament to file
	public int SaveTournament(FileOutputStream fileToSave){
		boolean isError = false;
		int tournamentError = 0;

		try {
			// write version
			fileToSave.write(TOURNAMENT_SAVE_VERSION);
			// Every team row is assumed to be as long as the first one.
			if (mAllTeams != null)
			{
				// data is stored in a 2 dimensional array. numTeams, numPlayersPerTeam
				// assume all sub arrays are the same size as the first one
				int numTeams = mAllTeams.length;
				int numPlayersPerTeam = mAllTeams[0].length;

				// save things we can use to get the whole structure again
				fileToSave.write(intToByteArray(mRoundsTotal));
				fileToSave.write(intToByteArray(mTeamsPerMatch));
				fileToSave.write(intToByteArray(numTeams));
				fileToSave.write(intToByteArray(numPlayersPerTeam));

				for (int teamLoop=0;teamLoop<numTeams;teamLoop++)
				{
					for (int playerLoop=0;playerLoop<numPlayersPerTeam;playerLoop++)
					{
						fileToSave.write(intToByteArray(mAllTeams[teamLoop][playerLoop]));
					}
				}
			}
			else
			{
				// no teams defined. save zeros to indicate
				fileToSave.write(intToByteArray(0));
				fileToSave.write(intToByteArray(0));
				fileToSave.write(intToByteArray(0));
				fileToSave.write(intToByteArray(0));
			}
			// If mMatches is null, no match records are written after the header.
			if (mMatches != null)
			{
				int matchLoop;
				int slotLoop;
				for (matchLoop = 0; matchLoop < mMatches.length; matchLoop++)
				{
					// save state, round, matchid, next round and slot for this match
					fileToSave.write(intToByteArray(mMatches[matchLoop].mState));
					fileToSave.write(intToByteArray(mMatches[matchLoop].mRound));
					fileToSave.write(intToByteArray(mMatches[matchLoop].mMatchId));
					fileToSave.write(intToByteArray(mMatches[matchLoop].mNextRoundMatchId));
					fileToSave.write(intToByteArray(mMatches[matchLoop].mNextRoundMatchSlot));

					// save the available team and score slots.
					for (slotLoop = 0; slotLoop < mTeamsPerMatch; slotLoop++)
					{
						// save team and score
						fileToSave.write(intToByteArray(mMatches[matchLoop].mTeams[slotLoop]));
						fileToSave.write(intToByteArray(mMatches[matchLoop].mScores[slotLoop]));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			isError = true;
			tournamentError = -1;
		}

		if (!isError){
			return 1;
		}else{
			return tournamentError;
		}
	}

	// get the tournament match details (ids, teams)
	public TournamentMatch getNextMatch()
	{
		int matchLoop;
		// Matches are scanned in array order, so earlier rounds come before later ones.
		for (matchLoop = 0; matchLoop < mMatches.length; matchLoop++)
		{
			// if match not started return it
			if (mMatches[matchLoop].mState == MATCH_NOT_STARTED)
				return mMatches[matchLoop];
		}
		// tournament finished, return the final (winning) match
		return mMatches[mMatches.length - 1];
	}

	// convert from team (team id, slot within team) to player id (individual player id)
	public int getPlayerIDFromTeam(int teamMatchId, int teamMatchSlot)
	{
		int playerId = -1;
		// check for validity of these ids
		if ((teamMatchId < mAllTeams.length ) && (teamMatchId >= 0))
		{
			// A negative slot is not rejected here.
			if (teamMatchSlot < mAllTeams[teamMatchId].length)
			{
				// return the requested player id
				playerId = mAllTeams[teamMatchId][teamMatchSlot];
			}
		}

		return playerId;
	}

	public boolean isTournamentOver()
	{
		int matchLoop;
		boolean tournamentOver = true;

		// work out if the last match is complete
		for (matchLoop = 0; matchLoop < mMatches.length; matchLoop++)
		{
			// find the final match
			if (mMatches[matchLoop].mRound == MATCH_ROUND_FINAL)
			{
				// Only the first match marked as the final is checked; a table with none reports
				// itself over.
				if (mMatches[matchLoop].mState < MATCH_PROCESSED)
					tournamentOver = false;
				break;
			}
		}

		return tournamentOver;
	}

	// this method initialises the tournament with all team info structures. start matches for first round partially complete (teams added)
	public boolean tournamentInitialise(int numRoundsInTournament, int teamsPerMatch, int [][]allTeamIds)
	{
		mAllTeams = allTeamIds;
		mRoundsTotal = numRoundsInTournament;
		mTeamsPerMatch = teamsPerMatch;
		int matchLoop;
		int roundLoop;
		int subMatchLoop;
		boolean initSuccessful = false;

		// 1. create all the empty matches, first round first, the final last.
		int roundSize;
		int matchId = 0;

		// allocate match object structure
		mMatches = new TournamentMatch[( (int) Math.pow(2, mRoundsTotal) - 1) ];

		// Round numbers count down, so the first round holds the largest number and the final is
		// round 1, MATCH_ROUND_FINAL.
		for (int numRoundsLeft = mRoundsTotal; numRoundsLeft > 0; numRoundsLeft--)
		{
			// number of matches in this round
			roundSize = (int) Math.pow(2, numRoundsLeft - 1);
			// the next round's matches start right after this round's
			int nextRoundStart = matchId + roundSize;

			for (roundLoop = 0; roundLoop < roundSize; roundLoop++)
			{
				// every mTeamsPerMatch matches feed one match of the next round
				mMatches[matchId] = new TournamentMatch(matchId, nextRoundStart + roundLoop / mTeamsPerMatch, roundLoop % mTeamsPerMatch, numRoundsLeft, mTeamsPerMatch);
				matchId++;
			}
		}

		// first match round is always defined, add teams
		roundSize = (int) Math.pow(2, mRoundsTotal - 1);
		// Team count must equal teams per match times first round size, e.g. 2 × 4 = 8; the
		// matches stay allocated even on failure.
		if (mAllTeams.length != mTeamsPerMatch * roundSize)
		{
			// error state. tournament cannot be started
			return initSuccessful;
		}

		for (matchLoop = 0; matchLoop < roundSize; matchLoop++)
		{
			// add teams to match. teams are in correct start order for a tournament.
			for (subMatchLoop = 0; subMatchLoop < mTeamsPerMatch; subMatchLoop++)
				mMatches[matchLoop].AddTeam((matchLoop * mTeamsPerMatch) + subMatchLoop, subMatchLoop);
		}

		return initSuccessful = true;
	}

	// takes each completed match, moves its highest scoring team into its slot of the next round match
	// (except for the final) and marks the match as processed.
	public void tournamentProgress()
	{
		int matchLoop;
		int teamLoop;

		for (matchLoop = 0; matchLoop < mMatches.length; matchLoop++)
		{
			// check match state to see if it has been processed
			if (mMatches[matchLoop].mState == MATCH_COMPLETE)
			{
				if (mMatches[matchLoop].mRound != MATCH_ROUND_FINAL)
				{
					// work out which team in the match has won
					int highestPlaceTeam = -1;
					// Scores at or below -999999 are never picked and would leave the index at -1.
					int highestPlaceScore = -999999;
					for (teamLoop = 0; teamLoop < mMatches[matchLoop].mScores.length; teamLoop++)
					{
						// Strict greater-than means a tie goes to the lower slot.
						if (mMatches[matchLoop].mScores[teamLoop] > highestPlaceScore)
						{
							highestPlaceScore = mMatches[matchLoop].mScores[teamLoop];
							highestPlaceTeam = teamLoop;
						}
					}
					// get the global id of this team.
					int teamGlobalId = mMatches[matchLoop].mTeams[highestPlaceTeam];

					// store this global team id in the next level
					mMatches[mMatches[matchLoop].mNextRoundMatchId].AddTeam(teamGlobalId, mMatches[matchLoop].mNextRoundMatchSlot);
				}
				mMatches[matchLoop].mState = MATCH_PROCESSED;
			}
		}
	}
}
