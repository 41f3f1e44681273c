// Stands in for Play services' API client: one local player's games session, holding in memory what
// the games calls hand it (leaderboard scores, achievements, saved games).
package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.android.gms.games.snapshot.Snapshot;

public class GoogleApiClient
{
	// null while nobody is signed in
	public String mPlayerId;
	public final HashMap<String, Long> mScores = new HashMap<String, Long>();
	public final ArrayList<String> mAchievements = new ArrayList<String>();
	// saved games by name, and the out-of-date commits that conflict with them
	public final HashMap<String, Snapshot> mSnapshots = new HashMap<String, Snapshot>();
	public final HashMap<String, Snapshot> mConflicts = new HashMap<String, Snapshot>();
}
