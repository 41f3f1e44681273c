package com.tornelor.fast.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.buongiorno.wrapper.StartActivity;

public class StaticHelper
{
	private static Context mContext;

	// Keeps the application context for openUrl.
	public static void setup(Context c)
	{
		mContext = c.getApplicationContext();
	}

	// Opens the store's list of the maker's games, the apps under "uk.co.zalnovik.".
	public static void openUrl()
	{
		Intent intent = new Intent("uk.co.zalnovik.solitaire.intent.action.VIEW");
		intent.setData(Uri.parse("market://search?q=uk.co.zalnovik."));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			StartActivity.startActivity(mContext, intent);
		}
		catch ( Exception error )
		{
		}
	}
}
