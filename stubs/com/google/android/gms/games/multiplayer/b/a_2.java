// Stands in for Play Games' OnTurnBasedMatchUpdateReceivedListener, under the name the code imports.
package com.google.android.gms.games.multiplayer.b;

public interface a_2
{
	public void onTurnBasedMatchReceived(b_2 match);

	public void onTurnBasedMatchRemoved(String matchId);
}
