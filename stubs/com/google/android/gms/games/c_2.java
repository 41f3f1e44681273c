// Stands in for the Play Games entry point (Games), under the name the code imports: the players,
// turn-based, invitations, achievements, leaderboards and saved-games APIs, working on the
// in-memory client.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.g.k;
import com.google.android.gms.games.multiplayer.e;
import com.google.android.gms.games.multiplayer.b.f;

public class c_2
{
	public static final Players r = new Players();
	public static final f o = new f();
	public static final Invitations n = new Invitations();
	public static final Achievements j = new Achievements();
	public static final Leaderboards m = new Leaderboards();
	public static final k v = new k();

	public static class Players
	{
		// the signed-in player's id
		public String a(GoogleApiClient client)
		{
			return client.mPlayerId;
		}
	}

	public static class Invitations
	{
		// Nobody else plays here, so no invitation ever arrives for the listener.
		public void a(GoogleApiClient client, e listener)
		{
		}
	}

	public static class Achievements
	{
		// The achievements screen's intent, carrying the unlocked achievement ids.
		public Intent a(GoogleApiClient client)
		{
			return new Intent().putStringArrayListExtra("achievements", new ArrayList<String>(client.mAchievements));
		}

		// unlock
		public void a(GoogleApiClient client, String id)
		{
			if (!client.mAchievements.contains(id))
				client.mAchievements.add(id);
		}
	}

	public static class Leaderboards
	{
		// The all-leaderboards screen's intent, carrying each board's last submitted score.
		public Intent a(GoogleApiClient client)
		{
			return new Intent().putExtra("leaderboards", new HashMap<String, Long>(client.mScores));
		}

		// One leaderboard's screen intent, carrying its id and last submitted score.
		public Intent a(GoogleApiClient client, String id)
		{
			return new Intent().putExtra("leaderboard", id).putExtra("score", client.mScores.get(id));
		}

		// submit a score
		public void a(GoogleApiClient client, String id, long score)
		{
			client.mScores.put(id, score);
		}
	}
}
