package xjava.morph;

import java.util.Arrays;

import xjava.particle.xDiscPartLabeln;

/**
 * Labelling of 2D images and 3D volumes.  A region is a maximal connected set of voxels of equal
 * value other than the background value; regions get the labels 1..n in the raster order of their
 * first voxel, the background gets 0.  A buffer list holds one index array per region (buffer b
 * belongs to label b+1, indices ascending).
 * Volumes are given either flat (index x + y*mx + z*mx*my) or slice by slice ([z][x + y*mx]); the
 * slice layout serves volumes of more than 2^31 voxels, its buffer entries are {index in slice, slice}.
 * Connectivity: 4 or 8 in 2D, 6, 18 or 26 in 3D; where none is passed, 8 (2D) or 26 (3D) is used.
 * The labelling runs in one thread, so the results never depend on a thread count.
 */
public class xnLabeln {

   /**
    * Labels a volume stored slice by slice.
    *
    * @param mx width
    * @param my height
    * @param mz depth (1 for 2D)
    * @param msk image values per slice
    * @param bg background value
    * @param verbose print the number of labels?
    * @return labels per slice
    */
   public static int[][] labeln(int mx, int my, int mz, int[][] msk, int bg, boolean verbose) {
      // Default connectivity: 8 for a single slice, 26 otherwise.
      return label(mx, my, mz, msk, true, bg, defConn(mz), verbose);
   }

   /**
    * Labels a volume of float values stored slice by slice.
    *
    * @param mx width
    * @param my height
    * @param mz depth (1 for 2D)
    * @param msk image values per slice
    * @param bg background value (NaN: no background)
    * @param verbose print the number of labels?
    * @return labels per slice
    */
   public static int[][] labeln(int mx, int my, int mz, float[][] msk, float bg, boolean verbose) {
      // Floats are compared by bit keys; floatToIntBits maps every NaN to one key, so NaN voxels
      // form regions like any other value. With a NaN background no value counts as background.
      return label(mx, my, mz, keys(msk), !Float.isNaN(bg), key(bg), defConn(mz), verbose);
   }

   /**
    * Region buffers of a 2D image (8-connectivity).
    *
    * @param mx width
    * @param my height
    * @param d image values
    * @param bg background value
    * @param verbose print the number of labels?
    * @return pixel indices per region
    */
   public static int[][] labelnBuf(int mx, int my, int[] d, int bg, boolean verbose) {
      return labelnBuf(mx, my, d, bg, 8, verbose);
   }

   /**
    * Region buffers of a 2D float image (8-connectivity).
    *
    * @param mx width
    * @param my height
    * @param d image values
    * @param bg background value (NaN: no background)
    * @param verbose print the number of labels?
    * @return pixel indices per region
    */
   public static int[][] labelnBuf(int mx, int my, float[] d, float bg, boolean verbose) {
      // A single plane goes in, so the labels are plane [0].
      return xDiscPartLabeln.labelnBuf(label(mx, my, 1, keys(new float[][] {d}), !Float.isNaN(bg), key(bg), 8, verbose)[0]);
   }

   /**
    * Region buffers of a flat volume (26-connectivity, 8 for a single slice).
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param d volume values (flat layout)
    * @param bg background value
    * @param verbose print the number of labels?
    * @return flat voxel indices per region
    */
   public static int[][] labelnBuf(int mx, int my, int mz, int[] d, int bg, boolean verbose) {
      return labelnBuf(mx, my, mz, d, bg, defConn(mz), verbose);
   }

   /**
    * Region buffers of a volume stored slice by slice (26-connectivity, 8 for a single slice).
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param d volume values per slice
    * @param bg background value
    * @param verbose print the number of labels?
    * @return per region the voxels {index in slice, slice}
    */
   public static int[][][] labelnBuf(int mx, int my, int mz, int[][] d, int bg, boolean verbose) {
      return xDiscPartLabeln.labelnBuf(labeln(mx, my, mz, d, bg, verbose));
   }

