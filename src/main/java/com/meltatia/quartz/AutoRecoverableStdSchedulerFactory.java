/*
 * Quartz scheduler factory that, once handed a Bootstrap, builds AutoRecoverableStdScheduler
 * instances instead of the standard scheduler.
 */
package com.meltatia.quartz;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;

import org.quartz.Scheduler;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.impl.StdSchedulerFactory;

public class AutoRecoverableStdSchedulerFactory extends StdSchedulerFactory implements BootstrapAware {

	private Bootstrap bootstrap;

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}

	public Bootstrap bootstrap() {
		return bootstrap;
	}

	@Override
	protected Scheduler instantiate(QuartzSchedulerResources rsrcs, QuartzScheduler qs) {
		return new AutoRecoverableStdScheduler(qs, bootstrap, rsrcs);
	}
}
