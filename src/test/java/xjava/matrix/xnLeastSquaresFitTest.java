package xjava.matrix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class xnLeastSquaresFitTest {

   /** The built-in data fit to about (1.483871, 2.387097) with residual norm sqrt(sum r^2). */
   @Test
   public void mainFitsBuiltInData() {
      PrintStream out = System.out;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      System.setOut(new PrintStream(b));
      try { xnLeastSquaresFit.main(new String[0]); } finally { System.setOut(out); }
      // Lines are trimmed before comparing, so padding in the printed rows does not matter.
      String[] l = b.toString().trim().split("\n");
      assertEquals("xx:", l[0].trim());
      assertEquals("1.483871  2.387097", l[1].trim());   // rows are printed whole
      // residuals of x = (46/31, 74/31): A*x - b
      double[] r = {120. / 31 - 4, 332. / 31 - 8, 636. / 31 - 24, 1032. / 31 - 32};
      double s = 0;
      for (double v : r) s += v * v;
      // The last printed line is the residual norm. It must match the norm computed from the exact
      // solution 46/31 = 1.483871, 74/31 = 2.387097.
      assertEquals(Math.sqrt(s), Double.parseDouble(l[l.length - 1].trim()), 1e-9);
   }
}
