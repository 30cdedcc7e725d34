// Stand-in for the Bukkit API (no registry serves it): only what CraftBukkitUpToDate calls.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public class PluginEnableEvent extends PluginEvent {
	public PluginEnableEvent(Plugin plugin) {
		super(plugin);
	}
}
