package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts and stops an application: its settings, its Spring context and the platform's shared
 * scheduled executor.
 */
public interface Bootstrap {
	ApplicationProperties props();

	boolean isDevMode();

	ScheduledExecutorService globalPlatform();

	ConfigurableApplicationContext run();

	void shutdown();
}
