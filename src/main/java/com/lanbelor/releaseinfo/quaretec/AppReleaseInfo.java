/*
 * Supplies one fixed set of build metadata, such as project, version, build number, build time,
 * build host and vendor contact, through getters on a ReleaseInfo subclass. Each value sits in a
 * static field, so every instance returns the same data. The main method hands this class to
 * JReleaseInfoViewer and calls showInfo, or showText when the first argument is -t.
 */
package com.lanbelor.releaseinfo.quaretec;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	
	/**
	 * The lowercase l makes the millisecond literal a long; the value is beyond the int range, so
	 * it would not compile without the suffix.
	 */
	private static Date buildDate = new Date(1742212593422l);
	public Date getBuildDate() { return buildDate; }
	
	private static String project = "QUARETEC";
	public String getProject() { return project; }
	
	private static String buildTimeStamp = "2025-03-17T11:51:09Z";
	public String getBuildTimeStamp() { return buildTimeStamp; }
	
	private static String copyright = "Example Vendor GmbH.";
	public String getCopyright() { return copyright; }
	
	private static String mail = "office@vendor.example";
	public String getMail() { return mail; }
	
	private static String version = "TRUNK-SNAPSHOT";
	public String getVersion() { return version; }
	
	private static String company = "Example Vendor GmbH.";
	public String getCompany() { return company; }
	
	private static String buildHost = "buildhost.example 203.0.113.10";
	public String getBuildHost() { return buildHost; }
	
	private static String buildNumber = "3128";
	public String getBuildNumber() { return buildNumber; }
	
	private static String home = "http://www.vendor.example";
	public String getHome() { return home; }
	
	public static void main(String[] args) throws Exception {
		
		// The length test runs first, so an empty args array never reaches args[0]; any other
		// first argument, and any extra arguments, lead to showInfo.
		if(args.length == 0 || !args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
		else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
	
}
