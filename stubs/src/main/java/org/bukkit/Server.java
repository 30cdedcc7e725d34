// Stand-in for the Bukkit server (no registry serves it): the members CraftBukkitUpToDate calls,
// and a main that loads the plug-in from its plugin.yml beside Pail and Permissions, enables them
// and reads console lines: "cbutd update" runs as the console, "as NAME cbutd update" as that
// online player, "stop" disables the plug-ins and exits. The settings server.version and
// server.players ("name:op,name") are system properties.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private static volatile Server instance;
	private final String version;
	private final Player[] onlinePlayers;
	private final PluginManager pluginManager = new PluginManager();

	public Server(String version, Player... onlinePlayers) {
		this.version = version;
		this.onlinePlayers = onlinePlayers;
		// Each new Server replaces the instance that getInstance returns, unlike Bukkit's
		// Bukkit.setServer, which throws if a server is already set.
		instance = this;
	}

	public static Server getInstance() {
		return instance;
	}

	public String getVersion() {
		return version;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Player[] getOnlinePlayers() {
		return onlinePlayers;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
		List<Player> players = new ArrayList<>();
		for (String player : System.getProperty("server.players", "Notch:op,Jeb").split(",")) {
			players.add(new Player(player.split(":")[0], player.endsWith(":op")));
		}
		Server server = new Server(System.getProperty("server.version", "git-Bukkit-0.0.0-516-gdf87bb3-b531jnks (MC: 1.3)"),
				players.toArray(new Player[0]));
		PluginManager pm = server.getPluginManager();
		List<JavaPlugin> plugins = List.of(pm.loadPlugin(new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"))),
				pm.loadPlugin(Map.of("name", "Permissions", "version", "1.0", "main", "com.nijikokun.bukkit.Permissions.Permissions")),
				pm.loadPlugin(Map.of("name", "Pail", "version", "1.0", "main", "me.escapeNT.pail.Pail")));
		for (JavaPlugin plugin : plugins) {
			pm.enablePlugin(plugin);
		}

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
			List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
			CommandSender sender = System.out::println;
			if (words.size() > 2 && words.get(0).equals("as")) {
				sender = null;
				for (Player player : players) {
					if (player.getName().equals(words.get(1))) {
						sender = player;
					}
				}
				if (sender == null) {
					System.out.println("No online player " + words.get(1));
					continue;
				}
				words = words.subList(2, words.size());
			}
			String label = words.remove(0);
			boolean known = false;
			for (JavaPlugin plugin : plugins) {
				Map<String, Map<String, Object>> commands = plugin.getDescription().getCommands();
				if (commands == null) {
					continue;
				}
				for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
					Object aliases = command.getValue().get("aliases");
					// A label matches a command name in any case, but it matches an alias only in
					// the exact case written in plugin.yml, unlike Bukkit's command map, which
					// lowercases both.
					if (command.getKey().equalsIgnoreCase(label) || (aliases instanceof List && ((List<?>) aliases).contains(label))) {
						known = true;
						if (!plugin.onCommand(sender, new Command(command.getKey()), label, words.toArray(new String[0]))) {
							sender.sendMessage(String.valueOf(command.getValue().get("usage")).replace("<command>", label));
						}
					}
				}
			}
			if (!known && !label.isEmpty()) {
				sender.sendMessage("Unknown command. Type \"stop\" to stop the server.");
			}
		}
		for (JavaPlugin plugin : plugins) {
			pm.disablePlugin(plugin);
		}
		System.exit(0);
	}
}
