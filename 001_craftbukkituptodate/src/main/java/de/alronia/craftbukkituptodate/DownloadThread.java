/*
 * Downloads a CraftBukkit build on its own thread, passing the command sender through to the
 * helper.
 */
package de.alronia.craftbukkituptodate;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

public class DownloadThread extends Thread {

	private final CommandSender sender;
	private final String[] args;

	public final static Logger log = Logger.getLogger("Minecraft");
	
	public DownloadThread(CommandSender sender, String[] args) {
		this.sender = sender;
		this.args = args;
	}
	
	/**
	 * args[1], when given, is the build number; else the newest build is downloaded.
	 */
	public void run() {
		try {
			// A missing build number makes the helper fetch and cache the newest build.
			CraftBukkitUpToDateHelper.getInstance().downloadCraftBukkit(
					this.sender, this.args.length > 1 ? this.args[1] : null);
		} catch (final Exception e) {
			// The helper reports its own failures to the sender, so only exceptions that escape it
			// are logged here.
			log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", e);
		}
	}
}
