/*
 * Any thread queues Commands with addCommand; run takes them one at a time in order under the
 * clip's lock and executes them outside it, and between commands writes 1024-frame chunks of the
 * held WaveFile to the track. Stream commands wait until SoundMan claims the clip by clearing
 * available, while SUSPEND and RESUME act at once. A stream ends by STOP, a new PLAY, UNLOAD or
 * playing out; endStream reports the id to SoundMan and, on autokill or a pending unload, lets the
 * WaveFile go and makes the clip available again. setDataSrc must come before PLAY, since PLAY
 * with no data does nothing.
 */
package com.dradavex.hydra.sound;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;

/**
 * One voice of SoundMan: an AudioTrack in stream mode fed by its own thread, which takes the
 * clip's commands in order and writes the current sound's PCM data to the track.
 */
public final class AudioClip implements Runnable
{
	public static enum CommandType
	{
		UNLOAD, PLAY, STOP, PAUSE, PITCH, VOLUME, LOOP, PAN, SUSPEND, RESUME
	}
	
	public static final class Command
	{
		final CommandType type;
		final int id;
		/**
		 * flag is the loop flag for PLAY and LOOP, the pause state for PAUSE and stop-at-once for
		 * UNLOAD; value is the volume, pitch factor or left level, and value2 is only the right
		 * level.
		 */
		final boolean flag;
		final float value;
		final float value2;
		
		private Command(CommandType type, int id, boolean flag, float value, float value2)
		{
			this.type = type;
			this.id = id;
			this.flag = flag;
			this.value = value;
			this.value2 = value2;
		}
		
		/** STOP, SUSPEND, RESUME. */
		public Command(CommandType type, int id)
		{
			this(type, id, false, 0.0f, 0.0f);
		}
		
		/** UNLOAD (stop at once), PAUSE (pause or resume), LOOP. */
		public Command(CommandType type, int id, boolean flag)
		{
			this(type, id, flag, 0.0f, 0.0f);
		}
		
		/** PITCH, VOLUME. */
		public Command(CommandType type, int id, float value)
		{
			this(type, id, false, value, 0.0f);
		}
		
		/** PLAY with its volume and loop flag. */
		public Command(CommandType type, int id, float volume, boolean loop)
		{
			this(type, id, loop, volume, 0.0f);
		}
		
		/** PAN with the left and right levels. */
		public Command(CommandType type, int id, float left, float right)
		{
			this(type, id, false, left, right);
		}
	}
	
	/**
	 * The track's buffer is at least four times this many bytes, and run's buffer holds this many
	 * 16-bit frames.
	 */
	private static final int CHUNK_FRAMES = 1024;
	
	/** True while no sound is held; SoundMan claims the clip by clearing it. */
	public volatile boolean available = true;
	/** True to let the sound go once its stream ends. */
	public volatile boolean mAutokill = false;
	
	private final SoundMan mSoundMan;
	private final AudioTrack mTrack;
	private final int mChannels;
	private final String mAppTag;
	private final LinkedList<Command> mCommands = new LinkedList<Command>();
	private boolean mQuit = false;
	
	/** The stream last given to this clip, as other threads see it. */
	private volatile int mStreamID = SoundMan.INVALID_ID;
	
	// Owned by the clip's thread once it runs
	private WaveFile mData;
	private int mCurrent = SoundMan.INVALID_ID;
	private int mPosition;
	private boolean mPlaying;
	private boolean mPaused;
	private boolean mSuspended;
	private boolean mLoop;
	private boolean mUnloadPending;
	private float mVolume = 1.0f;
	private float mPanLeft = 1.0f;
	private float mPanRight = 1.0f;
	
