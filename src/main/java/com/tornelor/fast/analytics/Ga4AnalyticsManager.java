/*
 * Queues analytics events as JSON, keeps them in SharedPreferences while the app is paused, and
 * sends them one at a time over HTTP from a Handler-driven timer loop. It also loads a page in a
 * hidden WebView whose script reports a client id back through a JavaScript bridge; that id is
 * stored in preferences and written into each outgoing event. initGtag fetches the id, and
 * queueEvent appends to the in-memory queue that loadQueue fills lazily. startQueue or onResume
 * start processQueue, which reschedules itself every 5 or 10 seconds; onPause cancels the timers
 * and writes the queue back. All of these share the singleton's queue, its busy and self-closing
 * flags, and the WebView, container and activity fields.
 */
package com.tornelor.fast.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tornelor.fast.connection.AnalyticsRequest;
import com.tornelor.fast.connection.HttpSender;
import com.tornelor.fast.listener.ConnectionListener;
import com.tornelor.fast.tools.CampaignInfo;
import com.tornelor.fast.utils.StaticHelper;
import com.tornelor.fast.utils.AppInfoHelper;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Manage Gtag using GA4.
 * 
 */
public class Ga4AnalyticsManager {

	/*
	 * Handler for queue timers class wide.
	 */
	public Handler handler = new Handler();

	/*
	 * The current save queue of our analytics.
	 */
	private JSONArray queue = null;

	/*
	 * If we are busy handling our saved queue.
	 */
	private boolean queueBusy = false;

	/*
	 * Self closing request.
	 */
	private boolean selfClosingRequest = false;

	/*
	 * The hidden WebView used to extract the client id.
	 */
	private WebView webView;

	/*
	 * Our container, used to display and hide our webView.
	 */
	private ViewGroup view;

	/*
	 * Our game activity, used to save our client id after taking it and to destroy the WebView.
	 */
	private Activity activity;

	/*
	 * The class instance.
	 */
	private static Ga4AnalyticsManager instance;

	/*
	 * The trace tag of the last method call.
	 */
	private static String traceTag;

	/**
	 * Returns the singleton instance, creating it if needed.
	 * @return the instance
	 */
	public static Ga4AnalyticsManager getInstance() {
		traceTag = "FAST_TID_A3_NULL";

		if (instance == null) {

			// The Handler field is built with the no-argument constructor during construction, so
			// it binds to the looper of the thread that makes this first call; every queue timer
			// posted later runs on that thread.
			instance = new Ga4AnalyticsManager();
		}

		return instance;
	}

	/**
	 * method used to return the trace tag of the current method call stack.
	 * @return the trace tag.
	 */
	public String getTraceTag() {
		return traceTag;
	}

	/**
	 * Constructor of the class.
	 */
	private Ga4AnalyticsManager() {
		getTraceTag();
	}

	/**
	 * Get the client id
	 * @param pContext
	 * 		the needed android context.
	 * @return the client Id
	 */
	public String getClientId(Context pContext) {
		traceTag = "FAST_TID_A3_NULL";

		// Null is returned both when analytics is disabled and when no id has been stored yet;
		// processQueue and hasClientId treat null as "not ready".
		if (!UaAnalytics.isEnabled()) {
			return null;
		}

		// This is the same preferences file and key that saveClientId writes, so once the bridge
		// has reported an id it is kept across launches.
		SharedPreferences prefs = pContext.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE);

