/*
 * A parsed WAVE file shared between clips, with a reference count that AudioClip raises in
 * setDataSrc and lowers when it lets the file go, and an id stamped from a global counter.
 */
package com.dradavex.hydra.sound;

/**
 * A WAVE file's bytes and description, shared by the audio clips that play it.
 */
public final class WaveFile
{
	/** Use stamp counter: each new or reused WaveFile takes the next value. */
	public static int mNextID = 1;
	
	public final WaveDesc mDesc;
	public final byte[] mData;
	public int mID;
	private int mRef;
	
	public WaveFile(WaveDesc desc, byte[] data)
	{
		mDesc = desc;
		mData = data;
		mID = mNextID++;
	}
	
	/** @return How many audio clips hold this file. */
	public synchronized int getRef()
	{
		return mRef;
	}
	
	synchronized void addRef()
	{
		++mRef;
	}
	
	synchronized void release()
	{
		--mRef;
	}
}
