/*
 * Queues Universal Analytics hits as '|'-delimited key/value strings in a SharedPreferences list
 * and sends them one at a time to the Google Analytics collect endpoint. Each send method builds
 * the common parameters with buildHitParams, appends its own pairs and calls sendHit, which stores
 * the hit with saveHit and then calls flushQueue. flushQueue pops the oldest hit and sends it; the
 * response callback calls flushQueue again with skipSend set, so the queue drains one request at a
 * time. The shared sending flag keeps new calls from starting a second chain. A start page view is
 * not sent itself but schedules a delayed end page view.
 */
package com.tornelor.fast.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.tornelor.fast.connection.AnalyticsRequest;
import com.tornelor.fast.connection.HttpSender;
import com.tornelor.fast.listener.ConnectionListener;
import com.tornelor.fast.tools.CampaignInfo;
import com.tornelor.fast.utils.AppInfoHelper;
import com.tornelor.fast.utils.StaticHelper;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/*
 * queues Universal Analytics hits and sends them to Google Analytics
 */
@Deprecated
public class UaAnalytics {
	
	/**
	 * Created lazily by getInstance.
	 */
	public static UaAnalytics instance; 
    /**
     * Number of stored hits, as counted by loadQueueCount. When popHit finds the list empty and
     * this is nonzero, it queues a queueSent event carrying the count.
     */
    private int queueCount = 0;
    /**
     * Set while a send chain runs; flushQueue calls with skipSend false return at once while it is
     * set, and the paths that end the chain clear it.
     */
    private boolean sending = false;
    /**
     * Set from Debug.DEBUG_ANALYTICS on each buildHitParams call; it turns on console logging and
     * selects the debug tracking id.
     */
    boolean debug = false;
    
    /**
     * Static tag overwritten at the start of most methods and returned by getTraceTag.
     */
    private static String traceTag;

	/**
	 * submit all items from the queue to Google
	 * @param context
	 */
    void flushQueue(Context context, boolean skipSend)
    {
        // skipSend is true only for continuation calls, from response callbacks and from the
        // skip-invalid-hit path, so they may proceed while sending is already set.
        traceTag = "FAST_TID_A2_VOID";
    	
        if (!isEnabled())
    		return;
    	try
    	{
	        if(sending && !skipSend) return;
	
	        // Claimed before the checks below, so each check that gives up must reset it, or later
	        // sendHit calls would never start a chain.
	        sending = true;
	        if(context == null)
	        {
	            sending = false;
	            return;
	        }
	        if (!AppInfoHelper.get().isOnline(context)) 
	        {
	        	sending = false;
				return;
			}
	        String nextEvent = popHit(context);
	        if(nextEvent == null)
	        {
	            sending = false;
	            return;
	        }
	        // Strips leftover separators, so an entry made only of separators counts as empty and
	        // ends the chain.
	        nextEvent = nextEvent.replace("----AZA----","");
	
	        if (nextEvent.isEmpty())
	        {
	            sending = false;
	            return;
	        }
	        
	        String[] params = nextEvent.split("\\|");
	        // A hit with fewer than two fields has no key/value pair, for example "abc" splits
	        // into one element. It is dropped and the next hit is popped.
	        if (params == null || params.length <= 1)
	        {
	        	// nothing usable here, continue with the next hit
	        	flushQueue(context, true);
	        	return;
	        }
	        boolean doItDelayed = false;
        	try
        	{
	        	// Looks for the key sc followed by the value start, which sendPageView adds.
	        	for (int i = 0; i < params.length; i++)
	        	{
	        		if (params[i].equals("sc") && params[i+1].equals("start"))
	        		{
	        			// this is the sendPageView call
	        			doItDelayed = true;
	    		        break;        			
	        		}
	        	}
        	}
        	catch(Throwable ex) {
        		sending = false;
        	}
	        	
        	// a start page view is answered by a delayed end page view instead of being sent
        	if (doItDelayed)
        	{	        	
        		try
        		{
        			// Handler() uses the calling thread's Looper. The task runs after 5000 ms and
        			// its listener continues the queue, so sending stays set in the meantime.
        			Handler h = new Handler();	        
        			h.postDelayed(new SendPageViewTask(this, context), 5000);
        		}
        		catch(Throwable ex)
        		{
        			sending = false;
        		}
        		// The start hit itself is not sent; the chain resumes when the response to the end
        		// page view arrives.
        		return;
        	}

			final String googleUrl = "https://www.google-analytics.com/collect";

			AnalyticsRequest request = new AnalyticsRequest();
			// The array alternates keys and values, for example "v|1|t|event" becomes [v, 1, t,
			// event].
			request.params = params;
			request.listener = new ConnectionListener() {

				@Override
				public void onResponse(String res, String error) {
					if (debug)
						System.out.println("FAST ANALYTICS " + res);
					// Every response, including an error, continues with the next stored hit; the
					// chain ends when popHit returns null and sending is cleared.
					flushQueue(context, true);
				}

				@Override
				public void onData(byte[] data) {}
			};

			HttpSender.send(request, new String[] { googleUrl });
	
        }
        catch(Throwable ex)
        {
        	sending = false;
        	if (debug)
        	    ex.printStackTrace();
        }
    }
	
	
	/**
	 * returns the running UA object
	 * @return
	 */
	public static UaAnalytics getInstance()
	{
		// The first call creates the object with sending false.
		if (instance == null)
		{
			instance = new UaAnalytics ();
			instance.sending = false;
		}
		return instance;
	}
	
