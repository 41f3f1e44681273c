/*
 * Android bound service that drives in-app promotion banners from a configuration file parsed by a
 * native library. onStartCommand restores saved counters from SharedPreferences, records which
 * related apps are installed, and processes the stored configuration file. It then either starts
 * DownloadFile for a fresh copy or calls postProcessActions directly. postProcessActions reads ad
 * network, parameters and art host back from the native side, pre-selects a banner image per
 * moment and starts DownloadArt for images not yet on disk. Clients bind through LocalBinder and
 * call GetBanner, which only works once a file has been processed with result 1; the main thread
 * and the two AsyncTasks share the instance fields.
 */
package uk.co.zalnovik.onlinepromo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

public class HelperService extends Service {
	
	/**
	 * Game IDs passed to eng_GetBanner as gameID; onStartCommand maps only some caller packages to
	 * them, and any other package leaves mCallerAppID at 0, the same value as GAME_MOVEIT.
	 */
	public static final int GAME_MOVEIT			= 0;
	public static final int GAME_BACKGAMMON		= 1;
	public static final int GAME_CHESS			= 2;
	public static final int GAME_GO				= 3;
	public static final int GAME_REVERSI		= 4;
	public static final int GAME_CHECKERS		= 5;
	public static final int GAME_SUDOKU			= 6;
	public static final int GAME_FIAL			= 7;
	public static final int GAME_SPADES			= 8;
	public static final int GAME_HEARTS			= 9;
	public static final int GAME_GINRUMMY		= 10;
	public static final int GAME_STICKYBLOCKS	= 11;
	public static final int GAME_MANCALA		= 12;
	public static final int GAME_DOMINOES		= 13;	
	public static final int GAME_EUCHRE			= 14;	
	public static final int GAME_SHOGI			= 15;
	public static final int GAME_CRIBBAGE		= 16;
	public static final int GAME_CHINESECHESS	= 17;
	public static final int GAME_SOLITAIRE		= 18;
	public static final int GAME_TICTACTOE		= 19;
	public static final int GAME_BATTLESHIPS	= 20;
	public static final int GAME_CHINESECHECKERS= 21;
	public static final int GAME_DOUDIZHOU		= 22;
	
	/**
	 * Ad network codes; postProcessActions turns an eng_GetAdNetwork result of 1 into
	 * ADNETWORK_MOPUB and any other result into ADNETWORK_ADMOB, and no assignment in this class
	 * sets ADNETWORK_OFF.
	 */
	public static final int ADNETWORK_OFF		= 0;
	public static final int ADNETWORK_MOPUB		= 1;
	public static final int ADNETWORK_ADMOB		= 2;
	
	/**
	 * Moment IDs index mBannerSeeds, mBannerArtRequired and mBannerArtFiles, which have 5 slots,
	 * so 1..4 are usable and slot 0 is never filled by the loops; an index of 5 or more throws
	 * inside GetBanner and is caught there, giving 0.
	 */
	public static final int MOMENT_STARTUP		= 1;
	public static final int MOMENT_ENDOFWIN		= 2;
	public static final int MOMENT_ENDOFGAME	= 3;
	public static final int MOMENT_ENDOFPART	= 4;
	
	/**
	 * Store IDs for eng_GetBanner; GetBanner forwards the caller's value, while the art prefetch
	 * in GetBannerArt always passes STORE_GOOGLEPLAY.
	 */
	public static final int STORE_GOOGLEPLAY	= 1;
	public static final int STORE_AMAZON		= 2;
	
	/**
	 * Indexes into mParameters and mParamNames, which must stay in the same order; PARAM_CPOP+1 =
	 * 6 sizes mParameters.
	 */
	public static final int	PARAM_SPMASK		= 0;
	public static final int	PARAM_SPID			= 1;
	public static final int	PARAM_SPALL			= 2;
	public static final int	PARAM_OPOP			= 3;
	public static final int	PARAM_KPOP			= 4;
	public static final int	PARAM_CPOP			= 5;
	
	private static final int COMMAND_INIT 			= 0;
	private static final int COMMAND_PROMO_QUERY 	= 1;
	
	private static final String CONFIG_URL 	= "http://www.promo-config.example/nethost/AIFNET_25july.txt";
	
	// NOTE: the loggingOn needs to be false before release
	private boolean loggingOn = false;
	
	/**
	 * Own package versionCode; GetBanner skips a banner whose nonzero target version is at or
	 * below it, e.g. target 12 with installed 12 is skipped, while installed 11 shows it.
	 */
	private int mVersionCode = 0;
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * True when B.current already existed at startup; the kill branch clears it after deleting
	 * that file.
	 */
	private boolean mPromoFileAvailable_Old = false;
	/**
	 * Set only after a download completes in this instance; the startup file does not set it.
	 */
	private boolean mPromoFileAvailable = false;
		
	private boolean mPromoFileDownloaded = false;
	/**
	 * Last result of eng_ProcessPromoFile as the callers treat it: 1 processed, 0 failed, 2 kill;
	 * GetBanner and GetBannerArt return 0 unless it is 1.
	 */
	private int mPromoFileProcessed = 0;
	private boolean mDownloadAborted = false;
	private File mRootDataFolder = null;
	private File mPromoFile = null;
	private File mPromoFile_Old = null;
	/**
	 * The file most recently handed to eng_ProcessPromoFile, either B.current at startup or A.new
	 * after a download.
	 */
	private File mLatestPromoFile = null;
	/**
	 * One letter per installed related app, upper case for the base package and lower case for its
	 * "free" variant, e.g. base chess plus free checkers gives "Ck".
	 */
	private String mAppsInstalled = "";
	private byte[] mAppsInstalledByte;
	private String mCallerPackage = null;
	/**
	 * Read from the start intent; getInt yields 0 when the extra is absent, replacing this default
	 * of 1.
	 */
	private int mAdSupport = 1;
	private int mCallerAppID = 0;
	/**
	 * Sums over all 64 popup slots, rebuilt by updateClickedData before each eng_GetBanner call.
	 */
	private int mTotalPopupsShown;
	private int mTotalPopupsClicked;
	private String mClicksMade = "";
	private byte[] mClicksMadeByte = new byte[64];
	private String mBannerText= null;
	private String mCodeText = null;
	private String mButtonText = null;
	private String mGraphic= null;
	private String mAppLink = null;
	/**
	 * Five values exchanged with the native side: slots 0 to 3 persist as delay1..delay4 and slot
	 * 4 as lastbanner; GetBanner sends them in and replaces the array with eng_GetBanner_Delays
	 * afterwards.
	 */
	private int[] mDelays=new int[5];
	/**
	 * Download backoff: the preset doubles on each failed download (0, 1, 2, 4...), halves on
	 * success, and the count is loaded from it after a failure; while the count is above 0, each
	 * due startup decrements it instead of downloading.
	 */
	private int mBackoffPreset =0;
	private int mBackoffCount=0;
	private int mAdNetwork = ADNETWORK_ADMOB;
	/**
	 * Wall-clock milliseconds from System.currentTimeMillis, compared with the current time in
	 * onStartCommand.
	 */
	private long mLastDownloadTime = 0;
	private long mLastGraphicRefreshTime = 0;
	/**
	 * Slot i counts the base package of pair i in appsToCheck and slot 32+i its free variant; the
	 * 24 pairs fit below 32. Values are read from preferences keys mPopupsShown0..63 and
	 * mPopupsClicked0..63 and are never written by this class.
	 */
	private int[] mPopupsShown = new int[64];
	private int[] mPopupsClicked = new int[64];
	private int[] mParameters = new int[PARAM_CPOP+1];
	/**
	 * Names sent to eng_GetParameter, in PARAM_ index order.
	 */
	private static final String mParamNames[]= {"SPMASK::","SPID::","SPALL::","OPOP::","KPOP::","CPOP::"};
	/**
	 * URL prefix for art; DownloadArt appends each image name to it directly.
	 */
	private String mArtHost=null;
	private Random mSeedGenerator = new Random();
	/**
	 * Per-moment seed for eng_GetBanner; the same seed serves the art prefetch in GetBannerArt and
	 * the next GetBanner for that moment, and is then replaced.
	 */
	private int[] mBannerSeeds = new int[5];
	private String[] mBannerArtRequired = new  String[5];
	private File[] mBannerArtFiles = new File[5];
	/**
	 * Allows only one DownloadArt at a time; set before execute and cleared at the end of its
	 * onPostExecute.
	 */
	private boolean mArtBeingDownloaded  = false;
	/**
	 * Download URL from the start intent, used when no stored file was processed to supply a net
	 * host.
	 */
	private String mDefaultURL = null;
	private EasyTracker tracker = null;
	
	
	// even - is the live app package name (used for apps installed)
	// even+1 - is the id which is used to uniquely identify the app when generating the list of 'apps clicked'
	public static final String[] appsToCheck = {"uk.co.zalnovik.chess","c",
		"uk.co.zalnovik.checkers","k",
		"uk.co.zalnovik.backgammon","b",
		"uk.co.zalnovik.sudoku","u",
		"uk.co.zalnovik.go","g",
		"uk.co.zalnovik.rr","v",
		"uk.co.zalnovik.fial","f",
		"uk.co.zalnovik.moveit","m",
		"uk.co.zalnovik.spades","s",
		"uk.co.zalnovik.hearts","h",
		"uk.co.zalnovik.ginrummy","r",
		"uk.co.zalnovik.stickyblocks","i",
		"uk.co.zalnovik.mancala","a",
		"uk.co.zalnovik.dominoes","d",
		"uk.co.zalnovik.euchre","e",
		"uk.co.zalnovik.shogi","j",
		"uk.co.zalnovik.cribbage","l",
		"uk.co.zalnovik.chinesechess","n",
		"uk.co.zalnovik.solitaire","o",
		"uk.co.zalnovik.tictactoe","t",
		"uk.co.zalnovik.ships","w",
		"uk.co.zalnovik.chinesecheckers","x",
		"uk.co.zalnovik.doudizhou","z",
		"%22AI Factory Limited%22",""
	};
	
