/*
 * Always one fixed user, unlike Jira's per-request user.
 */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Stand-in for Jira's JiraAuthenticationContext: the one logged-in user.
 */
public class JiraAuthenticationContext {
    private final ApplicationUser loggedInUser;

    public JiraAuthenticationContext(ApplicationUser loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    public ApplicationUser getLoggedInUser() {
        return loggedInUser;
    }
}
