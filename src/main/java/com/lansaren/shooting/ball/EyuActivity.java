/*
 * Each callback runs Unity's own handling first, except onDestroy. onCreate then passes this
 * activity to DeviceUtils before setting up ads, user data and billing in that order. Resume
 * reaches data and billing, while pause reaches only data.
 */
package com.lansaren.shooting.ball;

import android.os.Bundle;

import com.lansaren.shooting.ball.billing.GameBillingManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: sets up device utils, ads, user data and billing, and drives them from
 * its lifecycle.
 */
public class EyuActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.setMainActivity(this);
        AdHelper.getInstance().init(this);
        DataManager.getInstance().setup(this);
        GameBillingManager.getInstance().setup(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataManager.getInstance().onResume();
        GameBillingManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataManager.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        // Billing is torn down before super.onDestroy, the reverse of the order onCreate uses.
        GameBillingManager.getInstance().onDestroy();
        super.onDestroy();
    }
}
