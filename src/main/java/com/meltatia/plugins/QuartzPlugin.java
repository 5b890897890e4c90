/*
 * Lazily builds a single Quartz Scheduler from application properties and exposes it as the
 * provider behind the module's Scheduler binding. The first get() assembles Quartz properties,
 * lets configureQuartz adjust them, and then creates the scheduler. Before returning, get()
 * registers this object as the scheduler's job factory and optionally starts it. The cached
 * scheduler field is shared with preDestroy, which shuts it down.
 */
package com.meltatia.plugins;

import com.meltatia.boot.BootstrapPlugin;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.di.AbstractBootstrapAwareModule;
import com.meltatia.di.PreDestroyable;
import com.meltatia.quartz.QuartzConfigurer;

import java.util.Properties;

import javax.annotation.PreDestroy;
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

public class QuartzPlugin extends AbstractBootstrapAwareModule implements BootstrapPlugin, Provider<Scheduler>, PreDestroyable, QuartzConfigurer, JobFactory {
    /**
     * When true, get() starts the scheduler right after creating it; the no-argument constructor
     * passes false, leaving the scheduler in standby.
     */
    private final boolean start;
    private Scheduler scheduler;

    public QuartzPlugin() {
        this( false );
    }
    public QuartzPlugin(boolean start) {
        this.start = start;
    }

    @Override
    public void configureQuartz(Properties p, SchedulerFactory schd) throws Exception {
    }

    /**
     * Called by the <code>{@link org.quartz.Scheduler}</code> when a
     * <code>{@link org.quartz.Trigger}</code> fires that is associated with
     * the <code>Job</code>.
     *
     * @throws org.quartz.SchedulerException
     *           if there is an exception while creating the new instance of
     *           <code>Job</code>. If the exception is thrown, Quartz will
     *           assume it is a fatal exception and the the <code>Scheduler</code>
     *           will have to be shutdown.
     * @see org.quartz.spi.TriggerFiredBundle#getJobDetail()
     */
    @Override
    public Job newJob(TriggerFiredBundle bundle, Scheduler schd) throws SchedulerException {
        // A fresh SimpleJobFactory is created on every trigger firing, and the job instance comes
        // from it.
        JobFactory factory = new SimpleJobFactory();
        return factory.newJob( bundle, scheduler );
    }

    @PreDestroy
    public void preDestroy() throws Exception {
        // The scheduler stays null if get() was never called or failed before assignment, so
        // shutdown is skipped then.
        if ( scheduler != null )
            scheduler.shutdown();
    }

    @Override
    public Scheduler get() {
        if ( scheduler == null ) {
            final ApplicationProperties appProps = bootstrap.props();
            final StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
            Properties props = new Properties();
            props.put( "org.quartz.threadPool.threadCount", appProps.QUARTZ_SCHEDULER_POOL_COUNT.get().toString() );
            props.put( "org.quartz.scheduler.instanceName", appProps.QUARTZ_SCHEDULER_NAME.get() );
            props.put( "org.quartz.scheduler.instanceId", appProps.QUARTZ_SCHEDULER_ID.get() );
            props.put( "org.quartz.scheduler.skipUpdateCheck", Boolean.TRUE.toString() );

            props.put( "org.quartz.plugin.triggerHistory.class", LoggingTriggerHistoryPlugin.class.getName() );
            props.put( "org.quartz.plugin.jobHistory.class", LoggingJobHistoryPlugin.class.getName() );

            try {
                // Runs before initialize so an overriding configureQuartz can add or replace
                // entries in props; the version here changes nothing.
                configureQuartz( props, schedulerFactory );
                schedulerFactory.initialize( props );

                scheduler = schedulerFactory.getScheduler();
                // Quartz now calls newJob on this object for every fired trigger.
                scheduler.setJobFactory( this );
                if ( start )
                    scheduler.start();
            }
            catch (RuntimeException err) {
                // Unchecked exceptions pass through unchanged, while checked ones from Quartz or
                // configureQuartz are wrapped below.
                throw err;
            }
            catch (Exception err) {
                throw new RuntimeException( "failed to configure plugin", err );
            }
        }
        return scheduler;
    }

    @Override
    public void configure() {
        super.configure();
        // The Scheduler binding is served by get() and is requested eagerly, so scheduler creation
        // errors surface when the binding is set up.
        bind( Scheduler.class ).toProvider( this ).asEagerSingleton();
    }
}
