// Stands in for Play Games' Invitation.
package com.google.android.gms.games.multiplayer;

public interface Invitation
{
	public Participant getInviter();
}
