/*
 * Abstract base activity for the games. It checks the store and the licence, runs a privacy and
 * permission flow, and builds festive, rating, promotion and restore-stats dialogs. It also loads
 * custom background images and lays out a shuffled cross-promotion grid. onCreate creates
 * mActivityHandler, reads the version name, looks for the store app, sets the Christmas window and
 * starts the licence check. AfterOnCreate then checks a package-name fingerprint, calls the ads
 * hook and posts a delayed message that loads stats and asks for storage permission. Messages and
 * button clicks open dialogs through showDialog. onCreateDialog_Base builds each dialog, and every
 * close path calls removeDialog so the next showDialog rebuilds it from the current fields.
 * loadSettings_Base and saveSettings_Base persist the shared flags and counters, and subclasses
 * supply resources, keys, stats handling and mActivityContext.
 */
package uk.co.zalnovik.aifbase_paid;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import com.buongiorno.wrapper.StartActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import uk.co.zalnovik.basegameutils.GooglePlusGameActivity_3;
import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * Implements Handler.Callback so that mActivityHandler, created in onCreate with this as its
 * callback, delivers the MESSAGE_ ids to handleMessage on the thread that ran onCreate.
 */
public abstract class AIFBase_Paid extends GooglePlusGameActivity_3 implements Handler.Callback
{
		
	// base dialogs
	protected static final int BASE_DIALOG_PRIVACY = 700;
	/**
	 * Dialog ids go to showDialog and are matched in onCreateDialog_Base, so dialog ids added
	 * elsewhere must not reuse 700 to 710.
	 */
	protected static final int BASE_DIALOG_PRIVACY_MUST_ACCEPT = 701;
	protected static final int BASE_DIALOG_XMAS = 702;
	protected static final int BASE_DIALOG_XMAS_REVERT = 703;
	protected static final int BASE_DIALOG_XMAS_BASIC = 704;
	protected static final int BASE_DIALOG_EXPLAIN_PERMISSION = 705;
	protected static final int BASE_DIALOG_RESTORE_STATS_QUESTION = 706;
	protected static final int BASE_DIALOG_PAID_PROMO = 707;
	protected static final int BASE_DIALOG_PERMISSION_MISSING = 708;
	/**
	 * Shown after the MESSAGE_SHOW_BASE_RATING_POPUP message that testShowRatingDialog posts.
	 */
	protected static final int BASE_DIALOG_RATING = 710;
	// base messages
	protected static final int MESSAGE_SHOW_PRIVACY = 800;
	protected static final int MESSAGE_SHOW_INTERSTITIAL = 801;
	/**
	 * Posted 50 ms after AfterOnCreate and after the privacy Yes button; handleMessage answers it
	 * with loadStatsAndAskForPermissions.
	 */
	protected static final int MESSAGE_PERMISSION_REQUEST = 802;
	protected static final int MESSAGE_SHOW_BASE_RATING_POPUP = 806;
	// permission request ids
	protected static final int MY_PERMISSIONS_REQUEST_SAVE_STATS = 401;
	/**
	 * Request codes go to ActivityCompat.requestPermissions and come back in
	 * onRequestPermissionsResult; they also pick the text in getPermissionExplanation and
	 * getPermissionMissingText.
	 */
	protected static final int MY_PERMISSIONS_REQUEST_LOAD_STATS = 402;
	protected static final int MY_PERMISSIONS_REQUEST_SAVE_MATCH = 403;
	protected static final int MY_PERMISSIONS_REQUEST_LOAD_MATCH = 404;
	// network types
	protected static final int NETWORK_NONE = 0;
	protected static final int NETWORK_WIFI = 1;
	protected static final int NETWORK_MOBILE = 2;
	
	private static final String CONFIG_URL = "http://www.gamestudio.example/nethost/config.txt";
	
	// network type
	protected int mAdNetwork_;
	
	/**
	 * Persisted; only the privacy dialog's Yes button sets it true.
	 */
	protected boolean mPrivacyAccepted_;
	/**
	 * Not persisted: loadSettings_Base recomputes it with isInEU on every load.
	 */
	protected boolean mIsEUUser;
	
	/**
	 * Set by setIsChristmasPeriod during onCreate for 29 November to 2 January; nothing here
	 * resets it to false.
	 */
	protected boolean isChristmasPeriod = false;
	
	/**
	 * mFestiveMode is the current festive look, mFestiveMode_DontAsk stops the full question,
	 * mFestiveMode_Basic_Done stops the intro notice and mRevertPopupDone stops the revert
	 * question. All four are persisted, and showXMasModeDialog reads all of them.
	 */
	protected boolean mFestiveMode;
	protected boolean mFestiveMode_DontAsk;
	protected boolean mFestiveMode_Basic_Done;
	protected boolean mRevertPopupDone;
	protected int mRevertTo1; // store state
	protected int mRevertTo2; // store state
	protected int mRevertTo3; // store state
	protected int mRevertTo4; // store state
	protected Uri mRevert_CustomBackgroundPath; // store state
	protected Uri mRevert_Path2; // store state - for card path
	/**
	 * When its key is absent it loads as the stored mFestiveMode. Only the festive Yes button sets
	 * it, and showXMasModeDialog offers the revert question only while it is true.
	 */
	protected boolean mFestiveMode_Accepted;
	
	/**
	 * Set by storeImage to the file Uri of the scaled PNG copy it writes.
	 */
	protected Uri mCustomBackgroundPath;
	
	protected int mShowPopupAdCount;
	
	/**
	 * Owned here: loadBackgroundCustomImage recycles the old bitmap before decoding a new one, so
	 * no other code may keep drawing a previous reference.
	 */
	protected Bitmap mCustomBackground = null;
	/**
	 * Width at index 0 and height at index 1, in pixels. It starts null and this class never
	 * assigns it, so the camera path of loadBackgroundCustomImage and scaleToScreen need it set
	 * beforehand.
	 */
	protected int[] mScreenSize = null;
	protected float mDensityScale = 1.0f;
	protected int mConfigScreenSize = 0;
	protected boolean mInLandscape = false;
	protected int mConfigDensity = DisplayMetrics.DENSITY_DEFAULT;
	
	/**
	 * Persisted count of testShowRatingDialog calls; the rating buttons set it to 100000 to end
	 * the rating questions.
	 */
	protected int mRatingMessageCounterBase;
	/**
	 * Call counts at which the rating dialog appears; testShowRatingDialog multiplies them by a
	 * per-package factor.
	 */
	private static final int[] ratingMessageThresholds_Free = { 2, 6, 15, 30 };
	private static final int[] ratingMessageThresholds_Paid = { 3, 10, 25, 50 };
	
	protected int mGamesSinceLastAd;
	
	/**
	 * Read but never assigned in this class. The permission checks, the licence callback and the
	 * cross-promotion click all need it non-null before they run.
	 */
	protected Activity mActivityContext;
	
	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Only created when IsAmazonVersion() is false, which is why onDestroy checks it for null.
	 */
	private LicenseChecker mChecker;
	
	//reference to Handler
	protected Handler mActivityHandler;
	// explanation shown once - a later refusal without rationale means "don't ask again"
	protected boolean mShownPermissionExplainFirstTime;
	// permission last explained to the user, and its request id
	protected String mPreviousPermission;
	protected int mPreviousPermissionIDExplained;
	
	/**
	 * Resource-id arrays for the views of the shown slots: button, label and tick. Index c matches
	 * entry c of the crossProm_ arrays after prepareMoreGamesLayout reorders them.
	 */
	protected int[] crossPromSlots;
	protected int[] crossPromButtons;
	protected int[] crossPromText;
	protected int[] crossPromTick;
	// set this before calling prepareMoreGamesLayout
	protected int mTotalCrossPromAds = 12;
	/**
	 * The five crossProm_*_Random arrays are parallel, each holding 16 entries, where index n
	 * describes the same game in every array. swapIcon is the only code that reorders them, and it
	 * always swaps all five together.
	 */
	protected int[] crossProm_Images_Random =
		 {
				 R.drawable.chess_384,
				 R.drawable.checkers_384,
				 R.drawable.backgammon_384,
				 R.drawable.fourinaline_384,
				 R.drawable.reversi_384,
				 R.drawable.solitaire_384,
				 R.drawable.moveit_384,
				 R.drawable.stickyblocks_384,
				 R.drawable.sudoku_384,
				 R.drawable.spades_384,
				 R.drawable.hearts_384,
				 R.drawable.ginrummy_384,	
				 R.drawable.go_384,	
				 R.drawable.euchre_384,	
				 R.drawable.xox_384,	
				 R.drawable.gomoku_384,	
		 };
	protected String[] crossProm_Name_Random =
		 {
				 "Chess",
				 "Checkers",
				 "Backgammon",
				 "Four in a Line",
				 "Reversi",
				 "Solitaire",
				 "Move it!",
				 "Sticky Blocks",						 
				 "Sudoku",
				 "Spades",
				 "Hearts",
				 "Gin Rummy",
				 "Go",
				 "Euchre",
				 "Tic Tac Toe",
				 "Gomoku",
		 };
	/**
	 * Package stems: a full package name is the fixed prefix plus the stem, optionally followed by
	 * "free" or "ultimata".
	 */
	protected String[] crossProm_Package_Random =
		 {
				 "chess",
				 "checkers",
				 "backgammon",
				 "fial",
				 "rr",
				 "solitaire",
				 "moveit",
				 "stickyblocks",						 
				 "sudoku",
				 "spades",
				 "hearts",
				 "ginrummy",
				 "go",	
				 "euchre",	
				 "tictactoe",	
				 "gomoku",	
		 };
	/**
	 * prepareMoreGamesLayout fills this from getGameSpecificHardcodedPushes for games that are not
	 * installed; an entry above zero is pulled into a shown slot.
	 */
	protected int[] crossProm_Special_Random =
		 {
				 0,						 
				 0,
				 0,
				 0,
				 0,
				 0,
				 0,
				 0,
				 0,
				 0,
				 0,
				 0,	
				 0,	
				 0,	
				 0,	
				 0,	
		 };
	/**
	 * Recomputed on every prepareMoreGamesLayout; an installed game gets a visible tick and a
	 * faded icon.
	 */
	protected boolean[] crossProm_Installed_Random =
		 {
				 false,						 
				 false,
				 false,
				 false,
				 false,
				 false,
				 false,
				 false,
				 false,
				 false,
				 false,
				 false,	
				 false,	
				 false,	
				 false,	
				 false,	
		 };
	