	/**
	 * stores a hit item into the shared preferences
	 * @param context
	 * @param params
	 */
	private void saveHit(Context context, String params) 
	{
	    traceTag = "FAST_TID_A2_VOID";
	    
		if (!isEnabled())
			return;
		
		try
		{
			// Every stored hit gets a timestamp pair appended, as in "...|el|x|AzaTimer|<current
			// millis>".
			params += "|AzaTimer|" + System.currentTimeMillis();
		
			if (debug)
				System.out.println("FAST ANALYTICS save " + params);
			// Mode 0 is Context.MODE_PRIVATE.
			SharedPreferences preferences = context.getSharedPreferences("Spaghetti_Analytics", 0);
			String list = preferences.getString("AnalList", new String());
			String[] listSplit = list.split("----AZA----");
			
			if (debug)
				System.out.println("FAST ANALYTICS list before " + list);
			
			// With 100 or more stored hits, only the last 100 are kept before the new one is
			// appended, so the list holds at most 101 entries after this call.
			if (listSplit.length >= 100)
			{
				// shorten it
				String newList = "";
				for (int i = listSplit.length - 100; i < listSplit.length; i++)
				{
					newList += listSplit[i];
					if (i < listSplit.length - 1)
						newList += "----AZA----";
				}
				
				list = newList;
			}
			
			// The separator goes only between entries, so an empty list receives the hit alone.
			if (!list.isEmpty())
				list += "----AZA----";
				
			list += params;
				
			// sanitize
			list = collapseSeparators(list);
			
			// commit writes synchronously, so the popHit in the flushQueue that follows sees the
			// new entry.
			preferences.edit().putString("AnalList", list).commit();
		}
		catch(Throwable ex)
		{
			if (debug)
				ex.printStackTrace();
		}
	}	
	
	/**
	 * returns whether Analytics is enabled
	 * @return
	 */
    public static boolean isEnabled()
    {
        traceTag = "FAST_TID_A2_FALSE";
    	
    	// Every public sending method and most helpers return early when Analytics.Enable is
    	// false.
    	return StaticHelper.getBooleanElement("Analytics.Enable");
    }
    
    /**
     * retrieves a new queue count from disk
     * @param context
     */
    private void loadQueueCount(Context context)
    {
        traceTag = "FAST_TID_A2_VOID";
    	
    	try
    	{
			SharedPreferences prefs = context.getSharedPreferences("Spaghetti_Analytics", 0);
			String nextEvent = prefs.getString("AnalList", new String());
            // An empty list counts as zero, because splitting an empty string would yield one
            // empty element and a count of one.
            if(nextEvent != null && !nextEvent.isEmpty())
            {
                String[] split = nextEvent.split("----AZA----");
                queueCount = split.length;
            }
            else
            {
            	queueCount = 0;
            }
    	}
    	catch(Throwable ex)
    	{
    		queueCount = 0;
    	}
    }
    
