/*
 * Contract for Quartz jobs that can also build their own JobDetail, schedule themselves and run
 * once outside the scheduler.
 */
package com.meltatia.quartz;

import java.time.Duration;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.StopWatch;
import org.quartz.Job;
import org.quartz.JobBuilder;

import reactor.core.publisher.Mono;

public interface ScheduledJob extends Job {
	Supplier<Boolean> isEnabled();

	JobBuilder toJob();

	void schedule() throws Exception;

	Mono<StopWatch> runOnce() throws Exception;

	default void runOnceBlocking() throws Exception {
		// Waits at most 30 seconds and discards the result; Reactor throws IllegalStateException
		// on timeout.
		runOnce().block( Duration.ofSeconds( 30 ) );
	}
}