	/**
	 * Set by CheckGooglePlayInstalled; while it is false, testShowRatingDialog returns false
	 * before counting.
	 */
	public boolean mGooglePlayStoreInstalled = false;
	/**
	 * Returns false in this class; when it returns true, processMoreGamesIconClick and
	 * prepareMoreGamesLayout use the "ultimata" package names instead.
	 */
	public boolean IsAmazonUnderground()
	{
		return false;
	}
	
	
	// set from onResume / onPause
	public boolean mRunningForeground = false;
	public boolean mIsStopped = false; // set from onStart / onStop
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	//
	protected Random mRandy = new Random();
	
	/**
	 * Not persisted. Once the must-accept dialog's Continue sets it, the privacy No button reads
	 * exit and ends the activity for the rest of this instance.
	 */
	private boolean mPrivacy_WarnedOnce = false;
	
	/**
	 * Shown in the label from createPrivacyLink; onCreate sets it to "Not Set" first and keeps
	 * that text if the package lookup throws.
	 */
	protected String mVersionName = null;

	public AIFBase_Paid()
	{
	}
	
	public AIFBase_Paid(int requestedClients)
	{
		super(requestedClients);
	}
	
	public abstract boolean Get_ScreenTransitions();
	
	public abstract void PlayButtonSFX();

	public abstract int GetDialogBackground();
	/**
	 * Falls back to the normal dialog background, so the festive dialogs are still styled when no
	 * festive art is supplied.
	 */
	public int GetDialogBackgroundXmas()
	{
		return GetDialogBackground();
	}
	public int GetDialogImageXmas()
	{
		return 0;
	}
	public int GetDialogImageXmas_Settings()
	{
		return 0;
	}
	public abstract int GetDialogStyle();
	public abstract Typeface GetFont();
	public ViewGroup GetBaseLayoutForAdWarning()
	{
		return null;
	}
	
	public abstract int Get_AdContainerID();
	
	public abstract void HideActionBar();
	public abstract void ShowActionBar();

	public void leaveIntroScreen(boolean newgame)
	{
		
	}
	public void PostCloseXmasDialog()
	{
		
	}
	public void switchToFestiveMode() 
	{
		
	}
	public void switchOffFestiveMode() 
	{
		
	}
	
	public boolean shouldAppPromotePaidVersion()
	{
		return true;
	}
	
	/**
	 * Body text of the BASE_DIALOG_PAID_PROMO dialog.
	 */
	public String getPaidPromoText()
	{
		 return getString(R.string.paid_version_promo);
	}
	
	
	/**
	 * Salt for the key that protects the licensing policy's stored data, combined with the package
	 * name and ANDROID_ID in onCreate.
	 */
	protected abstract byte[] Get_Salt();
	
	protected abstract String Get_PublicKey_PaidVersion();
	/**
	 * Also used as the utm_source value in the store referrers built by openStoreURLForPaidApp and
	 * processMoreGamesIconClick.
	 */
	public abstract String Get_AppName();
	
	//
	protected void InitAdAndAnalyticsStuff(boolean creation)
	{
	}
	
	/**
	 * Chooses the paid texts and rating thresholds, and makes openStoreURLForPaidApp do nothing.
	 */
	public abstract boolean IsVersionPaid();
	
	
	/**
	 * Scans the installed package list for the store app's package and sets
	 * mGooglePlayStoreInstalled. The flag is only ever set true here and never cleared.
	 */
	void CheckGooglePlayInstalled()
	{
		// IsAmazonVersion() builds skip the scan and count as having a store, so
		// testShowRatingDialog can still show the rating dialog there.
		if ( IsAmazonVersion() )
		{
			// no such thing !
			mGooglePlayStoreInstalled = true;
		}
		else
		{
			// GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data,
			// so such a store entry still counts as present.
			List<PackageInfo> packages = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			
			for ( PackageInfo pi : packages )
			{
				 String packageName = pi.packageName;
				 if ( packageName.equals("com.android.vending") )
				 {
					 mGooglePlayStoreInstalled = true;
					 break;
				 }
			}
		}
	}
	
	public abstract boolean DoPrivacyPolicy();
	
