/*
 * Robolectric tests of AdHelper that check, through the messages logged under the Unity tag, which
 * ad events reach the game and in what order. Each test starts from a freshly launched activity,
 * an empty remote config and a cleared log.
 */
package com.lansaren.shooting.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lansaren.opensdk.ad.base.model.AdFormat;
import com.lansaren.opensdk.core.EyuRemoteConfigHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    private EyuActivity activity;

    @Before
    public void launch() {
        activity = App.launch().get();
        // Starting from an empty fetch means no android_default_native_ad_url entry exists until a
        // test fetches one.
        EyuRemoteConfigHelper.onFetched(Collections.emptyMap());
        ShadowLog.clear();
    }

    /**
     * Prefixes each expected call, so gamelaungh("OnAdShowed(x)") matches the logged message
     * "Gamelaungh.OnAdShowed(x)".
     */
    private static List<String> gamelaungh(String... calls) {
        String[] messages = new String[calls.length];
        for (int i = 0; i < calls.length; i++) {
            messages[i] = "Gamelaungh." + calls[i];
        }
        return Arrays.asList(messages);
    }

    @Test
    public void rewardedAdShowsClosesAndRewardsOnce() {
        AdHelper.loadRewardAd("reward_1");
        AdHelper.showRewardAd("reward_1");
        assertEquals(gamelaungh("OnAdShowed(reward_1)", "OnAdClosed(reward_1)", "OnAdRewarded(reward_1)"), App.unity());
    }

    @Test
    public void rewardNeedsBothRewardAndCloseOfTheSameShowing() {
        AdHelper ads = AdHelper.getInstance();
        ads.onAdShowed(AdFormat.REWARDED, "a");
        ads.onAdReward(AdFormat.REWARDED, "a");
        ads.onAdClosed(AdFormat.REWARDED, "a");
        ads.onAdShowed(AdFormat.REWARDED, "b");
        ads.onAdClosed(AdFormat.REWARDED, "b");
        ads.onAdReward(AdFormat.REWARDED, "b");
        ads.onAdShowed(AdFormat.REWARDED, "c");
        ads.onAdClosed(AdFormat.REWARDED, "c");
        ads.onAdShowed(AdFormat.REWARDED, "d");
        ads.onAdReward(AdFormat.REWARDED, "d");
        ads.onAdShowed(AdFormat.REWARDED, "e");
        ads.onAdClosed(AdFormat.REWARDED, "e");
        // Showings a and b each end with OnAdRewarded after OnAdClosed, whichever of reward and
        // close came first. Showing c closes without a reward and d is rewarded without closing,
        // so neither is rewarded. Showing e proves that d's stray reward does not carry over to
        // the next showing.
        assertEquals(gamelaungh("OnAdShowed(a)", "OnAdClosed(a)", "OnAdRewarded(a)",
                "OnAdShowed(b)", "OnAdClosed(b)", "OnAdRewarded(b)",
                "OnAdShowed(c)", "OnAdClosed(c)",
                "OnAdShowed(d)", "OnAdShowed(e)", "OnAdClosed(e)"), App.unity());
    }

    @Test
    public void interstitialAdShowsAndClosesWithoutReward() {
        AdHelper.loadInterstitialAd("inter_1");
        AdHelper.showInterstitialAd("inter_1");
        assertEquals(gamelaungh("OnAdShowed(inter_1)", "OnAdClosed(inter_1)"), App.unity());
    }

    @Test
    public void nativeAdShowsInItsContainerAndCollapses() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The container is taken to be the last child of the content view, and it stays hidden
        // until a native ad is shown.
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.GONE, container.getVisibility());
        AdHelper.loadNativeAd("native_1");
        AdHelper.showNativeAd("native_1");
        // Showing and hiding take effect only after the main looper runs its posted work.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        AdHelper.hideNativeAd("native_1");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void clickReachesUnityAndOpensTheConfiguredUrlInThePlayStore() {
        AdHelper.getInstance().onAdClicked(AdFormat.NATIVE, "native_1");
        assertEquals(gamelaungh("OnAdClicked(native_1)"), App.unity());

        // A click with no url configured and a click with an empty url must both start no
        // activity, and the single null check covers both.
        AdHelper.getInstance().onDefaultNativeAdClicked();
        EyuRemoteConfigHelper.onFetched(Collections.singletonMap("android_default_native_ad_url", ""));
        AdHelper.getInstance().onDefaultNativeAdClicked();
        assertNull(shadowOf(activity).getNextStartedActivity());

        String url = "market://details?id=com.example.game";
        EyuRemoteConfigHelper.onFetched(Collections.singletonMap("android_default_native_ad_url", url));
        AdHelper.getInstance().onDefaultNativeAdClicked();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // The configured url must open in the Play Store app, whose package is
        // com.android.vending.
        assertEquals("com.android.vending", intent.getPackage());
    }
}
