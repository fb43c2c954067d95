package com.dradavex.hydra.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Simple, multi-voice sound and music manager for Android.
 * 
 * Requires a 'logtag' entry in strings.xml.
 */
public final class SoundMan implements MediaPlayer.OnCompletionListener
{
	public static interface EventListener
	{
		/**
		 * Called when a streaming sound has finished playing and is idle awaiting further commands.
		 * Callback is fired from event handler thread, rememeber to use synchronization where necessary.
		 * @param streamID Stream ID associated with sound.
		 */
		public void soundFinished(int streamID);
		
		/**
		 * Called when background music has finished playing and is idle awaiting further commands.
		 * Callback is fired from event handler thread, rememeber to use synchronization where necessary. 
		 */
		public void musicFinished();
	}
	
	public final static int INVALID_ID = 0;
	
	/** internal */
	private static final int INVALID_INDEX = -1; // returned when no free sound clip is found
	private static final int STREAM_ID_START = 100;
	
	/** internal */
	private final Context mContext;
	private final WaveFile[] mCache;
	private ArrayList<AudioClip> mSounds;
	private EventListener mListener;
	private final Object mListenerLock;
	private int mStreamIDGenerator = STREAM_ID_START;
	private MediaPlayer mMusicPlayer;
	private int mMusicLoopCount;
	private final String mAppTag;
	private float mMusicVolume;
	private ZipResourceFile mResourceFile;
	
	/**
	 * Constructor.
	 * @param ctx			We need the global context to interrogate asset package files.
	 * @param sounds 		Number of unique sounds that can be played simultaneously.
	 * @param cacheSize		Total estimated number of unique sounds that will be played during application run.
	 * @param sampleRate	Sample rate of the sound output.
	 * @param stereo		Set to true to create stereo sound clips, otherwise mono.
	 */
	public SoundMan(Context ctx, int sounds, int cacheSize, int sampleRate, boolean stereo)
	{
		// find app tag
		mContext = ctx;
		// getIdentifier returns 0 when the string is missing, and getString(0) then throws, so
		// construction fails without a 'logtag' resource.
		int stringID = mContext.getResources().getIdentifier("logtag", "string", mContext.getPackageName());
		mAppTag = mContext.getResources().getString(stringID);
		Log.d(mAppTag, "Your logtag is '" + mAppTag + "'");
		
		mMusicVolume = 1.0f;
		
		// create cache
		if (cacheSize <= sounds)
			cacheSize = sounds;
		Log.d(mAppTag, "Creating audio cache of " + cacheSize + " files");
		mCache = new WaveFile[cacheSize];
		
		// create audio pool
		Log.d(mAppTag, "Creating audio pool capable of " + sounds + " simultaneous sounds");
		createAudioClips(sounds, sampleRate, stereo);
		
		mListenerLock = new Object();
	}
	
	/** Call when application is being destroyed */
	public void release()
	{
		// The listener is cleared before anything else, so teardown cannot deliver events to a
		// listener that is going away.
		setEventListener(null);
		stopMusic();
		for (int i = 0; i < mSounds.size(); ++i)
			mSounds.get(i).quit();
	}
	
	/** Call when application is being paused */
	public void pause()
	{
		pauseMusic();
		// Music is paused first, then every clip gets a SUSPEND command. resume() reverses this
		// order.
		pauseAllSounds(true);
	}
	
	/** Call when application is resuming from paused state */
	public void resume()
	{
		resumeMusic();
		pauseAllSounds(false);
	}
	
	/**
	 * Call to set an external asset file to be used to fetch media data.
	 */
	public void setExternalAssetFile(String path)
	{
		// Cleared first, so an empty path or a failed open falls back to the app's own assets.
		mResourceFile = null;

		if (path == null || path.length() <= 0)
			return;

		try
		{
			mResourceFile = new ZipResourceFile(path);
			Log.d(mAppTag, "Using '" + path + "' as external asset file");
		}
		catch(IOException e)
		{
			Log.e(mAppTag, "ERROR: Unable to open external asset file '" + path
				+ "' as a ZipResourceFile");
			e.printStackTrace();
		}
	}

