// Stand-in for the Paper (Bukkit) API: the registry of services that plug-ins provide.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
