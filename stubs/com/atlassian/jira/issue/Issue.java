/*
 * Holds only id, key and creator, fixed at construction, whereas Jira's Issue is an interface with
 * many more getters.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Stand-in for Jira's Issue: id, key and creator.
 */
public class Issue {
    private final Long id;
    private final String key;
    private final ApplicationUser creator;

    public Issue(Long id, String key, ApplicationUser creator) {
        this.id = id;
        this.key = key;
        this.creator = creator;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public ApplicationUser getCreator() {
        return creator;
    }
}
