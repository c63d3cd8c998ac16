/*
 * Robolectric tests of DeviceUtils and DebugUtils. They set device facts, network, audio outputs,
 * system features, the vibrator and location providers through Robolectric shadows, then check
 * what the utilities report. Each test first launches the app, which hands the activity to
 * DeviceUtils.setMainActivity, and the calls that take a context get that same activity.
 */
package com.lansaren.shooting.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lansaren.shooting.ball.DebugUtils")
public class DeviceUtilsTest {
    private EyuActivity activity;

    @Before
    public void launch() {
        activity = App.launch().get();
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        assertEquals("com.lansaren.shooting.ball", DeviceUtils.getPackageName());
        assertEquals("1.0", DeviceUtils.getVersionName());
        assertEquals(1, DeviceUtils.getVersionCode());
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setDevice("rocket");
        ShadowBuild.setModel("R1");
        ShadowBuild.setManufacturer("ACME");
        // The model joins brand, device and model with underscores, and the manufacturer comes
        // back lower-cased, so ACME becomes acme.
        assertEquals("Acme_rocket_R1", DeviceUtils.getDeviceModel());
        assertEquals("acme", DeviceUtils.getManufacturer());
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        // The default locale is restored in finally so that a failed check cannot leave Japan as
        // the locale for later tests.
        try {
            assertEquals("JP", DeviceUtils.getCountryCode());
        } finally {
            Locale.setDefault(locale);
        }
        // The UDID read back is the ANDROID_ID stored in secure settings.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", DeviceUtils.getUDID());
    }

    /**
     * Sets the active network, or clears it when type is negative. The subtype carries the mobile
     * generation that getAPNType reads.
     */
    private void network(int type, int subtype) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkStateAndType() {
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(DeviceUtils.isNetworkConnected(activity));
        assertTrue(DeviceUtils.isWifiConnected(activity));
        assertFalse(DeviceUtils.isMobileConnected(activity));
        assertEquals(ConnectivityManager.TYPE_WIFI, DeviceUtils.getConnectedType(activity));
        assertEquals("wifi", DeviceUtils.getAPNType());

        // LTE and NR both map to 4g, UMTS to 3g and EDGE to 2g, while an unknown subtype falls
        // back to mobile.
        int[] subtypes = {TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR,
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UNKNOWN};
        List<String> types = Arrays.asList("4g", "4g", "3g", "2g", "mobile");
        for (int i = 0; i < subtypes.length; i++) {
            network(ConnectivityManager.TYPE_MOBILE, subtypes[i]);
            assertTrue(DeviceUtils.isMobileConnected(activity));
            assertFalse(DeviceUtils.isWifiConnected(activity));
            assertEquals(types.get(i), DeviceUtils.getAPNType());
        }

        // With no active network the type is -1 and getAPNType returns the string "null", not a
        // null reference.
        network(-1, 0);
        assertFalse(DeviceUtils.isNetworkConnected(activity));
        assertEquals(-1, DeviceUtils.getConnectedType(activity));
        assertEquals("null", DeviceUtils.getAPNType());
    }

    @Test
    public void headphonesAreFoundAmongTheOutputDevices() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Each step replaces the output list with a single device. A wired headset counts only as
        // wired, Bluetooth A2DP only as wireless, and the built-in speaker as neither.
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        assertTrue(DeviceUtils.isOnWiredHeadphones());
        assertFalse(DeviceUtils.isOnWirelessHeadphones());
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        assertTrue(DeviceUtils.isOnWirelessHeadphones());
        assertFalse(DeviceUtils.isOnWiredHeadphones());
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        assertFalse(DeviceUtils.isOnWiredHeadphones());
        assertFalse(DeviceUtils.isOnWirelessHeadphones());
    }

    @Test
    public void notchFollowsTheMakersFeature() {
        // The feature flag stays set throughout, but it yields a notch only when the manufacturer
        // is OPPO, so under Acme the result is false.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        ShadowBuild.setManufacturer("OPPO");
        assertTrue(DeviceUtils.isNotchScreen());
        ShadowBuild.setManufacturer("Acme");
        assertFalse(DeviceUtils.isNotchScreen());
    }

    @Test
    public void vibrationIsOneShortBuzz() {
        // With a neutral manufacturer, type 1 gives one vibration of 10 milliseconds.
        ShadowBuild.setManufacturer("Acme");
        DeviceUtils.vibrateWithType(1);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(10, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void gpsFollowsTheGpsProvider() {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(DeviceUtils.isGPSEnabled(activity));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(DeviceUtils.isGPSEnabled(activity));
    }

    @Test
    public void errorsAreReportedOnceAMinute() {
        ShadowLog.clear();
        DebugUtils.reportError("NullReferenceException", "line1\nline2");
        // One report logs four Crashlytics lines: the error's first line, the title, the full
        // error, and a recordException entry whose throwable is a CustomException holding both.
        assertEquals(Arrays.asList("line1", "NullReferenceException", "line1\nline2", "recordException"), App.logs("Crashlytics"));
        Throwable recorded = ShadowLog.getLogsForTag("Crashlytics").get(3).throwable;
        assertTrue(recorded instanceof CustomException);
        assertTrue(recorded.getMessage().contains("NullReferenceException") && recorded.getMessage().contains("line1\nline2"));

        // Within the minute, a repeat and a null error add nothing. After 61 seconds of looper
        // time the same report logs four more lines, for eight in all.
        DebugUtils.reportError("NullReferenceException", "line1\nline2");
        DebugUtils.reportError("NullReferenceException", null);
        assertEquals(4, App.logs("Crashlytics").size());
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        DebugUtils.reportError("NullReferenceException", "line1\nline2");
        assertEquals(8, App.logs("Crashlytics").size());

        // log writes to Crashlytics at priority 3 (Log.DEBUG) with the tag padded, and writes the
        // bare message under the given tag.
        DebugUtils.log("Game", "level loaded");
        assertEquals("3  Game     level loaded", App.logs("Crashlytics").get(8));
        assertEquals(Collections.singletonList("level loaded"), App.logs("Game"));
    }
}
