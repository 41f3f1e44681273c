// Stands in for Play Games' turn-based multiplayer API (TurnBasedMultiplayer): no other player can
// be reached here, so every request fails with status 6 (operation failed) and carries no match,
// and no match update ever arrives.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class TurnBasedMultiplayer
{
	static final Status FAILED = new Status(6);

	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId)
	{
		return new PendingResult<CancelMatchResult>(new CancelMatchResult());
	}

	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId)
	{
		return new PendingResult<UpdateMatchResult>(new UpdateMatchResult());
	}

	public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, String pendingParticipantId)
	{
		return new PendingResult<LeaveMatchResult>(new LeaveMatchResult());
	}

	public PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId)
	{
		return new PendingResult<LeaveMatchResult>(new LeaveMatchResult());
	}

	public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId)
	{
		return new PendingResult<LoadMatchResult>(new LoadMatchResult());
	}

	public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId)
	{
		return new PendingResult<InitiateMatchResult>(new InitiateMatchResult());
	}

	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config)
	{
		return new PendingResult<InitiateMatchResult>(new InitiateMatchResult());
	}

	// the match inbox screen's intent
	public Intent getInboxIntent(GoogleApiClient client)
	{
		// Returns an empty Intent naming no activity, unlike Play Games, whose intent opens its
		// match inbox screen.
		return new Intent();
	}

	// the select-opponents screen's intent
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch)
	{
		// Ignores the player counts and the auto-match flag, which Play Games uses to set up the
		// screen its intent opens.
		return new Intent();
	}

	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener)
	{
	}

	public static class CancelMatchResult
	{
		public Status getStatus() { return FAILED; }
	}

	// create or rematch result
	public static class InitiateMatchResult
	{
		public Status getStatus() { return FAILED; }
		public TurnBasedMatch getMatch() { return null; }
	}

	public static class LeaveMatchResult
	{
		public Status getStatus() { return FAILED; }
		public TurnBasedMatch getMatch() { return null; }
	}

	public static class LoadMatchResult
	{
		public Status getStatus() { return FAILED; }
		public TurnBasedMatch getMatch() { return null; }
	}

	// finish result
	public static class UpdateMatchResult
	{
		public Status getStatus() { return FAILED; }
		public TurnBasedMatch getMatch() { return null; }
	}
}
