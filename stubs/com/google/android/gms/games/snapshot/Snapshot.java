// Stands in for Play Games' Snapshot (a saved game): its name, its contents (SnapshotContents) and
// when it was last committed (SnapshotMetadata), with the stored version it was opened from.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class Snapshot
{
	final String mName;
	final Snapshot mBase;
	byte[] mData;
	final long mModified;

	Snapshot(String name, Snapshot base, byte[] data, long modified)
	{
		mName = name;
		mBase = base;
		mData = data;
		mModified = modified;
	}

	// a copy to hand out, opened from this one
	Snapshot open()
	{
		return new Snapshot(mName, this, mData, mModified);
	}

	public SnapshotContents getSnapshotContents()
	{
		return new SnapshotContents();
	}

	public SnapshotMetadata getMetadata()
	{
		return new SnapshotMetadata();
	}

	public class SnapshotContents
	{
		public byte[] readFully() throws IOException
		{
			return mData;
		}

		public void writeBytes(byte[] data)
		{
			mData = data;
		}
	}

	public class SnapshotMetadata
	{
		// last modified time, in milliseconds
		public long getLastModifiedTimestamp()
		{
			return mModified;
		}
	}
}
