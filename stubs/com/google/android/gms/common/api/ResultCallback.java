// Stands in for Play services' ResultCallback: takes a call's result once it is ready.
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
	public void onResult(R result);
}
