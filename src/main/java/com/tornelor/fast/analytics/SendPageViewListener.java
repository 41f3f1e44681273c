/*
 * Handles the response to the delayed end page view. Whatever the result or error, it logs the
 * response in debug mode and resumes draining the UA queue.
 */
package com.tornelor.fast.analytics;

import com.tornelor.fast.listener.ConnectionListener;

class SendPageViewListener implements ConnectionListener
{
	final SendPageViewTask task;

	SendPageViewListener(SendPageViewTask task)
	{
		this.task = task;
	}
	
	@Override
	public void onResponse(String res, String error) 
	{
		if(task.uaAnalytics.debug)
			System.out.println("FAST ANALYTICS "+ res);
		
		// proceed to next send 
		task.uaAnalytics.flushQueue(task.context, true);
	}
	
	@Override
	public void onData(byte[] data)
	{
		
	}
}
