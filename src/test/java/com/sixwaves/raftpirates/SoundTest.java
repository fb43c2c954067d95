/*
 * Exercises MyLib's music and sound effects. Music goes through Robolectric's ShadowMediaPlayer
 * with every source set to last 100 ms, so looper time can be advanced to its end, while sound
 * effects finish in real time, so those tests sleep and poll with awaitEngine. The tests check
 * returned ids and stream numbers, that end messages reach the engine only once loops end or
 * pauses lift, that pausing the app holds sounds, and that an external zip serves only its stored
 * entries.
 */
package com.sixwaves.raftpirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SoundTest extends GameTestBase
{
    @Test
    public void musicLoopsPausesAndReportsItsEnd()
    {
        // Every data source gets a 100 ms duration and no preparation delay, so each pass through
        // the music ends after 100 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        game.playMusic("tone.wav", 1);
        assertTrue(game.isMusicPlaying());
        game.pauseMusic();
        assertFalse(game.isMusicPlaying());
        game.resumeMusic();
        game.setMusicVolume(0.5f);
        assertTrue(game.isMusicPlaying());
        
        // The one loop restarts the music; the second end reaches the engine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(game.isMusicPlaying());
        assertFalse(engineLog().contains("HydraGame.sendMsgMusicFinished()"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitEngine("HydraGame.sendMsgMusicFinished()");
        game.stopMusic();
        assertFalse(game.isMusicPlaying());
    }
    
    @Test
    public void loadedSoundPlaysAsStreamsUntilUnloaded()
    {
        // The first load in a test gets id 1; the last test shows the ids then count up to 8.
        int id = game.loadSound("tone.wav");
        assertEquals(1, id);
        int stream = game.playSound(id, 1.0f, true, 1.5f);
        // The first stream in a test gets 101, and the later finish messages name it.
        assertEquals(101, stream);
        game.setSoundVolume(stream, 0.5f);
        game.setSoundPan(stream, -0.2f);
        game.setSoundPitch(stream, 0.8f);
        game.pauseSound(stream, true);
        game.pauseSound(stream, false);
        // A looping stream plays on until the loop is turned off.
        sleep(100);
        assertFalse(engineLog().contains("HydraGame.sendMsgSoundFinished(101)"));
        game.setSoundLoop(stream, false);
        // Once the loop is off, the current pass ends and stream 101 is reported.
        awaitEngine("HydraGame.sendMsgSoundFinished(101)");
        
        int stopped = game.playSound(id, 1.0f, true, 1.0f);
        game.stopSound(stopped);
        // Stopping a stream also reports a finish, with the stream's own number.
        awaitEngine("HydraGame.sendMsgSoundFinished(" + stopped + ")");
        
        // Unloading frees the clip: the next load takes it again.
        game.unloadSound(id, true);
        // The sleep gives the unload time to take effect before the play attempt.
        sleep(100);
        // Playing an unloaded id returns 0, the same refusal as for an unknown id, and the next
        // load gets id 1 again.
        assertEquals(0, game.playSound(id, 1.0f, false, 1.0f));
        assertEquals(id, game.loadSound("tone.wav"));
    }
    
    @Test
    public void soundByNameWaitsWhileAllSoundsArePaused()
    {
        game.pauseAllSounds();
        // This is the test's first stream, so it is 101; while all sounds are paused it must not
        // finish within 200 ms.
        game.playSound("tone.wav", 1.0f, 1.0f, 0.5f);
        sleep(200);
        assertFalse(engineLog().contains("HydraGame.sendMsgSoundFinished(101)"));
        game.resumeAllSounds();
        awaitEngine("HydraGame.sendMsgSoundFinished(101)");
    }
    
    @Test
    public void appPauseHoldsSoundsUntilResume()
    {
        // This stream's number is used to name the next one, stream + 1, which the play by name
        // below gets.
        int stream = game.playSound(game.loadSound("tone.wav"), 1.0f, false, 1.0f);
        controller.pause();
        // Played while the activity is paused, this sound is held until resume, as it is under
        // pauseAllSounds.
        game.playSound("tone.wav", 1.0f);
        sleep(200);
        assertFalse(engineLog().contains("HydraGame.sendMsgSoundFinished(" + (stream + 1) + ")"));
        controller.resume();
        awaitEngine("HydraGame.sendMsgSoundFinished(" + (stream + 1) + ")");
    }
    
    @Test
    public void soundsComeFromStoredEntriesOfAnExternalAssetFile() throws Exception
    {
        byte[] tone = readAsset("tone.wav");
        File zip = new File(activity.getCacheDir(), "audio.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            ZipEntry stored = new ZipEntry("assets/ext.wav");
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws; packed.wav below is deflated by default.
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(tone.length);
            CRC32 crc = new CRC32();
            crc.update(tone);
            stored.setCrc(crc.getValue());
            out.putNextEntry(stored);
            out.write(tone);
            out.putNextEntry(new ZipEntry("assets/packed.wav"));
            out.write(tone);
        }
        // A second MyLib whose config points at the zip; its sounds come from entries under
        // assets/ in that file.
        MyLib external = new MyLib(config(zip.getPath()));
        int id = external.loadSound("ext.wav");
        assertNotEquals(0, id);
        external.playSound(id, 1.0f, false, 1.0f);
        awaitEngine("HydraGame.sendMsgSoundFinished(101)");
        // packed.wav is in the zip but compressed, so it is refused with 0; tone.wav exists only
        // in the app's assets, and with the zip open it is refused too.
        assertEquals(0, external.loadSound("packed.wav"));
        assertEquals(0, external.loadSound("tone.wav"));
        // Each extra MyLib is quit by hand, since stopGame only destroys the activity.
        external.quitSound();
        
        // A file that cannot be opened falls back to the app's assets.
        MyLib missing = new MyLib(config(new File(activity.getCacheDir(), "none.zip").getPath()));
        // The zip path does not exist, so opening it fails and the app's own tone.wav loads
        // instead.
        assertNotEquals(0, missing.loadSound("tone.wav"));
        missing.quitSound();
    }
    
    @Test
    public void badFilesUnknownIdsAndFullPoolAreRefused()
    {
        assertEquals(0, game.loadSound("missing.wav"));
        // A missing file and a file that cannot be loaded both give 0, and neither uses up an id.
        assertEquals(0, game.loadSound("bad.wav"));
        assertEquals(0, game.playSound(5, 1.0f, false, 1.0f));
        // A stream number that was never handed out must not throw.
        game.stopSound(4242);
        // Loading the same file eight times gives eight new ids, 1 to 8, so loads are not shared;
        // once the pool is full the ninth load is refused with 0.
        for (int i = 1; i <= 8; ++i)
            assertEquals(i, game.loadSound("tone.wav"));
        assertEquals(0, game.loadSound("tone.wav"));
    }
    
    private byte[] readAsset(String name) throws Exception
    {
        try (InputStream in = activity.getAssets().open(name))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
