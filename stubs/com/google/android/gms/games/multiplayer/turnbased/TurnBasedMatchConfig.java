// Stands in for Play Games' TurnBasedMatchConfig and its builder.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public class TurnBasedMatchConfig
{
	int mVariant;
	Bundle mAutoMatchCriteria;
	ArrayList<String> mInvitees;

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final TurnBasedMatchConfig mConfig = new TurnBasedMatchConfig();

		public void setVariant(int variant)
		{
			mConfig.mVariant = variant;
		}

		public void setAutoMatchCriteria(Bundle autoMatchCriteria)
		{
			mConfig.mAutoMatchCriteria = autoMatchCriteria;
		}

		/**
		 * Replaces any earlier invitee list; the Play Games builder adds to it instead.
		 */
		public void addInvitedPlayers(ArrayList<String> invitees)
		{
			mConfig.mInvitees = invitees;
		}

		public TurnBasedMatchConfig build()
		{
			return mConfig;
		}
	}
}
