// Stands in for Play Games' Invitation, under the name the code imports.
package com.google.android.gms.games.multiplayer;

public interface a_2
{
	// inviter
	public f p();
}
