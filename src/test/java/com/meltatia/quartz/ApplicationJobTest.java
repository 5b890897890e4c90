package com.meltatia.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.plugins.RamQuartzPluginTest;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.slf4j.MDC;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import reactor.core.publisher.Mono;

public class ApplicationJobTest {
	static final String OPERATION = "com.meltatia.quartz.application_job_test$tick_job";
	static ApplicationConfig cfg;

	@Test
	public void jobRunsOnItsTriggerWithNameMdcAndTimer() throws Exception {
		Bootstrap bootstrap = bootstrap( false, true );
		try {
			ConfigurableApplicationContext context = bootstrap.run();
			TickJob job = context.getBean( TickJob.class );
			context.getBean( Scheduler.class ).start();

			String[] run = job.runs.poll( 10, TimeUnit.SECONDS );
			assertNotNull( run, "the job did not run on its trigger" );
			assertTrue( run[0].endsWith( "|app|NON_CLUSTERED|" + OPERATION ), run[0] );
			assertEquals( OPERATION, run[1] );
			assertNotNull( run[2] );
			// the next run proves the first one was recorded
			assertNotNull( job.runs.poll( 10, TimeUnit.SECONDS ) );
			assertTrue( context.getBean( MeterRegistry.class ).get( "job" ).tags( "name", OPERATION ).timer().count() >= 1 );
		}
		finally {
			bootstrap.shutdown();
		}
	}
	@Test
	public void flagErrorTagAndDevModeEnforcement() throws Exception {
		Bootstrap bootstrap = bootstrap( false, false );
		try {
			ConfigurableApplicationContext context = bootstrap.run();
			TickJob job = context.getBean( TickJob.class );
			MeterRegistry registry = context.getBean( MeterRegistry.class );
			context.getBean( Scheduler.class ).start();

			// outside dev mode, a run while the flag is off does nothing
			job.runOnceBlocking();
			assertTrue( job.runs.isEmpty() );
			assertTrue( registry.find( "job" ).timers().isEmpty() );

			// a failed run is timed with the exception's name
			cfg.setProperty( "tick.enabled", true );
			job.fail = true;
			job.runOnceBlocking();
			assertEquals( 1, registry.get( "job" ).tags( "name", OPERATION, "error", "IllegalStateException" ).timer().count() );
		}
		finally {
			bootstrap.shutdown();
		}

		// in dev mode, a job whose flag is on at start fails the start, naming the key
		Bootstrap dev = bootstrap( true, true );
		try {
			Exception err = assertThrows( Exception.class, dev::run );
			Throwable cause = ExceptionUtils.getThrowableList( err ).stream()
				.filter( BeanInitializationException.class::isInstance ).findFirst().orElseThrow();
			assertTrue( cause.getMessage().contains( "tick.enabled" ), cause.getMessage() );
		}
		finally {
			dev.shutdown();
		}
	}

	static Bootstrap bootstrap(boolean devMode, boolean enabled) {
		cfg = ApplicationConfig.mock( PlatformUtil.findAvailableTcpPort() );
		cfg.setProperty( "app.dev-mode", devMode );
		cfg.setProperty( "tick.enabled", enabled );
		return new SimpleBootstrap( new ApplicationProperties( cfg.factory() ), RamQuartzPluginTest.AppConfig.class, AppConfig.class );
	}

	public static class TickJob extends AbstractSimpleJob implements ScheduledJob, JobsDispatcher {
		final BlockingQueue<String[]> runs = new LinkedBlockingQueue<>();
		final Scheduler scheduler;
		volatile boolean fail;

		public TickJob(ApplicationProperties props, MeterRegistry meterRegistry, Scheduler scheduler) {
			super( props, meterRegistry );
			this.scheduler = scheduler;
		}

		@Override
		public Supplier<Boolean> isEnabled() {
			return cfg.factory().getProperty( "tick.enabled" ).asBoolean( false );
		}
		@Override
		public JobBuilder toJob() {
			return JobBuilder.newJob( TickJob.class ).withIdentity( "tick" );
		}
		@Override
		public void schedule() throws Exception {
			scheduleJob( scheduler, toJob(), secondlyTriggerWithMisfireNowWithExistingCount( new TriggerKey( "tick" ), () -> 1 ), isEnabled(), () -> false );
		}
		@Override
		public Mono<StopWatch> runOnce() {
			return runOnce( scheduler, toJob(), new TriggerKey( PlatformUtil.randomUUID().toString() ) );
		}
		@Override
		protected void doExecute(JobExecutionContext ctx) {
			if ( fail ) {
				throw new IllegalStateException( "failed on purpose" );
			}
			runs.add( new String[] { Thread.currentThread().getName(), MDC.get( "operation" ), MDC.get( "traceId" ) } );
		}
	}

	/**
	 * The job and its registry, beside the RAM job store of RamQuartzPluginTest.
	 */
	@Configuration
	public static class AppConfig {
		@Bean
		public MeterRegistry meterRegistry() {
			return new SimpleMeterRegistry();
		}
		@Bean
		public TickJob tickJob(ApplicationProperties props, MeterRegistry meterRegistry, Scheduler scheduler) {
			return new TickJob( props, meterRegistry, scheduler );
		}
	}
}
