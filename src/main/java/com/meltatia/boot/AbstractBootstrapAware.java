package com.meltatia.boot;

public abstract class AbstractBootstrapAware implements BootstrapAware {
	protected Bootstrap bootstrap;

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}
}
