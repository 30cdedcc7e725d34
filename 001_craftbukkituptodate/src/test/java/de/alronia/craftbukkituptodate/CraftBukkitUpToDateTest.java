/*
 * Integration tests that drive the plugin through its command handler and helper. They run against
 * a local HTTP server that serves build XML, artifacts, feeds and pages from the pages map. Before
 * each test the plugins and test folders are emptied, a server reporting build 11 is created, and
 * the plugin is loaded from plugin.yml; enable then writes a config pointing at the local server
 * and enables the plugin. Messages from background threads land in blocking queues, and await
 * waits for a message containing a given text, which orders each test's checks after the
 * asynchronous work.
 */
package de.alronia.craftbukkituptodate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import me.escapeNT.pail.Pail;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs in target/server; a JDK HTTP server stands for the build server and the plugin sites.
 */
public class CraftBukkitUpToDateTest {
	/**
	 * Maps a request path to its body. It is concurrent because the HTTP server's thread reads it
	 * while tests add pages.
	 */
	private static final Map<String, String> pages = new ConcurrentHashMap<>();
	private static HttpServer http;
	private static String base;

	private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> opMessages = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> userMessages = new LinkedBlockingQueue<>();
	/**
	 * Collects every message sent to the console sender.
	 */
	private final CommandSender consoleSender = console::add;
	/**
	 * Each player sends into its own queue, so a test can tell which player received a message.
	 */
	private final Player op = new Player("alice", true) {
		public void sendMessage(String message) {
			opMessages.add(message);
		}
	};
	private final Player user = new Player("bob", false) {
		public void sendMessage(String message) {
			userMessages.add(message);
		}
	};
	private Server server;
	private JavaPlugin plugin;

