package com.meltatia.ups;

import java.util.Optional;

import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.service.ServiceInfo;

/**
 * Look-ups of the user-provided services bound to the application.
 */
public final class UPSs {
	private UPSs() {}

	public static Optional<ServiceInfo> findServiceInfoByName(DynamicCloud cloud, String id) {
		return cloud.getServiceInfos().stream().filter( si -> id.equals( si.getId() ) ).findFirst();
	}
	public static ServiceInfo findRequiredServiceInfoByName(DynamicCloud cloud, String id) {
		return findServiceInfoByName( cloud, id )
			.orElseThrow( () -> new IllegalStateException( String.format( "no service bound as '%s'", id ) ) );
	}
}
