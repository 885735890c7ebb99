package xjava.printf;

import static org.junit.Assert.*;

import java.util.Locale;
import org.junit.Test;

public class xFormatTest {

   /** Label formats "%0"+n+"d": n = 0 or Integer.MIN_VALUE (no digits known) print the plain number. */
   @Test
   public void zeroPaddedLabels() {
      assertEquals("007", xFormat.sprintf("%0" + 3 + "d", new xParam().put(7)));
      assertEquals("7", xFormat.sprintf("%0" + 0 + "d", new xParam().put(7)));
      assertEquals("7", xFormat.sprintf("%0" + Integer.MIN_VALUE + "d", new xParam().put(7)));
   }

   /** Widths, precisions, longs, strings and '%' in one format; '.' whatever the locale. */
   @Test
   public void tableFormats() {
      Locale def = Locale.getDefault();
      // In the German locale the decimal separator is ',', so this checks that '.' is printed
      // anyway. The finally block restores the default so other tests are unaffected.
      Locale.setDefault(Locale.GERMANY);
      try {
         assertEquals("No.  12: (    1.500, 123456789012) a/b.tif 5%",
            xFormat.sprintf("No.%4d: (%9.3f, %8d) %s/%s%s 5%%",
               new xParam().put(12).put(1.5f).put(123456789012L).put("a").put("b").put(".tif")));
         // 46/31 = 1.4838709..., rounded to six decimals; "%f" without a precision also gives six.
         assertEquals("  1.483871 0.500000 ", xFormat.sprintf("%10.6f %f ",
            new xParam().put(46. / 31).put(0.5)));
      } finally {
         Locale.setDefault(def);
      }
   }
}
