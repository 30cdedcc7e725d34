// Stand-in for the Bukkit API (no registry serves it): only what CraftBukkitUpToDate calls.
package org.bukkit.event.server;

import org.bukkit.event.Listener;

public class ServerListener implements Listener {
	public void onPluginEnable(PluginEnableEvent event) {
	}

	public void onPluginDisable(PluginDisableEvent event) {
	}
}
