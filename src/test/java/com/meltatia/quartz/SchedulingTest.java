package com.meltatia.quartz;

import static com.google.common.base.Suppliers.ofInstance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT;
import static org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT;
import static org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT;
import static org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT;
import static org.quartz.SimpleTrigger.REPEAT_INDEFINITELY;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.simpl.RAMJobStore;

public class SchedulingTest {
	final JobsDispatcher dispatcher = new JobsDispatcher() {};

	@Test
	public void storedJobIsRescheduledPausedResumedAndRunOnStart() throws Exception {
		Bootstrap bootstrap = ApplicationJobTest.bootstrap( false, false );
		try {
			Scheduler scheduler = bootstrap.run().getBean( Scheduler.class );
			JobKey key = new JobKey( "counted" );
			TriggerKey triggerKey = new TriggerKey( "counted" );
			JobBuilder job = JobBuilder.newJob( CountingJob.class ).withIdentity( key );

			dispatcher.scheduleJob( scheduler, job, minutely( triggerKey, 5 ), ofInstance( true ), ofInstance( false ) );
			assertEquals( TimeUnit.MINUTES.toMillis( 5 ), ( (SimpleTrigger) scheduler.getTrigger( triggerKey ) ).getRepeatInterval() );

			dispatcher.scheduleJob( scheduler, job, minutely( triggerKey, 10 ), ofInstance( true ), ofInstance( false ) );
			assertEquals( TimeUnit.MINUTES.toMillis( 10 ), ( (SimpleTrigger) scheduler.getTrigger( triggerKey ) ).getRepeatInterval() );

			dispatcher.scheduleJob( scheduler, job, minutely( triggerKey, 10 ), ofInstance( false ), ofInstance( false ) );
			assertEquals( Trigger.TriggerState.PAUSED, scheduler.getTriggerState( triggerKey ) );
			assertTrue( scheduler.checkExists( key ) );

			dispatcher.scheduleEnabledJob( scheduler, job, minutely( triggerKey, 10 ), ofInstance( false ) );
			assertEquals( Trigger.TriggerState.NORMAL, scheduler.getTriggerState( triggerKey ) );

			// runOnStart fires the stored job at once, through a one-shot trigger beside its own
			dispatcher.scheduleEnabledJob( scheduler, job, minutely( triggerKey, 10 ), ofInstance( true ) );
			assertEquals( 2, scheduler.getTriggersOfJob( key ).size() );

			// a trigger of another type, or under a new key, is scheduled for the stored job
			Trigger cron = TriggerBuilder.newTrigger().withIdentity( triggerKey ).withSchedule( CronScheduleBuilder.cronSchedule( "0 0 * * * ?" ) ).build();
			dispatcher.scheduleJob( scheduler, job, cron, ofInstance( true ), ofInstance( false ) );
			assertTrue( scheduler.getTrigger( triggerKey ) instanceof CronTrigger );
			TriggerKey renamed = new TriggerKey( "renamed" );
			dispatcher.scheduleJob( scheduler, job, minutely( renamed, 10 ), ofInstance( true ), ofInstance( false ) );
			assertEquals( key, scheduler.getTrigger( renamed ).getJobKey() );
		}
		finally {
			bootstrap.shutdown();
		}
	}
	@Test
	public void oneOffRunsReturnOnceTheJobHasRun() throws Exception {
		Bootstrap bootstrap = ApplicationJobTest.bootstrap( false, false );
		try {
			var context = bootstrap.run();
			Scheduler scheduler = context.getBean( Scheduler.class );
			scheduler.start();

			int before = CountingJob.runs.get();
			dispatcher.runOnceBlock( scheduler, JobBuilder.newJob( CountingJob.class ).withIdentity( "once" ), new TriggerKey( "once" ) );
			assertEquals( before + 1, CountingJob.runs.get() );

			ApplicationJobTest.cfg.setProperty( "tick.enabled", true );
			ApplicationJobTest.TickJob job = context.getBean( ApplicationJobTest.TickJob.class );
			job.runOnceBlocking();
			assertNotNull( job.runs.poll() );
		}
		finally {
			bootstrap.shutdown();
		}
	}
	@Test
	public void triggerBuildersRepeatWithTheirMisfireInstruction() {
		TriggerKey k = new TriggerKey( "t" );
		Supplier<Integer> f = () -> 3;
		long s = 3_000, m = 60 * s, h = 60 * m;
		Object[][] cases = {
			{ dispatcher.secondlyTriggerWithMisfireNowWithExistingCount( k, f ), s, MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT },
			{ dispatcher.secondlyTriggerWithMisfireNowWithRemainingCount( k, f ), s, MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT },
			{ dispatcher.secondlyTriggerWithMisfireNextWithExistingCount( k, f ), s, MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT },
			{ dispatcher.secondlyTriggerWithMisfireNextWithRemainingCount( k, f ), s, MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT },
			{ dispatcher.minutelyTriggerWithMisfireNowWithExistingCount( k, f ), m, MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT },
			{ dispatcher.minutelyTriggerWithMisfireNowWithRemainingCount( k, f ), m, MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT },
			{ dispatcher.minutelyTriggerWithMisfireNextWithExistingCount( k, f ), m, MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT },
			{ dispatcher.minutelyTriggerWithMisfireNextWithRemainingCount( k, f ), m, MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT },
			{ dispatcher.hourlyWithMisfireNowWithExistingCount( k, f ), h, MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT },
			{ dispatcher.hourlyTriggerWithMisfireNowWithRemainingCount( k, f ), h, MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT },
			{ dispatcher.hourlyTriggerWithMisfireNextWithExistingCount( k, f ), h, MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT },
			{ dispatcher.hourlyTriggerWithMisfireNextWithRemainingCount( k, f ), h, MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT } };
		for ( Object[] c : cases ) {
			SimpleTrigger trigger = (SimpleTrigger) c[0];
			assertEquals( k, trigger.getKey() );
			assertEquals( REPEAT_INDEFINITELY, trigger.getRepeatCount() );
			assertEquals( c[1], trigger.getRepeatInterval() );
			assertEquals( c[2], trigger.getMisfireInstruction() );
		}
	}
	@Test
	public void autoRecoverableSchedulerRecoversOnThePlatformEveryInterval() throws Exception {
		String url = JobStoreTest.h2( true );
		Properties map = new Properties();
		map.put( "org.quartz.scheduler.skipUpdateCheck", "true" );
		map.put( "org.quartz.threadPool.threadCount", "1" );
		map.put( "org.quartz.jobStore.class", AutoRecoverableJobStoreTX.class.getName() );
		map.put( "org.quartz.jobStore.dataSource", "db" );
		map.put( "org.quartz.dataSource.db.driver", "org.h2.Driver" );
		map.put( "org.quartz.dataSource.db.URL", url );
		map.put( "org.quartz.dataSource.db.provider", "hikaricp" );

		AutoRecoverableStdSchedulerFactory withoutBootstrap = new AutoRecoverableStdSchedulerFactory();
		withoutBootstrap.initialize( map );
		assertThrows( NullPointerException.class, withoutBootstrap::getScheduler );

		ApplicationConfig cfg = JobStoreTest.settings();
		cfg.setProperty( "quartz.auto-recovery.interval", "PT30S" );
		Bootstrap bootstrap = new SimpleBootstrap( new ApplicationProperties( cfg.factory() ) );
		AutoRecoverableStdSchedulerFactory factory = new AutoRecoverableStdSchedulerFactory();
		factory.setBootstrap( bootstrap );
		factory.initialize( map );
		AutoRecoverableStdScheduler scheduler = (AutoRecoverableStdScheduler) factory.getScheduler();
		try {
			scheduler.start();
			ScheduledFuture<?> task = (ScheduledFuture<?>) ( (ScheduledThreadPoolExecutor) bootstrap.globalPlatform() ).getQueue().peek();
			long delay = task.getDelay( TimeUnit.SECONDS );
			assertTrue( delay > 20 && delay <= 30, "delay " + delay );

			// a trigger left acquired by a lost run is freed by recovery
			scheduler.scheduleJob( JobBuilder.newJob( CountingJob.class ).build(),
				TriggerBuilder.newTrigger().withIdentity( "later" ).startAt( new Date( System.currentTimeMillis() + 3_600_000 ) ).build() );
			assertEquals( 1, JobStoreTest.sql( url, "UPDATE QRTZ_TRIGGERS SET TRIGGER_STATE = ? WHERE TRIGGER_NAME = ?", "ACQUIRED", "later" ) );
			scheduler.recoverJobs();
			assertEquals( "WAITING", JobStoreTest.sql( url, "SELECT TRIGGER_STATE FROM QRTZ_TRIGGERS WHERE TRIGGER_NAME = ?", "later" ) );

			scheduler.shutdown();
			assertTrue( task.isCancelled() );
		}
		finally {
			scheduler.shutdown();
			bootstrap.shutdown();
		}
	}
	@Test
	public void lifecycleBeanBuildsTheSchedulerOnceAndShutsItDown() throws Exception {
		Bootstrap bootstrap = new SimpleBootstrap( new ApplicationProperties( JobStoreTest.settings().factory() ) );
		try {
			QuartzLifecycleBean started = new QuartzLifecycleBean( true );
			started.setBootstrap( bootstrap );
			Scheduler scheduler = started.get();
			assertSame( scheduler, started.get() );
			assertTrue( scheduler.isStarted() );
			started.preDestroy();
			assertTrue( scheduler.isShutdown() );

			QuartzLifecycleBean standby = new QuartzLifecycleBean();
			standby.setBootstrap( bootstrap );
			assertTrue( standby.get().isInStandbyMode() );
			standby.preDestroy();
		}
		finally {
			bootstrap.shutdown();
		}
	}

	@Test
	public void factoryBeanWithoutConfigurerKeepsJobsInRam() throws Exception {
		QuartzFactoryBean bean = new QuartzFactoryBean( new ApplicationProperties( JobStoreTest.settings().factory() ) );
		bean.afterPropertiesSet();
		assertEquals( RAMJobStore.class, bean.getObject().getMetaData().getJobStoreClass() );
		bean.destroy();
	}

	Trigger minutely(TriggerKey key, int minutes) {
		return dispatcher.minutelyTriggerWithMisfireNowWithExistingCount( key, () -> minutes );
	}

	public static class CountingJob implements Job {
		static final AtomicInteger runs = new AtomicInteger();

		@Override
		public void execute(JobExecutionContext context) {
			runs.incrementAndGet();
		}
	}
}
