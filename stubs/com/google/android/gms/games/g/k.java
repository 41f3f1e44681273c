// Stands in for Play Games' saved-games API (Snapshots), under the name the code imports: saved
// games are kept in the client's memory. A commit made from an out-of-date copy is kept as a
// conflict, which the next open reports (status 4004) until it is resolved.
package com.google.android.gms.games.g;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class k
{
	// open, creating an empty saved game when there is none
	public PendingResult<b_2> a(GoogleApiClient client, String name, boolean createIfNotFound)
	{
		com.google.android.gms.games.g.a_2 stored = client.mSnapshots.get(name);
		if (stored == null)
		{
			stored = new com.google.android.gms.games.g.a_2(name, null, new byte[0], System.currentTimeMillis());
			client.mSnapshots.put(name, stored);
		}
		com.google.android.gms.games.g.a_2 conflict = client.mConflicts.get(name);
		if (conflict != null)
			return new PendingResult<b_2>(new b_2(4004, stored.open(), conflict.open(), name));
		return new PendingResult<b_2>(new b_2(0, stored.open(), null, null));
	}

	// commit
	public PendingResult<a_2> a(GoogleApiClient client, com.google.android.gms.games.g.a_2 snapshot, g change)
	{
		com.google.android.gms.games.g.a_2 committed = new com.google.android.gms.games.g.a_2(snapshot.mName, null, snapshot.mData, System.currentTimeMillis());
		if (client.mSnapshots.get(snapshot.mName) == snapshot.mBase)
			client.mSnapshots.put(snapshot.mName, committed);
		else
			client.mConflicts.put(snapshot.mName, committed);
		return new PendingResult<a_2>(new a_2());
	}

	// resolve a conflict with the given snapshot
	public PendingResult<b_2> a(GoogleApiClient client, String conflictId, com.google.android.gms.games.g.a_2 snapshot)
	{
		com.google.android.gms.games.g.a_2 resolved = new com.google.android.gms.games.g.a_2(conflictId, null, snapshot.mData, System.currentTimeMillis());
		client.mSnapshots.put(conflictId, resolved);
		client.mConflicts.remove(conflictId);
		return new PendingResult<b_2>(new b_2(0, resolved.open(), null, null));
	}

	// open result
	public static class b_2
	{
		private final Status mStatus;
		private final com.google.android.gms.games.g.a_2 mSnapshot;
		private final com.google.android.gms.games.g.a_2 mConflictingSnapshot;
		private final String mConflictId;

		b_2(int status, com.google.android.gms.games.g.a_2 snapshot, com.google.android.gms.games.g.a_2 conflictingSnapshot, String conflictId)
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

		// snapshot
		public com.google.android.gms.games.g.a_2 xa()
		{
			return mSnapshot;
		}

		// conflicting snapshot
		public com.google.android.gms.games.g.a_2 ya()
		{
			return mConflictingSnapshot;
		}

		// conflict id
		public String Aa()
		{
			return mConflictId;
		}
	}

	// commit result
	public static class a_2
	{
		public Status getStatus()
		{
			return new Status(0);
		}
	}
}
