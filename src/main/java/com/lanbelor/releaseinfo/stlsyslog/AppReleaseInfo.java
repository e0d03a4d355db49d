package com.lanbelor.releaseinfo.stlsyslog;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Release information of the STLSysLog project.
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Fields are static, so every instance reports the same values; the getters read them through
     * this only syntactically. The long is milliseconds since the epoch.
     */
    private static java.util.Date buildDate = new java.util.Date(1742212935138l);
    private static String project = "STLSysLog";
    private static String buildTimeStamp = "2025-03-17T11:51:09Z";
    private static String copyright = "Example Vendor Inc.";
    private static String mail = "office@vendor.example";
    private static String version = "TRUNK-SNAPSHOT";
    private static String company = "Example Vendor Inc.";
    private static String buildHost = "build.vendor.example 203.0.113.10";
    private static String buildNumber = "3128";
    private static String home = "http://www.vendor.example";

    /**
     * Returns the date of the build.
     * 
     * @return the buildDate
     */
    public java.util.Date getBuildDate() {
        return this.buildDate;
    }

    /**
     * Returns the project.
     * 
     * @return the project
     */
    public String getProject() {
        return this.project;
    }

    /**
     * Returns the buildTimeStamp.
     * 
     * @return the buildTimeStamp
     */
    public String getBuildTimeStamp() {
        return this.buildTimeStamp;
    }

    /**
     * Returns the copyright.
     * 
     * @return the copyright
     */
    public String getCopyright() {
        return this.copyright;
    }

    /**
     * Returns the mail.
     * 
     * @return the mail
     */
    public String getMail() {
        return this.mail;
    }

    /**
     * Returns the version.
     * 
     * @return the version
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Returns the company.
     * 
     * @return the company
     */
    public String getCompany() {
        return this.company;
    }

    /**
     * Returns the buildHost.
     * 
     * @return the buildHost
     */
    public String getBuildHost() {
        return this.buildHost;
    }

    /**
     * Returns the buildNumber.
     * 
     * @return the buildNumber
     */
    public String getBuildNumber() {
        return this.buildNumber;
    }

    /**
     * Returns the home.
     * 
     * @return the home
     */
    public String getHome() {
        return this.home;
    }

    /**
     * Only the first argument is checked: exactly "-t" (case-sensitive) shows the text form; any
     * other argument, or none, shows the info view.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 0) {
            if (args[0].equals("-t")) {
                JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
                view.showText();
            } else {
                JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
                view.showInfo();
            }
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }

    }

}