    /**
     * pops the first hit from the store
     * @param context
     * @return
     */
    private String popHit(Context context) 
    {
        traceTag = "FAST_TID_A2_NULL";
    	
        if (!isEnabled())
    		return null;
		try
		{
			SharedPreferences prefs = context.getSharedPreferences("Spaghetti_Analytics", 0);
			String nextEvent = prefs.getString("AnalList", new String());
	
	        // An empty list with a pending count still produces one queueSent event before the
	        // queue reports that nothing is left.
	        if(nextEvent == null || nextEvent.isEmpty())
	        {
	            if (queueCount == 0)
	            	return null;

	            // add a notification about our queue size
	            if (!isEnabled())
	        		return null;
	            
	        	 try
	        	 {
	                if(debug)
	                    System.out.println("FAST ANALYTICS queue " + queueCount);
	
	                String word = buildHitParams(context) + "t|event|ec|Game_Behavior|ea|queueSent|el|"+queueCount;
	
	
	                // Reset before sendHit, so the queued event does not trigger another queueSent
	                // the next time the list runs empty.
	                queueCount = 0;
	                sendHit(context, word);
	                // sendHit stored the event but could not send it while sending is set, so the
	                // list is read again to pick it up here.
	                nextEvent = prefs.getString("AnalList", new String());
	            }
	            catch(Throwable ex)
	            {
	            	if(debug)
	            		ex.printStackTrace();
	            }
	        }
	        
			// Entries are separated by the "----AZA----" marker. For "a----AZA----b----AZA----c",
			// "a" is returned and "b----AZA----c" is written back.
			String[] split = nextEvent.split("----AZA----");

			if (debug)
				System.out.println("FAST ANALYTICS list before " + nextEvent);

			String remaining = "";

			// A single entry leaves remaining empty, which clears the stored list.
			if (split.length != 1)
			{
				for (int i = 1; i < split.length; i++)
				{
					remaining += split[i];
					if (i < split.length - 1)
						remaining += "----AZA----";
				}
			}


			String word = split[0];

			prefs.edit().putString("AnalList", remaining).commit();

			if (debug)
				System.out.println("FAST ANALYTICS found " + word);

			if (debug)
				System.out.println("FAST ANALYTICS list will be " + remaining);
			return word;
		}
		catch(Throwable ex)
		{
			if(debug)
			{
				ex.printStackTrace();
				System.out.println("FAST ANALYTICS cahsed on send ");

			}			
		}

		if (debug)
			System.out.println("FAST ANALYTICS nothing found ");

		return null;
	}

    /**
     * tries to sanitize broken lists 
     * @param list
     * @return
     */
	private String collapseSeparators(String list)
	{
	    traceTag = "FAST_TID_A2_NULL";
	    
		if (!isEnabled())
			return list;
		
		try
		{
			// Doubled separators come from empty entries. Each replace shortens the runs and the
			// recursion repeats until none remain, so three in a row become two and then one.
			if (list.contains("----AZA--------AZA----"))
			{
				list = list.replace("----AZA--------AZA----", "----AZA----");
				list = collapseSeparators(list);
			}
				
			return list;
		}
		catch(Throwable ex)
		{
			if (debug)
    		    ex.printStackTrace();
		}
		return list;
	}
	
	public String getTraceTag()
	{
	    return traceTag;
	}

	public String getClientId(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences (
				"Spaghetti_Analytics", 0);
		// Generated once and persisted, so the same client id is reused across launches and is
		// also passed to GA4 as ocid by the dispatcher.
		String uuid = preferences.getString("UUID", null);
		if (uuid == null)
		{

			UUID id = UUID.randomUUID();
			uuid = id.toString();
			preferences.edit().putString("UUID", uuid).commit();

		}
		return uuid;
	}
	
	/**
	 * adds a notification event
	 */
	public void sendNotificationEvent(Context context, int id, boolean isGMG, boolean isClick)
	{
	    traceTag = "FAST_TID_A2_VOID";
	    
		if (!isEnabled())
			return;
		
		try
		{
			String word = buildHitParams(context);
			String category = isGMG ? "Notification_GMG" : "Notification_GetBack";
			// Key order does not matter to the receiver; the notification id is the label and
			// click or load is the action.
			word += "t|event|ec|" + category + "|el|" + id + "|ea|" + (isClick ? "click" : "load");
			
			sendHit(context, word);
		}
		catch(Throwable ex)
		{
			if (debug)
    		    ex.printStackTrace();
		}
	}
	
