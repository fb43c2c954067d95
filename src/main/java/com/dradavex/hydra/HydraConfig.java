/*
 * Plain holder of the settings passed to the HydraGame constructor: the Android context, activity
 * and GL surface, a log tag, and the audio voice count, cache size, output format and asset
 * source.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Settings read by the HydraGame constructor.
 */
public class HydraConfig
{
    public Context context;
    public Activity activity;
    public GLSurfaceView surface;
    public String APP_TAG;
    
    public int audioMaxSounds;
    public int audioCachedSounds;
    public int audioSampleRate;
    public boolean audioStereo;
    /** A zip with stored entries under assets/, or null to read the app's own assets. */
    public String audioAssetLocation;
}
