/*
 * Active Objects entity stored in the Supports table, one row per issue because the issue id is
 * unique; it holds a remote session id, a numeric status, two URLs and an updating flag.
 */
package me.getscreen.jira.plugin.support;

import net.java.ao.Entity;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("Supports")
public interface Support extends Entity {
   @Unique
   long getIssueId();
   void setIssueId(long issueId);

   long getExternalId();
   void setExternalId(long externalId);

   int getStatus();
   void setStatus(int status);

   String getInviteUrl();
   void setInviteUrl(String inviteUrl);

   String getConnectUrl();
   void setConnectUrl(String connectUrl);

   boolean isUpdating();
   void setUpdating(boolean updating);
}
