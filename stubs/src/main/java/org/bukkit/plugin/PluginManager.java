// Stand-in for the Bukkit API (no registry serves it): loads, enables and disables plug-ins and
// tells the registered listeners.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerListener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final List<Registration> registrations = new CopyOnWriteArrayList<>();

	private record Registration(Event.Type type, ServerListener listener, Plugin plugin) {
	}

	/** Creates the plug-in a plugin.yml describes; it stays disabled until enablePlugin. */
	public JavaPlugin loadPlugin(Map<String, Object> yaml) throws ReflectiveOperationException {
		JavaPlugin plugin = JavaPlugin.load(new PluginDescriptionFile(yaml));
		plugins.put(plugin.getDescription().getName(), plugin);
		return plugin;
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public Plugin[] getPlugins() {
		return plugins.values().toArray(new Plugin[0]);
	}

	/**
	 * The priority is ignored here, while Bukkit orders listeners by it. Only a ServerListener
	 * works; any other Listener throws ClassCastException.
	 */
	public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin) {
		registrations.add(new Registration(type, (ServerListener) listener, plugin));
	}

	public void enablePlugin(Plugin plugin) {
		if (!plugin.isEnabled()) {
			plugin.setEnabled(true);
			for (Registration registration : registrations) {
				if (registration.type() == Event.Type.PLUGIN_ENABLE) {
					registration.listener().onPluginEnable(new PluginEnableEvent(plugin));
				}
			}
		}
	}

	/** A disabled plug-in's listeners are dropped; it registers them again when enabled. */
	public void disablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			plugin.setEnabled(false);
			registrations.removeIf(registration -> registration.plugin() == plugin);
			for (Registration registration : registrations) {
				if (registration.type() == Event.Type.PLUGIN_DISABLE) {
					registration.listener().onPluginDisable(new PluginDisableEvent(plugin));
				}
			}
		}
	}
}
