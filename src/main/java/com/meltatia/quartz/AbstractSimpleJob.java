/*
 * Gives each execution an identity. An operation name is derived from the class before the base
 * execute runs; the hooks use it to rename the worker thread, fill the MDC with it and the fire
 * instance id, and tag the timer sample, and an error tag is added on failure.
 */
package com.meltatia.quartz;

import com.google.common.base.Joiner;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.MDC;

public abstract class AbstractSimpleJob extends AbstractJob {
    protected String operationName;

    protected AbstractSimpleJob(ApplicationProperties props, MeterRegistry meterRegistry) {
        super(props, meterRegistry);
    }

    @Override
    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        // Set before super.execute so that doBeforeExecution, called from there, can read it.
        operationName = PlatformUtil.toLowerUnderscore(getClass().getName());
        super.execute(ctx);
    }

    @Override
    protected void doBeforeExecution(JobExecutionContext ctx) throws Throwable {
        super.doBeforeExecution(ctx);

        // The thread name becomes original|scheduler|instance|operation, e.g.
        // "worker-3|main|node1|my_job"; the base finally block restores the original.
        String newName = Joiner.on('|').join(threadName, schedulerName, schedulerInstanceId, operationName);
        Thread.currentThread().setName(newName);
        MDC.put("operation", operationName);
        MDC.put("traceId", fireInstanceId);
        tags.add(Tag.of("name", operationName));
    }

    @Override
    protected void doAfterExecution(JobExecutionContext ctx) throws Throwable {
        super.doAfterExecution(ctx);
    }

    @Override
    protected void doOnFailure(JobExecutionContext ctx, Throwable err) throws JobExecutionException {
        // Added before delegating, so the tag is already in the list when the base finally block
        // builds the timer.
        tags.add(Tag.of("error", err.getClass().getSimpleName()));
        super.doOnFailure(ctx, err);
    }
}
