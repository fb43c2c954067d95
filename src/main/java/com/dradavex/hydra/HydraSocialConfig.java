/*
 * Plain holder of the context, GL surface and log tag that the HydraSocial constructor reads.
 */
package com.dradavex.hydra;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Settings read by the HydraSocial constructor.
 */
public class HydraSocialConfig
{
    public Context context;
    public GLSurfaceView surface;
    public String APP_TAG;
}