	/**
	 * adds an analytics event into the queue
	 * @param context
	 * @param params
	 */
	public void sendHit(Context context, String params)
	{
	    traceTag = "FAST_TID_A2_VOID";
	    
		if (!isEnabled())
			return;		

        // Concatenating a null result from buildHitParams gives text starting with "null"; such
        // hits are dropped instead of being stored.
        if(params != null && params.startsWith("null"))
            return;

		saveHit(context, params);
		
		// With skipSend false, this starts a chain only if none is running; otherwise the running
		// chain picks up the stored hit later.
		flushQueue(context, false);
	}

	/**
	 * logs an interaction on the menu
	 * @param c
	 * @param action
	 * @param label
	 */
	public void sendGetMoreGamesEvent(Context c, String action, String label)
	{
	    traceTag = "FAST_TID_A2_VOID";
	    
		if (!isEnabled())
			return;
		
		try
		{
			String word = buildHitParams(c) + "t|event|ec|GetMoreGames|ea|"+ action +"|el|"+ label;

			sendHit(c, word);
		}
		catch(Throwable ex)
		{
			if (debug)
    		    ex.printStackTrace();
		}
	}	
	
    /**
     * builds the hit parameters that are common for all UA hits
     * @param c
     * @return
     */
	public String buildHitParams(Context c)
	{
		getTraceTag();
		
	    traceTag = "FAST_TID_A2_NULL";
	    
		if (!isEnabled())
			return null;
		
		// Read on every call, so the debug setting can change between hits.
		debug = StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS");
		String word = null;
		try
		{
			StaticHelper.setup(c);

			String cid = getClientId(c);
			CampaignInfo campInfo = AppInfoHelper.get().getCampaignInfo();
			// Later settings win. The name comes from campaign info, then System.EngineChannel,
			// then System.ForceCampaignName. The source comes from campaign info, then
			// System.EngineCampaignSource, then System.Channel, then System.ForceCampaignSource.
			String campaignName = "default";
			String campaignSource = "default";
			if (campInfo != null) 
			{
				campaignName = campInfo.getCampaignName();
				campaignSource = campInfo.getCampaignSource();
			}
			
			if (StaticHelper.getStringElement("System.EngineChannel") != null)
			{
				campaignName = StaticHelper.getStringElement("System.EngineChannel");
			}
			
			if (StaticHelper.getStringElement("System.ForceCampaignName") != null)
			{
				campaignName = StaticHelper.getStringElement("System.ForceCampaignName");
			}
			
			
			if (StaticHelper.getStringElement("System.EngineCampaignSource") != null)
			{
				campaignSource = StaticHelper.getStringElement("System.EngineCampaignSource");
			}
			
			if (StaticHelper.getStringElement("System.Channel") != null)
			{
				campaignSource = StaticHelper.getStringElement("System.Channel");
			}
			
			if (StaticHelper.getStringElement("System.ForceCampaignSource") != null)
			{
				campaignSource = StaticHelper.getStringElement("System.ForceCampaignSource");
			}			
			
            String analyticsName = AppInfoHelper.get().getAppName(c);

            if(StaticHelper.getStringElement("Analytics.ForceAnalyticsName") != null)
                analyticsName = StaticHelper.getStringElement("Analytics.ForceAnalyticsName");
			
			// The trailing '|' lets callers append key|value pairs directly. Debug mode selects a
			// different tracking id.
			if(debug)
				word = "aip|0|v|1|tid|UA-XXXXXXXX-4|cn|"+ campaignName +"|cs|"+ campaignSource +"|cid|"+ cid +"|an|"+  analyticsName +"|aid|"+ c.getPackageName() +"|av|" + StaticHelper.getStringElement("Analytics.Version")+"|";
			else
				word = "aip|0|v|1|tid|UA-XXXXXXXX-3|cn|"+ campaignName +"|cs|"+ campaignSource +"|cid|"+ cid +"|an|"+  analyticsName +"|aid|"+ c.getPackageName() +"|av|" + StaticHelper.getStringElement("Analytics.Version")+"|";
			
		}
		catch(Throwable ex)
		{
			if (debug)
	    		ex.printStackTrace();
		}
		
		return word;
	}
	
	/**
	 * Has an empty body, so sendCurrentPage and AnalyticsDispatcher.sendHit have no further
	 * effect.
	 */
	public void logPageOpened(Context context, String pageName) {}
	
