/*
 * Keeps the plugin's settings in a properties file and carries out its commands against a build
 * server's XML API and the plugins folder. Each command first passes checkPermission, which asks
 * the handler set by setupPermissions, or falls back to op status when there is none. lookUpBuild
 * serves update, download and changelog, and only its newest-build lookups are cached in build for
 * getBuild. Plugin updates read plugin.properties, run one task per jar in plugins on a pool of
 * four threads, and count the results. Settings are volatile fields so other threads see current
 * values, and loadConfig and saveConfig are synchronized with each other.
 */
package de.alronia.craftbukkituptodate;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import me.escapeNT.pail.Pail;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import com.nijiko.permissions.PermissionHandler;
import com.nijikokun.bukkit.Permissions.Permissions;

/**
 * Singleton that holds the settings and does the work of the commands: the CraftBukkit update,
 * download and changelog from the build server, the plugin updates, the permissions and Pail.
 */
public class CraftBukkitUpToDateHelper {
	public static final Logger log = Logger.getLogger("Minecraft");

	/**
	 * Relative paths, resolved against the working directory of the server process.
	 */
	private static final String CONFIG_FILE = "plugins/CraftBukkitUpToDate/config.properties";
	private static final String PLUGIN_PROPERTIES = "plugins/CraftBukkitUpToDate/plugin.properties";
	private static final String UPDATE_DIR = "plugins/update/";

	/**
	 * Created lazily by getInstance and never reset, so one settings object serves the whole JVM.
	 */
	private static CraftBukkitUpToDateHelper craftBukkitUpToDateHelper;

	private volatile boolean downloadUpdate = true;
	private volatile boolean broadcast = true;
	private volatile boolean broadcastOnlyToOps = false;
	/**
	 * Milliseconds; 3600000 is one hour.
	 */
	private volatile long broadCastPeriod = 3600000L;
	private volatile boolean recommendedBuild = true;
	/**
	 * Joined to file names by plain string concatenation, so the value must end with a separator.
	 */
	private volatile String downloadFolder = "plugins/CraftBukkitUpToDateDownloads/";
	private volatile String craftBukkitName = "craftbukkit.jar";
	private volatile boolean pluginLog = false;
	private volatile boolean craftBukkitUpdateCheck = true;
	private volatile boolean downloadReadyFile = false;
	private volatile boolean automaticUpdatePlugins = false;
	private volatile boolean usePermissions = false;
	/**
	 * Epoch milliseconds of the last plugin update run; 0 means none yet.
	 */
	private volatile long lastPluginUpdateUsage = 0L;
	// The build server's address is kept in the config file only, not in the panel.
	private volatile String ciUrl = "http://ci.bukkit.org/job/dev-CraftBukkit/";

	/**
	 * Null means no usable Permissions plugin, and player checks then fall back to op status.
	 */
	private volatile PermissionHandler permissionHandler;
	private volatile Build build;

	/**
	 * Synchronized so two threads calling at the same moment can't create two instances.
	 */
	public static synchronized CraftBukkitUpToDateHelper getInstance() {
		if (craftBukkitUpToDateHelper == null) {
			craftBukkitUpToDateHelper = new CraftBukkitUpToDateHelper();
		}
		return craftBukkitUpToDateHelper;
	}

	private CraftBukkitUpToDateHelper() {
	}

