/*
 * Fills a 5x4x6 float volume with a polynomial of degree at most 2 per axis and checks that
 * funcVal reproduces it inside, at a corner and beyond the borders. A 3x3x3 window fit then has
 * its partial derivatives checked against the analytic ones.
 */
package xjava.polyfit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class xPolyfit3DfTest {

   private static double p(double x, double y, double z) {
      return 3 - x + 2*y*z + 0.5*x*y*z - 0.25*z*z + 0.1*x*x*y;
   }

   /** The interpolating 3x3x3 fit reproduces a polynomial of degree 2 per axis, also near and beyond
       the borders; derivX/Y/Z give its partial derivatives. */
   @Test
   public void polynomialAndDerivatives() {
      int w = 5, h = 4, dd = 6;
      // x runs fastest, then y, then z: index x + y*w + z*w*h.
      float[] d = new float[w*h*dd];
      for (int z = 0; z < dd; z++) for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
         d[x + y*w + z*w*h] = (float)p(x, y, z);
      xPolyfit3Df fit = new xPolyfit3Df(3, 3, false);
      // The point with x = -0.4 lies outside the volume, so it tests extrapolation from the border
      // window.
      for (double[] q : new double[][] {{1.3, 2.2, 3.7}, {0, 0, 0}, {4.2, 3.4, 5.5}, {-0.4, 1, 2}}) {
         assertEquals(p(q[0], q[1], q[2]), fit.funcVal(d, w, h, q[0], q[1], q[2]), 1e-3);
      }
      // The window starts at voxel (1,1,2) and is 3 wide, so its centre (2,2,3) is the origin of
      // the fit's local coordinates.
      fit.polyfit3d(d, 1 + 1*w + 2*w*h, w, h);   // local origin (2, 2, 3)
      double x = 2.4, y = 1.8, z = 3.3;
      assertEquals(-1 + 0.5*y*z + 0.2*x*y, fit.derivX().funcVal(x - 2, y - 2, z - 3), 1e-3);
      assertEquals(2*z + 0.5*x*z + 0.1*x*x, fit.derivY().funcVal(x - 2, y - 2, z - 3), 1e-3);
      assertEquals(2*y + 0.5*x*y - 0.5*z, fit.derivZ().funcVal(x - 2, y - 2, z - 3), 1e-3);
      // The second z derivative of -0.25 z^2 is the constant -0.5, so any point, here the local
      // origin, will do.
      assertEquals(-0.5, fit.derivZ().derivZ().funcVal(0, 0, 0), 1e-4);
   }
}
