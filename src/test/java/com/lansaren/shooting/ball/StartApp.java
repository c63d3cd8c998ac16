package com.lansaren.shooting.ball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches EyuActivity as Android does and runs it through its lifecycle, with the
 * log on standard output. Between the steps the main looper runs what was posted to it, as on a
 * device. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<EyuActivity> app = Robolectric.buildActivity(EyuActivity.class).create().start().resume();
        ShadowLooper.idleMainLooper();
        app.pause().resume();
        ShadowLooper.idleMainLooper();
        app.pause().stop().destroy();
    }
}
