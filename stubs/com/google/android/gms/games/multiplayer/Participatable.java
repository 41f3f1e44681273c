// Stands in for Play Games' Participatable.
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;

public interface Participatable
{
	public ArrayList<Participant> getParticipants();
}
