/*
 * Binds the game to the native engine: the static block loads the hydragame library when the class
 * is first used, getInstance casts the base's instance, and pause and resume also drive the sound
 * manager.
 */
package com.sixwaves.raftpirates;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraGame;

/**
 * The game's HydraGame. Loading this class loads the native engine.
 */
public class MyLib extends HydraGame
{
    static
    {
        System.loadLibrary("hydragame");
    }
    
    public MyLib(HydraConfig config)
    {
        super(config);
    }
    
    public static MyLib getInstance()
    {
        return (MyLib)mInstance;
    }
    
    @Override
    public void pauseGame()
    {
        // Only the sound is paused; HydraGame's own pauseGame is not called.
        mSoundMan.pause();
    }
    
    @Override
    public void resumeGame()
    {
        super.resumeGame();
        mSoundMan.resume();
    }
}
