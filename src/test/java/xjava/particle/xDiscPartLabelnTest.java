/*
 * Draws a dumbbell image, a volume of two overlapping balls and a filled square, saves them as
 * TIFFs in a temporary folder and runs xDiscPartLabeln's main on them with standard output
 * captured. The tests check the printed particle list and the label images written to the output
 * folders. disconnectionLevel instead calls discLabeln directly on the dumbbell mask for
 * increasing levels and counts particles by the largest label.
 */
package xjava.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The particle disconnection program on an image and on a volume folder, and the disconnection level.
 */
public class xDiscPartLabelnTest {

   /**
    * JUnit creates a new temporary folder for each test and deletes it afterwards.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   // dumbbell: disks of radius 10 at (23,32) and (41,32), joined by a neck about 9 pixels wide
   private static boolean inDumbbell(int x, int y) {
      return (x-23)*(x-23)+(y-32)*(y-32) <= 100 || (x-41)*(x-41)+(y-32)*(y-32) <= 100;
   }

   // runs the main, returns what it printed
   private static String main(String... args) {
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf));
      // The finally block restores System.out even when main throws.
      try {
         xDiscPartLabeln.main(args);
      } finally {
         System.setOut(out);
      }
      return buf.toString();
   }

   @Test
   public void image() throws Exception {
      ImageProcessor ip = new ByteProcessor(64, 64);
      for (int y = 0; y < 64; y++)
         for (int x = 0; x < 64; x++) if (inDumbbell(x, y)) ip.set(x, y, 255);
      File in = new File(tmp.newFolder("in"), "db.tif");
      IJ.saveAsTiff(new ImagePlus("db", ip), in.getPath());
      String out = tmp.getRoot().getPath() + "/out";
      String txt = main("-i", in.getPath(), "-o", out, "-q", "-n", "4", "-y", "2");
      // The dumbbell must come out as two particles with centres near the disk centres; the
      // pattern accepts x of 22 or 23 and 41 or 42, with y exactly 32.000.
      assertTrue(txt, txt.matches("(?s).*No\\.   1: \\(   2[23]\\.\\d+,    32\\.000\\).*No\\.   2: \\(   4[12]\\.\\d+,    32\\.000\\).*"));
      // The label image is written under the output folder as the input name prefixed with x.
      ImagePlus res = IJ.openImage(out + "/xdb.tif");
      assertEquals(ImagePlus.GRAY8, res.getType());
      // Each disk centre carries its own label, and a maximum of 2 rules out a third label.
      assertEquals(1, res.getProcessor().get(23, 32));
      assertEquals(2, res.getProcessor().get(41, 32));
      assertEquals(2, (int) res.getProcessor().getStatistics().max);
      // With -k 0 the dumbbell stays a single particle, so particle 2 must not appear.
      txt = main("-i", in.getPath(), "-o", out, "-q", "-k", "0");
      assertTrue(txt, txt.indexOf("No.   1") >= 0 && txt.indexOf("No.   2") < 0);
   }

   @Test
   public void volume() throws Exception {
      // two balls of radius 6 at (10,16,8) and (21,16,8) overlapping, 32 x 32 x 16, one file per slice
      File vol = tmp.newFolder("vol");
      for (int z = 0; z < 16; z++) {
         ImageProcessor ip = new ByteProcessor(32, 32);
         for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
               if ((x-10)*(x-10)+(y-16)*(y-16)+(z-8)*(z-8) <= 36 || (x-21)*(x-21)+(y-16)*(y-16)+(z-8)*(z-8) <= 36)
                  ip.set(x, y, 255);
         // Zero-padded names (s00 to s15) make the lexical file order equal the z order.
         IJ.saveAsTiff(new ImagePlus("s", ip), new File(vol, "s" + (z < 10 ? "0" : "") + z + ".tif").getPath());
      }
      String out = tmp.getRoot().getPath() + "/outv";
      String txt = main("-i", vol.getPath(), "-z", "-o", out, "-c", "-q", "-y", "3");
      assertTrue(txt, txt.indexOf("No.   2: (   21.") >= 0 && txt.indexOf("No.   3") < 0);
      File[] slices = new File(out).listFiles();
      assertEquals(16, slices.length);
      // listFiles gives no defined order, so the files are sorted before taking slice 8, the slice
      // through both ball centres.
      java.util.Arrays.sort(slices);
      ImagePlus mid = IJ.openImage(slices[8].getPath());
      assertEquals(ImagePlus.COLOR_RGB, mid.getType());
      int left = mid.getProcessor().getPixel(10, 16), right = mid.getProcessor().getPixel(21, 16);
      assertNotEquals(left, right);
      // Background is opaque black in the RGB output.
      assertEquals(0xff000000, mid.getProcessor().getPixel(0, 0));
   }

   @Test
   public void disconnectionLevel() {
      boolean[] mask = new boolean[64 * 64];
      for (int i = 0; i < mask.length; i++) mask[i] = inDumbbell(i % 64, i / 64);
      double[] sigma = {1, 1, 1};
      // none and low levels keep the dumbbell whole, high levels cut it at its neck
      double[] k = {0, 0.3, 0.8, 1};
      // Expected largest label per level: the dumbbell stays one particle for k 0 and 0.3 and
      // splits into two for 0.8 and 1.
      int[] labels = {1, 1, 2, 2};
      for (int i = 0; i < k.length; i++) {
         int[] res = xDiscPartLabeln.discLabeln(64, 64, 1, 1, mask, k[i], 8, 0.7, sigma, false, 2);
         int max = 0;
         // The largest label is taken as the number of particles found.
         for (int v : res) max = Math.max(max, v);
         assertEquals("k = " + k[i], labels[i], max);
      }
   }

   /** -r: the output folder lies below the input image's folder. */
   @Test
   public void relativeOutput() throws Exception {
      ImageProcessor ip = new ByteProcessor(16, 16);
      // The filled 6x6 square covers x and y 4..9, so (6,6) lies inside it.
      ip.setRoi(4, 4, 6, 6);
      ip.setValue(255);
      ip.fill();
      File in = new File(tmp.newFolder("rin"), "sq.tif");
      IJ.saveAsTiff(new ImagePlus("sq", ip), in.getPath());
      // With -r the relative folder rel is placed next to the input image, and the square gets
      // label 1 there.
      main("-i", in.getPath(), "-o", "rel", "-r");
      assertEquals(1, IJ.openImage(in.getParent() + "/rel/xsq.tif").getProcessor().get(6, 6));
   }
}
