/*
 * Runs the xRoundness program on 2D images of byte, RGB and float type and on a folder of slices
 * forming a volume. It checks single output pixels, whose values depend on the options given. The
 * expected numbers fit roundness = 4 * size / (PI * diameter^2) in 2D and 6 * size / (PI *
 * diameter^3) in 3D. Here size is the pixel count of the shape and diameter is its largest extent.
 */
package xjava.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.file.xImageVolIO;

/**
 * The roundness program on an image and on a volume folder.
 */
public class xRoundnessTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   // 64 x 64: disk of radius 10 at (20,20) and square 40..49, value 255
   private static void shapes(ImageProcessor ip) {
      // putPixelValue takes a plain value for every processor type, so the same two shapes go into
      // byte, RGB and float images.
      for (int y = 0; y < 64; y++)
         for (int x = 0; x < 64; x++)
            if ((x-20)*(x-20)+(y-20)*(y-20) <= 100 || (x >= 40 && x < 50 && y >= 40 && y < 50)) ip.putPixelValue(x, y, 255);
   }

   /**
    * Each call writes x<name> into the temporary root, overwriting the previous run's output, and
    * returns its float pixels.
    */
   private float[] run(String in, String... opts) {
      String[] args = new String[opts.length + 4];
      args[0] = "-i"; args[1] = in; args[2] = "-o"; args[3] = tmp.getRoot().getPath();
      System.arraycopy(opts, 0, args, 4, opts.length);
      xRoundness.main(args);
      return (float[]) xImageVolIO.readImaX(new File(tmp.getRoot(), "x" + new File(in).getName()).getPath())[0];
   }

   @Test
   public void imageRoundnessSizeDiameter() throws Exception {
      ImageProcessor ip = new ByteProcessor(64, 64);
      shapes(ip);
      String in = tmp.newFolder("in").getPath() + "/shapes.tif";
      IJ.saveAsTiff(new ImagePlus("shapes", ip), in);
      float[] r = run(in, "-t", "128", "255");
      // Roundness of the disk: size 317 and diameter 21.40 give 4 * 317 / (PI * 457.96) = 0.8813.
      // For the square, size 100 and diameter sqrt(200) give 400 / (200 * PI) = 2 / PI.
      assertEquals(0.8813, r[20 + 20*64], 1e-4);
      assertEquals(2 / Math.PI, r[45 + 45*64], 1e-4);
      assertEquals(0, r[0], 0);
      // With -c 1, every shape pixel holds the shape's pixel count.
      r = run(in, "-t", "128", "255", "-c", "1");
      assertEquals(317, r[20 + 20*64], 0);
      assertEquals(100, r[45 + 45*64], 0);
      // With -c 2, every shape pixel holds the diameter; for the square this is its diagonal,
      // sqrt(200) = 14.14.
      r = run(in, "-t", "128", "255", "-c", "2");
      assertEquals(21.40, r[20 + 20*64], 0.01);
      assertEquals(Math.sqrt(200), r[45 + 45*64], 0.01);
   }

   @Test
   public void rgbWithoutThreshold() throws Exception {
      // without -t the white shapes of an RGB image are measured on black
      ImageProcessor ip = new ColorProcessor(64, 64);
      shapes(ip);
      String in = tmp.newFolder("in").getPath() + "/rgb.tif";
      IJ.saveAsTiff(new ImagePlus("rgb", ip), in);
      float[] r = run(in);
      assertEquals(0.8813, r[20 + 20*64], 1e-4);
      assertEquals(0, r[0], 0);
   }

   @Test
   public void sizeLimitsAndNeighbours() throws Exception {
      // float image: the disk has a one-pixel hole, two 2x2 squares touch at a corner
      ImageProcessor ip = new FloatProcessor(64, 64);
      shapes(ip);
      ip.putPixelValue(20, 20, 0);
      // The pixels where (x < 56) equals (y < 56) fill 54..55 x 54..55 and 56..57 x 56..57. This
      // gives two 2 x 2 squares touching only at one corner.
      for (int y = 54; y < 58; y++)
         for (int x = 54; x < 58; x++)
            if ((x < 56) == (y < 56)) ip.putPixelValue(x, y, 255);
      String in = tmp.newFolder("in").getPath() + "/f.tif";
      IJ.saveAsTiff(new ImagePlus("f", ip), in);
      float[] r = run(in, "-c", "1");
      // The hole pixel is removed, so the disk counts 316 and the hole itself stays 0.
      assertEquals(316, r[21 + 20*64], 0);
      assertEquals(0, r[20 + 20*64], 0);
      assertEquals(100, r[45 + 45*64], 0);
      // Without -n, the corner-touching squares count as separate shapes of 4 pixels each; with -n
      // 8 they join into one shape of 8.
      assertEquals(4, r[54 + 54*64], 0);
      r = run(in, "-c", "1", "-n", "8");
      assertEquals(8, r[54 + 54*64], 0);
      // -m 101 removes the 100-pixel square. With -h 2, the hole pixel gets the disk's full count
      // of 317.
      r = run(in, "-c", "1", "-m", "101", "-h", "2");
      assertEquals(317, r[20 + 20*64], 0);
      assertEquals(0, r[45 + 45*64], 0);
   }

   @Test
   public void volumeFolder() throws Exception {
      // 10^3 volume, cube 2..7: 6 * n / (PI * dia^3) with dia the space diagonal = 2 / (PI * sqrt(3))
      File vol = tmp.newFolder("vol");
      for (int z = 0; z < 10; z++) {
         ImageProcessor ip = new ByteProcessor(10, 10);
         if (z >= 2 && z < 8) {
            // Slices 2 to 7 get a 6 x 6 square, forming a cube of 216 voxels.
            ip.setRoi(2, 2, 6, 6);
            ip.setValue(200);
            ip.fill();
         }
         IJ.saveAsTiff(new ImagePlus("s", ip), vol.getPath() + "/s" + z + ".tif");
      }
      String out = tmp.getRoot().getPath() + "/out";
      xRoundness.main(new String[] {"-i", vol.getPath(), "-o", out, "-s", "1", "1", "1", "-n", "26"});
      float[] r = (float[]) xImageVolIO.readVolX(out)[0];
      assertEquals(1000, r.length);
      // The cube's space diagonal is 6 * sqrt(3), so 6 * 216 / (PI * 216 * 3 * sqrt(3)) = 2 / (PI
      // * sqrt(3)).
      assertEquals(2 / (Math.PI * Math.sqrt(3)), r[5 + 5*10 + 5*100], 1e-4);
      assertEquals(0, r[0], 0);
   }

   @Test
   public void invalidNeighbours() {
      PrintStream old = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf));
      try {
         // Neighbour count 5 must be rejected with a printed message; no output folder is given.
         xRoundness.main(new String[] {"-i", "none.tif", "-n", "5"});
      } finally {
         System.setOut(old);
      }
      assertTrue(buf.toString().contains("Invalid neigbours count 5"));
   }
}
