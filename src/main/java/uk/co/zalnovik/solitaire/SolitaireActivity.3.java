package uk.co.zalnovik.solitaire;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import com.google.android.gms.games.c_2;
import com.google.android.gms.games.g.g;
import com.google.android.gms.games.g.k;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;

public class SolitaireActivity extends AIFBase_Paid
{
	/**
	 * Returns null when external storage is not mounted read-write; getTempUri passes that result
	 * straight to Uri.fromFile.
	 */
	private File getTempFile(String fileName)
	{
		giveWritePermissionIfReadGranted();

		File file = null;

		String externalStorageState = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
		     // We can read and write the media
		     mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
		{
		     // We can only read the media, which is no use for a temp file
		     mExternalStorageAvailable = false;
		}

		if (mExternalStorageAvailable)
		{
			file = new File(getExternalCacheDir(), fileName);

			try
			{
				// A failure to create the file is ignored and the File is still returned.
				file.createNewFile();
			}
			catch (IOException e)
			{
				// nothing
			}
	    }

		return(file);
	}

	private Uri getTempUri(String fileName)
	{
		return(Uri.fromFile(getTempFile(fileName)));
	}


	// Placeholder salt; supply the real value
	private static final byte[] SALT = new byte[]
	{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};


	@Override
	protected byte[] Get_Salt() {
		return SALT;
	}

