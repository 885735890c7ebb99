package xjava.matrix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class xPolyFitTest {

   /** Output of a polyfit demo main: the coefficients, then the mean quadratic error. */
   static double[] run(boolean n) {
      // System.out is swapped for a buffer and put back in finally, so a failing main cannot leave
      // later tests printing into it.
      PrintStream out = System.out;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      System.setOut(new PrintStream(b));
      try {
         // The flag picks xnPolyFit instead of xPolyFit; both must print the same six lines.
         if (n) xnPolyFit.main(new String[0]); else xPolyFit.main(new String[0]);
      } finally { System.setOut(out); }
      String[] l = b.toString().trim().split("\n");
      assertEquals(6, l.length);
      assertTrue(l[5].startsWith("mean quadratic error: "));
      return new double[] {Double.parseDouble(l[0]), Double.parseDouble(l[1]), Double.parseDouble(l[2]),
                           Double.parseDouble(l[3]), Double.parseDouble(l[5].substring(22))};
   }

   /** The cubic through (1,1), (2,2), (3,3), (4,1) is 3 - 4.5 x + 3 x^2 - 0.5 x^3. */
   @Test
   public void mainFitsCubic() {
      assertArrayEquals(new double[] {3, -4.5, 3, -0.5, 0}, run(false), 1e-8);
   }

   /** The same through the big-array classes. */
   @Test
   public void nMainFitsCubic() {
      assertArrayEquals(new double[] {3, -4.5, 3, -0.5, 0}, run(true), 1e-8);
   }
}
