/*
 * Keeps fixed release details in private static fields, each read through its own instance getter,
 * and offers a main that hands this class to a JReleaseInfoViewer for display.
 */
package com.lanbelor.releaseinfo.stllucenecore;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
 	
 	
 	/***And data from here*************/
  	private static  Date buildDate= new Date(1558355471708l);
  	/**
  	 * The date is created once when the class loads, and every call returns that same Date object,
  	 * so a caller that changes it changes what later calls see.
  	 */
  	public Date getBuildDate() { return buildDate;} 
  	
 	private static  String project= "VelleRioCore";
  	public String getProject() { return project;} 
  	
 	private static  String buildTimeStamp= "2019-05-20T12:26:39Z";
  	public String getBuildTimeStamp() { return buildTimeStamp;} 
  	
 	private static  String copyright= "Example Vendor GmbH.";
  	public String getCopyright() { return copyright;} 
  	
 	private static  String mail= "office@vendor.example";
  	public String getMail() { return mail;} 
  	
 	private static  String version= "4.0.0";
  	public String getVersion() { return version;} 
  	
 	private static  String company= "Example Vendor GmbH.";
  	public String getCompany() { return company;} 
  	
 	private static  String buildHost= "jenkins 10.10.8.68";
  	public String getBuildHost() { return buildHost;} 
  	
 	private static  String buildNumber= "1263";
  	public String getBuildNumber() { return buildNumber;} 
  	
 	private static  String home= "http://www.vendor.example";
  	public String getHome() { return home;} 
  	
 	/***to here*************/

	 public static void main(String[] args) throws Exception {
	     // The length test comes first so a run with no arguments never reads args[0]; only an
	     // exact first argument -t selects the text output, and any other input selects the info
	     // view.
	     if(args.length !=0 && args[0].equals("-t")){
	         JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	         view.showText();
	     }else{
	         JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	         view.showInfo();
	     }
	}
	 
}
