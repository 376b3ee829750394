package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for SAL's PluginSettings: settings kept in memory.
 */
public class PluginSettings {
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /**
     * Get a stored value
     * @param key Key
     * @return value or null
     */
    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Store a value; null removes it
     * @param key Key
     * @param value Value
     * @return the previous value
     */
    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
