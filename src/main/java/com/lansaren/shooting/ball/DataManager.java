/*
 * Keeps the game's user data as a map of keys to JSON objects, stored locally in SharedPreferences
 * and pushed to Firebase Realtime Database under the signed-in user. setup must run first: it
 * loads the cached map and a per-install UUID that serves as the device id. After setUser,
 * listenToUser claims the account for this device, starts a one-minute sync timer and watches the
 * device node, and it stops syncing when another device id appears there. saveData marks the map
 * dirty, and syncData writes it to this device's branch only when isNeedSyncData allows, while
 * loadData reads the shared master node. onPause flushes and stops the timer, and onResume
 * restarts it.
 */
package com.lansaren.shooting.ball;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import ca.fuzzlesoft.JsonCompose;
import ca.fuzzlesoft.JsonParse;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DataManager {
    /**
     * Delay between background syncs in milliseconds: 60 * 1000 = 60000, one minute.
     */
    public static int SyncDataInterval = 60 * 1000;
    private static String TAG = "DataManager";
    public static String KEY_USER_DATA = "KEY_USER_DATA";
    public static String KEY_USER_UUID = "KEY_USER_UUID";

    public static String USERS_PATH = "users";
    public static String MASTERS_PATH = "masters";
    public static String DEVICE_PATH = "device";
    public static String CUR_DEVICE_PATH = "cur_device";
    public static String BRANCHES_PATH = "branches";
    private static Activity sActivity;
    private static DataManager sInstance;
    private SharedPreferences sharedPreferences;
    /**
     * True when local changes have not yet reached the server; saveData and a failed sync set it,
     * and it is cleared just before a write starts.
     */
    private boolean isDirty;
    private Map<String, Object> userDataMap;
    private String userId;
    private String deviceId;
    /**
     * While true, isNeedSyncData refuses to sync. loadData(true) sets it, and setup or
     * setWaitLoginConfirm(false) clears it.
     */
    private boolean waitLoginConfirm;
    private Handler timerHandler;
    private DatabaseReference deviceReference;
    private ValueEventListener deviceListener;

    private boolean hasEnterBackground;
    /**
     * Re-posts itself after each run, so once started it syncs every SyncDataInterval until
     * stopSyncTimer removes it.
     */
    private Runnable syncDataRunnable = new Runnable() {
        @Override
        public void run() {
            syncData(null);
            timerHandler.postDelayed(this, SyncDataInterval);
        }
    };

    public static DataManager getInstance(){
        if(sInstance == null){
            sInstance = new DataManager();
        }
        return  sInstance;
    }

    private String getDevicePath()
    {
        // Each path getter returns null before setUser. For user "u1" this gives
        // "/users/u1/masters/device"; writes go to a per-device branch under "branches", while
        // reads come from "masters/master".
        if(userId != null)
        {
            return String.format("/%s/%s/%s/%s", USERS_PATH, userId, MASTERS_PATH, DEVICE_PATH);
        }
        return null;
    }

    private String getUserDataWritePath()
    {
        if(userId != null)
        {
            return String.format("/%s/%s/%s/%s", USERS_PATH, userId, BRANCHES_PATH, deviceId);
        }
        return null;
    }

    private String getUserDataReadPath()
    {
        if(userId != null)
        {
            return String.format("/%s/%s/%s/%s", USERS_PATH, userId, MASTERS_PATH, "master");
        }
        return null;
    }

    private String getUUID()
    {
        // Returns the stored install id, creating and saving a random UUID on the first call or
        // whenever the stored value is empty.
        String uuid = sharedPreferences.getString(KEY_USER_UUID, null);
        if(uuid == null || uuid.isEmpty())
        {
            uuid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(KEY_USER_UUID, uuid).apply();
        }
        return uuid;
    }

    public void setup(UnityPlayerActivity activity)
    {
        // Must precede every other instance method, since they use sharedPreferences and
        // userDataMap. Cached JSON that cannot be parsed is logged, and the map starts empty.
        sActivity = activity;
        sharedPreferences = sActivity.getSharedPreferences(KEY_USER_DATA, Context.MODE_PRIVATE);
        deviceId = getUUID();
        waitLoginConfirm = false;
        String userData = sharedPreferences.getString(KEY_USER_DATA, null);
        if(userData != null){
            try
            {
                userDataMap = JsonParse.map(userData);
            }
            catch (Exception e)
            {
                Log.w(TAG, "setup init userDataMap error", e);
            }
        }
        if(userDataMap == null){
            userDataMap = new HashMap<>();
        }
    }

    public void saveData(String key, Map<String, Object> data){
        // Replaces the whole entry for the key, rewrites the full map as JSON and marks it dirty.
        // If composing fails, the map still holds the new entry but is neither saved nor marked
        // dirty.
        userDataMap.put(key, data);
        try{
            String userDataStr = JsonCompose.compose(userDataMap);
            sharedPreferences.edit().putString(KEY_USER_DATA, userDataStr).apply();
            isDirty = true;
        }catch (Exception e){
            Log.w(TAG, "saveData error, e=",e );
        }


    }

    public Map<String, Object> getData(String key){
        Map<String, Object> data = null;
        try {
            // The cast checks only that the value is a Map, so an absent key or a non-map value
            // gives null.
            data = (Map<String, Object>)userDataMap.get(key);
        }catch (Exception e){
            Log.w(TAG, "getData error, e="+ e);
        }
        return data;
    }

    public void replaceUserData(Map<String, Object> userData)
    {
        // Swaps in the given map as it is and persists it. isDirty is left untouched, so this call
        // alone triggers no upload.
        userDataMap = userData;
        try{
            String userDataStr = JsonCompose.compose(userDataMap);
            sharedPreferences.edit().putString(KEY_USER_DATA, userDataStr).apply();
        }catch (Exception e){
            Log.w(TAG, "replaceUserData error, e=",e );
        }
    }

    public Map<String, Object> getUserData()
    {
        return userDataMap;
    }

    public void loadData(final boolean needAck, final LoadDataCallback callback){
        // Reads the master node once and passes its value to the callback; that value can be null
        // if nothing is stored there. Without a user it returns without calling the callback. With
        // needAck, syncing is blocked until setWaitLoginConfirm(false), so no upload can replace
        // the server copy before the caller confirms.
        final String path = getUserDataReadPath();
        if(path == null){
            Log.d(TAG, "loadData, path = null");
            return;
        }
        if(needAck){
            waitLoginConfirm = true;
        }
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                callback.onSuccess((Map<String, Object>) snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onFail(error.toException());
            }
        });
    }

    /**
     * When another device logs in to this user, this device stops syncing, so two devices never
     * write into one account at once.
     */
    public void listenToUser(){
        final String devicePath = getDevicePath();
        if(devicePath == null){
            return;
        }
        updateLoginDevice();
        startSyncTimer();
        deviceListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Object curDevice = snapshot.child(CUR_DEVICE_PATH).getValue();
                // A null value or this device's own id keeps syncing going; any other id stops the
                // timer, clears the user and removes this listener.
                if(curDevice != null && !curDevice.equals(deviceId)){
                    Log.d(TAG, "listenToUser, logged in on another device: " + curDevice);
                    stopListenToUser();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w(TAG, "listenToUser error", error.toException());
            }
        };
        deviceReference = FirebaseDatabase.getInstance().getReference(devicePath);
        deviceReference.addValueEventListener(deviceListener);
    }

    public void syncData(final SyncDataCallcack callback){
        // The callback may be null, and when nothing needs syncing it reports success at once.
        if(!isNeedSyncData()){
            if(callback != null){
                callback.onSuccess();
            }
            return;
        }
        // Clearing isDirty before the write lets edits made while the write is in flight mark the
        // map dirty again; a failed write sets it back so the next tick retries.
        isDirty = false;
        // The write path is non-null here because isNeedSyncData already required a user.
        FirebaseDatabase.getInstance().getReference(getUserDataWritePath()).setValue(userDataMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if(error != null){
                    Exception e = error.toException();
                    Log.w(TAG, "syncData error", e);
                    isDirty = true;
                    if(callback != null){
                        callback.onFail(e);
                    }
                }else if(callback != null){
                    callback.onSuccess();
                }
            }
        });
    }

    public boolean isNeedSyncData()
    {
        // All four conditions must hold: a user, unsaved changes, a non-empty map and no pending
        // login confirmation, so an empty map is never uploaded.
        return userId != null && isDirty && !userDataMap.isEmpty() && !waitLoginConfirm;
    }

    public void startSyncTimer()
    {
        // Only one timer runs at a time, since a non-null handler means one is already scheduled.
        // new Handler() binds to the calling thread's looper, so the caller must be on a looper
        // thread such as the main thread.
        if(userId != null && timerHandler == null)
        {
            timerHandler = new Handler();
            timerHandler.postDelayed(syncDataRunnable, SyncDataInterval);
        }
    }

    public void stopSyncTimer()
    {
        if(timerHandler != null)
        {
            timerHandler.removeCallbacks(syncDataRunnable);
            timerHandler = null;
        }
    }

    public void cleanUserData()
    {
        // Clears the map in memory and the saved copy but leaves isDirty alone; isNeedSyncData
        // skips an empty map, so this does not wipe the server data.
        userDataMap.clear();
        sharedPreferences.edit().remove(KEY_USER_DATA).apply();
    }

    public void updateLoginDevice()
    {
        final String devicePath = getDevicePath();
        if(devicePath == null){
            return;
        }
        Map<String, Object> writeMap = new HashMap<String, Object>(){{
            put(CUR_DEVICE_PATH, deviceId);
        }};
        // Overwrites the whole device node with a single cur_device entry; the null listener means
        // the result of the write is not checked.
        FirebaseDatabase.getInstance().getReference(devicePath).setValue(writeMap, null);
    }

    public void setUser(String uid)
    {
        userId = uid;
    }

    public void stopListenToUser()
    {
        // With userId null every path getter returns null and isNeedSyncData is false, so later
        // syncs and loads do nothing until setUser is called again.
        userId = null;
        stopSyncTimer();
        if(deviceReference != null)
        {
            deviceReference.removeEventListener(deviceListener);
            deviceReference = null;
        }
    }

    public void onResume()
    {
        // Restarts the timer only after a matching onPause, and startSyncTimer also requires a
        // user.
        if(hasEnterBackground)
        {
            hasEnterBackground = false;
            startSyncTimer();
        }
    }

    public void onPause()
    {
        hasEnterBackground = true;
        // Flushes pending changes once before stopping the timer; the write finishes
        // asynchronously.
        syncData(null);
        stopSyncTimer();
    }

    public void setWaitLoginConfirm(boolean waitConfirm)
    {
        waitLoginConfirm = waitConfirm;
    }

    public static void saveData(String key, String value)
    {
        try
        {
            // Static bridge that takes JSON text. A value that does not parse to an object is
            // logged and dropped, and stored data stays unchanged.
            Map<String, Object> data = JsonParse.map(value);
            if(data != null){
                getInstance().saveData(key, data);
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "saveData error, e=", e );
        }
    }

    public static String getDataWithKey(String key)
    {
        // Returns the entry as JSON text, or null when the key is absent, the value is not a map,
        // or composing fails.
        String result = null;
        Map<String, Object> data = getInstance().getData(key);
        if(data == null){
            return null;
        }
        try
        {
            result = JsonCompose.compose(data);
        }
        catch (Exception e)
        {
            Log.w(TAG, "getDataWithKey error, e=", e );
        }
        return result;
    }

    public static void cleanData(){
        getInstance().cleanUserData();
    }


    public static interface SyncDataCallcack {
        void onSuccess();

        void onFail(Exception e);
    }

    public static interface LoadDataCallback {
        void onSuccess(Map<String, Object> userData);

        void onFail(Exception e);
    }
}
