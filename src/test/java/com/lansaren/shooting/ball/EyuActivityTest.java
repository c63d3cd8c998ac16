/*
 * Launches the app once and checks that each part came up: billing sent empty product and purchase
 * info to Unity, DeviceUtils knows the package, and DataManager holds a user data map.
 */
package com.lansaren.shooting.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyuActivityTest {
    @Test
    public void launchSetsEveryPartUp() {
        App.launch();
        assertTrue(App.unity().contains("BillingController.OnSkuDetailsUpdate({})"));
        assertTrue(App.unity().contains("BillingController.OnPurchasesInfoUpdate({})"));
        assertEquals("com.lansaren.shooting.ball", DeviceUtils.getPackageName());
        assertNotNull(DataManager.getInstance().getUserData());
    }
}
