// Stands in for the distributor's package-info filter: the package info is used as the system gives it.
package com.buongiorno.wrapper.util;

import android.content.pm.PackageInfo;

public class Utils
{
	public static void filterPackageInfo(PackageInfo info)
	{
	}
}
