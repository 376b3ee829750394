package com.atlassian.jira.issue;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Jira's IssueManager: the issues that exist in this Jira, by id.
 */
public class IssueManager {
    private final Map<Long, Issue> issues = new HashMap<Long, Issue>();

    public IssueManager(Issue... issues) {
        for (Issue issue : issues) {
            this.issues.put(issue.getId(), issue);
        }
    }

    /**
     * Get issue by id
     * @param id Issue id
     * @return Issue or null
     */
    public Issue getIssueObject(Long id) {
        return issues.get(id);
    }
}
