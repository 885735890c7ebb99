package xjava.canny;

import java.awt.Color;

import xjava.gauss.xGauss;
import xjava.math.xMath;

/**
 *    First-derivative Canny edge detection on 3D volumes stored slice by slice
 *    (values[z][x + y*mx]), so that volumes with more than 2^31 voxels can be handled:
 *    Gauss filtering, gradient magnitude and angles, non-maxima suppression and double
 *    thresholding ("connect regions").
 */
public class xnCanny3D {

   /**
    * Canny edge detection of a gray volume.
    * @param mx        width
    * @param my        height
    * @param mz        number of slices
    * @param vol       volume values vol[z][x + y*mx], not changed
    * @param dx        voxel size in x
    * @param dy        voxel size in y
    * @param dz        voxel size in z
    * @param gaussOnly only Gauss filtering
    * @param connect   double thresholding with lowRel and highRel
    * @param angle     calculate the gradient angles
    * @param nonmax    non-maxima suppression
    * @param sx        Gauss sigma in x (voxels), no filtering if all sigmas are &lt;= 0
    * @param sy        Gauss sigma in y (voxels)
    * @param sz        Gauss sigma in z (voxels)
    * @param lowRel    low threshold relative to the maximal magnitude
    * @param highRel   high threshold relative to the maximal magnitude
    * @return          {magnitudes, phi [0, 2 Pi), theta [0, Pi], low thresholded, high thresholded},
    *                  angles null unless angle, thresholded volumes null unless connect;
    *                  with gaussOnly {filtered volume, null, null, null, null}
    */
   public static double[][][] runCanny3D(int mx, int my, int mz, double[][] vol, double dx, double dy,
         double dz, boolean gaussOnly, boolean connect, boolean angle, boolean nonmax, double sx,
         double sy, double sz, double lowRel, double highRel) {
      int mxy = mx * my;
      double[][] g = vol;
      // The kernel length is 8*sigma+1, e.g. sigma 1.5 gives 13 and sigma 0 gives 1. With all
      // sigmas <= 0, g stays the input itself.
      if (sx > 0.0 || sy > 0.0 || sz > 0.0)
         g = xGauss.gauss3D(vol, mx, my, mz, sx, sy, sz, (int) (8 * sx + 1), (int) (8 * sy + 1), (int) (8 * sz + 1));
      if (gaussOnly) {
         // Without filtering, g is the caller's array. Cloning each slice means the returned
         // volume never shares rows with vol.
         if (g == vol) {
            g = new double[mz][];
            for (int z = 0; z < mz; z++) g[z] = vol[z].clone();
         }
         return new double[][][]{g, null, null, null, null};
      }

      // central differences, one-sided at the borders; kept as float to save memory
      float[][][] grad = new float[3][mz][mxy];
      double[][] mag = new double[mz][mxy];
      double[][] phi = angle ? new double[mz][mxy] : null;
      double[][] theta = angle ? new double[mz][mxy] : null;
      for (int z = 0; z < mz; z++) {
         int z0 = Math.max(z - 1, 0), z1 = Math.min(z + 1, mz - 1);
         for (int y = 0; y < my; y++)
            for (int x = 0; x < mx; x++) {
               int i = x + y * mx;
               int x0 = Math.max(x - 1, 0), x1 = Math.min(x + 1, mx - 1);
               int y0 = Math.max(y - 1, 0), y1 = Math.min(y + 1, my - 1);
               double gx = 0.0, gy = 0.0, gz = 0.0;
               // At the border the difference spans one pixel, inside it spans two. An axis one
               // pixel wide gives gradient 0.
               if (x1 > x0) gx = (g[z][x1 + y * mx] - g[z][x0 + y * mx]) / ((x1 - x0) * dx);
               if (y1 > y0) gy = (g[z][x + y1 * mx] - g[z][x + y0 * mx]) / ((y1 - y0) * dy);
               // With one slice z0 == z1, so gz stays 0 and the 2D case gets no z term.
               if (z1 > z0) gz = (g[z1][i] - g[z0][i]) / ((z1 - z0) * dz);
               grad[0][z][i] = (float) gx;
               grad[1][z][i] = (float) gy;
               grad[2][z][i] = (float) gz;
               mag[z][i] = Math.sqrt(gx * gx + gy * gy + gz * gz);
               if (angle) {
                  double[] sph = xMath.cart2Spher(gx, gy, gz);
                  phi[z][i] = sph[1];
                  theta[z][i] = sph[2];
               }
            }
      }

      if (nonmax) {
         // the 13 neighbour directions (one of each opposite pair)
         int[][] dirs = new int[13][];
         int n = 0;
         // This keeps k > 0, or k 0 with j > 0, or k and j 0 with i > 0: exactly 13 of the 26
         // offsets, one of each opposite pair.
         for (int k = -1; k <= 1; k++)
            for (int j = -1; j <= 1; j++)
               for (int i = -1; i <= 1; i++)
                  if (k > 0 || (k == 0 && j > 0) || (k == 0 && j == 0 && i > 0)) dirs[n++] = new int[]{i, j, k};
         double[][] m = new double[mz][mxy];
         for (int z = 0; z < mz; z++)
            for (int y = 0; y < my; y++)
               for (int x = 0; x < mx; x++) {
                  int i = x + y * mx;
                  // Zero magnitude stays 0 in m, and no direction is chosen for a null gradient.
                  if (mag[z][i] <= 0.0) continue;
                  // neighbour direction nearest to the gradient direction, in physical units
                  int[] b = dirs[0];
                  // Every c is >= 0, so the first direction is always taken and b is never left
                  // unset.
                  double best = -1.0;
                  for (int[] o : dirs) {
                     double ox = o[0] * dx, oy = o[1] * dy, oz = o[2] * dz;
                     // |g.o| / |o| is largest for the offset most parallel to the gradient.
                     // Offsets are scaled by voxel size, so anisotropic voxels pick the right
                     // neighbour. The sign does not matter because both o and -o are compared
                     // below.
                     double c = Math.abs(grad[0][z][i] * ox + grad[1][z][i] * oy + grad[2][z][i] * oz)
                           / Math.sqrt(ox * ox + oy * oy + oz * oz);
                     if (c > best) { best = c; b = o; }
                  }
                  // a maximum along the gradient: larger than the voxel before, not smaller than the one
                  // after (values equal up to rounding count as equal)
                  double tol = 1e-9 * mag[z][i];
                  // Strict before, non-strict after: for a ridge two voxels wide with the same
                  // direction, only the first voxel is kept. Voxels outside the volume count as 0.
                  if (mag[z][i] > val(mag, mx, my, mz, x - b[0], y - b[1], z - b[2]) + tol
                        && mag[z][i] >= val(mag, mx, my, mz, x + b[0], y + b[1], z + b[2]) - tol)
                     m[z][i] = mag[z][i];
               }
         // Suppressed voxels are 0 from here on, so the maximum and thresholds below see only kept
         // maxima.
         mag = m;
      }

      double[][] low = null, high = null;
      if (connect) {
         // Magnitudes are never negative, so 0 is a valid start. An all-zero volume keeps max 0.
         double max = 0.0;
         for (int z = 0; z < mz; z++)
            for (int i = 0; i < mxy; i++) max = Math.max(max, mag[z][i]);
         low = new double[mz][mxy];
         high = new double[mz][mxy];
         for (int z = 0; z < mz; z++)
            for (int i = 0; i < mxy; i++) {
               // low and high are plain threshold masks without connectivity, e.g. max 10 and
               // lowRel 0.1 keep values >= 1. Zero is never kept, even with lowRel 0.
               if (mag[z][i] > 0.0 && mag[z][i] >= lowRel * max) low[z][i] = mag[z][i];
               if (mag[z][i] > 0.0 && mag[z][i] >= highRel * max) high[z][i] = mag[z][i];
            }
         // 26-connectivity and minSize 0 keep every region reached from a high seed, whatever its
         // size.
         mag = xnConnectRegion3D.connectRegion3D(mx, my, mz, 26, lowRel, highRel, 0, mag);
      }
      return new double[][][]{mag, phi, theta, low, high};
   }

