// Stands in for the Play licensing library's (LVL) LicenseChecker and the licence server behind it:
// the server always refuses, answering NOT_LICENSED on the main thread after the check is made.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(final LicenseCheckerCallback callback)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	// Opens the app's store page.
	public void followLastLicensingUrl(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch ( Exception error )
		{
		}
	}

	// Drops an answer not yet given.
	public void onDestroy()
	{
		mHandler.removeCallbacksAndMessages(null);
	}
}
