/*
 * Runs the Canny edge plug-in through xPluginRun with macro option strings, and checks the titled
 * images it opens. The inputs are synthetic 8-bit, RGB, indexed-colour, stack and hyperstack
 * images. square() builds the common input, find() picks an output by its title, and closedRing()
 * checks that an edge outline encloses the image centre. The tests share no state, since
 * xPluginRun forgets the images of earlier runs before each call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.List;

import org.junit.Test;

/**
 * The Canny plug-in run through macro options (needs a display, e.g. xvfb-run).
 */
public class xCanny_EdgeTest {

   /**
    * Common option prefix. The tests append the flags that choose which outputs and modes they
    * want. secondDerivative writes its own option string instead.
    */
   private static final String OPT = "xsize=1 ysize=1 zsize=1 x-sigma,=1 y-sigma,=1 z-sigma,=1 low=0.2 high=0.6 scaling=-1 ";

   // 64 x 64 8-bit, square 200 at x, y = 22..41
   private static ImageProcessor square() {
      ImageProcessor ip = new ByteProcessor(64, 64);
      ip.setValue(200);
      ip.setRoi(22, 22, 20, 20);
      ip.fill();
      // Without this the square's ROI stays set, so later statistics or fills on the returned
      // processor would cover only the square.
      ip.resetRoi();
      return ip;
   }

