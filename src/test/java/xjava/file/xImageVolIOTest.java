/*
 * Writes small images and volumes to a temporary folder through the xImageVolIO writers and reads
 * them back with every reader. It compares values, dimensions, bits and bands, and voxel sizes.
 * Each test builds its data arithmetically, so the expected values are known exactly. Expected
 * results are listed in case tables so that one loop can check every format.
 */
package xjava.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Images and volumes keep their values, sizes and voxel sizes through writing and reading.
 */
public class xImageVolIOTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * The volume is 5 x 3 x 4, so N = 60 voxels, and each slice holds 15 pixels.
    */
   private static final int MX = 5, MY = 3, MZ = 4, N = MX * MY * MZ;

   /** 8-, 16-, 32-bit and RGB images through writeIma* and readImaX; 8 bits clip. */
   @Test
   public void imagesKeepValues() throws Exception {
      int[] v8 = new int[MX * MY], v16 = new int[MX * MY], rgb = new int[MX * MY];
      float[] v32 = new float[MX * MY];
      for (int i = 0; i < v8.length; i++) {
         v8[i] = i * 17;
         v16[i] = i * 4000 + 7;
         v32[i] = -1.5f + i * 0.25f;
         // Red is i*16, green is 255-i and blue is i, with the alpha byte set. For i = 14, red is
         // 224, green is 241 and blue is 14.
         rgb[i] = 0xff000000 | (i * 16 << 16) | (255 - i << 8) | i;
      }
      // 300 does not fit in 8 bits. It is written as is, and the expected value is then set to
      // 255, the clipped value.
      v8[3] = 300;
      String f = new File(tmp.getRoot(), "ima").getPath();
      xImageVolIO.writeIma(f + "8.tif", v8, MX, MY);
      xImageVolIO.writeIma16(f + "16.tif", v16, MX, MY);
      xImageVolIO.writeIma32(f + "32.tif", v32, MX, MY);
      xImageVolIO.writeRgbIma(f + "24.tif", rgb, MX, MY);
      v8[3] = 255;
      // Each case holds the file suffix, the expected data, the expected bits and the expected
      // bands. RGB reads back as 8 bits with 3 bands.
      Object[][] cases = {{"8", v8, 8, 1}, {"16", v16, 16, 1}, {"32", v32, 32, 1}, {"24", rgb, 8, 3}};
      for (Object[] c : cases) {
         // readImaX returns the pixels at [0], {width, height} at [1] and {bits, bands} at [2].
         Object[] r = xImageVolIO.readImaX(f + c[0] + ".tif");
         if (c[1] instanceof float[]) assertArrayEquals((float[])c[1], (float[])r[0], 0f);
         else assertArrayEquals((int[])c[1], (int[])r[0]);
         assertArrayEquals(new int[] {MX, MY}, (int[])r[1]);
         assertArrayEquals(new int[] {(Integer)c[2], (Integer)c[3]}, (int[])r[2]);
      }
   }

   /**
    * Volumes through writeVol32, writeVol (8, 16 bits) and writeVolRGB read back with readVolX,
    * nreadVolX and readVol: grey as float, RGB as packed int, dims, bits/bands and voxel size
    * (1, 1, 1 when none was written; readVol then gives the short layout).
    */
   @Test
   public void volumesKeepValues() throws Exception {
      float[] f = new float[N];
      int[] g = new int[N], rgb = new int[N];
      int[][] g2 = new int[MZ][MX * MY];
      for (int i = 0; i < N; i++) {
         f[i] = i * 0.5f - 3f;
         g[i] = i * 4;
         // g2 holds one array per slice. Voxel i goes to slice i / 15 at position i % 15, so voxel
         // 17 goes to slice 1, position 2.
         g2[i / (MX * MY)][i % (MX * MY)] = i * 1000;
         rgb[i] = 0xff000000 | (i << 16) | (2 * i << 8) | (255 - i);
      }
      double[] dxyz = {0.5, 0.25, 2.0};
      String d = tmp.getRoot().getPath() + "/";
      xImageVolIO.writeVol32(d + "v32", "x", f, new int[] {MX, MY, MZ}, dxyz);
      // The 8-bit volume is written with no voxel size, so the readers must report 1, 1, 1 for it.
      xImageVolIO.writeVol(d + "v8", "x", false, false, g, new int[] {MX, MY, MZ}, null);
      xImageVolIO.writeVol(d + "v16", "x", false, true, g2, new int[] {MX, MY, MZ}, dxyz);
      xImageVolIO.writeVolRGB(d + "vrgb", "x", rgb, new int[] {MX, MY, MZ}, dxyz);
      float[] g2f = new float[N];
      // The 16-bit grey volume is expected back as float, so its values i * 1000 are copied into a
      // flat float array.
      for (int i = 0; i < N; i++) g2f[i] = i * 1000;
      Object[][] cases = {{"v32", f, 32, 1, dxyz}, {"v8", g, 8, 1, null}, {"v16", g2f, 16, 1, dxyz},
                          {"vrgb", rgb, 8, 3, dxyz}};
      for (Object[] c : cases) {
         String dir = d + c[0];
         // readVolX gives the data flat, while nreadVolX gives it as [slice][pixel]. Both also
         // return dims at [1], {bits, bands} at [2] and voxel size at [3].
         Object[] x = xImageVolIO.readVolX(dir), nx = xImageVolIO.nreadVolX(dir);
         // The type letter follows the expected data: 'f' for float cases and 'i' for the int
         // cases.
         Object[] r = xImageVolIO.readVol(dir, c[1] instanceof float[] ? 'f' : 'i', false);
         int[] bb = {(Integer)c[2], (Integer)c[3]};
         double[] vs = (double[])c[4];
         for (Object[] res : new Object[][] {x, nx}) {
            assertArrayEquals(new int[] {MX, MY, MZ}, (int[])res[1]);
            assertArrayEquals(bb, (int[])res[2]);
            assertArrayEquals(vs == null ? new double[] {1, 1, 1} : vs, (double[])res[3], 1e-9);
         }
         Object data = c[1];
         // Only the 8-bit case reaches this branch with int data, so its expected values are
         // rebuilt as floats from g. RGB has 3 bands and stays packed int.
         if (data instanceof int[] && bb[1] == 1) {   // 8-bit grey comes back as float
            data = new float[N];
            for (int i = 0; i < N; i++) ((float[])data)[i] = g[i];
         }
         for (int z = 0; z < MZ; z++)
            for (int i = 0; i < MX * MY; i++) {
               // k is the flat index of pixel i in slice z. For example, z = 1 and i = 2 give k =
               // 17.
               int k = i + z * MX * MY;
               if (data instanceof float[]) {
                  assertEquals(((float[])data)[k], ((float[])x[0])[k], 0f);
                  assertEquals(((float[])data)[k], ((float[][])nx[0])[z][i], 0f);
               } else {
                  assertEquals(((int[])data)[k], ((int[])x[0])[k]);
                  assertEquals(((int[])data)[k], ((int[][])nx[0])[z][i]);
               }
            }
         // readVol: 9 entries without voxel size, 12 with; bits and bands last
         assertEquals(vs == null ? 9 : 12, r.length);
         // Entry [2] of readVol's result holds the depth, and [3] holds the data.
         assertEquals(MZ, r[2]);
         assertEquals(bb[0], r[r.length - 2]);
         assertEquals(bb[1], r[r.length - 1]);
         // When a voxel size was written, entry [6] holds its z component.
         if (vs != null) assertEquals(vs[2], (Double)r[6], 1e-9);
         if (c[1] instanceof int[]) assertArrayEquals((int[])c[1], (int[])r[3]);
         else assertArrayEquals((float[])c[1], (float[])r[3], 0f);
      }
   }
}
