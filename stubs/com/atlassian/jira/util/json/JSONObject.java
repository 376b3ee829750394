package com.atlassian.jira.util.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Jira's JSONObject: keeps the values put in it.
 */
public class JSONObject {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Put a value
     * @param key Key
     * @param value Value
     * @return this
     */
    public JSONObject put(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        // This gives map form such as {internal=true}, whereas Jira's JSONObject gives JSON text.
        return values.toString();
    }
}
