package xjava.polyfit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class xPolyfit2DfTest {

   /** A polynomial with an x^2 y^2 term, in the span of the full 3x3 tensor product. */
   private static double p(double x, double y) {
      return 1 + 2*x - y + 0.5*x*y + 0.25*x*x*y*y - 0.1*y*y;
   }

   /** The interpolating fit (3 samples, 3 coefficients per axis) reproduces a polynomial of that degree
       at any position, extrapolating from the border window; derivX/derivY give its partial derivatives. */
   @Test
   public void tensorPolynomialAndDerivatives() {
      int w = 8, h = 6;
      float[] d = new float[w*h];
      // Row-major: d[x + y*w].
      for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) d[x + y*w] = (float)p(x, y);
      xPolyfit2Df fit = new xPolyfit2Df(3, 3, false);
      for (double[] q : new double[][] {{2.3, 3.6}, {0, 0}, {7, 5}, {7.4, -0.3}, {4.5, 2.5}}) {
         // (7.4, -0.3) lies outside the image and must be extrapolated exactly.
         assertEquals(p(q[0], q[1]), fit.funcVal(d, w, q[0], q[1]), 1e-3);
      }
      fit.polyfit2d(d, 2 + 1*w, w);           // window x 2..4, y 1..3, local origin (3, 2)
      double x = 3.2, y = 1.7;
      // dp/dx = 2 + 0.5y + 0.5xy^2 in global coordinates, evaluated at local offsets from (3, 2).
      assertEquals(2 + 0.5*y + 0.5*x*y*y, fit.derivX().funcVal(x - 3, y - 2), 1e-3);
      assertEquals(-1 + 0.5*x + 0.5*x*x*y - 0.2*y, fit.derivY().funcVal(x - 3, y - 2), 1e-3);
      // d2p/dy2 = 0.5x^2 - 0.2.
      assertEquals(0.5*x*x - 0.2, fit.derivY().derivY().funcVal(x - 3, y - 2), 1e-3);
   }

   /** With constrain only terms of total degree below anzkoeff are fitted: a quadratic is still exact
       by least squares on the 4x4 window, a cubic term is not. */
   @Test
   public void constrainedDegree() {
      int w = 6;
      float[] q = new float[w*w];
      float[] c = new float[w*w];
      for (int y = 0; y < w; y++) for (int x = 0; x < w; x++) {
         q[x + y*w] = (float)(1 + x - 2*y + x*y + 0.5*y*y);
         c[x + y*w] = (float)(x*x*y);
      }
      xPolyfit2Df fit = new xPolyfit2Df(4, 3, true);
      // The quadratic is reproduced at (2.5, 1.5) despite the constraint.
      assertEquals(1 + 2.5 - 2*1.5 + 2.5*1.5 + 0.5*1.5*1.5, fit.funcVal(q, w, 2.5, 1.5), 1e-3);
      fit.polyfit2d(c, 0, w);
      // The x^2 y term has total degree 3 and is dropped, so its third mixed derivative is 0. The
      // full fit gives 2.
      assertEquals(0, fit.derivX().derivX().derivY().funcVal(0, 0), 1e-6);
      xPolyfit2Df full = new xPolyfit2Df(4, 3, false);
      full.polyfit2d(c, 0, w);
      assertEquals(2, full.derivX().derivX().derivY().funcVal(0, 0), 1e-3);
   }
}
