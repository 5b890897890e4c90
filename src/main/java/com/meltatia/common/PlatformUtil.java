package com.meltatia.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.UUID;

public final class PlatformUtil {
	private PlatformUtil() {}

	/**
	 * Camel case to lower underscore: "com.acme.ReportJob" gives "com.acme.report_job".
	 */
	public static String toLowerUnderscore(String camel) {
		return camel.replaceAll( "([a-z0-9])([A-Z])", "$1_$2" ).toLowerCase();
	}
	/**
	 * A TCP port that is free on this machine now.
	 */
	public static int findAvailableTcpPort() {
		try ( ServerSocket socket = new ServerSocket( 0 ) ) {
			return socket.getLocalPort();
		}
		catch ( IOException err ) {
			throw new UncheckedIOException( err );
		}
	}
	public static UUID randomUUID() {
		return UUID.randomUUID();
	}
}
