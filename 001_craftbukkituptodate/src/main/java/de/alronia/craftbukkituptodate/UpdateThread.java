/*
 * Runs the helper's updateCraftBukkit with the given server and sender on a separate thread.
 */
package de.alronia.craftbukkituptodate;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class UpdateThread extends Thread {

	private final CommandSender sender;
	private final Server server;

	public final static Logger log = Logger.getLogger("Minecraft");
	
	public UpdateThread(CommandSender sender, Server server) {
		this.sender = sender;
		this.server = server;
	}
	
	public void run() {
		try {
			CraftBukkitUpToDateHelper.getInstance().updateCraftBukkit(
					this.server, this.sender);
		} catch (final Exception e) {
			// Exceptions are only logged, so the thread ends without passing them on.
			log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", e);
		}
	}
}
