package uk.co.zalnovik.solitaire;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;

public class SolitaireActivity extends AIFBase_Paid
{
	private int mInstallID;


	public class SoundManager
	{
		public boolean mSfxOn;
		
		private Context						mContext;
		private SoundPool  					mSoundPool;
		private int[]						mLoadedSFXIDs;
		private AudioManager				mAudioManager;
	
	   	public void initSounds(Context theContext, int howManySounds)
	   	{
	   		mContext = theContext;
	   		// Up to 4 streams can play at once on the music stream. Quality 0 is the only value
	   		// the SoundPool constructor takes.
	   		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC , 0);
	   		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	   		
	   		// addSound indices must be from 0 to howManySounds-1, or the array write throws.
	   		mLoadedSFXIDs = new int[howManySounds];
	   	} // initSounds 
	   
	   	
	   	public void addSound(int SFXIndex, int SFXID)
	   	{
	   		// SoundPool loads asynchronously, so a play issued right after load may return
	   		// silence.
	   		mLoadedSFXIDs[SFXIndex] = mSoundPool.load(mContext, SFXID, 1);
	   	} // addSound 
	   
	   	
	   	public void playSound(int sound)
	   	{
	   	   	// Calling play before initSounds throws a null pointer exception even when sound is
	   	   	// on.
	   	   	if(mSfxOn)
	   	   	{
	   	   		// Playback volume follows the music stream level. Example: current 6 with max 15
	   	   		// gives 0.4.
	   	   		float streamVolumeCurrent = mAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
	   	   		float streamVolumeMax     = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);  
		   		float volume = streamVolumeCurrent/streamVolumeMax;  			
	   	   		mSoundPool.play(mLoadedSFXIDs[sound], volume, volume, 1, 0, 1f);
	   	   	}	
	   	} // playSound


	   	public void playLoopedSound(int sound)
	   	{
	   	   	if(mSfxOn)
	   	   	{
	   	   		float streamVolumeCurrent = mAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
	   	   		float streamVolumeMax     = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);  
		   		float volume = streamVolumeCurrent/streamVolumeMax;  			
	   	   		// Loop -1 repeats until the stream is stopped. The returned stream ID is not kept
	   	   		// here, so this class cannot stop it later.
	   	   		mSoundPool.play(mLoadedSFXIDs[sound], volume, volume, 1, -1, 1f);
	   	   	}	
	   	} // playLoopedSound
	   	

		public void increaseVolume()
	   	{
	   		if(mAudioManager != null)
	   			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	   	}
	   	

		public void decreaseVolume()
	   	{
	   		if(mAudioManager != null)
	   			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	   	}
	} // class SoundManager


	// Running totals for one level; each dictionary holds 8 of these (levels 0-7).
	public class TallyStatsForLevel
	{
		public int		mWins;
		public int		mAttempts;
		public int		mTotalPoints;
		public int		mTotalScoredGames;
		public int		mTotalTime;
		public int		mTotalMoves;
		public int		mWinningStreak;
		
		TallyStatsForLevel()
		{
			mWins = 0;
			mAttempts = 0;
			mTotalPoints = 0;
			mTotalScoredGames = 0;
			mTotalTime = 0;
			mTotalMoves = 0;
			mWinningStreak = 0;
		} // TallyStatsForLevel
	} // class TallyStatsForLevel

	
	// Best results for one level; fewest moves and fastest time start high
	// so that any real result beats them.
	public class OutrightStatsForLevel
	{
		public int		mHighestScore;
		public int		mFewestMoves;
		public int		mFastestTime;
		public int		mLongestStreak;
		
		OutrightStatsForLevel()
		{
			mHighestScore = 0;
			// 999999 stands for "no result yet" in fewest moves and fastest time.
			mFewestMoves = 999999;
			mFastestTime = 999999;
			mLongestStreak = 0;
		} // OutrightStatsForLevel
		
	} // class OutrightStatsForLevel


	public class Dictionary
	{
		public int						mVegasScore;
		public TallyStatsForLevel[] 	mTallyStatsPerLevel;
		public int						mNeedToResetAll;
		public int						mNeedToResetVegas;
		public int						mInstallID;
		
		Dictionary(int installID)
		{
			mTallyStatsPerLevel = new TallyStatsForLevel[8];
			mVegasScore = 0;
			mNeedToResetAll = 0;
			mNeedToResetVegas = 0;
			mInstallID = installID;
			
			for(int i = 0; i < 8; i++)
				mTallyStatsPerLevel[i] = new TallyStatsForLevel();
		} // Dictionary
	} // class Dictionary


	// Holds one dictionary of statistics per install; the getters add them up across all dictionaries.
	public class SavedLibrary
	{
		private OutrightStatsForLevel[] mOutrightStatsPerLevel_Legacy;
		private OutrightStatsForLevel[] mOutrightStatsPerLevel_New;
		private Dictionary[]			allSavedDictionaries;
		
		// Ring buffer of install IDs that were removed recently.
		private int[] 					removedList; 
		private int						nextRemoved;
		private Dictionary				ourDictionary;
		private int						totalDictionaries;
		
		
		SavedLibrary()
		{
			mOutrightStatsPerLevel_Legacy = new OutrightStatsForLevel[8];
			mOutrightStatsPerLevel_New = new OutrightStatsForLevel[8];
			totalDictionaries = 0;
			// Holds up to 200 dictionaries. compressAllDictionaries relies on this size, since it
			// reads up to slot 199.
			allSavedDictionaries = new Dictionary[200];
			nextRemoved  = 0;
			removedList = new int[200];
			ourDictionary = null;
			
			for(int i = 0; i < 8; i++)
			{
				mOutrightStatsPerLevel_Legacy[i] = new OutrightStatsForLevel();
				mOutrightStatsPerLevel_New[i] = new OutrightStatsForLevel();
			}
			
			nextRemoved = 0;
			for(int i = 0; i < removedList.length; i++)
				removedList[i] = 0;
		} // SavedLibrary


		public void addAttempts(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mAttempts += howMany;
		}

		/**
		 * Overwrites the oldest entry once 200 IDs have been added. Unused slots hold 0, so
		 * checkRecentlyRemoved(0) returns true even on a fresh library.
		 */
		void addRemovedID(int id)
		{
			removedList[nextRemoved] = id;
			nextRemoved++;
			if(nextRemoved >= removedList.length)
				nextRemoved = 0;
		}
		
		public void addTotalMoves(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mTotalMoves += howMany;
		}
		
		public void addTotalPoints(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mTotalPoints += howMany;
		}
		
		public void addTotalScoredGames(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mTotalScoredGames += howMany;
		}
		
		public void addTotalTime(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mTotalTime += howMany;
		}
		
		public void addWinningStreak(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mWinningStreak += howMany;
		}
		
		public void addWins(int level, int howMany)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mWins += howMany;
		}
		
		boolean checkRecentlyRemoved(int id)
		{
			for(int i = 0; i < removedList.length; i++)
				if(id == removedList[i])
						return(true);
			
			return(false);
		} // checkRecentlyRemoved 
		
		
		
		public void clearWinningStreak(int level)
		{
			getOurDictionary().mTallyStatsPerLevel[level].mWinningStreak = 0;
		}
		
		/**
		 * Folds slots 1-99 into slot 0, then moves slots 100-198 down into 1-99, so the array
		 * again holds one merged dictionary followed by the newer ones. Slot 0 must be non-null or
		 * this throws. Winning streaks are not merged.
		 */
		public void compressAllDictionaries()
		{
			int i = 1;
			allSavedDictionaries[0].mNeedToResetAll = 0;
			allSavedDictionaries[0].mNeedToResetVegas = 0;

			for(i = 1; i < 100; i++)
			{
				if(allSavedDictionaries[i] != null)
				{
					allSavedDictionaries[0].mVegasScore += allSavedDictionaries[i].mVegasScore;
					for(int j = 0; j < 8; j++)
					{
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mAttempts += allSavedDictionaries[i].mTallyStatsPerLevel[j].mAttempts;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mTotalMoves += allSavedDictionaries[i].mTallyStatsPerLevel[j].mTotalMoves;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mTotalPoints += allSavedDictionaries[i].mTallyStatsPerLevel[j].mTotalPoints;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mTotalScoredGames += allSavedDictionaries[i].mTallyStatsPerLevel[j].mTotalScoredGames;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mTotalTime += allSavedDictionaries[i].mTallyStatsPerLevel[j].mTotalTime;
						allSavedDictionaries[0].mTallyStatsPerLevel[j].mWins += allSavedDictionaries[i].mTallyStatsPerLevel[j].mWins;
					} // for(j) 
				} // if{} 
				
				// This runs even when slot i is null, so a null slot throws here. The loop relies
				// on slots 1-99 all being filled.
				addRemovedID(allSavedDictionaries[i].mInstallID);
				allSavedDictionaries[i] = null;
				// Example: i=1 takes slot 100, i=99 takes slot 198. Each source slot is nulled
				// afterwards so no dictionary is referenced twice.
				allSavedDictionaries[i] = allSavedDictionaries[i+100-1];
				allSavedDictionaries[i+100-1] = null;				
			} // for(i) 
			
			// force this one out at the end...
			allSavedDictionaries[i] = allSavedDictionaries[i+100-1];
			allSavedDictionaries[i+100-1] = null;				

			// The count and ourDictionary are rebuilt because slot contents moved. If this
			// install's dictionary was folded into slot 0, resetOurDictionary finds no match and
			// leaves ourDictionary null.
			setTotalDictionaries();
			resetOurDictionary();
		} // compressAllDictionaries 

		
		/**
		 * Sums one level across all counted dictionaries. The level must be 0-7, and the int sum
		 * can overflow with no check.
		 */
		public int getAttempts(int level)
		{
			int tempAttempts = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempAttempts += allSavedDictionaries[i].mTallyStatsPerLevel[level].mAttempts;
			return(tempAttempts);
		} // getAttempts 
		

		public Dictionary getDictionary(int i)
		{
			for(int j = 0; j < totalDictionaries; j++)
				if(allSavedDictionaries[j].mInstallID == i)
					return(allSavedDictionaries[j]);
			
			return(null);
		}
		
		
		/**
		 * Looks up this install's dictionary by mInstallID. If none exists, initialise overwrites
		 * slot 0 with a fresh dictionary, which discards whatever slot 0 held before.
		 */
		public Dictionary getOurDictionary()
		{
			if(ourDictionary!= null)  
				return(ourDictionary);
			
			resetOurDictionary();
			
			if(ourDictionary != null)
				return(ourDictionary);
			
			initialise(mInstallID);
			
			return(ourDictionary);
		}
		
		
		public int getTotalMoves(int level)
		{
			int tempTotalMoves = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalMoves += allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalMoves;
			return(tempTotalMoves);
		} // getTotalMoves
		

		public int getTotalPoints(int level)
		{
			int tempTotalPoints = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalPoints += allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalPoints;
			return(tempTotalPoints);
		}

		
		public int getTotalScoredGames(int level)
		{
			int tempTotalScoredGames = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalScoredGames += allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalScoredGames;
			return(tempTotalScoredGames);
		}

		
		public int getTotalTime(int level)
		{
			int tempTotalTime = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalTime += allSavedDictionaries[i].mTallyStatsPerLevel[level].mTotalTime;
			return(tempTotalTime);
		}
		
		
		public int getVegasScore()
		{
			int tempVegasScore = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempVegasScore += allSavedDictionaries[i].mVegasScore;
			return(tempVegasScore);
		}
		
		
		/**
		 * Unlike the other getters, the streak comes only from this install's dictionary, because
		 * streaks are per device and are not summed.
		 */
		public int getWinningStreak(int level)
		{
			return(getOurDictionary().mTallyStatsPerLevel[level].mWinningStreak);
		}
		
		public int getWins(int level)
		{
			int tempTotalWins = 0;
			for(int i = 0; i < totalDictionaries; i++)
				tempTotalWins += allSavedDictionaries[i].mTallyStatsPerLevel[level].mWins;
			return(tempTotalWins);
		}
		/**
		 * Puts our dictionary in slot 0 and recounts. A dictionary already in slot 0 is lost.
		 */
		public void initialise(int ourInstallID)
		{
			allSavedDictionaries[0] = new Dictionary(ourInstallID);
			ourDictionary = allSavedDictionaries[0];
			setTotalDictionaries();
		} // initialise 
		
		public void outputResetVegasData()
		{
			for(int i = 0; i < totalDictionaries; i++)
			{
				Log.w("CLOUD", "Reset Vegas " + String.valueOf(i) + ": " + String.valueOf (allSavedDictionaries[i].mNeedToResetVegas));
				Log.w("CLOUD", "Vegas Value " + String.valueOf(i) + ": " + String.valueOf (allSavedDictionaries[i].mVegasScore));
			}
		} // outputResetVegasData 


		/**
		 * Matches on the activity's mInstallID, not on any parameter. It leaves ourDictionary null
		 * when no counted dictionary matches.
		 */
		public void resetOurDictionary()
		{
			ourDictionary = null;
			for(int i = 0; i < totalDictionaries; i++)
				if(allSavedDictionaries[i].mInstallID == mInstallID)
				{
					ourDictionary = allSavedDictionaries[i];
					return;
				}
		} // resetOurDictionary 
		
		
		/**
		 * Every dictionary is zeroed here, but only the other installs are flagged with
		 * mNeedToResetVegas. Our own dictionary is compared by reference and stays unflagged.
		 */
		public void resetVegasScore()
		{
			for(int i = 0; i < totalDictionaries; i++)
			{
				allSavedDictionaries[i].mVegasScore = 0;
				
				if(ourDictionary != allSavedDictionaries[i])
					allSavedDictionaries[i].mNeedToResetVegas = 1;
			}
		} // resetVegasScore 

		
		/**
		 * Counts leading non-null slots and stops at the first null. Dictionaries after a gap are
		 * ignored by every getter that loops up to totalDictionaries.
		 */
		public void setTotalDictionaries()
		{
			totalDictionaries = 0;
			for(int i = 0; i < allSavedDictionaries.length; i++)
				if(allSavedDictionaries[i]==null)
					return;
				else
					totalDictionaries++;
		}
		
		
		/**
		 * Replaces every dictionary's per-level tallies with fresh objects and flags the other
		 * installs with mNeedToResetAll. The outright best results are rebuilt from scratch too.
		 */
		void ResetStats()
		{
				
			for(int i = 0; i < totalDictionaries; i++)
			{
				allSavedDictionaries[i].mTallyStatsPerLevel = new TallyStatsForLevel[8];
		
				// Initialise each level to a nice shiny object;
				for(int j = 0; j < 8; j++)
					allSavedDictionaries[i].mTallyStatsPerLevel[j] = new TallyStatsForLevel();
				
				if(ourDictionary != allSavedDictionaries[i])
					allSavedDictionaries[i].mNeedToResetAll = 1;
			}
			
			mOutrightStatsPerLevel_Legacy = new OutrightStatsForLevel[8];
			mOutrightStatsPerLevel_New = new OutrightStatsForLevel[8];
			for(int i = 0; i < 8; i++)
			{
				mOutrightStatsPerLevel_Legacy[i] = new OutrightStatsForLevel();
				mOutrightStatsPerLevel_New[i] = new OutrightStatsForLevel();
			}
		} // ResetStats 
		
		
		public void updateVegasScore(int value)
		{
			getOurDictionary().mVegasScore += value;
		}
	} // class SavedLibrary
} // class SolitaireActivity
