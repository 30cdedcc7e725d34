/*
 * Reads a properties file whose keys are plugin jar names and whose values hold entries separated
 * by semicolons. For each entry it builds the plugin's feed URL from the jar name, has the helper
 * parse the RSS for a link and a publish date, and prints the date. It then has the helper resolve
 * that link from HTML and downloads the result into the test directory. A failed download prints
 * the URL and stack trace, and the loop moves on to the next entry.
 */
package de.alronia.craftbukkituptodate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public class Test {
	public static void main(String[] args) throws Exception {
		String pluginFile = "plugins/CraftBukkitUpToDate/plugin.properties";

		URL url = new URL("http://updates.example/downloads/newplugin.properties");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.getLastModified();

		File f = new File(pluginFile);
		if (!f.getParentFile().exists())
			f.getParentFile().mkdirs();

		Properties prop = new Properties();
		FileReader reader = new FileReader(pluginFile);
		prop.load(reader);
		reader.close();

		Iterator<Object> i = prop.keySet().iterator();
		while (i.hasNext()) {
			String pluginJar = (String) i.next();
			// Each entry may carry extra data after a '|', which is why only the text before the
			// first '|' is kept.
			for (String currentURL : prop.getProperty(pluginJar).split(";")) {

				String finalURL = currentURL.split("\\|")[0];
				// the configured URL is replaced by the plugin's BukkitDev RSS feed
				finalURL = "http://dev.bukkit.org/server-mods/" + pluginJar.replace(".jar", "").toLowerCase() + "/files.rss";

				try {
					url = new URL(finalURL);
					url.openConnection();
				} catch (Exception e1) {
					finalURL = null;
				}

				if (finalURL != null) {
					// Spaces are encoded as %20 so that the URL string stays valid.
					finalURL = finalURL.replaceAll(" ", "%20");

					ParseResult pr = CraftBukkitUpToDateHelper.getInstance().parseRSS(finalURL);
					finalURL = pr.getLink();

					if (pr.getPubDate() != null) {
						// Matches RSS dates such as "Mon, 5 Mar 2012 14:30:00 +0000"; the English
						// locale keeps day and month names parseable.
						SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
						Date d = sdf.parse(pr.getPubDate());
						System.out.println(d);
					}
				}

				if (finalURL != null)
					finalURL = CraftBukkitUpToDateHelper.getInstance().parseHTML(finalURL);

				// No usable link for this entry
				if (finalURL == null)
					continue;
				finalURL = finalURL.replaceAll(" ", "%20");
				url = new URL(finalURL);

				try {
					connection = (HttpURLConnection) url.openConnection();
					// The name is the last path segment, so ".../foo.zip" gives "foo.zip". A link
					// ending in "/", a name without a dot, or a ".jar" file falls back to the jar
					// key.
					String filename = finalURL.substring(finalURL.lastIndexOf("/") + 1);
					if (filename.equals("") || !filename.contains(".") || filename.endsWith(".jar"))
						filename = pluginJar;

					f = new File("test/" + filename);
					if (!f.getParentFile().exists())
						f.getParentFile().mkdirs();
					// Deleting and recreating the file means no stale bytes survive from an
					// earlier download.
					if (f.exists())
						f.delete();
					f.createNewFile();

					BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
					FileOutputStream fos = new FileOutputStream(f);
					BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
					try {
						byte[] buffer = new byte[1024];
						int current = 0;

						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						while ((current = bis.read(buffer, 0, buffer.length)) != -1) {
							bos.write(buffer, 0, current);
						}
					} finally {
						bos.close();
						bis.close();
					}
				} catch (Exception e) {
					System.out.println(finalURL);
					e.printStackTrace();
				}
			}
		}

	}
}
