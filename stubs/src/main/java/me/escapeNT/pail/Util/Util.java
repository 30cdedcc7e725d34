// Stand-in for the Pail plug-in (no registry serves it): only what CraftBukkitUpToDate calls.
package me.escapeNT.pail.Util;

import me.escapeNT.pail.Pail;

import org.bukkit.Server;

public class Util {
	public static Pail getPlugin() {
		return (Pail) Server.getInstance().getPluginManager().getPlugin("Pail");
	}
}
