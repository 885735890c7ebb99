package xjava.printf;

import java.util.Locale;

/**
 * C-like formatted output: conversions %d (int, long), %f (double, float) and %s with flags
 * (- + blank 0), width and precision; %% prints '%'.  Numbers always use '.' as decimal
 * point.  Specifications are read leniently: a width that is 0, missing or does not fit an int
 * (e.g. "%00d", "%0-2147483648d") is ignored, so the plain value is printed.
 */
public class xFormat
{
   /**
    * @param fmt format
    * @param p parameters
    * @return formatted text
    */
   public static String sprintf(String fmt, xParam p) {
      StringBuilder sb = new StringBuilder();
      int ip = 0;  // next parameter
      int i = 0;
      while (i < fmt.length()) {
         char c = fmt.charAt(i);
         if (c != '%') {
            sb.append(c);
            i++;
            continue;
         }
         // % [flags] [width] [.precision] conversion
         int j = i + 1;
         String flags = "";
         // Flags may come in any order; repeats are dropped because java.util.Formatter rejects a
         // duplicate flag.
         while (j < fmt.length() && "-+ 0".indexOf(fmt.charAt(j)) >= 0) {
            if (flags.indexOf(fmt.charAt(j)) < 0) flags += fmt.charAt(j);
            j++;
         }
         int w0 = j;
         while (j < fmt.length() && Character.isDigit(fmt.charAt(j))) j++;
         String width = fmt.substring(w0, j);
         String prec = null;
         if (j < fmt.length() && fmt.charAt(j) == '.') {
            int p0 = ++j;
            while (j < fmt.length() && Character.isDigit(fmt.charAt(j))) j++;
            prec = fmt.substring(p0, j);
            // "%.f" counts as precision 0.
            if (prec.length() == 0) prec = "0";
         }
         // A '%' at the end of fmt gets the conversion ' ' and is kept as text.
         char conv = j < fmt.length() ? fmt.charAt(j) : ' ';
         // Keeps j within fmt when the specification ends the format.
         j = Math.min(j + 1, fmt.length());
         if (conv == '%') {
            sb.append('%');
         } else if ("dfs".indexOf(conv) < 0 || ip >= p.values.size()) {
            // No parameter is consumed here, so the next conversion still gets it.
            sb.append(fmt, i, j);  // unknown conversion or no parameter left: kept as text
         } else {
            sb.append(convert(flags, width, prec, conv, p.values.get(ip++)));
         }
         i = j;
      }
      return sb.toString();
   }

   /**
    * print formatted text to System.out (no newline added)
    * @param fmt format
    * @param p parameters
    */
   public static void printf(String fmt, xParam p) {
      System.out.print(sprintf(fmt, p));
   }

   // one conversion by java.util.Formatter, the specification adapted to its rules
   private static String convert(String flags, String width, String prec, char conv, Object v) {
      int w;
      try {
         // The flag loop has taken every leading '0', so a width is never "0..." here.
         w = width.length() > 0 ? Integer.parseInt(width) : 0;
      } catch (NumberFormatException e) {
         w = 0;  // width too large for an int
      }
      Object arg = v;
      if (conv == 'd' && v instanceof Number) {
         Number n = (Number)v;
         // Formatter's %d rejects floating point values, so they are rounded half up: 2.5 gives 3,
         // -2.5 gives -2. A precision is dropped because %d rejects one.
         arg = (v instanceof Double || v instanceof Float) ? Math.round(n.doubleValue()) : n.longValue();
         prec = null;
      } else if (conv == 'f' && v instanceof Number) {
         arg = ((Number)v).doubleValue();
         // NaN and Infinity are padded with blanks, not zeros.
         if (Double.isNaN((Double)arg) || Double.isInfinite((Double)arg)) flags = flags.replace("0", "");
      } else {
         // Anything else, including a string given to %d or %f, is printed by %s.
         conv = 's';
      }
      // flags java.util.Formatter accepts
      if (conv == 's') flags = flags.replaceAll("[+ 0]", "");
      // Formatter rejects '-' together with '0'; left alignment wins.
      if (flags.indexOf('-') >= 0) flags = flags.replace("0", "");
      // Formatter rejects '+' together with ' '; '+' wins.
      if (flags.indexOf('+') >= 0) flags = flags.replace(" ", "");
      // '-' and '0' need a width, so they are dropped without one.
      if (w == 0) flags = flags.replaceAll("[-0]", "");
      String spec = "%" + flags + (w > 0 ? String.valueOf(w) : "") + (prec != null ? "." + prec : "") + conv;
      // Locale.ROOT keeps '.' as the decimal point.
      return String.format(Locale.ROOT, spec, arg);
   }
}
