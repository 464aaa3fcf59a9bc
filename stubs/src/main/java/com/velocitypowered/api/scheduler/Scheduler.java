// Stand-in of the Velocity API for running the plug-in without a Velocity proxy; holds only what the plug-in calls.
package com.velocitypowered.api.scheduler;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Scheduler {
    private final ScheduledExecutorService executor;

    public Scheduler(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        // Ignores the plugin argument, which Velocity checks and uses to own the task.
        return new TaskBuilder(task);
    }

    /** A task that runs at once, then again every repeat period when one is set. */
    public final class TaskBuilder {
        private final Runnable task;
        private Duration repeat;

        private TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder repeat(Duration period) {
            this.repeat = period;
            return this;
        }

        public ScheduledTask schedule() {
            Runnable guarded = () -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            };
            if (repeat == null) {
                return new ScheduledTask(executor.submit(guarded));
            }
            return new ScheduledTask(executor.scheduleAtFixedRate(guarded, 0, repeat.toMillis(), TimeUnit.MILLISECONDS));
        }
    }
}
