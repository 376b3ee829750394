package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for SAL's PluginSettings: settings kept in memory.
 */
public class PluginSettings {
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Get a stored value
     * @param key Key
     * @return value or null
     */
    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Store a value
     * @param key Key
     * @param value Value
     * @return the previous value
     */
    public Object put(String key, Object value) {
        return values.put(key, value);
    }
}
