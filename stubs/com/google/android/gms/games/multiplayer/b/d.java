// Stands in for Play Games' TurnBasedMatchConfig and its builder, under the names the code imports.
package com.google.android.gms.games.multiplayer.b;

import android.os.Bundle;

import java.util.ArrayList;

public class d
{
	int mVariant;
	Bundle mAutoMatchCriteria;
	ArrayList<String> mInvitees;

	public static a_2 a()
	{
		return new a_2();
	}

	public static class a_2
	{
		private final d mConfig = new d();

		public void a(int variant)
		{
			mConfig.mVariant = variant;
		}

		public void a(Bundle autoMatchCriteria)
		{
			mConfig.mAutoMatchCriteria = autoMatchCriteria;
		}

		public void a(ArrayList<String> invitees)
		{
			mConfig.mInvitees = invitees;
		}

		public d a()
		{
			return mConfig;
		}
	}
}
