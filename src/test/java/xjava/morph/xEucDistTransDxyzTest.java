/*
 * Checks three Euclidean distance transforms, a flat boolean array version, a per-slice array
 * version and a float object, against the same hand-computed distances on a 3x2x2 volume with
 * voxel sizes 1, 2 and 0.5. Background voxels get 0 and every other voxel its physical distance to
 * the nearest background voxel.
 */
package xjava.morph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Distance transforms against hand-computed distances with unequal voxel sizes.
 */
public class xEucDistTransDxyzTest {

   /**
    * One step in x (1) and one in z (0.5): sqrt(1*1 + 0.5*0.5).
    */
   private static final double R5 = Math.sqrt(1.25);   // sqrt(1 + 0.25)

   @Test
   public void distances3D() {
      // 3 x 2 x 2, dx = 1, dy = 2, dz = 0.5, background at (0,0,0) and (2,1,1)
      boolean[][] mask = {{false, true, true, true, true, true}, {true, true, true, true, true, false}};
      // Example: voxel (2,0,0) is 2 from (0,0,0) along x but sqrt(2*2 + 0.5*0.5) from (2,1,1), so
      // its distance is 2.
      double[][] expect = {{0, 1, 2,  2, R5, 0.5}, {0.5, R5, 2,  2, 1, 0}};
      boolean[] flat = new boolean[12];
      // Slice-major flattening: index i lies in slice i/6 at in-slice position i%6, matching the
      // z*6 offsets used below.
      for (int i = 0; i < 12; i++) flat[i] = mask[i / 6][i % 6];
      double[] d = xEucDistTransDxyz.calcDist(3, 2, 2, 1.0, 2.0, 0.5, flat, 4);
      double[][] ds = xnEucDistTransDxyz.calcDist(3, 2, 2, 1.0, 2.0, 0.5, mask, 2);
      xnEucDistTransDxyzF32 f = new xnEucDistTransDxyzF32(3, 2, 2, 1.0, 2.0, 0.5, mask);
      f.calcDist(1);
      for (int z = 0; z < 2; z++) {
         assertArrayEquals(expect[z], java.util.Arrays.copyOfRange(d, z * 6, z * 6 + 6), 1e-9);
         assertArrayEquals(expect[z], ds[z], 1e-9);
         // The float version is held to the looser 1e-6 tolerance.
         for (int i = 0; i < 6; i++) assertEquals(expect[z][i], f.result[z][i], 1e-6);
      }
   }

}
