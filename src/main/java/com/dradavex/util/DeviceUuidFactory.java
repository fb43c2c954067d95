/*
 * Gives a per-install device UUID and raw device identifiers. The constructor fills a static UUID
 * once, from preferences or, the first time, from the Android id, the telephony device id or
 * randomness, and getDeviceUuid returns it; the static getters read the platform's identifiers
 * directly.
 */
package com.dradavex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Device identifiers. Each static getter gives null where the device has no such id or the app
 * may not read it.
 */
public class DeviceUuidFactory
{
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    
    protected static UUID uuid;
    
    /**
     * Makes the device's UUID once, from the Android id where there is one, else the device id,
     * else at random, and keeps it in the app's preferences.
     */
    public DeviceUuidFactory(Context context)
    {
        // Locking on the class keeps two constructors from each deriving and storing a UUID at the
        // same time.
        synchronized (DeviceUuidFactory.class)
        {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
            final String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id != null)
            {
                // A stored UUID always wins, so the value stays the same even if the source ids
                // later change.
                uuid = UUID.fromString(id);
            }
            else
            {
                String source = getAndroidId(context);
                if (source == null)
                    source = getDeviceId(context);
                try
                {
                    // nameUUIDFromBytes hashes the source into a name-based UUID, so the same id
                    // always yields the same UUID; with no id a random one is kept instead.
                    uuid = source != null ? UUID.nameUUIDFromBytes(source.getBytes("utf8")) : UUID.randomUUID();
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new RuntimeException(e);
                }
                // commit writes synchronously, so the UUID is stored before the constructor
                // returns.
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
            }
        }
    }
    
    public UUID getDeviceUuid()
    {
        // Returns the static value, shared by every instance.
        return uuid;
    }
    
    public static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    public static String getDeviceId(Context context)
    {
        try
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getDeviceId() : null;
        }
        catch (SecurityException e)
        {
            // A missing phone-state permission makes the call throw, which is turned into null.
            return null;
        }
    }
    
    public static String getMacAddress(Context context)
    {
        try
        {
            WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
            return info != null ? info.getMacAddress() : null;
        }
        catch (SecurityException e)
        {
            return null;
        }
    }
}
