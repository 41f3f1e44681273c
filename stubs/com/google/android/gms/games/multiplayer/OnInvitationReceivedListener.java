// Stands in for Play Games' OnInvitationReceivedListener.
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener
{
	public void onInvitationReceived(Invitation invitation);

	public void onInvitationRemoved(String invitationId);
}
