/*
 * Provides the base for Quartz jobs that also take part in Spring Boot startup. As an
 * ApplicationRunner it calls schedule() on itself when it is a ScheduledJob; as a Quartz Job it
 * wraps each firing of the subclass's doExecute. An execution copies scheduler and fire details
 * into protected fields and checks the application context and the job's enabled flag. Only if
 * both allow it does it run doBeforeExecution and doExecute, with doOnFailure taking any
 * throwable. The MDC, the thread name, the tags list and the stopwatch are shared between these
 * hooks: hooks may add tags and rename the thread, and the finally block records one timer sample
 * and resets them before doAfterExecution.
 */
package com.meltatia.quartz;

import static java.lang.String.format;
import static java.util.Objects.nonNull;
import static java.util.Objects.requireNonNull;

import com.netflix.archaius.api.Property;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.StopWatch;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.GenericApplicationContext;

public abstract class AbstractJob implements Job, ApplicationRunner, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(AbstractJob.class);
    private final ApplicationProperties props;
    protected final MeterRegistry meterRegistry;
    /**
     * Overwritten at the start of every execute so the hooks can read the details of the current
     * firing.
     */
    protected String schedulerName, schedulerInstanceId, fireInstanceId;
    protected String threadName;
    protected JobDataMap jobDataMap;
    /**
     * Filled by hooks during one execution, passed to the "job" timer, then cleared in the finally
     * block so the next execution starts empty.
     */
    protected List<Tag> tags = new ArrayList<>();
    protected GenericApplicationContext applicationContext;
    protected Class<? extends Job> jobClass;
    /**
     * Started at the top of execute but stopped only on the path where the job actually runs.
     */
    protected StopWatch stopWatch;

    protected AbstractJob(ApplicationProperties props, MeterRegistry meterRegistry) {
        this.props = requireNonNull(props);
        this.meterRegistry = requireNonNull(meterRegistry);
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Runs once at startup. In dev mode with the enforcement property on, a job whose enabled
        // supplier returns true fails startup, so jobs must be off by default there. In every
        // other case, including dev mode with the flag false, schedule() is called.
        if (this instanceof ScheduledJob activeJob) {
            Supplier<Boolean> enabled = activeJob.isEnabled();

            if (props.isDevMode() && (props.QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED.get() && enabled.get())) {
                // When the supplier is an Archaius Property the message names its key; otherwise
                // the generic message below is used.
                if (enabled instanceof Property<?> prop) {
                    String msg = format("job: %s is activated by default by prop: %s", getClass().getName(), prop.getKey());
                    throw new BeanInitializationException(msg);
                }

                String msg = format("job: %s is activated by default", getClass().getName());
                throw new BeanInitializationException(msg);
            }

            activeJob.schedule();
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = (GenericApplicationContext) applicationContext;
    }

    @Override
    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        // Started before the context is read, so the recorded time includes the checks below.
        stopWatch = StopWatch.createStarted();

        try {
            jobDataMap = ctx.getMergedJobDataMap();
            jobClass = ctx.getJobDetail().getJobClass();

            threadName = Thread.currentThread().getName();
            schedulerName = ctx.getScheduler().getSchedulerName();
            schedulerInstanceId = ctx.getScheduler().getSchedulerInstanceId();
            fireInstanceId = ctx.getFireInstanceId();
        } catch (SchedulerException err) {
            throw new JobExecutionException(err);
        }

        // If the context is not running, the whole execution is skipped: no hooks, no timer
        // sample, and the stopwatch is left running.
        boolean toApply = applicationContext.isRunning();

        if (toApply) {
            if (this instanceof ScheduledJob activeJob) {
                // In dev mode the flag is consulted only when the trigger has a next fire time. A
                // one-shot trigger, such as the one runOnce builds, has none during its only
                // firing, so it runs even when the job is disabled; a null trigger also runs.
                // Outside dev mode the flag is always consulted.
                if (props.isDevMode()) {
                    if (nonNull(ctx.getTrigger())) {
                        Date nextFire = ctx.getTrigger().getNextFireTime(); // finishes on first run
                        if (nonNull(nextFire)) {
                            toApply = activeJob.isEnabled().get();
                        }
                    }
                } else {
                    toApply = activeJob.isEnabled().get();
                }
            }

            if (toApply) {
                // doBeforeExecution is inside the same try, so its failure skips doExecute but
                // still goes through doOnFailure and the finally block.
                try {
                    doBeforeExecution(ctx);
                    doExecute(ctx);
                } catch (Throwable err) {
                    doOnFailure(ctx, err);
                } finally {
                    stopWatch.stop();

                    // The timer is fetched before tags.clear(), so the sample carries every tag
                    // added by the hooks. This includes an error tag from doOnFailure, which has
                    // already run by now; for example, a failing AbstractSimpleJob records under
                    // name=<operation> and error=<exception class>.
                    Timer timer = meterRegistry.timer("job", tags);
                    log.debug("job=({}) completed in {}", getClass().getSimpleName(), stopWatch);
                    timer.record(stopWatch.getTime(), TimeUnit.MILLISECONDS);

                    // Quartz reuses pooled worker threads, so the MDC and thread name are reset
                    // here; otherwise the next job on this thread would inherit them.
                    MDC.clear();
                    Thread.currentThread().setName(threadName);
                    tags.clear();

                    // Runs after the reset, so this hook sees no MDC or tags. Its errors are only
                    // logged, so they cannot replace an exception thrown by doOnFailure.
                    try {
                        doAfterExecution(ctx);
                    } catch (Throwable err) {
                        log.error(err.getMessage(), err);
                    }
                }
            }
        }
    }

    protected void doBeforeExecution(JobExecutionContext ctx) throws Throwable {
        log.trace("before job execution ctx: {}", ctx);
    }

    protected void doAfterExecution(JobExecutionContext ctx) throws Throwable {
        log.trace("after job execution ctx: {}", ctx);
    }

    /**
     * The default rethrows so Quartz records the failure; an override that returns normally makes
     * execute complete normally.
     */
    protected void doOnFailure(JobExecutionContext ctx, Throwable err) throws JobExecutionException {
        log.error("job finished exceptionally, dirty flag cleared now ...", err);
        throw new JobExecutionException(err);
    }

    /**
     * The job's actual work; any Throwable it throws goes to doOnFailure.
     */
    protected abstract void doExecute(JobExecutionContext ctx) throws Throwable;
}
