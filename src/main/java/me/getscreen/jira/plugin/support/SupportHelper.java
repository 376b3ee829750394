/*
 * Reads and claims Support rows by issue id, using each row's updating flag as a claim marker.
 * Callers run these methods inside a transaction and then check isUpdating() to learn whether this
 * instance set the claim.
 */
package me.getscreen.jira.plugin.support;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class SupportHelper {
   private final transient ActiveObjects activeObjects;
   /**
    * True only when the last createSupport or updateSupport call on this instance set the row's
    * flag; each of those calls resets it first, so a result from an earlier call cannot carry
    * over.
    */
   private boolean isUpdating;

   public SupportHelper(ActiveObjects activeObjects) {
      this.activeObjects = activeObjects;
   }

   public boolean isUpdating() {
      return isUpdating;
   }

   public Support findSupport(long issueId) {
      Support[] supports = activeObjects.find(Support.class, Query.select()
         .where("ISSUE_ID = ?", issueId)
         .limit(1));

      // The unique issue id allows at most one row; when none is found the result is null.
      return supports != null && supports.length == 1 ? supports[0] : null;
   }

   public Support createSupport(long issueId) {
      isUpdating = false;

      Support support = findSupport(issueId);
      if (support == null) {
         support = activeObjects.create(Support.class);
         support.setIssueId(issueId);
         support.setUpdating(true);
         support.save();
         isUpdating = true;
      } else if (support.getStatus() == 3 && !support.isUpdating()) {
         // an existing record in status 3 may be requested again
         support.setUpdating(true);
         support.save();
         isUpdating = true;
      }

      return support;
   }

   /**
    * Returns the record even when it is already claimed, with isUpdating() false, so callers must
    * check that flag before contacting the remote side.
    */
   public Support updateSupport(long issueId) {
      isUpdating = false;

      Support support = findSupport(issueId);
      if (support != null && !support.isUpdating()) {
         support.setUpdating(true);
         support.save();
         isUpdating = true;
      }

      return support;
   }

   public static List<Long> listIssues(ActiveObjects activeObjects) {
      Support[] supports = activeObjects.find(Support.class);
      List<Long> issues = new ArrayList<Long>(supports.length);
      for (Support support : supports) {
         issues.add(support.getIssueId());
      }
      return issues;
   }

   /**
    * Clears the flag on every claimed row at once, releasing all claims.
    */
   public static void resetAll(ActiveObjects activeObjects) {
      Support[] supports = activeObjects.find(Support.class, Query.select()
         .where("UPDATING = ?", Boolean.TRUE));
      for (Support support : supports) {
         support.setUpdating(false);
         support.save();
      }
   }
}