	/**
	 * Resolves an image name inside mRootDataFolder and returns it only if its canonical path lies
	 * under the folder's canonical path. For example, "pic.png" is returned, while "../x.png"
	 * resolves outside the folder and gives null, as does an IOException. With a null root folder,
	 * the base is the canonical working directory.
	 */
	private File artFileFor(String aName)
	{
		File file = new File(mRootDataFolder, aName);
		try
		{
			// The trailing separator stops a sibling folder whose name merely starts with the same
			// text from matching the prefix.
			String base = (mRootDataFolder != null ? mRootDataFolder : new File("")).getCanonicalPath();
			if (file.getCanonicalPath().startsWith(base + File.separator))
				return file;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Deletes image files (.jpg, .jpeg, .gif, .png, in any letter case) directly in
	 * mRootDataFolder. A.new and B.current do not match the filter, so they are kept.
	 */
	private void deleteAllArt()
	{
		if (loggingOn)
			Log.i("HelperService", "************* deleteAllArt() called ");
		
		if (mRootDataFolder == null)
			return;
		
    	FilenameFilter textFilter = new FilenameFilter() 
        { 
    		@Override
    		public boolean accept(File dir, String name) 
            { 
                String lowercaseName = name.toLowerCase(); 
                if (lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg") 
                		|| lowercaseName.endsWith(".gif")|| lowercaseName.endsWith(".png"))
                  return true;
                else
                 return false; 
            } 
        }; 
        
        // listFiles returns null when the folder can't be read, hence the check.
        File[] fileList = mRootDataFolder.listFiles(textFilter);
        if (fileList != null)
        {
        	for (int counter=0; counter<fileList.length;counter++)
        	{
        		fileList[counter].delete();
        		if (loggingOn)
    				Log.i("HelperService", "************* Art Deleted: " + fileList[counter].getName());
        	}
        }
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	// get list of all apps installed and the same apps with a free suffix
	private void findInstalledApps()
	{
		// Rebuilds mAppsInstalled from scratch. Any exception is swallowed, leaving a partial
		// string and the previous mAppsInstalledByte if the conversion at the end was not reached.
		mAppsInstalled="";
		try
		{
			Long currentTime = System.currentTimeMillis();
		    PackageManager pm = getPackageManager();

		    for (int counter = 0; counter < appsToCheck.length; counter+=2)
		    {
		    	// Only pairs with a non-empty id are checked, which excludes the final entry.
		    	if (appsToCheck[counter+1].length()>0)
		    	{
		    		// A package counts as installed only if it has a launch intent and that intent
		    		// resolves to at least one default activity.
		    		Intent pi =  pm.getLaunchIntentForPackage(appsToCheck[counter]);
		    		if ( pi != null ) 
		    		{
		    			List<ResolveInfo> list = pm.queryIntentActivities(pi, PackageManager.MATCH_DEFAULT_ONLY);
		    			if (list.size() > 0)
		    			{ 
		    				mAppsInstalled+=appsToCheck[counter+1].toUpperCase();			
		    			}
		    		}

		    		// The same id is checked again for the package name with "free" appended,
		    		// recorded in lower case.
		    		pi =  pm.getLaunchIntentForPackage(appsToCheck[counter]+"free");
		    		if ( pi != null ) 
		    		{
		    			List<ResolveInfo> list = pm.queryIntentActivities(pi, PackageManager.MATCH_DEFAULT_ONLY);
		    			if (list.size() > 0)
		    			{ 
		    				mAppsInstalled+=appsToCheck[counter+1];			
		    			}
		    		}
		    		
		    	}
		    }
		    
		    Long totalTimeTaken = (System.currentTimeMillis() - currentTime);

		    if (loggingOn)
		    {
			    Log.i("HelperService","*************** Counted " + mAppsInstalled.length() + " apps in "
		    		+ totalTimeTaken + " millisecs");
				
			    Log.i("HelperService","*************** Apps Installed: " + mAppsInstalled);
		    }
		    
		    if (tracker != null)
		    {
		    	// Analytics events carry the count as label text and value, and the letter string
		    	// itself.
		    	tracker.trackEvent("OnlinePromo", "Num Apps Installed", String.valueOf(mAppsInstalled.length()), mAppsInstalled.length());
		    	tracker.trackEvent("OnlinePromo", "Apps Installed", mAppsInstalled, mAppsInstalled.length());
		    }
		    
		    // ASCII bytes of the letters are what eng_GetBanner receives as appsInstalled.
		    mAppsInstalledByte = EncodingUtils.getAsciiBytes(mAppsInstalled);
		}
		catch(Exception e)
		{
		
		}
	}
	
	/**
	 * Runs on each start request: restores state, resolves the caller and storage, processes
	 * B.current, then decides between downloading and postProcessActions. Any exception is caught
	 * and reported to analytics, and the service is always returned as START_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		try
		{
			//for debugging...
			Long totalTimeTaken;
			Long currentTime = System.currentTimeMillis();
			
			// If the own package can't be found, the version stays 0, so GetBanner never skips a
			// banner with a positive target version.
			mVersionCode=0;
			try 
			{
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				mVersionCode = pInfo.versionCode;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
			}
			
			tracker = EasyTracker.getTracker();
			
		    // Preferences file "HelperService" in private mode 0, shared by saveAllData,
		    // updateClickedData and the kill branch.
		    SharedPreferences settings = getSharedPreferences("HelperService", 0);
		    
			// Defaults {1,0,0,0,0}; the same values are restored by the kill branch.
			mDelays[0] = settings.getInt("delay1", 1);	// by default show a popup on the first opportunity
		    mDelays[1] = settings.getInt("delay2", 0);
		    mDelays[2] = settings.getInt("delay3", 0);
		    mDelays[3] = settings.getInt("delay4", 0);
		    mDelays[4] = settings.getInt("lastbanner", 0);
		    mBackoffPreset = settings.getInt("backoff_preset", 0);
		    mBackoffCount = settings.getInt("backoff_count", 0);
		    mAdNetwork = settings.getInt("network", ADNETWORK_ADMOB);
		    // int arithmetic: the offset wraps to a negative value
		    mLastDownloadTime = settings.getLong("lastdownloadtime", currentTime - (30 * 24 * 60 * 60 * 1000));
		    // A missing refresh time defaults to now, so the elapsed art time starts at 0.
		    mLastGraphicRefreshTime = settings.getLong("lastgraphicrefreshtime", currentTime);
		    
		    for (int counter=0;counter<mPopupsShown.length;counter++)
		    {
		    	mPopupsShown[counter] = settings.getInt("mPopupsShown"+String.valueOf(counter),0);
		    	mPopupsClicked[counter] = settings.getInt("mPopupsClicked"+String.valueOf(counter),0);
		    }
		    
		    // -1 marks a parameter as undefined until postProcessActions asks the native side.
		    for (int counter=0; counter<mParameters.length; counter++)
		    {
		    	mParameters[counter]=-1;	// initially -1 indicates that parameter is not defined
		    }
		    
		    // update this to reflect the apps installed
		    findInstalledApps();
		    
			if (loggingOn)
				Log.i("HelperService","** Received start id " + startId + ": " + intent);
		    if (loggingOn)
		    	Log.i("HelperService","** Delay Values LOADED = " 
		    		+ String.valueOf(mDelays[0]) + "," 
		    		+ String.valueOf(mDelays[1]) + "," 
		    		+ String.valueOf(mDelays[2]) + "," 
		    		+ String.valueOf(mDelays[3]) + "," 
		    		+ String.valueOf(mDelays[4]));
			
		    if (loggingOn)
		    	Log.i("HelperService", "** Backoff Preset LOADED = " + String.valueOf(mBackoffPreset));
			
		    if (loggingOn)
		    	Log.i("HelperService", "** Backoff Count LOADED = " + String.valueOf(mBackoffCount));
			
			// With a null intent, as on a sticky restart, this block is skipped and mPromoFile
			// keeps its earlier value; it is null in a fresh instance, so the download section
			// below is skipped too.
			if (intent != null)
			{
				if (loggingOn)
					Log.i("HelperService", "** Intent available...");
				
				Bundle extras = intent.getExtras();
				// Keys of the extras a caller must supply; a missing PackageName leaves
				// mCallerPackage null and the contentEquals below throws into the outer catch.
				mCallerPackage = (String) extras.getCharSequence("uk.co.zalnovik.onlinepromo.PackageName");
				mDefaultURL = (String) extras.getCharSequence("uk.co.zalnovik.onlinepromo.DefaultURL");
				mAdSupport = extras.getInt("uk.co.zalnovik.onlinepromo.AdSupport");

				if (loggingOn)
					Log.i("HelperService", "** App        = " + mCallerPackage);
				if (loggingOn)
					Log.i("HelperService", "** Ad Support = " + String.valueOf(mAdSupport));
				
				// Only the free packages listed here map to a game ID; every other caller stays at
				// 0.
				mCallerAppID = 0;
				if (mCallerPackage.contentEquals("uk.co.zalnovik.checkersfree"))
					mCallerAppID = GAME_CHECKERS;
				else
					if (mCallerPackage.contentEquals("uk.co.zalnovik.chessfree"))
						mCallerAppID = GAME_CHESS;
					else
						if (mCallerPackage.contentEquals("uk.co.zalnovik.rrfree"))
							mCallerAppID = GAME_REVERSI;
						else
							if (mCallerPackage.contentEquals("uk.co.zalnovik.moveitfree"))
								mCallerAppID = GAME_MOVEIT;
							else
								if (mCallerPackage.contentEquals("uk.co.zalnovik.stickyblocksfree"))
									mCallerAppID = GAME_STICKYBLOCKS;
								else
									if (mCallerPackage.contentEquals("uk.co.zalnovik.spadesfree"))
										mCallerAppID = GAME_SPADES;
									else
										if (mCallerPackage.contentEquals("uk.co.zalnovik.heartsfree"))
											mCallerAppID = GAME_HEARTS;
										else
											if (mCallerPackage.contentEquals("uk.co.zalnovik.ginrummyfree"))
												mCallerAppID = GAME_GINRUMMY;
											else
												if (mCallerPackage.contentEquals("uk.co.zalnovik.backgammonfree"))
													mCallerAppID = GAME_BACKGAMMON;
												else
													if (mCallerPackage.contentEquals("uk.co.zalnovik.gofree"))
														mCallerAppID = GAME_GO;
													else
														if (mCallerPackage.contentEquals("uk.co.zalnovik.sudokufree"))
															mCallerAppID = GAME_SUDOKU;
														else
															if (mCallerPackage.contentEquals("uk.co.zalnovik.fialfree"))
																mCallerAppID = GAME_FIAL;

				mPromoFileAvailable_Old = false;

				boolean mExternalStorageWriteable = false;
				// Only MEDIA_MOUNTED counts as writable; read-only and other states both leave the
				// folder and files unset.
				String state = Environment.getExternalStorageState();

				if (Environment.MEDIA_MOUNTED.equals(state))
				{
					// We can read and write the media
					mExternalStorageWriteable = true;
				}
				else 
					if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
						//We can only read the media
						mExternalStorageWriteable = false;
				}
				else
				{
						// neither readable nor writeable
						mExternalStorageWriteable = false;
				}

				if (mExternalStorageWriteable)
				{
					if (loggingOn)
						Log.i("HelperService", "** External Storage Writeable");
						
					try
					{
						mRootDataFolder = this.getExternalFilesDir(null);
						if (loggingOn)
							Log.i("HelperService", "** Storage Folder = " + mRootDataFolder.getPath());
			
						// A.new receives each download and B.current holds the last file that
						// processed with result 1.
						mPromoFile = new File(mRootDataFolder,NEW_PROMO_FILE);
						mPromoFile_Old  = new File(mRootDataFolder,OLD_PROMO_FILE);
	
						if (mPromoFile_Old.exists())
						{
							if (loggingOn)
								Log.i("HelperService", "** Old File Detected");
	
							mPromoFileAvailable_Old = true;
						}
					}
					catch (Exception e)
					{								
						e.printStackTrace();
					}
				}
				else
				{
					if (loggingOn)
						Log.e("HelperService", "** External Storage not writable at the moment");
				}
			}
			
			// this should get whatever we know at this point
			String fileURL = mDefaultURL;
			// Zero intervals mean any positive elapsed time counts as due, unless a processed
			// stored file supplies real intervals.
			Long timeBetweenDownloads = (long) 0;
			Long timeBetweenDownloadsGraphics = (long) 0;
			
			// The stored file is processed first so that its net host and refresh interval control
			// the download decision below.
			if (mPromoFileAvailable_Old)
			{
				if (loggingOn)
					Log.i("HelperService", "** Processing Old File");
				
				mLatestPromoFile = mPromoFile_Old;
				mPromoFileProcessed = eng_ProcessPromoFile(EncodingUtils.getAsciiBytes(mPromoFile_Old.getPath()));
				if (mPromoFileProcessed == 1)
				{
					if (loggingOn)
						Log.i("HelperService", "** Old File Successfully Processed");
					
					byte[] networkUrlText = eng_GetNetHost();
					fileURL = EncodingUtils.getAsciiString(networkUrlText);
					// Native intervals are in minutes, e.g. 1440 becomes 1440*60*1000 = 86,400,000
					// ms.
					timeBetweenDownloads = (long) (eng_GetTimeBeforeRefresh() * 60 * 1000);
					timeBetweenDownloadsGraphics = (long) (eng_GetTimeBeforeRefreshGraphics() * 60 * 1000);
					
					if (loggingOn)
						Log.i("HelperService", "** New Net Host = " + fileURL);

					if (loggingOn)
						Log.i("HelperService", "** Minutes between downloads = " + String.valueOf(timeBetweenDownloads/(1000 * 60)));
				}
				else
					if (mPromoFileProcessed == 0)
					{
						if (loggingOn)
							Log.e("HelperService", "** eng_ProcessPromoFile failed with old version on startup");
					}
					else
						if (mPromoFileProcessed == 2)
						{
							if (loggingOn)
								Log.w("HelperService", "** kill detected");
						}
			}
			
			// Null when there was no intent or storage was not writable; then no download or
			// post-processing happens.
			if (mPromoFile != null)
			{
				if (loggingOn)
					Log.i("HelperService", "** Backoff Count = " + String.valueOf(mBackoffCount));
	
				long timeSinceLastUpdate = currentTime - mLastDownloadTime;
				long timeSinceLastGraphicsRefresh = currentTime - mLastGraphicRefreshTime;
				
				if (loggingOn)
				{
					Log.i("HelperService", "** Current Time = " + currentTime);
					Log.i("HelperService", "** Last Download Time = " + String.valueOf(mLastDownloadTime));
					Log.i("HelperService", "** Time Since Last Update = " + String.valueOf(timeSinceLastUpdate));
	
					Log.i("HelperService", "** Last Art Refresh Time = " + String.valueOf(mLastGraphicRefreshTime));
					Log.i("HelperService", "** Time Since Art Refresh = " + String.valueOf(timeSinceLastGraphicsRefresh));
				}
					
				// always delete existing art on startup
				deleteAllArt();
					
				// Art was just deleted, so the refresh time is reset and saved at once; the
				// elapsed art time above only feeds the log.
				mLastGraphicRefreshTime = currentTime;
			    SharedPreferences.Editor editor = settings.edit();
				editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
				editor.commit();
					
					
				// A negative gap also triggers a download. The default download time, wrapped by
				// int arithmetic (2,592,000,000 becomes -1,702,967,296), lies about 19.7 days
				// ahead, so a first run gets here through the negative test.
				if ((timeSinceLastUpdate > timeBetweenDownloads) || (timeSinceLastUpdate < 0))
				{
					// A zero count allows the download; otherwise this startup spends one unit of
					// backoff and works from the stored file.
					if (mBackoffCount == 0)
					{
						if (loggingOn)
							Log.i("HelperService", "** Execute file download");
						
						if (tracker != null)
							tracker.trackEvent("OnlinePromo", "Attempt Download Of Net File", null, 0);
						
						// Runs asynchronously; its outcome is handled in
						// DownloadFile.onPostExecute on the main thread.
						new DownloadFile().execute(fileURL);
					}
					else
					{
						if (loggingOn)
							Log.i("HelperService", "** Decrease Backoff and post process old file");
						mBackoffCount--;
		
						if (tracker != null)
							tracker.trackEvent("OnlinePromo", "No Net Download due to backoff", null, 0);
						
						// Without a processed file the native queries still run; GetBannerArt
						// returns 0 early because mPromoFileProcessed is not 1.
						postProcessActions(false); // there is no new version, so false is passed
					}
				}
				else
				{
					if (loggingOn)
						Log.i("HelperService", "** Not time to update, so process old file");
					
					if (tracker != null)
						tracker.trackEvent("OnlinePromo", "No Net Download due to time gap", null, 0);
			
					postProcessActions(false); // there is no new version, so false is passed

				}
			}
		
			totalTimeTaken = (System.currentTimeMillis() - currentTime);
			if (loggingOn)
				Log.i("HelperService","*************** onStartCommand took " + totalTimeTaken + " millisecs");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (tracker != null)
				tracker.trackEvent("OnlinePromo", "OnStartCommand Exception", null, 0);
		}

		// Debug path only: with logging on, every start opens the promo dialog with a fixed
		// reminder text and empty code, button and link.
		if (loggingOn)
		{	  
		//////////////////////////////////////////////////////////////////////////////////////////
		// NOTE: below code is for debugging purposes only
		//////////////////////////////////////////////////////////////////////////////////////////
		  Intent intentB = new Intent(getBaseContext(), OnlinePromoDialog.class);
		  // A service context has no task of its own, so starting an activity needs
		  // FLAG_ACTIVITY_NEW_TASK.
		  intentB.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  String name_banner="uk.co.zalnovik.onlinepromo.BannerText";
		  intentB.putExtra(name_banner,  "DEBUG MODE\nNeeds to be switched off before release (also analytics settings)");
		  String name_code="uk.co.zalnovik.onlinepromo.CodeText";
		  intentB.putExtra(name_code,  "");
		  String name_button="uk.co.zalnovik.onlinepromo.ButtonText";
		  intentB.putExtra(name_button,  "");
		  String name_link="uk.co.zalnovik.onlinepromo.AppLink";
		  intentB.putExtra(name_link, "");
		  startActivity(intentB); 
		//////////////////////////////////////////////////////////////////////////////////////////
		}
		return Service.START_STICKY; 						// restart the service if it gets killed
	}

	/**
	 * Class for clients to access.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class LocalBinder extends Binder 
	{
		/**
		 * Returns the running instance so bound clients can call GetBanner, GetAdNetwork and the
		 * other public methods directly.
		 */
		public HelperService getService() 
		{
			return HelperService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Every client receives the same binder instance.
		return mBinder;
	}
	
	public boolean IsPromoFileAvailable()
	{
		// True only after a download in this instance reached the file; the kill branch resets it
		// to false.
		return mPromoFileAvailable;
	}
	
	/**
	 * Copies native results into fields (ad network, the six parameters, art host), draws a fresh
	 * seed and prefetches the banner image name for moments 1 to 4. It starts one DownloadArt if
	 * any image is missing, and stamps the download time only for a new version before saving
	 * everything.
	 */
	public void postProcessActions(boolean aNewVersion)
	{
		// Ad support and caller ID decide the network on the native side; 1 selects MoPub, any
		// other value AdMob.
		int network = eng_GetAdNetwork(mAdSupport,mCallerAppID);
		if (network == 1)
			mAdNetwork = ADNETWORK_MOPUB;
		else
			mAdNetwork = ADNETWORK_ADMOB;
		
		for (int counter=0; counter<mParameters.length; counter++)
		{
			mParameters[counter] = eng_GetParameter(EncodingUtils.getAsciiBytes(mParamNames[counter]));
		}
		
		// art stuff
		byte[] artHost = eng_GetGraphicHost();
		mArtHost = EncodingUtils.getAsciiString(artHost);
		if (loggingOn)
			Log.i("HelperService", "****** Art Host: " + mArtHost);
		
		if (mArtHost != null)
		{
			boolean newArtRequired = false;
			// Moments 1..4 match the slots DownloadArt iterates, so one download task covers every
			// missing image.
			for (int count=1;count<=4;count++)
			{
				mBannerSeeds[count] = mSeedGenerator.nextInt();
				GetBannerArt(count);
				// Names of length 0 or 1 count as no image, and a name resolving outside the data
				// folder clears the slot to null, so DownloadArt skips it.
				if ((mBannerArtRequired[count]!=null) &&	
						(mBannerArtRequired[count].length() > 1) &&
						((mBannerArtFiles[count] = artFileFor(mBannerArtRequired[count])) != null))
				{
					if (mBannerArtFiles[count].exists())
					{
						if (loggingOn)
							Log.i("HelperService", "****** Banner Art already exists = " + mBannerArtFiles[count].getPath());
					}
					else
					{
						newArtRequired=true;
						if (loggingOn)
							Log.i("HelperService", "****** Banner Art needs to be downloaded = " + mBannerArtRequired[count]);
					}
				}
				else
					mBannerArtFiles[count] = null;
			}
			
			if (loggingOn)
				Log.i("HelperService", "****** Random number 1: " + String.valueOf(mBannerSeeds[1]));
			if (loggingOn)
				Log.i("HelperService", "****** Random number 2: " + String.valueOf(mBannerSeeds[2]));
			if (loggingOn)
				Log.i("HelperService", "****** Random number 3: " + String.valueOf(mBannerSeeds[3]));
			if (loggingOn)
				Log.i("HelperService", "****** Random number 4: " + String.valueOf(mBannerSeeds[4]));
			
			// The running-download flag keeps a second task from starting while the first still
			// writes files.
			if ((newArtRequired) && (!mArtBeingDownloaded))
			{
				mArtBeingDownloaded = true; // set before execute, so a banner request can't queue a second download
				new DownloadArt().execute(this.mArtHost);
			}
		}
		
		if (loggingOn)
			Log.i("HelperService", "****** Ad Network Set = " + String.valueOf(mAdNetwork));
		
		// Only a newly processed download resets the interval; a failed download leaves the old
		// time, so the next startup is due again and the backoff count decides.
		if (aNewVersion)
			mLastDownloadTime = System.currentTimeMillis();
		
		saveAllData();
	}
	
	public int GetAdNetwork()
	{
		return mAdNetwork;
	}
	
	/**
	 * Persists every restored field except the popup counters, which this class only reads.
	 */
	public void saveAllData()
	{
		SharedPreferences settings = getSharedPreferences("HelperService", 0);
	   	SharedPreferences.Editor editor = settings.edit();

	  	editor.putInt("network", mAdNetwork);
	    editor.putLong("lastdownloadtime", mLastDownloadTime);
	    editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
	    editor.putInt("delay1", mDelays[0]);
	    editor.putInt("delay2", mDelays[1]);
	    editor.putInt("delay3", mDelays[2]);
	    editor.putInt("delay4", mDelays[3]);
	    editor.putInt("lastbanner", mDelays[4]);
	    editor.putInt("backoff_preset", mBackoffPreset);
	    editor.putInt("backoff_count", mBackoffCount);
	    editor.commit();
	}
	
	/**
	 * Prefetch variant of GetBanner: the same native call with this moment's seed, reading back
	 * only the image name. A result other than 1 leaves the previous name in place, and the delays
	 * are not read back here.
	 */
	private int GetBannerArt(int aMomentID)
	{
		int result=0;
		try
		{
			if (mPromoFileProcessed != 1)
			{
				if (loggingOn)
					Log.i("HelperService", "-- GetBanner_PreFetchArt : mPromoFileProcessed != 1 ");
				
				return result;
			}
			
			updateClickedData();
			
			if (loggingOn)
		    	Log.i("HelperService", "** Delay Values USED (ART) = " 
			    		+ String.valueOf(mDelays[0]) + "," 
			    		+ String.valueOf(mDelays[1]) + "," 
			    		+ String.valueOf(mDelays[2]) + "," 
			    		+ String.valueOf(mDelays[3]) + "," 
			    		+ String.valueOf(mDelays[4]));
		
			result = eng_GetBanner(mBannerSeeds[aMomentID],mCallerAppID,STORE_GOOGLEPLAY,aMomentID, mDelays, mAppsInstalledByte, mTotalPopupsShown, mTotalPopupsClicked,mClicksMadeByte);
			if (result == 1)
			{
				if (loggingOn)
					Log.i("HelperService", "-- GetBanner_PreFetchArt: Success! ");
				
				byte[] graphic = eng_GetBanner_Image();
				mBannerArtRequired[aMomentID]= EncodingUtils.getAsciiString(graphic);
				if (loggingOn)
					Log.i("HelperService", "-- Graphic for prefetch = " + mBannerArtRequired[aMomentID] + " Moment=" + String.valueOf(aMomentID));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = 0;
		}
		
		return result;
	}
	
	// get list of all apps 'clicked' ( clicked menu option retrieved online promo)
	private void getClickedList()
	{
		// Rebuilds the clicked-apps letters: upper case when the base app's slot i has clicks,
		// lower case when the free slot 32+i has clicks, e.g. clicks in slot 0 and slot 33 give
		// "Ck".
		mClicksMade="";
		try
		{
		    for (int counter = 0; counter < appsToCheck.length; counter+=2)
		    	if (appsToCheck[counter+1].length()>0)
		    	{
		    		if (mPopupsClicked[counter/2] > 0)
		    			mClicksMade+=appsToCheck[counter+1].toUpperCase();
		    		if (mPopupsClicked[(counter/2)+32] > 0)
		    			mClicksMade+=appsToCheck[counter+1];
		    	}
		    
		    if (loggingOn)
			    Log.i("HelperService","*************** Apps Clicked: " + mClicksMade);
		    // Sent to eng_GetBanner as appClicked; an exception before this line leaves the
		    // previous bytes.
		    mClicksMadeByte = EncodingUtils.getAsciiBytes(mClicksMade);
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Rereads all 64 counter pairs from preferences on every call, so values stored there since
	 * the last call are included, and rebuilds the totals and clicked letters.
	 */
	public void updateClickedData()
	{
		SharedPreferences settings = getSharedPreferences("HelperService", 0);
	    
		mTotalPopupsShown =0;
		mTotalPopupsClicked=0;
		for (int counter=0;counter<mPopupsShown.length;counter++)
	    {
	    	mPopupsShown[counter] = settings.getInt("mPopupsShown"+String.valueOf(counter),0);
	    	mPopupsClicked[counter] = settings.getInt("mPopupsClicked"+String.valueOf(counter),0);
	    	mTotalPopupsShown+=mPopupsShown[counter];
	    	mTotalPopupsClicked+=mPopupsClicked[counter];
	    }	
		
		getClickedList();
		
		if (loggingOn)
		{
			for (int i = 0; i<appsToCheck.length; i+=2)
			{
	    		Log.i("LOAD",appsToCheck[i]+": " + String.valueOf(mPopupsShown[i/2]) + "/" + String.valueOf(mPopupsClicked[i/2]));
	    		Log.i("LOAD",appsToCheck[i]+"free: " + String.valueOf(mPopupsShown[32+(i/2)]) + "/" + String.valueOf(mPopupsClicked[32+(i/2)]));
			}
		}
	}
	
	/**
	 * Asks the native side for a banner for this moment. It opens OnlinePromoDialog when one is
	 * chosen and allowed, stores the returned delays, then reseeds the moment and prefetches its
	 * next image. It returns 1 when the native call gave 1 and any needed art exists; a version
	 * skip still returns 1 without opening the dialog.
	 */
	public int GetBanner(int aStoreID,int aMomentID)
	{
		int result=0;
		try
		{
			if (mPromoFileProcessed != 1)
			{
				if (loggingOn)
					Log.i("HelperService", "-- GetBanner: mPromoFileProcessed != 1 ");
				
				return result;
			}

			updateClickedData();
						
			byte[] bannerText=null;
			byte[] codeText=null;
			byte[] buttonText=null;
			byte[] graphic=null;
			byte[] appLink=null;
			File graphicFile = null;
			int bannerVersion = 0;
			
			if (loggingOn)
		    	Log.i("HelperService", "** Delay Values USED = " 
			    		+ String.valueOf(mDelays[0]) + "," 
			    		+ String.valueOf(mDelays[1]) + "," 
			    		+ String.valueOf(mDelays[2]) + "," 
			    		+ String.valueOf(mDelays[3]) + "," 
			    		+ String.valueOf(mDelays[4]));
		
			result = eng_GetBanner(mBannerSeeds[aMomentID],mCallerAppID,aStoreID,aMomentID, mDelays, mAppsInstalledByte, mTotalPopupsShown, mTotalPopupsClicked,mClicksMadeByte);

			// Reports totals on every tenth popup shown (10, 20, ...), never at 0.
			if ((tracker != null) && (mTotalPopupsShown%10  == 0) && (mTotalPopupsShown > 0))
				tracker.trackEvent("OnlinePromo", "Popup totals", String.valueOf(mTotalPopupsShown), mTotalPopupsClicked);

			if (result == 1)
			{
				if (loggingOn)
					Log.i("HelperService", "-- GetBanner: Success! Moment:" + String.valueOf(aMomentID));
				
				bannerText = eng_GetBanner_Text();
				codeText = eng_GetBanner_Code();
				buttonText = eng_GetBanner_Button();
				graphic = eng_GetBanner_Image();
				appLink = eng_GetBanner_Link();
				
				mBannerText = EncodingUtils.getAsciiString(bannerText);
				mCodeText = EncodingUtils.getAsciiString(codeText);
				mButtonText = EncodingUtils.getAsciiString(buttonText);
				mGraphic= EncodingUtils.getAsciiString(graphic);
				mAppLink = EncodingUtils.getAsciiString(appLink);

				boolean skipBanner = false;
				// Only image-only banners (empty text) look up their art, and they are dropped
				// with result 0 when the file is absent; a banner with text never gets a graphic
				// extra because graphicFile stays null.
				if ((mBannerText.length() == 0) && (mGraphic != null) && (mGraphic.length() > 1))
				{
					graphicFile = artFileFor(mGraphic);
					if ((graphicFile == null) || !graphicFile.exists())
					{
						result = 0;	// dont proceed - indicates to calling routine that there is no banner available
						skipBanner = true;
						if (loggingOn)
							Log.e("HelperService", "-- Art not found for banner");
					}
				}
				
				bannerVersion = eng_GetBanner_Version();
				// Version 0 means no version target.
				if ((bannerVersion !=0) && (mVersionCode >= bannerVersion))
				{
					skipBanner = true; // current version is equal to banner target version or higher
					if (loggingOn)
						Log.i("HelperService", "-- Banner not for this version");
				}
				
				if (loggingOn)
					Log.i("HelperService", "-- Banner Text = " + mBannerText);
				if (loggingOn)
					Log.i("HelperService", "-- Code Text = " + mCodeText);
				if (loggingOn)
					Log.i("HelperService", "-- Button Text = " + mButtonText);
				if (loggingOn)
					Log.i("HelperService", "-- Graphic = " + mGraphic);
				if (loggingOn)
					Log.i("HelperService", "-- Banner Text = " + mAppLink);
				if (loggingOn)
					Log.i("HelperService", "-- Version = " + String.valueOf(bannerVersion));
				
				if (!skipBanner)
				{
					// The dialog gets the text, code, button and link extras, plus the image path
					// only for image-only banners.
					Intent intent = new Intent(getBaseContext(), OnlinePromoDialog.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String name_banner="uk.co.zalnovik.onlinepromo.BannerText";
					intent.putExtra(name_banner,  mBannerText);
					String name_code="uk.co.zalnovik.onlinepromo.CodeText";
					intent.putExtra(name_code,  mCodeText);
					String name_button="uk.co.zalnovik.onlinepromo.ButtonText";
					intent.putExtra(name_button,  mButtonText);
					if (graphicFile != null)
					{
						String name_graphic="uk.co.zalnovik.onlinepromo.Graphic";	
						intent.putExtra(name_graphic, graphicFile.getPath());
					}
					String name_link="uk.co.zalnovik.onlinepromo.AppLink";
					intent.putExtra(name_link, mAppLink);
					startActivity(intent);
				}
			}
			else
			{
				if (loggingOn)
					Log.i("HelperService", "-- GetBanner: Not this time! " + String.valueOf(result) + " Moment:" + String.valueOf(aMomentID));
			}
			
			if (tracker != null)
			{
				if (result == 1)
				{
					tracker.trackEvent("OnlinePromo", "Popup Shown", String.valueOf(aMomentID), aMomentID);
				}
				else
				{				
					tracker.trackEvent("OnlinePromo", "Popup Ignore", String.valueOf(aMomentID), aMomentID);
				}
			}
			
			// Delays are replaced after every call, including "not this time", so the native side
			// controls the next opportunity; the array must have at least five entries for the
			// saves below.
			mDelays = eng_GetBanner_Delays();
			
			if (loggingOn)
				Log.i("HelperService", "-- Delay Values = " 
						+ String.valueOf(mDelays[0]) + "," 
						+ String.valueOf(mDelays[1]) + "," 
						+ String.valueOf(mDelays[2]) + "," 
						+ String.valueOf(mDelays[3]) + ","
						+ String.valueOf(mDelays[4]));

			saveAllData();
			
			// A fresh seed makes the next call for this moment differ, and the prefetch below uses
			// it to fetch that banner's image ahead of time.
			mBannerSeeds[aMomentID] = mSeedGenerator.nextInt();
			if (loggingOn)
				Log.i("HelperService", "****** Random number (end of GetBanner) " + String.valueOf(aMomentID) + ": " + String.valueOf(mBannerSeeds[aMomentID]));
			
			GetBannerArt(aMomentID);
			if ((mBannerArtRequired[aMomentID]!=null) &&	
					(mBannerArtRequired[aMomentID].length() > 1) &&
					((mBannerArtFiles[aMomentID] = artFileFor(mBannerArtRequired[aMomentID])) != null))
			{
				if (mBannerArtFiles[aMomentID].exists())
				{
					if (loggingOn)
						Log.i("HelperService", "****** Banner Art already exists (end of GetBanner) = " + mBannerArtFiles[aMomentID].getPath());
				}
				else
				{
					// When a download is already running or no host is known, the image stays
					// missing and an image-only banner will return 0 until it arrives.
					if ((!mArtBeingDownloaded) && (mArtHost != null))
					{
						mArtBeingDownloaded = true;
						new DownloadArt().execute(this.mArtHost);
						if (loggingOn)
							Log.i("HelperService", "****** Banner Art needs to be downloaded (end of GetBanner) = " + mBannerArtRequired[aMomentID]);
					}
					else
						if (loggingOn)
							Log.w("HelperService", "****** Can't download needed art yet (end of GetBanner) = " + mBannerArtRequired[aMomentID]);
				}
			}
			else
				mBannerArtFiles[aMomentID] = null;
		}
		catch (Exception e)
		{
			// Any exception, including a moment index outside 0..4, yields 0.
			e.printStackTrace();
			if (tracker != null)
				tracker.trackEvent("OnlinePromo", "GetBanner Exception", null, 0);
			result = 0;
		}
		return result;
	}
	
	public int GetAIFNETParameter(int aParamter)
	{
		// Out-of-range indexes, and all indexes before postProcessActions runs, give -1.
		if ((aParamter >= 0) && (aParamter < mParameters.length))
			return mParameters[aParamter];
		else
			return -1;
	}
	
	static {
        // Loads the onlinepromo native library when the class is loaded; every eng_ method below
        // depends on it.
        System.loadLibrary("onlinepromo");
    }
	
	/**
	 * Takes the file path as ASCII bytes; callers treat 1 as processed, 0 as failed and 2 as kill.
	 */
	private native int eng_ProcessPromoFile(byte[] filename);
	
	/**
	 * The delays array, installed-app letters and clicked letters are passed in; 1 means a banner
	 * was chosen and the eng_GetBanner_ getters below are then read.
	 */
	private native int eng_GetBanner(int seed,int gameID,int storeID,int momentID,int[] delays,byte[] appsInstalled,int totalPopupsShown, int totalPopupsClicked, byte[] appClicked);
	
	private native byte[] eng_GetBanner_Text();
	
	private native byte[] eng_GetBanner_Code();
	
	private native byte[] eng_GetBanner_Button();
	
	private native byte[] eng_GetBanner_Image();
	
	private native byte[] eng_GetBanner_Link();
	
	private native int eng_GetBanner_Version();
	
	/**
	 * The returned array replaces mDelays as is, so its length sets how many delays exist.
	 */
	private native int[] eng_GetBanner_Delays();
	
	private native int eng_GetAdNetwork(int adSupport,int actualAppID);
	
	/**
	 * Result is in minutes; onStartCommand multiplies it by 60*1000.
	 */
	private native int eng_GetTimeBeforeRefresh();
	
	private native int eng_GetTimeBeforeRefreshGraphics();
	
	private native byte[] eng_GetNetHost();
	
	private native byte[] eng_GetGraphicHost();
	
	/**
	 * Queried by names such as "SPMASK::" from mParamNames.
	 */
	private native int eng_GetParameter(byte[] paramName);
	
	private static final String NEW_PROMO_FILE = "A.new";
	private static final String OLD_PROMO_FILE = "B.current";
	
	/**
	 * Downloads the configuration file into A.new on a background thread; onPostExecute then runs
	 * on the main thread to adjust backoff, process the file and promote it to B.current, or to
	 * handle a kill result.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, Long> {
		private long m_startTime;

		@Override
		protected Long doInBackground(String... sUrl)
		{
	         int count;
	         long total = 0;
	         InputStream input = null;
	         OutputStream output = null;
	         
	    	 m_startTime = SystemClock.elapsedRealtime();
		     mPromoFileDownloaded = false;
		     mDownloadAborted = false;
		     
		     try 
		     {
		    	 URL url = new URL(sUrl[0]);
		    	 URLConnection connection = url.openConnection();
		    	 connection.connect();

		    	 // getContentLength gives -1 when the length is unknown; only 0 aborts, and -1
		    	 // still streams the body.
		    	 int lenghtOfFile = connection.getContentLength();
		    	 if (lenghtOfFile == 0)
		    	 {
		    		 mDownloadAborted = true;
		    		 // Returning 0 sends onPostExecute into the failure branch and raises the
		    		 // backoff.
		    		 return total;
		    	 }
		    	 
		    	 if (loggingOn)								
		    		 Log.i ("HelperService", "**** Attempting to download " + lenghtOfFile + " bytes from [ " + sUrl[0] + " ]");

		    	 input = new BufferedInputStream(connection.getInputStream());
		    	 output = new FileOutputStream(mPromoFile);

		    	 byte data[] = new byte[1024];
            	  
		    	 // Copies in 1 KB chunks until end of stream; total becomes the byte count
		    	 // onPostExecute tests.
		    	 while ((count = input.read(data)) != -1) 
		    	 {
		    		 total += count;
                      
		    		 // publishing the progress....
		    		 publishProgress((int) (total * 100 / lenghtOfFile));
                      
		    		 output.write(data, 0, count);
		    	 }

		    	 // Set before the streams are closed; if closing throws, the catch resets it to
		    	 // false and total to 0.
		    	 mPromoFileDownloaded = true;
		    	  
		    	 output.flush();
		    	 output.close();
		    	 input.close();
		     } 
		     catch (Exception e) 
		     {	  
		    	 if (loggingOn)
		    		 Log.e("HelperService", "**** Download aborted, or there is a download problem");
		    	 e.printStackTrace();
		    	 
		    	 mDownloadAborted = true;
		    	 mPromoFileDownloaded = false;
		    	 // A zero total marks the download as failed in onPostExecute.
		    	 total = 0;

		    	 try
		    	 {
		    		 if (output != null)
		    			 output.close();
		    		 if (input != null)
		    			 input.close();
		    	 }
		    	 catch (Exception e2)
		    	 {
		    		 e2.printStackTrace();
		    	 }
		     }             
		         
			return total;
		}

		@Override
		protected void onPostExecute(Long result)
		{
			try
			{ 
				String statusStr;
	
				if (result != 0)
				{
					// download succeeded, so halve the backoff period
					mBackoffPreset /= 2;
					float timeElapsed = (SystemClock.elapsedRealtime() - m_startTime) / 1000F;
					statusStr = new String("Download finished. (" + result + " bytes read in " + timeElapsed + " seconds)");
					if (mPromoFileDownloaded)
					{
						mPromoFileAvailable = true;
						mLatestPromoFile = mPromoFile;
						if (tracker != null)
	    	    			tracker.trackEvent("OnlinePromo", "Net Download success", String.valueOf((int)timeElapsed), (int) timeElapsed);
					}// dont do stuff if there is no file - preserve old version if that exists instead
				}
				else
				{
					// Doubling from 0 would stay 0, so the first failure sets 1; the count then
					// makes the next mBackoffPreset due startups skip the download.
					if (mBackoffPreset == 0)
						mBackoffPreset = 1;
					else
						mBackoffPreset *= 2;
					mBackoffCount = mBackoffPreset;
					statusStr = new String("Download failed!");
					
					if (tracker != null)
    					tracker.trackEvent("OnlinePromo", "Net Download failure", null, 0);
				}
	    	
				if (loggingOn)
					Log.i("HelperService", "****** " + statusStr);
	    	
				if (loggingOn)
					Log.i("HelperService", "****** Backoff Preset = " + String.valueOf(mBackoffPreset));
			
				if (loggingOn)
					Log.i("HelperService", "****** Backoff Count = " + String.valueOf(mBackoffCount));
				
				// An earlier successful download in this instance can leave this true after a
				// later failure; the file is then not reprocessed and the last processing result
				// decides.
				if (mPromoFileAvailable)
				{
					if (mPromoFileDownloaded)
					{
		    			// process the downloaded file
        	    		mPromoFileProcessed = eng_ProcessPromoFile(EncodingUtils.getAsciiBytes(mLatestPromoFile.getPath()));
					}
				
					// On success B.current is deleted and A.new renamed to it, so the next startup
					// loads this file as the stored one.
					if (mPromoFileProcessed == 1)
					{
						if (loggingOn)
							Log.i("HelperService", "****** eng_ProcessPromoFile success");
	    			
						// delete the old file
						if (mPromoFileAvailable_Old) 
						{
							mPromoFile_Old.delete();
							if (loggingOn)
								Log.i("HelperService", "****** old file deleted");
						}
				
						// the new file takes over from the old
						mPromoFile.renameTo(mPromoFile_Old);
	        	
						postProcessActions(true); //new version, so pass true
					}
					else
						if (mPromoFileProcessed == 0)
						{
							if (loggingOn)
								Log.e("HelperService", "****** eng_ProcessPromoFile failed");
						
							if (mPromoFileAvailable_Old)
							{
								// try the old version instead
								mPromoFileProcessed = eng_ProcessPromoFile(EncodingUtils.getAsciiBytes(mPromoFile_Old.getPath()));
								if (mPromoFileProcessed == 1)
								{
									if (loggingOn)
										Log.i("HelperService", "****** eng_ProcessPromoFile success with old version");
								
									postProcessActions(false); //old version, so pass false
								}
								else
									if (loggingOn)
										Log.e("HelperService", "****** eng_ProcessPromoFile failed with old version too");
							}
						}
						else
							if (mPromoFileProcessed == 2) // kill signal detected
							{
								if (loggingOn)
									Log.w("HelperService", "****** KILL detected");

								// delete files if they exist
								if (mPromoFileAvailable_Old) 
								{
									mPromoFile_Old.delete();
									mPromoFileAvailable_Old = false;
								}
								if (mPromoFileAvailable)
								{
				    				mPromoFile.delete();
				    				mPromoFileAvailable = false;
								}
								
								// remove any downloaded art
								deleteAllArt();
				    			
								// reset to the defaults
								mPromoFileDownloaded = false;
								mPromoFileProcessed = 0;
								mDelays[0] = 1;
								mDelays[1] = 0;
								mDelays[2] = 0;
								mDelays[3] = 0;
								mDelays[4] = 0;
								// A preset of 16 with a count of 16 makes the next 16 due startups
								// decrement instead of downloading.
								mBackoffPreset = 16;
								mBackoffCount = mBackoffPreset;
								mAdNetwork = ADNETWORK_ADMOB;
								// int arithmetic: the offset wraps to a negative value
								mLastDownloadTime = System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000);
								mLastGraphicRefreshTime = System.currentTimeMillis();
				    			
								// update the shared prefs!
								SharedPreferences settings = getSharedPreferences("HelperService", 0);
							   	SharedPreferences.Editor editor = settings.edit();
				    			  	
								editor.putInt("delay1", mDelays[0]);
								editor.putInt("delay2", mDelays[1]);
								editor.putInt("delay3", mDelays[2]);
								editor.putInt("delay4", mDelays[3]);
								editor.putInt("lastbanner", mDelays[4]);
								editor.putInt("backoff_preset", mBackoffPreset);
								editor.putInt("backoff_count", mBackoffCount);
								editor.putInt("network", mAdNetwork);
								editor.putLong("lastdownloadtime", mLastDownloadTime);
								editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
								editor.commit();
							}
				}
				else
					postProcessActions(false); // no new file: post process the old one (if any) and save the backoff
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
	    protected void onProgressUpdate(Integer... progress) 
		{
	         // Progress is only passed to the base class; nothing is shown.
	         super.onProgressUpdate(progress);
		}
   }
	
	/**
	 * Downloads each missing banner image for moments 1 to 4 from mArtHost plus the image name
	 * into mBannerArtFiles, on a background thread; onPostExecute reports the outcome and releases
	 * mArtBeingDownloaded.
	 */
	private class DownloadArt extends AsyncTask<String, Integer, Long> {
		private long m_startTime;

		@Override
		protected Long doInBackground(String... sUrl)
		{
	         int count;
	         long total = 0;
	         
	    	 m_startTime = SystemClock.elapsedRealtime();
		     
	    	 for (int counter=1;counter<=4;counter++)
	    	 {
	    		 InputStream input = null;
	    		 OutputStream output = null;
	    		 try 
	    		 {
	    			 // Slots cleared by postProcessActions or GetBanner, and images already on
	    			 // disk, are skipped.
	    			 if (mBannerArtFiles[counter] == null)
	    				 continue;
	    			 
	    			 if (mBannerArtFiles[counter].exists())
	    				 continue;
	    			 
	    			 URL url = new URL(sUrl[0]+mBannerArtRequired[counter]);
	    			 URLConnection connection = url.openConnection();
	    			 connection.connect();

	    			 int lenghtOfFile = connection.getContentLength();
	    			 if (lenghtOfFile == 0)
	    			 {
	    				 // A zero length ends the whole task at once, leaving later slots for a
	    				 // later DownloadArt.
	    				 return total;
	    			 }
	    		 
	    			 if (loggingOn)								
	    				 Log.i("HelperService", "**** Attempting to download ART " + lenghtOfFile + " bytes from [ " + url + " ]");

	    			 input = new BufferedInputStream(connection.getInputStream());
	    			 output = new FileOutputStream(mBannerArtFiles[counter]);

	    			 byte data[] = new byte[1024];

	    			 while ((count = input.read(data)) != -1) 
	    			 {
	    				 total += count;

	    				 // publishing the progress....
	    				 publishProgress((int) (total * 100 / lenghtOfFile));
                      
	    				 output.write(data, 0, count);
	    			 }

	    			 if (loggingOn)
	    				 Log.i("HelperService", "**** Downloaded ART: " + url);
	    	  
	    			 output.flush();
	    			 output.close();
	    			 input.close();
	    		 } 
	    		 catch (Exception e) 
	    		 {	  
	    			 if (loggingOn)
	    				 Log.e("HelperService", "**** ART Download aborted, or there is a download problem");
		    	 
	    			 e.printStackTrace();
	    			 // One failed slot resets the total to 0, so the task reports failure even
	    			 // when other images were saved; the loop continues with the next slot.
	    			 total = 0;

	    			 try
	    			 {
	    				 if (output != null)
	    				 {
	    					 output.close();
	    					 // a partial file would pass the exists() checks, so remove it
	    					 mBannerArtFiles[counter].delete();
	    				 }
	    				 if (input != null)
	    					 input.close();
	    			 }
	    			 catch (Exception e2)
	    			 {
	    				 e2.printStackTrace();
	    			 }
	    		 } 
	    	 }
	    	 
			return total;
		}

		@Override
		protected void onPostExecute(Long result)
		{
			try
			{ 
				String statusStr;
	
				// A nonzero total means at least one byte was downloaded with no failure after it.
				if (result != 0)
				{
					float timeElapsed = (SystemClock.elapsedRealtime() - m_startTime) / 1000F;
					statusStr = new String("ART Download finished. (" + result + " bytes read in " + timeElapsed + " seconds)");
					
	    			if (tracker != null)
	    				tracker.trackEvent("OnlinePromo", "Art Download success", String.valueOf((int)timeElapsed), (int) timeElapsed);
					
				}
				else
				{
					statusStr = new String("ART Download failed!");
					
	    			if (tracker != null)
	    				tracker.trackEvent("OnlinePromo", "Art Download failure", null, 0);
				}
	    	
				if (loggingOn)
					Log.i("HelperService", "****** " + statusStr);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Cleared outside the try so a later GetBanner or postProcessActions can always start
			// the next art download.
			mArtBeingDownloaded = false;
		}

		@Override
	    protected void onProgressUpdate(Integer... progress) 
		{
	         super.onProgressUpdate(progress);
		}
   }
}
