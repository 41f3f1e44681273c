/*
 * Routes app analytics calls to GA4, Universal Analytics or both, depending on the boolean
 * settings "Analytics.GA4" and "Analytics.UA" read through StaticHelper. Most event methods test
 * each flag separately, so when both are set the same event reaches both back ends.
 * getTrackingParams instead prefers GA4 and falls back to UA. Page-view, hit and current-page
 * calls go only to UA, and session start goes only to GA4.
 */
package com.tornelor.fast.analytics;

import android.content.Context;

import com.tornelor.fast.utils.StaticHelper;

public class AnalyticsDispatcher 
{
	/**
	 * Returns the GA4 URL parameters with the UA client id appended as ocid when GA4 is on.
	 * Otherwise it returns the UA cid and campaign query string, or null when neither flag is set.
	 */
	public static String getTrackingParams(Context context)
	{
		if (StaticHelper.getBooleanElement("Analytics.GA4"))
		{
			// gmg
			return Ga4AnalyticsManager.getInstance().getGmgUrlParameters(context) + "&ocid=" + UaAnalytics.getInstance().getClientId(context);
		}
		else if (StaticHelper.getBooleanElement("Analytics.UA"))
		{
			return UaAnalytics.getInstance().buildUaParams(context);
		}
		
		return null;
	}
	
	public static void sendNotification(Context context, int id, boolean isGMG, boolean isClick)
	{
		if (StaticHelper.getBooleanElement("Analytics.GA4"))
		{
			// GA4 gets category, action and label; the numeric id becomes the label text, so id 7
			// gives "7".
			Ga4AnalyticsManager.getInstance().queueEvent(context, isGMG 
					? "Notification_GMG" : "Notification_GetBack", isClick ? "click" : "load", id+"");
		}
		
		if (StaticHelper.getBooleanElement("Analytics.UA"))
		{
			UaAnalytics.getInstance().sendNotificationEvent(context, id, isGMG, isClick);
		}
	}

	public static void sendHit(Context context, String hit)
	{
		if (StaticHelper.getBooleanElement("Analytics.UA"))
		{
			UaAnalytics.getInstance().logPageOpened(context, hit);
		}
	}
	
	/**
	 * @param c context
	 * @param action event action
	 * @param label event label
	 */
	public static void sendGetMoreGames(Context c, String action, String label)
	{
		if (StaticHelper.getBooleanElement("Analytics.GA4"))
		{
			Ga4AnalyticsManager.getInstance().queueEvent(c, "GetMoreGames", action, label);
		}
		
		if (StaticHelper.getBooleanElement("Analytics.UA"))
		{
			UaAnalytics.getInstance().sendGetMoreGamesEvent(c, action, label);
		}
	}
	
	/**
	 * public page view is hit
	 * @param context
	 */
	public static void sendPageView(Context context)
	{
		if (StaticHelper.getBooleanElement("Analytics.UA"))
		{
			UaAnalytics.getInstance().sendPageView(context);
		}
	}
	
	public static void sendOpenPage(Context c, String page)
	{
		// A page open is logged as a GetMoreGames event with action openPage and the page as the
		// label.
		sendGetMoreGames(c, "openPage", page);
	}

	public static void sendGameStart(Context context)
	{
		if (StaticHelper.getBooleanElement("Analytics.GA4"))
		{
			Ga4AnalyticsManager.getInstance().queueEvent(context, "Game_Behavior", "gameStart", "game_start");
		}

		if (StaticHelper.getBooleanElement("Analytics.UA"))
		{
			UaAnalytics.getInstance().sendGameStart(context);
		}
	}
	
	public static void sendCurrentPage(Context context)
	{
		if (StaticHelper.getBooleanElement("Analytics.UA"))
		{
			UaAnalytics.getInstance().sendCurrentPage(context);
		}
	}
	
	public static void startSession(Context context)
	{
		if (StaticHelper.getBooleanElement("Analytics.GA4"))
		{
			Ga4AnalyticsManager.getInstance().startQueue(context, true);
		}
	}
}
