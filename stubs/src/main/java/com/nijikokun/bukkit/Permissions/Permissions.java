// Stand-in for the Permissions plug-in (no registry serves it): only what CraftBukkitUpToDate calls.
package com.nijikokun.bukkit.Permissions;

import com.nijiko.permissions.PermissionHandler;

import org.bukkit.plugin.java.JavaPlugin;

public class Permissions extends JavaPlugin {
	private final PermissionHandler handler = new PermissionHandler();

	public void onEnable() {
	}

	public void onDisable() {
	}

	public PermissionHandler getHandler() {
		return handler;
	}
}
