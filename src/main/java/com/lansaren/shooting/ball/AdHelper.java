/*
 * Connects an ad SDK to the Unity game. Unity calls the static load, show and hide methods with a
 * placement id, and the SDK reports back through the listener methods, which forward show, click,
 * close and reward events to a Unity object via UnitySendMessage. init must run first: it stores
 * the activity in a static field, and every load, show and hide method returns silently while that
 * field is null. A reward is reported to Unity only after both the reward callback and the close
 * callback have arrived for the current showing, and onAdShowed resets the two flags that track
 * this. Native ads render into a bottom-anchored FrameLayout that init adds to the activity.
 */
package com.lansaren.shooting.ball;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lansaren.opensdk.ad.AdConfig;
import com.lansaren.opensdk.ad.EyuAdManager;
import com.lansaren.opensdk.ad.EyuAdsListener;
import com.lansaren.opensdk.ad.base.model.AdFormat;
import com.lansaren.opensdk.core.EyuRemoteConfigHelper;
import com.unity3d.player.UnityPlayer;

public class AdHelper implements EyuAdsListener{
    /**
     * Single shared instance. showNativeAd and hideNativeAd reach the native container through it,
     * so they rely on init having been called on this same instance.
     */
    private static AdHelper sInst;
    /**
     * Set by init; null means not initialised, and the entry points and most callbacks check it
     * before doing anything.
     */
    private static EyuActivity sActivity;
    private static final String TAG = "AdHelper";
    public static final String AD_SETTING = "android_ad_setting";
    public static final String AD_KEY_SETTING = "android_ad_key_setting";
    public static final String AD_CACHE_SETTING = "android_ad_cache_setting";

    /**
     * Set when the SDK grants a reward. Together with isClosed it gates OnAdRewarded, which fires
     * once both reward and close have happened, in either order: reward then close fires from
     * onAdClosed, and close then reward fires from onAdReward.
     */
    private boolean isRewarded;
    private boolean isClosed;
    /**
     * Created once in init and reused for every native ad; showNativeAd and hideNativeAd toggle
     * its visibility.
     */
    private ViewGroup nativeAdContainer;

    public static AdHelper getInstance()
    {
        if(sInst == null)
        {
            sInst = new AdHelper();
        }
        return sInst;
    }

