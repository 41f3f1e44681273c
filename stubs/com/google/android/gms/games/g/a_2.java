// Stands in for Play Games' Snapshot (a saved game), under the name the code imports: its name, its
// contents and when it was last committed, with the stored version it was opened from.
package com.google.android.gms.games.g;

import java.io.IOException;

public class a_2
{
	final String mName;
	final a_2 mBase;
	byte[] mData;
	final long mModified;

	a_2(String name, a_2 base, byte[] data, long modified)
	{
		mName = name;
		mBase = base;
		mData = data;
		mModified = modified;
	}

	// a copy to hand out, opened from this one
	a_2 open()
	{
		return new a_2(mName, this, mData, mModified);
	}

	// contents
	public Contents ua()
	{
		return new Contents();
	}

	// metadata
	public Metadata ta()
	{
		return new Metadata();
	}

	public class Contents
	{
		// read
		public byte[] va() throws IOException
		{
			return mData;
		}

		public void writeBytes(byte[] data)
		{
			mData = data;
		}
	}

	public class Metadata
	{
		// last modified time, in milliseconds
		public long L()
		{
			return mModified;
		}
	}
}
