/*
 * Reads a properties file that maps plugin names to semicolon-separated link entries and resolves
 * each entry in two steps: first through the helper singleton's parseRSS, then through its
 * parseHTML. It downloads the resulting file into a local "test" directory. When the feed supplied
 * a description, it writes that description beside the download as an HTML changelog. Errors
 * during download and saving are caught per entry, so the loop moves on to the next link.
 */
package de.alronia.craftbukkituptodate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class Test {

	public static void main(String[] args) throws Exception
	{
		String savePath = "plugins/CraftBukkitUpToDate/plugin.properties";

		// Querying the remote list's modification time
		URL address = new URL("http://www.plugin-host.example/downloads/newplugin.properties");
		HttpURLConnection con = (HttpURLConnection) address.openConnection();
		con.getLastModified();
		
		File file = new File(savePath);

		// savePath has a directory part, so getParentFile is non-null. Only the directories are
		// created, so the FileReader below throws if the properties file itself is missing.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		// Loading the list
		Properties list = new Properties();
		FileReader stream = new FileReader(savePath);
		list.load(stream);
		stream.close();
		
		// Going through all plugins
		for (Object o : list.keySet())
		{
			String pluginName = (String) o;
			// A value such as "a|x;b" yields two entries, and only the text before the first '|'
			// of each is used.
			String[] links = list.getProperty(pluginName).split(";");
			// This is declared per plugin, so a description from an earlier entry stays set for
			// later entries of the same plugin.
			String infoTextOutTemp = null;
			for (String linkTemp : links){
				String link = linkTemp.split("\\|")[0];
				
				URL test;
				
				try {
					test = new URL(link);
					// A malformed link makes the URL constructor throw, and the entry is then
					// marked unusable with null.
					test.openConnection();
				} catch (Exception e) {
					// Not a valid link
					link = null;
				}
				
				//First try: Is it a rss feed
				if(link != null)
				{
					link = link.replaceAll(" ", "%20");
					ParseResult parseResult =  CraftBukkitUpToDateHelper.getInstance().parseRSS(link);	
					
					// The link returned by the feed parse replaces the entry link and feeds the
					// HTML step below.
					link = parseResult.getLink();
					
					if(parseResult.getPubDate() != null)
					{			
						// This pattern matches dates such as "Tue, 3 Jun 2008 11:05:30 GMT".
						// Locale.ENGLISH lets day and month names parse under any default locale.
						SimpleDateFormat sdfToDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
						Date date = sdfToDate.parse(parseResult.getPubDate());
						System.out.println(date);
					}
					
					infoTextOutTemp = parseResult.getDescription();
				}
				
				// Second try: Is it a webpage
				if(link != null) 
					// Getting the real link
					link = CraftBukkitUpToDateHelper.getInstance().parseHTML(link);
				
				// No usable link for this entry
				if(link == null)
					continue;
				
				link = link.replaceAll(" ", "%20");
				
				URL plugin = new URL(link);
				
				// Downloading the plugin
				try{
					
					con = (HttpURLConnection) plugin.openConnection();
					
					// For example, ".../files/Foo.zip" gives "Foo.zip".
					String saveName = link.substring(link.lastIndexOf("/") + 1);
					
					// Empty names, names without a dot and names ending in ".jar" all fall back to
					// the plugin's key.
					if(saveName.equals("")
					 || !saveName.contains(".")
					 || saveName.endsWith(".jar"))
					{
						saveName = pluginName;
					}
					
					File dest = new File("test/" + saveName);
	
					if (!dest.getParentFile().exists()) {
						dest.getParentFile().mkdirs();
					}
					
					// Deleting first means an existing copy is replaced rather than appended to.
					if(dest.exists())
					{
						dest.delete();
					}
					dest.createNewFile();
					
					// Now you can download
					BufferedOutputStream writer = null;
					BufferedInputStream reader = null;
					InputStream urlInputStream = con.getInputStream();
					OutputStream saveStream = new FileOutputStream(dest);
					
					writer = new BufferedOutputStream(saveStream, 1024);
					reader = new BufferedInputStream(urlInputStream);
	
					int bytes_read;
					byte buffer[] = new byte[1024];
					try {
						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						while((bytes_read = reader.read(buffer, 0, 1024)) != -1) {
							writer.write(buffer, 0, bytes_read);
						}
					} finally {
						writer.close();
						reader.close();
					}
					
					// The extension is dropped, so "Foo.zip" gives "test/Foo Changelog.html".
					File changelog = new File("test/" + saveName.substring(0, saveName.lastIndexOf(".")) + " Changelog.html");
					if(infoTextOutTemp != null)
					{
						if(changelog.exists())
						{
							changelog.delete();
						}
						changelog.createNewFile();				
						saveStream = new FileOutputStream(changelog);
					
						// getBytes encodes the text with the platform's default charset.
						InputStream saveDataInputStream = new ByteArrayInputStream(infoTextOutTemp.getBytes());
					
						writer = new BufferedOutputStream(saveStream, 1024);
						reader = new BufferedInputStream(saveDataInputStream);			
											
						buffer = new byte[1024];
						try {
							while((bytes_read = reader.read(buffer, 0, 1024)) != -1) {
								writer.write(buffer, 0, bytes_read);
							}
						} finally {
							writer.close();
							reader.close();
						}
					}	
				} catch(Exception e){
					// Printing the link alongside the stack trace shows which entry failed.
					System.out.println(link);
					e.printStackTrace();
				}
			}
		}	
	}
}
