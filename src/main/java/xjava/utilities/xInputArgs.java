package xjava.utilities;

import java.util.ArrayList;

/**
 * Parsing of textual input arguments.
 */
public class xInputArgs
{
   /**
    * Parse a Matlab-like list of numbers and ranges, e.g. "0.5:0.1:0.7,1:3,10" gives
    * 0.5, 0.6, 0.7, 1, 2, 3, 10.  Items are separated by ',' (or blanks); a range a:b runs in
    * steps of 1, a:s:b in steps of s (s may be negative), both including b.  A '-' directly
    * after a digit starts a new number ("11-22,33" gives 11, -22, 33).
    * @param s list text
    * @return values in the given order
    * @throws NumberFormatException for text that is not such a list
    */
   public static double[] parseNvariables(String s) {
      // a '-' after a digit or '.' separates two numbers
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // A '-' after 'e' or ':' is kept, so "1e-5" and "3:-1:0" parse as written. "3-1" becomes
         // 3 and -1.
         if (c == '-' && i > 0 && (Character.isDigit(s.charAt(i - 1)) || s.charAt(i - 1) == '.')) sb.append(',');
         sb.append(c);
      }
      ArrayList<Double> vals = new ArrayList<Double>();
      // A leading separator yields an empty first item, which is skipped.
      for (String item : sb.toString().split("[,\\s]+")) {
         if (item.length() == 0) continue;
         // The limit -1 keeps empty parts, so "1:" or "1::3" throws NumberFormatException.
         String[] p = item.split(":", -1);
         if (p.length == 1) {
            vals.add(Double.parseDouble(p[0]));
         } else if (p.length <= 3) {
            double a = Double.parseDouble(p[0]);
            double step = p.length == 3 ? Double.parseDouble(p[1]) : 1.;
            double b = Double.parseDouble(p[p.length - 1]);
            if (step == 0.) throw new NumberFormatException("step 0 in '" + item + "'");
            // number of values; the tolerance keeps the end value despite rounding
            long n = (long)Math.floor((b - a) / step + 1e-9) + 1;
            // Each value is computed from a and k, so rounding does not accumulate.
            for (long k = 0; k < n; k++) vals.add(a + k * step);
         } else {
            throw new NumberFormatException("bad range '" + item + "'");
         }
      }
      double[] result = new double[vals.size()];
      for (int i = 0; i < result.length; i++) result[i] = vals.get(i);
      return result;
   }
}
