package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Jira's CommentManager: keeps each comment and prints it.
 */
public class CommentManager {
    private final List<String> comments = new CopyOnWriteArrayList<String>();

    /**
     * Post a comment
     */
    public void create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId,
            Date created, Map<String, JSONObject> commentProperties, boolean dispatchEvent) {
        String comment = issue.getKey() + " by " + (author == null ? null : author.getName())
                + " " + commentProperties + ": " + body;
        comments.add(comment);
        System.out.println("Comment on " + comment);
    }

    /**
     * Get all comments posted, each as printed
     * @return List
     */
    public List<String> getComments() {
        return comments;
    }
}