	/**
	 * Fetch an AssetFileDescriptor for the specified asset.
	 * @param path The name of the asset to open.
	 * @return AssetFileDescriptor full of juicy info about the specified asset file.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String path) throws IOException
	{
		if (mResourceFile == null)
			return mContext.getAssets().openFd(path);
		else
			return mResourceFile.getAssetFileDescriptor("assets/" + path);
	}

	/**
	 * Set an event listener.
	 * @param l		Event listener. Callbacks fired from event handler thread.
	 * @return 		Previous event listener or null if none.
	 */
	public EventListener setEventListener(EventListener l)
	{
		synchronized(mListenerLock)
		{
			EventListener old = mListener;
			mListener = l;
			return old;
		}
	}
	
	/** 
	 * Called by audio clips to fire sound finished events.  
	 * @param streamID ID associated with sound.
	 */
	public void onSoundCompletion(int streamID)
	{
		// Listener callbacks run while holding mListenerLock. Once setEventListener returns, the
		// previous listener receives no further events.
		synchronized(mListenerLock)
		{
			if (mListener != null)
				mListener.soundFinished(streamID);
		}
	}
	
	/** 
	 * Callback fired from MediaPlayer when music completes its playback. 
	 */
	public void onCompletion(MediaPlayer mp)
	{
		// Only handle our own music player
		if (mMusicPlayer == mp)
		{
			// A positive count restarts playback by hand, so loopCount N plays the track N + 1
			// times before musicFinished fires. Negative counts rely on setLooping(true), which
			// suppresses completion callbacks, so neither branch runs.
			if (mMusicLoopCount > 0)
			{
				// Count down the loops
				--mMusicLoopCount;
			
				// Handle loop restart
				try 
				{
					mMusicPlayer.start();
				}
				catch (IllegalStateException e) 
				{
					Log.e(mAppTag, "ERROR: Unable to loop music", e);
				}
			}
			else if (mMusicLoopCount == 0) 
			{
				// Handle regular stop since we aren't looping
				synchronized(mListenerLock)
				{
					if (mListener != null)
						mListener.musicFinished();		
				}
			}
		}
	}
	
	/**
	 * Starts playing the specified music file in a loop and stops any previous music playback. 
	 * @param file Music file to play.
	 * @param loopCount Number of times to loop sound, or -1 to loop forever.
	 */
	public void playMusic( String file, int loopCount)
	{
		AssetFileDescriptor afd = null;
		try 
		{
			// Releases the previous player, so its late completions fail the mMusicPlayer == mp
			// check in onCompletion.
			stopMusic();	// Stop any existing music first
			
			afd = getAssetFileDescriptor(file); 
			if (afd == null)
				throw new IOException("ERROR: Unable to get asset file descriptor");
			// Set before the new player exists, because onCompletion reads it for every completion
			// of this player.
			mMusicLoopCount = loopCount;
			mMusicPlayer = new MediaPlayer();
			// Asset descriptors can point into a larger file, so the start offset and length
			// select just this entry.
			mMusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMusicPlayer.setLooping(loopCount < 0);
			mMusicPlayer.setOnCompletionListener(this);
			// Applies the last volume from setMusicVolume, which is kept even when no player
			// exists.
			mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
			mMusicPlayer.prepare();
			mMusicPlayer.start();
		}
		catch (IllegalStateException e)
		{
			Log.e(mAppTag, "ERROR: Unable to play music file: '" + file + "'", e);
		}
		catch (IOException e)
		{
			Log.e(mAppTag, "ERROR: Unable to play music file: '" + file + "'", e);
		}
		finally
		{
			// The descriptor is closed whether or not the music started.
			try
			{
				if (afd != null)
					afd.close();
			}
			catch (IOException e)
			{
				Log.e(mAppTag, "ERROR: Unable to play music file: '" + file + "'", e);
			}
		}
	}
	
