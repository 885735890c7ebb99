package xjava.canny;

import java.io.PrintStream;

/**
 *    Double thresholding ("connect regions") of a 3D volume stored slice by slice
 *    (values[z][x + y*mx]), so that volumes with more than 2^31 voxels can be handled.<br>
 *    Seeds are the voxels with a value &gt;= highRel * maximum. The seeds are grown through the
 *    connected voxels with a value &gt;= lowRel * maximum. The accepted voxels keep their value,
 *    all other voxels become 0. Regions with less than minSize voxels are deleted.
 */
public class xnConnectRegion3D {
   public static PrintStream ps = System.out;  // variable to which all textual output is send

   /**
    * Connect regions of a volume.
    * @param mx       width
    * @param my       height
    * @param mz       number of slices
    * @param conn     connectivity 6, 18 or 26 (4 or 8 for one slice)
    * @param lowRel   low threshold relative to the maximal value
    * @param highRel  high threshold relative to the maximal value
    * @param minSize  regions with less voxels are deleted
    * @param d        volume values d[z][x + y*mx], not changed
    * @return         the connected regions as a new volume
    */
   public static double[][] connectRegion3D(int mx, int my, int mz, int conn,
         double lowRel, double highRel, int minSize, double[][] d) {
      Object[] r = connect(d, false, mx, my, mz, conn, lowRel, highRel, minSize);
      double[][] res = new double[mz][];
      for (int z = 0; z < mz; z++) res[z] = (double[]) r[z];
      return res;
   }

   /**
    * Common double thresholding of float[] or double[] rows.
    * @param rows  {flat array} if flat, else one row per slice
    * @param flat  true if the volume is one array d[x + y*mx + z*mx*my]
    * @return      new rows of the same type
    */
   static Object[] connect(Object[] rows, boolean flat, int mx, int my, int mz, int conn,
         double lowRel, double highRel, int minSize) {
      long mxy = (long) mx * my;
      int nz = flat ? 1 : mz;
      // Flat means the whole volume is one row of mx*my*mz values, which must fit in an int.
      // Otherwise there is one row per slice of mx*my.
      int len = flat ? (int) (mxy * mz) : (int) mxy;
      // maximum over all values
      double max = 0.0;
      for (int z = 0; z < mz; z++)
         for (int i = 0; i < mxy; i++) max = Math.max(max, get(rows, flat, mxy, z, i));
      // E.g. max 200, lowRel 0.1 and highRel 0.3 give lo 20 and hi 60.
      double lo = lowRel * max, hi = highRel * max;
      // state: 0 not visited, 1 accepted, 2 visited but not accepted
      byte[][] state = new byte[nz][len];
      // This is the largest |a|+|b|+|k| allowed. 1 gives faces (6, or 4 in one slice), 2 adds
      // edges (18 or 8), 3 adds corners (26). Any other conn value acts as 26.
      int nOff = (conn == 4 || conn == 6) ? 1 : (conn == 8 || conn == 18) ? 2 : 3;
      long[] stack = new long[64];
      long[] region = new long[64];
      for (int z = 0; z < mz; z++)
         for (int i = 0; i < mxy; i++) {
            double v = get(rows, flat, mxy, z, i);
            // Values <= 0 are never seeds, even with highRel 0. A voxel already in a region, or
            // deleted with a small one, is skipped.
            if (v <= 0.0 || v < hi || st(state, flat, mxy, z, i) != 0) continue;
            // grow the region of this seed through all values >= lo
            int ns = 0, nr = 0;
            // Voxels are marked when pushed, not when popped, so each enters the stack at most
            // once.
            stack[ns++] = z * mxy + i;
            setSt(state, flat, mxy, z, i, (byte) 1);
            while (ns > 0) {
               long p = stack[--ns];
               // Both stacks double when full, e.g. 64 to 128, so region size has no fixed limit.
               if (nr == region.length) region = java.util.Arrays.copyOf(region, 2 * nr);
               region[nr++] = p;
               // The long index is split back into slice, in-slice index and x, y.
               int pz = (int) (p / mxy), pi = (int) (p % mxy), px = pi % mx, py = pi / mx;
               for (int k = -1; k <= 1; k++)
                  for (int b = -1; b <= 1; b++)
                     for (int a = -1; a <= 1; a++) {
                        int off = Math.abs(a) + Math.abs(b) + Math.abs(k);
                        if (off == 0 || off > nOff) continue;
                        // Testing coordinates, not indices, stops neighbours wrapping into the
                        // next row or slice.
                        if (px + a < 0 || px + a >= mx || py + b < 0 || py + b >= my || pz + k < 0 || pz + k >= mz) continue;
                        int qi = pi + a + b * mx;
                        if (st(state, flat, mxy, pz + k, qi) != 0) continue;
                        double w = get(rows, flat, mxy, pz + k, qi);
                        if (w <= 0.0 || w < lo) continue;
                        setSt(state, flat, mxy, pz + k, qi, (byte) 1);
                        if (ns == stack.length) stack = java.util.Arrays.copyOf(stack, 2 * ns);
                        stack[ns++] = (pz + k) * mxy + qi;
                     }
            }
            // too small regions are deleted
            if (nr < minSize)
               for (int r = 0; r < nr; r++)
                  setSt(state, flat, mxy, (int) (region[r] / mxy), (int) (region[r] % mxy), (byte) 2);
         }
      // accepted voxels keep their values
      Object[] out = new Object[rows.length];
      // Only state 1 copies its value. States 0 and 2 stay 0 in the new array, whose type follows
      // each input row.
      for (int r = 0; r < rows.length; r++) {
         boolean isFloat = rows[r] instanceof float[];
         out[r] = isFloat ? (Object) new float[len] : (Object) new double[len];
         for (int i = 0; i < len; i++)
            if (state[r][i] == 1) {
               if (isFloat) ((float[]) out[r])[i] = ((float[]) rows[r])[i];
               else ((double[]) out[r])[i] = ((double[]) rows[r])[i];
            }
      }
      return out;
   }

   private static double get(Object[] rows, boolean flat, long mxy, int z, int i) {
      Object a = flat ? rows[0] : rows[z];
      // In the flat case the slice offset z*mx*my is added here, computed in long before the cast.
      int k = flat ? (int) (z * mxy + i) : i;
      return (a instanceof float[]) ? ((float[]) a)[k] : ((double[]) a)[k];
   }

   private static byte st(byte[][] state, boolean flat, long mxy, int z, int i) {
      return flat ? state[0][(int) (z * mxy + i)] : state[z][i];
   }

   private static void setSt(byte[][] state, boolean flat, long mxy, int z, int i, byte s) {
      if (flat) state[0][(int) (z * mxy + i)] = s;
      else state[z][i] = s;
   }
}