   /**
    * Region buffers of a float volume stored slice by slice (26-connectivity, 8 for a single slice).
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param d volume values per slice
    * @param bg background value (NaN: no background)
    * @param verbose print the number of labels?
    * @return per region the voxels {index in slice, slice}
    */
   public static int[][][] labelnBuf(int mx, int my, int mz, float[][] d, float bg, boolean verbose) {
      return xDiscPartLabeln.labelnBuf(labeln(mx, my, mz, d, bg, verbose));
   }

   /**
    * Region buffers of a 2D image.
    *
    * @param mx width
    * @param my height
    * @param d image values
    * @param bg background value
    * @param conn connectivity (4, 8)
    * @param verbose print the number of labels?
    * @return pixel indices per region
    */
   public static int[][] labelnBuf(int mx, int my, int[] d, int bg, int conn, boolean verbose) {
      return xDiscPartLabeln.labelnBuf(label(mx, my, 1, new int[][] {d}, true, bg, conn, verbose)[0]);
   }

   /**
    * Region buffers of a flat volume.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param d volume values (flat layout)
    * @param bg background value
    * @param conn connectivity (6, 18, 26)
    * @param verbose print the number of labels?
    * @return flat voxel indices per region
    */
   public static int[][] labelnBuf(int mx, int my, int mz, int[] d, int bg, int conn, boolean verbose) {
      return xDiscPartLabeln.labelnBuf(label(mx, my, mz, new int[][] {d}, true, bg, conn, verbose)[0]);
   }

   /**
    * Buffers of the connected components of a 2D mask.  There is no background: the components of
    * true and of false pixels are both returned.
    *
    * @param mx width
    * @param my height
    * @param mask binary mask
    * @param conn connectivity (4, 8)
    * @param maxThreads maximal number of threads (the labelling runs in one)
    * @return pixel indices per component
    */
   public static int[][] labelnBuf(int mx, int my, boolean[] mask, int conn, int maxThreads) {
      return labelnBuf(mx, my, 1, mask, conn, maxThreads);
   }

   /**
    * Buffers of the connected components of a flat 3D mask, true and false components alike.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param mask binary mask (flat layout)
    * @param conn connectivity (6, 18, 26)
    * @param maxThreads maximal number of threads (the labelling runs in one)
    * @return flat voxel indices per component
    */
   public static int[][] labelnBuf(int mx, int my, int mz, boolean[] mask, int conn, int maxThreads) {
      // No background: keys 1 and 0 are both labelled, so true and false components share one list
      // in raster order.
      return xDiscPartLabeln.labelnBuf(label(mx, my, mz, keys(new boolean[][] {mask}), false, 0, conn, false)[0]);
   }

   /**
    * Buffers of the connected components of a 3D mask stored slice by slice, true and false
    * components alike.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param mask binary mask per slice
    * @param conn connectivity (6, 18, 26)
    * @param maxThreads maximal number of threads (the labelling runs in one)
    * @return per component one chunk per occupied slice (z ascending), holding the voxels {index in slice, slice}
    */
   public static int[][][][] labelnBuf(int mx, int my, int mz, boolean[][] mask, int conn, int maxThreads) {
      // Slice labels give {index, slice} buffers, which are split here per slice.
      return chunks(xDiscPartLabeln.labelnBuf(label(mx, my, mz, keys(mask), false, 0, conn, false)));
   }

   /**
    * Region buffers of a 2D image.
    *
    * @param mx width
    * @param my height
    * @param v image values
    * @param bg background value
    * @param conn connectivity (4, 8)
    * @param maxThreads maximal number of threads (the labelling runs in one)
    * @return pixel indices per region
    */
   public static int[][] labelnBuf(int mx, int my, int[] v, int bg, int conn, int maxThreads) {
      return labelnBuf(mx, my, v, bg, conn, false);
   }

   /**
    * Region buffers of a flat volume.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param v volume values (flat layout)
    * @param bg background value
    * @param conn connectivity (6, 18, 26)
    * @param maxThreads maximal number of threads (the labelling runs in one)
    * @return flat voxel indices per region
    */
   public static int[][] labelnBuf(int mx, int my, int mz, int[] v, int bg, int conn, int maxThreads) {
      return labelnBuf(mx, my, mz, v, bg, conn, false);
   }

