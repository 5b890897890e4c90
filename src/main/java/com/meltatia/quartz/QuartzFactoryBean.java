/*
 * Builds and tears down the Quartz Scheduler as a Spring factory bean. createInstance fills a
 * Properties map with the thread count, instance name and id, a daemon scheduler thread and the
 * history logging plugins, lets an optional QuartzConfigurer add or override entries, then
 * initializes StdSchedulerFactory from that map. It installs this bean as the scheduler's
 * JobFactory, so newJob resolves each fired job from the application context first and otherwise
 * instantiates its class reflectively. destroyInstance shuts the scheduler down, waiting for
 * running jobs according to a property or dev mode.
 */
package com.meltatia.quartz;

import com.meltatia.cfg.ApplicationProperties;

import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.time.StopWatch;
import org.quartz.Job;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.plugins.history.LoggingJobHistoryPlugin;
import org.quartz.plugins.history.LoggingTriggerHistoryPlugin;
import org.quartz.simpl.SimpleJobFactory;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class QuartzFactoryBean extends AbstractFactoryBean<Scheduler> implements JobFactory, ApplicationContextAware {
	protected final Logger log = LoggerFactory.getLogger( getClass() );

	protected ApplicationProperties props;
	protected QuartzConfigurer configurer;
	/**
	 * Set by Spring through setApplicationContext; newJob dereferences it, so it must be set
	 * before any trigger fires.
	 */
	protected ApplicationContext applicationContext;

	public QuartzFactoryBean(ApplicationProperties props) {
		this.props = Objects.requireNonNull( props );
	}
	/**
	 * Unlike the one-argument constructor, which leaves configurer null so createInstance skips
	 * it, this one requires a configurer.
	 */
	public QuartzFactoryBean(ApplicationProperties props, QuartzConfigurer configurer) {
		this( props );
		this.configurer = Objects.requireNonNull( configurer );
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	@Override
	public Job newJob(TriggerFiredBundle bundle, Scheduler schd) throws SchedulerException {
		try {
			// A job that is a bean of the context (an AbstractJob) runs as that bean.
			Job bean = applicationContext.getBeanProvider( bundle.getJobDetail().getJobClass() ).getIfAvailable();
			if ( bean != null ) {
				return bean;
			}
			JobFactory factory = new SimpleJobFactory();
			// Builds any other job with SimpleJobFactory against the scheduler this bean produced,
			// not the one passed in.
			return factory.newJob( bundle, getObject() );
		}
		catch ( Exception err ) {
			// Wraps lookup and construction failures alike in the checked type that newJob
			// declares.
			throw new SchedulerException( err );
		}
	}
	@Override
	public Class<?> getObjectType() {
		return Scheduler.class;
	}
	@Override
	protected Scheduler createInstance() throws Exception {
		Properties map = new Properties();

		// Properties values are strings, so the pool count is stringified; for example, 4 becomes
		// "4".
		map.put( "org.quartz.threadPool.threadCount", props.QUARTZ_WORKER_POOL_COUNT.get().toString() );
		map.put( "org.quartz.scheduler.instanceName", props.CLOUD_APP_ID.get() );
		// A clustered QuartzJobStoreConfigurer replaces this id with appId-index.
		map.put( "org.quartz.scheduler.instanceId", props.QUARTZ_SCHEDULER_ID.get() );
		// A daemon scheduler thread does not keep the JVM alive on its own.
		map.put( "org.quartz.scheduler.makeSchedulerThreadDaemon", Boolean.TRUE.toString() );
		map.put( "org.quartz.scheduler.skipUpdateCheck", Boolean.TRUE.toString() );
		map.put( "org.quartz.plugin.triggerHistory.class", LoggingTriggerHistoryPlugin.class.getName() );
		map.put( "org.quartz.plugin.jobHistory.class", LoggingJobHistoryPlugin.class.getName() );

		StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
		// The configurer, when given, runs after the defaults above, so it can override any of them
		// (the clustered instanceId, for one). It must run before initialize, which reads the map.
		if ( configurer != null ) {
			configurer.configureQuartz( map, schedulerFactory );
		}
		schedulerFactory.initialize( map );

		Scheduler scheduler = schedulerFactory.getScheduler();
		// Routes every job instantiation of this scheduler through newJob above.
		scheduler.setJobFactory( this );

		if ( props.QUARTZ_AUTO_REMOVE_JOBS_WITH_MISSING_CLASSES_ENABLED.get() ) {
			autoRemoveJobsWithMissingJobClasses( scheduler );
		}
		return scheduler;
	}
	/**
	 * Walks the job keys of every group. A stored job whose class cannot load makes getJobDetail
	 * throw JobPersistenceException. Only when that exception's cause is ClassNotFoundException is
	 * the job deleted; other persistence errors are logged nowhere, and the job is kept.
	 */
	private void autoRemoveJobsWithMissingJobClasses(Scheduler scheduler) throws SchedulerException {
		log.debug( "Looking for jobs with missing classes..." );
		for ( JobKey jobKey : scheduler.getJobKeys( GroupMatcher.anyGroup() ) ) {
			log.trace( "Checking job key: {}", jobKey );
			try {
				// loading the job detail fails when its job class can't be found
				if ( scheduler.getJobDetail( jobKey ) != null ) {
					scheduler.getJobDetail( jobKey ).getJobClass();
				}
			}
			catch ( JobPersistenceException e ) {
				if ( e.getCause() instanceof ClassNotFoundException classNotFoundEx ) {
					log.warn(
						"Failed to load Java class ({}) for job key '{}'. Job is about to be automatically deleted",
						classNotFoundEx.getMessage(),
						jobKey );
					scheduler.deleteJob( jobKey );
				}
			}
		}
	}
	@Override
	protected void destroyInstance(Scheduler instance) throws Exception {
		if ( instance != null ) {
			StopWatch stopWatch = StopWatch.createStarted();
			// Decides whether shutdown blocks until executing jobs finish, taking the
			// wait-for-completion property with dev mode as its orElse alternative.
			boolean waitForCompletion = props.QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION.orElse( props.isDevMode() ).get();

			log.info( "about to shutdown quartz now ..." );
			// With true, the call returns only after the running jobs complete.
			instance.shutdown( waitForCompletion );
			stopWatch.stop();
			log.info( "shut down quartz in {}", stopWatch );
		}
	}
}
