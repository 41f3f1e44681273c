// Stands in for Play Games' turn-based multiplayer API (TurnBasedMultiplayer), under the name the
// code imports: no other player can be reached here, so every request fails with status 6
// (operation failed) and carries no match, and no match update ever arrives.
package com.google.android.gms.games.multiplayer.b;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class f
{
	static final Status FAILED = new Status(6);

	// cancel
	public PendingResult<a_2> d(GoogleApiClient client, String matchId)
	{
		return new PendingResult<a_2>(new a_2());
	}

	// finish
	public PendingResult<e> e(GoogleApiClient client, String matchId)
	{
		return new PendingResult<e>(new e());
	}

	// leave during one's turn
	public PendingResult<c> a(GoogleApiClient client, String matchId, String pendingParticipantId)
	{
		return new PendingResult<c>(new c());
	}

	// leave
	public PendingResult<c> c(GoogleApiClient client, String matchId)
	{
		return new PendingResult<c>(new c());
	}

	// load
	public PendingResult<d> b(GoogleApiClient client, String matchId)
	{
		return new PendingResult<d>(new d());
	}

	// rematch
	public PendingResult<b_2> a(GoogleApiClient client, String matchId)
	{
		return new PendingResult<b_2>(new b_2());
	}

	// create
	public PendingResult<b_2> a(GoogleApiClient client, com.google.android.gms.games.multiplayer.b.d config)
	{
		return new PendingResult<b_2>(new b_2());
	}

	// the match inbox screen's intent
	public Intent a(GoogleApiClient client)
	{
		return new Intent();
	}

	// the select-opponents screen's intent
	public Intent a(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch)
	{
		return new Intent();
	}

	// register the match update listener
	public void a(GoogleApiClient client, com.google.android.gms.games.multiplayer.b.a_2 listener)
	{
	}

	// cancel result
	public static class a_2
	{
		public Status getStatus() { return FAILED; }
	}

	// create (initiate) result
	public static class b_2
	{
		public Status getStatus() { return FAILED; }
		public com.google.android.gms.games.multiplayer.b.b_2 wa() { return null; }
	}

	// leave result
	public static class c
	{
		public Status getStatus() { return FAILED; }
		public com.google.android.gms.games.multiplayer.b.b_2 wa() { return null; }
	}

	// load result
	public static class d
	{
		public Status getStatus() { return FAILED; }
		public com.google.android.gms.games.multiplayer.b.b_2 wa() { return null; }
	}

	// update (finish) result
	public static class e
	{
		public Status getStatus() { return FAILED; }
		public com.google.android.gms.games.multiplayer.b.b_2 wa() { return null; }
	}
}
