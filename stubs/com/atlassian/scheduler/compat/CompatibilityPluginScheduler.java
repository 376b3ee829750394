package com.atlassian.scheduler.compat;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for atlassian-scheduler-compat's CompatibilityPluginScheduler: runs each
 * scheduled job's handler on a timer thread of its own, first at its first run time,
 * then at each interval.
 */
public class CompatibilityPluginScheduler {
    private final Map<JobHandlerKey, JobHandler> handlers = new ConcurrentHashMap<JobHandlerKey, JobHandler>();
    private final Map<String, TimerTask> jobs = new ConcurrentHashMap<String, TimerTask>();
    private final Timer timer = new Timer("scheduler", true);

    public void registerJobHandler(JobHandlerKey jobHandlerKey, JobHandler jobHandler) {
        handlers.put(jobHandlerKey, jobHandler);
    }

    public void unregisterJobHandler(JobHandlerKey jobHandlerKey) {
        handlers.remove(jobHandlerKey);
    }

    /**
     * Get a scheduled job
     * @param jobKey Job key
     * @return JobInfo or null when no such job is scheduled
     */
    public JobInfo getJobInfo(String jobKey) {
        return jobs.containsKey(jobKey) ? new JobInfo() : null;
    }

    /**
     * Schedule the job of a registered handler
     * @param jobKey Job key
     * @param jobHandlerKey Handler key
     * @param firstRunTime First run
     * @param intervalInMillis Interval between runs
     */
    public void scheduleClusteredJob(String jobKey, final JobHandlerKey jobHandlerKey, Date firstRunTime, long intervalInMillis) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                JobHandler handler = handlers.get(jobHandlerKey);
                try {
                    if (handler != null) {
                        handler.execute(new JobInfo());
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        };
        jobs.put(jobKey, task);
        timer.schedule(task, firstRunTime, intervalInMillis);
    }

    public void unscheduleClusteredJob(String jobKey) {
        TimerTask task = jobs.remove(jobKey);
        if (task != null) {
            task.cancel();
        }
    }
}
