/*
 * Supplies default methods for putting jobs on a Quartz scheduler. There is a one-off run that
 * waits for its own completion, a startup routine that reconciles a job and its trigger with what
 * the scheduler already stores, and builders for repeating simple triggers. The builders produce
 * triggers with only an identity and a schedule. scheduleJob binds such a trigger to the job when
 * storing or rescheduling it, and compares its interval or cron expression with the stored trigger
 * to decide whether to replace it.
 */
package com.meltatia.quartz;

import static com.google.common.base.Suppliers.ofInstance;
import static com.meltatia.common.PlatformUtil.randomUUID;
import static org.quartz.SimpleScheduleBuilder.repeatHourlyForever;
import static org.quartz.SimpleScheduleBuilder.repeatMinutelyForever;
import static org.quartz.SimpleScheduleBuilder.repeatSecondlyForever;
import static org.quartz.TriggerBuilder.newTrigger;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.StopWatch;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobPersistenceException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.listeners.TriggerListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public interface JobsDispatcher {

    /**
     * Blocks the caller until the single firing completes; an error from runOnce surfaces here as
     * a thrown exception.
     */
    default StopWatch runOnceBlock(Scheduler scheduler, JobBuilder job, TriggerKey triggerKey) {
        return runOnce(scheduler, job, triggerKey).block();
    }

    default Mono<StopWatch> runOnce(Scheduler scheduler, JobBuilder job, TriggerKey triggerKey) {
        // Built once, outside the callable, so the listener compares each completion against this
        // exact detail; every subscription reuses it.
        final JobDetail jobDetail = job.storeDurably().build();
        // Lazy: nothing is scheduled until subscription, and each subscription schedules another
        // run.
        return Mono.fromCallable(new Callable<StopWatch>() {
            @Override
            public StopWatch call() throws Exception {
                StopWatch stopWatch = StopWatch.createStarted();
                final String k = "run-once-uuid";
                // A fresh random value in the trigger's data marks this firing, so completions
                // from other triggers of the same job do not release the latch.
                final String v = randomUUID().toString();
                // No repeat schedule is set, so this trigger fires once at its start time.
                final TriggerBuilder<Trigger> now = TriggerBuilder.newTrigger();
                now.withIdentity(triggerKey);
                now.startAt(new Date());
                now.forJob(jobDetail);
                now.usingJobData(k, v);
                try {
                    final CountDownLatch latch = new CountDownLatch(1);
                    TriggerListenerSupport listener = new TriggerListenerSupport() {
                        @Override
                        public String getName() {
                            // The name comes from the builder and is reused below to remove this
                            // listener.
                            return now.toString();
                        }

                        @Override
                        public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction triggerInstructionCode) {
                            // Only a completion for this job detail that also carries this run's
                            // marker value counts.
                            if (context.getJobDetail().equals(jobDetail)) {
                                if (v.equals(context.getTrigger().getJobDataMap().get(k))) { // mark job execution complete
                                    latch.countDown();
                                }
                            }
                        }
                    };
                    // The listener is registered before scheduling so that a fast completion
                    // cannot be missed.
                    scheduler.getListenerManager().addTriggerListener(listener);
                    try {
                        // With replace set to true, a stored detail under the same key is
                        // overwritten.
                        scheduler.addJob(jobDetail, true);
                        scheduler.scheduleJob(now.build());
                        // Waits with no time limit until the listener counts down.
                        latch.await();
                    } finally {
                        // Removed in finally, so the listener is dropped even when scheduling
                        // fails or the wait is interrupted.
                        scheduler.getListenerManager().removeTriggerListener(listener.getName());
                    }
                    // Returned without being stopped, so its time covers scheduling, execution and
                    // the wait, and keeps growing until the caller stops it.
                    return stopWatch;
                } catch (Exception err) {
                    // Checked scheduler and interrupt errors are wrapped, so the Mono emits them
                    // as an error signal.
                    throw new RuntimeException(err);
                }
            }
        });
    }

    default void scheduleEnabledJob(Scheduler instance, JobBuilder job, Trigger trigger, Supplier<Boolean> runOnStart) throws SchedulerException {
        // The enabled flag is fixed to true; only runOnStart varies.
        scheduleJob(instance, job, trigger, ofInstance(true), runOnStart);
    }

    default void scheduleJob(Scheduler instance, JobBuilder job, Trigger trigger, Supplier<Boolean> enabled, Supplier<Boolean> runOnStart)
            throws SchedulerException {
        // Durable, so the stored job remains even when no trigger points to it.
        final JobDetail jobDetail = job.storeDurably().build();

        try {
            // Probes the stored job. If its class no longer exists, loading fails with a
            // ClassNotFoundException cause and the job is deleted so the steps below treat it as
            // new; other persistence errors are ignored.
            instance.getJobDetail(jobDetail.getKey());
        } catch (JobPersistenceException err) {
            if (err.getCause() instanceof ClassNotFoundException) {
                instance.deleteJob(jobDetail.getKey());
            }
        }

        // Fires an already stored job immediately, before any trigger changes. A new job is not
        // fired here because it does not exist until it is scheduled further below.
        if (enabled.get() && runOnStart.get() && instance.checkExists(jobDetail.getKey())) {
            instance.triggerJob(jobDetail.getKey());
        }

        Logger logger = LoggerFactory.getLogger(getClass());

        if (instance.checkExists(jobDetail.getKey())) {
            if (enabled.get()) {
                boolean reschedule = false;
                // Looked up by the new trigger's key; a changed key gives null.
                Trigger prev = instance.getTrigger(trigger.getKey());

                // Reschedules if the stored trigger is of another type, or has the same class and a
                // changed interval or cron expression. A missing trigger (its key changed) is scheduled
                // for the stored job.
                if (prev == null) {
                    logger.info("scheduling new trigger = {} for existing job = {} now", trigger.getKey(), jobDetail.getKey());
                    // forJob is needed because triggers from the builders below carry no job key.
                    instance.scheduleJob(trigger.getTriggerBuilder().forJob(jobDetail).build());
                } else if (!prev.getClass().equals(trigger.getClass())) {
                    reschedule = true;
                } else {
                    if (trigger instanceof SimpleTriggerImpl) {
                        SimpleTriggerImpl newSimpleTrigger = (SimpleTriggerImpl) trigger;
                        SimpleTriggerImpl prevTrigger = (SimpleTriggerImpl) prev;
                        // Intervals are compared in milliseconds. For example, a stored 60000
                        // against a new 30000 reschedules, while equal values keep the stored
                        // trigger and its next fire time. Same-class triggers of other types are
                        // never rescheduled.
                        if (newSimpleTrigger.getRepeatInterval() == prevTrigger.getRepeatInterval()) {
                            logger.debug("simple trigger = {} has not changed since last run ...", trigger.getKey());
                        } else {
                            reschedule = true;
                        }
                    } else if (trigger instanceof CronTriggerImpl) {
                        CronTriggerImpl newCronTrigger = (CronTriggerImpl) trigger;
                        CronTriggerImpl prevTrigger = (CronTriggerImpl) prev;
                        // Cron expressions are compared as exact strings.
                        if (newCronTrigger.getCronExpression().equals(prevTrigger.getCronExpression())) {
                            logger.debug("cron trigger = {} has not changed since last run ...", trigger.getKey());
                        } else {
                            reschedule = true;
                        }
                    }
                }

                // Resumed every time, which undoes a pause left by an earlier start with the job
                // disabled.
                instance.resumeJob(jobDetail.getKey());
                if (reschedule) {
                    logger.info("detected changes in trigger, re-scheduling job={} to use new trigger={} now ...", jobDetail.getKey(), trigger);
                    // Replaces the stored trigger under the same key; Quartz takes the job from
                    // the stored trigger, so no forJob is needed here.
                    instance.rescheduleJob(trigger.getKey(), trigger);
                } else {
                    Trigger.TriggerState state = instance.getTriggerState(trigger.getKey());
                    logger.debug("trigger {} is currently is in state: {}", trigger.getKey(), state.name().toLowerCase());
                }
            } else {
                logger.info("pausing existing job = {}", jobDetail.getKey());
                // Pausing keeps the job and its triggers stored, so a later start with the job
                // enabled resumes them.
                instance.pauseJob(jobDetail.getKey());
            }
        } else if (enabled.get()) {
            logger.info("scheduling new job = {} now", jobDetail.getKey());
            // This overload binds the trigger to the job detail as it stores both.
            instance.scheduleJob(jobDetail, trigger);
        }
    }

    // every # of seconds from now, repeat # of times specified by user
    default Trigger secondlyTriggerWithMisfireNowWithExistingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        // The frequency is read once, at build time: 30 becomes a 30000 ms interval. A later
        // change of the supplier takes effect only when a newly built trigger passes through
        // scheduleJob and its interval differs. The trigger starts when built and has no job
        // bound.
        SimpleScheduleBuilder schedule = repeatSecondlyForever(frequency.get()).withMisfireHandlingInstructionNowWithExistingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of seconds from now, repeat # of times with what is remaining on current schedule
    default Trigger secondlyTriggerWithMisfireNowWithRemainingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        SimpleScheduleBuilder schedule = repeatSecondlyForever(frequency.get()).withMisfireHandlingInstructionNowWithRemainingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of seconds from <now - the false triggering> repeat # of times specified by user
    default Trigger secondlyTriggerWithMisfireNextWithExistingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        SimpleScheduleBuilder schedule = repeatSecondlyForever(frequency.get()).withMisfireHandlingInstructionNextWithExistingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of seconds from <now - the false triggering> repeat # of times with what is remaining on current schedule
    default Trigger secondlyTriggerWithMisfireNextWithRemainingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        SimpleScheduleBuilder schedule = repeatSecondlyForever(frequency.get()).withMisfireHandlingInstructionNextWithRemainingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of minutes from now, repeat # of times specified by user
    default Trigger minutelyTriggerWithMisfireNowWithExistingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        // Minutes are converted to a millisecond interval, e.g. 5 gives 300000, which is the value
        // scheduleJob compares.
        SimpleScheduleBuilder schedule = repeatMinutelyForever(frequency.get()).withMisfireHandlingInstructionNowWithExistingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of minutes from now, repeat # of times with what is remaining on current schedule
    default Trigger minutelyTriggerWithMisfireNowWithRemainingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        SimpleScheduleBuilder schedule = repeatMinutelyForever(frequency.get()).withMisfireHandlingInstructionNowWithRemainingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of minutes from <now - the false triggering> repeat # of times specified by user
    default Trigger minutelyTriggerWithMisfireNextWithExistingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        SimpleScheduleBuilder schedule = repeatMinutelyForever(frequency.get()).withMisfireHandlingInstructionNextWithExistingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of minutes from <now - the false triggering> repeat # of times with what is remaining on current schedule
    default Trigger minutelyTriggerWithMisfireNextWithRemainingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        SimpleScheduleBuilder schedule = repeatMinutelyForever(frequency.get()).withMisfireHandlingInstructionNextWithRemainingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of hours from now, repeat # of times specified by user
    default Trigger hourlyWithMisfireNowWithExistingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        // Hours are converted the same way, e.g. 2 gives 7200000 ms.
        SimpleScheduleBuilder schedule = repeatHourlyForever(frequency.get()).withMisfireHandlingInstructionNowWithExistingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of hours from now, repeat # of times with what is remaining on current schedule
    default Trigger hourlyTriggerWithMisfireNowWithRemainingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        SimpleScheduleBuilder schedule = repeatHourlyForever(frequency.get()).withMisfireHandlingInstructionNowWithRemainingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of hours from <now - the false triggering> repeat # of times specified by user
    default Trigger hourlyTriggerWithMisfireNextWithExistingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        SimpleScheduleBuilder schedule = repeatHourlyForever(frequency.get()).withMisfireHandlingInstructionNextWithExistingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }

    // every # of hours from <now - the false triggering> repeat # of times with what is remaining on current schedule
    default Trigger hourlyTriggerWithMisfireNextWithRemainingCount(TriggerKey triggerKey, Supplier<Integer> frequency) {
        SimpleScheduleBuilder schedule = repeatHourlyForever(frequency.get()).withMisfireHandlingInstructionNextWithRemainingCount();
        return newTrigger().withIdentity(triggerKey).withSchedule(schedule).build();
    }
}
