package com.meltatia.quartz;

import org.quartz.JobPersistenceException;
import org.quartz.impl.jdbcjobstore.JobStoreTX;

/**
 * Must be the configured Quartz job store, because the scheduler casts its job store to this type.
 */
public class AutoRecoverableJobStoreTX extends JobStoreTX {

	// widened to public so the scheduler can trigger recovery periodically
	@Override
	public void recoverJobs() throws JobPersistenceException {
		super.recoverJobs();
	}
}
