/*
 * Reads and writes one API key value in Jira's global plugin settings, running each access inside
 * a SAL transaction. getSettings builds a fresh Settings object from the stored value on each
 * call. setSettings overwrites the stored value with the one carried by the given Settings. Both
 * open the global settings store inside their callback, so no settings state is kept between
 * calls.
 */
package me.getscreen.jira.plugin.config;

import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SettingsManager {

    private final Logger logger = LoggerFactory.getLogger(SettingsManager.class);

    /**
     * Storage key for the API key; the read and the write must use the same key, or a saved value
     * would never be read back.
     */
    private final String KEY_API_KEY = "apiKey";

    @JiraImport
    private final transient PluginSettingsFactory pluginSettingsFactory;

    @JiraImport
    private final transient TransactionTemplate transactionTemplate;

    @Inject
    public SettingsManager(PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Get plugin settings
     * @return Settings
     */
    public Settings getSettings() {
        // The callback's return value becomes the return value of execute, which is how the
        // Settings built inside the transaction reaches the caller.
        return this.transactionTemplate.execute(new TransactionCallback<Settings>() {
            public Settings doInTransaction() {
                PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
                Settings settings = new Settings();
                // The stored value is cast to String, so a value of another type under this key
                // would fail here with a ClassCastException inside the transaction.
                settings.setApiKey((String) pluginSettings.get(KEY_API_KEY));
                return settings;
            }
        });
    }

    /**
     * Set plugin settings
     * @param settings Settings
     */
    public void setSettings(final Settings settings) {
        // The settings parameter is captured by the anonymous callback, which is why it is final;
        // a null argument fails on getApiKey inside the transaction.
        this.transactionTemplate.execute(new TransactionCallback<Void>() {
            public Void doInTransaction() {
                PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
                pluginSettings.put(KEY_API_KEY, settings.getApiKey());
                logger.debug("Setting has been updated");
                return null;
            }
        });
    }
}
