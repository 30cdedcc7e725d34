/*
 * Wraps one plugin update as a Callable. call forwards every constructor argument unchanged to the
 * helper's updateThisPlugin and returns its boolean result.
 */
package de.alronia.craftbukkituptodate;

import java.io.File;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

public class UpdatePluginCall implements Callable<Boolean> {

	private final CommandSender sender;
	private final Properties props;
	private final String updateDirName;
	/**
	 * Stores the caller's lists themselves, not copies, so the helper works on the same lists the
	 * caller holds.
	 */
	private final LinkedList<String> pluginsWithoutSource;
	private final LinkedList<String> pluginsAlreadyUpdated;
	private final File plugin;

	public final static Logger log = Logger.getLogger("Minecraft");

	public UpdatePluginCall(final CommandSender sender, final Properties props,
			final String updateDirName,
			final LinkedList<String> pluginsWithoutSource,
			final LinkedList<String> pluginsAlreadyUpdated, final File plugin) {
		this.sender = sender;
		this.props = props;
		this.updateDirName = updateDirName;
		this.pluginsWithoutSource = pluginsWithoutSource;
		this.pluginsAlreadyUpdated = pluginsAlreadyUpdated;
		this.plugin = plugin;
	}

	@Override
	public Boolean call() throws Exception {
		boolean result = false;
		try {
			result = CraftBukkitUpToDateHelper.getInstance()
					.updateThisPlugin(this.sender, this.props,
							this.updateDirName, this.pluginsWithoutSource,
							this.pluginsAlreadyUpdated, this.plugin);
		} catch (final Exception e) {
			// Any exception is logged as a warning rather than thrown, so call then returns false.
			UpdatePluginCall.log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", e);
		}
		return result;
	}

}