		return prefs.getString("ClientId", null);
	}

	/**
	 * Save the client id
	 * @param pContext
	 * 		the needed android context.
	 * @param clientId
	 * 		the clientId
	 */
	private void saveClientId(Context pContext, String clientId) {
		traceTag = "FAST_TID_A3_VOID";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS save Gtag ClientId.");
		}

		// The bridge passes the activity field as the context, so if destroyWebView or an earlier
		// bridge callback has already cleared it, the id is dropped here without being stored.
		if (!UaAnalytics.isEnabled() || pContext == null) {
			return;
		}

		SharedPreferences prefs = pContext.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE);

		// commit() writes synchronously, so the id is on disk before the bridge goes on to detach
		// the WebView.
		prefs.edit().putString("ClientId", clientId).commit();
	}

	/**
	 * Creates the hidden WebView and its JavaScript bridge used to retrieve the client id.
	 * @param pActivity
	 * 		the current activity.
	 */
	private void prepareWebView(Activity pActivity) {
		traceTag = "FAST_TID_A3_VOID";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS preparing the WebView.");
		}

		// Only builds and configures the WebView; attachWebView adds it to the layout and initGtag
		// loads the page, in that order, all on the UI thread where a WebView must be created.
		webView = new WebView(pActivity);

		WebSettings webSettings = webView.getSettings();

		// JavaScript must be on because the loaded page hands the client id back by calling the
		// bridge registered below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			WebView.setWebContentsDebuggingEnabled(true);

			webView.setWebChromeClient(new WebChromeClient() {
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d("FAST", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
					return super.onConsoleMessage(cm);
				}
			});
		}

		/*
		 * JavaScript Bridge used by our javascript to return the client id
		 */
		JavascriptBridge jsBridge = new JavascriptBridge(webView);

		// The bridge is exposed to page scripts under the name "JSInterface"; androidMsg is its
		// single annotated method and so the only call the page can make into it.
		webView.addJavascriptInterface(jsBridge, "JSInterface");

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

					System.out.println("FAST GA4 ANALYTICS SSL error: " + error.toString());
				}

				// Cancelling makes the page load fail on any certificate error, so no id arrives
				// and hasClientId stays false until initGtag runs again.
				handler.cancel();
			}
		});

		// Console messages are printed only when debug analytics is on; otherwise they are passed
		// straight to the default handling.
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {

				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

					System.out.println("FAST GA4 ANALYTICS" + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				}

				return super.onConsoleMessage(cm);
			}
		});

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Attach the hidden WebView to our container.
	 * @param container
	 * 		the ViewGroup to attach our webView to
	 */
	private void attachWebView(ViewGroup container) {
		traceTag = "FAST_TID_A3_VOID";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS attaching the WebView.");
		}

		// With no WebView or no container, nothing is attached.
		if (webView != null && container != null) {
			try {
				// A View can have only one parent, so it is first detached from any previous
				// container; addView on an attached view throws IllegalStateException.
				if (webView.getParent() != null) {
					((ViewGroup) webView.getParent()).removeView(webView);
				}

				container.removeView(webView);
				container.addView(webView);
			} catch (Throwable pThrowable) {
				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {
					pThrowable.printStackTrace();
				}
			}

			// A 1x1 pixel size keeps the page loaded and its scripts running while it is
			// practically invisible on screen.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);

			webView.setLayoutParams(params);
		}
	}

	public void destroyWebView(Activity activity) {
		// Tears down the WebView and clears the activity, view and webView fields, so a later
		// initGtag builds a fresh one. The container is looked up from the given activity only
		// when the view field is already null.
		traceTag = "FAST_TID_A3_VOID";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS destroying the WebView.");
		}

		if (webView == null) {
			return;
		}

		if (view == null) {

			view = (ViewGroup) activity.getWindow().findViewById(android.R.id.content);
		}

		// If no content view can be found, the WebView is neither removed nor destroyed and all
		// fields stay set.
		if (view == null) {
			return;
		}

		try {
			view.removeView(webView);
			// The view is removed from its container before destroy() is called on it.
			webView.destroy();
		} catch (Throwable pThrowable) {
			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {
				pThrowable.printStackTrace();
			}
		}

		this.activity = null;
		view = null;
		webView = null;
	}

	class JavascriptBridge {

		private WebView webView;

		public JavascriptBridge(WebView webView) {
			this.webView = webView;
		}

		@JavascriptInterface
		public void androidMsg(String pMsg) {
			traceTag = "FAST_TID_A3_VOID";

			try {
				// Expects a JSON string with a "client_id" member, for example
				// {"client_id":"abc.123"}, which stores "abc.123". Malformed input or a missing
				// member throws and is swallowed below, so nothing is stored and nothing is
				// detached.
				JSONObject jsonMsg = new JSONObject(pMsg);

				String clientId = jsonMsg.getString("client_id");

				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

					System.out.println("FAST GA4 ANALYTICS getting Client Id " + clientId);
				}

				saveClientId(activity, clientId);

				// Detaches only while the state set by initGtag is still complete; if any field
				// was cleared in the meantime, the WebView stays where it is.
				if (view != null && webView != null && activity != null) {

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							traceTag = "FAST_TID_A3_VOID";

							try {
								// Only removes the view from its container, with no destroy()
								// call. The fields are cleared afterwards, so a later
								// destroyWebView returns at its null check.
								view.removeView(webView);
							} catch (Throwable pThrowable) {
								if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {
									pThrowable.printStackTrace();
								}
							}

							activity = null;
							view = null;
							// The qualified name targets the manager's field, because the bridge
							// has its own webView field of the same name.
							Ga4AnalyticsManager.this.webView = null;
						}
					});
				}
			}
			catch (Throwable pThrowable) {
				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {
					pThrowable.printStackTrace();
				}
			}
		}
	}

	/**
	 * Method used to load a queue from prefs.
	 * @param pContext
	 * 		the ndeed Android context.
	 * @return The loaded queue.
	 */
	private JSONArray loadQueue(Context pContext) {
		traceTag = "FAST_TID_A3_NULL";

		// Preferences are read only while the in-memory queue is null, that is, on first use or
		// after saveQueue has reset it.
		if (queue == null) {

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				System.out.println("FAST GA4 ANALYTICS getting the queue.");
			}

			SharedPreferences prefs = pContext.getSharedPreferences("GA4_Analytics_Queue", Context.MODE_PRIVATE);

			String queueString = prefs.getString("Queue", null);

			// The stored copy is cleared as soon as it is read, so the in-memory array is the only
			// copy until saveQueue writes it back.
			prefs.edit().clear().commit();

			try {
				if (queueString != null) {

					queue = new JSONArray(queueString);

				} else {

					// A missing entry gives an empty array, so callers can append or check the
					// length straight away.
					queue = new JSONArray();
				}

			} catch (Throwable pThrowable) {

				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

					pThrowable.printStackTrace();
				}
			}

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				System.out.println("FAST GA4 ANALYTICS our loaded queue: " + queue.toString());
			}
		}

		return queue;
	}

	/**
	 * Method used to save the queue to prefs.
	 * @param pContext
	 * 		the needed android context.
	 */
	private void saveQueue(Context pContext) {
		traceTag = "FAST_TID_A3_VOID";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS saving the queue.");
		}

		// The write happens even when queue is null; putString with a null value removes the key.
		SharedPreferences prefs = pContext.getSharedPreferences("GA4_Analytics_Queue", Context.MODE_PRIVATE);

		String queueString = null;

		if (queue != null) {
			try {
				queueString = queue.toString();

			} catch (Throwable pThrowable) {

				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

					pThrowable.printStackTrace();
				}
			}

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				System.out.println("FAST GA4 ANALYTICS our saved queue: " + queueString);
			}
		}

		prefs.edit().putString("Queue", queueString).commit();

		// Resetting the field makes the next loadQueue read back what was just written.
		queue = null;
	}

	/**
	 * Processing of the queue of the analytics to be sent
	 * @param pContext
	 * 		the needed android context.
	 */
	private void processQueue(Context pContext) {
		traceTag = "FAST_TID_A3_VOID";

		// Marks the loop busy first, so startQueue calls made while a step is running or scheduled
		// are ignored.
		queueBusy = true;

		if (pContext == null) {

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				System.out.println("FAST GA4 ANALYTICS Context is dead, we have to wait till it's recreated.");
			}

			// Passing null clears the busy flag and cancels pending timers without saving, so a
			// later startQueue or onResume can restart the loop.
			stopQueue(null);

			return;
		}

		// load the saved queue from Prefs!
		JSONArray queue = loadQueue(pContext);

		// While offline, events stay in memory and this step is retried every 10 seconds;
		// queueBusy stays true, so no second loop starts.
		if (!AppInfoHelper.getInstance().isOnline(pContext)) {

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				System.out.println("FAST GA4 ANALYTICS we are offline, save the queue.");
			}

			final Context context = pContext;

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

						System.out.println("FAST GA4 ANALYTICS launch next queue");
					}

					processQueue(context);
				}

			}, 10000);

			return;
		}

		String clientId = getClientId(pContext);

		// Events are held back until the bridge has stored a client id, with the same 10-second
		// retry.
		if (clientId == null) {

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				System.out.println("FAST GA4 ANALYTICS we don't have any clientID, save the queue.");
			}

			final Context context = pContext;

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

						System.out.println("FAST GA4 ANALYTICS launch next queue");
					}

					processQueue(context);
				}

			}, 10000);

			return;
		}

		try {
			// On an empty queue, a self-closing run ends and clears the busy flag; otherwise the
			// loop keeps polling every 10 seconds.
			if (queue.length() == 0) {

				if (selfClosingRequest) {

					if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

						System.out.println("FAST GA4 ANALYTICS since it was a self closing request and we don't have any more data to send, kill this process.");
					}

					queueBusy = false;

					return;
				}

				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

					System.out.println("FAST GA4 ANALYTICS no more data to send. Will check later.");
				}

				final Context context = pContext;

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

							System.out.println("FAST GA4 ANALYTICS launch next queue");
						}

						processQueue(context);
					}

				}, 10000);

				return;
			}

			JSONObject jsonFirst = null;

			// The head event is removed up front, so every branch below uses it up, whether it is
			// sent, expired or lacks a timer.
			jsonFirst = (JSONObject) queue.remove(0);

			if (jsonFirst.has("timer")) {
				long timer = jsonFirst.getLong("timer");

				// Events older than 15 minutes (900000 ms) are dropped. For example, an event
				// queued at time t and processed at t plus 16 minutes has an age of 960000, which
				// is greater than 900000, so it is skipped and the next event is handled at once
				// by recursion, with no delay.
				if (System.currentTimeMillis() - timer > (1000 * 60 * 15)) {

					if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

						System.out.println("FAST GA4 ANALYTICS this analytic is ran out of time, skip it and continue. " + jsonFirst.toString());
					}

					// this analytic is ran out of time, continue to the next
					// one
					processQueue(pContext);

					return;
				}

				// The id goes into the body's client_id and into the params of the first event
				// only, which matches queueEvent, since it builds exactly one event per body.
				clientId = getClientId(pContext);

				if (clientId != null) {

					jsonFirst.put("client_id", clientId);

					jsonFirst.getJSONArray("events").getJSONObject(0).getJSONObject("params").put("document_location", clientId);
				}

				// The enqueue time is used only for the expiry check and is removed so it is not
				// part of the sent body.
				jsonFirst.remove("timer");

				AnalyticsRequest request = new AnalyticsRequest();

				request.body = jsonFirst.toString();

				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

					System.out.println("FAST GA4 ANALYTICS sending " + request.body);
				}

				request.listener = new ConnectionListener() {

					@Override
					public void onDataReceived(byte[] data) {
						// Nothing to do here for now
					}

					@Override
					public void onConnectionCompleted(String responseCodeOriginal, String responseMessageOriginal) {

						if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

							System.out.println("FAST GA4 ANALYTICS onConnectionCompleted " + responseCodeOriginal + " " + responseMessageOriginal);
						}
					}
				};

				// Posts the JSON body to the collect endpoint; the listener only logs the
				// completion, so the response has no effect on the loop.
				HttpSender.send(request, new String[] { "https://www.google-analytics.com/mp/collect?measurement_id=G-XXXXXXXXXX&api_secret=YOUR_API_SECRET" });

				final Context context = pContext;

				// The next event is taken after 5 seconds, giving at most one send per 5 seconds.
				// Three queued events go out at about 0, 5 and 10 seconds, after which the
				// empty-queue polling takes over.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

							System.out.println("FAST GA4 ANALYTICS launch next queue");
						}

						processQueue(context);
					}

				}, 5000);

			} else {

				// An event with no timer is discarded and the next one is processed immediately.
				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

					System.out.println("FAST GA4 ANALYTICS this analytic does not have a timer, there is something wrong... " + jsonFirst.toString());
				}

				// there shouldn't be any analytic sent without a timer
				processQueue(pContext);
			}

		} catch (Throwable pThrowable) {

			// Any exception, such as a missing "events" or "params" entry, schedules a retry in 10
			// seconds; if it was thrown after remove(0), that event is already gone.
			final Context context = pContext;

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

						System.out.println("FAST GA4 ANALYTICS launch next queue");
					}

					processQueue(context);
				}

			}, 10000);

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				pThrowable.printStackTrace();
			}
		}
	}

	/**
	 * method used to start the analytic queue.
	 * @param pContext
	 * 		the needed android context.
	 */
	public void startQueue(Context pContext, boolean pSelfStop) {
		traceTag = "FAST_TID_A3_VOID";

		// Ignored while the loop is busy, so pSelfStop only takes effect on a fresh start. The
		// first step runs synchronously on the caller's thread and later steps run on the
		// handler's thread.
		if (!queueBusy) {

			selfClosingRequest = pSelfStop;

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				System.out.println("FAST GA4 ANALYTICS launch next queue");
			}

			processQueue(pContext);
		}
	}

	/**
	 * Method used to stop the queue.
	 * @param pContext
	 * 		the android context.
	 */
	private void stopQueue(Context pContext) {
		traceTag = "FAST_TID_A3_VOID";

		queueBusy = false;

		if (handler != null) {
			// removeCallbacksAndMessages(null) cancels every pending runnable on this handler,
			// which ends the timer loop.
			handler.removeCallbacksAndMessages(null);
		}

		if (pContext != null) {
			// The queue is saved only when a context is given.
			saveQueue(pContext);
		}
	}

	/**
	 * Method used to add our custom dimension to our GA Hit
	 * @param pContext
	 * 		the android context.
	 * @param pParamDimension
	 *		the JSON object receiving the event parameters
	 */
	private JSONObject addCustomDimensions(Context pContext, JSONObject pParamDimension) {
		traceTag = "FAST_TID_A3_NULL";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS adding custom dimension.");
		}

		try {
			// Campaign fields are written first, then the fixed values, then whichever app-info
			// keys are present. The document_location placeholder is overwritten in processQueue
			// once a client id exists.
			addCampaignData(pParamDimension);

			pParamDimension.put("operative_system", "Android");
			pParamDimension.put("document_location", "not set");
			pParamDimension.put("city", "not set");
			pParamDimension.put("continent", "not set");
			pParamDimension.put("device_type", "Mobile");

			JSONObject appInfo = AppInfoHelper.getInstance().getAppInfo(pContext);

			// Without app info, only the campaign fields and fixed fields are returned; an
			// exception likewise returns whatever was filled in before it.
			if (appInfo == null) {
				return pParamDimension;
			}

			if (appInfo.has("AppName")) {
				pParamDimension.put("app_name", appInfo.getString("AppName"));
				pParamDimension.put("document_title", appInfo.getString("AppName"));
			}

			if (appInfo.has("Country")) {
				pParamDimension.put("country", appInfo.getString("Country"));
			}

			if (appInfo.has("Language")) {
				pParamDimension.put("lang", appInfo.getString("Language"));
			}

			if (appInfo.has("Model")) {
				pParamDimension.put("device_model", appInfo.getString("Model"));
			}

			if (appInfo.has("CodeName")) {
				pParamDimension.put("os_version", appInfo.getString("CodeName"));
			}

		} catch (Throwable pThrowable) {
			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {
				pThrowable.printStackTrace();
			}
		}

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS our custom dimension: " + pParamDimension.toString());
		}

		return pParamDimension;
	}

	/**
	 * Method used to add our campaign data to the analytic
	 * @param pParamDimension
	 *		the JSON object receiving the campaign data, or null to create one
	 */
	private JSONObject addCampaignData(JSONObject pParamDimension) {
		traceTag = "FAST_TID_A3_NULL";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS getting campaign data.");
		}

		String campaignName = "default";
		String campaignSource = "default";

		// Later sources override earlier ones. The name goes "default", then campaign info, then
		// System.EngineChannel, then System.ForceCampaignName. The source goes "default", then
		// campaign info, then System.EngineCampaignSource, then System.Channel, then
		// System.ForceCampaignSource. For example, a campaign info source "store" with
		// System.Channel set to "x" and no force values gives "x".
		CampaignInfo campaignInfo = AppInfoHelper.getInstance().getCampaignInfo();

		if (campaignInfo != null) {

			campaignName = campaignInfo.getCampaignName();
			campaignSource = campaignInfo.getCampaignSource();
		}

		String ourEngineCampaignName = StaticHelper.getStringElement("System.EngineChannel");

		if (ourEngineCampaignName != null) {
			campaignName = ourEngineCampaignName;
		}

		String forceCampaignName = StaticHelper.getStringElement("System.ForceCampaignName");

		if (forceCampaignName != null) {
			campaignName = forceCampaignName;
		}

		String ourEngineCampaignSource = StaticHelper.getStringElement("System.EngineCampaignSource");

		if (ourEngineCampaignSource != null) {
			campaignSource = ourEngineCampaignSource;
		}

		String ourSystemCampaignSource = StaticHelper.getStringElement("System.Channel");

		if (ourSystemCampaignSource != null) {
			campaignSource = ourSystemCampaignSource;
		}

		String forceCampaignSource = StaticHelper.getStringElement("System.ForceCampaignSource");

		if (forceCampaignSource != null) {
			campaignSource = forceCampaignSource;
		}

		// A null argument gets a new object; getWebsiteUrlParameters relies on this.
		if (pParamDimension == null) {
			pParamDimension = new JSONObject();
		}

		try {
			pParamDimension.put("campaign_name", campaignName);
			pParamDimension.put("campaign_source", campaignSource);
		} catch (Throwable pThrowable) {
			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {
				pThrowable.printStackTrace();
			}
		}

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS our campaign data: " + pParamDimension.toString());
		}

		return pParamDimension;
	}

	/**
	 * Method used to instantiate our webview and prepare the client id
	 * @param pActivity
	 * 		the needed Android activity. 
	 */
	public void initGtag(Activity pActivity) {
		traceTag = "FAST_TID_A3_VOID";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS preparing Gtag.");
		}

		// Returns early when analytics is disabled, an id is already stored, there is no content
		// view, or the device is offline; in each case nothing is loaded.
		if (!UaAnalytics.isEnabled()) {
			return;
		}

		if (hasClientId(pActivity)) {
			return;
		}

		// The bridge later uses these fields to save the id and detach the WebView once the page
		// responds.
		activity = pActivity;

		view = (ViewGroup) pActivity.getWindow().findViewById(android.R.id.content);

		if (view == null) {
			return;
		}

		// The client id can't be fetched without an internet connection
		if (!AppInfoHelper.getInstance().isOnline(pActivity)) {
			return;
		}

		// An existing WebView is reused if destroyWebView or the bridge has not cleared it.
		if (webView == null) {
			prepareWebView(pActivity);
		}

		attachWebView(view);

		webView.loadUrl("https://ga4.analytics-host.example/index.html");
	}

	/**
	 * Method used to queue an analytic
	 * @param pContext
	 * 		the needed android context.
	 * @param pCategory
	 * 		the category of the event.
	 * @param pAction
	 * 		the action of the event.
	 * @param pLabel
	 * 		the label of the event.
	 */
	public void queueEvent(Context pContext, String pCategory, String pAction, String pLabel) {
		traceTag = "FAST_TID_A3_VOID";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS prepare Analytics Category: " + pCategory + " Action: " + pAction + " Label: " + pLabel);
		}

		if (!UaAnalytics.isEnabled()) {
			return;
		}

		if (pContext == null) {
			return;
		}

		JSONObject json = new JSONObject();

		try {
			// Builds {timer, events:[{name, params}]}; timer is the enqueue time, read by
			// processQueue's 15-minute expiry check.
			json.put("timer", System.currentTimeMillis());

			JSONArray events = new JSONArray();
			json.put("events", events);

			JSONObject event = new JSONObject();
			// The category is used both as the event name and as event_category.
			event.put("name", pCategory);

			JSONObject params = new JSONObject();

			params = addCustomDimensions(pContext, params);

			// params is attached before the action, category and label are added; because it is
			// stored by reference, those later puts still end up inside the event.
			event.put("params", params);

			params.put("event_action", pAction);
			params.put("event_category", pCategory);
			params.put("event_label", pLabel);

			events.put(event);

		} catch (Throwable pThrowable) {

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				pThrowable.printStackTrace();
			}
		}

		// load already saved queue from Prefs
		JSONArray queue = loadQueue(pContext);

		try {
			queue.put(json);
		} catch (Throwable pThrowable) {

			if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

				pThrowable.printStackTrace();
			}
		}

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS launching queue");
		}
	}

	/**
	 * Check if we have a client id
	 * @param pContext
	 * 		the needed android context.
	 * @return true if our client id exists, false otherwise. 
	 */
	public boolean hasClientId(Context pContext) {
		traceTag = "FAST_TID_A3_FALSE";

		if (!UaAnalytics.isEnabled()) {
			return false;
		}

		// True only when analytics is enabled and an id has been stored.
		String clientId = getClientId(pContext);

		if (clientId == null) {
			return false;
		}

		return true;
	}

	/**
	 * Method for the Url parameter for the website script.
	 * @param pContext
	 * 		the android context.
	 * @return the url parameters. 
	 */
	public String getWebsiteUrlParameters(Context pContext) {
		traceTag = "FAST_TID_A3_NULL";

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS getting Url parameter for Northwind.");
		}

		// add campaign data first!!
		JSONObject pParamDimension = addCampaignData(null);

		JSONObject appInfo = AppInfoHelper.getInstance().getAppInfo(pContext);

		JSONObject gameData = new JSONObject();

		// Stays empty if app info is null or if building the string throws.
		String parameters = "";

		if (appInfo != null) {

			try {

				StringBuilder params = new StringBuilder();

				// Tracks whether a "&" separator is needed before the next pair.
				boolean atLeastOne = false;

				try {

					String clientId = getClientId(pContext);

					if (clientId != null) {
						// The client id is used for both cid and document_location and is not
						// URL-encoded.
						params.append("cid=").append(clientId).append("&document_location=").append(clientId);
						atLeastOne = true;
					}
				} catch (Throwable pThrowable) {
					// Nothing to do here for now
				}

				if (appInfo.has("AppName")) {

					if (atLeastOne) {
						params.append("&");
					}

					atLeastOne = true;

					// Encoded as UTF-8, so spaces become "+". With id "c1" and AppName "My Game",
					// the string so far is
					// "cid=c1&document_location=c1&an=My+Game&document_title=My+Game".
					String appName = URLEncoder.encode(appInfo.getString("AppName"), "UTF-8");

					params.append("an=").append(appName).append("&document_title=").append(appName);
				}

				if (gameData.has("GameVersion")) {

					if (atLeastOne) {
						params.append("&");
					}

					atLeastOne = true;

					params.append("av=").append(gameData.getString("GameVersion"));
				}

				if (pParamDimension.has("campaign_name")) {

					if (atLeastOne) {
						params.append("&");
					}

					atLeastOne = true;

					// Campaign name and source, and country below, are appended without encoding.
					params.append("cn=").append(pParamDimension.getString("campaign_name"));
				}

				if (pParamDimension.has("campaign_source")) {

					if (atLeastOne) {
						params.append("&");
					}

					atLeastOne = true;

					params.append("cs=").append(pParamDimension.getString("campaign_source"));
				}

				if (appInfo.has("Country")) {

					if (atLeastOne) {
						params.append("&");
					}

					atLeastOne = true;

					params.append("country=").append(appInfo.getString("Country"));
				}

				if (appInfo.has("Model")) {

					if (atLeastOne) {
						params.append("&");
					}

					atLeastOne = true;

					String deviceModel = URLEncoder.encode(appInfo.getString("Model"), "UTF-8");

					params.append("device_model=").append(deviceModel);
				}

				if (appInfo.has("CodeName")) {

					if (atLeastOne) {
						params.append("&");
					}

					atLeastOne = true;

					String osVersion = URLEncoder.encode(appInfo.getString("CodeName"), "UTF-8");

					params.append("os_version=").append(osVersion);
				}

				// The fixed tail is always appended, so a separator is needed whenever anything
				// came before it.
				if (atLeastOne) {
					params.append("&");
				}

				parameters = params.append("operative_system=").append("Android").append("&").append("city=").append("not%20set").append("&").append("continent=").append("not%20set").append("&").append("device_type=").append("Mobile").append("&").append("isga4=").append("1").toString();

			} catch (Throwable pThrowable) {
				if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {
					pThrowable.printStackTrace();
				}
			}
		}

		if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {

			System.out.println("FAST GA4 ANALYTICS the Url parameter for Northwind: " + parameters);
		}

		return parameters;
	}

	/**
	 * Activity on pause method
	 */
	public void onPause(Activity pActivity) {
		traceTag = "FAST_TID_A3_VOID";

		// Cancels the timers and persists the in-memory queue, so events survive while the
		// activity is paused.
		stopQueue(pActivity);
	}

	/**
	 * Activity on resume method
	 */
	public void onResume(Activity pActivity) {
		traceTag = "FAST_TID_A3_VOID";

		// Restarts with self-closing off, so the loop keeps polling until the next onPause.
		startQueue(pActivity, false);
	}
}
