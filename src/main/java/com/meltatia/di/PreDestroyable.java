package com.meltatia.di;

public interface PreDestroyable {
	void preDestroy() throws Exception;
}
