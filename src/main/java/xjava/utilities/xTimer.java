package xjava.utilities;

/**
 * Time measurement helpers.
 */
public class xTimer
{
   /**
    * Format a duration as days, hours, minutes and seconds.
    * @param millis duration in milliseconds
    * @return e.g. "1d 02h 03m 04.567s" (leading zero parts omitted)
    */
   public static String calcDHMS(long millis) {
      // The sign is kept separately and the parts are formatted from the absolute value.
      String sign = millis < 0 ? "-" : "";
      millis = Math.abs(millis);
      long d = millis / 86400000L;
      long h = millis / 3600000L % 24;
      long m = millis / 60000L % 60;
      // The seconds carry the milliseconds. Example: 3723004 ms gives "1h 02m 03.004s".
      double s = (millis % 60000L) / 1000.;
      // Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
      String sec = String.format(java.util.Locale.ROOT, "%06.3fs", s);
      if (d > 0) return String.format(java.util.Locale.ROOT, "%s%dd %02dh %02dm %s", sign, d, h, m, sec);
      if (h > 0) return String.format(java.util.Locale.ROOT, "%s%dh %02dm %s", sign, h, m, sec);
      if (m > 0) return String.format(java.util.Locale.ROOT, "%s%dm %s", sign, m, sec);
      // Durations under a minute are not zero-padded, e.g. "4.567s".
      return sign + String.format(java.util.Locale.ROOT, "%.3fs", s);
   }
}
