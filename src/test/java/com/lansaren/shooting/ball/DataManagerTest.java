/*
 * Robolectric tests of DataManager against the Firebase Realtime Database. They check that saved
 * JSON objects persist on the device and are copied to this device's branch under
 * /users/u1/branches on a timer, on pause, or not at all. Before each test the app is launched,
 * the user listener is stopped, and both local data and /users are wiped.
 */
package com.lansaren.shooting.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import ca.fuzzlesoft.JsonParse;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private static final String PROFILE = "{\"name\":\"say \\\"hi\\\"\",\"stats\":{\"level\":3},\"items\":[\"ball\",\"bat\"]}";
    private ActivityController<EyuActivity> app;
    private DataManager data;

    @Before
    public void launch() {
        app = App.launch();
        data = DataManager.getInstance();
        data.stopListenToUser();
        DataManager.cleanData();
        FirebaseDatabase.getInstance().getReference("/users").setValue(null, null);
    }

    /**
     * Returns null unless the listener has already run when addListenerForSingleValueEvent
     * returns, so the tests count on the database answering at once.
     */
    private static Object cloud(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return value[0];
    }

    /**
     * Advances the looper by exactly one SyncDataInterval, which is enough for the sync timer to
     * fire once.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DataManager.SyncDataInterval));
    }

    /**
     * Signs in as u1 and starts listening, then builds the branch path from the cur_device value
     * expected under masters/device.
     */
    private String branch() {
        data.setUser("u1");
        data.listenToUser();
        return "/users/u1/branches/" + ((Map<?, ?>) cloud("/users/u1/masters/device")).get("cur_device");
    }

    @Test
    public void dataIsKeptOnTheDeviceAcrossLaunches() {
        DataManager.saveData("profile", PROFILE);
        assertEquals(JsonParse.map(PROFILE), JsonParse.map(DataManager.getDataWithKey("profile")));
        // Clearing the in-memory map before relaunching shows that the value comes back from
        // device storage.
        data.getUserData().clear();
        App.launch();
        assertEquals(JsonParse.map(PROFILE), JsonParse.map(DataManager.getDataWithKey("profile")));
        DataManager.cleanData();
        assertNull(DataManager.getDataWithKey("profile"));
    }

    @Test
    public void onlyJsonObjectsAreStored() {
        DataManager.saveData("profile", PROFILE);
        // A truncated object and a JSON array are both refused, so the first save stands.
        // replaceUserData likewise leaves score unreadable through getDataWithKey.
        DataManager.saveData("profile", "{\"name\":");
        DataManager.saveData("profile", "[1,2]");
        assertEquals(JsonParse.map(PROFILE), JsonParse.map(DataManager.getDataWithKey("profile")));
        data.replaceUserData(JsonParse.map("{\"score\":5}"));
        assertNull(DataManager.getDataWithKey("score"));
    }

    @Test
    public void timerAndPauseSyncChangesToThisDevicesBranch() {
        String branch = branch();
        DataManager.saveData("profile", PROFILE);
        // Saving alone writes nothing remotely until the timer fires.
        assertNull(cloud(branch));
        tick();
        assertEquals(Collections.singletonMap("profile", JsonParse.map(PROFILE)), cloud(branch));
        // After the branch is deleted remotely, a tick with no new changes writes nothing back.
        FirebaseDatabase.getInstance().getReference(branch).setValue(null, null);
        tick();
        assertNull(cloud(branch));

        DataManager.saveData("profile", PROFILE);
        app.pause();
        assertEquals(Collections.singletonMap("profile", JsonParse.map(PROFILE)), cloud(branch));
        // While the app is paused the timer writes nothing, so the branch keeps only profile.
        // After resume the next tick adds other, making two keys.
        DataManager.saveData("other", "{}");
        tick();
        assertEquals(1, ((Map<?, ?>) cloud(branch)).size());
        app.resume();
        tick();
        assertEquals(2, ((Map<?, ?>) cloud(branch)).size());
    }

    @Test
    public void loadReadsTheMasterAndHoldsSyncUntilConfirmed() {
        String branch = branch();
        final List<Map<String, Object>> loaded = new ArrayList<>();
        DataManager.LoadDataCallback callback = new DataManager.LoadDataCallback() {
            @Override
            public void onSuccess(Map<String, Object> userData) {
                loaded.add(userData);
            }

            @Override
            public void onFail(Exception e) {
            }
        };
        // The first load finds no master and delivers null, while the second load, after a master
        // is written, delivers it.
        data.loadData(true, callback);
        FirebaseDatabase.getInstance().getReference("/users/u1/masters/master").setValue(JsonParse.map(PROFILE), null);
        data.loadData(true, callback);
        assertEquals(java.util.Arrays.asList(null, JsonParse.map(PROFILE)), loaded);

        DataManager.saveData("profile", PROFILE);
        tick();
        // While the login confirmation is still awaited a tick syncs nothing, and clearing the
        // wait lets the next tick write the branch.
        assertNull(cloud(branch));
        data.setWaitLoginConfirm(false);
        tick();
        assertTrue(cloud(branch) instanceof Map);
    }

    @Test
    public void aFailedSyncKeepsTheChangesToSyncAgain() {
        branch();
        DataManager.saveData("profile", PROFILE);
        // The non-JSON value makes the sync fail, and the single onFail call with isNeedSyncData
        // still true shows the changes are kept.
        data.getUserData().put("not json", new Object());
        final List<Exception> failures = new ArrayList<>();
        data.syncData(new DataManager.SyncDataCallcack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(Exception e) {
                failures.add(e);
            }
        });
        assertEquals(1, failures.size());
        assertTrue(data.isNeedSyncData());
    }

    @Test
    public void anotherDeviceLoggingInStopsThisOne() {
        String branch = branch();
        // Once another device holds cur_device, neither the tick nor the pause writes to this
        // branch, and no task is left scheduled.
        FirebaseDatabase.getInstance().getReference("/users/u1/masters/device")
                .setValue(Collections.singletonMap("cur_device", "other-device"), null);
        DataManager.saveData("profile", PROFILE);
        tick();
        app.pause();
        assertNull(cloud(branch));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void withoutAUserNothingIsSyncedOrLoaded() {
        DataManager.saveData("profile", PROFILE);
        final boolean[] synced = new boolean[1];
        data.syncData(new DataManager.SyncDataCallcack() {
            @Override
            public void onSuccess() {
                synced[0] = true;
            }

            @Override
            public void onFail(Exception e) {
            }
        });
        // With no user set, syncData reports success without writing anything and startSyncTimer
        // schedules nothing.
        data.startSyncTimer();
        assertTrue(synced[0]);
        assertNull(cloud("/users"));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
