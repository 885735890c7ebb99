package xjava.morph;

/**
 * Exact Euclidean distance transform of a 2D image or 3D volume in physical units.
 * Every true voxel gets the distance to the nearest false voxel inside the volume,
 * every false voxel gets 0.  Voxel (x,y,z) sits at (x*dx, y*dy, z*dz).
 * If there is no false voxel at all, the true voxels get +Infinity.
 */
public class xEucDistTransDxyz {

   /**
    * Calculates the distance map of a mask in flat layout (index x + y*mx + z*mx*my).
    *
    * @param mx width
    * @param my height
    * @param mz depth (1 for 2D)
    * @param dx voxel size in x
    * @param dy voxel size in y
    * @param dz voxel size in z
    * @param mask the mask, true voxels get their distance
    * @param maxProcs maximal number of parallel threads
    * @return distance map in flat layout
    */
   public static double[] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[] mask, int maxProcs) {
      // Sized from the mask, so mask.length must equal mx*my*mz for the flat indices to fit.
      double[] dist = new double[mask.length];
      // the flat volume is one plane holding all mz slices
      calcDist(mx, my, mz, mz, dx, dy, dz, new boolean[][] {mask}, new double[][] {dist}, maxProcs);
      return dist;
   }

   /**
    * Distance transform shared by the flat and the slice layouts: the volume is stored in planes of
    * zPer slices each, voxel (x,y,z) at planes[z/zPer][x + y*mx + (z%zPer)*mx*my].
    * Separable lower-envelope transform of the squared distances along x, y and z (Felzenszwalb and
    * Huttenlocher), the lines of each pass split over the threads.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param zPer slices per plane (mz: one flat plane, 1: one plane per slice)
    * @param dx voxel size in x
    * @param dy voxel size in y
    * @param dz voxel size in z
    * @param mask the mask planes
    * @param dist the result planes, filled with the distances
    * @param maxProcs maximal number of parallel threads
    */
   static void calcDist(final int mx, final int my, final int mz, final int zPer,
         double dx, double dy, double dz, final boolean[][] mask, final double[][] dist, int maxProcs) {
      // initial squared distances: 0 outside, infinite inside
      for (int p = 0; p < mask.length; p++)
         for (int i = 0; i < mask[p].length; i++)
            dist[p][i] = mask[p][i] ? Double.POSITIVE_INFINITY : 0.0;
      // Squared spacings: every pass works on squared distances and the root is taken only at the
      // end, so differing voxel sizes combine exactly per axis.
      final double[] w2 = {dx * dx, dy * dy, dz * dz};
      final int[] len = {mx, my, mz};
      final int threads = Math.max(1, maxProcs);
      for (int a = 0; a < 3; a++) {
         // A line of one voxel stays as it is, since the 1D transform of a single value is that
         // value.
         if (len[a] < 2) continue;
         final int axis = a;
         // number of lines along this axis
         final long lines = (long)mx * my * mz / len[axis];
         // Never more threads than lines.
         Thread[] thr = new Thread[(int)Math.min(threads, lines)];
         for (int t = 0; t < thr.length; t++) {
            // Even split of line indices: 6 lines on 4 threads give [0,1), [1,3), [3,4), [4,6).
            final long from = lines * t / thr.length;
            final long to = lines * (t + 1) / thr.length;
            thr[t] = new Thread() {
               public void run() {
                  int n = len[axis];
                  // Scratch arrays per thread; the threads write disjoint lines of dist, so they
                  // need no locking.
                  double[] g = new double[n];
                  double[] h = new double[n];
                  int[] v = new int[n];
                  // One slot more than n, because envelope writes zb[k+1] with k up to n-1.
                  double[] zb = new double[n + 1];
                  for (long l = from; l < to; l++) {
                     // start voxel (x,y,z) of the line and its step
                     int x = 0, y = 0, z = 0;
                     // The line index packs the two fixed coordinates, the first one fastest:
                     // along x, l = y + z*my.
                     if (axis == 0) { y = (int)(l % my); z = (int)(l / my); }
                     else if (axis == 1) { x = (int)(l % mx); z = (int)(l / mx); }
                     else { x = (int)(l % mx); y = (int)(l / mx); }
                     for (int i = 0; i < n; i++) {
                        int zi = (axis == 2) ? i : z;
                        // The whole line is read before any of it is written back, since every
                        // output value depends on all inputs of the line.
                        g[i] = dist[zi / zPer][pos(mx, my, zPer, (axis == 0) ? i : x, (axis == 1) ? i : y, zi)];
                     }
                     envelope(g, h, v, zb, n, w2[axis]);
                     for (int i = 0; i < n; i++) {
                        int zi = (axis == 2) ? i : z;
                        dist[zi / zPer][pos(mx, my, zPer, (axis == 0) ? i : x, (axis == 1) ? i : y, zi)] = h[i];
                     }
                  }
               }
            };
            // A single thread runs inline on the caller's thread.
            if (thr.length > 1) thr[t].start();
            else thr[t].run();
         }
         // All threads must finish before the next axis, which reads this pass's results; an
         // interrupt only repeats the join.
         if (thr.length > 1)
            for (int t = 0; t < thr.length; t++)
               while (thr[t].isAlive()) {
                  try { thr[t].join(); } catch (InterruptedException e) { }
               }
      }
      // Infinity stays Infinity where there is no false voxel.
      for (int p = 0; p < dist.length; p++)
         for (int i = 0; i < dist[p].length; i++)
            dist[p][i] = Math.sqrt(dist[p][i]);
   }

   // index inside the plane of voxel (x,y,z)
   private static int pos(int mx, int my, int zPer, int x, int y, int z) {
      // With zPer = mz this is the flat index, with zPer = 1 the index within the slice.
      return x + y * mx + (z % zPer) * mx * my;
   }

   /**
    * 1D squared distance transform h[i] = min_j (g[j] + w2*(i-j)^2) by the lower envelope of parabolas.
    * Infinite g[j] take no part; if all are infinite, h is infinite.
    */
   private static void envelope(double[] g, double[] h, int[] v, double[] zb, int n, double w2) {
      // k < 0 means no finite parabola has been seen yet.
      int k = -1;
      for (int q = 0; q < n; q++) {
         // An infinite value would give an infinite or undefined intersection and can never be the
         // minimum.
         if (g[q] == Double.POSITIVE_INFINITY) continue;
         if (k < 0) {
            k = 0;
            v[0] = q;
            zb[0] = Double.NEGATIVE_INFINITY;
            zb[1] = Double.POSITIVE_INFINITY;
            continue;
         }
         double s;
         while (true) {
            int p = v[k];
            // intersection of the parabolas rooted at p and q
            s = ((g[q] + w2 * q * q) - (g[p] + w2 * p * p)) / (2.0 * w2 * (q - p));
            // If q's parabola is already lower where the interval of v[k] starts, v[k] is never
            // the minimum and is dropped; zb[0] is -Infinity, so k never falls below 0.
            if (s <= zb[k]) k--;
            else break;
         }
         k++;
         v[k] = q;
         zb[k] = s;
         zb[k + 1] = Double.POSITIVE_INFINITY;
      }
      // No finite value on this line: every h is infinite.
      if (k < 0) {
         for (int q = 0; q < n; q++) h[q] = Double.POSITIVE_INFINITY;
         return;
      }
      k = 0;
      // q only grows, so k only advances to the parabola whose interval holds q.
      for (int q = 0; q < n; q++) {
         while (zb[k + 1] < q) k++;
         double d = q - v[k];
         // Example: g = {0, Inf, Inf} with w2 = 1 gives h = {0, 1, 4}.
         h[q] = w2 * d * d + g[v[k]];
      }
   }

}