	public static final byte[] intToByteArray(int value)
	{
		return new byte[] {(byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
	}


	public static final int byteArrayToInt(byte [] b)
	{
		return (b[0] << 24)
				+ ((b[1] & 0xFF) << 16)
				+ ((b[2] & 0xFF) << 8)
				+ (b[3] & 0xFF);
	}

	// absolute_size false: the uri is our own stored card back, just decode it
	private void loadCardBackCustomImage(Uri aURI, boolean absolute_size) throws FileNotFoundException
	{
	    // The previous bitmap is recycled before being dropped, so nothing else may still be
	    // drawing it after this call.
	    if (mCustomCardBack != null)
	    {
	        mCustomCardBack.recycle();
	    }
		mCustomCardBack = null;
		if (aURI == null)
		{
			return;
		}

		if (!absolute_size)
		{
			File appFilesDir = getExternalFilesDir(null);

			String filename = aURI.toString();
			String ref = appFilesDir.toString();;
			// A URI outside our external files directory came from the picker, so it goes through
			// the downsampling path even when the caller passed false.
			if (!filename.contains(ref))
			{
				absolute_size = true;
			}
		}

		if (!absolute_size)
		{
		    // Our own stored card back was already scaled before it was written, so it is decoded
		    // at full size.
		    mCustomCardBack = BitmapFactory.decodeStream(getContentResolver().openInputStream(aURI), null, null);
		}
		else
		{
		    BitmapFactory.Options details = new BitmapFactory.Options();
		    details.inJustDecodeBounds = true;
		    // The first pass reads only the image bounds; no pixels are allocated here.
		    try  {BitmapFactory.decodeStream(getContentResolver().openInputStream(aURI), null , details);}
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }

            // Takes the longer side of the source image, so a landscape or portrait picture is
            // sized by the same edge.
            int w = details.outHeight;
            if (details.outWidth > w)
            {
                w = details.outWidth;
            }

            int target = w;

	  		// Load a smaller resolution into memory, so we dont blow up the heap!!
			int target_screen = mScreenSize[0] / 3;
			// The third of the screen is taken from the second screen dimension whenever that one
			// is larger than a third of the first.
			if (mScreenSize[1] > target_screen)
			{
				target_screen = mScreenSize[1] / 3;
			}
			// Sample size is the larger source side over a third of the screen size; e.g. a 3000px
			// image with target_screen 640 gives 4. With a 600px image the integer division gives
			// 0, which is raised to 1 below.
			details.inSampleSize = target / target_screen;

			if (details.inSampleSize < 1)
			{
				details.inSampleSize = 1;
			}

			  // Round the sample size up to a power of two
			  if (details.inSampleSize > 2)
			  {
				int powerratio = 2;
				int powerup = 4;
				// Five doublings cover ratios up to 64: 3..4 becomes 4, 5..8 becomes 8, and so on.
				// A ratio above 64 is left as it is.
				for (int c = 0; c < 5; ++c)
				{
					if ((details.inSampleSize > powerratio) && (details.inSampleSize <= powerup))
					{
						details.inSampleSize = powerup;
						break;
					}
					powerratio *=2;
					powerup *=2;
				}
			}

			// The stream from the bounds pass has been read through, so a fresh stream is opened
			// for the real decode.
			details.inJustDecodeBounds = false;
			mCustomCardBack  = BitmapFactory.decodeStream(getContentResolver().openInputStream(aURI), null, details);

			// Without cropping, correct the orientation ourselves from the EXIF data
			int turnAmount = 0;
			if (!allowCropping())
			{
				String filePath = getRealPathFromURI(this, aURI);
				if (filePath != null)
				{
					turnAmount = AIFBase_Paid.getExifRotation(filePath);
				}
				// Rotation is applied only when a file path was found and the EXIF tag asks for a
				// turn; the rotated copy replaces the decoded bitmap.
				if ((turnAmount != 0) && (filePath != null))
				{
					Matrix m = new Matrix();
					m.postRotate(turnAmount);
					mCustomCardBack = Bitmap.createBitmap(mCustomCardBack, 0, 0, mCustomCardBack.getWidth(), mCustomCardBack.getHeight(), m, true);
				}
			}

			if (mCustomCardBack != null) // misdirected uri will produce a null bitmap
			{
			    storeCardBackImage(mCustomCardBack);
			}
		}
	 }


	/**
	 * Writes a screen-scaled PNG copy of the card back into the external files directory, which
	 * loadCardBackCustomImage later recognises as our own file. mCustomCardBackPath is only set
	 * once the write completes.
	 */
	private void storeCardBackImage(Bitmap aBitmap)
    {
        File appFilesDir = getExternalFilesDir(null);
        File lTarget = new File(appFilesDir,"customcardback.tmp");

        try
        {
            Bitmap shrunk = scaleToScreen(aBitmap, true);
            FileOutputStream lOut = new FileOutputStream(lTarget);
            shrunk.compress(Bitmap.CompressFormat.PNG, 90, lOut);
            lOut.close();
            mCustomCardBackPath = Uri.fromFile(lTarget);
          }
          catch (FileNotFoundException e)
          {
            Log.d("AI", "File not found: " + e.getMessage());
          }
          catch (IOException e)
          {
            Log.d("AI", "Error accessing file: " + e.getMessage());
          }
    }

	private void runPhotoPicker(boolean aIsCardBack)
	{
	    // The card-back crop is a quarter of the second screen dimension high, with width at 0.72
	    // of that height.
	    float scr = (float)mScreenSize[1] / 4;
	    float scr2 = scr * (float)0.72;

	    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    photoPickerIntent.setType("image/*");

	    if (allowCropping())
	    {
	        photoPickerIntent.putExtra("crop", "true");
			if (aIsCardBack)
			{
			    photoPickerIntent.putExtra("aspectX", (int)scr2);
	            photoPickerIntent.putExtra("aspectY", (int)scr);
	            photoPickerIntent.putExtra("outputX", (int)scr2);
			}
			else
			{
	            photoPickerIntent.putExtra("aspectX", mScreenSize[0]);
	            photoPickerIntent.putExtra("aspectY", mScreenSize[1]);
	            photoPickerIntent.putExtra("outputX", mScreenSize[0]);
			}

			if (aIsCardBack)
			{
	        	photoPickerIntent.putExtra("outputY", (int)scr);
			}
			else
			{
				photoPickerIntent.putExtra("outputY", mScreenSize[1]);
			}
	        photoPickerIntent.putExtra("scale", true);
	        photoPickerIntent.putExtra("scaleUpIfNeeded", true);

	        if (aIsCardBack)
	        {
	        	photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri("temporary_card.jpg"));
	        }
	        else
	        {
	        	photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri("temporary_background.jpg"));
	        }
	        photoPickerIntent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
	    }