	/**
	 * A missing file is written with the current settings; a missing key keeps its setting.
	 */
	public synchronized void loadConfig() throws IOException {
		File file = new File(CONFIG_FILE);
		// On a first run the defaults are written out, so the file exists to be edited.
		if (!file.exists()) {
			saveConfig();
			return;
		}
		Properties props = new Properties();
		FileReader reader = new FileReader(file);
		props.load(reader);
		reader.close();
		downloadUpdate = Boolean.parseBoolean(props.getProperty("downloadUpdate", String.valueOf(downloadUpdate)));
		broadcast = Boolean.parseBoolean(props.getProperty("broadcast", String.valueOf(broadcast)));
		broadcastOnlyToOps = Boolean.parseBoolean(props.getProperty("broadcastOnlyToOps", String.valueOf(broadcastOnlyToOps)));
		// A non-numeric value throws NumberFormatException and aborts the load: keys read before
		// it stay applied and the rest keep their old values.
		broadCastPeriod = Long.parseLong(props.getProperty("broadCastPeriod", String.valueOf(broadCastPeriod)));
		recommendedBuild = Boolean.parseBoolean(props.getProperty("recommendedBuild", String.valueOf(recommendedBuild)));
		downloadFolder = props.getProperty("downloadFolder", downloadFolder);
		craftBukkitName = props.getProperty("craftBukkitName", craftBukkitName);
		pluginLog = Boolean.parseBoolean(props.getProperty("pluginLog", String.valueOf(pluginLog)));
		craftBukkitUpdateCheck = Boolean.parseBoolean(props.getProperty("craftBukkitUpdateCheck", String.valueOf(craftBukkitUpdateCheck)));
		downloadReadyFile = Boolean.parseBoolean(props.getProperty("downloadReadyFile", String.valueOf(downloadReadyFile)));
		automaticUpdatePlugins = Boolean.parseBoolean(props.getProperty("automaticUpdatePlugins", String.valueOf(automaticUpdatePlugins)));
		usePermissions = Boolean.parseBoolean(props.getProperty("usePermissions", String.valueOf(usePermissions)));
		lastPluginUpdateUsage = Long.parseLong(props.getProperty("lastPluginUpdateUsage", String.valueOf(lastPluginUpdateUsage)));
		ciUrl = props.getProperty("ciUrl", ciUrl);
	}

	public synchronized void saveConfig() throws IOException {
		Properties props = new Properties();
		props.setProperty("downloadUpdate", String.valueOf(downloadUpdate));
		props.setProperty("broadcast", String.valueOf(broadcast));
		props.setProperty("broadcastOnlyToOps", String.valueOf(broadcastOnlyToOps));
		props.setProperty("broadCastPeriod", String.valueOf(broadCastPeriod));
		props.setProperty("recommendedBuild", String.valueOf(recommendedBuild));
		props.setProperty("downloadFolder", downloadFolder);
		props.setProperty("craftBukkitName", craftBukkitName);
		props.setProperty("pluginLog", String.valueOf(pluginLog));
		props.setProperty("craftBukkitUpdateCheck", String.valueOf(craftBukkitUpdateCheck));
		props.setProperty("downloadReadyFile", String.valueOf(downloadReadyFile));
		props.setProperty("automaticUpdatePlugins", String.valueOf(automaticUpdatePlugins));
		props.setProperty("usePermissions", String.valueOf(usePermissions));
		props.setProperty("lastPluginUpdateUsage", String.valueOf(lastPluginUpdateUsage));
		props.setProperty("ciUrl", ciUrl);
		File file = new File(CONFIG_FILE);
		// Creates the plugin's config folder on the first save.
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		props.store(writer, "CraftBukkitUpToDate");
		writer.close();
	}

	/**
	 * With usePermissions the handler of the enabled Permissions plugin decides, else the ops.
	 */
	public void setupPermissions(Server server) {
		Plugin plugin = server.getPluginManager().getPlugin("Permissions");
		// When Permissions is being disabled, isEnabled is false, so the handler is cleared rather
		// than left pointing at the disabled plugin.
		if (usePermissions && plugin != null && plugin.isEnabled()) {
			permissionHandler = ((Permissions) plugin).getHandler();
		} else {
			permissionHandler = null;
		}
	}

