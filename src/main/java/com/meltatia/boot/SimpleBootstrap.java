package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs the given @Configuration classes as a Spring Boot application without a web server and
 * without auto-configuration. The ApplicationProperties and a DynamicCloud are beans of it.
 */
public class SimpleBootstrap implements Bootstrap {
	private final ApplicationProperties props;
	private final Class<?>[] configurations;
	private final DynamicCloud cloud = new DynamicCloud();
	private final ScheduledExecutorService globalPlatform = Executors.newScheduledThreadPool( 1 );
	private ConfigurableApplicationContext context;

	public SimpleBootstrap(ApplicationProperties props, Class<?>... configurations) {
		this.props = Objects.requireNonNull( props );
		this.configurations = configurations;
	}

	@Override
	public ApplicationProperties props() {
		return props;
	}
	@Override
	public boolean isDevMode() {
		return props.isDevMode();
	}
	@Override
	public ScheduledExecutorService globalPlatform() {
		return globalPlatform;
	}
	@Override
	public ConfigurableApplicationContext run() {
		SpringApplication app = new SpringApplication( configurations );
		app.setWebApplicationType( WebApplicationType.NONE );
		app.addInitializers( ctx -> {
			ctx.getBeanFactory().registerSingleton( "applicationProperties", props );
			ctx.getBeanFactory().registerSingleton( "dynamicCloud", cloud );
		} );
		context = app.run();
		return context;
	}
	@Override
	public void shutdown() {
		try {
			if ( context != null )
				context.close();
		}
		finally {
			globalPlatform.shutdownNow();
		}
	}
}