	/**
	 * @throws IllegalStateException if the AudioTrack cannot be initialised.
	 */
	public AudioClip(SoundMan soundMan, int sampleRate, int channelConfig, int encoding, String appTag)
	{
		mSoundMan = soundMan;
		mAppTag = appTag;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		if (bufferSize <= 0)
			throw new IllegalStateException("No AudioTrack buffer size for " + sampleRate + " Hz");
		// The buffer is the platform minimum or 4096 bytes, whichever is larger: a minimum of 2048
		// gives 4096.
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
				Math.max(bufferSize, CHUNK_FRAMES * 4), AudioTrack.MODE_STREAM);
		if (mTrack.getState() != AudioTrack.STATE_INITIALIZED)
		{
			mTrack.release();
			throw new IllegalStateException("AudioTrack not initialised");
		}
		mChannels = mTrack.getChannelCount();
	}
	
	/** Holds the wave file until the clip lets the sound go. */
	public synchronized void setDataSrc(WaveFile wf)
	{
		if (mData != null)
			mData.release();
		mData = wf;
		wf.addRef();
	}
	
	/** Queues a command for the clip's thread. Safe from any thread. */
	public synchronized void addCommand(Command c)
	{
		// The stream id is taken at queueing time, so streamID already answers true for a PLAY the
		// thread has not run yet.
		if (c.type == CommandType.PLAY)
			mStreamID = c.id;
		mCommands.add(c);
		notifyAll();
	}
	
	/** @return True while the given stream is this clip's. */
	public boolean streamID(int id)
	{
		return id != SoundMan.INVALID_ID && mStreamID == id;
	}
	
	/** Ends the clip's thread, which then releases the track. */
	public synchronized void quit()
	{
		mQuit = true;
		notifyAll();
	}
	
	@Override
	public synchronized String toString()
	{
		return "AudioClip[available=" + available + ", stream=" + mStreamID
				+ ", sound=" + (mData != null ? mData.mDesc.name : "none")
				+ ", playing=" + mPlaying + ", paused=" + (mPaused || mSuspended) + "]";
	}
	
	@Override
	public void run()
	{
		byte[] buffer = new byte[CHUNK_FRAMES * mChannels * 2];
		while (true)
		{
			Command c;
			synchronized (this)
			{
				// Waits while there is no quit, no runnable head command and nothing streaming; a
				// playing, unpaused sound keeps the loop writing without waiting.
				while (!mQuit && nextCommand() == null && !writing())
				{
					// Clearing available notifies nobody, so with commands queued the wait polls
					// every 10 ms; with none it sleeps until addCommand or quit notifies.
					try
					{
						// An unclaimed clip's stream commands wait until SoundMan claims it.
						wait(mCommands.isEmpty() ? 0 : 10);
					}
					catch (InterruptedException e)
					{
						mQuit = true;
					}
				}
				if (mQuit)
					break;
				// The command leaves the queue under the lock but runs outside it, so addCommand
				// callers don't wait on AudioTrack calls.
				c = nextCommand();
				if (c != null)
					mCommands.remove(c);
			}
			if (c != null)
				execute(c);
			else
				writeChunk(buffer);
		}
		// The track is released here, on the clip's own thread, once the loop no longer writes to
		// it.
		mTrack.release();
	}
	
	/** The first queued command that can run now: SUSPEND and RESUME always, others once claimed. */
	private Command nextCommand()
	{
		// Only the head is examined, so order is kept: a SUSPEND queued behind an unclaimed clip's
		// PLAY waits with it.
		Command c = mCommands.peek();
		if (c == null || (available && c.type != CommandType.SUSPEND && c.type != CommandType.RESUME))
			return null;
		return c;
	}
	
	private boolean writing()
	{
		return mPlaying && !mPaused && !mSuspended;
	}
	
	private void execute(Command c)
	{
		switch (c.type)
		{
		case PLAY:
			// A sound still playing is cut off and reported; if that end lets the data go, mData
			// is null and this PLAY does nothing.
			if (mPlaying)
				endStream(true);
			if (mData == null)
				break;
			WaveDesc desc = mData.mDesc;
			mCurrent = c.id;
			mPosition = desc.dataOffset;
			mVolume = c.value;
			mLoop = c.flag;
			mPanLeft = mPanRight = 1.0f;
			mPaused = false;
			mPlaying = true;
			// The track plays at the file's own rate, so an 11025 Hz file on a 22050 Hz track
			// keeps its speed.
			mTrack.setPlaybackRate(desc.sampleRate);
			applyVolume();
			if (!mSuspended)
				mTrack.play();
			break;
		case STOP:
			// STOP and the commands below act only on the stream they name, so commands meant for
			// an earlier stream are ignored.
			if (mPlaying && c.id == mCurrent)
				endStream(true);
			break;
		case PAUSE:
			if (mPlaying && c.id == mCurrent && mPaused != c.flag)
			{
				mPaused = c.flag;
				if (mPaused)
					mTrack.pause();
				else if (!mSuspended)
					mTrack.play();
			}
			break;
		case PITCH:
			if (c.id == mCurrent && mData != null)
				mTrack.setPlaybackRate((int)(mData.mDesc.sampleRate * c.value));
			break;
		case VOLUME:
			if (c.id == mCurrent)
			{
				mVolume = c.value;
				applyVolume();
			}
			break;
		case PAN:
			if (c.id == mCurrent)
			{
				mPanLeft = c.value;
				mPanRight = c.value2;
				applyVolume();
			}
			break;
		case LOOP:
			if (c.id == mCurrent)
				mLoop = c.flag;
			break;
		case SUSPEND:
			// SUSPEND and RESUME ignore stream ids and run even on an unclaimed clip; the track is
			// paused only if it was streaming.
			if (!mSuspended && writing())
				mTrack.pause();
			mSuspended = true;
			break;
		case RESUME:
			mSuspended = false;
			if (writing())
				mTrack.play();
			break;
		case UNLOAD:
			// A playing sound is let go when its stream ends: at once when asked, else when it
			// has played out.
			if (mPlaying)
			{
				mUnloadPending = true;
				if (c.flag)
					endStream(true);
			}
			else
				releaseData();
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void applyVolume()
	{
		// Each side is volume times pan: volume 0.5 with pan 1 and 0.2 gives 0.5 left and 0.1
		// right.
		mTrack.setStereoVolume(mVolume * mPanLeft, mVolume * mPanRight);
	}
	
	/** Writes the next frames of the sound to the track, as 16-bit samples in its channel layout. */
	private void writeChunk(byte[] buffer)
	{
		WaveDesc desc = mData.mDesc;
		byte[] bytes = mData.mData;
		int frameSize = desc.frameSize();
		// end is the start of the last whole frame: 10 data bytes in 4-byte frames give offset+6,
		// so two frames play and 2 bytes are dropped.
		int end = desc.dataOffset + desc.dataLength - frameSize;
		int count = 0;
		while (count < buffer.length && mPosition <= end)
		{
			for (int ch = 0; ch < mChannels; ++ch)
			{
				// Missing source channels repeat the last one, so a mono file fills both sides of
				// a stereo track, while a stereo file on a mono track gives its first channel
				// only.
				int src = mPosition + Math.min(ch, desc.channels - 1) * desc.bitsPerSample / 8;
				if (desc.bitsPerSample == 8)
				{
					// Unsigned 8-bit samples become signed 16-bit little-endian with the value in
					// the high byte: 200 becomes 72 << 8.
					buffer[count++] = 0;
					buffer[count++] = (byte)((bytes[src] & 0xff) - 128);
				}
				else
				{
					buffer[count++] = bytes[src];
					buffer[count++] = bytes[src + 1];
				}
			}
			mPosition += frameSize;
		}
		if (count > 0)
			mTrack.write(buffer, 0, count);
		if (mPosition > end)
		{
			// Rewinding only after a chunk that wrote something keeps data shorter than one frame
			// from looping with nothing to play.
			if (mLoop && count > 0)
				mPosition = desc.dataOffset;
			else
				endStream(false);
		}
	}
	
	/**
	 * Ends the current stream, at once or after the track has played what it holds, and tells
	 * SoundMan. A clip that lets its sound go then becomes available.
	 */
	private void endStream(boolean now)
	{
		if (now)
		{
			// Cutting off pauses and flushes to drop buffered audio; playing out uses stop, which
			// lets the track finish what it holds.
			mTrack.pause();
			mTrack.flush();
		}
		else
			mTrack.stop();
		int id = mCurrent;
		mPlaying = false;
		mPaused = false;
		mCurrent = SoundMan.INVALID_ID;
		synchronized (this)
		{
			// Cleared only if no newer PLAY has been queued meanwhile, so streamID stays true for
			// the next stream.
			if (mStreamID == id)
				mStreamID = SoundMan.INVALID_ID;
		}
		mSoundMan.onSoundCompletion(id);
		if (mAutokill || mUnloadPending)
			releaseData();
	}
	
	private synchronized void releaseData()
	{
		Log.d(mAppTag, "Releasing sound " + (mData != null ? mData.mDesc.name : "none"));
		if (mData != null)
			mData.release();
		mData = null;
		mAutokill = false;
		mUnloadPending = false;
		available = true;
	}
}