	public void setupPail(Server server) {
		Plugin plugin = server.getPluginManager().getPlugin("Pail");
		// Registers the three tabs Log, Plugins and Settings, in that order, from the single panel
		// instance bound to this server.
		if (plugin != null && plugin.isEnabled()) {
			Pail pail = (Pail) plugin;
			CraftBukkitUpToDateJPanel jPanel = CraftBukkitUpToDateJPanel.getInstance(server);
			pail.loadInterfaceComponent("Log", jPanel.createLog());
			pail.loadInterfaceComponent("Plugins", jPanel.createPlugins());
			pail.loadInterfaceComponent("Settings", jPanel.createSettings());
		}
	}

	/**
	 * The server itself (no sender) and the console may do everything; a player needs the node
	 * "craftbukkituptodate.<action>".
	 */
	private boolean isAllowed(CommandSender sender, String action) {
		if (!(sender instanceof Player)) {
			return true;
		}
		// Read once into a local, so a concurrent setupPermissions that clears the field can't
		// make it null between the test and the call.
		PermissionHandler handler = permissionHandler;
		if (handler != null) {
			return handler.has((Player) sender, "craftbukkituptodate." + action);
		}
		return ((Player) sender).isOp();
	}

	private boolean checkPermission(CommandSender sender, String action) {
		if (isAllowed(sender, action)) {
			return true;
		}
		// The action is echoed back, e.g. "CButD: You are not allowed to use update."
		sender.sendMessage("CButD: You are not allowed to use " + action + ".");
		return false;
	}

	public void broadcastToOps(Server server, String line1, String line2) {
		// Uses the "broadcast" node, so without a Permissions handler only ops receive these
		// lines.
		for (Player player : server.getOnlinePlayers()) {
			if (isAllowed(player, "broadcast")) {
				player.sendMessage(line1);
				player.sendMessage(line2);
			}
		}
	}

	private void message(CommandSender sender, String text) {
		// Every message goes to the server log and the panel log, even when there is no sender to
		// tell.
		log.info(text);
		CraftBukkitUpToDateJPanel.getInstance().log(text);
		if (sender != null) {
			sender.sendMessage(text);
		}
	}

	/**
	 * Reads a build from the build server's XML API: the given one, or with null the newest
	 * (recommended or stable). The change messages are added to changes.
	 */
	private Build lookUpBuild(String buildNumber, List<String> changes) throws Exception {
		// With buildNumber "11" the address is ciUrl + "11/api/xml". With null it is ciUrl +
		// "promotion/latest/Recommended/api/xml" when recommendedBuild is on, and ciUrl +
		// "lastStableBuild/api/xml" when it is off.
		String url = ciUrl + (buildNumber != null ? buildNumber + "/"
				: recommendedBuild ? "promotion/latest/Recommended/" : "lastStableBuild/") + "api/xml";
		// The parser fetches the address itself, so an HTTP error such as an unknown build number
		// surfaces as an exception to the caller.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
		XPath xpath = XPathFactory.newInstance().newXPath();
		Build found = new Build();
		// String evaluation gives "" for a missing element, so a missing number yields an empty
		// build number instead of an error.
		found.setBuildNumber(xpath.evaluate("/*/number", document));
		// Joins the build page URL, which ends in "/", with the artifact path, e.g. .../job/12/ +
		// "artifact/" + "target/craftbukkit.jar".
		found.setBuildURL(xpath.evaluate("/*/url", document) + "artifact/" + xpath.evaluate("/*/artifact/relativePath", document));
		// Collects the messages of all change items, in document order.
		NodeList messages = (NodeList) xpath.evaluate("/*/changeSet/item/msg", document, XPathConstants.NODESET);
		for (int i = 0; i < messages.getLength(); i++) {
			changes.add(messages.item(i).getTextContent());
		}
		if (buildNumber == null) {
			this.build = found;
		}
		return found;
	}