	/**
	 * Stops playback of any music.
	 */
	public void stopMusic()
	{
		if (mMusicPlayer != null)
		{
			try
			{
				mMusicPlayer.stop();
			}
			catch (IllegalStateException e)
			{
				Log.e(mAppTag, "ERROR: Unable to stop music", e);
			}
			// Released even when stop() throws, so the native player is never left behind.
			mMusicPlayer.release();
			mMusicPlayer = null;
		}
		
	}
	
	/**
	 * Pauses playback of any music.
	 */
	public void pauseMusic()
	{
		if (mMusicPlayer != null)
		{
			try
			{
				mMusicPlayer.pause();
			}
			catch (IllegalStateException e)
			{
				Log.e(mAppTag, "ERROR: Unable to pause music", e);
			}
		}
	}
	
	/**
	 * Resumes playback of any paused music.
	 */
	public void resumeMusic()
	{
		if (mMusicPlayer != null)
		{
			try
			{
				mMusicPlayer.start();
			}
			catch (IllegalStateException e)
			{
				Log.e(mAppTag, "ERROR: Unable to resume music", e);
			}
		}
	}
	
	/**
	 * Checks if any music is playing.
	 * @return <code>true</code> if music is currently playing, otherwise <code>false</code>.
	 */
	public boolean isMusicPlaying()
	{
		boolean playing = false;
		if (mMusicPlayer != null)
		{
			try
			{
				playing = mMusicPlayer.isPlaying();
			}
			catch (IllegalStateException e)
			{
				Log.e(mAppTag, "ERROR: Unable to check music status", e);
			}
		}
		return playing;
	}
	
	/**
	 * Sets the music volume.
	 * @param volume 0.0 to 1.0.
	 */
	public void setMusicVolume(float volume)
	{
		mMusicVolume = volume;
		if (mMusicPlayer != null)
			mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
	}
	
	/**
	 * Returns the current music volume.
	 * @return Current music volume as a float between 0.0 to 1.0.
	 */
	public float getMusicVolume()
	{
		return mMusicVolume;
	}
	
	/**
	 * Load a sound into memory from disk. Can not be used to load music files.
	 * @param file Name of sound file stored in application assets. Only
	 * supports wav format.
	 * @return ID associated with sound for use in further play commands.
	 */
	public int loadSound(String file)
	{
		Log.d(mAppTag, "Attempting to load sound file: '" + file + "'");
	
		int id = INVALID_ID;	// default reported back
		int index = getFreeSoundIndex();
		if (index == INVALID_INDEX)
		{
			Log.e(mAppTag, "ERROR: Unable to load sound '" + file + "', too many sounds loaded");
			printLoadedSounds();
		}
		else
		{
			try
			{
				// Load data into memory
				WaveFile wf = getCachedWaveData(file);
				if (wf == null)
				{
					wf = getWaveFileData(file);
					addCachedWaveData(wf);
				}
				else
					wf.mID = WaveFile.mNextID++;
				
				// Store reference in the current empty audio clip
				AudioClip sound = mSounds.get(index);
				sound.setDataSrc(wf);
				// mAutokill false keeps the clip owned until unloadSound. The file-based playSound
				// sets it to true instead.
				sound.mAutokill = false;
				// The clip is claimed only after its data and flags are set. Until then
				// getFreeSoundIndex can still hand it out.
				sound.available = false;	// Take ownership of this clip
				id = getSoundID(index);
			}
			catch(IOException e)
			{
				Log.e(mAppTag, "ERROR: Unable to load sound file: '" + file + "'", e);
			}
		}
		return id;
		
	}
	