   /**
    * Region buffers of a volume stored slice by slice.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param v volume values per slice
    * @param bg background value
    * @param conn connectivity (6, 18, 26)
    * @param maxThreads maximal number of threads (the labelling runs in one)
    * @return per region one chunk per occupied slice (z ascending), holding the voxels {index in slice, slice}
    */
   public static int[][][][] labelnBuf(int mx, int my, int mz, int[][] v, int bg, int conn, int maxThreads) {
      return chunks(xDiscPartLabeln.labelnBuf(label(mx, my, mz, v, true, bg, conn, false)));
   }

   /**
    * Buffers of an image that is labelled already: one buffer per distinct value that is not in
    * bgValues, buffers in ascending value order.
    *
    * @param mask label image (any layout)
    * @param bgValues values that are no region
    * @return indices per value
    */
   public static int[][] mask2buf(int[] mask, int[] bgValues) {
      // sorted distinct region values
      int[] vals = new int[mask.length];
      // Collects all region values, duplicates included, into vals[0..n).
      int n = 0;
      for (int i = 0; i < mask.length; i++)
         if (!contains(bgValues, mask[i])) vals[n++] = mask[i];
      // Sort, then compact in place; vals[nv-1] is always the last distinct value kept. An empty
      // or all-background mask gives nv = 0 and no buffers.
      Arrays.sort(vals, 0, n);
      int nv = 0;
      for (int i = 0; i < n; i++)
         if (i == 0 || vals[i] != vals[nv-1]) vals[nv++] = vals[i];
      // binarySearch relies on vals[0..nv) being sorted and distinct, which the compaction gives.
      int[] sizes = new int[nv];
      for (int i = 0; i < mask.length; i++)
         if (!contains(bgValues, mask[i])) sizes[Arrays.binarySearch(vals, 0, nv, mask[i])]++;
      int[][] buffer = new int[nv][];
      for (int b = 0; b < nv; b++) buffer[b] = new int[sizes[b]];
      // Filling in ascending i keeps each buffer's indices ascending. Example: mask {5,0,5,3} with
      // bgValues {0} gives vals {3,5} and buffers {{3},{0,2}}.
      int[] pos = new int[nv];
      for (int i = 0; i < mask.length; i++)
         if (!contains(bgValues, mask[i])) {
            int b = Arrays.binarySearch(vals, 0, nv, mask[i]);
            buffer[b][pos[b]++] = i;
         }
      return buffer;
   }

   /**
    * Labels a 2D image again, e.g. after labels were merged: connected regions of equal value get
    * the dense labels 1..n.
    *
    * @param mx width
    * @param my height
    * @param lab label image
    * @param bg background value (stays 0)
    * @param conn connectivity (4, 8)
    * @param maxProcs maximal number of threads (the labelling runs in one)
    * @return new labels
    */
   public static int[] nlabeln(int mx, int my, int[] lab, int bg, int conn, int maxProcs) {
      return label(mx, my, 1, new int[][] {lab}, true, bg, conn, false)[0];
   }

   /**
    * Labels a flat volume again: connected regions of equal value get the dense labels 1..n.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param lab label volume (flat layout)
    * @param bg background value (stays 0)
    * @param conn connectivity (6, 18, 26)
    * @param maxProcs maximal number of threads (the labelling runs in one)
    * @return new labels
    */
   public static int[] nlabeln(int mx, int my, int mz, int[] lab, int bg, int conn, int maxProcs) {
      return label(mx, my, mz, new int[][] {lab}, true, bg, conn, false)[0];
   }

   /**
    * Labels a volume stored slice by slice again: connected regions of equal value get the dense
    * labels 1..n.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param lab labels per slice
    * @param bg background value (stays 0)
    * @param conn connectivity (6, 18, 26)
    * @param maxProcs maximal number of threads (the labelling runs in one)
    * @return new labels per slice
    */
   public static int[][] nlabeln(int mx, int my, int mz, int[][] lab, int bg, int conn, int maxProcs) {
      return label(mx, my, mz, lab, true, bg, conn, false);
   }

