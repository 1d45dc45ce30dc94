package com.selnovio.filesystem;

import com.selnovio.utils.common.ExceptionsUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The services of the application by scheme, in registration order. A service may also be
 * registered for a role; the first one registered for a role keeps it.
 */
public final class ServicesContainer {
    public enum ServiceRole {
        PreferredLocalService
    }

    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private final Map<ServiceRole, Service> roles = new HashMap<ServiceRole, Service>();

    public void registerService(String scheme, Service service) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(scheme, "scheme");
        ExceptionsUtils.throwIfArgumentIsNull(service, "service");

        if (services.containsKey(scheme)) {
            throw new IllegalArgumentException("service for scheme " + scheme + " is already registered");
        }
        services.put(scheme, service);
    }

    public void registerService(String scheme, Service service, ServiceRole role) {
        ExceptionsUtils.throwIfArgumentIsNull(role, "role");

        registerService(scheme, service);
        if (!roles.containsKey(role)) {
            roles.put(role, service);
        }
    }

    /**
     * Null when no service has that scheme.
     */
    public Service getServiceForScheme(String scheme) {
        return services.get(scheme);
    }

    /**
     * Null when no service has that role.
     */
    public Service getServiceForRole(ServiceRole role) {
        return roles.get(role);
    }

    public Set<String> getRegisteredServicesSchemes() {
        return Collections.unmodifiableSet(services.keySet());
    }
}
