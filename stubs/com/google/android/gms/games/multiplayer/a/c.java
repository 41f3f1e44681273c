// Stands in for Play Games' RoomConfig, under the name the code imports: the auto-match criteria.
package com.google.android.gms.games.multiplayer.a;

import android.os.Bundle;

public class c
{
	public static Bundle a(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask)
	{
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	// builder (RoomConfig.Builder); only named as a return type
	public static class a_2
	{
	}
}
