/*
 * Downloads the plugin files listed in a properties file. Each key is a plugin name, and each
 * value holds semicolon-separated entries whose part before "|" is a URL. Each URL is resolved
 * first through the helper's parseRSS and then through parseHTML, and an entry is skipped if any
 * step gives no URL. The final link is saved into the test directory.
 */
package de.alronia.craftbukkituptodate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class Test {

	public static void main(final String[] args) throws Exception {
		final String pluginProperties = "plugins/CraftBukkitUpToDate/plugin.properties";
		final URL url = new URL(
				"http://www.downloads.example/downloads/newplugin.properties");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.getLastModified();

		final File properties = new File(pluginProperties);
		if (!properties.getParentFile().exists()) {
			properties.getParentFile().mkdirs();
		}

		final Properties props = new Properties();
		FileReader fileReader = new FileReader(pluginProperties);
		props.load(fileReader);
		fileReader.close();

		// Load all plugins
		for (Object object : props.keySet()) {
			String name = (String) object;
			final String[] values = props.getProperty(name).split(";");
			for (String line : values) {
				// split takes a regex, so "|" is escaped; with no "|" in the entry, index 0 is the
				// whole entry.
				String urlS = line.split("\\|")[0];
				try {
					final URL plugin_url = new URL(urlS);
					plugin_url.openConnection();
				} catch (final Exception e) {
					// A URL that cannot be built or opened sets urlS to null, so both helper steps
					// are skipped.
					urlS = null;
				}

				if (urlS != null) {
					urlS = urlS.replaceAll(" ", "%20");
					final ParseResult parseResult = CraftBukkitUpToDateHelper
							.getInstance().parseRSS(urlS);
					urlS = parseResult.getLink();
					if (parseResult.getPubDate() != null) {
						// Parses RSS-style dates such as "Tue, 3 Jul ..." with English day and
						// month names, whatever the default locale.
						SimpleDateFormat sdfToDate = new SimpleDateFormat(
								"EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
						final Date date = sdfToDate.parse(parseResult
								.getPubDate());
						System.out.println(date);
					}
				}

				if (urlS != null) {
					urlS = CraftBukkitUpToDateHelper.getInstance().parseHTML(
							urlS);
				}

				// No usable link for this entry
				if (urlS == null) {
					continue;
				}
				urlS = urlS.replaceAll(" ", "%20");
				final URL plugin_url = new URL(urlS);
				try {
					connection = (HttpURLConnection) plugin_url.openConnection();

					// Takes the text after the last "/", so a link ending in "/" yields "".
					String fileName = urlS
							.substring(urlS.lastIndexOf("/") + 1);

					if (fileName.equals("") || !fileName.contains(".")
							|| fileName.endsWith(".jar")) {
						fileName = name;
					}

					// Create Directory
					final File updateFile = new File("test/" + fileName);
					// Rejects any name whose canonical parent is not the canonical download
					// directory, such as a key containing "../".
					final File updateDir = new File("test").getCanonicalFile();
					final File canonicalParent = updateFile.getCanonicalFile()
							.getParentFile();
					if (canonicalParent == null
							|| !canonicalParent.equals(updateDir)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					if (!updateFile.getParentFile().exists()) {
						updateFile.getParentFile().mkdirs();
					}
					if (updateFile.exists()) {
						updateFile.delete();
					}
					updateFile.createNewFile();

					// Start Download
					final BufferedInputStream getit = new BufferedInputStream(
							connection.getInputStream());
					final FileOutputStream saveit = new FileOutputStream(
							updateFile);
					final BufferedOutputStream bout = new BufferedOutputStream(
							saveit, 1024);
					try {
						final byte data[] = new byte[1024];
						int readed = 0;
						while ((readed = getit.read(data, 0, 1024)) != -1) {
							bout.write(data, 0, readed);
						}
					} finally {
						// The buffered output is closed first so its last bytes are flushed to the
						// file.
						bout.close();
						getit.close();
					}
					// Download Ready
				} catch (final Exception e) {
					System.out.println(urlS);
					e.printStackTrace();
				}
			}
		}

	}

}
