package xjava.canny;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xCannyLine3DTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** folder of 16 slices 16 x 16, all 200 except slice 8 = 0 */
   static File darkSheet(TemporaryFolder tmp) throws Exception {
      return darkSheet(tmp, 200);
   }

   /** the same, with row y = 12 at rowValue outside slice 8 */
   static File darkSheet(TemporaryFolder tmp, int rowValue) throws Exception {
      File dir = tmp.newFolder("vol");
      for (int z = 0; z < 16; z++) {
         FloatProcessor fp = new FloatProcessor(16, 16);
         fp.setValue(z == 8 ? 0 : 200);
         fp.fill();
         if (z != 8) for (int x = 0; x < 16; x++) fp.setf(x, 12, rowValue);
         // Two-digit names keep the name order equal to the slice order.
         new FileSaver(new ImagePlus("s", fp)).saveAsTiff(new File(dir, String.format("s%02d.tif", z)).getPath());
      }
      return dir;
   }

   /** the output slice series holds 400 in the dark sheet and 0 elsewhere */
   static void checkSheet(File out) {
      for (int z = 0; z < 16; z++) {
         // The output slices are named x0000.tif, x0001.tif, and so on.
         ImageProcessor r = IJ.openImage(new File(out, String.format("x%04d.tif", z)).getPath()).getProcessor();
         for (int i = 0; i < 16 * 16; i++) assertEquals("slice " + z, z == 8 ? 400f : 0f, r.getf(i), 0f);
      }
   }

   @Test
   public void darkSheet() throws Exception {
      File in = darkSheet(tmp);
      File out = new File(tmp.getRoot(), "out");
      xCannyLine3D.main(new String[]{"-i", in.getPath(), "-o", out.getPath(), "-g", "0", "-n", "-a"});
      checkSheet(out);
   }

   /** -l 0.1 0.5: the faint row (second difference 20 of 400) is dropped, the dark sheet stays; in both programs */
   @Test
   public void relativeThresholds() throws Exception {
      // Across row 12: 200 + 200 - 2 * 190 = 20, which is 0.05 of the sheet's 400 and below the
      // low threshold 0.1.
      File in = darkSheet(tmp, 190);
      for (String prog : new String[]{"xCannyLine3D", "xnCannyLine3D"}) {
         File out = new File(tmp.getRoot(), prog);
         String[] a = {"-i", in.getPath(), "-o", out.getPath(), "-g", "0", "-n", "-a", "-l", "0.1", "0.5"};
         if (prog.equals("xCannyLine3D")) xCannyLine3D.main(a); else xnCannyLine3D.main(a);
         for (int z = 0; z < 16; z++) {
            ImageProcessor r = IJ.openImage(new File(out, String.format("x%04d.tif", z)).getPath()).getProcessor();
            for (int x = 0; x < 16; x++) {
               if (z != 8) assertEquals(prog + " row, slice " + z, 0f, r.getf(x, 12), 0f);
               // Row 4 has no faint row, so the sheet must survive there unchanged.
               assertEquals(prog + " slice " + z, z == 8 ? 400f : 0f, r.getf(x, 4), 0f);
            }
         }
      }
   }

   /** negative mode without suppression: the bright sheets beside the dark one, weighted along z (not a diagonal) */
   @Test
   public void negativeNoNms() throws Exception {
      File in = darkSheet(tmp);
      File out = new File(tmp.getRoot(), "out");
      // Slices 7 and 9 see 0 + 200 - 2 * 200 = -200 along z, kept as 200 in negative mode. Slice 8
      // and all others are 0.
      xCannyLine3D.main(new String[]{"-i", in.getPath(), "-o", out.getPath(), "-g", "0", "-s", "-a"});
      for (int z = 0; z < 16; z++) {
         ImageProcessor r = IJ.openImage(new File(out, String.format("x%04d.tif", z)).getPath()).getProcessor();
         for (int i = 0; i < 16 * 16; i++) assertEquals("slice " + z, z == 7 || z == 9 ? 200f : 0f, r.getf(i), 0f);
      }
   }

   /** every slice 100 on x = y, 75 beside it: the ridge stays in all slices (anti-diagonal direction), in both programs */
   @Test
   public void diagonalRidge() throws Exception {
      File in = tmp.newFolder("diag");
      for (int z = 0; z < 16; z++) {
         FloatProcessor fp = new FloatProcessor(16, 16);
         // x = i % 16 and y = i / 16: 100 on x = y, 75 where |x - y| = 1, 0 beyond.
         for (int i = 0; i < 16 * 16; i++) fp.setf(i, Math.abs(i % 16 - i / 16) > 1 ? 0 : i % 16 == i / 16 ? 100 : 75);
         new FileSaver(new ImagePlus("s", fp)).saveAsTiff(new File(in, String.format("s%02d.tif", z)).getPath());
      }
      for (String prog : new String[]{"xCannyLine3D", "xnCannyLine3D"}) {
         File out = new File(tmp.getRoot(), prog);
         String[] a = {"-i", in.getPath(), "-o", out.getPath(), "-g", "0", "-a"};
         if (prog.equals("xCannyLine3D")) xCannyLine3D.main(a); else xnCannyLine3D.main(a);
         for (int z = 0; z < 16; z++) {
            ImageProcessor r = IJ.openImage(new File(out, String.format("x%04d.tif", z)).getPath()).getProcessor();
            // x = 2..13 keeps clear of the image borders.
            for (int x = 2; x < 14; x++) assertEquals(prog + " slice " + z, 100f, r.getf(x, x), 0f);
         }
      }
   }

   /** dark valley on x = y (0, 25 beside, 100 beyond), no negative sheets, no suppression: the angles are those of X_Y, (3*pi/4, 0) up to a half-turn, in both programs */
   @Test
   public void diagonalValleyAngles() throws Exception {
      int n = 16;
      float[] v = new float[n * n * n];
      float[][] s = new float[n][n * n];
      // Index i = x + y * n + z * n * n, so d = |x - y|. s holds the same values split into n
      // slices of n * n.
      for (int i = 0; i < v.length; i++) { int d = Math.abs(i % n - i / n % n); v[i] = s[i / (n * n)][i % (n * n)] = d == 0 ? 0 : d == 1 ? 25 : 100; }
      int[] dims = {n, n, n};
      // (7,7) lies on the valley. Slice 8 is away from the first and last slices.
      int p = 7 + 7 * n, z = 8;
      float[][] a = xCannyLine3D.diff2nd3D(v, dims, new float[]{1, 1, 1}, null, null, 0, false, false, false);
      float[][][] b = xnCannyLine3D.diff2nd3D(s, dims, new float[]{1, 1, 1}, null, null, 0, false, false, false);
      for (float[] ang : new float[][]{{a[1][p + z * n * n], a[2][p + z * n * n]}, {b[1][z][p], b[2][z][p]}}) {
         // The remainder by PI accepts either orientation of the line, 3 * PI / 4 or a half-turn
         // more.
         assertEquals(3 * Math.PI / 4, ang[0] % Math.PI, 1e-5);
         assertEquals(0, ang[1], 1e-5);
      }
   }
}
