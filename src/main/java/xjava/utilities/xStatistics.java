package xjava.utilities;

import ij.IJ;
import ij.gui.Plot;
import ij.io.FileSaver;

import java.awt.Color;
import java.awt.GraphicsEnvironment;

/**
 *
 * <a name="xStatistics"></a>
 * <p>Class for weighted statistics of 2D point sets, plotted by ImageJ's <code>Plot</code>.
 *
 *
 */
public class xStatistics {


/**
 * Weighted statistics of 2D points and their scatter plot. Each coordinate has its own weight;
 * points with a weight that is not finite (e.g. 1/cos(pi/2)) are left out of the statistics.
 *
 * @param pts      points pts[n] = {x, y}
 * @param w        weights w[n] = {wx, wy}
 * @param limits   plot limits {{xmin, xmax}, {ymin, ymax}}
 * @param title    plot title (may be null)
 * @param plotFile file the plot is written to (null: none)
 * @param width    plot width
 * @param height   plot height
 * @param mode     point size; 0 = no window
 * @return {{meanX, meanY}, {sigmaX, sigmaY, sigmaXY}, {skewnessX, skewnessY}, {kurtosisX,
 *         kurtosisY}, {correlation}, {ellipse a, b, phi [rad]}} with the covariance ellipse of
 *         half axes a &gt;= b and the angle phi of a to the x axis
 */
   public static double[][] plotPoints2D(double[][] pts, double[][] w, double[][] limits, String title,
                                         String plotFile, int width, int height, int mode) {
      // sw[0] and sw[1] sum the x and y weights; sw[2] later sums the cross weights.
      double[] sw = new double[3], m = new double[2];
      for (int n = 0; n < pts.length; n++) {
         // A point is dropped entirely when either of its weights is NaN or infinite.
         if (!finite(w[n])) continue;
         for (int d = 0; d < 2; d++) {
            sw[d] += w[n][d];
            m[d] += w[n][d] * pts[n][d];
         }
      }
      // With no usable point the sums are 0, and the means become 0/0 = NaN.
      m[0] /= sw[0];
      m[1] /= sw[1];
      double[] m2 = new double[2], m3 = new double[2], m4 = new double[2];
      double sxy = 0.0;
      for (int n = 0; n < pts.length; n++) {
         if (!finite(w[n])) continue;
         for (int d = 0; d < 2; d++) {
            double dv = pts[n][d] - m[d];
            m2[d] += w[n][d] * dv * dv;
            m3[d] += w[n][d] * dv * dv * dv;
            m4[d] += w[n][d] * dv * dv * dv * dv;
         }
         // The cross weight is the geometric mean of wx and wy.
         double wxy = Math.sqrt(w[n][0] * w[n][1]);
         sw[2] += wxy;
         sxy += wxy * (pts[n][0] - m[0]) * (pts[n][1] - m[1]);
      }
      // The sum of weights is the divisor, with no bias correction.
      double[] var = {m2[0] / sw[0], m2[1] / sw[1]};
      double cov = sxy / sw[2];
      double[][] out = new double[6][];
      out[0] = m;
      out[1] = new double[] {Math.sqrt(var[0]), Math.sqrt(var[1]), cov};
      out[2] = new double[2];
      out[3] = new double[2];
      for (int d = 0; d < 2; d++) {
         // Skewness is m3/sigma^3. Zero variance gives NaN or infinity here and in the kurtosis.
         out[2][d] = m3[d] / sw[d] / Math.pow(var[d], 1.5);
         // This is plain kurtosis, not excess: normal data give about 3.
         out[3][d] = m4[d] / sw[d] / (var[d] * var[d]);
      }
      out[4] = new double[] {cov / Math.sqrt(var[0] * var[1])};
      // eigenvalues of the covariance matrix give the squared half axes
      double mean = 0.5 * (var[0] + var[1]);
      // The eigenvalues are mean ± root. Example: var {4,1}, cov 0 gives mean 2.5, root 1.5, so a
      // = 2, b = 1, phi = 0.
      double root = Math.sqrt(0.25 * (var[0] - var[1]) * (var[0] - var[1]) + cov * cov);
      // max(0) keeps a small negative from rounding out of sqrt. phi = 0.5*atan2(...) lies in
      // (-pi/2, pi/2].
      out[5] = new double[] {Math.sqrt(mean + root), Math.sqrt(Math.max(0.0, mean - root)),
                             0.5 * Math.atan2(2.0 * cov, var[0] - var[1])};

      // An empty file name counts as no file.
      boolean toFile = plotFile != null && plotFile.length() > 0;
      if (mode > 0 || toFile) {
         // Every point is plotted, including those left out of the statistics.
         double[] x = new double[pts.length], y = new double[pts.length];
         for (int n = 0; n < pts.length; n++) {
            x[n] = pts[n][0];
            y[n] = pts[n][1];
         }
         Plot plot = new Plot(title == null ? "points" : title, "x", "y");
         plot.setSize(width, height);
         plot.setLimits(limits[0][0], limits[0][1], limits[1][0], limits[1][1]);
         plot.setColor(Color.blue);
         // mode doubles as the line width, at least 1.
         plot.setLineWidth(Math.max(1, mode));
         plot.addPoints(x, y, Plot.CIRCLE);
         // A name without a dot yields the whole name as the extension.
         String ext = plotFile == null ? "" : plotFile.substring(plotFile.lastIndexOf('.') + 1);
         // IJ.saveAs sets up ImageJ's menus, which fails without a display; FileSaver does not
         if (toFile && ext.equalsIgnoreCase("png")) new FileSaver(plot.getImagePlus()).saveAsPng(plotFile);
         else if (toFile) IJ.saveAs(plot.getImagePlus(), ext, plotFile);
         // In headless mode no window opens, even with mode > 0.
         if (mode > 0 && !GraphicsEnvironment.isHeadless()) plot.show();
      }
      return out;
   }

   private static boolean finite(double[] w) {
      return !Double.isInfinite(w[0]) && !Double.isNaN(w[0]) && !Double.isInfinite(w[1]) && !Double.isNaN(w[1]);
   }
}
