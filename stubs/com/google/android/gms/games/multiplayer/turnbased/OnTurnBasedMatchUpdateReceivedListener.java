// Stands in for Play Games' OnTurnBasedMatchUpdateReceivedListener.
package com.google.android.gms.games.multiplayer.turnbased;

public interface OnTurnBasedMatchUpdateReceivedListener
{
	public void onTurnBasedMatchReceived(TurnBasedMatch match);

	public void onTurnBasedMatchRemoved(String matchId);
}