	/**
	 * Downloads the build to downloadFolder + craftBukkitName, then writes build_N.check and,
	 * with downloadReadyFile, craftbukkit.ready.
	 */
	private void downloadBuild(CommandSender sender, Build found) throws IOException {
		message(sender, "CButD: Downloading CraftBukkit Build " + found.getBuildNumber() + " ...");
		// download replaces an existing file, so the jar previously at this path is overwritten.
		download(found.getBuildURL(), new File(downloadFolder + craftBukkitName));
		// Written only after the download succeeds, because a failed download throws first. The
		// empty build_N.check records which build was fetched for servers whose version carries no
		// build number.
		new File(downloadFolder + "build_" + found.getBuildNumber() + ".check").createNewFile();
		writeReadyFile("craftbukkit.ready");
		message(sender, "CButD: CraftBukkit Build " + found.getBuildNumber() + " downloaded to " + downloadFolder + craftBukkitName + ".");
	}

	public void updateCraftBukkit(Server server, CommandSender sender) {
		if (!checkPermission(sender, "update")) {
			return;
		}
		try {
			// A throwaway list, because the change messages aren't used here.
			Build found = lookUpBuild(null, new ArrayList<String>());
			// Same rule as CheckForUpdateTimerTask: the version's build, else the check file.
			Matcher matcher = Pattern.compile("(.*?)(-b\\d+)(jnks)(.*)").matcher(server.getVersion());
			// The version "git-Bukkit-0.0.0-516-gdf87bb3-b11jnks (MC: 1.3)" gives group 2 "-b11",
			// so build "11" is compared with the found number. A version such as "1.3" doesn't
			// match, and the check file decides instead.
			boolean isUpToDate = matcher.matches()
					? found.getBuildNumber().equals(matcher.group(2).replace("-b", ""))
					: new File(downloadFolder + "build_" + found.getBuildNumber() + ".check").exists();
			if (isUpToDate) {
				message(sender, "CButD: CraftBukkit is up to date (Build " + found.getBuildNumber() + ").");
				return;
			}
			message(sender, "CButD: New CraftBukkit Build " + found.getBuildNumber() + " available.");
			// With downloadUpdate off, the new build is only announced.
			if (downloadUpdate) {
				downloadBuild(sender, found);
			}
		} catch (Exception e) {
			// Any network or parse failure is reported to the sender instead of propagating.
			failed(sender, "The CraftBukkit update failed", e);
		}
	}

	public void downloadCraftBukkit(CommandSender sender, String buildNumber) {
		if (!checkPermission(sender, "download")) {
			return;
		}
		try {
			// A null buildNumber downloads the newest build and also caches it in build.
			downloadBuild(sender, lookUpBuild(buildNumber, new ArrayList<String>()));
		} catch (Exception e) {
			failed(sender, "The CraftBukkit download failed", e);
		}
	}

	public void showChangelog(CommandSender sender, String buildNumber) {
		if (!checkPermission(sender, "changelog")) {
			return;
		}
		try {
			List<String> changes = new ArrayList<String>();
			Build found = lookUpBuild(buildNumber, changes);
			message(sender, "CButD: Changes of CraftBukkit Build " + found.getBuildNumber() + ":");
			for (String change : changes) {
				message(sender, "- " + change);
			}
		} catch (Exception e) {
			failed(sender, "The CraftBukkit changelog failed", e);
		}
	}

	private void failed(CommandSender sender, String text, Exception e) {
		// Appends the exception's toString, so both its class name and its message reach the
		// sender.
		message(sender, "CButD: " + text + ": " + e);
	}

