/*
 * Runs a Quartz job on an in-memory H2 job store for a few seconds, then prints how many runs were
 * recorded. It loads the schema into H2 first, then boots a context from ExampleConfig. That
 * config points the job store at the same database and provides the scheduler, the meter registry
 * and HelloJob. The scheduler is started, left to fire for 3.5 seconds, and the context is shut
 * down.
 */
package com.meltatia.quartz.example;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.quartz.AbstractSimpleJob;
import com.meltatia.quartz.JobsDispatcher;
import com.meltatia.quartz.QuartzFactoryBean;
import com.meltatia.quartz.QuartzH2JobStoreConfigurer;
import com.meltatia.quartz.QuartzJobStoreConfigurer;
import com.meltatia.quartz.ScheduledJob;
import com.meltatia.ups.H2ServiceInfo;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.StopWatch;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import reactor.core.publisher.Mono;

/**
 * A service's part: a job on an H2 job store that runs every second; prints how many runs the
 * "job" timer counted.
 */
public class ExampleService {
	/**
	 * With DB_CLOSE_DELAY=-1, H2 keeps the in-memory database after its last connection closes.
	 * The tables created in main therefore survive the closed connection.
	 */
	static final String JDBC_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		// The schema is loaded before bootstrap so the job store finds its tables when the context
		// starts.
		try ( Connection c = DriverManager.getConnection( JDBC_URL ) ) {
			c.createStatement().execute( "RUNSCRIPT FROM 'classpath:tables_h2.sql'" );
		}
		ApplicationConfig cfg = ApplicationConfig.mock( PlatformUtil.findAvailableTcpPort() );
		Bootstrap bootstrap = new SimpleBootstrap( new ApplicationProperties( cfg.factory() ), ExampleConfig.class );
		try {
			ConfigurableApplicationContext context = bootstrap.run();
			// Quartz fires no triggers until start is called.
			context.getBean( Scheduler.class ).start();
			// A one-second trigger should fire about three or four times in this window.
			Thread.sleep( 3_500 );
			// Micrometer throws if no timer named "job" was registered. count() returns a double,
			// so the cast drops the fraction.
			System.out.println( "job runs: " + (long) context.getBean( MeterRegistry.class ).get( "job" ).timer().count() );
		}
		finally {
			// Runs in finally so the context is closed even if the timer lookup throws.
			bootstrap.shutdown();
		}
	}

	@Configuration
	public static class ExampleConfig {
		@Bean
		public QuartzJobStoreConfigurer configurer(ApplicationProperties props, DynamicCloud cloud) {
			// Registers the same JDBC URL that main populated, so the job store uses that
			// database.
			cloud.addServiceInfo( new H2ServiceInfo( "h2-app", JDBC_URL ) );
			return new QuartzH2JobStoreConfigurer( props, cloud );
		}
		@Bean
		public QuartzFactoryBean quartz(ApplicationProperties props, QuartzJobStoreConfigurer configurer) {
			return new QuartzFactoryBean( props, configurer );
		}
		@Bean
		public MeterRegistry meterRegistry() {
			return new SimpleMeterRegistry();
		}
		@Bean
		public HelloJob helloJob(ApplicationProperties props, MeterRegistry meterRegistry, Scheduler scheduler) {
			return new HelloJob( props, meterRegistry, scheduler );
		}
	}

	public static class HelloJob extends AbstractSimpleJob implements ScheduledJob, JobsDispatcher {
		private final Scheduler scheduler;

		public HelloJob(ApplicationProperties props, MeterRegistry meterRegistry, Scheduler scheduler) {
			super( props, meterRegistry );
			this.scheduler = scheduler;
		}

		@Override
		public Supplier<Boolean> isEnabled() {
			return () -> true;
		}
		@Override
		public JobBuilder toJob() {
			return JobBuilder.newJob( HelloJob.class ).withIdentity( "hello" );
		}
		@Override
		public void schedule() throws Exception {
			// The trigger key reuses the job name "hello".
			scheduleJob( scheduler, toJob(), secondlyTriggerWithMisfireNowWithExistingCount( new TriggerKey( "hello" ), () -> 1 ), isEnabled(), () -> false );
		}
		@Override
		public Mono<StopWatch> runOnce() {
			// A random trigger key gives each one-off run its own trigger. It cannot collide with
			// "hello" or with an earlier run.
			return runOnce( scheduler, toJob(), new TriggerKey( PlatformUtil.randomUUID().toString() ) );
		}
		@Override
		protected void doExecute(JobExecutionContext ctx) {
			// Printing the thread name shows which worker thread ran each firing.
			System.out.println( "hello from " + Thread.currentThread().getName() );
		}
	}
}
