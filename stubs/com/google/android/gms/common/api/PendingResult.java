// Stands in for Play services' PendingResult: the in-memory games calls finish at once, so the
// result is already here when it is asked for.
package com.google.android.gms.common.api;

public class PendingResult<R>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	// Hands the result to the callback.
	public void setResultCallback(ResultCallback<? super R> callback)
	{
		callback.onResult(mResult);
	}

	// Returns the result.
	public R await()
	{
		return mResult;
	}
}
