// Stands in for Play Games' Participant.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public interface Participant
{
	// small avatar image
	public Uri getIconImageUri();

	public String getParticipantId();

	public String getDisplayName();

	public int getStatus();
}
