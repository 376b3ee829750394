package com.atlassian.jira;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import me.getscreen.jira.plugin.config.Settings;
import me.getscreen.jira.plugin.config.SettingsManager;
import me.getscreen.jira.plugin.rest.ResourceService;
import me.getscreen.jira.plugin.service.PluginJobHandler;
import me.getscreen.jira.plugin.service.PluginLauncher;
import me.getscreen.jira.plugin.support.Support;
import me.getscreen.jira.plugin.support.SupportComments;
import me.getscreen.jira.plugin.support.SupportManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for Jira, the host: does what Jira does for this plugin and no more.
 * Reads atlassian-plugin.xml, builds the stand-ins and the plugin's components,
 * runs the plugin lifecycle and serves the plugin's REST resource with Jersey.
 * Usage: JiraLauncher PORT USER ISSUE-KEY[,ISSUE-KEY...] [API-KEY]
 */
public class JiraLauncher {

    public final Plugin plugin;
    public final ActiveObjects activeObjects;
    public final EventPublisher eventPublisher = new EventPublisher();
    public final CompatibilityPluginScheduler scheduler = new CompatibilityPluginScheduler();
    public final CommentManager commentManager = new CommentManager();
    public final IssueManager issueManager;
    public final SettingsManager settingsManager;
    public final SupportManager supportManager;
    public final PluginJobHandler pluginJobHandler;
    public final PluginLauncher pluginLauncher;
    public final ResourceService resourceService;

    /**
     * Build the stand-ins and the plugin's components
     * @param databaseName Name of the in-memory database
     * @param userName Logged-in user, also the creator of the issues
     * @param apiKey getscreen.me API key to store, or null
     * @param issueKeys Keys of the issues that exist, with ids from 10000
     */
    public JiraLauncher(String databaseName, String userName, String apiKey, String... issueKeys) throws Exception {
        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml"));
        plugin = new Plugin(descriptor.getDocumentElement().getAttribute("key"));
        String i18nLocation = ((Element) descriptor.getElementsByTagName("resource").item(0)).getAttribute("location");
        activeObjects = new ActiveObjects(databaseName, Support.class);

        ApplicationUser user = new ApplicationUser(userName);
        Issue[] issues = new Issue[issueKeys.length];
        for (int i = 0; i < issueKeys.length; i++) {
            issues[i] = new Issue(10000L + i, issueKeys[i], user);
            System.out.println("Issue " + issueKeys[i] + " has id " + issues[i].getId());
        }
        issueManager = new IssueManager(issues);

        settingsManager = new SettingsManager(new PluginSettingsFactory(), new TransactionTemplate());
        if (apiKey != null) {
            Settings settings = new Settings();
            settings.setApiKey(apiKey);
            settingsManager.setSettings(settings);
        }
        SupportComments supportComments = new SupportComments(commentManager, new I18nHelper(i18nLocation));
        supportManager = new SupportManager(settingsManager, supportComments, issueManager, activeObjects);
        pluginJobHandler = new PluginJobHandler(supportManager);
        pluginLauncher = new PluginLauncher(eventPublisher, scheduler, pluginJobHandler, supportManager);
        resourceService = new ResourceService(new JiraAuthenticationContext(user), new IssueService(issueManager), supportManager);
    }

    /**
     * Run the plugin's start as Jira does
     */
    public void start() {
        pluginLauncher.afterPropertiesSet();
        eventPublisher.publish(new PluginEnabledEvent(plugin));
        pluginLauncher.onStart();
    }

    /**
     * Run the plugin's stop as Jira does
     */
    public void stop() {
        pluginLauncher.onStop();
        pluginLauncher.destroy();
    }

    /**
     * Serve the REST resource at http://localhost:PORT/rest/getscreen/1.0/
     * @param port Port
     * @return HttpServer
     */
    public HttpServer serve(int port) throws IOException {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(resourceService);
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        HttpServer server = HttpServerFactory.create("http://localhost:" + port + "/rest/getscreen/1.0/", config);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        final JiraLauncher jira = new JiraLauncher("jira", args[1], args.length > 3 ? args[3] : null, args[2].split(","));
        jira.start();
        final HttpServer server = jira.serve(Integer.parseInt(args[0]));
        System.out.println("Jira stand-in at http://localhost:" + args[0] + "/rest/getscreen/1.0/");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop(0);
                jira.stop();
            }
        });
    }
}
