// Stands in for the Play licensing library's (LVL) Policy: the reasons a licence answer carries.
package com.google.android.vending.licensing;

public interface Policy
{
	public static final int NOT_LICENSED = 0x0231;
	public static final int RETRY = 0x0123;
}
