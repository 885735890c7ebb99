package xjava.polyfit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class xPolyfit1DfTest {

   private static double p(double x) {
      return 2 - 3*x + 0.5*x*x*x;
   }

   /** A cubic fitted with 4 coefficients on 5 samples is reproduced exactly, also outside the data
       (border window), and derivX gives its derivative; chained derivX the second one. */
   @Test
   public void cubicAndDerivatives() {
      float[] d = new float[10];
      // Samples lie at x = 0..9.
      for (int i = 0; i < d.length; i++) d[i] = (float)p(i);
      xPolyfit1Df fit = new xPolyfit1Df(5, 4, false);
      for (double x : new double[] {0, 3.3, 6.5, 9, 10.4, -0.7}) {
         // 10.4 and -0.7 lie outside the data. The tolerance grows with |p(x)|.
         assertEquals(p(x), fit.funcVal(d, x), 1e-3*Math.max(1, Math.abs(p(x))));
      }
      fit.polyfit1d(d, 3);                    // window 3..7, local origin at 5
      assertEquals(p(5.25), fit.funcVal(0.25), 1e-3);
      xPolyfit1Df dx = fit.derivX();
      // p'(x) = -3 + 1.5x^2 and p''(x) = 3x, taken at local 0.25, which is global 5.25.
      assertEquals(-3 + 1.5*5.25*5.25, dx.funcVal(0.25), 1e-3);
      assertEquals(3*5.25, dx.derivX().funcVal(0.25), 1e-3);
      assertEquals(p(5.25), fit.funcVal(0.25), 1e-3);   // receiver unchanged
   }
}
