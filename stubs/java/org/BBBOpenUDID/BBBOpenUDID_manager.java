/*
 * Stand-in for the BBBOpenUDID library, which no package registry serves. It keeps one random id
 * in the app's SharedPreferences, with only the members that HydraGame calls.
 */
package org.BBBOpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class BBBOpenUDID_manager
{
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    
    private static String mOpenUDID;
    private static boolean mInitialized = false;
    
    /** Reads the kept id, or makes a random one and keeps it. */
    public static void sync(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        mOpenUDID = id;
        mInitialized = true;
    }
    
    public static boolean isInitialized()
    {
        return mInitialized;
    }
    
    public static String getOpenUDID()
    {
        return mOpenUDID;
    }
}
