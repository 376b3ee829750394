/*
 * Carries the support state of one issue back to the REST client as an XML/JSON root element.
 * Field access is chosen, so JAXB binds the four annotated fields directly rather than going
 * through the getters and setters.
 */
package me.getscreen.jira.plugin.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceModel {

    /**
     * Status codes sent to the client: UNDEFINED for a support status that cannot be mapped, NONE
     * when no support comes back for the issue, and NEW to CLOSED for support states 0 to 3.
     */
    public static final int STATUS_UNDEFINED = 0;
    public static final int STATUS_NONE = 1;
    public static final int STATUS_NEW = 2;
    public static final int STATUS_CONNECTED = 3;
    public static final int STATUS_ACTIVE = 4;
    public static final int STATUS_CLOSED = 5;

    @XmlElement
    private int status;
    @XmlElement
    private long issueId;
    /**
     * The URLs start empty rather than null, so a response whose URLs are never set, as in the
     * STATUS_NONE case, still carries both fields.
     */
    @XmlElement
    private String connectUrl = "";
    @XmlElement
    private String inviteUrl = "";

    /**
     * JAXB needs this no-argument constructor to create instances when binding.
     */
    public ResourceModel() {

    }

    public ResourceModel(int status, long issueId, String connectUrl, String inviteUrl) {
        this.status = status;
        this.issueId = issueId;
        this.connectUrl = connectUrl;
        this.inviteUrl = inviteUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getIssueId() {
        return issueId;
    }

    public void setIssueId(long issueId) {
        this.issueId = issueId;
    }

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public void setInviteUrl(String inviteUrl) {
        this.inviteUrl = inviteUrl;
    }
}
