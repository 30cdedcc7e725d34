// Stand-in for the Bukkit API (no registry serves it): only what CraftBukkitUpToDate calls.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
