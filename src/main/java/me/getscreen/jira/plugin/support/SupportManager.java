/*
 * Keeps each issue's Support row in step with the remote support service reached through
 * GsRestApi, and posts matching issue comments. Every operation returns null at once when settings
 * are not configured. Create and refresh follow the same order: claim the row's updating flag in
 * one transaction, call the remote API outside any transaction, then read the row again in a
 * second transaction to store or delete the result and clear the flag, and only after that post a
 * comment. Delete takes no claim and removes the row once the remote side confirms the close or no
 * longer knows the session.
 */
package me.getscreen.jira.plugin.support;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.core.Response;

import me.getscreen.jira.plugin.config.Settings;
import me.getscreen.jira.plugin.config.SettingsManager;
import me.getscreen.rest.GsResponse;
import me.getscreen.rest.GsRestApi;
import me.getscreen.rest.GsSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SupportManager {
   private static final Logger logger = LoggerFactory.getLogger(SupportManager.class);

   @Inject
   private final transient SettingsManager settingsManager;
   @Inject
   private final transient SupportComments supportComments;
   @JiraImport
   private final transient IssueManager issueManager;
   @JiraImport
   private final transient ActiveObjects activeObjects;

   @Inject
   public SupportManager(
      SettingsManager settingsManager,
      SupportComments supportComments,
      IssueManager issueManager,
      ActiveObjects activeObjects)
   {
      this.settingsManager = settingsManager;
      this.supportComments = supportComments;
      this.issueManager = issueManager;
      this.activeObjects = activeObjects;
   }

   /**
    * Clears every updating flag in one transaction, releasing claims that were never ended.
    */
   public void resetAll() {
      activeObjects.executeInTransaction(new TransactionCallback<Void>() {
         @Override
         public Void doInTransaction() {
            SupportHelper.resetAll(activeObjects);
            return null;
         }
      });
   }

   /**
    * Releases the claim on one issue's row and does nothing when the row no longer exists, for
    * example after a deletion.
    */
   public void endUpdating(long issueId) {
      final SupportHelper helper = new SupportHelper(activeObjects);
      activeObjects.executeInTransaction(new TransactionCallback<Void>() {
         @Override
         public Void doInTransaction() {
            Support support = helper.findSupport(issueId);
            if (support != null) {
               support.setUpdating(false);
               support.save();
            }
            return null;
         }
      });
   }

   public void refreshAll() {
      final Settings settings = settingsManager.getSettings();
      if (!settings.isConfigured()) {
         return;
      }

      // Ids are gathered in one short transaction and each issue is then refreshed on its own, so
      // no remote call runs inside a shared transaction.
      List<Long> issues = activeObjects.executeInTransaction(new TransactionCallback<List<Long>>() {
         @Override
         public List<Long> doInTransaction() {
            return SupportHelper.listIssues(activeObjects);
         }
      });

      if (issues != null) {
         logger.debug("Refreshing supports is started");
         for (Long issueId : issues) {
            try {
               Issue issue = issueManager.getIssueObject(issueId);
               if (issue != null) {
                  // The issue creator is used as the author of any comment; an exception for one
                  // issue is logged and the loop continues with the next.
                  refreshSupport(issue.getCreator(), issue);
               }
            } catch (Exception ex) {
               logger.error("Exception during refresh support", ex);
            }
         }
         logger.debug("Refreshing supports is finished");
      }
   }

   public Support createSupport(ApplicationUser author, final Issue issue) throws IOException, URISyntaxException {
      final Settings settings = settingsManager.getSettings();
      if (!settings.isConfigured()) {
         return null;
      }

      final SupportHelper helper = new SupportHelper(activeObjects);
      Support support = activeObjects.executeInTransaction(new TransactionCallback<Support>() {
         @Override
         public Support doInTransaction() {
            return helper.createSupport(issue.getId());
         }
      });

      if (support == null) {
         return null;
      }

      // The remote session is created only when this call claimed the row, meaning a new row or an
      // existing one in status 3 that was not being updated; otherwise the stored row is returned
      // unchanged.
      if (helper.isUpdating()) {
         try {
            GsRestApi api = new GsRestApi(settings.getApiKey());
            final GsResponse<GsSupport> response = api.createSupport(issue.getKey());
            logger.debug("Create support received response = {}", response.getStatusCode());

            support = activeObjects.executeInTransaction(new TransactionCallback<Support>() {
               @Override
               public Support doInTransaction() {
                  // The row is looked up again because the first transaction has ended; any status
                  // other than 200 deletes the row and yields null, so no comment is posted.
                  Support support = helper.findSupport(issue.getId());
                  if (support != null) {
                     if (response.getStatusCode() == Response.Status.OK.getStatusCode()) {
                        support.setExternalId(response.getData().getId());
                        support.setStatus(response.getData().getStatus());
                        support.setInviteUrl(response.getData().getInviteUrl());
                        support.setConnectUrl(response.getData().getConnectUrl());
                     } else {
                        activeObjects.delete(support);
                        return null;
                     }

                     support.setUpdating(false);
                     support.save();
                  }
                  return support;
               }
            });
            if (support != null) {
               supportComments.postCreate(author, issue, support);
            }
         } catch (Exception ex) {
            // The claim is released before the exception is passed on, so a later call can try
            // again.
            endUpdating(support.getIssueId());
            throw ex;
         }
      }

      return support;
   }

   public Support refreshSupport(final ApplicationUser author, final Issue issue) {
      final Settings settings = settingsManager.getSettings();
      if (!settings.isConfigured()) {
         return null;
      }

      final SupportHelper helper = new SupportHelper(activeObjects);
      Support support = activeObjects.executeInTransaction(new TransactionCallback<Support>() {
         @Override
         public Support doInTransaction() {
            return helper.updateSupport(issue.getId());
         }
      });

      if (support == null) {
         return null;
      }

      // Without the claim, for example while another refresh holds it, the stored row is returned
      // without contacting the remote side.
      if (helper.isUpdating()) {
         try {
            support.getStatus();

            final GsRestApi api = new GsRestApi(settings.getApiKey());
            final GsResponse<GsSupport> response = api.infoSupport(support.getExternalId());
            logger.debug("Refresh support received response = {}", response.getStatusCode());

            final Support updateSupport = activeObjects.executeInTransaction(new TransactionCallback<Support>() {
               @Override
               public Support doInTransaction() {
                  Support support = helper.findSupport(issue.getId());
                  if (support != null) {
                     if (response.getStatusCode() == Response.Status.OK.getStatusCode()) {
                        // Remote status 3 or a 404 removes the row and yields null; any other
                        // non-200 code keeps the stored fields and only clears the flag.
                        if (response.getData().getStatus() == 3) {
                           activeObjects.delete(support);
                           return null;
                        }

                        support.setExternalId(response.getData().getId());
                        support.setStatus(response.getData().getStatus());
                        support.setInviteUrl(response.getData().getInviteUrl());
                        support.setConnectUrl(response.getData().getConnectUrl());
                     } else if (response.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                        activeObjects.delete(support);
                        return null;
                     }

                     support.setUpdating(false);
                     support.save();
                  }
                  return support;
               }
            });

            // A deleted row posts the closed comment; otherwise the row read before the remote
            // call is passed as the previous state, so stored 0 and remote 1 posts the connected
            // comment.
            if (updateSupport == null) {
               supportComments.postDelete(author, issue, support);
            } else {
               supportComments.postUpdate(author, issue, updateSupport, support);
            }

            support = updateSupport;
         } catch (Exception ex) {
            logger.error("Exception for request infoSupport", ex);
         } finally {
            if (support != null) {
               endUpdating(support.getIssueId());
            }
         }
      }

      return support;
   }

   /**
    * Asks the remote side to close the session without claiming the row; exceptions from the
    * remote call propagate and leave the row untouched.
    */
   public Support deleteSupport(ApplicationUser author, final Issue issue) throws IOException, URISyntaxException {
      Settings settings = settingsManager.getSettings();
      if (!settings.isConfigured()) {
         return null;
      }

      final SupportHelper helper = new SupportHelper(activeObjects);
      Support support = activeObjects.executeInTransaction(new TransactionCallback<Support>() {
         @Override
         public Support doInTransaction() {
            return helper.findSupport(issue.getId());
         }
      });

      if (support == null) {
         return null;
      }

      GsRestApi api = new GsRestApi(settings.getApiKey());
      final int statusCode = api.closeSupport(support.getExternalId());
      logger.debug("Delete support received response = {}", statusCode);

      Support updatedSupport = activeObjects.executeInTransaction(new TransactionCallback<Support>() {
         @Override
         public Support doInTransaction() {
            Support support = helper.findSupport(issue.getId());
            // Both 200 and 404 count as closed, so the row is deleted and null is returned; any
            // other code returns the row as stored and posts no comment.
            if ((statusCode == Response.Status.OK.getStatusCode() || statusCode == Response.Status.NOT_FOUND.getStatusCode())
               && support != null) {
               activeObjects.delete(support);
               return null;
            }
            return support;
         }
      });

      if (updatedSupport == null) {
         supportComments.postDelete(author, issue, support);
      }

      support = updatedSupport;
      return support;
   }
}
