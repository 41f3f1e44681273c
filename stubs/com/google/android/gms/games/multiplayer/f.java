// Stands in for Play Games' Participant, under the name the code imports.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public interface f
{
	// small avatar image
	public Uri k();

	// participant id
	public String C();

	public String getDisplayName();

	public int getStatus();
}
