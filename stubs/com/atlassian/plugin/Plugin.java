package com.atlassian.plugin;

/**
 * Stand-in for atlassian-plugins' Plugin: a plugin known by its key.
 */
public class Plugin {
    private final String key;

    public Plugin(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
