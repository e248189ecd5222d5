/*
 * Supplies fixed release metadata by overriding each ReleaseInfo accessor to return a private
 * static constant. The main method passes this class to a JReleaseInfoViewer and picks text or
 * info output from the first command-line argument.
 */
package com.lanbelor.releaseinfo.susixds;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/*****************************************************************************
 * This class implements the ReleaseInfo base class. It just makes it possible
 * to fill in the build time stamp, build number, and the version of the 
 * application.
 */
public class AppReleaseInfo extends ReleaseInfo {
    @Override public Date getBuildDate() { return buildDate; }
    /**
     * Built once at class load from a millisecond count; getBuildDate returns this same instance
     * on every call.
     */
    private static Date buildDate = new Date (1742213690724L);

    @Override public String getProject() { return project; }
    private static String project = "SusiXDS";

    @Override public String getBuildTimeStamp() { return buildTimeStamp; }
    /**
     * Held separately from buildDate, so editing one does not update the other.
     */
    private static String buildTimeStamp = "2025-03-17T11:51:09Z";

    @Override public String getCopyright() { return copyright; }
    private static String copyright = "Example Vendor GmbH.";

    @Override public String getMail() { return mail; }
    private static String mail = "office@vendor.example";

    @Override public String getVersion() { return version; }
    private static String version = "TRUNK-SNAPSHOT";

    @Override public String getCompany() { return company; }
    private static String company = "Example Vendor GmbH.";

    @Override public String getBuildHost() { return buildHost; }
    private static String buildHost = "build-host.example 203.0.113.10";

    @Override public String getBuildNumber() { return buildNumber; }
    private static String buildNumber = "3128";

    @Override public String getHome() { return home; }
    private static String home = "http://www.vendor.example";

    public static void main(String[] args) throws Exception {

	// The length check runs first, so args[0] is read only when an argument exists; anything but
	// exactly "-t" (for example "-T") goes to showInfo.
	if ((args.length != 0)  &&
	    (args[0].equals ("-t"))) {
	    JReleaseInfoViewer view 
		= new JReleaseInfoViewer (AppReleaseInfo.class);
	    // Only "-t" reaches showText; arguments after the first are ignored.
	    view.showText ();
	}
	else {
	    JReleaseInfoViewer view 
		= new JReleaseInfoViewer (AppReleaseInfo.class);
	    view.showInfo ();
	}
    }
}
