package com.atlassian.scheduler.compat;

/**
 * Stand-in for atlassian-scheduler-compat's JobInfo: tells a handler that its job runs.
 */
public class JobInfo {
}
