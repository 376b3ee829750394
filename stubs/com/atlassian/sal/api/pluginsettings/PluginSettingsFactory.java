package com.atlassian.sal.api.pluginsettings;

/**
 * Stand-in for SAL's PluginSettingsFactory: hands out the one global settings store.
 */
public class PluginSettingsFactory {
    private final PluginSettings globalSettings = new PluginSettings();

    /**
     * Get the global settings
     * @return PluginSettings
     */
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
