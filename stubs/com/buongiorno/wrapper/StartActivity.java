// Stands in for the distributor's activity-launch wrapper: starts the intent, handing the app's own
// VIEW action on as Intent.ACTION_VIEW so store and share links open.
package com.buongiorno.wrapper;

import android.content.Context;
import android.content.Intent;

public class StartActivity
{
	public static void startActivity(Context context, Intent intent)
	{
		if ( "uk.co.zalnovik.solitaire.intent.action.VIEW".equals(intent.getAction()) )
			intent.setAction(Intent.ACTION_VIEW);
		context.startActivity(intent);
	}
}
