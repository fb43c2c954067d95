/*
 * Connects a native game engine to Android services: storage paths, locale, device identifiers,
 * connectivity, intents for web pages, email and text entry, alert popups, preference storage and
 * audio through SoundMan. The constructor copies the context, activity and surface from
 * HydraConfig, builds the SoundMan and registers itself for its finish callbacks, syncs
 * BBBOpenUDID_manager and then publishes itself as the static instance. Results for the native
 * side, such as popup answers and music or sound completion, are wrapped in Runnables and queued
 * onto the GL surface thread by queueEvent; with no surface they are dropped with a warning. A
 * blocking popup polls the volatile flag cancel_alert_isdone, which dialog buttons, onPause,
 * onResume, resumeGame and onClosePopUps set to release the waiting thread.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dradavex.hydra.sound.SoundMan;
import com.dradavex.util.DeviceUuidFactory;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.BBBOpenUDID.BBBOpenUDID_manager;

// This class is a generic catch all for overall game stuff like 
// system dependencies and audio

public class HydraGame implements SoundMan.EventListener
{
    /**
     * Set by the constructor to the most recently built game, so it stays null until one HydraGame
     * exists and is replaced if another is built.
     */
    protected static HydraGame mInstance;
    
    protected final Context mContext;
    protected final Activity mActivity;
    protected final GLSurfaceView mSurface;
    protected final String APP_TAG;
    protected final SoundMan mSoundMan;

    /**
     * Every field here is final, so the config values are fixed for the object's lifetime;
     * mSurface may be null, which makes queueEvent drop work instead of running it.
     */
    public HydraGame(HydraConfig config)
    {
        mContext = config.context;
        mActivity = config.activity;
        mSurface = config.surface;
        APP_TAG = config.APP_TAG;
        
        // Setup sound manager and listen for finish events
        mSoundMan = new SoundMan(config.context, 
                config.audioMaxSounds, config.audioCachedSounds, 
                config.audioSampleRate, config.audioStereo);
        // Registering this object routes SoundMan's musicFinished and soundFinished callbacks to
        // the forwarding methods at the end of this class.
        mSoundMan.setEventListener(this);
        mSoundMan.setExternalAssetFile(config.audioAssetLocation);
        
        BBBOpenUDID_manager.sync(getContext());
        
        // Set static instance of the game for access
        mInstance = this;
    }
    
    public static HydraGame GetInstance() { return mInstance; }
    
    public Context getContext() { return mContext; }
    public Activity getActivity()
    {
        // With no activity configured, the context itself is cast, which throws ClassCastException
        // if that context is not an Activity.
        return mActivity != null ? mActivity : (Activity)mContext;
    }
    
    /**
     * GLSurfaceView.queueEvent runs the Runnable on the surface's rendering thread, which is where
     * every native sendMsg call in this class is made.
     */
    public void queueEvent(Runnable r) 
    {
        if( mSurface != null )
        {
            mSurface.queueEvent(r);
        }
        else
        {
            Log.w(APP_TAG, "No surface set, Runnable will be dropped");
        }
    }
    
    // Called to close all pop up menus on game pause/destruction
    public void onClosePopUps(){
        // The dismiss runs later on the UI thread, while the flag below is set at once on the
        // calling thread, so a blocked showPopupBlocking caller is released before the dialog
        // actually closes.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
                if (current_alert!=null){
                    current_alert.dismiss();
                    current_alert=null;
                }
            }
        });
        // Only the dialog tracked in current_alert is dismissed; dialogs from the non-blocking
        // path are never stored there and stay open.
        cancel_alert_isdone=true;
    }
    
    public void onPause()
    {
        Log.d(APP_TAG, "HydraGame::onPause()");
        // Setting the flag here ends any blocking popup wait without a popupResponse call, so the
        // native side gets no answer for a popup interrupted by a pause.
        cancel_alert_isdone=true;
        onClosePopUps();
    }
    
    public void onResume()
    {
        Log.d(APP_TAG, "HydraGame::onResume()");
        // Releases a blocking popup wait on resume as well, again without sending any answer to
        // the native side.
        cancel_alert_isdone=true;
    }
    
    // Override in your game if you wish to act on pause events
    public void pauseGame()
    {
        
    }
    
    // Override in your game if you wish to act on resume events
    public void resumeGame()
    {
        // Subclasses that override this hook drop the flag release unless they call the base
        // method.
        cancel_alert_isdone=true;
    }
    
    public String GetFilePath()
    {
        return getContext().getFilesDir().getAbsolutePath();
    }
    
    public String GetCachePath()
    {
        return getContext().getCacheDir().getAbsolutePath();
    }
    
    public String getApkPath()
    {
        return getContext().getApplicationInfo().sourceDir;
    }
    
    public int getScreenOrientation()
    {
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Display.getOrientation reports the default display's rotation value, not a portrait or
        // landscape flag.
        return display.getOrientation();
    }
    
    public float getScreenDPI() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Takes the larger of the two axis densities; for example xdpi 320.1 and ydpi 318.7 gives
        // 320.1, and equal values return ydpi.
        float dpi=0;
        if (dm.xdpi>dm.ydpi){
            dpi = dm.xdpi;
        }
        else {
            dpi = dm.ydpi;
        }
        return dpi;
    }
    
    public String GetCurrentLocaleLang()
    {
        // Reads the three-letter ISO language code from the resources configuration, unlike
        // GetCurrentLocaleLanguage, which returns the two-letter code of the JVM default locale.
        return getContext().getResources().getConfiguration().locale.getISO3Language();
    }

    public static String GetCurrentLocaleCountry()
    {
        return Locale.getDefault().getCountry();
    }
    
    public static String GetCurrentLocaleLanguage()
    {
        return Locale.getDefault().getLanguage();
    }
    
    public int getYear()
    {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public String getAndroidID()
    {
        String id = DeviceUuidFactory.getAndroidId(getContext());
        // A null identifier from DeviceUuidFactory becomes an empty string, so callers never
        // receive null.
        if( id==null )
            id = "";
        return id;
    }
    
    public String getDeviceID()
    {
        String id = DeviceUuidFactory.getDeviceId(getContext());
        if( id==null )
            id = "";
        return id;
    }
    
    public String getUUID()
    {
        return new DeviceUuidFactory(getContext()).getDeviceUuid().toString();
    }
    
    public String getOpenUDID()
    {
        // Returns an empty string until BBBOpenUDID_manager reports itself initialized, so an
        // early call may get nothing.
        if( BBBOpenUDID_manager.isInitialized() ) 
            return BBBOpenUDID_manager.getOpenUDID();
        return "";
    }
        
    public String getPackage()
    {
        return getContext().getPackageName();
    }
    
    public String getVersion()
    {
        // Stays "unknown" only when the package manager cannot find this package by name.
        String versionName = "unknown";
        
        try
        {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return versionName;
    }
    
    public String getMACAddress()
    {
        String id = DeviceUuidFactory.getMacAddress(getContext());
        // A missing MAC address is replaced by the all-zero address string rather than null.
        if( id == null )
            id = "00:00:00:00:00:00";
        return id;
    }
    
    public void printHeapInfo()
    {
        // Reports the native heap counters from Debug, not the Java heap.
        Log.d(APP_TAG, 
            "*** Total Heap: " + Debug.getNativeHeapSize() + " bytes\n" +
            "*** Allocated: " + Debug.getNativeHeapAllocatedSize() + " bytes\n" +
            "*** Free: " + Debug.getNativeHeapFreeSize() + " bytes\n");
    }

    public boolean createParentDirs( String filename )
    {
        boolean ret = false;
        try
        {
            File f = new File( filename );
            // True when the parent directory already exists or mkdirs created it; a
            // SecurityException is logged and leaves the result false.
            ret = f.getParentFile().exists() ? true : f.getParentFile().mkdirs();
        }
        catch (SecurityException e)
        {
            Log.e(APP_TAG, "ERROR: Unable to create parent directories for '" + filename + "'", e);
        }
        return ret;
    }
    
    public boolean isValidSimPhone()
    {
        TelephonyManager telMgr  = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean validPhone = false;
        
        if( telMgr != null )
        {
            int phoneType = telMgr.getPhoneType();
            Log.d(APP_TAG, "Device determined to be phone type :" + phoneType );
            
            // Only GSM and CDMA phone types are checked further; any other type, such as a device
            // without telephony, leaves the result false.
            if( phoneType == TelephonyManager.PHONE_TYPE_GSM || 
                phoneType == TelephonyManager.PHONE_TYPE_CDMA)
            {
                int simState = telMgr.getSimState();
                
                switch (simState)
                {
                // A SIM counts as valid only in the READY state; absent, locked or unknown states
                // all fall to the default false case.
                case TelephonyManager.SIM_STATE_READY:
                    validPhone = true;
                    break;
                    
                default:
                    validPhone = false;
                    break;
                }
            }
        }
        
        return validPhone;
    }    
    
    public static boolean isXperiaPlay()
    {
        final String search = "R800"; 
        return Build.MODEL.contains(search) || Build.DEVICE.contains(search);
    }
    
    public static boolean isKindleFire()
    {
        final String search = "Kindle Fire"; 
        return Build.MODEL.contains(search) || Build.DEVICE.contains(search);
    }
    
    /**
     * Both device checks always return false here; they are public and not final, so a subclass
     * can override them.
     */
    public boolean isKDDI(){ return false; }
    
    public boolean isAmazon(){ return false; }

    public boolean checkInternetConnection()
    {
        ConnectivityManager connectionManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectionManager.getActiveNetworkInfo();
        // Needs an active network that is both available and connected; a null active network
        // means no connection.
        return (info != null && info.isAvailable() && info.isConnected());
    }

    public void launchWebPage( String webpage )
    {
        try
        {
            Log.d(APP_TAG, "Launching web page '" + webpage + "'");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webpage));
            // Only ActivityNotFoundException is caught, so a page that no installed app can open
            // is logged instead of crashing.
            getActivity().startActivity(browserIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(APP_TAG, "ERROR: Unable to launch web page '" + webpage + "'" , e);
        }
    }

    public void initGoogleCheckout( String pname, int punits )
    {
        Log.d(APP_TAG, "HydraGame launch Google Checkout for <" + pname + ":" + punits + ">(ignored)");
    }

    public void sendEmail( String email, String subject, String text )
    {
        Log.d(APP_TAG, "Sending email ...");
        try
        {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL expects a string array, so the single address is wrapped in a
            // one-element array.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);

            // The chooser lets the user pick the mail app; with none installed the
            // ActivityNotFoundException is logged below.
            getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(APP_TAG, "ERROR: There are no email clients installed", e );
        }
    }

    // "native" keyboard function
    public boolean showKeyboard( boolean show )
    {
        boolean success = false;
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the root view of the activity's content so the input method is attached to the
        // whole window.
        View v = getActivity().findViewById(android.R.id.content).getRootView();
        if( v != null && imm != null )
        {
            if( show )
                imm.showSoftInput(v, 0);
            else
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Success means only that the request reached the input method manager; it does not
            // confirm the keyboard actually changed state.
            success = true;
        }
        else
        {
            Log.e(APP_TAG, "ERROR: Unable to get root view or input manager");
        }

        return success;
    }
    
    // "Native" dialog with a standard text entry field
    public void showKeyboardEntry( String titleText, String defaultText, boolean allowCancel, int minChars, int maxChars, boolean filter )
    {
        Intent intent = new Intent( getContext(), HydraTextEntryActivity.class );
        intent.putExtra("titleText", titleText );
        intent.putExtra("defaultText", defaultText );
        intent.putExtra("minLimit", minChars );
        intent.putExtra("maxLimit", maxChars );
        intent.putExtra("limitChars", filter );
        intent.putExtra("allowCancel", allowCancel );
        // Shares its intent extras with showPasswordEntry, which adds invalidText and sets
        // isPassword to true.
        intent.putExtra("isPassword", false );
        getActivity().startActivity( intent );
    }

    // "Native" dialog with a password text entry field
    public void showPasswordEntry( String titleText, String defaultText, String invalidText, boolean allowCancel, int minChars, int maxChars, boolean filter )
    {
        Intent intent = new Intent( getContext(), HydraTextEntryActivity.class );
        intent.putExtra("titleText", titleText );
        intent.putExtra("defaultText", defaultText );
        intent.putExtra("invalidText", invalidText );
        intent.putExtra("minLimit", minChars );
        intent.putExtra("maxLimit", maxChars );
        intent.putExtra("limitChars", filter );
        intent.putExtra("allowCancel", allowCancel );
        intent.putExtra("isPassword", true );
        getActivity().startActivity( intent );
    }
    /**
     * Holds the dialog shown by a blocking popup so onClosePopUps can dismiss it; it is written
     * from the UI thread and from the blocking caller.
     */
    AlertDialog current_alert;
    /**
     * Written by the UI thread, the GL thread and the waiting caller. Volatile, so the waiting
     * caller sees each write.
     */
    volatile boolean cancel_alert_isdone; // shared between threads
    /**
     * Non-blocking form: it returns at once, and the answer reaches the native side later through
     * popupResponse.
     */
    public void showPopup(final String text, final boolean yesno){
        showPopupBlocking(text, yesno, false);
    }
    public void showPopupBlocking(final String text, final boolean yesno, boolean doblock){
        if (!doblock){
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() 
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(text);
                    // A popup is cancelable only in yes/no mode; the back key then triggers the
                    // cancel listener, which reports false just like the Cancel button.
                    builder.setCancelable(yesno);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            popupResponse(true);
                        }
                    });
                    if (yesno){
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                popupResponse(false);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                popupResponse(false);
                            }
                        });
                    }
                    builder.create().show();
                }
            });
        }
        else {
            // Cleared before posting the dialog so the wait loop below cannot exit on a value left
            // over from a previous popup.
            cancel_alert_isdone=false;
            final AlertDialog[] alert = new AlertDialog[1];
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() 
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(text);
                    builder.setCancelable(yesno);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            popupResponse(true);
                            // Sets the flag after queueing the answer, so the blocked caller
                            // resumes once the response is on its way to the GL thread.
                            cancel_alert_isdone=true;
                        }
                    });
                    if (yesno){
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                popupResponse(false);
                                cancel_alert_isdone=true;
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                popupResponse(false);
                                cancel_alert_isdone=true;
                            }
                        });
                    }
                    alert[0] = builder.create();
                    alert[0].show();
                    // Track the shown dialog so onClosePopUps() can dismiss it
                    current_alert = alert[0];
                }
            });
            current_alert = alert[0];
            // Block until the dialog is answered or popups are closed
            do {
                try{
                    // Polls every 10 ms; interruptions are swallowed so only the flag ends the
                    // loop.
                    Thread.sleep(10);
                }
                catch(Exception e){
                }
            } while (!cancel_alert_isdone);
            // Cleared on the UI thread, so a dismiss that onClosePopUps() queued there runs first.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() 
                {
                    current_alert = null;
                }
            });
        }
    }

    public void popupResponse(final boolean b){
        // Passes the answer to the native side on the GL thread; without a surface, queueEvent
        // drops it and logs a warning.
        queueEvent(new Runnable()
        {
            @Override
            public void run() 
            {
                sendMsgPopupTextResult(b);
            }
        });
    }

    public static String md5(String s) {

    	// Stays empty if the platform has no MD5 provider; the stack trace is printed and the
    	// empty string returned.
    	String md5String = "";
    	
    	try
    	{
	    	MessageDigest digest = MessageDigest.getInstance("MD5");
	    	
	        // getBytes uses the platform default charset, so non-ASCII input hashes the bytes of
	        // that encoding.
	        digest.update(s.getBytes());
	
	        byte messageDigest[] = digest.digest();
	
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {        	 
	            // Masking with 0xFF turns a signed byte into 0 to 255, so byte -1 becomes "ff"
	            // instead of a negative value's hex.
	            String h = Integer.toHexString(0xFF & messageDigest[i]);            
	            // Pads single-digit values to two characters, so byte 0x0A becomes "0a" and the
	            // result is always 32 hex characters.
	            while (h.length() < 2){
	                h = "0" + h;
	            }
	        
	            hexString.append(h);
	        }
	        
	        md5String = hexString.toString();
    	}
    	catch (NoSuchAlgorithmException e)
    	{
    		e.printStackTrace();
    	}
     
        return md5String;
    }

    public void writeSecureStorage(String name, Hashtable<String, String> table){
        SharedPreferences settings = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit =settings.edit();
        // The named preferences file is cleared first, so after commit it holds exactly the
        // table's pairs and nothing older.
        edit.clear();
        
        Enumeration<String> e = table.keys();
        while(e.hasMoreElements()){
            String k = e.nextElement();
            String v = table.get(k);
            edit.putString(k, v);
        }
        // commit writes synchronously and blocks the calling thread until the file is saved.
        edit.commit();
    }
    
    public void readSecureStorage(String name, Hashtable<String, String> table){
        SharedPreferences settings = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        
        Map<String,?> map = settings.getAll();
        // The caller's table is emptied before loading, so entries absent from the file do not
        // survive.
        table.clear();
        Map.Entry<String, ?> e;
        String k, v;
        Iterator<? extends Map.Entry<String, ?>> itr = map.entrySet().iterator();
        while(itr.hasNext()){
            e = itr.next();
            k = e.getKey();
            // Only String values are copied; entries of other types in the same preferences file
            // are skipped.
            if (e.getValue() instanceof String){
                v = (String)e.getValue();
                table.put(k, v);
            }
        }
    }

    /**
     * Implemented in native code and, apart from init, called here only from Runnables run on the
     * GL thread by queueEvent.
     */
    public native void sendMsgPopupTextResult( boolean b );
    public native void sendMsgKeyboardEntryResult( String s, boolean b );
    public native void sendMsgMusicFinished();
    public native void sendMsgSoundFinished(int streamID);
    public native void init();
    
    // Optional stub functions
    public void logFlurryEvent( String s ) 
    { 
        // Only logs the event name; nothing is sent anywhere.
        Log.d(APP_TAG, "HydraGame Log Flurry Event (ignored): "+ s);
    }
    public void logFlurryEvent( String s, String s2, String s3 ) 
    { 
        Log.d(APP_TAG, "HydraGame Log Flurry Event (ignored): "+ s + ":" + s2 + ":" + s3);
    }
    
    // Sound Functions
    
    public void playMusic(String fileName, int loopCount)
    {
        mSoundMan.playMusic(fileName, loopCount);
    }
    
    public void playMusic(String fileName)
    {
        // Passes -1 as the loop count to SoundMan.
        mSoundMan.playMusic(fileName, -1);
    }
    
    public void stopMusic()
    {
        mSoundMan.stopMusic();
    }
    
    public void pauseMusic()
    {
        mSoundMan.pauseMusic();
    }
    
    public void resumeMusic()
    {
        mSoundMan.resumeMusic();
    }
    
    public boolean isMusicPlaying()
    {
        return mSoundMan.isMusicPlaying();
    }
    
    public void setMusicVolume(float volume)
    {
        mSoundMan.setMusicVolume(volume);
    }
    
    public void playSound(String fileName, float volume)
    {
        mSoundMan.playSound(fileName, volume);
    }
    
    public void playSound(String fileName, float volume, float pitch, float pan)
    {
        mSoundMan.playSound(fileName, volume, pitch, pan);
    }
    
    public int loadSound(String fileName)
    {
        return mSoundMan.loadSound(fileName);
    }
    
    public void unloadSound(int soundID, boolean stop)
    {
        mSoundMan.unloadSound(soundID, stop);
    }
    
    /**
     * pitch is applied to the new stream.
     */
    public int playSound(int soundID, float volume, boolean loop, float pitch)
    {
        // SoundMan returns INVALID_ID when playback fails; pitch is then skipped and INVALID_ID is
        // returned to the caller unchanged.
        int streamID = mSoundMan.playSound(soundID, volume, loop);
        if( streamID != SoundMan.INVALID_ID )
            mSoundMan.setSoundPitch(streamID, pitch);
        return streamID;
    }
    
    public void stopSound(int streamID)
    {
        mSoundMan.stopSound(streamID);
    }
    
    public void pauseSound(int streamID, boolean pause)
    {
        mSoundMan.pauseSound(streamID, pause);
    }
    
    public void pauseAllSounds()
    {
        // Pause and resume of all sounds go through one SoundMan method, with true to pause and
        // false to resume.
        mSoundMan.pauseAllSounds(true);
    }
    
    public void resumeAllSounds()
    {
        mSoundMan.pauseAllSounds(false);
    }
    
    public void cacheSoundData(String fileName)
    {
        mSoundMan.cacheSoundData(fileName);
    }
   
    public void setSoundPitch(int streamID, float pitch)
    {
        mSoundMan.setSoundPitch(streamID, pitch);
    }
    
    public void setSoundVolume(int streamID, float volume)
    {
        mSoundMan.setSoundVolume(streamID, volume);
    }
    
    public void setSoundLoop(int streamID, boolean loop)
    {
        mSoundMan.setSoundLoop(streamID, loop);
    }
    
    public void setSoundPan(int streamID, float pan)
    {
        mSoundMan.setSoundPan(streamID, pan);
    }
    
    public void quitSound()
    {
        // Releases the SoundMan, which is final here and is not rebuilt afterwards.
        mSoundMan.release();
    }
    
    @Override
    public void musicFinished()
    {
        // Forward to the native side on the GLThread
        queueEvent(new Runnable()
        {
            @Override
            public void run() 
            {
                sendMsgMusicFinished();
            }
        });
        
    }
    
    @Override
    public void soundFinished(final int streamID)
    {
        // streamID is final so the anonymous Runnable can capture it for the later call on the GL
        // thread.
        queueEvent(new Runnable()
        {
            @Override
            public void run() 
            {
                sendMsgSoundFinished(streamID);
            }
        });
        
    }

}
