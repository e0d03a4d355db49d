/*
 * Holds fixed build metadata for one application in static fields and hands each value back
 * through an override of the matching ReleaseInfo getter. The main method builds a
 * JReleaseInfoViewer for this class and shows the info either through its info view or, with the
 * -t argument, as text.
 */
package com.lanbelor.releaseinfo.stllucenequery;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

@SuppressWarnings("serial")
public class AppReleaseInfo extends ReleaseInfo {

	private static Date buildDate = new Date(1740070286166L);
	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "VelleRioQuery";
	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "2025-02-20T15:41:26Z";
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Software GmbH.";
	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@examplesoftware.example";
	@Override
	public String getMail() {
		return mail;
	}

	private static String version = "6.0.0";
	@Override
	public String getVersion() {
		return version;
	}

	private static String company = "Example Software GmbH.";
	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "build-host.example 203.0.113.10";
	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "102";
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.examplesoftware.example";
	@Override
	public String getHome() {
		return home;
	}

	/**
	 * With no arguments, or any first argument other than exactly "-t", showInfo is used. Both
	 * branches construct the same viewer, so only the final call differs.
	 */
	public static void main(String args[]) throws Exception {
		if (args.length == 0 || !args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
