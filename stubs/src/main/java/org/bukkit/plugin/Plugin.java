// Stand-in for the Bukkit API (no registry serves it): only what CraftBukkitUpToDate calls.
package org.bukkit.plugin;

public interface Plugin {
	PluginDescriptionFile getDescription();

	boolean isEnabled();

	/** Sets the state and calls onEnable or onDisable. */
	void setEnabled(boolean enabled);
}
