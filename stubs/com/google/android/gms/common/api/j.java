// Stands in for Play services' result callback (ResultCallback), under the name the code imports.
package com.google.android.gms.common.api;

public interface j<R>
{
	public void onResult(R result);
}
