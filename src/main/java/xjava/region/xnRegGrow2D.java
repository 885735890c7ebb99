package xjava.region;

/**
 *    Region growing on a 2D image: all pixels connected to a seed pixel whose values lie
 *    within a given range.
 */
public class xnRegGrow2D {

   /**
    * Grows the region of the pixels connected to the seed with lo &lt;= value &lt;= hi.
    * @param mx    width
    * @param my    height
    * @param seed  index x + y*mx of the seed pixel, always part of the region
    * @param conn  connectivity 4 or 8
    * @param lo    lowest value of the region (inclusive)
    * @param hi    highest value of the region (inclusive)
    * @param d     image values d[x + y*mx], not changed
    * @return      indices of the region pixels
    */
   public static int[] reggro2D(int mx, int my, int seed, int conn, float lo, float hi, float[] d) {
      // The float data is copied to double so one implementation serves both.
      double[] dd = new double[d.length];
      for (int i = 0; i < d.length; i++) dd[i] = d[i];
      return reggro2D(mx, my, seed, conn, lo, hi, dd);
   }

   /**
    * Double version of {@link #reggro2D(int, int, int, int, float, float, float[])}.
    */
   public static int[] reggro2D(int mx, int my, int seed, int conn, double lo, double hi, double[] d) {
      // d must hold mx*my values.
      boolean[] done = new boolean[mx * my];
      int[] queue = new int[mx * my];
      int n = 0;
      queue[n++] = seed;
      // The seed is marked without a range test, so it is in the region even outside [lo, hi].
      done[seed] = true;
      for (int q = 0; q < n; q++) {
         int x = queue[q] % mx, y = queue[q] / mx;
         for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++) {
               // 4-connectivity: only direct neighbours
               if ((i == 0 && j == 0) || (conn == 4 && i != 0 && j != 0)) continue;
               if (x + i < 0 || x + i >= mx || y + j < 0 || y + j >= my) continue;
               int k = x + i + (y + j) * mx;
               // Both bounds are inclusive here, unlike the max of xRegGrow3D_27.
               if (!done[k] && d[k] >= lo && d[k] <= hi) {
                  done[k] = true;
                  queue[n++] = k;
               }
            }
      }
      // Indices in breadth-first order, seed first.
      int[] reg = new int[n];
      System.arraycopy(queue, 0, reg, 0, n);
      return reg;
   }
}
