/*
 * Runs as the body of the scheduled job: each time the scheduler fires it, it asks SupportManager
 * to refresh every support. PluginLauncher registers it under JOB_KEY and schedules it under
 * JOB_KEY_NAME.
 */
package me.getscreen.jira.plugin.service;

import com.atlassian.scheduler.compat.JobHandler;
import com.atlassian.scheduler.compat.JobHandlerKey;
import com.atlassian.scheduler.compat.JobInfo;

import javax.inject.Inject;
import javax.inject.Named;

import me.getscreen.jira.plugin.support.SupportManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin job handler for processing support status
 */
@Named
public class PluginJobHandler implements JobHandler {

    private static final Logger logger = LoggerFactory.getLogger(PluginJobHandler.class);

    /**
     * JOB_KEY identifies the handler and is derived from this class's name, while JOB_KEY_NAME
     * names the scheduled job; registering and unregistering must use the same pair.
     */
    public static final JobHandlerKey JOB_KEY = JobHandlerKey.of(PluginJobHandler.class.getName());
    public static final String JOB_KEY_NAME = "PluginJobHandler";

    @Inject
    private final transient SupportManager supportManager;

    @Inject
    public PluginJobHandler(SupportManager supportManager) {
        this.supportManager = supportManager;
    }

    @Override
    public void execute(JobInfo jobInfo) {
        logger.debug("Process refreshing all supports status");
        // There is no catch here, so an exception from refreshAll reaches the scheduler.
        supportManager.refreshAll();
    }
}