   /** true if the non-zero pixels enclose (32,32): a 4-connected fill over zeros does not reach (0,0) */
   private static boolean closedRing(ImageProcessor ip) {
      // Each pixel is enqueued at most once, because it is marked seen before it is added, so 64 *
      // 64 slots cannot overflow.
      boolean[] seen = new boolean[64 * 64];
      int[] queue = new int[64 * 64];
      int n = 0;
      // The seed is (32,32), index 2080. It is marked seen without checking its value, so a
      // non-zero centre still starts the fill.
      queue[n++] = 32 + 32 * 64;
      seen[queue[0]] = true;
      // This is a breadth-first walk: q reads the queue while n grows as neighbours are appended.
      for (int q = 0; q < n; q++) {
         int x = queue[q] % 64, y = queue[q] / 64;
         for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int u = x + d[0], v = y + d[1];
            // Only zero pixels are entered through 4-neighbours, so an outline that is merely
            // 8-connected, with diagonal steps, still blocks the fill.
            if (u < 0 || u >= 64 || v < 0 || v >= 64 || seen[u + v * 64] || ip.getf(u, v) != 0) continue;
            seen[u + v * 64] = true;
            queue[n++] = u + v * 64;
         }
      }
      // Reaching index 0, pixel (0,0), means the fill escaped through a gap in the outline.
      return !seen[0];
   }

   private static ImagePlus find(List<ImagePlus> out, String title) {
      for (ImagePlus imp : out) if (imp.getTitle().equals(title)) return imp;
      // Throws so that the test fails naming the missing title, instead of failing later on a null
      // image.
      throw new AssertionError("no image " + title);
   }

   @Test
   public void edges2D() throws Exception {
      List<ImagePlus> out = xPluginRun.run("xCanny Edge", new ImagePlus("sq", square()),
            OPT + "non-maxima connect magnitude connlow connhigh");
      // The three outputs are the magnitudes and the low and high threshold images.
      assertEquals(3, out.size());
      ImagePlus mag = find(out, "canny magnitudes");
      assertEquals(ImagePlus.GRAY8, mag.getType());
      ImageProcessor ip = mag.getProcessor();
      assertEquals(255.0, ip.getStatistics().max, 0.0);
      assertTrue(closedRing(ip));
      // one pixel wide on each side of row 32, nothing away from the border
      int n = 0;
      // Row 32 crosses the square's left border at x = 22 and its right border at x = 41. Exactly
      // two non-zero pixels means one pixel per side.
      for (int x = 0; x < 64; x++) if (ip.get(x, 32) > 0) n++;
      assertEquals(2, n);
      assertEquals(0, ip.get(32, 32));
      assertEquals(0, ip.get(5, 5));
      assertEquals(255.0, find(out, "canny low threshold").getProcessor().getStatistics().max, 0.0);
      assertEquals(255.0, find(out, "canny high threshold").getProcessor().getStatistics().max, 0.0);
   }

   @Test
   public void colourVolume() throws Exception {
      ImageStack st = new ImageStack(64, 64);
      // Only z = 2 and 3 hold the square. All six slices are converted to RGB.
      for (int z = 0; z < 6; z++) st.addSlice("s" + z, ((z >= 2 && z < 4) ? square() : new ByteProcessor(64, 64)).convertToRGB());
      List<ImagePlus> out = xPluginRun.run("xCanny Edge", new ImagePlus("cube", st),
            OPT + "magnitude colorangle entire canny=Volumetric");
      assertEquals(3, out.size());
      ImagePlus mag = find(out, "canny magnitudes");
      assertEquals(ImagePlus.COLOR_RGB, mag.getType());
      assertEquals(6, mag.getStackSize());
      // getProcessor is 1-based, so 3 is z = 2, a slice that holds the square.
      ImageProcessor ip = mag.getStack().getProcessor(3);
      // (21,32) lies just left of the square. The mask drops the top byte of the packed RGB value.
      assertTrue((ip.get(21, 32) & 0xffffff) != 0);
      assertEquals(0, ip.get(5, 5) & 0xffffff);
      // right border: gradient along -x, phi = Pi gives 127.5 in each band
      int phi = find(out, "canny phi").getStack().getProcessor(3).get(42, 32);
      // Each band is shifted out in turn. The tolerance 0.5 accepts either 127 or 128.
      for (int c = 0; c < 3; c++) assertEquals(127.5, (phi >> (8 * c)) & 0xff, 0.5);
      assertEquals(6, find(out, "canny theta").getStackSize());
   }

   @Test
   public void secondDerivative() throws Exception {
      ImageProcessor ip = new ByteProcessor(64, 64);
      ip.setValue(200);
      ip.fill();
      // A one-pixel dark column at x = 32 in a field of 200.
      for (int y = 0; y < 64; y++) ip.set(32, y, 0);
      List<ImagePlus> out = xPluginRun.run("xCanny Edge", new ImagePlus("line", ip),
            "xsize=1 ysize=1 zsize=1 x-sigma,=0 y-sigma,=0 z-sigma,=0 low=0.2 high=0.6 scaling=-1 perform magnitude");
      assertEquals(1, out.size());
      ImageProcessor r = out.get(0).getProcessor();
      // Exactly column 32 is 255 and every other pixel is 0, including the border columns.
      for (int y = 0; y < 64; y++)
         for (int x = 0; x < 64; x++) assertEquals(x == 32 ? 255 : 0, r.get(x, y));
   }

   /** a selection is processed alone (on the current slice of a stack); an 8-bit colour image is read through its colours */
   @Test
   public void selectionAndIndexedColour() throws Exception {
      ImageStack st = new ImageStack(64, 64);
      st.addSlice("a", square());
      st.addSlice("b", square());
      ImagePlus imp = new ImagePlus("sq", st);
      // The 40 x 40 selection from (10,10) contains the whole square, which spans 22..41.
      imp.setRoi(new Roi(10, 10, 40, 40));
      List<ImagePlus> out = xPluginRun.run("xCanny Edge", imp, OPT + "non-maxima connect magnitude");
      // The output is cropped to the selection's width.
      assertEquals(40, out.get(0).getWidth());
      assertEquals(255.0, out.get(0).getProcessor().getStatistics().max, 0.0);
      ImageProcessor ip = new ColorProcessor(64, 64);
      ip.setColor(Color.RED);
      ip.fill(new Roi(22, 22, 20, 20));
      imp = new ImagePlus("c8", ip);
      new ImageConverter(imp).convertRGBtoIndexedColor(256);
      assertEquals(ImagePlus.COLOR_256, imp.getType());
      out = xPluginRun.run("xCanny Edge", imp, OPT + "non-maxima connect magnitude");
      // An enclosing outline shows that the red square was found after the indexed conversion.
      assertTrue(closedRing(out.get(0).getProcessor()));
   }

   /** all planes of a stack of 2 channels and 2 slices, in its layout */
   @Test
   public void hyperstack() throws Exception {
      ImageStack st = new ImageStack(64, 64);
      for (int i = 0; i < 4; i++) st.addSlice("s" + i, square());
      ImagePlus imp = new ImagePlus("h", st);
      // Four slices are split as 2 channels, 2 slices and 1 frame, whose product must equal the
      // stack size.
      imp.setDimensions(2, 2, 1);
      List<ImagePlus> out = xPluginRun.run("xCanny Edge", imp, OPT + "magnitude entire canny=Volumetric");
      // getDimensions gives width, height, channels, slices and frames, so the output keeps the
      // input's layout.
      assertArrayEquals(new int[]{64, 64, 2, 2, 1}, out.get(0).getDimensions());
   }
}
