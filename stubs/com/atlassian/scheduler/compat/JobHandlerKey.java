package com.atlassian.scheduler.compat;

/**
 * Stand-in for atlassian-scheduler-compat's JobHandlerKey: names a job handler.
 */
public final class JobHandlerKey {
    private final String key;

    private JobHandlerKey(String key) {
        this.key = key;
    }

    public static JobHandlerKey of(String key) {
        return new JobHandlerKey(key);
    }
}
