/*
 * Sets up the app's only Activity. It shows a GLSurfaceView as its content, builds the game with
 * eight voices, 32 cached sounds and mono 22050 Hz audio from the app's own assets, and adds a
 * social layer that shares the surface and log tag. Its life cycle callbacks then pass pauses,
 * resumes, login results and destruction on to the game and the social layer.
 */
package com.sixwaves.raftpirates;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraSocial;
import com.dradavex.hydra.HydraSocialConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher: builds the GL surface, the game and the social layer, and forwards the
 * Activity's life cycle to them.
 */
public class GameActivity extends Activity
{
    private GLSurfaceView mSurface;
    private MyLib mGame;
    private HydraSocial mSocial;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The engine draws; the renderer only gives the surface the GL thread that runs queued
        // events.
        mSurface = new GLSurfaceView(this);
        mSurface.setRenderer(new GLSurfaceView.Renderer()
        {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
            public void onSurfaceChanged(GL10 gl, int width, int height) {}
            public void onDrawFrame(GL10 gl) {}
        });
        setContentView(mSurface);
        
        HydraConfig config = new HydraConfig();
        config.context = this;
        config.activity = this;
        config.surface = mSurface;
        config.APP_TAG = getString(R.string.logtag);
        config.audioMaxSounds = 8;
        config.audioCachedSounds = 32;
        config.audioSampleRate = 22050;
        config.audioStereo = false;
        config.audioAssetLocation = null;
        mGame = new MyLib(config);
        // The game is built and initialised before the social layer, which is given the Activity
        // separately.
        mGame.init();
        
        HydraSocialConfig socialConfig = new HydraSocialConfig();
        socialConfig.context = this;
        socialConfig.surface = mSurface;
        socialConfig.APP_TAG = config.APP_TAG;
        mSocial = new HydraSocial(socialConfig);
        mSocial.setActivity(this);
        mSocial.init();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // The game is paused before the surface stops its GL thread; on resume the game resumes
        // before the surface restarts it.
        mGame.onPause();
        mGame.pauseGame();
        mSurface.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        mGame.onResume();
        mGame.resumeGame();
        mSurface.onResume();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started for a result, such as the social login screen, go to
        // HydraSocial.
        mSocial.authorizeCallback(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy()
    {
        // The social layer is killed and the sound stopped before the Activity itself is
        // destroyed.
        mSocial.kill();
        mGame.quitSound();
        super.onDestroy();
    }
}
