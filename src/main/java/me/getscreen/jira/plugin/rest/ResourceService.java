/*
 * Exposes REST endpoints that create, delete and read the support tied to a Jira issue, plus a
 * bare test endpoint. The three issue endpoints take the same path: get the logged-in user, load
 * the issue through IssueService as that user, answer 403 when no issue comes back, then call
 * SupportManager and map the returned Support into a ResourceModel. A null Support becomes
 * STATUS_NONE with empty URLs. Any exception is logged and turned into a 500 with no body. The
 * service keeps no state beyond its injected components.
 */
package me.getscreen.jira.plugin.rest;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import me.getscreen.jira.plugin.support.Support;
import me.getscreen.jira.plugin.support.SupportManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest service resource
 */
@Path("/")
public class ResourceService {

    private static final Logger logger = LoggerFactory.getLogger(ResourceService.class);

    @JiraImport
    private final transient JiraAuthenticationContext authenticationContext;

    @JiraImport
    private final transient IssueService issueService;

    @Inject
    private final transient SupportManager supportManager;

    @Inject
    public ResourceService(JiraAuthenticationContext authenticationContext, IssueService issueService, SupportManager supportManager) {
        logger.debug("Rest service created");
        this.authenticationContext = authenticationContext;
        this.issueService = issueService;
        this.supportManager = supportManager;
    }

    /**
     * Method only for test ajax REST
     * @return Response
     */
    @GET
    @Path("test")
    public Response test() {
        // The user lookup's result is discarded; the endpoint answers 200 whatever it returns.
        authenticationContext.getLoggedInUser();
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Map support status to resource model status
     * @param support Support
     * @return Int status value
     */
    private int getStatusFromSupport(Support support) {
        // Translates the support's own status into the ResourceModel scale. For example, a support
        // status of 1 gives STATUS_CONNECTED (3), and a status of 7 falls through to
        // STATUS_UNDEFINED (0).
        switch (support.getStatus()) {
            case 0:
                return ResourceModel.STATUS_NEW;
            case 1:
                return ResourceModel.STATUS_CONNECTED;
            case 2:
                return ResourceModel.STATUS_ACTIVE;
            case 3:
                return ResourceModel.STATUS_CLOSED;
        }
        return ResourceModel.STATUS_UNDEFINED;
    }

    /**
     * Get issue by Id
     * @param loggedUser Application user
     * @param issueId Issue id
     * @return Issue
     */
    private Issue getIssue(ApplicationUser loggedUser, long issueId) {
        // The lookup runs as the logged-in user rather than as a system user.
        IssueService.IssueResult issueResult = issueService.getIssue(loggedUser, issueId);
        // Both a null result and a result that holds no issue give null here, which every caller
        // turns into a 403.
        if (issueResult == null) {
            return null;
        }
        return issueResult.getIssue();
    }

    /**
     * Create support from UI
     * @param issueId Issue id
     * @return Response
     */
    @POST
    @Path("create")
    public Response create(@QueryParam("issueId") long issueId) {
        logger.debug("Create support for {}", issueId);
        // The requested issue id is echoed in every 200 body, even when no support exists.
        ResourceModel response = new ResourceModel();
        response.setIssueId(issueId);
        try {
            ApplicationUser loggedUser = authenticationContext.getLoggedInUser();
            Issue issue = getIssue(loggedUser, issueId);
            if (issue == null) {
                // This 403 is returned from inside the try, so it bypasses the 500 at the end.
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            Support support = supportManager.createSupport(loggedUser, issue);
            // A null Support leaves the URLs at their empty defaults and reports STATUS_NONE
            // instead of a mapped status.
            if (support != null) {
                response.setStatus(getStatusFromSupport(support));
                response.setConnectUrl(support.getConnectUrl());
                response.setInviteUrl(support.getInviteUrl());
            } else {
                response.setStatus(ResourceModel.STATUS_NONE);
            }
            return Response.ok(response).build();
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so control falls through to the 500
            // response below.
            logger.error("Exception for create support", ex);
        }
        // Reached only when the try block threw.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    /**
     * Delete support from UI
     * @param issueId Issue id
     * @return Response
     */
    @POST
    @Path("delete")
    public Response delete(@QueryParam("issueId") long issueId) {
        logger.debug("Delete support for {}", issueId);
        ResourceModel response = new ResourceModel();
        response.setIssueId(issueId);
        try {
            ApplicationUser loggedUser = authenticationContext.getLoggedInUser();
            Issue issue = getIssue(loggedUser, issueId);
            if (issue == null) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // The body reports the Support that deleteSupport returns, mapped as in create, or
            // STATUS_NONE when it returns null.
            Support support = supportManager.deleteSupport(loggedUser, issue);
            if (support != null) {
                response.setStatus(getStatusFromSupport(support));
                response.setConnectUrl(support.getConnectUrl());
                response.setInviteUrl(support.getInviteUrl());
            } else {
                response.setStatus(ResourceModel.STATUS_NONE);
            }
            return Response.ok(response).build();
        } catch (Exception ex) {
            logger.error("Exception for delete support", ex);
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    /**
     * Get support information from UI
     * @param issueId Issue id
     * @return Response
     */
    @GET
    @Path("get")
    public Response get(@QueryParam("issueId") long issueId) {
        logger.debug("Get support for {}", issueId);
        ResourceModel response = new ResourceModel();
        response.setIssueId(issueId);
        try {
            ApplicationUser loggedUser = authenticationContext.getLoggedInUser();
            Issue issue = getIssue(loggedUser, issueId);
            if (issue == null) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // The get endpoint goes through refreshSupport rather than a plain read, and maps its
            // result the same way as create and delete.
            Support support = supportManager.refreshSupport(loggedUser, issue);
            if (support != null) {
                response.setStatus(getStatusFromSupport(support));
                response.setConnectUrl(support.getConnectUrl());
                response.setInviteUrl(support.getInviteUrl());
            } else {
                response.setStatus(ResourceModel.STATUS_NONE);
            }
            return Response.ok(response).build();
        } catch (Exception ex) {
            logger.error("Exception for get support", ex);
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
}
