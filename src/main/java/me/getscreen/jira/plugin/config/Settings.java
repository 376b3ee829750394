package me.getscreen.jira.plugin.config;

/**
 * Plugin settings
 */
public class Settings {

    private String apiKey;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Check if API key is set
     * @return boolean
     */
    public boolean isConfigured() {
        return apiKey != null && !apiKey.isEmpty();
    }
}
