/*
 * Lazily builds one Quartz scheduler from application properties, hands it out as a provider,
 * serves as its job factory and shuts it down on destroy. get() fills the Quartz properties,
 * passes them through the configureQuartz hook, initializes the factory, then registers this
 * object as job factory and optionally starts the scheduler. preDestroy only acts once get() has
 * created it.
 */
package com.meltatia.quartz;

import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.di.PreDestroyable;

import java.util.Properties;

import javax.inject.Provider;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.plugins.history.LoggingJobHistoryPlugin;
import org.quartz.plugins.history.LoggingTriggerHistoryPlugin;
import org.quartz.simpl.SimpleJobFactory;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

public class QuartzLifecycleBean extends AbstractBootstrapAware implements Provider<Scheduler>, QuartzConfigurer, JobFactory, PreDestroyable {
	/**
	 * Whether get() starts the scheduler after building it; the no-argument constructor sets
	 * false, leaving the start to the caller.
	 */
	private final boolean start;
	/**
	 * Null until the first get() call, then reused by every later call and by preDestroy.
	 */
	private Scheduler scheduler;

	public QuartzLifecycleBean() {
		this( false );
	}
	public QuartzLifecycleBean(boolean start) {
		this.start = start;
	}

	@Override
	public void configureQuartz(Properties props, SchedulerFactory sf) throws Exception {}
	@Override
	public Job newJob(TriggerFiredBundle bundle, Scheduler schd) throws SchedulerException {
		JobFactory factory = new SimpleJobFactory();
		return factory.newJob( bundle, scheduler );
	}
	public void preDestroy() throws Exception {
		// The shutdown argument is waitForJobsToComplete, so in dev mode running jobs are waited
		// for.
		if ( scheduler != null )
			scheduler.shutdown( bootstrap.isDevMode() );
	}

	@Override
	public Scheduler get() {
		if ( scheduler == null ) {
			ApplicationProperties appProps = bootstrap.props();
			Properties props = new Properties();
			props.put( "org.quartz.threadPool.threadCount", appProps.QUARTZ_SCHEDULER_POOL_COUNT.get().toString() );
			props.put( "org.quartz.scheduler.instanceName", appProps.CLOUD_APP_ID.get() );
			props.put( "org.quartz.scheduler.instanceId", appProps.QUARTZ_SCHEDULER_ID.get() );
			props.put( "org.quartz.scheduler.makeSchedulerThreadDaemon", Boolean.TRUE.toString() );
			props.put( "org.quartz.scheduler.skipUpdateCheck", Boolean.TRUE.toString() );
			props.put( "org.quartz.plugin.triggerHistory.class", LoggingTriggerHistoryPlugin.class.getName() );
			props.put( "org.quartz.plugin.jobHistory.class", LoggingJobHistoryPlugin.class.getName() );

			try {
				StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
				// Must come before initialize, because the factory reads props only then.
				configureQuartz( props, schedulerFactory );
				schedulerFactory.initialize( props );

				scheduler = schedulerFactory.getScheduler();
				// From here on Quartz creates every job through newJob.
				scheduler.setJobFactory( this );
				if ( start )
					scheduler.start();
			}
			catch ( RuntimeException err ) {
				// Rethrown as is, so only checked exceptions get wrapped below.
				throw err;
			}
			catch ( Exception err ) {
				throw new RuntimeException( "failed to configure plugin", err );
			}
		}
		return scheduler;
	}
}
