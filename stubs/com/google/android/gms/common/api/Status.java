// Stands in for Play services' Status: a status code, 0 meaning success.
package com.google.android.gms.common.api;

public class Status
{
	private final int mCode;

	public Status(int code)
	{
		mCode = code;
	}

	// status code
	public int Ea()
	{
		return mCode;
	}

	// success
	public boolean Ga()
	{
		return mCode == 0;
	}
}
