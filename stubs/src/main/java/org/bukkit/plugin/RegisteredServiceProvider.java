// Stand-in for the Paper API: a registered service provider.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(T getProvider) {
}
