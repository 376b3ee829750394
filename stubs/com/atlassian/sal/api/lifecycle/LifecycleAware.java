package com.atlassian.sal.api.lifecycle;

/**
 * Stand-in for SAL's LifecycleAware: told when the host has started and when it stops.
 */
public interface LifecycleAware {
    void onStart();

    void onStop();
}
