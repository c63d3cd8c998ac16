// Stand-in for the game's ad SDK (the maker's own, not to be had): its remote config, the fetched
// values held in a map, empty until a fetch puts some in.
package com.lansaren.opensdk.core;

import java.util.HashMap;
import java.util.Map;

public class EyuRemoteConfigHelper {
    private static final Map<String, String> sFetchedValues = new HashMap<>();

    public static void onFetched(Map<String, String> values) {
        sFetchedValues.clear();
        sFetchedValues.putAll(values);
    }

    public static String getString(String key) {
        return sFetchedValues.get(key);
    }
}
