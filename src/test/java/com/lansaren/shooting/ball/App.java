/*
 * Test entry point. launch resets the fake PlayStore and the log, then builds EyuActivity through
 * its full setup and idles the main looper so that posted startup work has run. logs and unity
 * read the messages back by tag, and unity reads the Unity tag.
 */
package com.lansaren.shooting.ball;

import android.util.Log;

import com.android.billingclient.api.PlayStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: launches EyuActivity as Android does, from an empty store and log, and reads what
 * reached Unity.
 */
public final class App {
    public static ActivityController<EyuActivity> launch() {
        PlayStore.reset();
        ShadowLog.clear();
        ActivityController<EyuActivity> app = Robolectric.buildActivity(EyuActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return app;
    }

    /**
     * Only the message text is kept, and the level and throwable are dropped.
     */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> unity() {
        return logs("Unity");
    }
}
