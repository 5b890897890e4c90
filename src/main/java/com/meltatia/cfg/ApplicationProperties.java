package com.meltatia.cfg;

import com.netflix.archaius.api.Property;
import com.netflix.archaius.api.PropertyFactory;

import java.time.Duration;

/**
 * Typed settings of the application; the keys and defaults are listed in README.md.
 */
public class ApplicationProperties {
	public final Property<Boolean> APP_DEV_MODE;
	public final Property<String> CLOUD_APP_ID;
	public final Property<String> CLOUD_APP_INSTANCE_INDEX;
	public final Property<String> QUARTZ_SCHEDULER_ID;
	public final Property<Integer> QUARTZ_SCHEDULER_POOL_COUNT;
	public final Property<Integer> QUARTZ_WORKER_POOL_COUNT;
	public final Property<Duration> QUARTZ_AUTO_RECOVERY_INTERVAL;
	public final Property<Boolean> QUARTZ_AUTO_REMOVE_JOBS_WITH_MISSING_CLASSES_ENABLED;
	public final Property<Boolean> QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION;
	public final Property<Boolean> QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED;
	public final Property<String> QUARTZ_JOBSTORE_TABLE_PREFIX;
	public final Property<Boolean> QUARTZ_JOBSTORE_USE_PROPS;
	public final Property<Boolean> QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK;
	public final Property<Boolean> QUARTZ_JOBSTORE_IS_CLUSTERED;
	public final Property<Integer> QUARTZ_CONNECTION_POOL_MIN;
	public final Property<Integer> QUARTZ_CONNECTION_POOL_MAX;

	public ApplicationProperties(PropertyFactory factory) {
		APP_DEV_MODE = factory.getProperty( "app.dev-mode" ).asBoolean( false );
		CLOUD_APP_ID = factory.getProperty( "cloud.app.id" ).asString( "app" );
		CLOUD_APP_INSTANCE_INDEX = factory.getProperty( "cloud.app.instance-index" ).asString( "0" );
		QUARTZ_SCHEDULER_ID = factory.getProperty( "quartz.scheduler.id" ).asString( "NON_CLUSTERED" );
		QUARTZ_SCHEDULER_POOL_COUNT = factory.getProperty( "quartz.scheduler.pool-count" ).asInteger( 4 );
		QUARTZ_WORKER_POOL_COUNT = factory.getProperty( "quartz.worker.pool-count" ).asInteger( 4 );
		QUARTZ_AUTO_RECOVERY_INTERVAL = factory.getProperty( "quartz.auto-recovery.interval" ).asType( Duration::parse, "PT5M" );
		QUARTZ_AUTO_REMOVE_JOBS_WITH_MISSING_CLASSES_ENABLED = factory.getProperty( "quartz.auto-remove-jobs-with-missing-classes.enabled" ).asBoolean( false );
		QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION = factory.getProperty( "quartz.shutdown.wait-for-jobs-completion" ).asBoolean( null );
		QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED = factory.getProperty( "quartz.enforce-disabled-jobs.enabled" ).asBoolean( true );
		QUARTZ_JOBSTORE_TABLE_PREFIX = factory.getProperty( "quartz.jobstore.table-prefix" ).asString( "QRTZ_" );
		QUARTZ_JOBSTORE_USE_PROPS = factory.getProperty( "quartz.jobstore.use-props" ).asBoolean( false );
		QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK = factory.getProperty( "quartz.jobstore.acquire-triggers-within-lock" ).asBoolean( false );
		QUARTZ_JOBSTORE_IS_CLUSTERED = factory.getProperty( "quartz.jobstore.is-clustered" ).asBoolean( false );
		QUARTZ_CONNECTION_POOL_MIN = factory.getProperty( "quartz.connection-pool.min" ).asInteger( 1 );
		QUARTZ_CONNECTION_POOL_MAX = factory.getProperty( "quartz.connection-pool.max" ).asInteger( 4 );
	}
	public boolean isDevMode() {
		return APP_DEV_MODE.get();
	}
}
