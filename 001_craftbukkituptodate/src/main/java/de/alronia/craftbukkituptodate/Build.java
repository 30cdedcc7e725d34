/*
 * Holds one build's number and download URL as plain strings; both stay null until their setters
 * are called.
 */
package de.alronia.craftbukkituptodate;

public class Build {
	private String buildNumber;
	private String buildURL;
	
	public String getBuildNumber() {
		return buildNumber;
	}
	public String getBuildURL() {
		return buildURL;
	}	
	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}
	public void setBuildURL(String buildURL) {
		this.buildURL = buildURL;
	}
}
