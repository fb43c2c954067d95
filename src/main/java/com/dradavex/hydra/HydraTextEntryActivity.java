/*
 * Shows one single-line text field configured from intent extras, and on the editor's done or go
 * action, or an Enter key-up, checks the text's length and returns it. onCreate reads the extras
 * into fields before createView builds the field, because setupEditText uses them for filters,
 * masking and hint. A valid entry is set as the activity result under USER_LABEL and also queued
 * to HydraGame's thread. A cancel, possible only when allowCancel is set, queues an empty string
 * with the cancel flag. Invalid text keeps the activity open and shows invalidText in an alert if
 * it is non-empty.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HydraTextEntryActivity extends Activity
{
	
	public static final int RESULT_CODE = 27960;

	private static final String LOG_TAG = "HydraText";

	/**
	 * Intent extra keys read by getIntentData; USER_LABEL is the key under which the entered text
	 * is returned.
	 */
	public static final String DEFAULT_TEXT_LABEL = "defaultText";
	public static final String TITLE_LABEL = "titleText";
	public static final String INVALID_TEXT_LABEL = "invalidText";
	public static final String MIN_LEN_LABEL = "minLimit";
	public static final String MAX_LEN_LABEL = "maxLimit";
	public static final String LIMIT_CHARS_LABEL = "limitChars";
	public static final String ALLOW_CANCEL_LABEL = "allowCancel";
	public static final String IS_PASSWORD_LABEL = "isPassword";
	
	public static final String USER_LABEL = "userText";

	
	private String defaultText = "default text";
	private String titleText = "";
	private String invalidText = "";
	/**
	 * -1 means no bound; 0 is a real bound and is still applied.
	 */
	private int minLength = -1;
	private int maxLength = -1;
	private boolean limitChars = false;
	private boolean allowCancel = false;
	private boolean isPassword = false;
	
	/**
	 * True when either bound is set; validText skips the length checks otherwise.
	 */
	private boolean hasLimit = false;

	
	private EditText editText;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(LOG_TAG, "Activity ("+this+") Created ...");
		super.onCreate(savedInstanceState);

		// Must run before createView, which builds the field from these fields; with no extras the
		// defaults stay.
		getIntentData(getIntent().getExtras());
		
		setContentView(createView());
		
	}

	/**
	 * Copies each extra that is present over its default. It returns false and changes nothing
	 * when the bundle is null.
	 */
	protected boolean getIntentData(Bundle bundle)
	{
		if(bundle != null)
		{
			String tempText = bundle.getString(HydraTextEntryActivity.DEFAULT_TEXT_LABEL);
			if(tempText != null) {
				defaultText = tempText;
			}

			tempText = bundle.getString(HydraTextEntryActivity.TITLE_LABEL);
			if(tempText != null) {
				titleText = tempText;
			}

			tempText = bundle.getString(HydraTextEntryActivity.INVALID_TEXT_LABEL);
			if(tempText != null) {
				invalidText = tempText;
			}

			minLength = bundle.getInt(HydraTextEntryActivity.MIN_LEN_LABEL, minLength);
			maxLength = bundle.getInt(HydraTextEntryActivity.MAX_LEN_LABEL, maxLength);

			limitChars = bundle.getBoolean(HydraTextEntryActivity.LIMIT_CHARS_LABEL, limitChars);
			allowCancel = bundle.getBoolean(HydraTextEntryActivity.ALLOW_CANCEL_LABEL, allowCancel);
			isPassword = bundle.getBoolean(HydraTextEntryActivity.IS_PASSWORD_LABEL, isPassword);
			// For example, min 3 with max -1 gives true, and both -1 gives false.
			hasLimit = !((maxLength == -1) && (minLength == -1));
			
			// For password entries the default text is masked in the log.
			Log.d(LOG_TAG, "BundleData:\n"+
					"\t"+DEFAULT_TEXT_LABEL+": "+(isPassword ? "*HIDDEN*" : defaultText)+"\n"+
					"\t"+TITLE_LABEL+": "+titleText+"\n"+
					"\t"+MIN_LEN_LABEL+": "+minLength+"\n"+
					"\t"+MAX_LEN_LABEL+": "+maxLength+"\n"+
					"\t"+LIMIT_CHARS_LABEL+": "+limitChars+"\n"+
					"\t"+ALLOW_CANCEL_LABEL+": "+allowCancel+"\n"+
					"\t"+IS_PASSWORD_LABEL+": "+isPassword);

			
			return true;
		}
		return false;
		
	}
	
	protected View createView()
	{
		RelativeLayout mainLayout = new RelativeLayout(this);

		editText = new EditText(this);
		setupEditText();
		mainLayout.addView(editText);

		
		return mainLayout;
	}
	
	protected void setupEditText()
	{

		editText.setMinLines(1);
		editText.setMaxLines(1);
		editText.setMinEms(4);

		ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
		if(maxLength >= 0)
		{
			// Input past maxLength is cut off as it is entered, so only the minimum can fail in
			// validText.
			filters.add(new InputFilter.LengthFilter(maxLength));
		}
		if(limitChars)
		{
			// Rejects a whole inserted chunk if any character lies outside printable ASCII
			// 32..126: pasting "ab\n" inserts nothing. Returning null keeps the input as typed.
			filters.add(new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						if (source.charAt(i) < 32 || source.charAt(i) >= 127) {
							return "";
						}
					}
					return null;
				}
			});
		}

		editText.setFilters(filters.toArray(new InputFilter[filters.size()]));

		if(isPassword) {
			editText.setTransformationMethod(new PasswordTransformationMethod());
		}
		
		int inputType = InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; // no input class set; suggestions disabled
		editText.setRawInputType(inputType);

		// Selecting the prefilled text lets the first keystroke replace it.
		editText.setText(defaultText);
		editText.selectAll();
		editText.setHint(titleText);
		editText.setImeOptions(HydraGame.isKindleFire()?EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts DONE, GO or an Enter key-up. The listener returns true for every action,
				// so all are consumed.
				if(   (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) 
				   || ((event != null && (event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
				
					CharSequence userText = editText.getText();
					if(validText(userText))
					{
						Log.d(LOG_TAG, "Valid user Text '" + (isPassword ? "*HIDDEN*" : userText) + "'");
						finishActivity(userText.toString());
					}
					else
					{
						Log.d(LOG_TAG, "Error: Invalid user Text '" + (isPassword ? "*HIDDEN*" : userText) + "'");
						if(invalidText != null && invalidText.length() > 0)
						{
							// The alert has only OK and cannot be cancelled otherwise; the field
							// keeps the rejected text.
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(HydraTextEntryActivity.this);
									builder.setMessage(invalidText);
									builder.setCancelable(false);
									builder.setPositiveButton("OK", null);
									builder.create().show();
								}
							});
						}
						
					}
                }
                return true;
            }
        });
	}
	
	/**
	 * When a limit is set, the length must lie within minLength..maxLength inclusive, e.g. 3..10
	 * rejects "ab". A bound of -1 is not checked.
	 */
	protected boolean validText(CharSequence userText)
	{
		if(hasLimit)
		{
			if(((minLength != -1) && (userText.length() < minLength)) || ((maxLength != -1) && (userText.length() > maxLength)))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sets the caller's result and queues the same text to the game thread with the cancel flag
	 * false, then closes.
	 */
	protected void finishActivity(final String result)
	{
		Intent intent = new Intent();
		intent.putExtra(HydraTextEntryActivity.USER_LABEL, result);
		setResult(RESULT_OK, intent);
		HydraGame.GetInstance().queueEvent(new Runnable() { public void run() { HydraGame.GetInstance().sendMsgKeyboardEntryResult(result, false); }});

		finish();
		
	}
	
	/**
	 * The counterpart of finishActivity: RESULT_CANCELED, an empty string with the cancel flag
	 * true, then close.
	 */
	protected void cancelActivity()
	{
		setResult(RESULT_CANCELED);
		HydraGame.GetInstance().queueEvent(new Runnable() { public void run() { HydraGame.GetInstance().sendMsgKeyboardEntryResult("", true); }});
		finish();
		

	}

	/**
	 * Back does nothing unless cancelling is allowed; then it cancels the entry.
	 */
	@Override 
    public void onBackPressed() {
		if(allowCancel)
		{
			cancelActivity();
        }
		else
		{
			Log.d(LOG_TAG, "User pressed back but not allowed to cancel");
		}
    }
	
    /**
     * With cancelling allowed, the back key-down cancels the entry and is consumed here.
     * Otherwise it goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True once the back key has been turned into a cancel, so the event stops here.
		boolean drop = false;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
    		if(allowCancel) {
    			cancelActivity();
    			drop = true;
            } else {
	    		Log.d(LOG_TAG, "User pressed back but not allowed to cancel");
    		}
        }
        
    	if(drop) return true;
    	return super.onKeyDown(keyCode, event);
    }

}
