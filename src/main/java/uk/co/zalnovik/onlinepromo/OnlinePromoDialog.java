/*
 * An Android activity that shows a promotional popup built from its intent extras (banner text,
 * code, button label, image path and link), picks one of five layouts from them, and opens the
 * link in a browser when tapped. onCreate loads per-app shown and clicked counters from the
 * "HelperService" preferences into two 64-slot arrays and raises the shown count for the app it
 * finds in the link. The click handlers raise the clicked count, and onDestroy writes both arrays
 * back. dispatchTouchEvent ignores touches for a short time after creation, and analytics events
 * for Shown, Click through and Close are sent whenever the tracker is non-null.
 */
package uk.co.zalnovik.onlinepromo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

public class OnlinePromoDialog
	extends Activity
{
	/**
	 * Set at the start of onCreate and read by dispatchTouchEvent to hold back early touches.
	 */
	private Long mStartTime;
	private Typeface mFont = null;
	/**
	 * Slot n counts the app named at appsToCheck[2n], and slot 32+n counts its free variant; both
	 * arrays use the same index.
	 */
	private int[] mPopupsShown = new int[64];
	private int[] mPopupsClicked = new int[64];
	/**
	 * Set once the counts are read in onCreate; onDestroy saves them only then.
	 */
	private boolean mCountsLoaded = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	try
    	{
			mStartTime = SystemClock.uptimeMillis();
		
	    	final EasyTracker tracker = EasyTracker.getTracker();
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        mFont = Typeface.createFromAsset(getAssets(),"Chantelli_Antiqua.ttf");
	        
	        Bundle extras = getIntent().getExtras();
	        
	        
	        // No extra is null-checked, so a missing value throws at its first use (for example
	        // text.length()), and the outer catch then finishes the activity.
	        final String text = extras.getString("uk.co.zalnovik.onlinepromo.BannerText");
	        final String code = extras.getString("uk.co.zalnovik.onlinepromo.CodeText");
	        final String button = extras.getString("uk.co.zalnovik.onlinepromo.ButtonText");
	        final String graphic = extras.getString("uk.co.zalnovik.onlinepromo.Graphic");
	        final String link = extras.getString("uk.co.zalnovik.onlinepromo.AppLink");
	
	    	SharedPreferences settings = getSharedPreferences("HelperService", 0);
	    	// Keys run from "mPopupsShown0" to "mPopupsShown63" and the matching clicked keys; a
	    	// key that is absent reads as 0.
	    	for (int i=0;i<mPopupsShown.length;i++)
	    	{
	    		mPopupsShown[i] = settings.getInt("mPopupsShown" + String.valueOf(i), 0);
	    		mPopupsClicked[i] = settings.getInt("mPopupsClicked" + String.valueOf(i), 0);
	    	}
	    	mCountsLoaded = true;
	    	
	    	// Free variants are searched first because a link containing "Xfree" also contains "X"
	    	// and would otherwise land in the paid slot. For example, a match at i=4 gives 32+2=34
	    	// for the free app and 2 for the paid one. With no match the index stays -1 and no
	    	// counter changes.
	    	int tempIndex = -1;
			// free versions have index n+32, otherwise n
			for (int i=0;i<HelperService.appsToCheck.length;i+=2)
			{
				if (link.contains(HelperService.appsToCheck[i] + "free") == true)
				{
					tempIndex = 32+i/2;
					break;
				}
			}
			if (tempIndex == -1)
			{
				for (int i=0;i<HelperService.appsToCheck.length;i+=2)
				{
					if (link.contains(HelperService.appsToCheck[i]) == true)
					{
						tempIndex = i/2;
						break;
					}
				}
			}
	    	
	    	final int loggingIndex = tempIndex;
			
			// Only the in-memory array changes here; it reaches storage in onDestroy.
			if (loggingIndex >= 0)
			{
				mPopupsShown[loggingIndex]++;
			}
	    	Log.i("LOAD", "LOGGING INDEX:"+String.valueOf(tempIndex));
	    	
	
	    	String dialogName = "";
	        // An empty banner text selects the image-only layout, whose picture is loaded from the
	        // file path in the graphic extra.
	        if (text.length() == 0)
	        {
	        	setContentView(R.layout.dialog_image);
	        	dialogName = "dialog_image";
	            Drawable image = Drawable.createFromPath(graphic);
	            
	            if (image != null)
	            {
	            	((ImageView) findViewById(R.id.image)).setImageDrawable(image);
	            }
	            else
	            {
	            	// finish() only schedules the close, so the rest of onCreate still runs,
	            	// including the Shown event.
	            	this.finish();
	            }
	            final String dialogTag = dialogName;
	    		((ImageView) findViewById(R.id.image)).setOnClickListener(new View.OnClickListener()
	    		{
	    			@Override
	    			public void onClick(View v)
	    			{
	    				// Every click-through handler works the same way: it opens the link in a
	    				// new task, counts the click only if startActivity did not throw, and
	    				// closes the dialog either way.
	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(link));
			    		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		try
						{
			    			startActivity(browserIntent);
				    		if (tracker != null)
				    		{
				    			tracker.trackEvent("OnlinePromo " + dialogTag, "Click through", link, 1);
				    		}
							if (loggingIndex >= 0)
							{
								mPopupsClicked[loggingIndex]++;
							}
						}
			    		catch (Exception e)
						{
							
						}
	    				finish();
	    			}
	    		});
	        }
	        else
	        {
	        	int imageID = 0;
	        	// A code that does not begin with '+' closes the dialog. A code shorter than two
	        	// characters, or an unknown second character, leaves imageID at 0, so a layout
	        	// without an icon is used; for example "+C" shows the chess icon and "+x" shows
	        	// none.
	        	if (code.length() >= 1 && code.charAt(0) != '+')
	        	{
					this.finish();
	        	}
	        	if (code.length() >= 2)
	        	{	
		        	if (code.charAt(0) == '+')
		        	{
		        		switch(code.charAt(1))
		        		{
		        			// Game icons
		        			case 'M' : imageID = R.drawable.moveit; break;
		        			case 'H' : imageID = R.drawable.hearts; break;
		        			case 'S' : imageID = R.drawable.spades; break;
		        			case 'F' : imageID = R.drawable.fourinaline; break;
		        			case 'C' : imageID = R.drawable.chess; break;
		        			case 'K' : imageID = R.drawable.checkers; break;
		        			case 'U' : imageID = R.drawable.sudoku; break;
		        			case 'G' : imageID = R.drawable.go; break;
		        			case 'R' : imageID = R.drawable.ginrummy; break;
		        			case 'O' : imageID = R.drawable.solitaire; break;
		        			case 't' : imageID = R.drawable.tictactoe; break;
		        			case 'B' : imageID = R.drawable.backgammon; break;
		        			case 'E' : imageID = R.drawable.euchre; break;
		        			case 'I' : imageID = R.drawable.stickyblocks; break;
		        			case 'V' : imageID = R.drawable.reversi; break;
		        			
		        			// Extras
		        			case '*' : imageID = R.drawable.allgames; break;
		        			case '#' : imageID = R.drawable.allgames2; break;
		        			case '$' : imageID = R.drawable.allgames3; break;
		        		}
		        	}	
	        	}
	        	// A non-empty button label selects a button layout, with an icon if one was
	        	// resolved; otherwise a plain or icon layout is used and only the root view is
	        	// clickable.
	        	if (button.length() != 0)
	        	{
	        		if (imageID != 0)
	        		{
	        			setContentView(R.layout.dialog_iconbutton);
	        			dialogName = "dialog_iconbutton";
	        			((ImageView) findViewById(R.id.icon)).setImageResource(imageID);
	        		}
	        		else
	        		{
	        			setContentView(R.layout.dialog_button);
	        			dialogName = "dialog_button";
	        		}

	        		// dialogName is copied into a final local so the anonymous listeners can
	        		// capture it as the suffix of the analytics category.
	        		final String dialogTag = dialogName;
		    		((Button) findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener()
		    		{
		    			@Override
		    			public void onClick(View v)
		    			{
		    				// Same click-through steps as the image layout: the click is counted
		    				// only on a successful start, and the dialog closes either way.
		    				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(link));
				    		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    		try
							{
				    			startActivity(browserIntent);
					    		if (tracker != null)
					    		{
					    			tracker.trackEvent("OnlinePromo " + dialogTag, "Click through", link, 1);
					    		}
								if (loggingIndex >= 0)
								{
									mPopupsClicked[loggingIndex]++;
								}
							}
				    		catch (Exception e)
							{
								
							}
		    				finish();
		    			}
		    		});
		    		// Need to make the whole layout clickable too
		    		((FrameLayout) findViewById(R.id.RootView)).setOnClickListener(new View.OnClickListener()
		    		{
						@Override
						public void onClick(View arg0)
						{
		    				// Taps outside the button take the same click-through path as the
		    				// button itself.
		    				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(link));
				    		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    		try
							{
				    			startActivity(browserIntent);
					    		if (tracker != null)
					    		{
					    			tracker.trackEvent("OnlinePromo " + dialogTag, "Click through", link, 1);
					    		}
								if (loggingIndex >= 0)
								{
									mPopupsClicked[loggingIndex]++;
								}
							}
				    		catch (Exception e)
							{
								
							}
		    				finish();
						}
						
		    		});

		    		((Button) findViewById(R.id.YesButton)).setText(button);
		    		((Button) findViewById(R.id.YesButton)).setTypeface(mFont,Typeface.BOLD);
	        	}
	        	else
	        	{
	        		if (imageID != 0)
	        		{
	        			setContentView(R.layout.dialog_icon);
	        			dialogName = "dialog_icon";
	        			((ImageView) findViewById(R.id.icon)).setImageResource(imageID);
	        		}
	        		else
	        		{
	        			setContentView(R.layout.dialog);
	        			dialogName = "dialog";
	        		}
		        	// With no button, the whole root view acts as the link.
		        	final String dialogTag = dialogName;
		    		((FrameLayout) findViewById(R.id.RootView)).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
		    				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(link));
				    		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    		try
							{
				    			startActivity(browserIntent);
					    		if (tracker != null)
					    		{
					    			tracker.trackEvent("OnlinePromo " + dialogTag, "Click through", link, 1);
					    		}
								if (loggingIndex >= 0)
								{
									mPopupsClicked[loggingIndex]++;
								}
							}
				    		catch (Exception e)
							{
								
							}
		    				finish();
						}
					});
				}
	
				((TextView) findViewById(R.id.Text)).setText(text);
				((TextView) findViewById(R.id.Text)).setTypeface(mFont,Typeface.BOLD);
	        }
	        
	        // Closing sends a Close event but leaves the clicked counters unchanged.
	        final String dialogTag = dialogName;
			((ImageView) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
		    		if (tracker != null)
		    		{
		    			tracker.trackEvent("OnlinePromo " + dialogTag, "Close", link, 1);
		    		}
					finish();
				}
			});
			
	   		// The Shown event uses the layout name chosen above, so events from each layout can be
	   		// told apart.
	   		if (tracker != null)
	   		{
	   			tracker.trackEvent("OnlinePromo " + dialogName, "Shown", link, 1);
	   		}
    	}
    	catch (Exception e)
    	{
    		// Any setup failure ends the activity. If it comes after the counters were loaded,
    		// onDestroy still saves them.
    		e.printStackTrace();
    		finish();
    	}
    }

    @Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		long now = SystemClock.uptimeMillis();
		// Touches within 600 ms of onCreate return false and reach no view. For example, with a
		// start at 10000, a touch at 10550 is dropped and one at 10600 is delivered.
		if (now < mStartTime + 500 + 100)
		{
			return false;
		}
		return super.dispatchTouchEvent(event);
	}
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// If onCreate failed before reading the counters, the arrays still hold zeros, and saving
    	// them would overwrite the stored counts.
    	if (!mCountsLoaded)
    		return;
    	
    	SharedPreferences settings = getSharedPreferences("HelperService", 0);
    	SharedPreferences.Editor editor = settings.edit();
    	// Writes all 64 slots back under the same keys they were read from in onCreate.
    	for (int i=0;i<mPopupsShown.length;i++)
    	{
    		editor.putInt("mPopupsShown" + String.valueOf(i), mPopupsShown[i]);
    		editor.putInt("mPopupsClicked" + String.valueOf(i), mPopupsClicked[i]);
    	}
    	editor.commit();
    }

}
