package xjava.region;

/**
 *    Region growing inside a small 3D window, e.g. the 3x3x3 neighbourhood (27 values,
 *    index i + 3*j + 9*k) of a voxel.
 */
public class xRegGrow3D_27 {
   private int mx, my, mz;
   /** number of non-zero offset components allowed: 6 -> 1, 18 -> 2, 26 -> 3 */
   private int nOff;

   /**
    * @param mx    window size in x
    * @param my    window size in y
    * @param mz    window size in z
    * @param conn  connectivity 6, 18 or 26
    */
   public xRegGrow3D_27(int mx, int my, int mz, int conn) {
      this.mx = mx;
      this.my = my;
      this.mz = mz;
      // nOff limits the non-zero offset components: 6 allows faces only, 18 faces and edges, 26
      // corners too.
      this.nOff = (conn <= 6) ? 1 : (conn <= 18) ? 2 : 3;
   }

   /**
    * Voxels connected to the seed with value &gt;= min.
    * @param seed  index of the seed, always part of the region
    * @param min   smallest value of the region (inclusive)
    * @param w     window values, not changed
    * @return      indices of the region voxels
    */
   public int[] reggro3Dmin(int seed, float min, float[] w) {
      return grow(seed, toDouble(w), min, Double.POSITIVE_INFINITY);
   }

   /** Double version of {@link #reggro3Dmin(int, float, float[])}. */
   public int[] reggro3Dmin(int seed, double min, double[] w) {
      return grow(seed, w, min, Double.POSITIVE_INFINITY);
   }

   /**
    * Voxels connected to the seed with value &lt; max.
    * @param seed  index of the seed, always part of the region
    * @param max   values of the region are below max (exclusive)
    * @param w     window values, not changed
    * @return      indices of the region voxels
    */
   public int[] reggro3Dmax(int seed, float max, float[] w) {
      return grow(seed, toDouble(w), Double.NEGATIVE_INFINITY, max);
   }

   /** Double version of {@link #reggro3Dmax(int, float, float[])}. */
   public int[] reggro3Dmax(int seed, double max, double[] w) {
      return grow(seed, w, Double.NEGATIVE_INFINITY, max);
   }

   private static double[] toDouble(float[] w) {
      double[] d = new double[w.length];
      for (int i = 0; i < w.length; i++) d[i] = w[i];
      return d;
   }

   /** breadth-first growth over the voxels with lo &lt;= value &lt; hi */
   private int[] grow(int seed, double[] w, double lo, double hi) {
      // w must hold mx*my*mz values, indexed x + y*mx + z*mx*my.
      int mxy = mx * my;
      boolean[] done = new boolean[w.length];
      // Each voxel is queued at most once because of done, so w.length slots always suffice.
      int[] queue = new int[w.length];
      int n = 0;
      queue[n++] = seed;
      // The seed is marked without a range test, so it is in the region even when its value is
      // outside.
      done[seed] = true;
      for (int q = 0; q < n; q++) {
         // Coordinates of the queued voxel.
         int x = queue[q] % mx, y = (queue[q] / mx) % my, z = queue[q] / mxy;
         for (int k = -1; k <= 1; k++)
            for (int j = -1; j <= 1; j++)
               for (int i = -1; i <= 1; i++) {
                  int off = Math.abs(i) + Math.abs(j) + Math.abs(k);
                  // off 1 is a face neighbour, 2 an edge, 3 a corner.
                  if (off == 0 || off > nOff) continue;
                  if (x + i < 0 || x + i >= mx || y + j < 0 || y + j >= my || z + k < 0 || z + k >= mz) continue;
                  int p = x + i + (y + j) * mx + (z + k) * mxy;
                  // lo is inclusive, hi exclusive; an infinite bound leaves that side open. NaN
                  // fails both tests and is never added.
                  if (!done[p] && w[p] >= lo && w[p] < hi) {
                     done[p] = true;
                     queue[n++] = p;
                  }
               }
      }
      // Indices in breadth-first order, seed first.
      int[] reg = new int[n];
      System.arraycopy(queue, 0, reg, 0, n);
      return reg;
   }
}
