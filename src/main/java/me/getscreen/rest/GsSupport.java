/*
 * Holds one support session as Gson fills it from the API's JSON by field name; keys absent from
 * the response leave 0 or null.
 */
package me.getscreen.rest;

/**
 * getscreen.me support
 */
public class GsSupport {

    private long id;
    private int status;
    private String inviteUrl;
    private String connectUrl;

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public String getConnectUrl() {
        return connectUrl;
    }
}