	/**
	 * Folds the package name into a long and finishes the activity when the result differs from
	 * GetPKID(). No Google service is contacted; the log text is only a label.
	 */
	protected void initGoogleServices()
	{
		// compare a hash of the package name with the expected one
		String packName = getPackageName();
		
		long mResult = 0;
		int mLength = packName.length();
		for ( int c = 0; c < mLength; c++ )
		{
			// Each step shifts left one bit and ORs in the whole character code, so neighbouring
			// characters overlap. For "ab", 0 becomes 97, then 194 | 98 = 226. Only 64 bits are
			// kept, so the early characters of a long name shift out.
			mResult *= 2;
			mResult |= packName.charAt(c);
		}
		
		if ( GetPKID() != mResult )
		{
			Log.e("AI", "Google Services Failed To Initialise");
			// finish() only schedules the close; AfterOnCreate still goes on to call
			// InitAdAndAnalyticsStuff and post the permission message.
			finish();
		}
	
		return;
	}
	/**
	 * Expected result of the package-name fold in initGoogleServices; any other value closes the
	 * activity.
	 */
	public abstract long GetPKID();
	/**
	 * Called at the end of a subclass's onCreate, after mActivityHandler exists. The fingerprint
	 * check runs first. skipLoadStats is passed on as InitAdAndAnalyticsStuff's creation flag, and
	 * skipDelayedStart suppresses the stats and permission start-up.
	 */
	protected void AfterOnCreate(boolean skipLoadStats, boolean skipDelayedStart)
	{
		// check this right at the start
		initGoogleServices();
		
		//
		this.InitAdAndAnalyticsStuff(skipLoadStats);
		
		//
		if ( !skipDelayedStart )
		{
			// The 50 ms delay lets the current creation finish before
			// loadStatsAndAskForPermissions runs and possibly shows dialogs.
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_PERMISSION_REQUEST), 50);
		}
	}
	
	public boolean useAppLovin()
	{
		return true;
	}
	
	
	protected void onStartAdsAndAnalytics()
	{
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		// Ids not listed fall through. Returning false lets Handler run its own handleMessage as
		// well.
		switch ( msg.what )
		{
			case MESSAGE_SHOW_PRIVACY:
				showDialog(BASE_DIALOG_PRIVACY);
				break;
			case MESSAGE_PERMISSION_REQUEST:
				loadStatsAndAskForPermissions();
				break;
			case MESSAGE_SHOW_BASE_RATING_POPUP:
				showDialog(BASE_DIALOG_RATING);
				break;
		}
		
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	  super.onCreate(savedInstanceState);
	  
      // Must come first because AfterOnCreate, the privacy dialog and testShowRatingDialog all
      // post to it; onDestroy clears it and sets it to null.
      mActivityHandler = new Handler(this);
	  
	  // Fallback text for the version label, kept if getPackageInfo throws NameNotFoundException.
	  mVersionName = "Not Set";
	 
	  try{
	  	mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	  }
	  catch(PackageManager.NameNotFoundException e){
	  	e.printStackTrace();
	  }
	  
	  
	  this.CheckGooglePlayInstalled();
	  
	  //
	  this.setIsChristmasPeriod();
	  
	  //
	   if ( !IsAmazonVersion() )
	   {
		  // ANDROID_ID ties the licensing policy's cached data to this device, together with the
		  // salt and the package name.
		  String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		  
	      mLicenseCheckerCallback = new MyLicenseCheckerCallback();
	      // Try to use more data here. ANDROID_ID is a single point of attack.
	      mChecker = new LicenseChecker(
	          this, new ServerManagedPolicy(this,
	              new AESObfuscator(Get_Salt(),
	            		  getPackageName(), 
	            		  android_id)),
	              Get_PublicKey_PaidVersion());
	      
	      // The verdict arrives on MyLicenseCheckerCallback, possibly after onCreate has returned.
	      mChecker.checkAccess(mLicenseCheckerCallback);
	   }
	}
	
	
	/**
	 * Reads the base fields from preferences, using defaults that describe a fresh install. Each
	 * key must match the key saveSettings_Base writes for the same field.
	 */
	public void loadSettings_Base(SharedPreferences S)
	{
	     // Recomputed on every load instead of read from storage, so a change of SIM or time zone
	     // takes effect at the next load.
	     mIsEUUser = isInEU();

	     mPrivacyAccepted_ = S.getBoolean("mPrivacyAccepted", false);
		
		mGamesSinceLastAd = S.getInt("mGamesSinceLastAd", 0);
		
		 mFestiveMode = S.getBoolean("mFestiveMode", false);
		 mFestiveMode_DontAsk = S.getBoolean("mFestiveMode_DontAsk", false);
		 mFestiveMode_Basic_Done = S.getBoolean("mFestiveMode_Basic_Done", false);
		 mRevertPopupDone = S.getBoolean("mRevertPopupDone", false);
		 
		 // Uses the stored mFestiveMode as the default, so festive mode already being on counts as
		 // accepted when the key is missing.
		 mFestiveMode_Accepted = S.getBoolean("mFestiveMode_Accepted", mFestiveMode);
		
		 mShowPopupAdCount = S.getInt("mShowPopupAdCount", 0);
		 
		 mShownPermissionExplainFirstTime = S.getBoolean("mShownPermissionExplainFirstTime", false);
		 // The key name differs from the field name; saveSettings_Base writes the same
		 // "mPreviousPermissionExplained" key.
		 mPreviousPermission = S.getString("mPreviousPermissionExplained", null);
		 mPreviousPermissionIDExplained = S.getInt("mPreviousPermissionIDExplained", 0);
		 
		 mRatingMessageCounterBase = S.getInt("mRatingMessageCounterBase", 0);
		 mRevertTo1 = S.getInt("mRevertTo1", 0);
		 mRevertTo2 = S.getInt("mRevertTo2", 0);
		 mRevertTo3 = S.getInt("mRevertTo3", 0);
			mRevertTo4 = S.getInt("mRevertTo4", 0);
			
		 //
		 try
		 {
			 // Cleared first so an absent key yields null. If parsing the first URI throws,
			 // mRevert_Path2 keeps whatever value it had before this call.
			 mRevert_CustomBackgroundPath = null;
			 String temp = S.getString("revert_customBackground", null);
			 if ( temp != null )
				 mRevert_CustomBackgroundPath = Uri.parse(temp);
			 
			 
			 mRevert_Path2 = null;
			 temp = S.getString("revert_customCardBack", null);
			 if ( temp != null )
				 mRevert_Path2 = Uri.parse(temp);
		 }
		 catch ( IllegalArgumentException error )
		 {
			 // malformed URI
			 	error.printStackTrace();
		 }
	}

	/**
	 * Writes every field loadSettings_Base reads, plus adNetwork. The caller owns the editor and
	 * must commit or apply it.
	 */
	public void saveSettings_Base(SharedPreferences.Editor S2)
	{
        S2.putInt("adNetwork", mAdNetwork_);

        S2.putBoolean("mPrivacyAccepted", mPrivacyAccepted_);
        
        S2.putInt("mGamesSinceLastAd", mGamesSinceLastAd);
        
        S2.putBoolean("mFestiveMode", mFestiveMode);
        S2.putBoolean("mFestiveMode_DontAsk", mFestiveMode_DontAsk);
        S2.putBoolean("mFestiveMode_Basic_Done", mFestiveMode_Basic_Done);
        S2.putBoolean("mRevertPopupDone", mRevertPopupDone);
        S2.putBoolean("mFestiveMode_Accepted", mFestiveMode_Accepted);
        S2.putInt("mShowPopupAdCount", mShowPopupAdCount);
        
		 S2.putBoolean("mShownPermissionExplainFirstTime", mShownPermissionExplainFirstTime);
		 S2.putString("mPreviousPermissionExplained", mPreviousPermission);
		 S2.putInt("mPreviousPermissionIDExplained", mPreviousPermissionIDExplained);
		 
		S2.putInt("mRatingMessageCounterBase", mRatingMessageCounterBase);
		S2.putInt("mRevertTo1", mRevertTo1);
		S2.putInt("mRevertTo2", mRevertTo2);
		S2.putInt("mRevertTo3", mRevertTo3);
		S2.putInt("mRevertTo4", mRevertTo4);
		
		 // putString with null removes the key, so the next loadSettings_Base sees its null
		 // default.
		 if ( mRevert_CustomBackgroundPath != null )
			 S2.putString("revert_customBackground", mRevert_CustomBackgroundPath.toString());
		else
			S2.putString("revert_customBackground", null);
		 if ( mRevert_Path2 != null )
			 S2.putString("revert_customCardBack", mRevert_Path2.toString());
		else
			S2.putString("revert_customCardBack", null);
	}
	
	
	protected void SetupBannerAd(ViewGroup mRootLayout)
	{
	}
	
	
	public void ShowPopupAd(boolean packAlreadyDisplayed, boolean e_myTurn, boolean hudShown)
	{
	}

	/**
	 * mRunningForeground is cleared before super.onPause and set before super.onResume, so it
	 * already shows the new state while the superclass handles the change.
	 */
	protected void onPause()
	{
		Log.i("AI", "ON PAUSE");
	
		mRunningForeground = false;
		
	    super.onPause();
	}
	protected void onResume()
	{
		Log.i("AI", "ON RESUME");
		
		mRunningForeground = true;
		
	    super.onResume();
	}
	

	
	
	/**
	 * Receives the licence verdict started in onCreate. allow and applicationError do nothing;
	 * only dontAllow acts.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
	  @Override
	  public void allow(int reason)
	  {
	     
	  }

	  @Override
	  public void dontAllow(int reason)
	  {
		 // A RETRY verdict leaves the app running. Any other refusal opens the licensing URL and
		 // closes the activity.
		 if ( reason != Policy.RETRY )
		 {
			// mActivityContext must be set by now, because this class only reads it.
			mChecker.followLastLicensingUrl(mActivityContext);
			
		 	finish();
		 }
	  }
	   
	  @Override
	  public void applicationError(int errorCode)
	  {
	   
	  }
	}
	

	protected void trackerPageLog(String pageName)
	{ 
		
	}
	
	protected void trackerSend(String category, String action, String label, int val)
	{
	}
	
	

	/**
	 * Decides whether GDPR-style consent rules apply, checking the SIM country, then the network
	 * country, then the time zone twice. Any match returns true at once. A failed lookup or a
	 * short time-zone id marks the result as uncertain, and an uncertain result also returns true,
	 * so errors count as EU.
	 */
	protected boolean isInEU()
	{
		  List<String> euCountries = new ArrayList<String>();
		  euCountries.add("AT");
		  euCountries.add("BE");
		  euCountries.add("BG");
		  euCountries.add("HR");
		  euCountries.add("CY");
		  euCountries.add("CZ");
		  euCountries.add("DK");
		  euCountries.add("EE");
		  euCountries.add("FI");
		  euCountries.add("FR"); // also GF PF TF
		  euCountries.add("GF");
		  euCountries.add("PF");
		  euCountries.add("TF");
		  euCountries.add("DE");
		  euCountries.add("GR");
		  euCountries.add("HU");
		  euCountries.add("IE");
		  euCountries.add("IT");
		  euCountries.add("LV");
		  euCountries.add("LT");		  
		  euCountries.add("LU");
		  euCountries.add("MT");
		  euCountries.add("NL");
		  euCountries.add("PL");
		  euCountries.add("PT");
		  euCountries.add("RO");
		  euCountries.add("SK");
		  euCountries.add("SI");
		  euCountries.add("ES");
		  euCountries.add("SE");
		  euCountries.add("ES");
		  euCountries.add("GB");
		  
		  // Becomes false only when the SIM lookup completes without throwing; later failures set
		  // it back to true.
		  boolean uncertain = true;

		  try
		  {		
				TelephonyManager manager = (TelephonyManager) 
						getSystemService(Context.TELEPHONY_SERVICE);
						
				// try sim first
				String userCountry = manager.getSimCountryIso();
				// Only two-letter codes are compared; a null, empty or longer value skips the
				// loop.
				if ( userCountry != null )
				if ( userCountry.length() == 2 )
				{
					userCountry = userCountry.toUpperCase();
				
					for ( int c = 0; c < euCountries.size(); c++ )
					{
						if ( euCountries.get(c).equalsIgnoreCase(userCountry) )
						{
							Log.i("AI", "is EU User (sim)");
							return true;
						}
					}
				}
				
				// Reached when the SIM lookup finishes without a match, including when there is no
				// usable SIM country.
				uncertain = false;
		  }
		  catch ( Exception error )
		  {
		  }
		  
		  try
		  {
				// The network country is consulted only on non-CDMA phones; a throw here marks the
				// result uncertain again.
				TelephonyManager manager = (TelephonyManager) 
						getSystemService(Context.TELEPHONY_SERVICE);

				// try reported network location
				if ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA )
				{
					String userCountry = manager.getNetworkCountryIso();
					if ( userCountry != null )
					if ( userCountry.length() == 2 )
					{
						userCountry = userCountry.toUpperCase();
					
						for ( int c = 0; c < euCountries.size(); c++ )
						{
							if ( euCountries.get(c).equalsIgnoreCase(userCountry) )
							{
								Log.i("AI", "is EU User (net)");
								return true;
							}
						}
					}
				}
		  }
		  catch ( Exception error )
		  {
			  uncertain = true;
		  }

		  // time zone
		  String timeZoneID = "";
		  
		  try
		  {
			  // "Europe/London" lowercases to "europe/london", which has 13 characters and
			  // contains "euro", so it returns true. A short id such as "UTC" marks the result
			  // uncertain instead.
			  timeZoneID = TimeZone.getDefault().getID().toLowerCase();
			  if ( timeZoneID.length() >= 10 )
			  {
				  if ( timeZoneID.contains("euro") )
				  {
					  Log.i("AI", "is EU User (time)");
					  return true;
				  }
			  }
			  else
				  uncertain = true;
		  }
		  catch(Exception error )
		  {
			  uncertain = true;
		  }
	
		  try
		  {
			  // Repeats the same test with the time zone reported by a fresh Calendar.
			  timeZoneID = Calendar.getInstance().getTimeZone().getID().toLowerCase();
			  if ( timeZoneID.length() >= 10 )
			  {
				  if ( timeZoneID.contains("euro") )
				  {
					  Log.i("AI", "is EU User (time)");
					  return true;
				  }
			  }
			  else
				  uncertain = true;
		  }
		  catch(Exception error )
		  {
			  uncertain = true;
		  }

		  // No SIM match together with a "UTC" zone returns true here. A clean SIM read with no
		  // match and an "America/New_York" zone leaves uncertain false and returns false.
		  if ( uncertain )
		  {
			  Log.i("AI", "is EU User (err)");
			  return true;
		  }
		  
		  return false;
		  
	}
	
	
	/**
	 * mIsStopped is false from onStart until onStop.
	 */
	protected void onStart()
	{
		super.onStart();
	    
	    mIsStopped = false;
	}
	protected void onStop()
	{
		//
		super.onStop();
	    
	    mIsStopped = true;
	}
	
	/**
	 * After super, releases the licence checker's connection and drops every pending handler
	 * message, so no delayed dialog or permission request fires on a destroyed activity. It then
	 * empties the ad container.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		
		if ( mChecker != null )
			mChecker.onDestroy();

	    if ( mActivityHandler != null )
	    {
		    // A null token removes every pending message and callback.
		    mActivityHandler.removeCallbacksAndMessages(null);
			mActivityHandler = null;
		}
	    
		this.killAdViews(true);
	}
	
	protected void killAdViews(boolean killZero)
	{
		Log.i("AI", "Kill Ad Views");
		// When the current layout has no container with that id, nothing happens.
		View adView = findViewById(Get_AdContainerID());
		if ( adView != null )
		{
			ViewGroup parent = (ViewGroup) findViewById(Get_AdContainerID());
			if (parent != null) 
			{
				parent.removeAllViews();
			}
		}
	}
	public abstract boolean checkIfExternalStatsFileExists();
	protected abstract boolean areThereExistingInternalStatsLogged();
	
	/**
	 * True only when the package has a launch intent that resolves to at least one activity. A
	 * package without a launcher activity, or any exception, counts as not installed.
	 */
	protected static boolean packageIsInstalled(String packageName, Context context)
	{
		boolean installed = false;
		try
		{
			PackageManager pm = context.getPackageManager();
			
			Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
			if ( launchIntent != null )
			{
				List<ResolveInfo> activities = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
			
				installed = (activities.size() > 0);
			}
			
		}
		catch (Exception e)
		{
		
		}
		
		
		return installed;
	}
	
	
	
	protected abstract String getRateMeText();
	
	/**
	 * Adds a right-aligned row showing "Version " plus mVersionName, copying the text size and
	 * colour of styleSource. The label is not clickable.
	 */
	protected void createPrivacyLink(ViewGroup rootLayout, TextView styleSource)
	{
		float textSize = styleSource.getTextSize();
		int textColor = styleSource.getCurrentTextColor();
		// 5 dp rounded to pixels: a density of 2.0 gives 10 px right padding, and 10 / 3 = 3 px
		// bottom padding.
		int padding = (int)(getResources().getDisplayMetrics().density * 5.0f + 0.5f);
		
		LinearLayout versionLayout = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		versionLayout.setLayoutParams(layoutParams);
		versionLayout.setOrientation(LinearLayout.HORIZONTAL);
		versionLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		
		// version label in the bottom right corner
		TextView versionText = new TextView(this);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		versionText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		versionText.setClickable(false);
		versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		versionText.setTextColor(textColor);
		versionText.setLayoutParams(textParams);
		versionText.setPadding(0, 0, padding, padding / 3);
		versionText.setText("Version " + mVersionName);
		
		versionLayout.addView(versionText);
		rootLayout.addView(versionLayout);
	}
	
	/**
	 * Builds base dialogs in two passes. The first switch sets the layout, background and fonts
	 * for the id, and the second wires the buttons. Unknown ids return null. Fields such as
	 * mPrivacy_WarnedOnce and mPreviousPermission are read at build time, so every close path
	 * calls removeDialog to force a rebuild on the next showDialog.
	 */
	protected Dialog onCreateDialog_Base(int id) 
	{
		Dialog dialog = null;
		
		switch(id) 
		{
		 	case BASE_DIALOG_PRIVACY:
				dialog = new Dialog(this, this.GetDialogStyle());
				dialog.setContentView(R.layout.dialog_privacy);
				// Not cancelable, so the user must answer with Yes or No.
				dialog.setCancelable(false);
				
				LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.RootView);
				ll.setBackgroundResource(this.GetDialogBackground());
				
				if ( this.GetFont() != null )
				{
					((TextView)dialog.findViewById(R.id.Text)).setTypeface(this.GetFont(), Typeface.BOLD);
					((Button)dialog.findViewById(R.id.NoButton)).setTypeface(this.GetFont(), Typeface.BOLD);
					((Button)dialog.findViewById(R.id.YesButton)).setTypeface(this.GetFont(), Typeface.BOLD);
					((TextView)dialog.findViewById(R.id.Text_Privacy)).setTypeface(this.GetFont(), Typeface.BOLD);
				}
				
				
				{
					TextView tv = ((TextView)dialog.findViewById(R.id.Text_Privacy));
					// LinkMovementMethod makes the links in the privacy text respond to taps.
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					
				}
				
				break;
				
		 	case BASE_DIALOG_PRIVACY_MUST_ACCEPT:
				dialog = new Dialog(this, this.GetDialogStyle());
		
				
				dialog.setContentView(R.layout.dialog_privacy_prompt);
				dialog.setCancelable(false);
				
				ll = (LinearLayout) dialog.findViewById(R.id.RootView);
				ll.setBackgroundResource(this.GetDialogBackground());
				
				
				
				if ( this.GetFont() != null )
				{
					((TextView)dialog.findViewById(R.id.Text)).setTypeface(this.GetFont(), Typeface.BOLD);
					
					((Button)dialog.findViewById(R.id.PaidButton)).setTypeface(this.GetFont(), Typeface.BOLD);
					((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(this.GetFont(), Typeface.BOLD);
				}
				
				
				
				break;
		 	case BASE_DIALOG_XMAS:
				dialog = new Dialog(this, this.GetDialogStyle());
				dialog.setContentView(R.layout.dialog_xmas);
				
		
				dialog.setCancelable(false);
				
			 	if ( dialog.findViewById(R.id.ImageView01) != null )
			 		((ImageView)dialog.findViewById(R.id.ImageView01)).setImageResource(GetDialogImageXmas());
				
				ll = (LinearLayout) dialog.findViewById(R.id.RootView);
				ll.setBackgroundResource(this.GetDialogBackgroundXmas());
				
				if ( this.GetFont() != null )
				{
					((TextView)dialog.findViewById(R.id.Text1)).setTypeface(this.GetFont(), Typeface.BOLD);
					((TextView)dialog.findViewById(R.id.Text2)).setTypeface(this.GetFont(), Typeface.BOLD);
					
					((Button)dialog.findViewById(R.id.NoButton)).setTypeface(this.GetFont(), Typeface.BOLD);
					((Button)dialog.findViewById(R.id.YesButton)).setTypeface(this.GetFont(), Typeface.BOLD);
					((Button)dialog.findViewById(R.id.MaybeButton)).setTypeface(this.GetFont(), Typeface.BOLD);
				}
		
				
				
				break;
		 	case BASE_DIALOG_XMAS_REVERT:
				dialog = new Dialog(this, this.GetDialogStyle());
				dialog.setContentView(R.layout.dialog_xmas_revert);
				
		
				dialog.setCancelable(false);
				
			 	if ( dialog.findViewById(R.id.ImageView01) != null )
			 		((ImageView)dialog.findViewById(R.id.ImageView01)).setImageResource(GetDialogImageXmas());
				
				ll = (LinearLayout) dialog.findViewById(R.id.RootView);
				ll.setBackgroundResource(this.GetDialogBackgroundXmas());
				
				if ( this.GetFont() != null )
				{
					((TextView)dialog.findViewById(R.id.Text1)).setTypeface(this.GetFont(), Typeface.BOLD);
					((TextView)dialog.findViewById(R.id.Text2)).setTypeface(this.GetFont(), Typeface.BOLD);
					((TextView)dialog.findViewById(R.id.Text3)).setTypeface(this.GetFont(), Typeface.BOLD);
					
					((Button)dialog.findViewById(R.id.RevertButton)).setTypeface(this.GetFont(), Typeface.BOLD);
					((Button)dialog.findViewById(R.id.KeepButton)).setTypeface(this.GetFont(), Typeface.BOLD);
				}
		
				
				
				break;
		 			 	
		 	case BASE_DIALOG_XMAS_BASIC:
				dialog = new Dialog(this, this.GetDialogStyle());
				dialog.setContentView(R.layout.dialog_xmas_basic);
				
		
				dialog.setCancelable(false);
				
			 	if ( dialog.findViewById(R.id.ImageView01) != null )
			 		((ImageView)dialog.findViewById(R.id.ImageView01)).setImageResource(GetDialogImageXmas());
			 	
			 	if ( dialog.findViewById(R.id.ImageView02) != null )
			 		((ImageView)dialog.findViewById(R.id.ImageView02)).setImageResource(GetDialogImageXmas_Settings());
			 	
				
				ll = (LinearLayout) dialog.findViewById(R.id.RootView);
				ll.setBackgroundResource(this.GetDialogBackgroundXmas());
				
				if ( this.GetFont() != null )
				{
					((TextView)dialog.findViewById(R.id.Text1)).setTypeface(this.GetFont(), Typeface.BOLD);
					((TextView)dialog.findViewById(R.id.Text2)).setTypeface(this.GetFont(), Typeface.BOLD);
					
					((Button)dialog.findViewById(R.id.MaybeButton)).setTypeface(this.GetFont(), Typeface.BOLD);
				}
		
				
				
				break;
		
		
		 	case BASE_DIALOG_PAID_PROMO:
				dialog = new Dialog(this, this.GetDialogStyle());
				dialog.setContentView(R.layout.dialog_paid_promo);
				dialog.setCancelable(true);

			 	((TextView)dialog.findViewById(R.id.Text)).setText(this.getPaidPromoText());
			 	
			 	
				String packName = this.getApplicationContext().getPackageName();
				// Removes the first 15 characters and the last 4. For "uk.co.zalnovik.chessfree"
				// this leaves "chess", which is then matched against crossProm_Package_Random. A
				// name shorter than 19 characters makes substring throw.
				packName = packName.substring(15, packName.length() - 4);
				
			 	// When no stem matches, the image from the layout stays.
			 	for ( int n = 0; n < crossProm_Package_Random.length; n++ )
			 	{
			 		if ( packName.contentEquals(crossProm_Package_Random[n]) )
			 		{
					 	((ImageView)dialog.findViewById(R.id.ImageView01)).setImageResource(crossProm_Images_Random[n]);
					 	break;
			 		}
			 	}
				
				
				ll = (LinearLayout) dialog.findViewById(R.id.RootView);
				ll.setBackgroundResource(this.GetDialogBackground());
				
				if ( this.GetFont() != null )
				{
					((TextView)dialog.findViewById(R.id.Text)).setTypeface(this.GetFont(), Typeface.BOLD);
					
					((Button)dialog.findViewById(R.id.PaidButton)).setTypeface(this.GetFont(), Typeface.BOLD);
					((Button)dialog.findViewById(R.id.NoButton)).setTypeface(this.GetFont(), Typeface.BOLD);
				}
		
				
				
				break;
		
				
				
		 	case BASE_DIALOG_EXPLAIN_PERMISSION:
		 	case BASE_DIALOG_PERMISSION_MISSING:
				dialog = new Dialog(this, this.GetDialogStyle());
		
				
				dialog.setContentView(R.layout.dialog_base_prompt);
				ll = (LinearLayout) dialog.findViewById(R.id.RootView);
				ll.setBackgroundResource(this.GetDialogBackground());
				
				dialog.setCancelable(false);
				
				
				
				if ( this.GetFont() != null )
				{
					((TextView)dialog.findViewById(R.id.Text)).setTypeface(this.GetFont(), Typeface.BOLD);
					
					((TextView)dialog.findViewById(R.id.ContinueButton)).setTypeface(this.GetFont(), Typeface.BOLD);
				}
				
				break;
				
				
				
		 	case BASE_DIALOG_RESTORE_STATS_QUESTION:
				dialog = new Dialog(this, this.GetDialogStyle());
		
				
				dialog.setContentView(R.layout.dialog_base_yesno);
				ll = (LinearLayout) dialog.findViewById(R.id.RootView);
				ll.setBackgroundResource(this.GetDialogBackground());
				
				dialog.setCancelable(false);
				
				
				
				if ( this.GetFont() != null )
				{
					((TextView)dialog.findViewById(R.id.Text)).setTypeface(this.GetFont(), Typeface.BOLD);
					
					((TextView)dialog.findViewById(R.id.YesButton)).setTypeface(this.GetFont(), Typeface.BOLD);
					((TextView)dialog.findViewById(R.id.NoButton)).setTypeface(this.GetFont(), Typeface.BOLD);
				}
		
				
				break;
				
		 	case BASE_DIALOG_RATING:
				dialog = new Dialog(this, this.GetDialogStyle());
				dialog.setContentView(R.layout.dialog_base_rating_paid);
				dialog.setCancelable(true);
				
				String rateMeText = getRateMeText();
				
				// paid versions drop the " Free" from the text
				if ( this.IsVersionPaid() )
				{
					// String.replace removes every occurrence: a text such as "Rate Chess Free"
					// becomes "Rate Chess".
					rateMeText = rateMeText.replace(" Free", "");
				}
				
				((TextView)dialog.findViewById(R.id.Text)).setText(rateMeText);
			 	
				
				((TextView)dialog.findViewById(R.id.Text)).setTypeface(this.GetFont(), Typeface.BOLD);
				
				((Button)dialog.findViewById(R.id.YesButton)).setTypeface(this.GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.NoButton)).setTypeface(this.GetFont(), Typeface.BOLD);
				
				((CheckBox)dialog.findViewById(R.id.DontAskCheckBox)).setTypeface(this.GetFont(), Typeface.BOLD);
				
				break;	
			
				
		}

		//
		if ( dialog != null )
		{
			// Only the paid promo and rating dialogs are cancelable. Cancelling them also discards
			// the dialog, so the next showDialog rebuilds it.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{ 
				@Override
				public void onCancel(DialogInterface dialog) 
				{ 
					removeDialog(id); 
				}

			});
	
			// listener
			
			final Dialog final_dialog = dialog;
			
			
			switch(id) 
			{
		 	case BASE_DIALOG_PRIVACY:
		 	{
		 		int buID = R.id.NoButton;
		 		int strID = R.string.no_2;
		 		
		 		// After the must-accept dialog, No is relabelled as exit, and its click below
		 		// finishes the activity.
		 		if ( mPrivacy_WarnedOnce )
		 		{
		 			buID = R.id.NoButton;
		 			strID = R.string.exit_2;
		 		}
		 		
		 		
				((Button)dialog.findViewById(buID)).setText(strID);
		
				((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						// The dialog is removed first, then privacy is accepted and
						// InitAdAndAnalyticsStuff receives true as its creation flag.
						removeDialog(id);
						
						mPrivacyAccepted_ = true;
								
						InitAdAndAnalyticsStuff(true);
						
						// The same 50 ms stats and permission start-up as AfterOnCreate, sent now
						// that privacy is accepted.
						mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_PERMISSION_REQUEST), 50);
					}
				});
		
						
				((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						// The first refusal switches to the must-accept dialog; a refusal after
						// that ends the activity.
						if ( !mPrivacy_WarnedOnce )
						{
							removeDialog(id);
							
							showDialog(BASE_DIALOG_PRIVACY_MUST_ACCEPT);
						}
						else
							finish();
					}
				});
				
				break;
		 	}
		 	
		 	case BASE_DIALOG_PRIVACY_MUST_ACCEPT:

				((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.must_accept_2));
				
				((Button)dialog.findViewById(R.id.PaidButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						// The must-accept dialog stays open after the store is opened.
						openStoreURLForPaidApp();
					}
				});		
				((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
				
						removeDialog(id);
						
						// Set before showing the privacy dialog again, so the rebuilt dialog
						// carries the exit label.
						mPrivacy_WarnedOnce = true;
						showDialog(BASE_DIALOG_PRIVACY);
					}
				});		
						
				break;	
				
		 	case BASE_DIALOG_PERMISSION_MISSING:

				((TextView)dialog.findViewById(R.id.Text)).setText(getPermissionMissingText(mPreviousPermission, mPreviousPermissionIDExplained));
				
				((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						removeDialog(id);
						
						// Retries through checkPermission, which either shows the explanation
						// dialog again or asks the system directly.
						checkPermission(mPreviousPermission, mPreviousPermissionIDExplained);
					}
				});		
					
						
				break;	
		 		
		 	
		 	case BASE_DIALOG_XMAS:
		 		
				((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						PlayButtonSFX();
						
						// No stops the full question for good, because showXMasModeDialog checks
						// mFestiveMode_DontAsk.
						mFestiveMode_DontAsk = true;
						mFestiveMode = false;

						removeDialog(id);
						
						leaveIntroScreen(true);
						
						PostCloseXmasDialog();
					}
				});
				((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						PlayButtonSFX();
						
						mFestiveMode_DontAsk = true;
						// Accepting enables the revert question that showXMasModeDialog offers
						// later.
						mFestiveMode_Accepted = true;
						mFestiveMode = true;
						
						switchToFestiveMode();
					
						removeDialog(id);
						
						leaveIntroScreen(true);
						
						PostCloseXmasDialog();
					}
				});
				
						
				((Button)dialog.findViewById(R.id.MaybeButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						PlayButtonSFX();
						
						// Maybe changes no flag, so showXMasModeDialog asks again next time.
						removeDialog(id);
						
						leaveIntroScreen(true);
						
						PostCloseXmasDialog();
					}
				});
						
				break;	
				
			 	case BASE_DIALOG_XMAS_BASIC:
				((Button)dialog.findViewById(R.id.MaybeButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						// Marks only the intro notice as done; the full question can still appear
						// outside the intro.
						mFestiveMode_Basic_Done = true;
						
						removeDialog(id);
						
						leaveIntroScreen(true);
					}
				});
						
				break;	
				
			 	
			 	case BASE_DIALOG_XMAS_REVERT:
				((Button)dialog.findViewById(R.id.RevertButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						PlayButtonSFX();
						
						// Both revert buttons set mRevertPopupDone, so the revert question is
						// shown at most once across saves.
						mRevertPopupDone = true;
						
							mFestiveMode = false;
				
							switchOffFestiveMode();
							
							removeDialog(id);
							
							PostCloseXmasDialog();
					}
				});
				
						
				((Button)dialog.findViewById(R.id.KeepButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						mRevertPopupDone = true;
						
						removeDialog(id);
						
						PostCloseXmasDialog();
					}
				});
						
				break;	
		 		
				 	case BASE_DIALOG_EXPLAIN_PERMISSION:
		 	
				((TextView)dialog.findViewById(R.id.Text)).setText(getPermissionExplanation(mPreviousPermissionIDExplained));
				
				((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						removeDialog(id);
						
						// Set before the request, so checkPermission and
						// checkUserClicked_DoNotAskAgain can later read a missing rationale as a
						// permanent refusal.
						mShownPermissionExplainFirstTime = true;
						
						String previousPermission = mPreviousPermission;
						// Asks the system only if the permission is still missing; the answer
						// returns to onRequestPermissionsResult with
						// mPreviousPermissionIDExplained as its request code.
						if ( previousPermission != null )
							if ( ContextCompat.checkSelfPermission(mActivityContext, previousPermission) != PackageManager.PERMISSION_GRANTED )
								ActivityCompat.requestPermissions(mActivityContext, new String[]{previousPermission},
										mPreviousPermissionIDExplained);
					}
				});
				
				
						
				break;
				
				
		 	case BASE_DIALOG_PAID_PROMO:
				((Button)dialog.findViewById(R.id.PaidButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						// The promo stays open; only No or the back key closes it.
						openStoreURLForPaidApp();
					}
				});
				
			
						
				((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						removeDialog(id);
					}
				});
								
						
				break;
				
				
				 	case BASE_DIALOG_RESTORE_STATS_QUESTION:
		 	
		 		// The extra sentence is appended only when internal stats already exist.
		 		String upper = getString(R.string.restore_stats_question);
		 		String lower = "";
		 		if ( areThereExistingInternalStatsLogged() )
		 		{
		 			lower = getString(R.string.restore_stats_question_extra);
		 		}
		 		
				((TextView)dialog.findViewById(R.id.Text)).setText(upper + lower);
		 	
				((TextView)dialog.findViewById(R.id.YesButton)).setText(R.string.store_stats_question_yes);
				((TextView)dialog.findViewById(R.id.NoButton)).setText(R.string.no_thanks);
				
				((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						// The answer is handled before the dialog is discarded.
						responseToRestoreOldStats(true);
						
						removeDialog(id);
					}
				});
				((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						responseToRestoreOldStats(false);
						
						removeDialog(id);
					}
				});
				
			
						
				break;
				
				
			 	case BASE_DIALOG_RATING:
				((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						openStoreURLForThisApp();
						// 100000 is above every threshold times its factor, the largest being 50 ×
						// 3 = 150, so the equality test in testShowRatingDialog cannot match
						// again.
						mRatingMessageCounterBase = 100000;
						
						removeDialog(id);
					}
				});
				((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						AIFBase_Paid.this.PlayButtonSFX();
						
						 // final_dialog is the same dialog, captured in a final variable for use
						 // inside the listener.
						 if ( ((CheckBox)final_dialog.findViewById(R.id.DontAskCheckBox)).isChecked() )
						 {
							mRatingMessageCounterBase = 100000;
						 }
						
						removeDialog(id);
					}
				});
				
			
						
				break;
				
				
				
			}

		}
	   
		return dialog;
	}

	protected abstract void responseToRestoreOldStats(boolean yes);
	
	/**
	 * Returns null when the query yields no cursor, no row or no data column. The cursor is closed
	 * on every path.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		  Cursor cursor = null;
		  try { 
		    // The DATA column holds the file path for media-store URIs; a provider without that
		    // column leads to the null return below.
		    String[] proj = { MediaStore.Images.Media.DATA };
		    cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
		    if( cursor == null )
		    {
		    	return null;
		    }

		    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		    if( column_index < 0 || !cursor.moveToFirst() )
		    {
		    	return null;
		    }
		    return cursor.getString(column_index);
		  } finally {
		    if (cursor != null) {
		      cursor.close();
		    }
		  }
		}
	
	
	/**
	 * True only when HelperAPIs.getAndroidVersion() is between 15 and 20 and IsAmazonVersion() is
	 * false. When it is false, loadBackgroundCustomImage applies the EXIF rotation itself.
	 */
	protected boolean allowCropping()
	{
		boolean allow = false;
		
		if ( HelperAPIs.getAndroidVersion() >= 15 )
		{
			allow = true;
			
			if ( HelperAPIs.getAndroidVersion() >= 21 )
			{
				allow = false;
			}
			if ( IsAmazonVersion() )
			{
				allow = false;
			}
		}
		
		return allow;
	}
	
	/**
	 * Decodes the image at the uri with the given options, and closes the stream it opened.
	 */
	protected Bitmap decodeUri(Uri uri, BitmapFactory.Options options) throws FileNotFoundException
	{
		// Throws FileNotFoundException if the resolver cannot open the uri. With
		// inJustDecodeBounds set, the decode returns null and only fills the size fields of
		// options.
		InputStream in = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		try { in.close(); } catch ( IOException e ) { e.printStackTrace(); }
		return bitmap;
	}
	
	/**
	 * Replaces mCustomBackground with the image at uri. A new image is downsampled to roughly
	 * screen size, rotated upright if needed and saved as a copy. A copy already stored in the
	 * external files dir is decoded as it is.
	 */
	protected void loadBackgroundCustomImage(Uri uri, Boolean fromCamera) throws FileNotFoundException
	{
		// The old bitmap is released first, so a null uri or a failed first decode leaves no
		// background at all.
		if ( mCustomBackground != null )
    		mCustomBackground.recycle();
		mCustomBackground = null;
		
		if ( uri == null )
		{
			return;
		}
	   
	   	// fromCamera must not be null, because it is unboxed here.
	   	if ( !fromCamera )
	   	{
	   		// stored copies live in the external files dir
	   		File file = getExternalFilesDir(null); 
	   		// A uri outside the external files dir, where storeImage writes its copy, is treated
	   		// as a new image and goes through downsampling, rotation and storing.
	   		if ( !uri.toString().contains(file.toString()) )
	   		{
	   			fromCamera = true;
	   		}
	   	}
		
	   	
		if ( fromCamera )
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
	        // The first pass reads only the size; if it fails, the method returns with no
	        // background.
	        options.inJustDecodeBounds = true;
	        try
	        {
	        	decodeUri(uri, options);
	        }
	        catch ( Exception error )
	        {
	        	error.printStackTrace();
	        	
	        	return;
	        }

	        int imageHeight = options.outHeight;
	        int imageWidth = options.outWidth;
	        
	        int target = imageHeight;
	        if ( imageWidth > imageHeight )
	        	target = imageWidth;
	        
	        // The longer screen side; mScreenSize must already be set here.
	        int dest = this.mScreenSize[0];
	        if ( this.mScreenSize[1] > this.mScreenSize[0] )
	        	dest = this.mScreenSize[1];

	        // Integer ratio of the longest image side to the longest screen side: a 4000 px image
	        // on a 1920 px screen gives 2, and a 1000 px image gives 0, which is raised to 1.
	        options.inSampleSize = target / dest;
	        if (options.inSampleSize < 1 ) 
	        	options.inSampleSize = 1;

	        // Values above 2 are rounded up to the next power of two: 3 becomes 4 and 5 becomes 8.
	        // The five passes cover edges from 4 up to 64, so a value above 64 stays as computed.
	        if ( options.inSampleSize > 2 )
	        {
	        	// round the sample size up to a power of two
	        	int cur = 2;
	        	int edge = 4;
	        	for ( int n = 0; n < 5; n++ )
	        	{
		        	if ( options.inSampleSize > cur )
		        		if ( options.inSampleSize <= edge )
		        		{
		        			options.inSampleSize = edge;
		        			break;
		        		}

	        		
		        	cur *= 2;
		        	edge *= 2;
	        	}
	        }
	        
	        //
	        options.inJustDecodeBounds = false;
        	
        	mCustomBackground = decodeUri(uri, options);
        	
        	// When cropping is not allowed, the EXIF orientation read from the file path turns the
        	// bitmap upright; with no path there is no rotation.
        	if ( !allowCropping() )
        	{
        		String path =  getRealPathFromURI(this, uri);
        		int rotate = 0;
        		if ( path != null )
        			rotate = getExifRotation(path);
        		
				if ( rotate != 0 && (path != null) )
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
				
					mCustomBackground = Bitmap.createBitmap(mCustomBackground, 0, 0, mCustomBackground.getWidth(), mCustomBackground.getHeight(), matrix, true);
				}
        	
        	}
        	
        	// decodeUri can return null when decoding fails, and then nothing is stored.
        	if ( mCustomBackground != null )
        		storeImage(mCustomBackground);
	        
			
		}
		else
		{	
			// Stored copies were scaled when they were written, so they are decoded at full size
			// with no rotation.
			mCustomBackground = decodeUri(uri, null);
		}
	}
	
	/**
	 * Writes a copy scaled to screen width to custombackground.tmp in the external files dir and
	 * records its Uri in mCustomBackgroundPath. mCustomBackground itself keeps its decoded size.
	 * Write failures are only logged and leave mCustomBackgroundPath unchanged.
	 */
	private void storeImage(Bitmap customBackground)
	{
		File file = getExternalFilesDir(null);
		File backgroundFile = new File(file,"custombackground.tmp");
		try
		{
			customBackground = scaleToScreen(customBackground, true);
			
			FileOutputStream outStream = new FileOutputStream(backgroundFile);
			// PNG is lossless, so the encoder ignores the quality value of 90.
			customBackground.compress(Bitmap.CompressFormat.PNG, 90, outStream);
			outStream.close();
			
			mCustomBackgroundPath = Uri.fromFile(backgroundFile);
		}
		catch ( FileNotFoundException ex )
		{
			Log.d("AI", "File not found: " + ex.getMessage());
		}
		catch ( IOException ex )
		{
			Log.d("AI", "Error accessing file: " + ex.getMessage());
		}
	}

	/**
	 * Scales to the screen width and keeps the aspect ratio: a 1000 × 500 image on a 1080 px wide
	 * screen has ratio 2.0 and becomes 1080 × 540. mScreenSize must be set.
	 */
	public Bitmap scaleToScreen(Bitmap background, boolean filter)
	{
		// scale to the screen width, keeping the aspect ratio
		float ratio = (float)background.getWidth() / (float)background.getHeight();
	
		int scaledWidth = mScreenSize[0];
	
		int scaledHeight = (int)(scaledWidth / ratio);
		
		return Bitmap.createScaledBitmap(background, scaledWidth, scaledHeight, filter);
	}
	
	/**
	 * Shows at most one festive dialog and returns whether it did. During the Christmas period,
	 * while the full question is neither declined nor accepted, the intro gets the basic notice
	 * once and other screens get the full question. Otherwise, outside the intro, an accepted
	 * festive mode gets the revert question once.
	 */
	protected boolean showXMasModeDialog(boolean intro)
	{
		if ( isChristmasPeriod )
		if ( !mFestiveMode_DontAsk )
		if ( !mFestiveMode )
		{
			 if ( intro )
			 {
				 if ( !this.mFestiveMode_Basic_Done )
				 {
					showDialog(BASE_DIALOG_XMAS_BASIC);
					return true;
				 }	
			 }
			 else
			 {
				showDialog(BASE_DIALOG_XMAS);
				return true;
			 }
		}
		
		
		if ( !this.mRevertPopupDone )
		if ( mFestiveMode )
		if ( !intro )
		if ( mFestiveMode_Accepted )
		{
			 showDialog(BASE_DIALOG_XMAS_REVERT);
			 return true;
		}
			
		return false;
	}
	
	/**
	 * Opens the store page of the paid package and does nothing in paid builds.
	 */
	public void openStoreURLForPaidApp()
	{
		if ( !IsVersionPaid() )
		{
			// paid package is this package without its "free" suffix
			String packName = this.getApplicationContext().getPackageName();
			// Drops the last four characters, so "uk.co.zalnovik.chessfree" becomes
			// "uk.co.zalnovik.chess". This is only reached when IsVersionPaid() is false.
			packName = packName.substring(0, packName.length() - 4);
			
			String url = "market://details?id=" + packName;
			if ( IsAmazonVersion() )
			{
				url = "amzn://apps/android?p=" + packName;
			}
			// The referrer carries this app's name and a privacy campaign tag, and is appended for
			// either store scheme.
			url = url + "&referrer=utm_source%3D" + this.Get_AppName() + "%26utm_campaign%3Dprivacy";
			
			Intent intent = new Intent("uk.co.zalnovik.solitaire.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			try
			{
				// Any exception while starting the intent is swallowed, so nothing happens if the
				// intent cannot be started.
				StartActivity.startActivity(this, intent);
			}
			catch ( Exception error )
			{
			}
		}
	}
	
	/**
	 * Opens the store page of the running package, as the rating dialog's Yes button does. Unlike
	 * openStoreURLForPaidApp, it adds no referrer.
	 */
	public void openStoreURLForThisApp()
	{
		String packName = this.getApplicationContext().getPackageName();
		
		String url = "market://details?id=" + packName;
		if ( IsAmazonVersion() )
		{
			url = "amzn://apps/android?p=" + packName;
		}
		
		Intent intent = new Intent("uk.co.zalnovik.solitaire.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try
		{
			StartActivity.startActivity(this, intent);
		}
		catch ( Exception error )
		{
		}
	}
	
	//
	protected void processMoreGamesIconClick(int id)
	{
		// Maps a clicked view id to a shown slot and opens that game's store page.
		// crossPromButtons must hold at least 12 ids, because indexes 1 to 11 are read.
		int slot = 0;
		
		// Each test increments slot before comparing, so the nth test looks at button index n. With
		// no match, slot stays 0.
		if ( id == crossPromButtons[++slot] )
			slot = 1;
		else
		if ( id == crossPromButtons[++slot] )
			slot = 2;	
		else
		if ( id == crossPromButtons[++slot] )
			slot = 3;	
		else
		if ( id == crossPromButtons[++slot] )
			slot = 4;	
		else
		if ( id == crossPromButtons[++slot] )
			slot = 5;	
		else
		if ( id == crossPromButtons[++slot] )
			slot = 6;	
		else
		if ( id == crossPromButtons[++slot] )
			slot = 7;	
		else
		if ( id == crossPromButtons[++slot] )
			slot = 8;	
		else
		if ( id == crossPromButtons[++slot] )
			slot = 9;	
		else
		if ( id == crossPromButtons[++slot] )
			slot = 10;	
		else
		if ( id == crossPromButtons[++slot] )
			slot = 11;	
		else
			slot = 0;		
		
		//
		Intent intent = new Intent("uk.co.zalnovik.solitaire.intent.action.VIEW");
		
		// For the stem "chess", packName is the prefix plus "chessfree" and packName_ is the
		// prefix plus "chess", and the default link targets the free package.
		String packName = "uk.co.zalnovik." + crossProm_Package_Random[slot] + "free";
		String packName_ = "uk.co.zalnovik." + crossProm_Package_Random[slot];
		String url = "market://details?id=uk.co.zalnovik." + crossProm_Package_Random[slot] + "free";

		if ( IsAmazonVersion() )
		{
			url = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[slot] + "free";
		}
		if ( IsAmazonUnderground() )
		{
			packName = "uk.co.zalnovik." + crossProm_Package_Random[slot] + "ultimata";
			packName_ = "uk.co.zalnovik." + crossProm_Package_Random[slot] + "ultimata";
		}
		
		// no store link for the running app itself
		boolean fallback = false;
		// A click on the icon of the running app itself opens nothing.
		if ( packName.contentEquals(mActivityContext.getPackageName()) )
			fallback = true;
		if ( packName_.contentEquals(mActivityContext.getPackageName()) )
			fallback = true;
		
		// When the full game is installed, the link points to the full package instead.
		if ( packageIsInstalled(packName_, mActivityContext) )
		{
			url = "market://details?id=uk.co.zalnovik." + crossProm_Package_Random[slot];
			
			if ( IsAmazonVersion() )
			{
				url = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[slot];
			}
		}
		// An ultimata build always links to the ultimata package, overriding the links chosen
		// above.
		if ( IsAmazonUnderground() )
		{
				url = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[slot] + "ultimata";
		}
		
		
		if ( !fallback )
		{
				url = url + "&referrer=utm_source%3D" + this.Get_AppName() + "%26utm_campaign%3Dcrossprom";
			
				intent.setData(Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
			try
			{
				StartActivity.startActivity(this, intent);
			}
			catch ( Exception error )
			{
			}
		}
	}
	//
	public abstract int getGameSpecificHardcodedPushes(String packName);
	
	/**
	 * Marks installed games, shuffles the parallel arrays, pulls special entries into shown slots,
	 * reorders some entries for IsAmazonVersion() builds, then fills the first mTotalCrossPromAds
	 * slot views. crossPromButtons, crossPromText and crossPromTick must be set before this runs.
	 */
	protected void prepareMoreGamesLayout()
	{
		for ( int c = 0; c < crossProm_Images_Random.length; c++ )
		{
			String packName = "uk.co.zalnovik." + crossProm_Package_Random[c];
			
			crossProm_Installed_Random[c] = false;
			
			// Ultimata builds look only for the ultimata package; other builds check the full
			// package and then the free one.
			if ( this.IsAmazonUnderground() )
			{
				packName = packName + "ultimata";
				if ( packageIsInstalled(packName, this) )
				{
					crossProm_Installed_Random[c] = true;
				}
			}
			else
			if ( packageIsInstalled(packName, this) )
			{
				crossProm_Installed_Random[c] = true;
			}
			else
			{
				if ( packageIsInstalled(packName + "free", this) )
				{
					crossProm_Installed_Random[c] = true;
				}
				else
				{					
					// Only games with neither package installed get a special value; other entries
					// keep whatever value they had.
					crossProm_Special_Random[c] = this.getGameSpecificHardcodedPushes(packName);
				}
			}
		}

		// shuffle
		Random random = new Random();
		// 32 random swaps over the 16 entries; a pair may repeat or swap an entry with itself, and
		// swapIcon keeps all five arrays aligned.
		for ( int c = 0; c < crossProm_Images_Random.length * 2; c++ )
		{
			swapIcon(random.nextInt(crossProm_Images_Random.length), random.nextInt(crossProm_Images_Random.length));
		}
		
		// bring special entries beyond the shown slots into a shown slot
		for ( int c = mTotalCrossPromAds; c < crossProm_Images_Random.length; c++ )
		{
			// Each hidden special entry is swapped with the first shown entry whose value is 0; if
			// every shown entry is special, it stays hidden.
			if ( crossProm_Special_Random[c] > 0 )
			{
				for ( int d = 0; d < mTotalCrossPromAds; d++ )
				{
					if ( crossProm_Special_Random[d] == 0 )
					{
						swapIcon(c, d);
						break;
					}
				}
			}
		}

		
		// Sticky Blocks, Tic Tac Toe and Gomoku go to the last slot for Amazon
		if ( this.IsAmazonVersion() )
		{
			// Each search skips the last index, and a match is swapped with whatever entry sits in
			// the last slot at that moment.
			for ( int c = 0; c < crossProm_Images_Random.length - 1; c++ )
			{
				if ( crossProm_Package_Random[c].contentEquals("stickyblocks") )
				{
					swapIcon(c, crossProm_Images_Random.length - 1);
					break;
				}
			}
			
			for ( int c = 0; c < crossProm_Images_Random.length - 1; c++ )
			{
				if ( crossProm_Package_Random[c].contentEquals("tictactoe") )
				{
					swapIcon(c, crossProm_Images_Random.length - 1);
					break;
				}
			}
			
			for ( int c = 0; c < crossProm_Images_Random.length - 1; c++ )
			{
				if ( crossProm_Package_Random[c].contentEquals("gomoku") )
				{
					swapIcon(c, crossProm_Images_Random.length - 1);
					break;
				}
			}
		}
			
		// Only the first mTotalCrossPromAds entries get views, so each of the three id arrays must
		// hold at least that many ids.
		for ( int c = 0; c < mTotalCrossPromAds; c++ )
		{
			ImageButton button = (ImageButton)findViewById(crossPromButtons[c]);
			button.setImageResource(crossProm_Images_Random[c]);
			button.setOnClickListener(getOnClickListener());
	
			//
			((TextView)findViewById(crossPromText[c])).setText(crossProm_Name_Random[c]);
			if ( this.GetFont() != null )
			{
				((TextView)findViewById(crossPromText[c])).setTypeface(this.GetFont(), Typeface.BOLD);
			}
			
			int alpha = 255;
			
			if ( crossProm_Installed_Random[c] )
			{
				findViewById(crossPromTick[c]).setVisibility(View.VISIBLE);
				// Installed games are faded to 70 out of 255 and ticked; the others are fully
				// opaque with the tick hidden.
				alpha = 70;
			}
			else
			{
				findViewById(crossPromTick[c]).setVisibility(View.INVISIBLE);
			}
			
			button.setAlpha(alpha);
		}
	
	}	
	/**
	 * Set as the click listener of every shown cross-promotion button.
	 */
	public abstract View.OnClickListener getOnClickListener();
	
	/**
	 * Swaps entries a and b in all five parallel arrays; when a equals b nothing changes.
	 */
	public void swapIcon(int a, int b)
	{
		int tmp = crossProm_Images_Random[a];
		crossProm_Images_Random[a] = crossProm_Images_Random[b];
		crossProm_Images_Random[b] = tmp;
		
		// names!
		
		String tmps = crossProm_Name_Random[a];
		crossProm_Name_Random[a] = crossProm_Name_Random[b];
		crossProm_Name_Random[b] = tmps;
		
		tmps = crossProm_Package_Random[a];
		crossProm_Package_Random[a] = crossProm_Package_Random[b];
		crossProm_Package_Random[b] = tmps;
		
		int tmpi = crossProm_Special_Random[a];
		crossProm_Special_Random[a] = crossProm_Special_Random[b];
		crossProm_Special_Random[b] = tmpi;
		
		boolean tmpb = crossProm_Installed_Random[a];
		crossProm_Installed_Random[a] = crossProm_Installed_Random[b];
		crossProm_Installed_Random[b] = tmpb;
	}
	
	
	/**
	 * Maps the EXIF orientation tag to degrees for Matrix.postRotate. Mirrored orientations, a
	 * missing tag, a non-numeric tag or an unreadable file all give 0.
	 */
	public static int getExifRotation(String imgPath)
	{
		try
		{
			ExifInterface exif = new ExifInterface(imgPath);
			String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (!TextUtils.isEmpty(rotationAmount))
			{
				int rotationParam = Integer.parseInt(rotationAmount);
				
				switch (rotationParam)
				{
					case ExifInterface.ORIENTATION_NORMAL:
						return 0;
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
					default:
						return 0;
				}
			}
			else
			{
				return 0;
			}
		}
		catch (Exception ex)
		{
		}
		
		return 0;
		
	}
    
    /**
     * Requests write access under the SAVE_STATS code only when write access is missing and read
     * access is already granted.
     */
    protected void giveWritePermissionIfReadGranted()
    {
    	if ( ContextCompat.checkSelfPermission(mActivityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
            if ( ContextCompat.checkSelfPermission(mActivityContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
            	ActivityCompat.requestPermissions(mActivityContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                            		AIFBase_Paid.MY_PERMISSIONS_REQUEST_SAVE_STATS);
    }
    
    /**
     * Returns true only when the permission is still missing, the explanation has been shown
     * before and the system no longer asks for a rationale; that combination is read as a
     * permanent refusal.
     */
    protected boolean checkUserClicked_DoNotAskAgain(String permission)
    {
    	// call after refused
    	
    	if ( ContextCompat.checkSelfPermission(mActivityContext, permission) == PackageManager.PERMISSION_GRANTED )
    		return false;
    	
    	if ( !this.mShownPermissionExplainFirstTime )
    		return false;
    	
    	if ( !ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext, permission) )
    		return true;
    	
    	return false;
    }
	
	/**
	 * Runs on MESSAGE_PERMISSION_REQUEST. attemptInternalStatsLoad always runs first, and read
	 * permission is checked only when it returns true and the runtime permission path is in use.
	 */
	protected void loadStatsAndAskForPermissions()
	{
		if ( attemptInternalStatsLoad() && usingNewPermissionSystemForExternalStorage() )
			checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_LOAD_STATS);
	}
	/**
	 * Its result decides whether loadStatsAndAskForPermissions goes on to check read permission.
	 */
	protected abstract boolean attemptInternalStatsLoad();
	 
	/**
	 * Only the load-stats code is handled. An empty grantResults, which the system sends for an
	 * interrupted request, counts as refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
        switch (requestCode) 
        {
            case MY_PERMISSIONS_REQUEST_LOAD_STATS: // loading
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                	// ask about restoring old stats, if there are any
                	
                	this.giveWritePermissionIfReadGranted();

                	if ( checkIfExternalStatsFileExists() )
                   		showDialog(AIFBase_Paid.BASE_DIALOG_RESTORE_STATS_QUESTION);
                }
                
                return;
            }
        }
    }
	
	/**
	 * Every known request code gets the same warning, in its paid or free form; an unknown code
	 * returns "not found".
	 */
	protected String getPermissionExplanation(int type)
	{
		String ret = "not found";
		
		switch(type)
		{
			case MY_PERMISSIONS_REQUEST_SAVE_STATS: // saving
			case MY_PERMISSIONS_REQUEST_SAVE_MATCH:

				ret = getString(R.string.permission_warning_paid);
				if ( !this.IsVersionPaid() )
					ret = getString(R.string.permission_warning);
				break;

			case MY_PERMISSIONS_REQUEST_LOAD_STATS: // loading
				ret = getString(R.string.permission_warning_paid);
				if ( !this.IsVersionPaid() )
					ret = getString(R.string.permission_warning);
				break;

			case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
				ret = getString(R.string.permission_warning_paid);
				if ( !this.IsVersionPaid() )
					ret = getString(R.string.permission_warning);
				break;
		}
		
		
		return ret;
	}
	
	/**
	 * Every known request code maps to the same missing-permission text; an unknown code starts
	 * from "not found".
	 */
	protected String getPermissionMissingText(String permission, int type)
	{
		String ret = "not found";
		
		switch(type)
		{
			case MY_PERMISSIONS_REQUEST_SAVE_STATS: // saving
			case MY_PERMISSIONS_REQUEST_SAVE_MATCH:

				ret = getString(R.string.permission_missing);
				break;

			case MY_PERMISSIONS_REQUEST_LOAD_STATS: // loading
				ret = getString(R.string.permission_missing);
				break;

			case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
				ret = getString(R.string.permission_missing);
				break;
		}

			
		// check if user clicked "no and never ask again"
		
		if ( checkUserClicked_DoNotAskAgain(permission) )
		{
			// The hint is added after a blank line only when checkUserClicked_DoNotAskAgain
			// reports a permanent refusal.
			ret = ret + "\n\n";	
			ret = ret + getString(R.string.permission_missing_extra);
		}
		
		return ret;
	}
	
	/**
	 * Counts one call and posts the rating dialog with a 1 s delay when the count hits a
	 * threshold. In a paid build with factor 1, it fires on calls 3, 10, 25 and 50. Without the
	 * store app it neither counts nor shows anything.
	 */
	public boolean testShowRatingDialog()
	{
		if ( !mGooglePlayStoreInstalled )
			return false;
		
		int[] thresholds = ratingMessageThresholds_Free;
		
		if ( this.IsVersionPaid() )
		{
			thresholds = ratingMessageThresholds_Paid;
		}
		
		int factor = 1;
		
		String packName = this.getApplicationContext().getPackageName();
		// The rr package doubles the thresholds and the fial package triples them: a paid rr build
		// fires on calls 6, 20, 50 and 100.
		if ( packName.contains("zalnovik.rr") )
			factor = 2;
		else
		if ( packName.contains("zalnovik.fial") )
			factor = 3;
		//
		
		mRatingMessageCounterBase++;
		
		for ( int c = 0; c < thresholds.length; c++ )
		{
			// An equality test, so each threshold fires only on the call that reaches it.
			if ( mRatingMessageCounterBase == (thresholds[c] * factor) )
			{
				// display with a delay
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_BASE_RATING_POPUP), 1000);
				
				return true;
			}
		}
		
		return false;
	}
	
	protected abstract boolean usingNewPermissionSystemForExternalStorage();
	//
	protected boolean checkPermission(String permission, int idPermission)
    {
    	// Returns true only when the permission is already granted. Otherwise the first else,
    	// bound to the inner if, and the outer else record the permission and show the explanation
    	// dialog. The system is asked directly only when the explanation was shown before and no
    	// rationale is wanted.
    	if ( ContextCompat.checkSelfPermission(mActivityContext,
                 permission) != PackageManager.PERMISSION_GRANTED )
        {	
            if ( mShownPermissionExplainFirstTime )
            if ( !ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext,
            		permission) )
            {
                ActivityCompat.requestPermissions(mActivityContext, new String[]{permission}, idPermission);
            }
            else
            {
        		mPreviousPermission = permission;
        		mPreviousPermissionIDExplained = idPermission;
        		
        		this.showDialog(BASE_DIALOG_EXPLAIN_PERMISSION);
            }
            else
            {
        		mPreviousPermission = permission;
        		mPreviousPermissionIDExplained = idPermission;
        		
        		this.showDialog(BASE_DIALOG_EXPLAIN_PERMISSION);
            }
            
            return false;
        }
    	
    	return true;
    }
	
	/**
	 * Shows the missing-permission dialog when not granted. That dialog's text and retry use
	 * mPreviousPermission and mPreviousPermissionIDExplained as last set by checkPermission, not
	 * this method's arguments.
	 */
	protected boolean checkPermissionGranted(String permission, int idPermission)
    {
    	if ( ContextCompat.checkSelfPermission(mActivityContext,
                 permission) != PackageManager.PERMISSION_GRANTED )
       	{
        	this.showDialog(BASE_DIALOG_PERMISSION_MISSING);
        	
        	return false;
        }
    	
    	return true;
    }
	
	/**
	 * Calendar.MONTH is zero-based but is compared through the named constants. The window runs
	 * from 29 November to 2 January inclusive in the device time zone: 30 November and 1 January
	 * set the flag, 3 January does not.
	 */
	protected void setIsChristmasPeriod()
	 {
		 final Calendar c = Calendar.getInstance();
		 
		 int month = c.get(Calendar.MONTH);
		 int day = c.get(Calendar.DAY_OF_MONTH);
		 
		 if ( month == Calendar.DECEMBER ||
				 (month == Calendar.NOVEMBER && day >= 29) ||
				 (month == Calendar.JANUARY && day <= 2) )
		 {
			 isChristmasPeriod = true;
		 }
		 
	 }
	 
	 public void runAfterAIFNETConnect()
	 {
	 }
	
}
