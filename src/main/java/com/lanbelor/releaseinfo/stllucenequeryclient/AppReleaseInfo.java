/*
 * Supplies fixed build metadata for this application by overriding each ReleaseInfo getter with a
 * value held in a private static field. The main entry point hands this class to
 * JReleaseInfoViewer, which shows that metadata either as text or as info.
 */
package com.lanbelor.releaseinfo.stllucenequeryclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The values are static, so every instance returns the same values.
	 */
	private static Date buildDate = new Date(1742213011869L);
	@Override
	public Date getBuildDate() { return buildDate; }
	
	private static String project = "VelleRioQueryClient";
	@Override
	public String getProject() { return project; }
	
	private static String buildTimeStamp = "2025-03-17T11:51:09Z";
	@Override
	public String getBuildTimeStamp() { return buildTimeStamp; }
	
	private static String copyright = "Example Vendor Ltd.";
	@Override
	public String getCopyright() { return copyright; }
	
	private static String mail = "office@vendor.example";
	@Override
	public String getMail() { return mail; }
	
	private static String version = "TRUNK-SNAPSHOT";
	@Override
	public String getVersion() { return version; }
	
	private static String company = "Example Vendor Ltd.";
	@Override
	public String getCompany() { return company; }
	
	private static String buildHost = "build-host.example 203.0.113.10";
	@Override
	public String getBuildHost() { return buildHost; }
	
	private static String buildNumber = "3128";
	@Override
	public String getBuildNumber() { return buildNumber; }
	
	private static String home = "http://www.vendor.example";
	@Override
	public String getHome() { return home; }

	public static void main(String[] args) throws Exception {
		// The length check runs first so that args[0] is never read from an empty array. A first
		// argument of exactly "-t" selects showText. No arguments, or any other first argument,
		// selects showInfo.
		if(args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
