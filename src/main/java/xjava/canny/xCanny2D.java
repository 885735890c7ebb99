package xjava.canny;

import java.awt.Color;

import xjava.gauss.xGauss;

/**
 *    First-derivative Canny edge detection on 2D images: Gauss filtering, gradient magnitude
 *    and angle, non-maxima suppression and double thresholding ("connect regions").
 */
public class xCanny2D {

   /**
    * Canny edge detection of a 2D gray image.
    * @param mx        width
    * @param my        height
    * @param img       image values img[x + y*mx], not changed
    * @param dx        pixel size in x
    * @param dy        pixel size in y
    * @param gaussOnly only Gauss filtering
    * @param connect   double thresholding with lowRel and highRel
    * @param angle     calculate the gradient angles
    * @param nonmax    non-maxima suppression
    * @param sx        Gauss sigma in x (pixels), no filtering if both sigmas are &lt;= 0
    * @param sy        Gauss sigma in y (pixels)
    * @param lowRel    low threshold relative to the maximal magnitude
    * @param highRel   high threshold relative to the maximal magnitude
    * @return          {magnitudes, phi [0, 2 Pi) or null, low thresholded or null, high thresholded or null};
    *                  with gaussOnly {filtered image, null, null, null}
    */
   public static double[][] runCanny2D(int mx, int my, double[] img, double dx, double dy,
         boolean gaussOnly, boolean connect, boolean angle, boolean nonmax, double sx, double sy,
         double lowRel, double highRel) {
      double[] g = img;
      if (sx > 0.0 || sy > 0.0)
         g = xGauss.gauss2D(img, mx, my, sx, sy, (int) (8 * sx + 1), (int) (8 * sy + 1));
      if (gaussOnly) return new double[][]{(g == img) ? img.clone() : g, null, null, null};

      // central differences, one-sided at the borders
      double[] gx = new double[mx * my];
      double[] gy = new double[mx * my];
      for (int y = 0; y < my; y++)
         for (int x = 0; x < mx; x++) {
            int i = x + y * mx;
            int x0 = Math.max(x - 1, 0), x1 = Math.min(x + 1, mx - 1);
            int y0 = Math.max(y - 1, 0), y1 = Math.min(y + 1, my - 1);
            if (x1 > x0) gx[i] = (g[x1 + y * mx] - g[x0 + y * mx]) / ((x1 - x0) * dx);
            if (y1 > y0) gy[i] = (g[x + y1 * mx] - g[x + y0 * mx]) / ((y1 - y0) * dy);
         }
      double[] mag = new double[mx * my];
      double[] phi = angle ? new double[mx * my] : null;
      for (int i = 0; i < mag.length; i++) {
         mag[i] = Math.sqrt(gx[i] * gx[i] + gy[i] * gy[i]);
         if (angle) phi[i] = angle(gx[i], gy[i]);
      }

      if (nonmax) {
         double[] m = new double[mag.length];
         for (int y = 0; y < my; y++)
            for (int x = 0; x < mx; x++) {
               int i = x + y * mx;
               if (mag[i] <= 0.0) continue;
               // neighbour offset nearest to the gradient direction, in physical units
               int bi = 0, bj = 0;
               double best = -1.0;
               for (int[] o : new int[][]{{1, 0}, {1, 1}, {0, 1}, {-1, 1}}) {
                  double ox = o[0] * dx, oy = o[1] * dy;
                  double c = Math.abs(gx[i] * ox + gy[i] * oy) / Math.sqrt(ox * ox + oy * oy);
                  if (c > best) { best = c; bi = o[0]; bj = o[1]; }
               }
               // a maximum along the gradient: larger than the pixel before, not smaller than the one
               // after; values equal up to rounding count as equal, so a ridge of two equal pixels
               // keeps one
               double tol = 1e-9 * mag[i];
               if (mag[i] > val(mag, mx, my, x - bi, y - bj) + tol && mag[i] >= val(mag, mx, my, x + bi, y + bj) - tol)
                  m[i] = mag[i];
            }
         mag = m;
      }

      double[] low = null, high = null;
      if (connect) {
         double max = 0.0;
         for (int i = 0; i < mag.length; i++) max = Math.max(max, mag[i]);
         low = new double[mag.length];
         high = new double[mag.length];
         for (int i = 0; i < mag.length; i++) {
            if (mag[i] > 0.0 && mag[i] >= lowRel * max) low[i] = mag[i];
            if (mag[i] > 0.0 && mag[i] >= highRel * max) high[i] = mag[i];
         }
         mag = new xConnectRegion2D(mag, mx, my, lowRel, highRel, 0).getConn();
      }
      return new double[][]{mag, phi, low, high};
   }

   /**
    * Canny edge detection of a 2D RGB image, each colour band on its own
    * (parameters as {@link #runCanny2D}).
    * @param rgb       packed RGB values
    * @param normalize scale magnitudes and thresholded images to [0, 255] with one factor for all bands
    * @return          {magnitudes, phi * 255 / (2 Pi), low, high} as packed RGB or null
    */
   public static int[][] runCanny2DRGB(int mx, int my, int[] rgb, double dx, double dy,
         boolean gaussOnly, boolean connect, boolean angle, boolean nonmax, double sx, double sy,
         double lowRel, double highRel, boolean normalize) {
      double[][][] res = new double[3][][];
      for (int c = 0; c < 3; c++) {
         double[] band = new double[rgb.length];
         for (int i = 0; i < rgb.length; i++) band[i] = (rgb[i] >> (16 - 8 * c)) & 0xff;
         res[c] = runCanny2D(mx, my, band, dx, dy, gaussOnly, connect, angle, nonmax, sx, sy, lowRel, highRel);
      }
      double[] fac = {1.0, 40.58451048843331, 1.0, 1.0};  // angles: 255 / (2 Pi)
      if (normalize && !gaussOnly) {
         double max = 0.0;
         for (int c = 0; c < 3; c++)
            for (int i = 0; i < rgb.length; i++) max = Math.max(max, res[c][0][i]);
         if (max > 0.0) fac[0] = fac[2] = fac[3] = 255.0 / max;
      }
      int[][] out = new int[4][];
      for (int s = 0; s < 4; s++) {
         if (res[0][s] == null) continue;
         out[s] = new int[rgb.length];
         for (int i = 0; i < rgb.length; i++)
            out[s][i] = new Color(band(res[0][s][i] * fac[s]), band(res[1][s][i] * fac[s]),
                  band(res[2][s][i] * fac[s])).getRGB();
      }
      return out;
   }

   /** angle of the vector (gx, gy) in [0, 2 Pi) */
   static double angle(double gx, double gy) {
      double a = Math.atan2(gy, gx);
      if (a < 0.0) a += 2.0 * Math.PI;
      return (a >= 2.0 * Math.PI) ? 0.0 : a;
   }

   /** rounded colour band value in [0, 255] */
   static int band(double v) {
      return (int) Math.max(0, Math.min(255, Math.round(v)));
   }

   /** value at (x, y), 0 outside the image */
   private static double val(double[] d, int mx, int my, int x, int y) {
      return (x < 0 || x >= mx || y < 0 || y >= my) ? 0.0 : d[x + y * mx];
   }
}
