// Stand-in for the Permissions plug-in (no registry serves it): grants the nodes listed per
// player in plugins/Permissions/permissions.properties, e.g. "Jeb=craftbukkituptodate.update,
// craftbukkituptodate.changelog".
package com.nijiko.permissions;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.bukkit.entity.Player;

public class PermissionHandler {
	/**
	 * Only exact nodes match here; Permissions also grants wildcards such as "*".
	 */
	public boolean has(Player player, String node) {
		Properties nodes = new Properties();
		try (FileReader reader = new FileReader("plugins/Permissions/permissions.properties")) {
			nodes.load(reader);
		} catch (IOException e) {
			return false;
		}
		return Arrays.asList(nodes.getProperty(player.getName(), "").split("\\s*,\\s*")).contains(node);
	}
}
