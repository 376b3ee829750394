package com.atlassian.jira.user;

/**
 * Stand-in for Jira's ApplicationUser: a user known by name.
 */
public class ApplicationUser {
    private final String name;

    public ApplicationUser(String name) {
        this.name = name;
    }

    /**
     * Get user name
     * @return String
     */
    public String getName() {
        return name;
    }
}
