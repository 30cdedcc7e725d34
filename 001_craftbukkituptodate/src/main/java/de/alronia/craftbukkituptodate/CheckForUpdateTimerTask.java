/*
 * A timer task that compares the build number cached by the shared helper with the running
 * server's build, and announces a newer one. Without a build number it does nothing. A
 * -b<digits>jnks tag in the server version decides the result. Without that tag, a
 * build_<number>.check file in the download folder counts as up to date.
 */
package de.alronia.craftbukkituptodate;

import java.io.File;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;

public class CheckForUpdateTimerTask extends TimerTask{
    public static final Logger log = Logger.getLogger("Minecraft");
    private final Server server;
    
    public CheckForUpdateTimerTask(Server server)
    {
    	this.server = server;
    }
    
	@Override
	public synchronized void run() {
		
		CraftBukkitUpToDateHelper craftBukkitUpToDateHelper = CraftBukkitUpToDateHelper.getInstance();
		Build build = craftBukkitUpToDateHelper.getBuild();
		
		if (build == null || build.getBuildNumber() == null || build.getBuildNumber().equals("")){
			return;
		}
		
			
		String dirName = craftBukkitUpToDateHelper.getDownloadFolder();
		File file = new File(dirName);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		//plugins\plugins\CraftBukkitUpToDateDownloads\server-b549jnks.jar
	
		Pattern pattern = Pattern.compile("(.*?)(-b\\d+)(jnks)(.*)");

		boolean isUpToDate = false;		
		
		//Prüfen Version nutzen
		Matcher matcher = pattern.matcher(server.getVersion());
	    if (matcher.matches()) {
	    	// For a version like server-b549jnks, group 2 is -b549, so 549 is compared with the
	    	// helper's build number.
	    	if (build.getBuildNumber().equals(matcher.group(2).replace("-b", "")) == true) {
	    		isUpToDate = true;
	    	}
	    } else {
  
			log.info("CButD: Version can't check use check-File");
	    	//Prüfen Download-Check-Files
			File checkFile = new File(dirName + "build_" + build.getBuildNumber() + ".check");
			if (checkFile.exists() == true) {
				isUpToDate = true;
			}
	    }
	    
		// The log line is skipped when broadcasting is limited to ops, while the op broadcast
		// depends only on the broadcast flag.
		if (isUpToDate == false) {
			if (craftBukkitUpToDateHelper.isBroadcastOnlyToOps() == false) {
				log.info("CButD: New CraftBukkit Build " + build.getBuildNumber() + " available. Restart the Server to download.");
			}
			if (craftBukkitUpToDateHelper.isBroadcast() == true) {
				craftBukkitUpToDateHelper.broadcastToOps(server , "§CCButD: New CraftBukkit Build " + build.getBuildNumber() + " available.", "§cRestart the Server to download.");
			}
		}
	}
}