    /**
     * Registers the three raw JSON configs and this object as the listener in one config call.
     * Callbacks can only arrive after this point. The native ad container sits at the bottom of
     * the activity's content, GONE until showNativeAd.
     */
    public void init(EyuActivity activity)
    {
        sActivity = activity;
        AdConfig config = new AdConfig();
        // These three raw resources supply the placement, key and group settings, and they must be
        // set before config hands the object to the SDK.
        config.setAdPlaceConfigResource(sActivity, R.raw.android_ad_setting);
        config.setAdKeyConfigResource(sActivity, R.raw.android_ad_key_setting);
        config.setAdGroupConfigResource(sActivity, R.raw.android_ad_cache_setting);
        EyuAdManager.getInstance().config(activity, config, this);
        nativeAdContainer = new FrameLayout(activity);
        nativeAdContainer.setVisibility(View.GONE);
        // addContentView layers the container above the existing content rather than replacing it,
        // at full width and only as tall as the ad it holds.
        activity.addContentView(nativeAdContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Only passes the placement id to the SDK; the outcome comes back through the listener
     * callbacks, not as a return value.
     */
    public static void loadRewardAd(String placeId) {
        if (sActivity == null){
            return;
        }
        EyuAdManager.getInstance().loadAd(AdFormat.REWARDED, placeId);
    }

    public static void loadInterstitialAd(String placeId){
        if (sActivity == null){
            return;
        }
        EyuAdManager.getInstance().loadAd(AdFormat.INTERSTITIAL, placeId);
    }

    public static void loadNativeAd(String placeId) {
        if (sActivity == null){
            return;
        }
        EyuAdManager.getInstance().loadAd(AdFormat.NATIVE, placeId);
    }
    /**
     * The reward reaches Unity only through onAdReward and onAdClosed below, not from this call.
     */
    public static void showRewardAd(String placeId) {
        if (sActivity == null){
            return;
        }
        EyuAdManager.getInstance().show(AdFormat.REWARDED, sActivity, placeId);
    }
    public static void showInterstitialAd(String placeId) {
        if (sActivity == null){
            return;
        }
        EyuAdManager.getInstance().show(AdFormat.INTERSTITIAL, sActivity, placeId);
    }

    /**
     * Posted to the UI thread because it changes view visibility; the container is made visible
     * before the SDK renders into it.
     */
    public static void showNativeAd(final String placeId) {
        if (sActivity == null){
            return;
        }
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sInst.nativeAdContainer.setVisibility(View.VISIBLE);
                EyuAdManager.getInstance().show(AdFormat.NATIVE, sActivity, sInst.nativeAdContainer, placeId);
            }
        });
    }

    /**
     * Mirrors showNativeAd: it hides the container on the UI thread and then asks the SDK to
     * remove the ad for this placement.
     */
    public static void hideNativeAd(final String placeId) {
        if (sActivity == null){
            return;
        }
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sInst.nativeAdContainer.setVisibility(View.GONE);
                EyuAdManager.getInstance().hideNativeAd(sActivity, placeId);
            }
        });
    }

    @Override
    public void onAdReward(AdFormat adFormat, String adPlaceId) {
        if (sActivity == null) {
            return;
        }
        Log.d(TAG, String.format("onAdReward adPlaceId=%s, adType=%s", adPlaceId, adFormat.getLabel()));
        isRewarded = true;
        sInst.fireRewardEvent(adPlaceId, adFormat.getLabel());
    }

    @Override
    public void onAdLoaded(AdFormat adFormat, String adPlaceId) {
        if (sActivity == null){
            return;
        }
        Log.d(TAG, String.format("onAdLoaded adPlaceId=%s, adType=%s", adPlaceId, adFormat.getLabel()));
    }

    @Override
    public void onAdLoadFailed(AdFormat adFormat, String adPlaceId, String msg, int code) {
    }

    /**
     * Unity method names passed to UnitySendMessage; the receiving script must define methods with
     * exactly these names.
     */
    private static final String OnAdShowed = "OnAdShowed";
    private static final String OnAdClosed = "OnAdClosed";
    private static final String OnAdClicked = "OnAdClicked";
    private static final String OnAdRewarded = "OnAdRewarded";
    @Override
    public void onAdShowed(AdFormat adFormat, String adPlaceId) {
        if (sActivity == null){
            return;
        }
        Log.d(TAG, String.format("onAdShowed adPlaceId=%s, adType=%s", adPlaceId, adFormat.getLabel()));
        // A new showing starts here, so clearing both flags keeps a close or reward from an
        // earlier ad from counting toward this one.
        isClosed = false;
        isRewarded = false;
        sInst.fireAdEvent(OnAdShowed, adPlaceId, adFormat.getLabel());
    }

    @Override
    public void onImpression(AdFormat adFormat, String adPlaceId) {
    }

    @Override
    public void onAdClosed(AdFormat adFormat, String adPlaceId) {
        if (sActivity == null) {
            return;
        }
        Log.d(TAG, String.format("onAdClosed adPlaceId=%s, adType=%s", adPlaceId, adFormat.getLabel()));
        // OnAdClosed is sent before the reward check, so when the reward came first Unity sees the
        // close just before OnAdRewarded.
        sInst.fireAdEvent(OnAdClosed, adPlaceId, adFormat.getLabel());
        isClosed = true;
        sInst.fireRewardEvent(adPlaceId, adFormat.getLabel());
    }

    @Override
    public void onAdClicked(AdFormat adFormat, String adPlaceId) {
        if (sActivity == null) {
            return;
        }
        Log.d(TAG, String.format("onAdClicked adPlaceId=%s, adType=%s", adPlaceId, adFormat.getLabel()));
        sInst.fireAdEvent(OnAdClicked, adPlaceId, adFormat.getLabel());
    }

    @Override
    public void onDefaultNativeAdClicked() {
        // The link comes from remote config, so it can change without an app update; a null or
        // empty value means the click does nothing.
        String url = EyuRemoteConfigHelper.getString("android_default_native_ad_url");
        if(url != null && !url.isEmpty()){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setPackage("com.android.vending"); // 指定为 Google Play 应用市场来打开

            sActivity.startActivity(intent);
        }

    }

    private void fireAdEvent(String methodName, String placeId, String adType) {
        if(sActivity == null){
            return;
        }
        // Calls the named method on the Unity GameObject given as the first argument, with the
        // placement id as its single string argument.
        UnityPlayer.UnitySendMessage("Gamelaungh", methodName, placeId);
    }

    private void fireRewardEvent(String adPlaceId, String type) {
        // Fires only when both flags are set; isRewarded describes the two orders in which that
        // can happen.
        if (isClosed && isRewarded) {
            fireAdEvent(OnAdRewarded, adPlaceId, type);
        }
    }
}