	/**
	 * The sender needs the node "plugin"; after the delay the usage is recorded and the plugins
	 * are updated.
	 */
	public void startPluginCheck(final CommandSender sender, String[] args, long delay) {
		if (!checkPermission(sender, "plugin")) {
			return;
		}
		// A fresh Timer is created per command. The task runs once and cancels the timer at its
		// end, which lets the timer's thread finish.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// Recorded before the update starts, so a run that then fails still counts as
					// a use.
					setLastPluginUpdateUsage(System.currentTimeMillis());
					updatePlugins(sender, true);
				} catch (Exception e) {
					failed(sender, "The plugin update failed", e);
				}
				timer.cancel();
			}
		}, delay);
	}

	/**
	 * Updates every plugins/*.jar that has a source in plugin.properties into plugins/update/.
	 */
	public void updatePlugins(CommandSender sender, boolean manual) throws Exception {
		File propertiesFile = new File(PLUGIN_PROPERTIES);
		propertiesFile.getParentFile().mkdirs();
		// On a first run this creates an empty file, so the load finds no keys and every jar is
		// reported without source.
		propertiesFile.createNewFile();
		Properties props = new Properties();
		FileReader reader = new FileReader(propertiesFile);
		props.load(reader);
		reader.close();
		new File(UPDATE_DIR).mkdirs();

		LinkedList<String> pluginsWithoutSource = new LinkedList<String>();
		LinkedList<String> pluginsAlreadyUpdated = new LinkedList<String>();
		// Only the top level of plugins is listed; jars in subfolders such as update/ are not
		// scanned.
		File[] plugins = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		// Up to four plugin updates run at once. The two lists are shared by every task, so each
		// add to them must synchronize on the list, as updateThisPlugin does.
		ExecutorService executor = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		for (File plugin : plugins) {
			results.add(executor.submit(new UpdatePluginCall(sender, props, UPDATE_DIR,
					pluginsWithoutSource, pluginsAlreadyUpdated, plugin)));
		}
		int downloaded = 0;
		for (Future<Boolean> result : results) {
			// get blocks until that task ends, in submission order. If a task threw, get throws
			// ExecutionException, which leaves this method.
			if (result.get()) {
				downloaded++;
			}
		}
		executor.shutdown();
		// All calls are done, so the lists are only read on this thread from here on.
		message(sender, "CButD: " + downloaded + " plugin updates downloaded to " + UPDATE_DIR
				+ ", without source: " + pluginsWithoutSource + ", already up to date: " + pluginsAlreadyUpdated);
		// Only the automatic run marks completion with plugin.ready; startPluginCheck passes
		// manual as true.
		if (!manual) {
			writeReadyFile("plugin.ready");
		}
	}

	public void generateDownloadReadyPluginFailFile() throws IOException {
		// Writes plugin.fail under the same downloadReadyFile rule as the other marker files.
		writeReadyFile("plugin.fail");
	}

	/**
	 * With downloadReadyFile, the named file in downloadFolder tells update scripts the outcome.
	 */
	private void writeReadyFile(String name) throws IOException {
		if (downloadReadyFile) {
			new File(downloadFolder).mkdirs();
			// createNewFile leaves an existing marker file as it is.
			new File(downloadFolder + name).createNewFile();
		}
	}

	/**
	 * The jar's file name is the key in plugin.properties. Each source ("url|comment", split by
	 * ";") is tried until one downloads: a feed whose newest item is not newer than the jar means
	 * up to date, else its link, or the jar or zip that a page links, is saved in updateDirName.
	 */
	public boolean updateThisPlugin(CommandSender sender, Properties props, String updateDirName,
			LinkedList<String> pluginsWithoutSource, LinkedList<String> pluginsAlreadyUpdated, File plugin) {
		String name = plugin.getName();
		String sources = props.getProperty(name);
		// A jar with no key is listed once under pluginsWithoutSource, and nothing is downloaded
		// for it.
		if (sources == null) {
			// These lists are shared by the pool's threads, and LinkedList does no locking of its
			// own.
			synchronized (pluginsWithoutSource) {
				pluginsWithoutSource.add(name);
			}
			return false;
		}
		for (String source : sources.split(";")) {
			// "base/a.rss|feed" gives "base/a.rss". Spaces become %20 so that the URL can be
			// opened.
			String url = source.split("\\|")[0].trim().replaceAll(" ", "%20");
			try {
				ParseResult parseResult = parseRSS(url);
				if (parseResult.getPubDate() != null) {
					// Parsed with English day and month names whatever the JVM locale is. A date
					// in any other format throws ParseException, and this source is skipped.
					Date date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(parseResult.getPubDate());
					// A date equal to or older than the jar's last-modified time counts as
					// current. A feed item without pubDate always goes on to the download.
					if (!date.after(new Date(plugin.lastModified()))) {
						synchronized (pluginsAlreadyUpdated) {
							pluginsAlreadyUpdated.add(name);
						}
						return false;
					}
				}
				// For a feed this examines the item's link; for anything else it examines the
				// source url itself.
				String link = parseHTML(parseResult.getLink());
				if (link == null) {
					throw new IOException("no .jar or .zip link on " + parseResult.getLink());
				}
				link = link.replaceAll(" ", "%20");
				String fileName = link.substring(link.lastIndexOf("/") + 1);
				// The link ".../files/a-2.jar" gives "a-2.jar", which ends in .jar and is replaced
				// by the plugin's own name "a.jar". A .zip keeps its own name. A link ending in
				// "/" or a name without a dot also falls back to the plugin's name.
				if (fileName.equals("") || !fileName.contains(".") || fileName.endsWith(".jar")) {
					fileName = name;
				}
				File updateFile = new File(updateDirName + fileName);
				// Compares canonical parents, so a name like ".." that would resolve outside
				// updateDirName is rejected before anything is written.
				if (!updateFile.getCanonicalFile().getParentFile().equals(new File(updateDirName).getCanonicalFile())) {
					throw new IOException("Invalid file name: " + fileName);
				}
				download(link, updateFile);
				if (parseResult.getDescription() != null) {
					// "a.jar" gives "a Changelog.html", which holds the item's description as
					// UTF-8. fileName always contains a dot here, because of the check above.
					Files.write(new File(updateDirName + fileName.substring(0, fileName.lastIndexOf(".")) + " Changelog.html").toPath(),
							parseResult.getDescription().getBytes(StandardCharsets.UTF_8));
				}
				if (pluginLog) {
					message(sender, "CButD: " + name + " downloaded to " + updateFile.getPath());
				}
				return true;
			} catch (Exception e) {
				// A failing source is logged and the next source is tried; the method returns
				// false only after every source has failed.
				log.log(Level.WARNING, "CButD: " + name + " could not be updated from " + url + ": " + e);
			}
		}
		return false;
	}

	/**
	 * The first item of an RSS feed; anything that is no feed gives the url itself as link.
	 */
	public ParseResult parseRSS(String url) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A page's DTD is not fetched.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DefaultHandler ignores warnings and errors, so non-XML input prints no parser
			// messages. Fatal errors still throw and end in the catch below.
			builder.setErrorHandler(new DefaultHandler());
			Document document = builder.parse(url);
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Only the first item is read, taken as the newest.
			Node item = (Node) xpath.evaluate("/rss/channel/item", document, XPathConstants.NODE);
			if (item != null) {
				String pubDate = xpath.evaluate("pubDate", item);
				String description = xpath.evaluate("description", item);
				// An empty pubDate or description becomes null. link is trimmed, and it is "" when
				// the item has none.
				return new ParseResult(xpath.evaluate("link", item).trim(), pubDate.isEmpty() ? null : pubDate.trim(),
						description.isEmpty() ? null : description);
			}
		} catch (Exception e) {
			// no feed
		}
		// Reached for any input that is not a feed, such as HTML pages, jars or unreachable URLs,
		// and also for a feed with no item.
		return new ParseResult(url, null, null);
	}

	/**
	 * An HTML page gives its first link to a .jar or .zip (null without one); anything else, or
	 * a page that can't be read, gives the url unchanged.
	 */
	public String parseHTML(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				String contentType = connection.getContentType();
				// A missing or non-HTML content type, such as a jar served as
				// application/octet-stream, means the url is already the download.
				if (contentType == null || !contentType.contains("html")) {
					return url;
				}
				// Decoded as UTF-8, whatever charset the page declares.
				String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// Only quoted hrefs match: href="files/a-2.jar" matches, href="/index.html" does
				// not.
				Matcher matcher = Pattern.compile("href\\s*=\\s*[\"']([^\"']+\\.(jar|zip))[\"']", Pattern.CASE_INSENSITIVE).matcher(page);
				// Resolved against the connection's URL, so relative links work: files/a-2.jar
				// found on base/a.html becomes base/files/a-2.jar.
				return matcher.find() ? new URL(connection.getURL(), matcher.group(1)).toString() : null;
			}
		} catch (Exception e) {
			// An unreachable or malformed url is handed back unchanged, so the caller's download
			// of it fails and that source is logged.
			return url;
		}
	}

	private void download(String url, File file) throws IOException {
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream()) {
			// REPLACE_EXISTING overwrites any file already at the target path.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public Build getBuild() {
		return build;
	}

	public boolean isDownloadUpdate() {
		return downloadUpdate;
	}
	/**
	 * The setters change memory only and saveConfig writes them out. setLastPluginUpdateUsage is
	 * the exception, because it saves by itself.
	 */
	public void setDownloadUpdate(boolean downloadUpdate) {
		this.downloadUpdate = downloadUpdate;
	}
	public boolean isBroadcast() {
		return broadcast;
	}
	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}
	public boolean isBroadcastOnlyToOps() {
		return broadcastOnlyToOps;
	}
	public void setBroadcastOnlyToOps(boolean broadcastOnlyToOps) {
		this.broadcastOnlyToOps = broadcastOnlyToOps;
	}
	public long getBroadCastPeriod() {
		return broadCastPeriod;
	}
	public void setBroadCastPeriod(long broadCastPeriod) {
		this.broadCastPeriod = broadCastPeriod;
	}
	public boolean isRecommendedBuild() {
		return recommendedBuild;
	}
	public void setRecommendedBuild(boolean recommendedBuild) {
		this.recommendedBuild = recommendedBuild;
	}
	public String getDownloadFolder() {
		return downloadFolder;
	}
	public void setDownloadFolder(String downloadFolder) {
		this.downloadFolder = downloadFolder;
	}
	public String getCraftBukkitName() {
		return craftBukkitName;
	}
	public void setCraftBukkitName(String craftBukkitName) {
		this.craftBukkitName = craftBukkitName;
	}
	public boolean isPluginLog() {
		return pluginLog;
	}
	public void setPluginLog(boolean pluginLog) {
		this.pluginLog = pluginLog;
	}
	public boolean isCraftBukkitUpdateCheck() {
		return craftBukkitUpdateCheck;
	}
	public void setCraftBukkitUpdateCheck(boolean craftBukkitUpdateCheck) {
		this.craftBukkitUpdateCheck = craftBukkitUpdateCheck;
	}
	public boolean isDownloadReadyFile() {
		return downloadReadyFile;
	}
	public void setDownloadReadyFile(boolean downloadReadyFile) {
		this.downloadReadyFile = downloadReadyFile;
	}
	public boolean isAutomaticUpdatePlugins() {
		return automaticUpdatePlugins;
	}
	public void setAutomaticUpdatePlugins(boolean automaticUpdatePlugins) {
		this.automaticUpdatePlugins = automaticUpdatePlugins;
	}
	public boolean isUsePermissions() {
		return usePermissions;
	}
	public void setUsePermissions(boolean usePermissions) {
		this.usePermissions = usePermissions;
	}
	public long getLastPluginUpdateUsage() {
		return lastPluginUpdateUsage;
	}
	/**
	 * Saved at once, so the 6-hour gate of the automatic update holds across restarts.
	 */
	public void setLastPluginUpdateUsage(long lastPluginUpdateUsage) {
		this.lastPluginUpdateUsage = lastPluginUpdateUsage;
		try {
			// A failed save is only logged; the new value still holds in memory.
			saveConfig();
		} catch (IOException e) {
			log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", e);
		}
	}
}
