// Stand-in for the Bukkit API (no registry serves it): only what CraftBukkitUpToDate calls.
package org.bukkit.event;

public abstract class Event {
	/**
	 * Only the types and priority used here exist; Bukkit has many more.
	 */
	public enum Type {
		PLUGIN_ENABLE, PLUGIN_DISABLE
	}

	public enum Priority {
		Monitor
	}
}
