/*
 * Configures Quartz to use an H2 job store by running the inherited setup and then writing the H2
 * service's details into the same properties.
 */
package com.meltatia.quartz;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.H2ServiceInfo;

import java.util.Properties;

import org.quartz.SchedulerFactory;
import org.springframework.cloud.DynamicCloud;

public class QuartzH2JobStoreConfigurer extends QuartzJobStoreConfigurer {

	public QuartzH2JobStoreConfigurer(ApplicationProperties props, DynamicCloud cloud) {
		super( props, cloud );
	}

	@Override
	public void configureQuartz(Properties props, SchedulerFactory factory) throws Exception {
		// The base setup runs first, so the H2 settings are applied to properties it has already
		// filled.
		super.configureQuartz(props, factory);

		H2ServiceInfo h2ServiceInfo = h2ServiceInfo();
		useH2(props, h2ServiceInfo);
	}
}
