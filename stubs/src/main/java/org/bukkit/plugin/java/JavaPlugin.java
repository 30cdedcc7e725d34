// Stand-in for the Bukkit API (no registry serves it): only what CraftBukkitUpToDate calls.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
	private static PluginDescriptionFile loading;

	// Set before a subclass's field initializers run, as the server's loader does.
	private final Server server = Server.getInstance();
	private final PluginDescriptionFile description = loading;
	private boolean enabled;

	/** Creates the main class that the description names. */
	public static synchronized JavaPlugin load(PluginDescriptionFile description) throws ReflectiveOperationException {
		loading = description;
		// Loads the class from the class path, not from the plug-in's jar as Bukkit does.
		return (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
	}

	public abstract void onEnable();

	public abstract void onDisable();

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			onEnable();
		} else {
			onDisable();
		}
	}
}
