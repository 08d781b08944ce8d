package game.core;

/**
 * Base URLs of the licence server that LicenseChecker tries in turn. The system property
 * "licence.url" names one base URL (how a run or a test points the check at this machine);
 * without it the built-in list of LabelTable is handed on.
 */
public final class ServerList {
   private ServerList() {
   }

   public static String[] getBaseUrls() {
      String url = null;
      try {
         url = System.getProperty("licence.url");
      } catch (Exception e) {
      }
      if (url != null && url.length() > 0) {
         return new String[] { url };
      }
      return LabelTable.copyLabels();
   }
}
