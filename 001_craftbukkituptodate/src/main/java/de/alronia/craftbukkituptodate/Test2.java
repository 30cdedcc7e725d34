/*
 * Extracts a build number: group 2 captures "-b531" before "jnks", and removing "-b" prints 531.
 */
package de.alronia.craftbukkituptodate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Test2 {

	/**
	 * Java RegExp Test
	 */
	public static void main(String[] args) {

		String build = "git-Bukkit-0.0.0-516-gdf87bb3-b531jnks (MC: 1.3)";
		final Pattern pattern = Pattern
				.compile("(.*?)(-b\\d+)(jnks)(.*)");
		final Matcher matcher = pattern.matcher(build);

		if (matcher.matches()) {
			final String rev = matcher.group(2).replace("-b", "");
			System.out.println(rev);
		}
	}
}
