// Stands in for the Play Games entry point (Games): the players, turn-based, invitations,
// achievements, leaderboards and saved-games APIs, working on the in-memory client.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

public class Games
{
	public static final Players Players = new Players();
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();
	public static final Invitations Invitations = new Invitations();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Snapshots Snapshots = new Snapshots();

	public static class Players
	{
		public String getCurrentPlayerId(GoogleApiClient client)
		{
			return client.mPlayerId;
		}
	}

	public static class Invitations
	{
		// Nobody else plays here, so no invitation ever arrives for the listener.
		public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener)
		{
		}
	}

	public static class Achievements
	{
		// The achievements screen's intent, carrying the unlocked achievement ids.
		public Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent().putStringArrayListExtra("achievements", new ArrayList<String>(client.mAchievements));
		}

		public void unlock(GoogleApiClient client, String id)
		{
			if (!client.mAchievements.contains(id))
				client.mAchievements.add(id);
		}
	}

	public static class Leaderboards
	{
		// The all-leaderboards screen's intent, carrying each board's last submitted score.
		public Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			return new Intent().putExtra("leaderboards", new HashMap<String, Long>(client.mScores));
		}

		// One leaderboard's screen intent, carrying its id and last submitted score.
		public Intent getLeaderboardIntent(GoogleApiClient client, String id)
		{
			return new Intent().putExtra("leaderboard", id).putExtra("score", client.mScores.get(id));
		}

		public void submitScore(GoogleApiClient client, String id, long score)
		{
			// This keeps the last score even when it is lower, unlike Play Games, which keeps each
			// player's best.
			client.mScores.put(id, score);
		}
	}
}
