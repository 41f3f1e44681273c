// Stands in for Play Games' OnInvitationReceivedListener, under the name the code imports.
package com.google.android.gms.games.multiplayer;

public interface e
{
	public void onInvitationReceived(a_2 invitation);

	public void onInvitationRemoved(String invitationId);
}
