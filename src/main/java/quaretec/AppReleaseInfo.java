/*
 * Holds fixed release and vendor metadata in static fields, each returned by an instance getter,
 * and a main entry point that passes this class to a JReleaseInfoViewer and calls showInfo, or
 * showText when the first argument is "-t".
 */
package quaretec;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Contains information about the release
 */
public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * Epoch-millisecond constant; every getBuildDate call returns this same shared, mutable Date,
	 * so a caller that changes it changes what later callers see.
	 */
	private static Date buildDate = new Date(1528797964208L);

	public Date getBuildDate() {
		return buildDate;
	}

	private static String mail = "contact@vendor.example";

	public String getMail() {
		return mail;
	}

	private static String home = "http://www.vendor.example";

	public String getHome() {
		return home;
	}

	private static String buildNumber = "Y";

	public String getBuildNumber() {
		return buildNumber;
	}

	private static String company = "Vendor Software Ltd.";

	public String getCompany() {
		return company;
	}

	private static String buildTimeStamp = "20180612-1106";

	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String project = "QUARETEC";

	public String getProject() {
		return project;
	}

	private static String copyright = "Vendor Software Ltd.";

	public String getCopyright() {
		return copyright;
	}

	private static String version = "TS-INTERNAL_HEAD";

	public String getVersion() {
		return version;
	}

	private static String buildHost = "buildhost.example 192.168.1.101";

	public String getBuildHost() {
		return buildHost;
	}

	private static String buildRevision = "norevision";

	public String getBuildRevision() {
		return buildRevision;
	}

    /**
     * For command line testing 
     */
	public static void main(String args[]) throws Exception {
		/** Test command line arguments */
		if (args.length == 0 || !args[0].equals("-t")) {
			// No arguments, or any first argument other than exactly "-t" (such as "-T" or "--t"),
			// takes this branch.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			// Only args[0] is checked; anything after "-t" is ignored.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
