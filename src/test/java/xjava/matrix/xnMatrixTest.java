/*
 * Runs the xnMatrix command-line main with standard output captured and checks the operation
 * matrix it prints for a translation and for its inverse. run swaps System.out for a buffer and
 * restores it, and values splits the printed text at whitespace into doubles so the inverse can be
 * compared numerically.
 */
package xjava.matrix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class xnMatrixTest {

   static String run(String... argv) {
      PrintStream out = System.out;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      System.setOut(new PrintStream(b));
      // The finally block puts System.out back even when main throws, so later tests still print
      // to the console.
      try { xnMatrix.main(argv); } finally { System.setOut(out); }
      return b.toString().trim();
   }

   static double[] values(String s) {
      // Trimming first keeps leading whitespace from giving an empty first field, which
      // Double.parseDouble would reject.
      String[] f = s.trim().split("\\s+");
      double[] v = new double[f.length];
      for (int i = 0; i < f.length; i++) v[i] = Double.parseDouble(f[i]);
      return v;
   }

   /** Translation and inverse print row by row on one line, as xMatrixB does. */
   @Test
   public void mainPrintsOperationMatrix() {
      assertEquals("1.000000 0.000000 10.000000 0.000000 1.000000 -20.000000 0.000000 0.000000 1.000000",
                   run("-x", "t10,-20", "-l"));
      // With -b the inverse negates the shift to -10 and 20; it is compared as numbers within 1e-6
      // rather than as text.
      assertArrayEquals(new double[] {1, 0, -10, 0, 1, 20, 0, 0, 1}, values(run("-x", "t10,-20", "-b", "-l")), 1e-6);
   }
}
