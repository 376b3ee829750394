/*
 * Starts the periodic support-refresh job only after three lifecycle signals have arrived: the
 * post-construct callback, the enabled event for this plugin's key, and SAL's onStart. Each signal
 * is recorded in a synchronized enum set. The signal that completes the set stops event listening,
 * resets all supports through SupportManager, and registers and schedules PluginJobHandler. The
 * signals may arrive in any order, but afterPropertiesSet must register the listener before the
 * enabled event can be received. onStop and destroy unschedule the job and unregister its handler,
 * and destroy also drops the event listener.
 */
package me.getscreen.jira.plugin.service;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;
import com.atlassian.scheduler.compat.JobInfo;

import java.util.Date;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.concurrent.GuardedBy;
import javax.inject.Inject;
import javax.inject.Named;

import me.getscreen.jira.plugin.support.SupportManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main plugin launcher
 * Handles all lifecycle events and launch plugin only if other components have been loaded
 * Registry and run job handler
 */
@ExportAsService
@Named("PluginLauncher")
public class PluginLauncher implements LifecycleAware {

    /**
     * Plugin key
     */
    private static final String PLUGIN_KEY = "me.getscreen.jira.getscreen-me-jira-plugin";

    private static final Logger logger = LoggerFactory.getLogger(PluginLauncher.class);
    /**
     * Adds random jitter to the job's first run time.
     */
    private static final Random RANDOM = new Random();

    @ComponentImport
    private final transient EventPublisher eventPublisher;

    private final transient CompatibilityPluginScheduler compatibilityPluginScheduler;
    private final transient PluginJobHandler pluginJobHandler;
    private final transient SupportManager supportManager;

    /**
     * Only ever grows; it is read and written only inside the synchronized isLifecycleReady.
     */
    @GuardedBy("this")
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    /**
     * Readiness compares the set's size with the number of constants, so adding a constant here
     * adds one more signal the launch must wait for.
     */
    enum LifecycleEvent {
        AFTER_PROPERTIES_SET, PLUGIN_ENABLED, LIFECYCLE_AWARE_ON_START;
    }

    @Inject
    public PluginLauncher(
            EventPublisher eventPublisher,
            CompatibilityPluginScheduler compatibilityPluginScheduler,
            PluginJobHandler pluginJobHandler,
            SupportManager supportManager
    ) {
        this.eventPublisher = eventPublisher;
        this.compatibilityPluginScheduler = compatibilityPluginScheduler;
        this.pluginJobHandler = pluginJobHandler;
        this.supportManager = supportManager;
    }

    @PostConstruct
    public void afterPropertiesSet() {
        // The listener is registered before this signal is recorded, so onPluginEnabled can
        // receive the enabled event.
        registerListener();
        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
        logger.debug("Properties has been set");
    }

    @Override
    public void onStart() {
        logger.debug("Plugin is started");
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    @Override
    public void onStop() {
        unregisterJobHandler();
        logger.debug("Plugin is stopped");
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // The enabled event fires for every plugin, so only this plugin's key counts as a signal.
        if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            logger.debug("Plugin is enabled");
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    @PreDestroy
    public void destroy() {
        unregisterListener();
        unregisterJobHandler();
    }

    /**
     * Check if plugin ready for launch. Call in all lifecycle events
     * @param event LifecycleEvent
     */
    private void onLifecycleEvent(LifecycleEvent event) {
        // Only the call that adds the last missing signal gets past this check, so the launch
        // steps below run at most once.
        if (isLifecycleReady(event)) {
            logger.debug("Plugin is ready for start");
            unregisterListener();
            logger.debug("Reset all supports updating status");
            // resetAll sits outside the try, so an exception from it propagates to the lifecycle
            // caller and launch is skipped.
            supportManager.resetAll();
            try {
                // A failed launch is only logged; the set is already full, so later signals cannot
                // retry it.
                launch();
            } catch (Exception ex) {
                logger.error("Exception during plugin launch", ex);
            }
        }
    }

    /**
     * Check all lifecycle event. Return true if all events have been processed
     * @param event LifecycleEvent
     * @return boolean
     */
    private synchronized boolean isLifecycleReady(LifecycleEvent event) {
        // add returns false for a repeated signal, so a duplicate never triggers. For example,
        // with the sequence AFTER_PROPERTIES_SET, PLUGIN_ENABLED, PLUGIN_ENABLED,
        // LIFECYCLE_AWARE_ON_START, only the last call returns true, when the size reaches 3.
        return lifecycleEvents.add(event) && lifecycleEvents.size() == LifecycleEvent.values().length;
    }

    private void launch() {
        registerJobHandler();
        logger.debug("Plugin is launched");
    }

    private void registerListener() {
        eventPublisher.register(this);
        logger.debug("Listeners were registered");
    }

    private void unregisterListener() {
        eventPublisher.unregister(this);
        logger.debug("Listeners were unregistered");
    }

    private synchronized void registerJobHandler() {
        // check if job handler already registered
        JobInfo job = compatibilityPluginScheduler.getJobInfo(PluginJobHandler.JOB_KEY_NAME);
        // When job info already exists under this name, both handler registration and scheduling
        // are skipped.
        if (job == null) {
            // additional timeout
            int timeout = 15 * 1000;
            // first run when we start it plus timeout
            Date firstRunTime = new Date(System.currentTimeMillis() + timeout + RANDOM.nextInt(timeout));

            logger.info("Registering a new job handler " + PluginJobHandler.JOB_KEY_NAME + "...");
            compatibilityPluginScheduler.registerJobHandler(PluginJobHandler.JOB_KEY, pluginJobHandler);
            // After the first run, the job repeats every 10000 ms, that is every 10 seconds.
            compatibilityPluginScheduler.scheduleClusteredJob(
                    PluginJobHandler.JOB_KEY_NAME,
                    PluginJobHandler.JOB_KEY,
                    firstRunTime,
                    10000L
            );
            logger.debug("Job handler " + PluginJobHandler.JOB_KEY_NAME + " was registered");
        } else {
            logger.debug("Job handler " + PluginJobHandler.JOB_KEY_NAME + " has been registered yet");
        }
    }

    private synchronized void unregisterJobHandler() {
        // The job is unscheduled before its handler is unregistered, and both use the same name
        // and key that registerJobHandler used.
        compatibilityPluginScheduler.unscheduleClusteredJob(PluginJobHandler.JOB_KEY_NAME);
        compatibilityPluginScheduler.unregisterJobHandler(PluginJobHandler.JOB_KEY);
        logger.debug("Job handler " + PluginJobHandler.JOB_KEY_NAME + " was unregistered");
    }
}
