// Stands in for Play services' Status: a status code, 0 meaning success.
package com.google.android.gms.common.api;

public class Status
{
	private final int mCode;

	public Status(int code)
	{
		mCode = code;
	}

	public int getStatusCode()
	{
		return mCode;
	}

	/**
	 * Only 0 counts as success here, unlike Play services, which also treats negative codes as
	 * success.
	 */
	public boolean isSuccess()
	{
		return mCode == 0;
	}
}