   /**
    * Canny edge detection of an RGB volume, each colour band on its own
    * (parameters as {@link #runCanny3D}).
    * @param rgb       packed RGB values rgb[z][x + y*mx]
    * @param normalize scale magnitudes and thresholded volumes to [0, 255] with one factor for all bands
    * @return          {magnitudes, phi * 255 / (2 Pi), theta * 255 / Pi, low, high} as packed RGB or null
    */
   public static int[][][] runCanny3DRGB(int mx, int my, int mz, int[][] rgb, double dx, double dy,
         double dz, boolean gaussOnly, boolean connect, boolean angle, boolean nonmax, double sx,
         double sy, double sz, double lowRel, double highRel, boolean normalize) {
      int mxy = mx * my;
      double[][][][] res = new double[3][][][];
      for (int c = 0; c < 3; c++) {
         double[][] band = new double[mz][mxy];
         for (int z = 0; z < mz; z++)
            for (int i = 0; i < mxy; i++) band[z][i] = (rgb[z][i] >> (16 - 8 * c)) & 0xff;
         res[c] = runCanny3D(mx, my, mz, band, dx, dy, dz, gaussOnly, connect, angle, nonmax, sx, sy, sz, lowRel, highRel);
      }
      // angles: 255 / (2 Pi) and 255 / Pi
      double[] fac = {1.0, 40.58451048843331, 81.16902097686662, 1.0, 1.0};
      // gaussOnly results are left unscaled.
      if (normalize && !gaussOnly) {
         double max = 0.0;
         for (int c = 0; c < 3; c++)
            for (int z = 0; z < mz; z++)
               for (int i = 0; i < mxy; i++) max = Math.max(max, res[c][0][z][i]);
         // One factor for all bands keeps their ratios, and low and high stay comparable to the
         // magnitudes, e.g. max 510 halves every value. If everything is zero, the factor stays 1.
         if (max > 0.0) fac[0] = fac[3] = fac[4] = 255.0 / max;
      }
      int[][][] out = new int[5][][];
      for (int s = 0; s < 5; s++) {
         // All bands share the same flags, so a slot that is null for red is null for all three.
         if (res[0][s] == null) continue;
         out[s] = new int[mz][mxy];
         for (int z = 0; z < mz; z++)
            for (int i = 0; i < mxy; i++)
               out[s][z][i] = new Color(band(res[0][s][z][i] * fac[s]), band(res[1][s][z][i] * fac[s]),
                     band(res[2][s][z][i] * fac[s])).getRGB();
      }
      return out;
   }

   /** rounded colour band value in [0, 255] */
   private static int band(double v) {
      // Values beyond the band range are clipped, e.g. -3 becomes 0 and 300.4 becomes 255.
      return (int) Math.max(0, Math.min(255, Math.round(v)));
   }

   /** value at (x, y, z), 0 outside the volume */
   private static double val(double[][] d, int mx, int my, int mz, int x, int y, int z) {
      // Outside counts as 0, so a border voxel only has to beat 0 on that side.
      return (x < 0 || x >= mx || y < 0 || y >= my || z < 0 || z >= mz) ? 0.0 : d[z][x + y * mx];
   }
}
