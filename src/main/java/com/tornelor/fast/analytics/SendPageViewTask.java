/*
 * Runs five seconds after flushQueue pops a start page view. It builds a matching end page view
 * from the common hit parameters, splits it on '|' into alternating keys and values, and sends it
 * straight to the collect endpoint without storing it.
 */
package com.tornelor.fast.analytics;

import android.content.Context;

import com.tornelor.fast.connection.AnalyticsRequest;
import com.tornelor.fast.connection.HttpSender;

class SendPageViewTask implements Runnable
{
	final UaAnalytics uaAnalytics;
	final Context context;

	SendPageViewTask(UaAnalytics ua, Context context)
	{
		this.uaAnalytics = ua;
		this.context = context;
	}
	
	@Override
	public void run()
	{
		String word = uaAnalytics.buildHitParams(context) + "t|pageview|dp|/|sc|end";
		
		String[] params = word.split("\\|");

		// do the send
		final String googleUrl = "https://www.google-analytics.com/collect";
		
		AnalyticsRequest request = new AnalyticsRequest ();
		request.params = params;
		request.listener = new SendPageViewListener(this);
		
		HttpSender.send(request, new String[] {googleUrl});	
	}
}
