/*
 * Watches other plugins being enabled or disabled and reruns the matching helper setup with the
 * server given at construction.
 */
package de.alronia.craftbukkituptodate;

import org.bukkit.Server;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerListener;

/**
 * Sets Pail and Permissions up when they are enabled after this plugin.
 */
public class CraftBukkitUpToDateServerListener extends ServerListener {
	private final Server server;

	public CraftBukkitUpToDateServerListener(Server server) {
		this.server = server;
	}

	@Override
	public void onPluginEnable(PluginEnableEvent event) {
		String name = event.getPlugin().getDescription().getName();
		if (name.equals("Pail")) {
			// Pail's tabs can only be added once Pail itself is enabled.
			CraftBukkitUpToDateHelper.getInstance().setupPail(server);
		} else if (name.equals("Permissions")) {
			CraftBukkitUpToDateHelper.getInstance().setupPermissions(server);
		}
	}

	@Override
	public void onPluginDisable(PluginDisableEvent event) {
		if (event.getPlugin().getDescription().getName().equals("Permissions")) {
			// Rerunning the setup on disable clears the handler, so player checks fall back to op
			// status.
			CraftBukkitUpToDateHelper.getInstance().setupPermissions(server);
		}
	}
}
