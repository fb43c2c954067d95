/*
 * Robolectric tests of HydraGame's calls into Android: popups whose answers reach the engine, a
 * blocking popup that holds its calling thread, the keyboard, web page and e-mail intents, MD5,
 * and secure storage. The game, activity and controller come from GameTestBase, and the engine's
 * side is checked through awaitEngine with the expected call text.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sixwaves.raftpirates.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;

public class GameCallsTest extends GameTestBase
{
    /**
     * button 0 stands for cancelling the dialog, which the engine must see as false, like the
     * negative button.
     */
    private void answer(int button, String expected)
    {
        // The log is cleared first so awaitEngine cannot match the result of an earlier answer.
        ShadowLog.clear();
        game.showPopup("Quit?", true);
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
        if (button == 0)
            dialog.cancel();
        else
            dialog.getButton(button).performClick();
        awaitEngine("HydraGame.sendMsgPopupTextResult(" + expected + ")");
    }
    
    @Test
    public void popupAnswersReachTheEngine()
    {
        answer(DialogInterface.BUTTON_POSITIVE, "true");
        answer(DialogInterface.BUTTON_NEGATIVE, "false");
        answer(0, "false");
    }
    
    /** Starts a blocking popup on another thread and waits for its dialog. */
    private Thread blockingPopup()
    {
        Thread caller = new Thread(() -> game.showPopupBlocking("Wait", false, true));
        // The last dialog is reset so the loop waits for this popup's dialog, not an earlier one.
        ShadowAlertDialog.reset();
        caller.start();
        // The popup is shown through the main looper, which the test idles while the caller thread
        // blocks.
        while (ShadowAlertDialog.getLatestAlertDialog() == null)
        {
            ShadowLooper.idleMainLooper();
            sleep(5);
        }
        return caller;
    }
    
    @Test
    public void blockingPopupHoldsItsCallerUntilAnsweredOrClosed() throws Exception
    {
        Thread caller = blockingPopup();
        // A caller still alive after 200 ms shows it is blocked on the dialog.
        caller.join(200);
        assertTrue(caller.isAlive());
        ((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        caller.join(2000);
        assertFalse(caller.isAlive());
        awaitEngine("HydraGame.sendMsgPopupTextResult(true)");
        
        caller = blockingPopup();
        // Closing popups from the test's own thread frees the caller and hides the dialog without
        // idling the looper.
        game.onClosePopUps();
        caller.join(2000);
        assertFalse(caller.isAlive());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        
        // Closed from the engine's thread: the dismiss is queued on the UI thread
        caller = blockingPopup();
        Thread closer = new Thread(game::onClosePopUps);
        closer.start();
        closer.join();
        caller.join(2000);
        assertFalse(caller.isAlive());
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        
        caller = blockingPopup();
        // Pausing the Activity also releases a waiting caller.
        controller.pause();
        caller.join(2000);
        assertFalse(caller.isAlive());
    }
    
    @Test
    public void keyboardWebPageAndMail()
    {
        // showKeyboard reports true for both showing and hiding.
        assertTrue(game.showKeyboard(true));
        assertTrue(game.showKeyboard(false));
        
        game.launchWebPage("https://example.org/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());
        
        game.sendEmail("help@example.org", "Hi", "Body");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
    
    @Test
    public void md5AndSecureStorage()
    {
        assertEquals("5d41402abc4b2a76b9719d911017c592", HydraGame.md5("hello"));
        
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("level", "4");
        table.put("name", "ann");
        game.writeSecureStorage("save", table);
        Hashtable<String, String> read = new Hashtable<String, String>();
        // The stale entry must be gone after reading, so reading replaces the table's contents
        // rather than adding to them.
        read.put("stale", "x");
        game.readSecureStorage("save", read);
        assertEquals(table, read);
        
        // Writing after a removal must drop the key from storage, not merge it with the old save.
        table.remove("name");
        game.writeSecureStorage("save", table);
        game.readSecureStorage("save", read);
        assertEquals(table, read);
    }
}
