package com.meltatia.quartz;

import static com.google.common.base.Suppliers.ofInstance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.plugins.QuartzPluginTest.FakeJob;
import com.meltatia.ups.H2ServiceInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.jdbcjobstore.PostgreSQLDelegate;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class JobStoreTest {
	static ServiceInfo[] bound = {};

	@Test
	public void h2StoreFromBoundServices() throws Exception {
		String h2App = h2( true );
		Bootstrap bootstrap = bootstrap( settings(), QuartzH2Config.class, new H2ServiceInfo( "h2-app", h2App ) );
		runOnceAndShutdown( bootstrap );
		assertEquals( 1L, sql( h2App, "SELECT COUNT(*) FROM QRTZ_JOB_DETAILS" ) );

		// "quartz-app", when bound, is taken instead of "h2-app"
		String quartzApp = h2( true );
		bootstrap = bootstrap( settings(), PluginsH2Config.class,
			new H2ServiceInfo( "h2-app", h2( false ) ), new H2ServiceInfo( "quartz-app", quartzApp ) );
		runOnceAndShutdown( bootstrap );
		assertEquals( 1L, sql( quartzApp, "SELECT COUNT(*) FROM QRTZ_JOB_DETAILS" ) );

		Bootstrap unbound = bootstrap( settings(), QuartzH2Config.class );
		try {
			Exception err = assertThrows( Exception.class, unbound::run );
			assertTrue( ExceptionUtils.getRootCauseMessage( err ).contains( "h2-app" ), ExceptionUtils.getRootCauseMessage( err ) );
		}
		finally {
			unbound.shutdown();
		}
	}
	@Test
	public void postgresqlStoreFromBoundService() throws Exception {
		DynamicCloud cloud = new DynamicCloud();
		cloud.addServiceInfo( new PostgresqlServiceInfo( "postgres-app", "postgres://quartz:secret@localhost:5432/jobs" ) );
		ApplicationConfig cfg = settings();
		cfg.setProperty( "cloud.app.id", "billing" );
		QuartzJobStoreConfigurer configurer = new QuartzJobStoreConfigurer( new ApplicationProperties( cfg.factory() ), cloud ) {
			@Override
			public void configureQuartz(Properties map, org.quartz.SchedulerFactory factory) throws Exception {
				super.configureQuartz( map, factory );
				usePostgresql( map, postgresqlServiceInfo(), "jdbc:postgresql://localhost:5432/jobs" );
			}
		};
		Properties map = new Properties();
		configurer.configureQuartz( map, new StdSchedulerFactory() );

		assertEquals( PostgreSQLDelegate.class.getName(), map.get( "org.quartz.jobStore.driverDelegateClass" ) );
		assertEquals( "org.postgresql.Driver", map.get( "org.quartz.dataSource.billing.driver" ) );
		assertEquals( "jdbc:postgresql://localhost:5432/jobs", map.get( "org.quartz.dataSource.billing.URL" ) );
		assertEquals( "quartz", map.get( "org.quartz.dataSource.billing.user" ) );
		assertEquals( "secret", map.get( "org.quartz.dataSource.billing.password" ) );
	}
	@Test
	public void clusteredInstanceIdIsAppIdAndIndex() throws Exception {
		ApplicationConfig cfg = settings();
		cfg.setProperty( "quartz.jobstore.is-clustered", true );
		cfg.setProperty( "cloud.app.id", "billing" );
		cfg.setProperty( "cloud.app.instance-index", "2" );
		Bootstrap bootstrap = bootstrap( cfg, QuartzH2Config.class, new H2ServiceInfo( "h2-app", h2( true ) ) );
		try {
			assertEquals( "billing-2", bootstrap.run().getBean( Scheduler.class ).getSchedulerInstanceId() );
		}
		finally {
			bootstrap.shutdown();
		}
	}
	@Test
	public void storedJobsWithMissingClassesAreDeleted() throws Exception {
		String url = h2( true );
		JobKey key = new JobKey( "gone" );
		ApplicationConfig cfg = settings();
		cfg.setProperty( "quartz.auto-remove-jobs-with-missing-classes.enabled", true );

		Bootstrap bootstrap = bootstrap( cfg, QuartzH2Config.class, new H2ServiceInfo( "h2-app", url ) );
		try {
			Scheduler scheduler = bootstrap.run().getBean( Scheduler.class );
			scheduler.addJob( JobBuilder.newJob( FakeJob.class ).withIdentity( key ).storeDurably().build(), false );
			loseJobClass( url, key );
			// scheduleJob deletes the broken job and schedules it anew
			new JobsDispatcher() {}.scheduleJob( scheduler, JobBuilder.newJob( FakeJob.class ).withIdentity( key ),
				TriggerBuilder.newTrigger().withIdentity( "gone" ).build(), ofInstance( true ), ofInstance( false ) );
			assertEquals( FakeJob.class, scheduler.getJobDetail( key ).getJobClass() );
			loseJobClass( url, key );
		}
		finally {
			bootstrap.shutdown();
		}

		// creating the scheduler deletes it
		bootstrap = bootstrap( cfg, QuartzH2Config.class, new H2ServiceInfo( "h2-app", url ) );
		try {
			assertFalse( bootstrap.run().getBean( Scheduler.class ).checkExists( key ) );
		}
		finally {
			bootstrap.shutdown();
		}
	}
	@Test
	public void shutdownWaitsForRunningJobsInDevMode() throws Exception {
		// dev mode, with the wait setting unset
		Bootstrap bootstrap = ApplicationJobTest.bootstrap( true, false );
		Scheduler scheduler;
		try {
			scheduler = bootstrap.run().getBean( Scheduler.class );
			scheduler.start();
			scheduler.scheduleJob( JobBuilder.newJob( SlowJob.class ).build(), TriggerBuilder.newTrigger().startNow().build() );
			assertTrue( SlowJob.started.await( 10, TimeUnit.SECONDS ) );
		}
		finally {
			bootstrap.shutdown();
		}
		assertTrue( scheduler.isShutdown() );
		assertEquals( 0, SlowJob.finished.getCount() );
	}

	public static class SlowJob implements Job {
		static final CountDownLatch started = new CountDownLatch( 1 ), finished = new CountDownLatch( 1 );

		@Override
		public void execute(JobExecutionContext context) {
			started.countDown();
			try {
				Thread.sleep( 500 );
			}
			catch ( InterruptedException err ) {
				return;
			}
			finished.countDown();
		}
	}

	static ApplicationConfig settings() {
		return ApplicationConfig.mock( PlatformUtil.findAvailableTcpPort() );
	}
	static Bootstrap bootstrap(ApplicationConfig cfg, Class<?> configurer, ServiceInfo... services) {
		bound = services;
		return new SimpleBootstrap( new ApplicationProperties( cfg.factory() ), QuartzConfig.class, configurer );
	}
	/**
	 * Binds the services of the test running now, as an application does at run time.
	 */
	static DynamicCloud bind(DynamicCloud cloud) {
		for ( ServiceInfo si : bound )
			cloud.addServiceInfo( si );
		return cloud;
	}
	/**
	 * A new H2 database in memory, with the Quartz tables when asked; returns its JDBC URL.
	 */
	static String h2(boolean tables) throws Exception {
		String url = "jdbc:h2:mem:" + PlatformUtil.randomUUID() + ";DB_CLOSE_DELAY=-1";
		try ( Connection c = DriverManager.getConnection( url ) ) {
			if ( tables )
				c.createStatement().execute( "RUNSCRIPT FROM 'classpath:tables_h2.sql'" );
		}
		return url;
	}
	/**
	 * Runs one statement with the given values; returns the first column of a query's first row,
	 * or the update count.
	 */
	static Object sql(String url, String sql, Object... values) throws Exception {
		try ( Connection c = DriverManager.getConnection( url ); PreparedStatement ps = c.prepareStatement( sql ) ) {
			for ( int i = 0; i < values.length; i++ )
				ps.setObject( i + 1, values[i] );
			if ( !ps.execute() )
				return ps.getUpdateCount();
			try ( ResultSet rs = ps.getResultSet() ) {
				rs.next();
				return rs.getObject( 1 );
			}
		}
	}
	static void loseJobClass(String url, JobKey key) throws Exception {
		String update = "UPDATE QRTZ_JOB_DETAILS SET JOB_CLASS_NAME = ? WHERE JOB_NAME = ?";
		assertEquals( 1, sql( url, update, "com.meltatia.gone.MissingJob", key.getName() ) );
	}
	static void runOnceAndShutdown(Bootstrap bootstrap) throws Exception {
		try {
			Scheduler scheduler = bootstrap.run().getBean( Scheduler.class );
			scheduler.start();
			new JobsDispatcher() {}.runOnceBlock( scheduler, JobBuilder.newJob( FakeJob.class ).withIdentity( "fake" ),
				new TriggerKey( PlatformUtil.randomUUID().toString() ) );
		}
		finally {
			bootstrap.shutdown();
		}
	}

	@Configuration
	public static class QuartzConfig {
		@Bean
		public QuartzFactoryBean quartz(ApplicationProperties props, QuartzJobStoreConfigurer configurer) {
			return new QuartzFactoryBean( props, configurer );
		}
	}

	@Configuration
	public static class QuartzH2Config {
		@Bean
		public QuartzJobStoreConfigurer configurer(ApplicationProperties props, DynamicCloud cloud) {
			return new QuartzH2JobStoreConfigurer( props, bind( cloud ) );
		}
	}

	@Configuration
	public static class PluginsH2Config {
		@Bean
		public QuartzJobStoreConfigurer configurer(ApplicationProperties props, DynamicCloud cloud) {
			return new com.meltatia.plugins.QuartzH2JobStoreConfigurer( props, bind( cloud ) );
		}
	}
}