	/**
	 * Unload a sound in memory.
	 * @param id ID of sound.
	 * @param stop Set to true to immediately interrupt sound playback, otherwise false.
	 */
	public void unloadSound( int id, boolean stop)
	{
		Log.d(mAppTag, "Attempting to unload sound with id '" + id + "'");
		
		AudioClip sound = getAudioClipBySoundID(id);
		if (sound == null)
			Log.e(mAppTag, "ERROR: unloadSound: Invalid id '" + id + "'");
		else
		{
			// Unloading is queued behind any pending commands for this clip rather than applied at
			// once.
			sound.addCommand(new AudioClip.Command(AudioClip.CommandType.UNLOAD, id, stop));
		}
	}
	
	/** 
	 * Play a sound in real-time on a given sound clip.
	 * @param vol Volume of sound from 0.0 to 1.0.
	 * @param loop Set to true to play sound on loop, otherwise false.
	 * @return ID associated with the stream, or 0 if unsuccessful.
	 */
	public int playSound( int id, float vol, boolean loop)
	{
		int streamID;
		AudioClip sound = getAudioClipBySoundID(id);
		if (sound == null)
		{
			Log.e(mAppTag, "ERROR: playSound: Invalid id '" + id + "'");
			streamID = INVALID_ID;
		}
		else
		{
			// Each play gets a new stream ID. Later per-stream calls find the clip by this ID, not
			// by the sound ID.
			streamID = generateStreamID();
			sound.addCommand(new AudioClip.Command(AudioClip.CommandType.PLAY, streamID, vol, loop));
		}
		return streamID;
	}
	
	/** 
	 * Stop a sound in real-time.
	 * @param id ID associated with sound.
	 */
	public void stopSound( int id)
	{
		AudioClip sound = getAudioClipByStreamID(id);
		if (sound == null)
			Log.e(mAppTag, "ERROR: stopSound: Can't find stream id '" + id + "'");
		else
			sound.addCommand(new AudioClip.Command(AudioClip.CommandType.STOP, id));
	}
	
	/** 
	 * Pause a sound in real-time.
	 * @param id ID associated with sound.
	 * @param pause Set to true to suspend playback of a sound, otherwise set to false to resume
	 * playback of the sound in question.
	 */
	public void pauseSound( int id, boolean pause)
	{
		AudioClip sound = getAudioClipByStreamID(id);
		if (sound == null)
			Log.e(mAppTag, "ERROR: pauseSound: Can't find stream id '" + id + "'");
		else
			sound.addCommand(new AudioClip.Command(AudioClip.CommandType.PAUSE, id, pause));
	}
	
	/** 
	 * Set the pitch of a sound in real-time. A pitch of 1.0f is normal.
	 * @param id ID associated with sound.
	 * @param pitch Pitch scale.
	 */
	public void setSoundPitch( int id, float pitch)
	{
		AudioClip sound = getAudioClipByStreamID(id);
		if (sound == null)
			Log.e(mAppTag, "ERROR: setSoundPitch: Can't find stream id '" + id + "'");
		else
			sound.addCommand(new AudioClip.Command(AudioClip.CommandType.PITCH, id, pitch));
	}
	
	/** 
	 * Set the volume of a sound in real-time. Volume is between 0.0 (silent) and 1.0
	 * (max volume).
	 * @param id ID associated with sound.
	 * @param vol Volume 0.0 to 1.0.
	 */
	public void setSoundVolume( int id, float vol)
	{
		AudioClip sound = getAudioClipByStreamID(id);
		if (sound == null)
			Log.e(mAppTag, "ERROR: setSoundVolume: Can't find stream id '" + id + "'");
		else
			sound.addCommand(new AudioClip.Command(AudioClip.CommandType.VOLUME, id, vol));
	}
	
	/** 
	 * Set sound to play on loop or not in real-time. 
	 * @param id ID associated with sound.
	 * @param loop <code>true</code> to play sound on loop until stopped, otherwise <code>false</code>.
	 */
	public void setSoundLoop( int id, boolean loop)
	{
		AudioClip sound = getAudioClipByStreamID(id);
		if (sound == null)
			Log.e(mAppTag, "ERROR: setSoundLoop: Can't find stream id '" + id + "'");
		else
			sound.addCommand(new AudioClip.Command(AudioClip.CommandType.LOOP, id, loop));
	}
	
