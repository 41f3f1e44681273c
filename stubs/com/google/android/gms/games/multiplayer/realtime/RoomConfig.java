// Stands in for Play Games' RoomConfig: the auto-match criteria.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public class RoomConfig
{
	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask)
	{
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	// only named as a return type
	public static class Builder
	{
	}
}
