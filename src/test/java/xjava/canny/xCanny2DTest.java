/*
 * Calls xCanny2D.runCanny2D directly on a 16 x 8 step image. The test checks that each row keeps
 * exactly one edge pixel at the step, x = 7 or 8, and that its angle in r[1] has cosine 1.
 */
package xjava.canny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class xCanny2DTest {

   /** Non-maxima suppression keeps a one-pixel ridge of the smoothed step edge. */
   @Test
   public void nmsKeepsOnePixelRidge() {
      int mx = 16, my = 8;
      double[] img = new double[mx * my];
      // The step lies between x = 7 (0) and x = 8 (100) on every row.
      for (int i = 0; i < img.length; i++) img[i] = (i % mx >= 8) ? 100.0 : 0.0;
      double[][] r = xCanny2D.runCanny2D(mx, my, img, 1.0, 1.0, false, false, true, true, 1.0, 1.0, 0.2, 0.6);
      for (int y = 0; y < my; y++) {
         int n = 0;
         for (int x = 0; x < mx; x++)
            if (r[0][x + y * mx] > 0.0) {
               n++;
               assertTrue(x == 7 || x == 8);
               assertEquals(1.0, Math.cos(r[1][x + y * mx]), 1e-9);  // gradient along +x
            }
         assertEquals("ridge width in row " + y, 1, n);
      }
   }
}