   /**
    * Separates adjacent labels: every labelled voxel touching another positive label becomes 0.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param conn connectivity (4, 8, 6, 18, 26)
    * @param labels labels per slice (changed in place)
    * @return the separated labels
    */
   public static int[][] sepLabels(int mx, int my, int mz, int conn, int[][] labels) {
      return xDiscPartLabeln.sepLabels(mx, my, mz, conn, labels);
   }

   // default connectivity: 8 in 2D, 26 in 3D
   private static int defConn(int mz) {
      return (mz == 1) ? 8 : 26;
   }

   /**
    * Linear scan, so the cost per voxel grows with the length of bgValues.
    */
   private static boolean contains(int[] a, int v) {
      for (int i = 0; i < a.length; i++)
         if (a[i] == v) return true;
      return false;
   }

   // float value as int key; +0.0f turns -0.0 into 0.0, so equal floats give equal keys
   private static int key(float v) {
      return Float.floatToIntBits(v + 0.0f);
   }

   private static int[][] keys(float[][] d) {
      // New key arrays; the float input is not changed.
      int[][] k = new int[d.length][];
      for (int p = 0; p < d.length; p++) {
         k[p] = new int[d[p].length];
         for (int i = 0; i < d[p].length; i++) k[p][i] = key(d[p][i]);
      }
      return k;
   }

   private static int[][] keys(boolean[][] d) {
      int[][] k = new int[d.length][];
      for (int p = 0; p < d.length; p++) {
         k[p] = new int[d[p].length];
         for (int i = 0; i < d[p].length; i++) k[p][i] = d[p][i] ? 1 : 0;
      }
      return k;
   }

   /**
    * Splits slice buffers [label][k] = {index, slice} (slices ascending) into one chunk per slice.
    */
   private static int[][][][] chunks(int[][][] buf) {
      int[][][][] res = new int[buf.length][][][];
      for (int b = 0; b < buf.length; b++) {
         int n = 0;
         // Counts changes of slice; this relies on the entries being grouped by slice in ascending
         // order. Example: slices {0,0,2} give 2 chunks.
         for (int k = 0; k < buf[b].length; k++)
            if (k == 0 || buf[b][k][1] != buf[b][k-1][1]) n++;
         res[b] = new int[n][][];
         // c counts chunks; the inner loop moves k past one run of equal slice, so k always
         // advances and the loop ends.
         for (int k = 0, c = 0; k < buf[b].length; c++) {
            int k0 = k;
            while (k < buf[b].length && buf[b][k][1] == buf[b][k0][1]) k++;
            // Copies only the outer references; the {index, slice} pairs are shared with buf.
            res[b][c] = Arrays.copyOfRange(buf[b], k0, k);
         }
      }
      return res;
   }

