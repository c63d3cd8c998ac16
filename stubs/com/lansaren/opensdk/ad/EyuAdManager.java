// Stand-in for the game's ad SDK (the maker's own, not to be had): a plain ad network. A loaded
// full-screen ad is watched to the end and closed at once; a native ad is a solid placeholder view.
package com.lansaren.opensdk.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansaren.opensdk.ad.base.model.AdFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EyuAdManager {
    private static final EyuAdManager sInstance = new EyuAdManager();
    private final Set<String> loaded = new HashSet<>();
    private final Map<String, View> nativeViews = new HashMap<>();
    private EyuAdsListener listener;

    public static EyuAdManager getInstance() {
        return sInstance;
    }

    public void config(Context context, AdConfig config, EyuAdsListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdFormat format, String placeId) {
        loaded.add(format + placeId);
        listener.onAdLoaded(format, placeId);
    }

    public void show(AdFormat format, Activity activity, String placeId) {
        show(format, activity, null, placeId);
    }

    public void show(AdFormat format, Activity activity, ViewGroup container, String placeId) {
        if (!loaded.contains(format + placeId)) {
            return;
        }
        if (format == AdFormat.NATIVE) {
            TextView ad = new TextView(activity);
            ad.setText("Ad");
            ad.setTextColor(Color.WHITE);
            ad.setBackgroundColor(Color.rgb(0, 96, 160));
            ad.setGravity(Gravity.CENTER);
            ad.setMinHeight(150);
            hideNativeAd(activity, placeId);
            container.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nativeViews.put(placeId, ad);
        } else {
            loaded.remove(format + placeId);
        }
        listener.onAdShowed(format, placeId);
        listener.onImpression(format, placeId);
        if (format == AdFormat.REWARDED) {
            listener.onAdReward(format, placeId);
        }
        if (format != AdFormat.NATIVE) {
            listener.onAdClosed(format, placeId);
        }
    }

    public void hideNativeAd(Activity activity, String placeId) {
        View ad = nativeViews.remove(placeId);
        if (ad != null) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
    }
}
