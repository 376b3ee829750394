package com.atlassian.scheduler.compat;

/**
 * Stand-in for atlassian-scheduler-compat's JobHandler: the work of a scheduled job.
 */
public interface JobHandler {
    void execute(JobInfo jobInfo);
}
