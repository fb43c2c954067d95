/*
 * Checks that launching GameActivity leaves MyLib in place as the HydraGame instance, puts a
 * GLSurfaceView first in the content view, and makes both the game and the social layer log their
 * init calls to the engine.
 */
package com.sixwaves.raftpirates;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;

public class StartTest extends GameTestBase
{
    @Test
    public void launcherStartsGameAndSocialLayer()
    {
        assertNotNull(game);
        assertSame(game, com.dradavex.hydra.HydraGame.GetInstance());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(engineLog().contains("HydraGame.init()"));
        assertTrue(engineLog().contains("HydraSocial.init()"));
    }
}
