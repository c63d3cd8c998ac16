/*
 * Static helpers that report device facts: model and id, package version, audio output route,
 * network type, notch presence and country, plus a short vibration. Several of them read the
 * static activity set by setMainActivity, so that call must come first; the helpers that take a
 * Context do not need it. Notch detection first asks the platform cutout API where it is available
 * and, if that finds none, runs a vendor-specific reflection or feature check chosen by the
 * lowercase manufacturer name.
 */
package com.lansaren.shooting.ball;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceUtils {

    private static String TAG = "DeviceUtils";
    private static Activity sActivity;
    private static VibrationEffect sLightEffect;
    private static VibrationEffect sMediumEffect;
    private static VibrationEffect sHeavyEffect;
    private static Vibrator sVibrator;

    public static String getDeviceModel() {
        // Joins brand, device and model with underscores; for example brand "abc", device "d1" and
        // model "M2" give "abc_d1_M2".
        String model =  Build.BRAND + '_' + Build.DEVICE  + '_' + Build.MODEL  ;
        Log.d("DeviceUtils", "getDeviceModel model = " + model);
        return model;
    }

    /**
     * Must run before getUDID, the headphone checks, the version getters, the notch checks and
     * vibrateWithType, which all dereference sActivity.
     */
    public static void setMainActivity(Activity activity)
    {
        Log.d("DeviceUtils", "getDeviceModel model = 1");
        sActivity = activity;
    }

    public static String getUDID(){
        // ANDROID_ID is a per-device hex string that, from Android 8 on, also differs per app
        // signing key and user.
        String androidId = Settings.Secure.getString(sActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DeviceUtils", "getDeviceModel model = 2");
        return androidId;
    }

    public static boolean isOnWiredHeadphones()
    {
        AudioManager audioManager = (AudioManager) sActivity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
        {
            return false;
        }
        // From API 23 on, scans every output device for a wired headphone or headset type; older
        // versions fall back to isWiredHeadsetOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo deviceInfo : audioDevices)
            {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET)
                {
                    return true;
                }
            }
        }
        else
        {
            if (audioManager.isWiredHeadsetOn())
            {
                return true;
            }
        }
        return false;
    }
    public static boolean isOnWirelessHeadphones()
    {
        AudioManager audioManager = (AudioManager) sActivity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
        {
            return false;
        }
        // Same scan as isOnWiredHeadphones, but it looks for Bluetooth A2DP or SCO outputs; older
        // versions ask whether either route is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo deviceInfo : audioDevices)
            {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                {
                    return true;
                }
            }
        }
        else
        {
            if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn())
            {
                return true;
            }
        }
        return false;
    }

    public static int getVersionCode() {
        // Stays -1 if the package lookup throws.
        int code = -1;
        try {
            PackageInfo packageInfo = sActivity.getPackageManager()
                    .getPackageInfo(sActivity.getPackageName(), 0);
            code = packageInfo.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return code;
    }

    public static String getVersionName() {
        // Stays an empty string if the package lookup throws.
        String versionName = "";
        try {
            PackageInfo packageInfo = sActivity.getPackageManager()
                    .getPackageInfo(sActivity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    public static String getPackageName(){
        String packageName = "";
        try {
            PackageInfo packageInfo = sActivity.getPackageManager()
                    .getPackageInfo(sActivity.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return packageName;
    }

    /**
     * Shows a dialog whose OK button then makes the system permission request with the given code;
     * the dialog has no other button.
     */
    private static void  showExplanation(String title, String message, String permission,  int requestPermissionCode)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestPermission(permission,requestPermissionCode);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void requestPermission(String permission, int requestPermissionCode)
    {
        // The result arrives in the activity's onRequestPermissionsResult with
        // requestPermissionCode.
        ActivityCompat.requestPermissions(sActivity, new String[] {permission}, requestPermissionCode);
    }

    /**
     * 网络是否可用
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context gives false; only the active network is checked, and only for
        // availability, not for internet reachability.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 是否是wifi连接
     * @param context
     * @return
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (mWiFiNetworkInfo != null) {
                // A connected mobile network gives false here, because only a Wi-Fi active network
                // counts.
                if (mWiFiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return mWiFiNetworkInfo.isAvailable();
                }
            }
        }
        return false;
    }

    /**
     * 是否是移动数据
     * @param context
     * @return
     */
    public static boolean isMobileConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (mMobileNetworkInfo != null) {
                // Same check as isWifiConnected, but it matches TYPE_MOBILE.
                if (mMobileNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return mMobileNetworkInfo.isAvailable();
                }
            }
        }
        return false;
    }

    /**
     * 获取连接类型
     * @param context
     * @return
     */
    public static int getConnectedType(Context context) {
        // Returns a ConnectivityManager TYPE_ constant such as TYPE_WIFI, or -1 for a null context
        // or no available network.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return mNetworkInfo.getType();
            }
        }
        return -1;
    }

    /**
     * 获取具体联网类型
     * @return
     */
    public static String getAPNType() {
        // Returns the string "null", not a null reference, when there is no activity, no active
        // network or an exception; otherwise "wifi" or, for mobile, a generation label chosen by
        // subtype.
        if (sActivity == null) {
            return "null";
        }
        String netType = "null";
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                return netType;
            }

            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = "wifi";
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                int nSubType = networkInfo.getSubtype();
                // LTE、IWLAN 及更新的制式都算作 4g
                if (nSubType == TelephonyManager.NETWORK_TYPE_LTE
                        || nSubType == TelephonyManager.NETWORK_TYPE_IWLAN
                        || nSubType > TelephonyManager.NETWORK_TYPE_IWLAN) {
                    netType = "4g";
                }
                else if (nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                        || nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSUPA
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSPA
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B
                        || nSubType == TelephonyManager.NETWORK_TYPE_EHRPD
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSPAP
                        || nSubType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
                    netType = "3g";
                }
                else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                        || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                        || nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                        || nSubType == TelephonyManager.NETWORK_TYPE_1xRTT
                        || nSubType == TelephonyManager.NETWORK_TYPE_IDEN
                        || nSubType == TelephonyManager.NETWORK_TYPE_GSM) {
                    netType = "2g";
                }
                else {
                    // Subtypes in none of the lists, including NETWORK_TYPE_UNKNOWN, give the
                    // generic "mobile".
                    netType = "mobile";
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getAPNType error", e);
        }
        Log.d(TAG, "getAPNType = " + netType);
        return netType;
    }

    public static boolean isGPSEnabled(Context mContext) {
        LocationManager locationManager = ((LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE));

        // Asks only about the GPS provider; network-based location is not considered.
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    //获取手机的厂商
    public static String getManufacturer() {
        // Lowercased with Locale.ROOT so the comparisons in isNotchScreen do not depend on the
        // device language.
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }

    /**
     * 判断是否为刘海屏
     */
    public static boolean isNotchScreen() {
        //9.0以上直接获取
        View decorView = sActivity.getWindow().getDecorView();
        // getRootWindowInsets is null until the view is attached, so a call made too early finds
        // no cutout here and falls through to the vendor check.
        if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    return true;
                }
            }
        }
        //否则通过反射获取厂家刘海屏机标示
        String manufacturer = getManufacturer();
        // An empty or unmatched manufacturer means no notch.
        if(manufacturer.equals("")){
            return false;
        }else if (manufacturer.equals("huawei")) {
            return isNotchScreen_huawei();
        }else if(manufacturer.equals("xiaomi")){
            return isNotchScreen_xiaomi();
        }else if(manufacturer.equals("oppo")){
            return isNotchScreen_oppo();
        }else if(manufacturer.equals("vivo")){
            return isNotchScreen_vivo();
        }else{
            return false;
        }
    }


    /**
     * 判断是否为刘海屏    小米的刘海屏幕
     *
     */
    public static boolean isNotchScreen_xiaomi() {
        boolean ret = false;
        try {
            // Reads an integer system property through the hidden SystemProperties class by
            // reflection; 1 means a notch, and any failure gives false.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = systemProperties.getMethod("getInt", String.class, int.class);
            ret = (int) getInt.invoke(systemProperties, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
            /**
     * 判断是否为刘海屏        华为刘海屏幕
     *
     */
    public static boolean isNotchScreen_huawei() {
        boolean ret = false;
        try {
            // Loads the vendor utility class through the activity's class loader and calls its
            // static method; any exception, including a missing class, is swallowed and gives
            // false.
            ClassLoader cl = sActivity.getClassLoader();
            Class<?> HwNotchSizeUtil  = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (Boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 判断是否为刘海屏       Oppo刘海屏幕
     *
     */
    public static boolean isNotchScreen_oppo() {
        // A package-manager feature flag is enough on this vendor, so no reflection is needed.
        return sActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

            /**
     * 判断是否为刘海屏   vivo刘海屏幕
     */
    public static final int VIVO_NOTCH = 0x00000020;//是否有刘海
    public static final int VIVO_FILLET = 0x00000008;//是否有圆角
    public static boolean isNotchScreen_vivo() {
        boolean ret = false;
        try {
            // Calls a static feature query by reflection with the notch bit constant above; a
            // missing class or method gives false.
            Class<?> FtFeature = Class.forName("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(FtFeature, VIVO_NOTCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void vibrateWithType(int type) {
        // Does nothing below Android 8, where VibrationEffect does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The vibrator and effect are created on the first call and reused. One manufacturer gets
        // a 30 ms pulse at amplitude 255 and the others 10 ms at amplitude 1, on the 1 to 255
        // amplitude scale.
        if (sVibrator == null) {
            sVibrator = (Vibrator) sActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (getManufacturer().equals("huawei")) {
                sLightEffect = VibrationEffect.createOneShot(30, 255);
            } else {
                sLightEffect = VibrationEffect.createOneShot(10, 1);
            }
        }

        sVibrator.vibrate(sLightEffect);
    }

    public static String getCountryCode() {
        Locale locale = null;
        // On Android 7 and later, uses the first locale in the user's preference list, otherwise
        // the default locale; the region code it returns can be empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getCountry();
    }
}
