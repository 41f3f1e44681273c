// Stands in for Play Games' TurnBasedMatch.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.games.multiplayer.Participatable;

public interface TurnBasedMatch extends Participatable, Parcelable
{
	// participant id of a player
	public String getParticipantId(String playerId);

	public ArrayList<String> getParticipantIds();

	// free auto-match slots
	public int getAvailableAutoMatchSlots();

	public String getMatchId();

	public int getTurnStatus();

	public int getStatus();

	public byte[] getData();
}