   /**
    * Two-pass union-find labelling of connected regions of equal value.  The planes v are either
    * one per slice (v.length == mz) or one flat plane holding all slices.  The first pass links each
    * voxel with its already visited neighbours of equal value; a root always is the smallest
    * provisional label of its region, i.e. the one of its first voxel in raster order, so numbering
    * the roots in ascending order gives labels in raster order.
    *
    * @param mx width
    * @param my height
    * @param mz depth
    * @param v values per plane
    * @param useBg is there a background value?
    * @param bg background value, labelled 0
    * @param conn connectivity (4, 8, 6, 18, 26)
    * @param verbose print the number of labels?
    * @return labels in the layout of v
    */
   private static int[][] label(int mx, int my, int mz, int[][] v, boolean useBg, int bg, int conn, boolean verbose) {
      // One plane per slice when v.length == mz, else one flat plane; with mz = 1 both readings
      // give the same indices.
      boolean flat = (v.length != mz);
      int mxy = mx*my;
      // causal neighbours (visited before the voxel in raster order) within the connectivity:
      // 4, 6: face neighbours only, 8, 18: plus edge neighbours, 26: plus corner neighbours
      int maxDist = (conn <= 6) ? 1 : ((conn <= 18) ? 2 : 3);
      // 13 is half of the 26 neighbours, the most that can precede a voxel.
      int[] ox = new int[13], oy = new int[13], oz = new int[13];
      int nn = 0;
      for (int dz = -1; dz <= 0; dz++)
         for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) {
               // Skips the voxel itself and all that follow it in raster order: in its own slice
               // only rows above and the left part of its row count.
               if (dz == 0 && (dy > 0 || (dy == 0 && dx >= 0))) continue;
               if (Math.abs(dx)+Math.abs(dy)+Math.abs(dz) > maxDist) continue;
               // Neighbour counts: 2 for conn 4, 4 for 8, 3 for 6, 9 for 18, 13 for 26.
               if (mz == 1 && dz != 0) continue;
               ox[nn] = dx; oy[nn] = dy; oz[nn++] = dz;
            }
      int[][] lab = new int[v.length][];
      for (int p = 0; p < v.length; p++) lab[p] = new int[v[p].length];
      // Index 0 is never written and stays 0, so background voxels, whose provisional label is 0,
      // map to 0 in the second pass.
      int[] parent = new int[1024];
      int next = 1;
      // first pass: provisional labels and their links
      for (int z = 0; z < mz; z++) {
         // pz selects the plane, bz the offset of slice z inside a flat plane.
         int pz = flat ? 0 : z, bz = flat ? z*mxy : 0;
         for (int y = 0, i = 0; y < my; y++)
            for (int x = 0; x < mx; x++, i++) {
               int val = v[pz][bz+i];
               if (useBg && val == bg) continue;
               int root = 0;
               for (int n = 0; n < nn; n++) {
                  int x2 = x+ox[n], y2 = y+oy[n], z2 = z+oz[n];
                  // All offsets have dz <= 0, so z2 needs no upper bound check.
                  if (x2 < 0 || x2 >= mx || y2 < 0 || y2 >= my || z2 < 0) continue;
                  int p2 = flat ? 0 : z2, i2 = (flat ? z2*mxy : 0) + x2 + y2*mx;
                  if (v[p2][i2] != val) continue;
                  // A neighbour with this value was visited earlier and is not background, so its
                  // provisional label is set and nonzero.
                  int r = find(parent, lab[p2][i2]);
                  // Linking the larger root under the smaller keeps every root the smallest label
                  // of its set and every parent below its child.
                  if (root == 0) root = r;
                  else if (r != root) {
                     // link the larger root to the smaller one
                     if (r < root) { parent[root] = r; root = r; }
                     else            parent[r] = root;
                  }
               }
               if (root == 0) {
                  // Grow by doubling before next is used as an index.
                  if (next >= parent.length) parent = Arrays.copyOf(parent, 2*parent.length);
                  parent[next] = next;
                  root = next++;
               }
               // Stores the root found now; later merges are resolved when the labels are made
               // dense.
               lab[pz][bz+i] = root;
            }
      }
      // roots get dense labels in ascending order, every other label its root's
      int n = 0;
      // parent[l] < l for every non-root, so parent[parent[l]] is already final when l is reached.
      // Example: parent {1,1,3} for labels 1..3 gives final labels {1,1,2}.
      for (int l = 1; l < next; l++)
         parent[l] = (parent[l] == l) ? ++n : parent[parent[l]];
      // second pass: final labels
      for (int p = 0; p < lab.length; p++)
         for (int i = 0; i < lab[p].length; i++)
            lab[p][i] = parent[lab[p][i]];
      // n is the number of dense labels, that is of regions.
      if (verbose) System.out.println("xnLabeln: " + n + " labels");
      return lab;
   }

   // root of a provisional label, with path halving
   private static int find(int[] parent, int l) {
      // Path halving: each step points a label at its grandparent, so parents only move to smaller
      // labels and paths stay short.
      while (parent[l] != l) {
         parent[l] = parent[parent[l]];
         l = parent[l];
      }
      return l;
   }
}
