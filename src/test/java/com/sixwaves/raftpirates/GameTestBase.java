/*
 * Shared setup for the Robolectric tests: each test launches GameActivity through a full
 * lifecycle, keeps the MyLib and HydraSocial instances present after launch, and tears the
 * activity down afterwards. Engine callbacks are observed through ShadowLog: log collects messages
 * under a tag, and awaitLog polls them, running the main looper between polls so posted work gets
 * to log. config builds a HydraConfig tied to the running activity, for tests that construct a
 * second MyLib.
 */
package com.sixwaves.raftpirates;

import static org.junit.Assert.fail;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraSocial;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Starts the game as the launcher does, and reads what the engine stand-in logged. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;
    protected MyLib game;
    protected HydraSocial social;
    
    @Before
    public void startGame()
    {
        // setup() runs create, start, postCreate, resume and visible, so the game is fully started
        // before any test body runs.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // Read only after setup, because the launch is what the tests expect to have made these
        // instances.
        game = MyLib.getInstance();
        social = HydraSocial.getInstance();
    }
    
    @After
    public void stopGame()
    {
        // Runs pause, stop and destroy in order, so the activity's shutdown handlers run after
        // each test.
        controller.pause().stop().destroy();
    }
    
    /** The launcher's game settings, with a smaller sound pool and the given asset file. */
    protected HydraConfig config(String assetFile)
    {
        HydraConfig config = new HydraConfig();
        config.context = activity;
        config.activity = activity;
        // The surface is the first child of the content view, the GLSurfaceView that StartTest
        // checks for; the cast fails if the layout changes.
        config.surface = (GLSurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        config.APP_TAG = "HydraGame";
        config.audioMaxSounds = 2;
        config.audioCachedSounds = 2;
        config.audioSampleRate = 22050;
        // DeviceTest passes null here; SoundTest passes a zip path or the path of a file that does
        // not exist.
        config.audioAssetLocation = assetFile;
        return config;
    }
    
    /** The log lines under tag so far. */
    protected static List<String> log(String tag)
    {
        List<String> lines = new ArrayList<String>();
        // The list is rebuilt on each call, so every poll in awaitLog sees lines logged since the
        // last one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.msg);
        return lines;
    }
    
    /** The engine stand-in's log lines so far. */
    protected static List<String> engineLog()
    {
        return log("Engine");
    }
    
    /** Waits (running the main looper) until the engine stand-in logs a line starting with prefix. */
    protected static String awaitEngine(String prefix)
    {
        return awaitLog("Engine", prefix);
    }
    
    /** Waits (running the main looper) until a line starting with prefix is logged under tag. */
    protected static String awaitLog(String tag, String prefix)
    {
        // The loop has a five-second deadline. Each pass checks the log first, then runs pending
        // main looper tasks and sleeps 10 ms so background threads can log; a line already present
        // returns without running the looper.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            for (String line : log(tag))
                if (line.startsWith(prefix))
                    return line;
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
        // The failure message lists every line logged under the tag, to show what came instead.
        fail(tag + " never logged '" + prefix + "', only " + log(tag));
        // fail always throws, so this return only satisfies the compiler.
        return null;
    }
    
    protected static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Interrupts are rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