	/** 
	 * Set the pan of a sound in real-time. Negative values lower the right channel volume,
	 * positive values lower the left channel volume. Setting pan to a value of zero will
	 * play the sound out both speakers.
	 * @param id ID associated with sound.
	 * @param pan 0.0 is center (default).
	 */
	public void setSoundPan( int id, float pan)
	{
		// Both channel volumes are computed up front and sent as one PAN command.
		float lvol = calcSoundPanLeft(pan);
		float rvol = calcSoundPanRight(pan);
		AudioClip sound = getAudioClipByStreamID(id);
		if (sound == null)
			Log.e(mAppTag, "ERROR: setSoundPan: Can't find stream id '" + id + "'");
		else
			sound.addCommand(new AudioClip.Command(AudioClip.CommandType.PAN, id, lvol, rvol));
	}
	
	/**
	 * Play a sound. Marked internally as disposable.
	 * @param file Name of sound file stored in application assets. Only
	 * supports wav format.
	 * @param vol Volume 0.0 to 1.0.
	 * @param pitch Currently unused.
	 * @param pan Pan value -1.0 to 1.0.
	 */
	public void playSound(String file, float vol, float pitch, float pan)
	{
		int index = getFreeSoundIndex();
		if (index == INVALID_INDEX)
		{
			Log.e(mAppTag, "ERROR: Unable to load sound '" + file + "', too many sounds loaded");
			printLoadedSounds();
		}
		else
		{
			try 
			{
				// Load data into memory
				WaveFile wf = getCachedWaveData(file);
				if (wf == null)
				{
					wf = getWaveFileData(file);
					addCachedWaveData(wf);
				}
				else
					wf.mID = WaveFile.mNextID++;
				
				int streamID = generateStreamID();
				AudioClip sound = mSounds.get(index);
				sound.setDataSrc(wf);
				sound.mAutokill = true;
				sound.addCommand(new AudioClip.Command(AudioClip.CommandType.PLAY, streamID, vol, false));
				sound.addCommand(new AudioClip.Command(AudioClip.CommandType.PAN, streamID, calcSoundPanLeft(pan), calcSoundPanRight(pan)));
				// No sound ID or stream ID is returned, so this stream can only be reached through
				// pauseAllSounds.
				sound.available = false;	// Take ownership of this clip
			}
			catch (IOException e)
			{
				Log.e(mAppTag, "ERROR: Unable to load sound file: '" + file + "'", e);
			}
		}
	}
	
	/**
	 * Play a sound. Will be marked internally as disposable.
	 * A pitch of 1.0 and a pan value of zero will be applied.
	 * @param file Name of sound file stored in application assets. Only
	 * supports wav format.
	 * @param vol Volume 0.0 to 1.0.
	 */
	public void playSound(String file, float vol)
	{
		playSound(file, vol, 1.0f, 0.0f);
	}
	
	/**
	 * Pauses/resumes all sounds.
	 */
	public void pauseAllSounds(boolean pause)
	{
		Log.d(mAppTag, (pause ? "Pausing" : "Unpausing") + " all sounds");
		
		// SUSPEND and RESUME go to every clip whatever it is playing, so no stream ID is needed.
		for (int i = 0; i < mSounds.size(); ++i)
			mSounds.get(i).addCommand(new AudioClip.Command(pause ? 
					AudioClip.CommandType.SUSPEND : 
					AudioClip.CommandType.RESUME, INVALID_ID));
	}
	
	/**
	 * Loads sound data into the cache if it isn't cached already.
	 */
	public void cacheSoundData(String file)
	{
		WaveFile wf = getCachedWaveData(file);
		if (wf == null)
		{
			try 
			{
				// Create data buffer and store in structure
				wf = getWaveFileData(file);
				addCachedWaveData(wf);
			}
			catch (IOException e)
			{
				Log.e(mAppTag, "ERROR: Unable to cache sound file '" + file + "'", e);
			}
		}
	}
	
