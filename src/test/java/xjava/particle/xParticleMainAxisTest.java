package xjava.particle;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xParticleMainAxisTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   static String run(String... argv) {
      PrintStream out = System.out;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      System.setOut(new PrintStream(b));
      try { xParticleMainAxis.main(argv); } finally { System.setOut(out); }
      // Restoring in finally keeps System.out intact even when main throws.
      return b.toString();
   }

   /** A folder with one 64x64 image holding a 20x6 bar at x 10..29, y 20..25. */
   String bar() throws Exception {
      ByteProcessor b = new ByteProcessor(64, 64);
      // Bar of 20 x 6 = 120 pixels. The mean of x 10..29 is 19.5 and the mean of y 20..25 is 22.5,
      // the expected centre.
      for (int y = 20; y < 26; y++) for (int x = 10; x < 30; x++) b.set(x, y, 255);
      File dir = tmp.newFolder("in");
      new FileSaver(new ImagePlus("bar", b)).saveAsTiff(dir + "/bar.tif");
      return dir.getPath();
   }

   /** 120 pixels, centre at the bar centre, main axis along x; the colour label image is written. */
   @Test
   public void imageFolder() throws Exception {
      String out = tmp.getRoot() + "/out";
      String s = run("-i", bar(), "-o", out, "-t", "npcm");
      // The bar is longer in x, so the main axis is (1, 0). Particles are numbered from 0.
      assertTrue(s, s.startsWith("No.   0,  Pixels    120,  Centre of gravity  19.5000  22.5000,  "
                                 + "Main axis system  1.00000000  0.00000000\n"));
      assertFalse(s, s.contains("No.   1"));
      ImagePlus lab = IJ.openImage(out + "/xbar.tif");
      assertEquals(ImagePlus.COLOR_RGB, lab.getType());
      int[] rgb = (int[]) lab.getProcessor().getPixels();
      assertEquals(0, rgb[0] & 0xffffff);
      // Pixel (15,22) lies inside the bar and must carry a colour, while pixel 0 is background
      // black.
      assertNotEquals(0, rgb[15 + 22 * 64] & 0xffffff);
   }

   /** A volume with a 3x4x5 block: 60 voxels, its centre, and its longest axis z first. */
   @Test
   public void volume() throws Exception {
      File dir = tmp.newFolder("vol");
      for (int z = 0; z < 8; z++) {
         ByteProcessor s = new ByteProcessor(8, 8);
         // Block x 2..4, y 1..4, z 2..6 gives 3*4*5 = 60 voxels with centre (3, 2.5, 4). Z is the
         // longest side.
         if (z >= 2 && z < 7) for (int y = 1; y < 5; y++) for (int x = 2; x < 5; x++) s.set(x, y, 255);
         new FileSaver(new ImagePlus("s", s)).saveAsTiff(dir + "/s" + z + ".tif");
      }
      String[] l = run("-i", dir.getPath(), "-z", "-t", "npcm", "-x", "2").split("\n");
      // Only the third printed line is parsed; v[0] is the particle number.
      assertEquals(3, l.length);
      String[] v = l[2].trim().split("\\s+");
      assertEquals("60", v[1]);
      assertArrayEquals(new double[] {3, 2.5, 4, 0, 0, 1},
         new double[] {Double.parseDouble(v[2]), Double.parseDouble(v[3]), Double.parseDouble(v[4]),
                       Double.parseDouble(v[5]), Double.parseDouble(v[6]), Math.abs(Double.parseDouble(v[7]))}, 1e-9);
   }

   /** Without a display the angle plot of -v -q is still written to its file. */
   @Test(timeout = 60000)
   public void anglePlotHeadless() throws Exception {
      File png = new File(tmp.getRoot(), "angles.png");
      // Headless mode can only be set before AWT starts, hence a separate JVM. Exit code 0 means
      // no display error ended it.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), xParticleMainAxis.class.getName(),
            "-i", bar(), "-t", "n", "-v", "-q", png.getPath()).redirectErrorStream(true).start();
      assertEquals(0, p.waitFor());
      assertTrue(png.isFile());
   }

   /** Property files written with -k give the same table when read with -h. */
   @Test
   public void propertyFiles() throws Exception {
      File props = tmp.newFolder("props");
      // -k writes one file per image, named xParticleMainAxis_<image name>.txt.
      String s = run("-i", bar(), "-k", props.getPath(), "-t", "npcrme", "-x", "1");
      assertTrue(new File(props, "xParticleMainAxis_bar.txt").isFile());
      // Reading the property files back with -h must print exactly the same table.
      assertEquals(s, run("-h", props.getPath(), "-t", "npcrme", "-x", "1"));
   }
}
