/*
 * Checks the xGauss filters on two inputs, a constant 2D image and a 3D delta. The constant image
 * must come out constant up to the borders. The delta must spread into normalized,
 * mirror-symmetric, sampled Gauss weights, and the input array must stay unchanged.
 */
package xjava.gauss;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class xGaussTest {

   /** A flat image stays flat, also at the borders (no zero padding). */
   @Test
   public void flatStaysFlat() {
      float[] d = new float[12 * 10];
      java.util.Arrays.fill(d, 2.0f);
      float[] g = xGauss.gauss2D(d, 12, 10, 1.5, 1.5, 13, 13);
      for (float v : g) assertEquals(2.0f, v, 1e-5f);
   }

   /** A delta spreads symmetrically with the sampled Gauss weights; the input is unchanged. */
   @Test
   public void deltaSpreadsSymmetrically() {
      int m = 21;
      double[][] d = new double[m][m * m];
      d[10][10 + 10 * m] = 1.0;
      double[][] g = xGauss.gauss3D(d, m, m, m, 1.0, 1.0, 1.0, 5, 5, 5);
      assertEquals(1.0, d[10][10 + 10 * m], 0.0);
      double w = 0.0;
      // w is the sum of the unnormalized weights exp(-i^2/2) for i = -5..5 at sigma 1. A
      // normalized 1D weight is therefore exp(-i^2/2) / w, and the 3D centre value is the product
      // of three such weights, (1/w)^3.
      for (int i = -5; i <= 5; i++) w += Math.exp(-i * i / 2.0);
      assertEquals(Math.pow(1.0 / w, 3), g[10][10 + 10 * m], 1e-12);
      // One step along x multiplies the weight by exp(-1^2/2) = exp(-0.5).
      assertEquals(g[10][10 + 10 * m] * Math.exp(-0.5), g[10][11 + 10 * m], 1e-12);
      double sum = 0.0;
      for (int z = 0; z < m; z++)
         for (int y = 0; y < m; y++)
            for (int x = 0; x < m; x++) {
               double v = g[z][x + y * m];
               // The result must match under mirroring in z, under mirroring in x, and under
               // swapping x and y.
               assertEquals(v, g[20 - z][x + y * m], 1e-15);
               assertEquals(v, g[z][20 - x + y * m], 1e-15);
               assertEquals(v, g[z][y + x * m], 1e-15);
               sum += v;
            }
      // The delta lies 10 voxels from every border, beyond the 5-voxel reach, so no weight is lost
      // and the total stays 1.
      assertEquals(1.0, sum, 1e-12);
   }
}
