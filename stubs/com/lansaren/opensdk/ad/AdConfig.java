// Stand-in for the game's ad SDK (the maker's own, not to be had): the raw JSON resources that configure it.
package com.lansaren.opensdk.ad;

import android.content.Context;

public class AdConfig {
    int adPlaceConfigResource;
    int adKeyConfigResource;
    int adGroupConfigResource;

    public void setAdPlaceConfigResource(Context context, int resource) {
        adPlaceConfigResource = resource;
    }

    public void setAdKeyConfigResource(Context context, int resource) {
        adKeyConfigResource = resource;
    }

    public void setAdGroupConfigResource(Context context, int resource) {
        adGroupConfigResource = resource;
    }
}