	/**
	 * Search through cached file list for a given entry and return pointer to it.
	 */
	private WaveFile getCachedWaveData(String file)
	{
		for (int i = 0; i < mCache.length; ++i)
			if (mCache[i] != null && mCache[i].mDesc.name.equals(file))
				return mCache[i];
		return null;
	}
	
	/** 
	 * Add wave file data to the cache. If all slots are taken, this will eject an unreferenced
	 * file that hasn't been used for the longest period of time.
	 */
	private void addCachedWaveData(WaveFile wf)
	{
		// Cache eviction is least-recently-used by mID, which acts as a use stamp: every reuse in
		// loadSound or playSound takes a fresh WaveFile.mNextID. Only entries with no references
		// (getRef() <= 0) may be ejected. If every slot is referenced, the new data is not cached
		// at all, but the caller still plays it.
		int lru = Integer.MAX_VALUE;
		int lri = -1;
		for (int i = 0; i < mCache.length; ++i)
		{
			if (mCache[i] == null)
			{
				mCache[i] = wf;
				return;
			}
			else if (mCache[i].mID < lru && mCache[i].getRef() <= 0)
			{
				lru = mCache[i].mID;
				lri = i;
			}
		}	
		if (lri != -1)
		{
			Log.d(mAppTag, "Ejecting audio file '" + mCache[lri].mDesc.name + "' from cache");
			mCache[lri] = wf;
		}
		else
		{
			Log.e(mAppTag, "ERROR: Couldn't find free cache space that was unreferenced");
			printCacheContents();
		}
	}
	
	/** 
	 * Create a wave file data structure from disk. 
	 * @throws IOException if there is an error reading the file.
	 */
	private WaveFile getWaveFileData(String file) throws IOException
	{
		AssetFileDescriptor afd = null;
		FileInputStream istream = null;
		try
		{
			afd = getAssetFileDescriptor(file);
			if (afd == null)
				throw new IOException("ERROR: Unable to get asset file descriptor");
			istream = afd.createInputStream();
			
			// Create data buffer and store in structure
			int size = (int)afd.getLength();
			// AssetFileDescriptor reports UNKNOWN_LENGTH when the length cannot be determined.
			if (size == AssetFileDescriptor.UNKNOWN_LENGTH)
				throw new IOException("ERROR: Unable to determine length of file '" + file + "'");
			byte[] bytes = new byte[size];
			int offset = 0;
			// read() may return fewer bytes than asked, so reading continues until the whole
			// length arrives or EOF comes early.
			while (size > 0)
			{
				int len = istream.read(bytes, offset, size);
				if (len == -1)
					throw new IOException("ERROR: Unexpected eof while reading file '" + file + "'");
				offset += len;
				size -= len;
			}
			
			// Create description of file
			WaveDesc wd = new WaveDesc(file);
			wd.parse(bytes);
			
			// Collect and return results
			istream.close();
			afd.close();
			return new WaveFile(wd, bytes);
		}
		catch (IOException e)
		{
			// Both handles are closed on any failure before the exception is rethrown to the
			// caller.
			if (istream != null)
				istream.close();
			if (afd != null)
				afd.close();
			throw e;
		}
	}

	/** 
	 * Prints a log message of sounds loaded by the sound pool as well as 
	 * their current states.
	 */
	private void printLoadedSounds()
	{
		String msg = "";
		for (int i = 0; i < mSounds.size(); ++i)
		{
			msg += (i + 1) + ": " + mSounds.get(i).toString() + "\n";
		}
		Log.d(mAppTag, "Loaded Sounds:\n" + msg);
	}
	
	/**
	 * Prints a log message of what's stored in the cache.
	 */
	private void printCacheContents()
	{
		String msg = "";
		for (int i = 0; i < mCache.length; ++i)
		{
			if (mCache[i] != null)
				msg += "\tName: " + mCache[i].mDesc.name + " ID: " + mCache[i].mID + " Ref: " + mCache[i].getRef() + "\n";
		}
		Log.d(mAppTag, "Cache Contents:\n" + msg);
	}
	
