/*
 * The plugin entry point loads the shared helper's settings, runs the helper's permission and Pail
 * setup, and starts the background work the settings ask for. onEnable must load the config first,
 * because every later step reads flags from the helper. Commands are handed to worker threads or
 * to the helper. Plugin updates are limited to one run per six hours, tracked by a timestamp kept
 * in the helper. The CraftBukkit check repeats on a timer that onDisable cancels.
 */
package de.alronia.craftbukkituptodate;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * CraftBukkitUpToDate
 * if a new CraftBukkit-Build is avaiable, CButD write a message to the server and download the new version.
 * at every start the plugins also check for updates
 */
public class CraftBukkitUpToDate extends JavaPlugin {
    public static final Logger log = Logger.getLogger("Minecraft");
    private final CraftBukkitUpToDateServerListener serverListener = new CraftBukkitUpToDateServerListener(getServer());
    /**
     * This is the repeating CraftBukkit build check; it stays null when the update check is off,
     * which is why onDisable tests for null.
     */
    private Timer checkForUpdateTimer;

    public CraftBukkitUpToDate() {

    }

    /**
     * Accepts one or two arguments, and the first word picks the action, ignoring case; any other
     * count or word returns false, which makes Bukkit show the command's usage text.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        boolean bReturn = false;
        if ((args.length == 2) || (args.length == 1)) {
            if (args[0].equalsIgnoreCase("changelog")) {
                Thread changeLogThread = new ChangelogThread(sender, args);
                changeLogThread.start();
                bReturn = true;
            } else if (args[0].equalsIgnoreCase("download")) {
                Thread fThread = new DownloadThread(sender, args);
                fThread.start();
                bReturn = true;
            } else if (args[0].equalsIgnoreCase("update")) {
                Thread fThread = new UpdateThread(sender, getServer());
                fThread.start();
                bReturn = true;
            } else if (args[0].equalsIgnoreCase("plugin")) {
                CraftBukkitUpToDateHelper.getInstance().startPluginCheck(sender, args, 1L);
                bReturn = true;
            }
        }
        return bReturn;
    }

    public void onDisable() {
        // The periodic update check stops; onEnable starts it again.
        if (checkForUpdateTimer != null) {
            checkForUpdateTimer.cancel();
        }
    }
 
    public void onEnable() {
        PluginDescriptionFile pdfFile = this.getDescription();
        log.info(pdfFile.getName() + " version " + pdfFile.getVersion() + " is enabled!");

        // Each setup step has its own try, so a failure is logged and the remaining steps still
        // run.
        try {
            CraftBukkitUpToDateHelper.getInstance().loadConfig();
        } catch (Exception ex) {
            log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", ex);
        }

        try {
            CraftBukkitUpToDateHelper.getInstance().setupPermissions(getServer());
        } catch (Exception ex) {
            log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", ex);
        }

        try {
            CraftBukkitUpToDateHelper.getInstance().setupPail(getServer());
        } catch (Exception ex) {
            log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", ex);
        }

        if (CraftBukkitUpToDateHelper.getInstance().isCraftBukkitUpdateCheck() == true) {
            try {
                // The startup check runs on its own thread with a null sender, as no command
                // triggered it.
                Thread fThread = new UpdateThread(null, getServer());
                fThread.start();
            } catch (Exception ex) {
                log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", ex);
            }
        }

        // Plugin updates are not started directly: a one-shot task first checks the six-hour
        // limit.
        if (CraftBukkitUpToDateHelper.getInstance().isAutomaticUpdatePlugins() == true) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public synchronized void run() {
                    try {
                        // 21600000 ms is six hours, so a last run 5 hours ago (18000000 ms) is
                        // skipped and one 7 hours ago runs.
                        if (CraftBukkitUpToDateHelper.getInstance().getLastPluginUpdateUsage() + 21600000L <  System.currentTimeMillis()) {
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public synchronized void run() {
                                    try {
                                        CraftBukkitUpToDateHelper.getInstance().updatePlugins(null, false);
                                    } catch (Exception ex) {
                                        log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", ex);
                                    } 
                                }
                            };

                            // The update runs on a separate timer after 100 ms. The timestamp is
                            // recorded when the update is scheduled, not when it finishes, so a
                            // failing update still starts the six-hour wait.
                            Timer timer = new Timer();
                            timer.schedule(timerTask, 100L);
                            CraftBukkitUpToDateHelper.getInstance().setLastPluginUpdateUsage(System.currentTimeMillis());
                        } else {
                            // Elapsed minutes come from integer division; for example, 5400000 ms
                            // gives 90.
                            long minutes = (System.currentTimeMillis() - CraftBukkitUpToDateHelper.getInstance().getLastPluginUpdateUsage()) / 1000 / 60;
                            log.log(Level.INFO , "The automatic update-Check only work every 6 hours, the last check was " + minutes + " minutes ago.");
                            CraftBukkitUpToDateJPanel.getInstance().log("The automatic update-Check only work every 6 hours, the last check was " + minutes + " minutes ago.");
                            CraftBukkitUpToDateHelper.getInstance().generateDownloadReadyPluginFailFile();
                        }

                    } catch (Exception ex) {
                        log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", ex);
                    }
                }
            };

            Timer timer = new Timer();
            // starte den Timer in 10 sec
            timer.schedule(timerTask, 10000L);
        }

        if (CraftBukkitUpToDateHelper.getInstance().isCraftBukkitUpdateCheck() == true) {
            checkForUpdateTimer = new Timer();
            TimerTask timerTask = new CheckForUpdateTimerTask(getServer());

            // The broadcast period is both the first delay and the interval, in milliseconds as
            // Timer expects.
            checkForUpdateTimer.schedule(timerTask, CraftBukkitUpToDateHelper.getInstance().getBroadCastPeriod(), CraftBukkitUpToDateHelper.getInstance().getBroadCastPeriod());
        }
		registerEvents();
    }
    
    /**
     * Registers the listener for plugin enable and disable events at Monitor priority, which runs
     * last.
     */
    private void registerEvents(){
    	PluginManager pm = getServer().getPluginManager();
        pm.registerEvent(Event.Type.PLUGIN_ENABLE, serverListener, Event.Priority.Monitor, this);
        pm.registerEvent(Event.Type.PLUGIN_DISABLE, serverListener, Event.Priority.Monitor, this);
    }
}
