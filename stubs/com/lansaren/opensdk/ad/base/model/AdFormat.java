// Stand-in for the game's ad SDK (the maker's own, not to be had): the ad formats.
package com.lansaren.opensdk.ad.base.model;

public enum AdFormat {
    REWARDED("rewarded"), INTERSTITIAL("interstitial"), NATIVE("native");

    private final String label;

    AdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
