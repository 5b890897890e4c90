/*
 * Checks that a Quartz scheduler backed by an H2 JDBC job store can run a job once. The test
 * creates the Quartz tables in an in-memory H2 database through a Hikari pool. It then boots a
 * Spring context whose configurer points the job store at that same database through the shared
 * static hcfg. The scheduler from QuartzFactoryBean is started, and one job is dispatched through
 * JobsDispatcher.runOnce. Afterwards the scheduler, the context and the pool are closed in that
 * order.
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
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.ebean.ddlrunner.DdlRunner;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerKey;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ResourceUtils;

public class QuartzPluginTest {
    /**
     * The test body uses this to load the schema, and AppConfig hands the same URL and credentials
     * to Quartz, so both sides reach one database.
     */
    public static HikariConfig hcfg = new HikariConfig() {
        {
            setRegisterMbeans(false);
            setUsername("sa");
            setPassword("sa");
            // This is a named in-memory database. The pool opened in the test keeps connections to
            // it, so the loaded tables stay alive for as long as that pool is open.
            setJdbcUrl("jdbc:h2:mem:embed;DB_CLOSE_DELAY=0;LOCK_MODE=0");
        }
    };

    @Test
    public void works() throws Throwable {
        int port = PlatformUtil.findAvailableTcpPort();
        ApplicationConfig cfg = ApplicationConfig.mock(port);

        URL sqlResource = ResourceUtils.getURL("classpath:tables_h2.sql");
        String sqlScript = FileUtils.readFileToString(new File(sqlResource.getFile()), StandardCharsets.UTF_8);
        try (HikariDataSource ds = new HikariDataSource(hcfg)) {
            // The schema connection is closed once loading ends. The script's changes are
            // committed explicitly, and on any failure they are rolled back before the error is
            // rethrown, so the test fails.
            try (Connection c = ds.getConnection()) {
                try {
                    DdlRunner ddlRunner = new DdlRunner(false, RandomStringUtils.randomAlphanumeric(4));
                    ddlRunner.runAll(sqlScript, c);
                    c.commit();
                } catch (Exception err) {
                    c.rollback();
                    throw err;
                }
            }

            Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), AppConfig.class);
            ConfigurableApplicationContext applicationContext = bootstrap.run();
            try {
                Scheduler scheduler = applicationContext.getBean(QuartzFactoryBean.class).getObject();
                scheduler.start();
                try {
                    JobKey jobKey = new JobKey("fake", "default");
                    JobBuilder job = JobBuilder.newJob(FakeJob.class).withIdentity(jobKey);
                    // A random UUID as the trigger name, in the job's group, gives each run its
                    // own trigger key.
                    TriggerKey triggerKey = new TriggerKey(PlatformUtil.randomUUID().toString(), jobKey.getGroup());
                    new JobsDispatcher() {
                    }.runOnce(scheduler, job, triggerKey);
                } finally {
                    // The scheduler stops first, while the Spring context and the pool holding its
                    // database are still open.
                    scheduler.shutdown();
                }
            } finally {
                bootstrap.shutdown();
            }
        }
    }

    public static class FakeJob implements Job {
        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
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
                    super.configureQuartz(map, factory);
                    // The base configuration is kept, then useH2 receives the JDBC URL, user and
                    // password of hcfg, so the job store uses the database the test loaded.
                    useH2(map, hcfg.getJdbcUrl(), hcfg.getUsername(), hcfg.getPassword());
                }
            };
        }

        @Bean
        public QuartzFactoryBean quartz(ApplicationProperties props, QuartzJobStoreConfigurer configurer) {
            return new QuartzFactoryBean(props, configurer);
        }
    }
}
