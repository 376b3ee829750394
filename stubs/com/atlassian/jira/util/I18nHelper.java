package com.atlassian.jira.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for Jira's I18nHelper: texts from the plugin's i18n bundle.
 */
public class I18nHelper {
    private final ResourceBundle bundle;

    public I18nHelper(String location) {
        this.bundle = ResourceBundle.getBundle(location);
    }

    /**
     * Get text by key
     * @param key Text key
     * @param args Values for {0}, {1}...
     * @return String
     */
    public String getText(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
