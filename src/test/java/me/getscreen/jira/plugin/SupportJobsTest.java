/*
 * Runs the plugin's REST resource, lifecycle and scheduled job end to end. Each test gets a new
 * local getscreen.me API server that accepts "key", and a JiraLauncher that wires the plugin's
 * components over an in-memory database with issues DEMO-1 and DEMO-2. Tests call ResourceService
 * and PluginJobHandler directly, or over HTTP. They then check the Support rows, the API server's
 * state and the comments that CommentManager records in posting order.
 */
package me.getscreen.jira.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.JiraLauncher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.compat.JobInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import javax.ws.rs.core.Response;

import me.getscreen.api.GetscreenApiServer;
import me.getscreen.jira.plugin.config.Settings;
import me.getscreen.jira.plugin.rest.ResourceModel;
import me.getscreen.jira.plugin.service.PluginJobHandler;
import me.getscreen.jira.plugin.support.Support;
import me.getscreen.rest.GsRestApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The plugin's jobs, its components joined as the Jira stand-in joins them, against the getscreen.me API stand-in
 */
public class SupportJobsTest {

    /**
     * These match the ids JiraLauncher gives issues, 10000 plus the key's position, so DEMO-1
     * (first) is 10000 and DEMO-2 is 10001.
     */
    private static final long DEMO_1 = 10000L;
    private static final long DEMO_2 = 10001L;

    private GetscreenApiServer api;
    private JiraLauncher jira;

    @Before
    public void setUp() throws Exception {
        // Port 0 binds a free port, so the server's URL is known only after it starts; the system
        // property carries it to GsRestApi before any plugin code calls the API.
        api = new GetscreenApiServer(0, "key");
        System.setProperty(GsRestApi.API_URL_PROPERTY, api.getUrl());
        jira = start("key");
    }

    @After
    public void tearDown() {
        jira.stop();
        api.stop();
    }

    private JiraLauncher start(String apiKey) throws Exception {
        // Each launcher needs its own database name because H2 opens it with DB_CLOSE_DELAY=-1, so
        // it outlives the launcher; reusing a name would carry over an earlier test's Support
        // rows.
        return new JiraLauncher("test" + System.nanoTime(), "agent", apiKey, "DEMO-1", "DEMO-2");
    }

    private ResourceModel model(Response response) {
        assertEquals(200, response.getStatus());
        return (ResourceModel) response.getEntity();
    }

    /**
     * Comments are kept in posting order, so this is the newest; it throws on an empty list, so
     * call it only where a comment is expected.
     */
    private String lastComment() {
        List<String> comments = jira.commentManager.getComments();
        return comments.get(comments.size() - 1);
    }

    private Support[] supports() {
        return jira.activeObjects.find(Support.class);
    }

