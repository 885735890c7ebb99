/*
 * Runs xMatrixB.main with output captured and compares the printed 3 x 3 homogeneous matrices,
 * written row by row with six decimals. It covers a translation printed on one line, a rotation
 * printed on three lines, and the inverse of the translation.
 */
package xjava.matrix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class xMatrixBTest {

   /**
    * Returns the trimmed standard output of one run with the given arguments.
    */
   private static String run(String... argv) {
      PrintStream out = System.out;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      System.setOut(new PrintStream(b));
      try { xMatrixB.main(argv); } finally { System.setOut(out); }
      return b.toString().trim();
   }

   /** Translation on one line, a 90 degree rotation, and the inverse (-b). */
   @Test
   public void mainPrintsTransformMatrix() {
      // With -l, all nine entries print on one line; the translation 10, -20 sits in the last
      // column.
      assertEquals("1.000000 0.000000 10.000000 0.000000 1.000000 -20.000000 0.000000 0.000000 1.000000",
                   run("-x", "t10,-20", "-l"));
      String[] r = run("-x", "r90").split("\n");
      assertEquals(3, r.length);
      // r90 gives cos 90 = 0 and sin 90 = 1, so the upper block is [[0,-1],[1,0]].
      assertEquals("0.000000 -1.000000 0.000000", r[0].trim());
      assertEquals("1.000000 0.000000 0.000000", r[1].trim());
      assertEquals("0.000000 0.000000 1.000000", r[2].trim());
      // With -b, the printed matrix is the inverse, so the translation offsets change sign to -10
      // and 20.
      assertEquals("1.000000 0.000000 -10.000000 0.000000 1.000000 20.000000 0.000000 0.000000 1.000000",
                   run("-x", "t10,-20", "-l", "-b"));
   }
}
