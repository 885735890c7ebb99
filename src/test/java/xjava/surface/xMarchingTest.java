package xjava.surface;

import static org.junit.Assert.*;

import org.junit.Test;

public class xMarchingTest {

   /**
    * A cube of 4^3 voxels (2 inside, padded by 0, iso 1) gives the box from -0.5 to 3.5 with
    * chamfered edges and corners: 6 (n-1)^2 + 6 sqrt(2) (n-1) + sqrt(3).
    */
   @Test
   public void cubeArea() {
      int n = 4;
      float[] vol = new float[n * n * n];
      java.util.Arrays.fill(vol, 2f);
      Object[] s = xMarching.marchingCubes(n, n, n, 1, 1, 1, vol, 1f, false);
      float[][] v = (float[][]) s[0];
      // For n = 4 this is 54 + 18 sqrt(2) + sqrt(3), about 81.19.
      double expect = 6 * (n - 1) * (n - 1) + 6 * Math.sqrt(2) * (n - 1) + Math.sqrt(3);
      assertEquals(expect, xMarching.surfaceArea(v, (int[][]) s[2]), 1e-4);
      // Starting both at 0 is harmless, since the expected extremes lie on either side of 0.
      float min = 0, max = 0;
      for (float[] p : v) { min = Math.min(min, p[0]); max = Math.max(max, p[0]); }
      assertEquals(-0.5f, min, 0f);
      assertEquals(n - 0.5f, max, 0f);
   }

   /** A 4x4 square in one slice gives the walls of its chamfered contour, one voxel high. */
   @Test
   public void sliceWalls() {
      float[] vol = new float[4 * 4];
      java.util.Arrays.fill(vol, 2f);
      Object[] s = xMarching.marchingCubes(4, 4, 1, 1, 1, 1, vol, 1f, false);
      // Four straight walls of length 3 and four chamfers of length sqrt(0.5), one voxel high:
      // about 14.83.
      assertEquals(4 * 3 + 4 * Math.sqrt(0.5), xMarching.surfaceArea((float[][]) s[0], (int[][]) s[2]), 1e-4);
   }
}
