// Stands in for Play Games' TurnBasedMatch, under the name the code imports.
package com.google.android.gms.games.multiplayer.b;

import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.games.multiplayer.i;

public interface b_2 extends i, Parcelable
{
	// participant id of a player
	public String a(String playerId);

	// participant ids
	public ArrayList<String> z();

	// free auto-match slots
	public int i();

	// match id
	public String n();

	// turn status
	public int s();

	public int getStatus();

	public byte[] getData();
}