	@BeforeClass
	public static void startWebServer() throws IOException {
		// Port 0 takes a free port, which is read back into base after start.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			// Only .html paths are served as text/html; parseHTML treats everything else as a
			// direct download.
			exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "application/octet-stream");
			// Unknown paths get a 404 with length -1, which means no body.
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		for (String build : new String[] {"11", "12"}) {
			// Minimal build XML holding just what lookUpBuild reads. For build 12, for example,
			// the artifact lies at base/job/12/artifact/target/craftbukkit.jar and serves "build
			// 12".
			String xml = "<freeStyleBuild><artifact><relativePath>target/craftbukkit.jar</relativePath></artifact><number>" + build
					+ "</number><url>" + base + "/job/" + build + "/</url><changeSet><item><msg>first " + build
					+ "</msg></item><item><msg>second " + build + "</msg></item></changeSet></freeStyleBuild>";
			pages.put("/job/" + build + "/api/xml", xml);
			pages.put("/job/" + build + "/artifact/target/craftbukkit.jar", "build " + build);
		}
		// The recommended build is 12, one past the b11 that the test server reports.
		pages.put("/job/promotion/latest/Recommended/api/xml", pages.get("/job/12/api/xml"));
	}

	@AfterClass
	public static void stopWebServer() {
		http.stop(0);
	}

	@Before
	public void startServer() throws Exception {
		delete(new File("plugins"));
		delete(new File("test"));
		// The version contains "-b11jnks", so the running build is 11 and build 12 counts as new.
		server = new Server("git-Bukkit-0.0.0-516-gdf87bb3-b11jnks (MC: 1.3)", op, user);
		plugin = server.getPluginManager().loadPlugin(new Yaml().load(getClass().getResourceAsStream("/plugin.yml")));
	}

	private void enable(String extra) throws IOException {
		writeConfig(extra);
		server.getPluginManager().enablePlugin(plugin);
	}

	/** Every key the tests rely on, then extra. */
	private static void writeConfig(String extra) throws IOException {
		// extra comes last, so a key repeated in it overrides the value above, because Properties
		// keeps the last value loaded.
		write("plugins/CraftBukkitUpToDate/config.properties", "ciUrl=" + base + "/job/\ndownloadFolder=plugins/downloads/\n"
				+ "craftBukkitName=craftbukkit.jar\ndownloadUpdate=true\nrecommendedBuild=true\nbroadcast=true\n"
				+ "broadcastOnlyToOps=false\ndownloadReadyFile=true\ncraftBukkitUpdateCheck=false\nautomaticUpdatePlugins=false\n"
				+ "usePermissions=false\npluginLog=false\nlastPluginUpdateUsage=0\n" + extra);
	}

	private boolean command(CommandSender sender, String... args) {
		return plugin.onCommand(sender, new Command("cbutd"), "cbutd", args);
	}

	private static String await(BlockingQueue<String> messages, String part) throws InterruptedException {
		// Each poll waits up to 10 seconds. Non-matching messages are consumed and skipped, and 10
		// seconds with no message fails the test.
		for (String message; (message = messages.poll(10, TimeUnit.SECONDS)) != null;) {
			if (message.contains(part)) {
				return message;
			}
		}
		throw new AssertionError("no message with " + part);
	}

	private static void write(String name, String text) throws IOException {
		new File(name).getParentFile().mkdirs();
		FileWriter writer = new FileWriter(name);
		writer.write(text);
		writer.close();
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
	}

	private static void delete(File file) {
		// Deletes children first, because File.delete fails on a non-empty folder; a missing file
		// is ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	@Test
	public void updateDownloadsOnlyANewerBuild() throws Exception {
		enable("");
		// Server b11 against recommended 12: build 12 is downloaded, together with its check file
		// and, because downloadReadyFile is on, craftbukkit.ready.
		assertTrue(command(consoleSender, "update"));
		await(console, "downloaded to");
		assertEquals("build 12", read("plugins/downloads/craftbukkit.jar"));
		assertTrue(new File("plugins/downloads/build_12.check").exists());
		assertTrue(new File("plugins/downloads/craftbukkit.ready").exists());

		// Removing the jar lets the next steps show that no new download happens.
		new File("plugins/downloads/craftbukkit.jar").delete();
		// Version b12 equals the newest build, so nothing is downloaded.
		new UpdateThread(consoleSender, new Server("git-Bukkit-0.0.0-520-g1234567-b12jnks (MC: 1.3)")).run();
		await(console, "up to date");
		// A version without a build number: the check file of the download tells.
		new UpdateThread(consoleSender, new Server("1.3")).run();
		await(console, "up to date");
		assertFalse(new File("plugins/downloads/craftbukkit.jar").exists());
	}

	@Test
	public void downloadAndChangelogOfAGivenOrTheNewestBuild() throws Exception {
		enable("");
		// An explicit build number fetches that build's artifact.
		command(consoleSender, "download", "11");
		await(console, "downloaded to");
		assertEquals("build 11", read("plugins/downloads/craftbukkit.jar"));
		// With no number, the changelog comes from the newest build, recommended 12, and shows
		// both change messages.
		command(consoleSender, "changelog");
		await(console, "first 12");
		await(console, "second 12");
		// There is no page for 999, so the lookup fails and the sender is told.
		command(consoleSender, "download", "999");
		await(console, "download failed");
	}

	@Test
	public void commandsWithoutOrWithUnknownArgumentsShowTheUsage() throws Exception {
		enable("");
		// onCommand returns false for no arguments, for an unknown one, and for too many.
		assertFalse(command(consoleSender));
		assertFalse(command(consoleSender, "nothing"));
		assertFalse(command(consoleSender, "download", "11", "12"));
	}

	@Test
	public void periodicCheckMessagesTheOpsOnly() throws Exception {
		enable("");
		// Fetches the newest build, which the helper caches, before the task runs.
		command(consoleSender, "changelog");
		await(console, "second 12");
		// run is called directly, so the messages are already queued when it returns, and only the
		// op receives the broadcast.
		new CheckForUpdateTimerTask(server).run();
		assertTrue(opMessages.poll().contains("New CraftBukkit Build 12"));
		assertTrue(userMessages.isEmpty());
	}

	@Test
	public void opsOrPermissionsDecide() throws Exception {
		// usePermissions is on but no Permissions plugin is loaded yet, so the op check applies
		// and bob is refused.
		enable("usePermissions=true\n");
		command(user, "changelog");
		await(userMessages, "not allowed");

		// The permissions file grants bob only the changelog node.
		write("plugins/Permissions/permissions.properties", "bob=craftbukkituptodate.changelog\n");
		PluginManager pm = server.getPluginManager();
		Plugin permissions = pm.loadPlugin(Map.of("name", "Permissions", "main", "com.nijikokun.bukkit.Permissions.Permissions"));
		pm.enablePlugin(permissions);
		command(user, "changelog");
		await(userMessages, "second 12");
		// Once a handler exists, nodes decide even for an op, and alice has no update node.
		command(op, "update");
		await(opMessages, "not allowed");

		// Disabling Permissions clears the handler, so the op check returns and bob is refused
		// again.
		pm.disablePlugin(permissions);
		command(user, "changelog");
		await(userMessages, "not allowed");
	}

	@Test
	public void settingsSurviveSaveAndLoad() throws Exception {
		enable("");
		CraftBukkitUpToDateHelper helper = CraftBukkitUpToDateHelper.getInstance();
		// Every setting gets a value different from the config written by enable.
		helper.setDownloadUpdate(false);
		helper.setBroadcast(false);
		helper.setBroadcastOnlyToOps(true);
		helper.setBroadCastPeriod(5000L);
		helper.setRecommendedBuild(false);
		helper.setDownloadFolder("other/");
		helper.setCraftBukkitName("server.jar");
		helper.setPluginLog(true);
		helper.setCraftBukkitUpdateCheck(true);
		helper.setDownloadReadyFile(false);
		helper.setAutomaticUpdatePlugins(true);
		helper.setUsePermissions(true);
		helper.saveConfig();
		// Saves a second time, now including the 42.
		helper.setLastPluginUpdateUsage(42L);
		String saved = read("plugins/CraftBukkitUpToDate/config.properties");
		// Loading the default config first shows that loadConfig really reads the file before the
		// saved one is restored.
		writeConfig("");
		helper.loadConfig();
		assertTrue(helper.isDownloadUpdate());
		write("plugins/CraftBukkitUpToDate/config.properties", saved);
		helper.loadConfig();
		assertEquals("false false true 5000 false other/ server.jar true true false true true 42",
				helper.isDownloadUpdate() + " " + helper.isBroadcast() + " " + helper.isBroadcastOnlyToOps() + " "
				+ helper.getBroadCastPeriod() + " " + helper.isRecommendedBuild() + " " + helper.getDownloadFolder() + " "
				+ helper.getCraftBukkitName() + " " + helper.isPluginLog() + " " + helper.isCraftBukkitUpdateCheck() + " "
				+ helper.isDownloadReadyFile() + " " + helper.isAutomaticUpdatePlugins() + " " + helper.isUsePermissions() + " "
				+ helper.getLastPluginUpdateUsage());
		assertTrue(saved.contains("ciUrl=" + base.replace(":", "\\:")));
	}

	@Test
	public void pailGetsTheThreeTabs() throws Exception {
		// usePermissions is on, so its checkbox on the Settings tab must start out selected.
		enable("usePermissions=true\n");
		PluginManager pm = server.getPluginManager();
		Pail pail = (Pail) pm.loadPlugin(Map.of("name", "Pail", "main", "me.escapeNT.pail.Pail"));
		pm.enablePlugin(pail);
		assertEquals("Log Plugins Settings", pail.tabs.getTitleAt(0) + " " + pail.tabs.getTitleAt(1) + " " + pail.tabs.getTitleAt(2));

		JCheckBox usePermissions = null;
		for (java.awt.Component component : ((JPanel) pail.tabs.getComponentAt(2)).getComponents()) {
			if (component instanceof JCheckBox && ((JCheckBox) component).getText().startsWith("use Permissions")) {
				usePermissions = (JCheckBox) component;
			}
		}
		assertNotNull(usePermissions);
		assertTrue(usePermissions.isSelected());

		command(consoleSender, "changelog");
		await(console, "second 12");
		// Every message also reaches the text area on the Log tab.
		JScrollPane log = (JScrollPane) ((JPanel) pail.tabs.getComponentAt(0)).getComponent(0);
		assertTrue(((JTextArea) log.getViewport().getView()).getText().contains("second 12"));
	}

	@Test
	public void pluginCommandUpdatesFromFeedsPagesAndLinks() throws Exception {
		enable("");
		// a.jar's feed has an item dated after the jar's modified time, which is set to 0 below.
		// It links to a page whose first jar link is files/a-2.jar, and it carries an escaped HTML
		// description.
		pages.put("/a.rss", "<rss><channel><item><link>" + base + "/a.html</link><pubDate>Mon, 1 Jan 2001 00:00:00 +0000</pubDate>"
				+ "<description>&lt;b&gt;A 2&lt;/b&gt;</description></item></channel></rss>");
		pages.put("/a.html", "<html><a href=\"/index.html\">home</a> <a href=\"files/a-2.jar\">A 2</a></html>");
		pages.put("/files/a-2.jar", "A 2");
		pages.put("/none.html", "<html>no download</html>");
		pages.put("/c.jar", "C 2");
		pages.put("/d.rss", "<rss><channel><item><link>" + base + "/c.jar</link><pubDate>Sat, 1 Jan 2000 00:00:00 +0000</pubDate></item></channel></rss>");
		// a.jar first tries a page with no download link and then the feed. c.jar points straight
		// at a jar. d.jar's feed is older than the jar written just now. e.jar has no key.
		write("plugins/CraftBukkitUpToDate/plugin.properties", "a.jar=" + base + "/none.html|page without link;" + base + "/a.rss|feed\n"
				+ "c.jar=" + base + "/c.jar\nd.jar=" + base + "/d.rss\n");
		for (String jar : new String[] {"a", "c", "d", "e"}) {
			write("plugins/" + jar + ".jar", jar + " 1");
		}
		// With a modified time of 0, a's feed counts as newer.
		new File("plugins/a.jar").setLastModified(0L);

		command(consoleSender, "plugin");
		// Two downloads, a and c; e has no source and d is current.
		String summary = await(console, "plugin updates downloaded");
		assertTrue(summary, summary.contains("2 plugin updates") && summary.contains("without source: [e.jar]")
				&& summary.contains("up to date: [d.jar]"));
		assertEquals("A 2", read("plugins/update/a.jar"));
		// The XML parser unescapes the description, so the changelog holds real tags.
		assertEquals("<b>A 2</b>", read("plugins/update/a Changelog.html"));
		assertEquals("C 2", read("plugins/update/c.jar"));
		assertFalse(new File("plugins/update/d.jar").exists());
		// The plugin command is a manual run, so no plugin.ready is written even though
		// downloadReadyFile is on.
		assertFalse(new File("plugins/downloads/plugin.ready").exists());
	}

	@Test
	public void automaticUpdateWithinSixHoursWritesTheFailFile() throws Exception {
		// The last use is set to now, which falls within the six-hour gate of the automatic
		// update.
		enable("automaticUpdatePlugins=true\nlastPluginUpdateUsage=" + System.currentTimeMillis() + "\n");
		File fail = new File("plugins/downloads/plugin.fail");
		// Polls up to 150 × 100 ms = 15 s for the background task.
		for (int i = 0; i < 150 && !fail.exists(); i++) {
			Thread.sleep(100L);
		}
		assertTrue(fail.exists());
	}

	@Test
	public void testMainDownloadsThePluginSources() throws Exception {
		pages.put("/b.rss", "<rss><channel><item><link>" + base + "/b.jar</link></item></channel></rss>");
		pages.put("/b.jar", "B 2");
		pages.put("/none.html", "<html>no download</html>");
		// b.jar has three sources: text that is no URL, a page without a download link, and then a
		// feed linking to the jar.
		write("plugins/CraftBukkitUpToDate/plugin.properties", "b.jar=no link;" + base + "/none.html;" + base + "/b.rss\n");
		// Fully qualified because org.junit.Test is imported under the same simple name.
		de.alronia.craftbukkituptodate.Test.main(new String[0]);
		assertEquals("B 2", read("test/b.jar"));
	}
}
