/*
 * Wraps a Quartz scheduler so that starting it also schedules a recurring job-recovery task on the
 * bootstrap's platform scheduler, and shutting it down cancels that task. The task calls
 * recoverJobs, which casts the configured job store to AutoRecoverableJobStoreTX and invokes its
 * recovery. The task handle is kept in recoveryTask, so start and both shutdown variants
 * coordinate through it.
 */
package com.meltatia.quartz;

import com.meltatia.boot.Bootstrap;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quartz.JobPersistenceException;
import org.quartz.SchedulerException;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.impl.StdScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoRecoverableStdScheduler extends StdScheduler {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private final Bootstrap bootstrap;
	private final QuartzSchedulerResources resources;
	private ScheduledFuture<?> recoveryTask;

	public AutoRecoverableStdScheduler(QuartzScheduler sched, Bootstrap bootstrap, QuartzSchedulerResources resources) {
		super(sched);
		this.bootstrap = Objects.requireNonNull(bootstrap);
		this.resources = Objects.requireNonNull(resources);
	}

	public void recoverJobs() throws JobPersistenceException {
		// The job store must be an AutoRecoverableJobStoreTX, or this cast throws
		// ClassCastException; in the periodic task that exception is caught and logged like any
		// other failure.
		AutoRecoverableJobStoreTX jobStore = (AutoRecoverableJobStoreTX) resources.getJobStore();
		jobStore.recoverJobs();
	}

	@Override
	public void start() throws SchedulerException {
		super.start();
		// For example, an interval of 30 seconds gives 30000 ms, so the first recovery runs 30
		// seconds after start.
		Duration interval = bootstrap.props().QUARTZ_AUTO_RECOVERY_INTERVAL.get();
		// The same value serves as both the initial delay and the fixed delay.
		long millis = interval.toMillis();
		// a task left from an earlier start (after standby) is replaced, not duplicated
		cancelTask();
		// run job recovery periodically on the platform scheduler
		recoveryTask = bootstrap
				.globalPlatform()
				.scheduleWithFixedDelay(new Runnable() {

					@Override
					public void run() {
						logger.info("about to run auto-recovery now ...");
						try {
							recoverJobs();
						}
						catch (Exception err) {
							logger.error(err.getMessage(), err);
						}
					}
				}, millis, millis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void shutdown() {
		// Cancelling happens first, and the finally block ensures the scheduler still shuts down
		// if cancelling throws.
		try {
			cancelTask();
		}
		finally {
			super.shutdown();
		}
	}

	@Override
	public void shutdown(boolean waitForJobsToComplete) {
		try {
			cancelTask();
		}
		finally {
			super.shutdown(waitForJobsToComplete);
		}
	}

	private void cancelTask() {
		// recoveryTask is null before the first start; cancel(false) lets a recovery already
		// running finish rather than interrupting it.
		if (recoveryTask != null && !recoveryTask.isCancelled()) {
			recoveryTask.cancel(false);
		}
	}
}
