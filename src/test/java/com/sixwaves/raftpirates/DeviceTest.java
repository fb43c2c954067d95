/*
 * Checks MyLib's device and system queries against Robolectric's default device and the shadows
 * each test sets. identifiersAreStableAndNeverNull first reads each identifier with nothing
 * configured to see its fallback, then sets the Android ID, device ID, phone permission and MAC
 * address and reads them again, checking that the UUID made first is kept. The other tests compare
 * paths, locale and version with what the activity reports, and change telephony and connectivity
 * states one at a time to show what each check needs.
 */
package com.sixwaves.raftpirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Calendar;

public class DeviceTest extends GameTestBase
{
    @Test
    public void identifiersAreStableAndNeverNull()
    {
        // Nothing given by the device: the fallbacks.
        assertEquals("", game.getAndroidID());
        // With no permission granted and no ID set, the device ID falls back to an empty string,
        // as does the Android ID on the line before.
        assertEquals("", game.getDeviceID());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A null MAC address makes getMACAddress fall back to all-zero digits rather than return
        // null.
        shadowOf(wifi).setMacAddress(null);
        // The WifiInfo is attached to the application context's WifiManager; the MAC set later on
        // this same object shows up without attaching it again.
        shadowOf((WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("00:00:00:00:00:00", game.getMACAddress());
        
        String uuid = game.getUUID();
        assertEquals(36, uuid.length());
        // Only the length, 36, and the repeat value are checked here.
        assertEquals(uuid, game.getUUID());
        String openUdid = game.getOpenUDID();
        assertFalse(openUdid.isEmpty());
        // A second MyLib built from a fresh config gives the same OpenUDID, so the value does not
        // depend on the instance.
        assertEquals(openUdid, new MyLib(config(null)).getOpenUDID());
        
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The permission is granted before the device ID is read again; the earlier empty result
        // came with neither permission nor ID.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("359881030314356");
        assertEquals("a1b2c3", game.getAndroidID());
        assertEquals("359881030314356", game.getDeviceID());
        shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
        assertEquals("0a:1b:2c:3d:4e:5f", game.getMACAddress());
        // The UUID is kept once made.
        assertEquals(uuid, game.getUUID());
    }
    
    @Test
    public void deviceAndSystemFacts()
    {
        assertEquals(activity.getFilesDir().getAbsolutePath(), game.GetFilePath());
        assertEquals(activity.getCacheDir().getAbsolutePath(), game.GetCachePath());
        assertEquals(activity.getApplicationInfo().sourceDir, game.getApkPath());
        assertEquals("com.sixwaves.raftpirates", game.getPackage());
        assertEquals("1.0", game.getVersion());
        // For the default en_US locale, GetCurrentLocaleLang gives the three-letter eng, while the
        // static GetCurrentLocaleLanguage gives the two-letter en.
        assertEquals("eng", game.GetCurrentLocaleLang());
        assertEquals("en", MyLib.GetCurrentLocaleLanguage());
        assertEquals("US", MyLib.GetCurrentLocaleCountry());
        assertTrue(game.getScreenDPI() > 0);
        assertEquals(0, game.getScreenOrientation());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), game.getYear());
        assertFalse(MyLib.isXperiaPlay());
        assertFalse(MyLib.isKindleFire());
    }
    
    @Test
    public void phoneNetworkAndParentDirs()
    {
        TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // isValidSimPhone needs both a ready SIM and a phone type other than none; each change
        // below breaks one condition while the other holds.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(game.isValidSimPhone());
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(game.isValidSimPhone());
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(game.isValidSimPhone());
        
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a CONNECTED active network counts as having internet; a DISCONNECTED one of the
        // same type does not.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(game.checkInternetConnection());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(game.checkInternetConnection());
        // With no active network at all the check gives false rather than throwing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(game.checkInternetConnection());
        
        File file = new File(activity.getFilesDir(), "saves/slot1/game.dat");
        // Neither saves nor saves/slot1 exists yet, so the first call must create two directory
        // levels.
        assertFalse(file.getParentFile().exists());
        assertTrue(game.createParentDirs(file.getPath()));
        assertTrue(file.getParentFile().isDirectory());
        // A second call when the directories already exist still returns true, unlike File.mkdirs,
        // which returns false then.
        assertTrue(game.createParentDirs(file.getPath()));
    }
}
