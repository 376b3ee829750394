/*
 * Posts Jira comments on an issue when its support record is created, changes status or is closed,
 * with texts looked up in I18nHelper by the key constants. Each public method builds its text from
 * the record's fields and passes it to one private routine, which adds a visibility property and
 * swallows any failure.
 */
package me.getscreen.jira.plugin.support;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SupportComments {
   public static final String TEXT_COMMENT_CREATED = "me.getscreen.comment.created";
   public static final String TEXT_COMMENT_CONNECTED = "me.getscreen.comment.connected";
   public static final String TEXT_COMMENT_ACTIVE = "me.getscreen.comment.active";
   public static final String TEXT_COMMENT_CLOSED = "me.getscreen.comment.closed";

   @JiraImport
   private final transient CommentManager commentManager;
   @JiraImport
   private final transient I18nHelper i18nHelper;

   private static final Logger logger = LoggerFactory.getLogger(SupportComments.class);

   @Inject
   public SupportComments(CommentManager commentManager, I18nHelper i18nHelper) {
      this.commentManager = commentManager;
      this.i18nHelper = i18nHelper;
   }

   /**
    * Adds the text as a comment; internal true marks it for agents only and false makes it public
    * to customers, while the record is used only for logging.
    */
   private void postComment(ApplicationUser author, Issue issue, Support support, String comment, boolean internal) {
      logger.debug("Prepare for post comment for {}", support.getIssueId());
      try {
         JSONObject json = new JSONObject();
         json.put("internal", internal);

         Map<String, JSONObject> commentProperties = new HashMap<String, JSONObject>();
         commentProperties.put("sd.public.comment", json);

         // Null group level and role id leave the comment without Jira visibility limits, the
         // current time becomes its creation date, and the final true dispatches the comment
         // event.
         commentManager.create(issue, author, comment, null, null, new Date(), commentProperties, true);
      } catch (Exception ex) {
         // Failures are only logged, so callers never get an exception from posting.
         logger.error("Exception during post comment", ex);
      }
      logger.debug("Comment has been posted for {}", support.getIssueId());
   }

   public void postCreate(ApplicationUser author, Issue issue, Support support) {
      postComment(author, issue, support, i18nHelper.getText(TEXT_COMMENT_CREATED, support.getInviteUrl()), false);
   }

   /**
    * Only two status transitions produce a comment, both internal: previous 0 and current 1 posts
    * the connected text with the connect URL, and previous 1 and current 2 posts the active text;
    * any other pair, or a null record, posts nothing.
    */
   public void postUpdate(ApplicationUser author, Issue issue, Support support, Support prevSupport) {
      if (support == null || prevSupport == null) {
         return;
      }

      switch (support.getStatus()) {
         case 1:
            if (prevSupport.getStatus() == 0) {
               postComment(author, issue, support, i18nHelper.getText(TEXT_COMMENT_CONNECTED, support.getConnectUrl()), true);
            }
            break;
         case 2:
            if (prevSupport.getStatus() == 1) {
               postComment(author, issue, support, i18nHelper.getText(TEXT_COMMENT_ACTIVE), true);
            }
            break;
         default:
            break;
      }
   }

   public void postDelete(ApplicationUser author, Issue issue, Support support) {
      postComment(author, issue, support, i18nHelper.getText(TEXT_COMMENT_CLOSED), false);
   }
}