	/**
	 * Generate a new stream id for sound identification.
	 */
	private int generateStreamID()
	{
		// Stream IDs are pre-incremented, so the first one is 101, and they wrap back to 101
		// instead of overflowing. They stay clear of sound IDs (index + 1) only while the pool has
		// no more than 100 clips.
		if (mStreamIDGenerator == Integer.MAX_VALUE)
			mStreamIDGenerator = STREAM_ID_START;
		return ++mStreamIDGenerator;
	}
	
	/**
	 * Calculate the appropriate volume for left ear when panning.
	 */
	private static float calcSoundPanLeft(float pan)
	{
		float vol = 1.0f;
		// Only the side away from the pan loses volume, at three times the pan. For example, pan
		// 0.2 gives left 1.0 - 0.6 = 0.4, and any pan of 1/3 or more reaches zero or below (pan
		// 1.0 gives -2.0). No clamping is done here.
		if (pan > 0.0f)
			vol -= (3.0f * pan);
		return vol;
	}
	
	/**
	 * Calculate the appropriate volume for right ear when panning.
	 */
	private static float calcSoundPanRight(float pan)
	{
		float vol = 1.0f;
		// Mirror of calcSoundPanLeft: pan -0.2 gives right 1.0 - 0.6 = 0.4 and left 1.0.
		if (pan < 0.0f)
			vol += (3.0f * pan);
		return vol;
	}

	/**
	 * Creates audio clips and starts each one on its own thread.
	 */
	private void createAudioClips(int count, int sampleRate, boolean stereo)
	{
		mSounds = new ArrayList<AudioClip>(count);
		for (int i = 0; i < count; ++i)
		{
			try
			{
				AudioClip audio = new AudioClip(this, sampleRate, stereo ?
						AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mAppTag);
				mSounds.add(audio);
				
				// Start audio clip on a new thread
				Thread t = new Thread(audio);
				t.start();	
			}
			catch (IllegalStateException e)
			{
				Log.e(mAppTag, "ERROR: Unable to create audio clip " + (i + 1), e);
				// Creation stops at the first failure, so the pool may hold fewer clips than
				// requested. mSounds.size() is the real limit everywhere.
				break;
			}
		}
		Log.d(mAppTag, "Created audio pool capable of " + mSounds.size() + " concurrent sounds");
	}

	/**
	 * Return pointer to an audio track reference based off of stream ID. Linear search.
	 */
	private AudioClip getAudioClipByStreamID(int id)
	{
		for (int i = 0; i < mSounds.size(); ++i)
			if (mSounds.get(i).streamID(id))
				return mSounds.get(i);
		return null;
	}

	/**
	 * Return pointer to an audio track reference based off of sound ID. 
	 */
	private AudioClip getAudioClipBySoundID(int soundID)
	{
		return validSoundID(soundID) ? mSounds.get(getSoundIndex(soundID)) : null;
	}
	
	/**
	 * Return index of the first available track that can be used to play a sound.
	 * Linear search.
	 */
	private int getFreeSoundIndex()
	{
		for (int i = 0; i < mSounds.size(); ++i)
			if (mSounds.get(i).available)
				return i;
		return INVALID_INDEX;
	}
	
	/**
	 * Return true if sound ID reference is valid.
	 */
	private boolean validSoundID(int id)
	{
		int i = getSoundIndex(id);
		// A clip that is marked available holds no loaded sound, so its ID is refused even when
		// the index is in range.
		return (i >= 0 && i < mSounds.size() && !mSounds.get(i).available);
	}
	
	/**
	 * Return index associated with sound ID.
	 */
	private int getSoundIndex(int id)
	{
		// Sound IDs are index + 1, so INVALID_ID (0) maps to index -1 and is always rejected.
		return id - 1;
	}
	
	/**
	 * Return sound ID associated with index.
	 */
	private int getSoundID(int index)
	{
		return index + 1;
	}
}
