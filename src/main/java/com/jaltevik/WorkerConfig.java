/*
 * Fixed settings for SmartPushWorker, set once in the constructor.
 */
package com.jaltevik;

/**
 * How SmartPushWorker runs: whose campaigns it asks for, how often, how long a posted
 * notification stays (0: until dismissed), and whether debug messages are logged.
 */
public class WorkerConfig {
    public final String developerId;
    /**
     * In milliseconds.
     */
    public final long intervalMs;
    /**
     * In milliseconds; 0 means the notification is not timed out.
     */
    public final long notificationTimeoutMs;
    public final boolean debug;

    public WorkerConfig(String developerId, long intervalMs, long notificationTimeoutMs, boolean debug) {
        this.developerId = developerId;
        this.intervalMs = intervalMs;
        this.notificationTimeoutMs = notificationTimeoutMs;
        this.debug = debug;
    }
}
