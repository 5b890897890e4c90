/*
 * Configures Quartz for an H2 database taken from a bound service. The base configuration runs
 * first, then the result of h2ServiceInfo() is passed to useH2, which adjusts the same properties
 * map.
 */
package com.meltatia.plugins;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.quartz.QuartzJobStoreConfigurer;
import com.meltatia.ups.H2ServiceInfo;

import java.util.Properties;

import org.quartz.SchedulerFactory;
import org.springframework.cloud.DynamicCloud;

public class QuartzH2JobStoreConfigurer extends QuartzJobStoreConfigurer {

    public QuartzH2JobStoreConfigurer(ApplicationProperties props, DynamicCloud cloud) {
        super(props, cloud);
    }

    @Override
    public void configureQuartz(Properties map, SchedulerFactory factory) throws Exception {
        super.configureQuartz(map, factory);

        H2ServiceInfo si = h2ServiceInfo();
        useH2(map, si);
    }

}
