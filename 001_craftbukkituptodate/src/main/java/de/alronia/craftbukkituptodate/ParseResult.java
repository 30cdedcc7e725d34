package de.alronia.craftbukkituptodate;

/**
 * What parseRSS found: the download link and, for a feed, the date and text of its newest item.
 */
public class ParseResult {
	private final String link;
	/**
	 * Null skips the date check, so the link is downloaded at once.
	 */
	private final String pubDate;
	/**
	 * Null means no changelog file is written.
	 */
	private final String description;

	public ParseResult(String link, String pubDate, String description) {
		this.link = link;
		this.pubDate = pubDate;
		this.description = description;
	}

	public String getLink() {
		return link;
	}
	public String getPubDate() {
		return pubDate;
	}
	public String getDescription() {
		return description;
	}
}
