package xjava.gauss;

/**
 *    Separable Gauss smoothing of 2D images and 3D volumes.<br>
 *    The data are convolved along x, then y (then z) with the sampled and normalised kernel
 *    exp(-i*i/(2*sigma*sigma)), i = -h..h; sigma and the half widths h are given in pixels.<br>
 *    An axis with sigma &lt;= 0, h &lt;= 0 or length 1 is left unfiltered. At the borders the taps
 *    outside the data are dropped and the kernel is normalised again (no zero padding).<br>
 *    Layouts: flat a[x + y*mx + z*mx*my] or slices a[z][x + y*mx]. The input is not changed,
 *    a new array of the same type and layout is returned.
 */
public class xGauss {

   /**
    * Gauss filtering of a 2D image.
    * @param d   image values d[x + y*mx]
    * @param mx  width
    * @param my  height
    * @param sx  sigma in x
    * @param sy  sigma in y
    * @param hx  half width of the kernel in x
    * @param hy  half width of the kernel in y
    * @return    filtered image
    */
   public static float[] gauss2D(float[] d, int mx, int my, double sx, double sy, int hx, int hy) {
      // mz = 1 and sigma 0 leave z unfiltered.
      return (float[]) gauss(new Object[]{d}, false, mx, my, 1, new double[]{sx, sy, 0}, new int[]{hx, hy, 0})[0];
   }

   /** Gauss filtering of a 2D image, double version of {@link #gauss2D(float[], int, int, double, double, int, int)}. */
   public static double[] gauss2D(double[] d, int mx, int my, double sx, double sy, int hx, int hy) {
      return (double[]) gauss(new Object[]{d}, false, mx, my, 1, new double[]{sx, sy, 0}, new int[]{hx, hy, 0})[0];
   }

   /**
    * Gauss filtering of a 3D volume in flat layout d[x + y*mx + z*mx*my].
    * @return filtered volume
    */
   public static float[] gauss3D(float[] d, int mx, int my, int mz, double sx, double sy, double sz, int hx, int hy, int hz) {
      return (float[]) gauss(new Object[]{d}, false, mx, my, mz, new double[]{sx, sy, sz}, new int[]{hx, hy, hz})[0];
   }

   /** Gauss filtering of a flat 3D volume, double version. */
   public static double[] gauss3D(double[] d, int mx, int my, int mz, double sx, double sy, double sz, int hx, int hy, int hz) {
      return (double[]) gauss(new Object[]{d}, false, mx, my, mz, new double[]{sx, sy, sz}, new int[]{hx, hy, hz})[0];
   }

   /**
    * Gauss filtering of a 3D volume in slice layout d[z][x + y*mx].
    * @return filtered volume
    */
   public static float[][] gauss3D(float[][] d, int mx, int my, int mz, double sx, double sy, double sz, int hx, int hy, int hz) {
      Object[] r = gauss(d, true, mx, my, mz, new double[]{sx, sy, sz}, new int[]{hx, hy, hz});
      float[][] res = new float[mz][];
      // mz is the slice count; d must have at least mz rows.
      for (int z = 0; z < mz; z++) res[z] = (float[]) r[z];
      return res;
   }

   /** Gauss filtering of a 3D volume in slice layout, double version. */
   public static double[][] gauss3D(double[][] d, int mx, int my, int mz, double sx, double sy, double sz, int hx, int hy, int hz) {
      Object[] r = gauss(d, true, mx, my, mz, new double[]{sx, sy, sz}, new int[]{hx, hy, hz});
      double[][] res = new double[mz][];
      for (int z = 0; z < mz; z++) res[z] = (double[]) r[z];
      return res;
   }

   /**
    * Common separable filtering of float[] or double[] rows.
    * @param in      {flat array} or the slices
    * @param slices  true if in holds one row per slice
    * @return        the filtered copy of in
    */
   private static Object[] gauss(Object[] in, boolean slices, int mx, int my, int mz, double[] sig, int[] hw) {
      Object[] out = new Object[in.length];
      // Each pass works in place on the copies, so y sees the x result and z sees the y result,
      // while the input stays unchanged.
      for (int r = 0; r < in.length; r++)
         out[r] = (in[r] instanceof float[]) ? ((float[]) in[r]).clone() : ((double[]) in[r]).clone();
      int[] dims = {mx, my, mz};
      // In slice layout z has no step inside a row; the slice index picks the array instead.
      int[] steps = {1, mx, slices ? 0 : mx * my};
      for (int a = 0; a < 3; a++) {
         int n = dims[a];
         // !(sig > 0) also skips NaN.
         if (!(sig[a] > 0.0) || hw[a] <= 0 || n < 2) continue;  // axis not filtered
         // Taps beyond n-1 can never fall inside the line.
         int h = Math.min(hw[a], n - 1);
         double[] k = new double[h + 1];
         // The kernel is symmetric, so only k[0..h] is stored, unnormalised; e.g. sigma 1 gives 1,
         // 0.607, 0.135.
         for (int i = 0; i <= h; i++) k[i] = Math.exp(-i * i / (2.0 * sig[a] * sig[a]));
         double[] line = new double[n];
         double[] res = new double[n];
         // the two coordinates other than the filtered axis
         int nu = (a == 0) ? my : mx;
         // Axis x runs over u = y, v = z; axis y over u = x, v = z; axis z over u = x, v = y.
         int nv = (a == 2) ? my : mz;
         for (int v = 0; v < nv; v++)
            for (int u = 0; u < nu; u++) {
               int x = (a == 0) ? 0 : u;
               int y = (a == 0) ? u : (a == 1) ? 0 : v;
               int z = (a == 2) ? 0 : v;
               int row = slices ? z : 0;
               int off = x + y * mx + (slices ? 0 : z * mx * my);
               // The line is copied out first, so values written back never feed later taps of the
               // same line.
               for (int i = 0; i < n; i++) line[i] = get(out[(slices && a == 2) ? i : row], off + i * steps[a]);
               for (int i = 0; i < n; i++) {
                  double s = 0.0, w = 0.0;
                  // Taps are clipped to the data and s is divided by their own weight. E.g. at i =
                  // 0 with h = 2, only k[0..2] count.
                  for (int j = Math.max(-h, -i); j <= Math.min(h, n - 1 - i); j++) {
                     double kj = k[Math.abs(j)];
                     s += kj * line[i + j];
                     w += kj;
                  }
                  res[i] = s / w;
               }
               for (int i = 0; i < n; i++) set(out[(slices && a == 2) ? i : row], off + i * steps[a], res[i]);
            }
      }
      return out;
   }

   private static double get(Object a, int i) {
      return (a instanceof float[]) ? ((float[]) a)[i] : ((double[]) a)[i];
   }

   private static void set(Object a, int i, double v) {
      // In float arrays each pass rounds to float.
      if (a instanceof float[]) ((float[]) a)[i] = (float) v;
      else ((double[]) a)[i] = v;
   }
}
