/*
 * Base for configurers that switch Quartz to a JDBC job store. configureQuartz writes the
 * JobStoreTX settings and a HikariCP data source whose name is the cloud app id. usePostgresql and
 * the useH2 overloads add driver, URL and credentials under that same name, so they complete the
 * pool that configureQuartz declared. The service lookups find database bindings by name, and a
 * separate "quartz-app" binding takes precedence when present.
 */
package com.meltatia.quartz;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.H2ServiceInfo;
import com.meltatia.ups.UPSs;

import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import org.quartz.SchedulerFactory;
import org.quartz.impl.jdbcjobstore.JobStoreTX;
import org.quartz.impl.jdbcjobstore.PostgreSQLDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.cloud.service.common.RelationalServiceInfo;

public abstract class QuartzJobStoreConfigurer implements QuartzConfigurer {
	private static final Logger log = LoggerFactory.getLogger( QuartzJobStoreConfigurer.class );

	protected final ApplicationProperties props;
	protected final DynamicCloud cloud;

	@Override
	public void configureQuartz(Properties map, SchedulerFactory factory) throws Exception {
		// The app id doubles as the data source name; for app id "billing", keys read like
		// org.quartz.dataSource.billing.maximumPoolSize.
		String cpName = props.CLOUD_APP_ID.get();

		map.put( "org.quartz.jobStore.class", JobStoreTX.class.getName() );
		map.put( "org.quartz.jobStore.tablePrefix", props.QUARTZ_JOBSTORE_TABLE_PREFIX.get() );
		map.put( "org.quartz.jobStore.useProperties", props.QUARTZ_JOBSTORE_USE_PROPS.get().toString() );
		map.put(
			"org.quartz.jobStore.acquireTriggersWithinLock",
			props.QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK.get().toString() );
		map.put( "org.quartz.jobStore.isClustered", props.QUARTZ_JOBSTORE_IS_CLUSTERED.get().toString() );
		map.put( "org.quartz.jobStore.dataSource", cpName );
		map.put(
			String.format( "org.quartz.dataSource.%s.minimumIdle", cpName ),
			props.QUARTZ_CONNECTION_POOL_MIN.get().toString() );
		map.put(
			String.format( "org.quartz.dataSource.%s.maximumPoolSize", cpName ),
			props.QUARTZ_CONNECTION_POOL_MAX.get().toString() );
		map.put( String.format( "org.quartz.dataSource.%s.provider", cpName ), "hikaricp" );

		// Clustered instances sharing one store each need a distinct instanceId, so this overrides
		// the one QuartzFactoryBean set; app id "billing" at index 2 yields "billing-2".
		if ( props.QUARTZ_JOBSTORE_IS_CLUSTERED.get() ) {
			String appId = props.CLOUD_APP_ID.get();
			String slot = props.CLOUD_APP_INSTANCE_INDEX.get();
			map.put( "org.quartz.scheduler.instanceId", String.format( "%s-%s", appId, slot ) );
		}
	}
	/**
	 * Requires a "postgres-app" binding. The result of appServiceInfo is cast back to
	 * PostgresqlServiceInfo, so a "quartz-app" binding of another type fails here with
	 * ClassCastException.
	 */
	protected PostgresqlServiceInfo postgresqlServiceInfo() {
		PostgresqlServiceInfo pasi = (PostgresqlServiceInfo) UPSs.findRequiredServiceInfoByName( cloud, "postgres-app" );
		return (PostgresqlServiceInfo) appServiceInfo( pasi );
	}
	protected H2ServiceInfo h2ServiceInfo() {
		H2ServiceInfo pasi = (H2ServiceInfo) UPSs.findRequiredServiceInfoByName( cloud, "h2-app" );
		return (H2ServiceInfo) appServiceInfo( pasi );
	}
	/**
	 * Returns the "quartz-app" binding when one exists and otherwise returns the given one
	 * unchanged. Its only other effect is debug logging of which user applies.
	 */
	protected ServiceInfo appServiceInfo(ServiceInfo pasi) {
		Optional<ServiceInfo> opt = UPSs.findServiceInfoByName( cloud, "quartz-app" );

		if ( opt.isPresent() ) {
			ServiceInfo qasi = opt.get();
			if ( pasi instanceof RelationalServiceInfo ) {
				log.debug( "found quartz user {}", ( (RelationalServiceInfo) qasi ).getUserName() );
			}
			return qasi;
		}
		else {
			if ( pasi instanceof RelationalServiceInfo ) {
				log.debug(
					"not found quartz user, will use default user {}",
					( (RelationalServiceInfo) pasi ).getUserName() );
			}
			return pasi;
		}
	}
	/**
	 * Sets the PostgreSQL driver delegate. The URL comes from the caller, while the user and
	 * password come from the binding.
	 */
	protected void usePostgresql(Properties map, PostgresqlServiceInfo pasi, String jdbcURL) {
		String cpName = props.CLOUD_APP_ID.get();

		map.put( "org.quartz.jobStore.driverDelegateClass", PostgreSQLDelegate.class.getName() );
		map.put( String.format( "org.quartz.dataSource.%s.driver", cpName ), "org.postgresql.Driver" );
		map.put( String.format( "org.quartz.dataSource.%s.URL", cpName ), jdbcURL );
		map.put( String.format( "org.quartz.dataSource.%s.user", cpName ), pasi.getUserName() );
		map.put( String.format( "org.quartz.dataSource.%s.password", cpName ), pasi.getPassword() );
	}
	/**
	 * Uses only the binding's JDBC URL, with no user or password entries.
	 */
	protected void useH2(Properties map, H2ServiceInfo si) throws IOException {
		useH2( map, si.getJdbcUrl() );
	}
	/**
	 * No driverDelegateClass is set for H2, so Quartz's default delegate applies.
	 */
	protected void useH2(Properties map, String jdbcURL) {
		String cpName = props.CLOUD_APP_ID.get();

		map.put( String.format( "org.quartz.dataSource.%s.driver", cpName ), "org.h2.Driver" );
		map.put( String.format( "org.quartz.dataSource.%s.URL", cpName ), jdbcURL );
	}
	protected void useH2(Properties map, String jdbcURL, String username, String password) {
		String cpName = props.CLOUD_APP_ID.get();

		map.put( String.format( "org.quartz.dataSource.%s.driver", cpName ), "org.h2.Driver" );
		map.put( String.format( "org.quartz.dataSource.%s.URL", cpName ), jdbcURL );
		map.put( String.format( "org.quartz.dataSource.%s.user", cpName ), username );
		map.put( String.format( "org.quartz.dataSource.%s.password", cpName ), password );
	}
	protected QuartzJobStoreConfigurer(ApplicationProperties props, DynamicCloud cloud) {
		this.props = props;
		this.cloud = cloud;
	}
}
