package com.meltatia.ups;

import org.springframework.cloud.service.BaseServiceInfo;

/**
 * A bound H2 database, known by its JDBC URL.
 */
public class H2ServiceInfo extends BaseServiceInfo {
	private final String jdbcUrl;

	public H2ServiceInfo(String id, String jdbcUrl) {
		super( id );
		this.jdbcUrl = jdbcUrl;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}
}
