/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * field set at class load, and provides a command-line entry point that shows it. main passes this
 * class to a JReleaseInfoViewer, asking for text output when the first argument is "-t" and the
 * viewer's other display otherwise.
 */
package vellerio;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
  {
    /**
     * getBuildDate hands back this one shared Date object on every call rather than a new copy.
     */
    private static Date buildDate = new Date(1528797974020L);

    @Override
    public java.util.Date getBuildDate()
      {
      return buildDate;
      }

    private static String mail = "office@vendor.example";

    @Override
    public String getMail()
      {
      return mail;
      }

    private static String home = "http://www.vendor.example";

    @Override
    public String getHome()
      {
      return home;
      }

    private static String buildNumber = "Y";

    @Override
    public String getBuildNumber()
      {
      return buildNumber;
      }

    private static String company = "Example Vendor Inc.";

    @Override
    public String getCompany()
      {
      return company;
      }

    private static String buildTimeStamp = "20180612-1106";

    @Override
    public String getBuildTimeStamp()
      {
      return buildTimeStamp;
      }

    private static String project = "VelleRio";

    @Override
    public String getProject()
      {
      return project;
      }

    private static String copyright = "Example Vendor Inc.";

    @Override
    public String getCopyright()
      {
      return copyright;
      }

    private static String version = "TS-INTERNAL_HEAD";

    @Override
    public String getVersion()
      {
      return version;
      }

    private static String buildHost = "build-host.example 192.168.1.101";

    @Override
    public String getBuildHost()
      {
      return buildHost;
      }

    private static String buildRevision = "norevision";

    @Override
    public String getBuildRevision()
      {
      return buildRevision;
      }

    public static void main(String[] args) throws Exception
      {

      // The length check runs first so an empty argument list reaches the else branch instead of
      // failing on args[0]; the match is exact and case-sensitive, so "-T" also ends in showInfo.
      if ((args.length != 0) && args[0].equals("-t"))
        {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showText();
        }
      else
        {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showInfo();
        }

      }

  }