	    // Request code 6001 marks a card-back pick and 6000 a background pick.
	    startActivityForResult(Intent.createChooser(photoPickerIntent, "Choose image in..."), aIsCardBack ? 6001 : 6000);
	}

	private void setBackground()
	{
		if (mCustomBackground != null)
		{
			if (findViewById(R.id.backimage) != null)
			{
				((ImageView)findViewById(R.id.backimage)).setImageBitmap(mCustomBackground);
			}
		}
		else
		{
			if (mBackgroundSelection == 0)
			{
				// cycle through the standard backgrounds from run to run
				mBackground = (mRunCount + 101) % 13 + 1;
			}
			else if (mBackgroundSelection == 14)
			{
				// Selection 14 cycles through backgrounds 14 to 16 by run count.
				mBackground = (mRunCount + 98) % 3 + 14;
			}
			else
			{
				mBackground = mBackgroundSelection;
				// Selections above 14 are shifted down by one, so the resource arrays have one
				// fewer entry than there are selection values.
				if (mBackgroundSelection > 14)
				{
					mBackground--;
				}
			}

			// mBackground is 1-based, so it is reduced by one to index the arrays.
			int resID = mInLandscape ? backgrounds_land_paid[mBackground - 1] : backgrounds_paid[mBackground - 1];
			if (findViewById(R.id.backimage) != null)
			{
				((ImageView)findViewById(R.id.backimage)).setImageResource(resID);
			}
		}
	}

	@Override
	public int GetDialogStyle() { return(R.style.PlaqueTheme); }

	private boolean mScreenTransitions;

	@Override
	public boolean Get_ScreenTransitions()
	{
	  return(mScreenTransitions);
	}

	private int [] mViewStackContents;
	private int mViewStackCurrent;

	private void pushViewStack(int aID)
	{
		// The stack holds at most 20 entries; further pushes are silently dropped.
		if (mViewStackCurrent < 20)
		{
			mViewStackContents[mViewStackCurrent] = aID;
			++mViewStackCurrent;
		}
	}

	private int popViewStack()
	{
		// Returns -1 when the stack is empty.
		int _rv = -1;
		if (mViewStackCurrent > 0)
		{
			--mViewStackCurrent ;
			_rv = mViewStackContents[mViewStackCurrent];
		}
		return(_rv);
	}

	public int GetAIFNET_Default_Pop() { return(50); }
	public int GetAIFNET_Default_StartPop() { return(50); }


  	private Typeface mChessFont;
	@Override
	public Typeface GetFont()
	{
		return(mChessFont);
	}

	@Override
	public boolean DoPrivacyPolicy()
	{
		return(true);
	}

	// to override by platform
	@Override
	public boolean IsVersionPaid()
	{
		return(true);
	}

	@Override
	public boolean IsAmazonVersion()
	{
		return(false);
	}

	@Override
	public String Get_AppName()
	{
		return("solitairefree");
	}

	@Override
	public long GetPKID()
	{
		return(2147483629L);
	}

	@Override
	protected String Get_PublicKey_PaidVersion()
	{
		return("YOUR_LICENSING_PUBLIC_KEY");
	}

	private SavedLibrary theSaveLibrary;
	private SavedLibrary serverLibrary;
	private int mAppState;

	@Override
	protected boolean areThereExistingInternalStatsLogged()
	{
		int checksum_equals_statcarrier = 0;
		int i;
		// Stats count as existing when the attempts summed over the eight indices 0..7 are above
		// zero.
		for(i = 0;i < 8; ++i)
		{
			 checksum_equals_statcarrier += theSaveLibrary.getAttempts(i);
		}

		return(checksum_equals_statcarrier > 0);
	}

	@Override
	protected boolean attemptInternalStatsLoad()
	{
		String fileName = "solitaire-saverecords.save";
		FileInputStream fis = null;
		try
		{
			// Only the presence of the save file is checked here; the stream is not read. When it
			// is absent, everything is restored and false is returned.
			fis = openFileInput(fileName);
		}
		catch (FileNotFoundException e)
		{ 
			restoreEverything(true, true);
			return(false);
		}

		return(true);

	}

	@Override
	public int Get_AdContainerID()
	{
		return (R.id.adcontainer);
	}

	public String Get_MoPubBannerID_Large() { return("YOUR_MOPUB_BANNER_ID_LARGE"); }
	public String Get_MoPubBannerID_Regular() { return("YOUR_MOPUB_BANNER_ID_REGULAR"); }
	public String Get_MoPubInterstitialID_Amazon() { return("YOUR_MOPUB_INTERSTITIAL_ID_AMAZON"); }
	public String Get_MoPubInterstitialID_GooglePlay() { return("YOUR_MOPUB_INTERSTITIAL_ID_GOOGLEPLAY"); }

	public String Get_Analytics_SampleRate() { return(getString(R.string.ga_sampleFrequency)); }
	public String Get_Analytics_TrackingID() { return(getString(R.string.ga_trackingId)); }

	public String Get_InMobiBannerID() { return("YOUR_INMOBI_BANNER_ID"); }
	public String Get_InMobiInterstitialID() { return("YOUR_INMOBI_INTERSTITIAL_ID"); }
	public String Get_MMTrackingID() { return("YOUR_MM_TRACKING_ID"); }

	public String Get_AdmobBannerID() { return("YOUR_ADMOB_BANNER_ID"); }

	@Override
	public boolean UsesCloudSave() { return(true); }
	@Override
	public boolean UsesMultiplayer() { return(false); }

	public boolean GetLargeAdsOk()
	{
		if (mInLandscape)
		{
			// Large ads need a width of at least 1280 density-scaled pixels in landscape and 728
			// otherwise.
			return(mScreenSize[0] >= (int)(mDensityScale * 1280.0f));
		}
		return(mScreenSize[0] >= (int)(mDensityScale * 728.0f));
	}

	private String makeSnapshotName(int aIndex)
	{
		return("Snapshot-" + String.valueOf(aIndex));
	}



	com.google.android.gms.games.g.a_2 mSnapshotToUse = null;
	public k.b_2 overallOpenResult;
	private boolean mSnapshotSaveOrLoadInProgress = false;


	public void DebugShowSnapshotContents(com.google.android.gms.games.g.a_2 aSnapshot, String aLabel)
	{
	}

	private void mergeStatsLibrary(byte [] server_data, boolean aPerformStatsReset)
	{
		Log.w("CLOUD","mergeStatsLibrary");
		ByteArrayInputStream streamOfByteArray = new ByteArrayInputStream(server_data);
		// Server data is loaded into serverLibrary and the local library is resolved against it.
		// The merged server library then becomes the live one, and a fresh empty library is left
		// for the next merge.
		loadGameFromByteStream(streamOfByteArray, serverLibrary) ;
		resolveLibraryConflict(false, theSaveLibrary, -1, aPerformStatsReset);
		theSaveLibrary = serverLibrary;
		serverLibrary = new SavedLibrary();
		try
		{
			streamOfByteArray.close();
		}
		catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * Does nothing unless signed in. The sign-in check is repeated on the background thread, since
	 * the state can change before the task runs.
	 */
	private void savedGamesUpdate(final String snapshotName, final boolean aSave, final boolean aSkipPreSaveMerge, final boolean aPerformStatsReset)
	{


		if (!isSignedIn())
		{
			return;
		}


		// Open, merge and (when saving) commit the snapshot off the UI thread

		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{


				if (!isSignedIn())
				{
					return(0);
				}

				// Open the saved game using its name.
				mSnapshotSaveOrLoadInProgress = true;
				// Opens the named snapshot, creating it if absent, and blocks this background
				// thread until the result arrives.
				k.b_2 snapshotOpenResult = (k.b_2) c_2.v.a(getApiClient(), snapshotName, true).a();
				overallOpenResult = snapshotOpenResult;

				DebugShowSnapshotContents(overallOpenResult.xa(), "LOADED FROM SERVER: ");
				mSnapshotToUse = processSnapshotOpenResult(snapshotOpenResult, 0);
				
				DebugShowSnapshotContents(mSnapshotToUse, "AFTER processSnapshotOpenResult: ");

				if (aSave)
				{
					try
					{
						if (mSnapshotToUse != null)
						{
							// Unless skipped, the cloud copy is merged into the local stats before
							// upload, so progress saved from another device is kept rather than
							// overwritten.
							if (!aSkipPreSaveMerge)
							{
								byte[] data = null;
								try
								{
									data = mSnapshotToUse.ua().va();
								}
								catch (IOException e)
								{
									Log.e("CLOUD", "savedGamesLoad: Exception reading snapshot: " + e.getMessage());
									// A read failure abandons the save and returns the open status
									// code.
									return (snapshotOpenResult.getStatus().Ea());
								}

								mergeStatsLibrary(data, aPerformStatsReset);
							}

							ByteArrayOutputStream streamOfByteArrayOut = new ByteArrayOutputStream();
							saveGameToByteStream(streamOfByteArrayOut,theSaveLibrary);
							mSnapshotToUse.ua().writeBytes(streamOfByteArrayOut.toByteArray());

							// Save (commit) the snapshot.
							k.a_2 commitResult = (k.a_2) c_2.v.a(getApiClient(), mSnapshotToUse,g.a).a();

							if (!commitResult.getStatus().Ga())
							{
								Log.e("CLOUD", "savedGamesLoad: Failed to commit Snapshot.");
							}

							try
							{
								streamOfByteArrayOut.close();
							} catch (IOException e) {e.printStackTrace();}
						}
						else
						{
							Log.e("CLOUD", "savedGamesLoad: " + "Save - " + "No Snapshot in use.");
						}
					}
					catch (Exception e)
					{
						// silent fail, almost certainly because we are not logged in...
						Log.i("CLOUD","savedGamesLoad ******** NO save - not logged in (1) *********");
					}
				}
				else
				{
					if (mSnapshotToUse != null)
					{
						byte[] data = null;
						try
						{
							data = mSnapshotToUse.ua().va();
						} catch (IOException e)
						{
							Log.e("CLOUD", "savedGamesLoad: Exception reading snapshot: " + e.getMessage());
							return (snapshotOpenResult.getStatus().Ea());
						}

						mergeStatsLibrary(data, false);
					}
					else
					{
						Log.e("SaveGames", "No Snapshot!!");
					}
				}

				return ( snapshotOpenResult.getStatus().Ea() );
			}


			@Override
			protected void onPostExecute(Integer result)
			{
				// The in-progress flag is cleared only on the UI thread after the task ends,
				// whatever the result.
				mSnapshotSaveOrLoadInProgress = false;
			}
		}.execute();
	}

	private Bitmap mCustomCardBack;
	private Uri mCustomCardBackPath;
	private int mRunCount, mBackground, mBackgroundSelection;
	private SoundManager mSoundManager;


	@Override
	public void PlayButtonSFX()
	{
		mSoundManager.playSound(0);
	}


	@Override
	public void PostCloseXmasDialog()
	{
		// The scrolling timer is restarted only when the app is in state 4.
		if (mAppState == 4)
		{
			startScrollingTimer();
		}
	}

	@Override
	public int GetDialogBackground() { return(R.drawable.dialog_bg); }
	@Override
	public int GetDialogBackgroundXmas() { return(R.drawable.dialog_bg_xmas); }
	@Override
	public int GetDialogImageXmas() { return(R.drawable.xmas_popup); }
	@Override
	public int GetDialogImageXmas_Settings() { return(R.drawable.options_icon_xmas_01); }

	@Override
	public void HideActionBar()
	{
	}

	@Override
	public void ShowActionBar()
	{
	}

}
