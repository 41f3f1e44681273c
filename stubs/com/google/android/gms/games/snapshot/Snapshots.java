// Stands in for Play Games' saved-games API (Snapshots): saved games are kept in the client's
// memory. A commit made from an out-of-date copy is kept as a conflict, which the next open
// reports (status 4004) until it is resolved.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class Snapshots
{
	// open, creating an empty saved game when there is none
	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound)
	{
		Snapshot stored = client.mSnapshots.get(name);
		// createIfNotFound is ignored and a missing saved game is always created, where Play Games
		// given false reports it not found.
		if (stored == null)
		{
			stored = new Snapshot(name, null, new byte[0], System.currentTimeMillis());
			client.mSnapshots.put(name, stored);
		}
		Snapshot conflict = client.mConflicts.get(name);
		if (conflict != null)
			return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(4004, stored.open(), conflict.open(), name));
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(0, stored.open(), null, null));
	}

	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change)
	{
		Snapshot committed = new Snapshot(snapshot.mName, null, snapshot.mData, System.currentTimeMillis());
		if (client.mSnapshots.get(snapshot.mName) == snapshot.mBase)
			client.mSnapshots.put(snapshot.mName, committed);
		else
			client.mConflicts.put(snapshot.mName, committed);
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult());
	}

	// resolve a conflict with the given snapshot
	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot)
	{
		Snapshot resolved = new Snapshot(conflictId, null, snapshot.mData, System.currentTimeMillis());
		client.mSnapshots.put(conflictId, resolved);
		client.mConflicts.remove(conflictId);
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(0, resolved.open(), null, null));
	}

	public static class OpenSnapshotResult
	{
		private final Status mStatus;
		private final Snapshot mSnapshot;
		private final Snapshot mConflictingSnapshot;
		private final String mConflictId;

		OpenSnapshotResult(int status, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId)
		{
			mStatus = new Status(status);
			mSnapshot = snapshot;
			mConflictingSnapshot = conflictingSnapshot;
			mConflictId = conflictId;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public Snapshot getSnapshot()
		{
			return mSnapshot;
		}

		public Snapshot getConflictingSnapshot()
		{
			return mConflictingSnapshot;
		}

		public String getConflictId()
		{
			return mConflictId;
		}
	}

	public static class CommitSnapshotResult
	{
		public Status getStatus()
		{
			return new Status(0);
		}
	}
}
