// Stands in for the Play licensing library's (LVL) LicenseCheckerCallback: the answers a licence check gives.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}
