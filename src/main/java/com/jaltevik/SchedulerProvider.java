/*
 * Base for scheduler factories. Subclasses supply createScheduler, and now() returns wall-clock
 * milliseconds unless overridden.
 */
package com.jaltevik;

public abstract class SchedulerProvider {

    public abstract static class BaseScheduler implements Scheduler {

        public abstract Scheduler createWorker(TaskContext holder);
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public abstract BaseScheduler createScheduler();
}
