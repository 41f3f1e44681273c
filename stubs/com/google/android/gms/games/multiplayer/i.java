// Stands in for Play Games' Participatable, under the name the code imports.
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;

public interface i
{
	// participants
	public ArrayList<f> za();
}
