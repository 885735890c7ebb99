package xjava.canny;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class xConnectRegion2DTest {

   /** Hysteresis: a weak pixel is kept only when it is connected to a strong one. */
   @Test
   public void weakKeptOnlyWhenConnected() {
      // The input stays 8 x 8 with one value per pixel, indexed as x + y * 8.
      double[] d = new double[8 * 8];
      d[1 + 1 * 8] = 10.0;   // strong
      d[2 + 2 * 8] = 3.0;    // weak, 8-connected to the strong pixel
      d[3 + 2 * 8] = 3.0;    // weak, connected through the weak one
      d[6 + 6 * 8] = 3.0;    // weak, isolated
      d[6 + 1 * 8] = 1.0;    // below the low threshold, next to nothing strong
      double[] r = new xConnectRegion2D(d, 8, 8, 0.2, 0.8, 0).getConn();
      double[] e = new double[8 * 8];
      e[1 + 1 * 8] = 10.0;
      e[2 + 2 * 8] = 3.0;
      e[3 + 2 * 8] = 3.0;
      // Tolerance 0.0: a kept pixel must keep its input value exactly, and every other pixel must
      // be 0.
      for (int i = 0; i < e.length; i++) assertEquals("pixel " + i, e[i], r[i], 0.0);
      // The isolated weak pixel is still 3.0 in the input, so getConn leaves the source array
      // unchanged.
      assertEquals(3.0, d[6 + 6 * 8], 0.0);
      // regions smaller than the minimal size are deleted
      r = new xConnectRegion2D(d, 8, 8, 0.2, 0.8, 4).getConn();
      // The one surviving region has 3 pixels, fewer than the minimum of 4, so nothing is left.
      for (double v : r) assertEquals(0.0, v, 0.0);
   }
}