	/**
	 * returns the client and campaign parameters as a URL query string
	 * @param context
	 * @return
	 */
	public String buildUaParams(Context context)
	{
	    traceTag = "FAST_TID_A2_NULL";
	    
		if (!isEnabled())
			return null;
		
		String word = null;
		try
		{
			StaticHelper.setup(context);

			String cid = getClientId(context);
			CampaignInfo campInfo = AppInfoHelper.get().getCampaignInfo();
			String campaignName = "default";
			String campaignSource = "default";
			if (campInfo != null)
			{
				campaignName = campInfo.getCampaignName();
				campaignSource = campInfo.getCampaignSource();
			}

			if (StaticHelper.getStringElement("System.EngineChannel") != null)
			{
				campaignName = StaticHelper.getStringElement("System.EngineChannel");
			}

			if (StaticHelper.getStringElement("System.ForceCampaignName") != null)
			{
				campaignName = StaticHelper.getStringElement("System.ForceCampaignName");
			}


			if (StaticHelper.getStringElement("System.EngineCampaignSource") != null)
			{
				campaignSource = StaticHelper.getStringElement("System.EngineCampaignSource");
			}

			if (StaticHelper.getStringElement("System.Channel") != null)
			{
				campaignSource = StaticHelper.getStringElement("System.Channel");
			}

			if (StaticHelper.getStringElement("System.ForceCampaignSource") != null)
			{
				campaignSource = StaticHelper.getStringElement("System.ForceCampaignSource");
			}

			String analyticsName = AppInfoHelper.get().getAppName(context);

            if(StaticHelper.getStringElement("Analytics.ForceAnalyticsName") != null)
                analyticsName = StaticHelper.getStringElement("Analytics.ForceAnalyticsName");

			// The campaign values and the app name are URL-encoded, and av is left empty.
			word = "cid=" + cid + "&cn=" + URLEncoder.encode(String.valueOf(campaignName), "UTF-8") + "&cs=" + URLEncoder.encode(String.valueOf(campaignSource), "UTF-8") + "&an=" + URLEncoder.encode(analyticsName, "UTF-8") + "&av=";
		}
		catch(Throwable ex)
		{
			if (debug)
	    		ex.printStackTrace();
		}

		return word;
	}
	
	/**
	 * logs if the user looked at the publisher page
	 * @param context
	 */
	public void sendPageView(Context context)
	{
	    traceTag = "FAST_TID_A2_VOID";
	    
		if (!isEnabled())
			return;
		try
		{
            // get the last count before we log 
            loadQueueCount(context);
			String paramString = buildHitParams(context);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			String localeString =  Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
			// sc|start marks this hit for flushQueue, which does not send it but schedules an end
			// page view built only from the common parameters.
			paramString += "t|pageview|dp|/|sc|start|sr|"+w+"x"+h+"|ul|" +localeString+"|cd1|model|cm1|"+ android.os.Build.MODEL+"|cd2|version|cm2|"+StaticHelper.currentVersion();
			
			sendHit(context, paramString);
		}
		catch(Throwable ex)
		{
			if (debug)
	    		ex.printStackTrace();
		}
	}

    /**
     * user started a game
     * @param context
     */
    public void sendGameStart(Context context)
    {
        traceTag = "FAST_TID_A2_VOID";
        
		if (!isEnabled())
			return;
		try
		{
            String paramString = buildHitParams(context);
            paramString += "t|event|ec|Game_Behavior|ea|gameStart|el|game_start";

			sendHit(context, paramString);
		}
		catch(Throwable ex)
		{
			if (debug)
	    		ex.printStackTrace();
		}
    }
    
    public void sendCurrentPage(Context context)
    {
        traceTag = "FAST_TID_A2_VOID";
        
    	try
    	{
            String analyticsName = AppInfoHelper.get().getAppName(context);

			if(StaticHelper.getStringElement("Analytics.ForceAnalyticsName") != null)
				analyticsName = StaticHelper.getStringElement("Analytics.ForceAnalyticsName");

    		// The string is built and passed to logPageOpened, which does nothing with it.
    		String params = "t|pageview|dp|"+ analyticsName +"|sc|start";
			logPageOpened(context, params);
    	}
    	catch(Throwable ex)
    	{
    		ex.printStackTrace();
    	}
    }
}
