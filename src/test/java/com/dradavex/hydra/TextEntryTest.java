/*
 * Checks the text entry screen that MyLib opens through an Intent. Each test asks for keyboard or
 * password entry, then open() builds HydraTextEntryActivity from the Intent the game activity
 * started and finds its EditText. The test then types, presses Done or Back, and checks the
 * activity's result and the line the engine logs. open() must follow every show call, because
 * getNextStartedActivity removes the Intent it returns.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sixwaves.raftpirates.GameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TextEntryTest extends GameTestBase
{
    private HydraTextEntryActivity entry;
    private EditText field;
    
    /** Opens the screen from the Intent that the game started. */
    private void open()
    {
        // If the game started no activity since the last call, this is null and the next line
        // throws a NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HydraTextEntryActivity.class.getName(), intent.getComponent().getClassName());
        entry = Robolectric.buildActivity(HydraTextEntryActivity.class, intent).setup().get();
        // The field is found by position, as the first child of the first child of the content
        // view, so anything placed before it in the layout breaks every test here.
        field = (EditText)((ViewGroup)((ViewGroup)entry.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }
    
    @Test
    public void validTextWithDoneReachesTheEngine()
    {
        game.showKeyboardEntry("Name", "bob", false, 3, 10, true);
        open();
        assertEquals("bob", field.getText().toString());
        field.setText("alice");
        // This acts as the Done key; alice has 5 characters, inside the range 3 to 10, so the
        // entry finishes with RESULT_OK.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        assertEquals("alice", shadowOf(entry).getResultIntent().getStringExtra(HydraTextEntryActivity.USER_LABEL));
        // The false second argument marks a confirmed entry, in contrast to the true sent after
        // Back in backCancelsOnlyWhenAllowed.
        awaitEngine("HydraGame.sendMsgKeyboardEntryResult(alice, false)");
    }
    
    @Test
    public void filtersLimitLengthAndAscii()
    {
        game.showKeyboardEntry("Name", "", false, -1, 5, true);
        open();
        // The é is not ASCII, and the whole text is refused rather than just that character,
        // leaving the field empty.
        field.setText("h\u00e9llo");
        assertEquals("", field.getText().toString());
        // Eight letters against a maximum of 5 are cut to the first five, not refused.
        field.setText("abcdefgh");
        assertEquals("abcde", field.getText().toString());
    }
    
    @Test
    public void passwordWithOnlyAMinimumMasksAndAlertsOnShortText()
    {
        // The minimum is 3 and the maximum -1; the 20-character text later passes, so -1 leaves
        // the length unbounded.
        game.showPasswordEntry("Password", "", "Too short", false, 3, -1, false);
        open();
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Two characters is below the minimum, so Done keeps the screen open and shows the third
        // argument's message in an alert.
        field.setText("ab");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(entry.isFinishing());
        assertEquals("Too short", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        field.setText("a much longer secret");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(entry.isFinishing());
        awaitEngine("HydraGame.sendMsgKeyboardEntryResult(a much longer secret, false)");
    }
    
    @Test
    public void backCancelsOnlyWhenAllowed()
    {
        game.showKeyboardEntry("Name", "bob", false, -1, -1, false);
        open();
        entry.onBackPressed();
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With the third argument false, neither onBackPressed nor the Back key finishes the
        // screen.
        assertFalse(entry.isFinishing());
        
        game.showKeyboardEntry("Name", "bob", true, -1, -1, false);
        open();
        entry.onBackPressed();
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
        // A cancelled entry reports empty text and true, even though the field still held bob.
        awaitEngine("HydraGame.sendMsgKeyboardEntryResult(, true)");
        
        game.showKeyboardEntry("Name", "bob", true, -1, -1, false);
        open();
        // onKeyDown returns true for a consumed Back key and finishes the activity by itself,
        // without onBackPressed.
        assertTrue(entry.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(entry.isFinishing());
    }
}
