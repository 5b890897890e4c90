package com.meltatia.cfg;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.DefaultSettableConfig;

/**
 * The application's settings: any key can be set before (or while) the bootstrap runs, and the
 * properties built from factory() follow the change.
 */
public class ApplicationConfig extends DefaultSettableConfig {
	public static final String HTTP_PORT = "http.port";

	private final PropertyFactory factory = new DefaultPropertyFactory( this );

	/**
	 * Settings for tests and local runs, holding the given port.
	 */
	public static ApplicationConfig mock(int port) {
		ApplicationConfig cfg = new ApplicationConfig();
		cfg.setProperty( HTTP_PORT, port );
		return cfg;
	}
	public PropertyFactory factory() {
		return factory;
	}
}
