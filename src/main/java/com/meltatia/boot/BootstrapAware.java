package com.meltatia.boot;

public interface BootstrapAware {
	void setBootstrap(Bootstrap bootstrap);
}
