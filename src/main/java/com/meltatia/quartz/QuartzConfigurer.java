/*
 * Lets a component adjust Quartz properties and the scheduler factory.
 */
package com.meltatia.quartz;

import java.util.Properties;

import org.quartz.SchedulerFactory;

public interface QuartzConfigurer {
    void configureQuartz(Properties properties, SchedulerFactory schedulerFactory) throws Exception;
}
