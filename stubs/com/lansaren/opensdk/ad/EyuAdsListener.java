// Stand-in for the game's ad SDK (the maker's own, not to be had): what the SDK tells the game.
package com.lansaren.opensdk.ad;

import com.lansaren.opensdk.ad.base.model.AdFormat;

public interface EyuAdsListener {
    void onAdReward(AdFormat adFormat, String adPlaceId);

    void onAdLoaded(AdFormat adFormat, String adPlaceId);

    void onAdLoadFailed(AdFormat adFormat, String adPlaceId, String msg, int code);

    void onAdShowed(AdFormat adFormat, String adPlaceId);

    void onImpression(AdFormat adFormat, String adPlaceId);

    void onAdClosed(AdFormat adFormat, String adPlaceId);

    void onAdClicked(AdFormat adFormat, String adPlaceId);

    void onDefaultNativeAdClicked();
}
