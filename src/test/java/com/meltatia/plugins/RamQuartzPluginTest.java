/*
 * Checks that Quartz can run a job once with an in-memory RAMJobStore and no database. A Spring
 * context is booted with a configurer that sets only the job store class. The scheduler is taken
 * from QuartzFactoryBean and started. One job is dispatched through JobsDispatcher.runOnce, then
 * the scheduler and after it the context are shut down.
 */
package com.meltatia.plugins;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.quartz.JobsDispatcher;
import com.meltatia.quartz.QuartzFactoryBean;
import com.meltatia.quartz.QuartzJobStoreConfigurer;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class RamQuartzPluginTest {

    @Test
    public void works() throws Throwable {
        int port = PlatformUtil.findAvailableTcpPort();
        ApplicationConfig cfg = ApplicationConfig.mock(port);

        Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), AppConfig.class);
        ConfigurableApplicationContext applicationContext = bootstrap.run();
        try {
            // getBean with the factory bean's own class returns the QuartzFactoryBean itself, and
            // its getObject yields the scheduler.
            Scheduler scheduler = applicationContext.getBean(QuartzFactoryBean.class).getObject();
            scheduler.start();
            try {
                JobKey jobKey = new JobKey("fake", "default");
                // storeDurably makes Quartz keep the job definition in the store even while no
                // trigger refers to it.
                JobBuilder job = JobBuilder.newJob(FakeJob.class).withIdentity(jobKey).storeDurably();
                TriggerKey triggerKey = new TriggerKey(PlatformUtil.randomUUID().toString(), jobKey.getGroup());
                new JobsDispatcher() {
                }.runOnce(scheduler, job, triggerKey);
            } finally {
                // The scheduler is shut down before the context, and the finally blocks make both
                // happen even if dispatching throws.
                scheduler.shutdown();
            }
        } finally {
            bootstrap.shutdown();
        }
    }

    public static class FakeJob implements Job {
        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            // The job only reads its merged data map, so executing it does no work of its own.
            context.getMergedJobDataMap();
        }
    }

    @Configuration
    public static class AppConfig {

        @Bean
        public QuartzJobStoreConfigurer configurer(ApplicationProperties props, DynamicCloud cloud) {
            return new QuartzJobStoreConfigurer(props, cloud) {
                @Override
                public void configureQuartz(Properties map, SchedulerFactory factory) throws Exception {
                    // Super is not called, so this configurer puts only the job store class into
                    // the properties map, and Quartz keeps jobs and triggers in memory.
                    map.put(StdSchedulerFactory.PROP_JOB_STORE_CLASS, RAMJobStore.class.getName());
                }
            };
        }

        @Bean
        public QuartzFactoryBean quartz(ApplicationProperties props, QuartzJobStoreConfigurer configurer) {
            return new QuartzFactoryBean(props, configurer);
        }

    }
}
