package xjava.canny;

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
      // one slice of the 3D detector: no z gradient, so its directions reduce to the 2D ones
      double[][][] r = xnCanny3D.runCanny3D(mx, my, 1, new double[][]{img}, dx, dy, 1.0, gaussOnly,
            connect, angle, nonmax, sx, sy, 0.0, lowRel, highRel);
      // Slot 2 of the 3D result (theta) is dropped. Since mz is 1, every present slot holds one
      // slice, and [0] takes the image.
      return new double[][]{r[0][0], row(r[1]), row(r[3]), row(r[4])};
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
      int[][][] r = xnCanny3D.runCanny3DRGB(mx, my, 1, new int[][]{rgb}, dx, dy, 1.0, gaussOnly,
            connect, angle, nonmax, sx, sy, 0.0, lowRel, highRel, normalize);
      // Theta (slot 2) is dropped here too. The magnitude slot is always present; the other slots
      // are null when their step was not asked for.
      return new int[][]{r[0][0], row(r[1]), row(r[3]), row(r[4])};
   }

   /** the only slice of a result slot, or null */
   private static double[] row(double[][] slot) {
      // A slot is null when its step was not asked for. A present slot has exactly one slice
      // because mz is 1.
      return (slot == null) ? null : slot[0];
   }

   /**
    * Same as above for packed RGB slots.
    */
   private static int[] row(int[][] slot) {
      return (slot == null) ? null : slot[0];
   }
}
