package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Stand-in for Jira's IssueService: looks issues up in the IssueManager.
 */
public class IssueService {
    private final IssueManager issueManager;

    public IssueService(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    /**
     * Get issue for a user
     * @param user Application user
     * @param issueId Issue id
     * @return IssueResult, with no issue for an unknown id
     */
    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        return new IssueResult(issueManager.getIssueObject(issueId));
    }

    /**
     * Stand-in for the result of an issue lookup
     */
    public static class IssueResult {
        private final Issue issue;

        public IssueResult(Issue issue) {
            this.issue = issue;
        }

        public Issue getIssue() {
            return issue;
        }
    }
}