    /**
     * Returns only the HTTP status; requesting the API server's /invite and /connect links this
     * way is how tests make the customer and agent join.
     */
    private static int get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept", "application/json");
        return connection.getResponseCode();
    }

    @Test
    public void launchNeedsAllThreeLifecycleEventsAndStopUnschedules() {
        // A row with its updating flag set before launch shows below when the plugin clears such
        // flags.
        Support stale = jira.activeObjects.create(Support.class);
        stale.setIssueId(DEMO_2);
        stale.setUpdating(true);
        stale.save();

        // Two of the three steps, plus an enabled event for a plugin with another key, still
        // schedule no job and leave the flag set.
        jira.pluginLauncher.afterPropertiesSet();
        jira.eventPublisher.publish(new PluginEnabledEvent(new Plugin("other.plugin")));
        jira.pluginLauncher.onStart();
        assertNull(jira.scheduler.getJobInfo(PluginJobHandler.JOB_KEY_NAME));
        assertTrue(supports()[0].isUpdating());

        // Only an enabled event with this plugin's own key, after afterPropertiesSet and onStart
        // have run, schedules the job and clears the flag.
        jira.eventPublisher.publish(new PluginEnabledEvent(jira.plugin));
        assertNotNull(jira.scheduler.getJobInfo(PluginJobHandler.JOB_KEY_NAME));
        assertFalse(supports()[0].isUpdating());

        jira.pluginLauncher.onStop();
        assertNull(jira.scheduler.getJobInfo(PluginJobHandler.JOB_KEY_NAME));
    }

    @Test
    public void nothingHappensUntilApiKeyIsStored() throws Exception {
        // Replaces the launcher with one that stores no API key; without a key, create answers 200
        // with no status, makes no row and posts no comment.
        jira = start(null);
        assertEquals(ResourceModel.STATUS_NONE, model(jira.resourceService.create(DEMO_1)).getStatus());
        assertEquals(0, supports().length);
        assertTrue(jira.commentManager.getComments().isEmpty());

        // The key is read at each call, so storing it now, without a new launcher, lets the next
        // create succeed.
        Settings settings = new Settings();
        settings.setApiKey("key");
        jira.settingsManager.setSettings(settings);
        assertEquals(ResourceModel.STATUS_NEW, model(jira.resourceService.create(DEMO_1)).getStatus());
    }

    @Test
    public void restResourceIsServedOverHttp() throws Exception {
        HttpServer server = jira.serve(0);
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/rest/getscreen/1.0/";
            assertEquals(200, get(base + "test"));
            // The create path answers GET with 405, so it needs POST, and the refused GET leaves
            // no row.
            assertEquals(405, get(base + "create?issueId=" + DEMO_1));
            assertEquals(0, supports().length);
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "create?issueId=" + DEMO_1).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            // The \A delimiter makes Scanner return the whole response body as one token.
            String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            assertTrue(body, body.contains("\"status\":2"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void createPostsInviteLinkOnceAndSecondCreateCallsNothing() {
        ResourceModel created = model(jira.resourceService.create(DEMO_1));
        assertEquals(ResourceModel.STATUS_NEW, created.getStatus());
        assertTrue(created.getInviteUrl().startsWith(api.getUrl()));
        assertTrue(lastComment().endsWith(created.getInviteUrl()));
        // The invite link is posted with internal=false in its comment properties, which
        // CommentManager prints as a map, hence the text match.
        assertTrue(lastComment().contains("internal=false"));

        // With the API server down, the second create must use the stored Support row: its invite
        // URL equals the first, and no second comment appears.
        api.stop();
        ResourceModel again = model(jira.resourceService.create(DEMO_1));
        assertEquals(created.getInviteUrl(), again.getInviteUrl());
        assertEquals(1, jira.commentManager.getComments().size());
    }

    @Test
    public void createFailsForUnknownIssueRefusedKeyAndUnreachableApi() {
        // Id 1 is not among the launcher's issues, so the lookup finds no issue and create answers
        // 403.
        assertEquals(403, jira.resourceService.create(1L).getStatus());
        Settings settings = new Settings();
        settings.setApiKey("wrong");
        // The API server answers 401 to a key it does not accept; create then reports no support
        // and keeps no row.
        jira.settingsManager.setSettings(settings);
        assertEquals(ResourceModel.STATUS_NONE, model(jira.resourceService.create(DEMO_1)).getStatus());
        assertEquals(0, supports().length);
        // An unreachable API server makes create answer 500, yet a Support row is left with its
        // updating flag cleared, and no comment is posted.
        api.stop();
        assertEquals(500, jira.resourceService.create(DEMO_1).getStatus());
        assertFalse(supports()[0].isUpdating());
        assertTrue(jira.commentManager.getComments().isEmpty());
    }

    @Test
    public void refreshPostsConnectedThenActive() throws Exception {
        ResourceModel created = model(jira.resourceService.create(DEMO_1));
        get(created.getInviteUrl());
        // Once the invite link has been opened, get reports connected and posts the connect link
        // as an internal comment, the second of three.
        assertEquals(ResourceModel.STATUS_CONNECTED, model(jira.resourceService.get(DEMO_1)).getStatus());
        assertTrue(lastComment().contains("internal=true"));
        assertTrue(lastComment().endsWith(created.getConnectUrl()));

        get(created.getConnectUrl());
        // Opening the connect link makes the support active and posts the third comment.
        assertEquals(ResourceModel.STATUS_ACTIVE, model(jira.resourceService.get(DEMO_1)).getStatus());
        assertTrue(lastComment().contains("active"));
        assertEquals(3, jira.commentManager.getComments().size());
    }

    @Test
    public void refreshDeletesSupportClosedOnServerOrUnknownToIt() throws Exception {
        model(jira.resourceService.create(DEMO_1));
        model(jira.resourceService.create(DEMO_2));
        // The API server numbers supports from 1 in creation order, so 1 is DEMO-1's; closing it
        // there sets its status to 3.
        assertEquals(200, new GsRestApi("key").closeSupport(1));
        for (Support support : supports()) {
            // Pointing DEMO-2's row at id 99, which the server never issued, makes its info
            // request end in 404.
            if (support.getIssueId() == DEMO_2) {
                support.setExternalId(99);
                support.save();
            }
        }

        // In both cases get removes the row, reports no support and posts a closing comment.
        for (long issueId : new long[] {DEMO_1, DEMO_2}) {
            assertEquals(ResourceModel.STATUS_NONE, model(jira.resourceService.get(issueId)).getStatus());
            assertTrue(lastComment().contains("closed"));
        }
        assertEquals(0, supports().length);
    }

    @Test
    public void deleteClosesSupport() throws Exception {
        model(jira.resourceService.create(DEMO_1));
        assertEquals(ResourceModel.STATUS_NONE, model(jira.resourceService.delete(DEMO_1)).getStatus());
        assertEquals(0, supports().length);
        assertTrue(lastComment().contains("closed"));
        // Delete also closes the support on the API server: its info for id 1 now shows status 3,
        // the value /support/close stores.
        assertEquals(3, new GsRestApi("key").infoSupport(1).getData().getStatus());
    }

    @Test
    public void scheduledJobRefreshesEverySupport() throws Exception {
        get(model(jira.resourceService.create(DEMO_1)).getInviteUrl());
        get(model(jira.resourceService.create(DEMO_2)).getInviteUrl());
        // The job runs by hand because setUp builds the launcher without starting it, so nothing
        // is scheduled; comments 0 and 1 are the two invite links.
        jira.pluginJobHandler.execute(new JobInfo());
        List<String> comments = jira.commentManager.getComments();
        // Each comment reads issue key, "by", author name, comment properties, then body, so each
        // connected support gets an internal comment, DEMO-1's before DEMO-2's.
        assertTrue(comments.get(2).startsWith("DEMO-1 by agent {sd.public.comment={internal=true}}"));
        assertTrue(comments.get(3).startsWith("DEMO-2 by agent {sd.public.comment={internal=true}}"));
    }
}
